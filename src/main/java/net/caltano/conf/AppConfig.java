package net.caltano.conf;

/**
 * Fixed settings of this build. The ad ids are defaults that AdsContext stores on first run and
 * the server's settings may replace.
 */
public class AppConfig {
    public static final String appTitle = "养猪场";
    /** Sent as "pkg" with every request; also the scheme of the app's links. */
    public static final String brand = "gytree";
    /** Name of the game score. */
    public static final String luckName = "福气值";
    /** Name of the coins that are withdrawn as money. */
    public static final String coinName = "猪币";
    /** Shows the debug login on the login page. */
    public static final boolean debugFlag = true;
    /** Default of the "video_enable" setting. */
    public static final boolean videoEnabled = true;
    /** Default key of the QQ group that the about page opens. */
    public static final String signKey = "qqgroupkey0000";
    /** Default daily cap of fast-buy rewards. */
    public static final int maxFastBuyReward = 10;
    /** Default daily cap of offline rewards. */
    public static final int maxOfflineReward = 3;

    public static final String wechatAppId = "wx0000000000000000";
    /** App id of the QQ connect login. */
    public static final String qqAppId = "1100000000";

    // Ad brand lists, comma-separated. Brands AdSpot knows no SDK class for run on ApiAdSdk.
    public static final String rewardChannels = "api";
    public static final String feedChannels = "api_feed";
    /** Splash brands; SplashActivity builds com.wsadx.sdk.<brand>.SplashSdk. */
    public static final String splashChannels = "toutiao,gdt";

    // Ad app and slot ids.
    public static final String baiduRewardSid = "baidu_reward_app";
    public static final String baiduRewardAid = "baidu_reward_slot";
    public static final String baiduAppIdA = "baidu_app_a";
    public static final String baiduKeyA = "baidu_key_a";
    public static final String toutiaoRewardSid = "toutiao_reward_app";
    public static final String toutiaoRewardAid = "toutiao_reward_slot";
    public static final String baiduFeedSid = "baidu_feed_app";
    public static final String baiduFeedAid = "baidu_feed_slot";
    public static final String baiduSlotB = "baidu_slot_b";
    public static final String baiduKeyB = "baidu_key_b";
    public static final String gdtAppIdB = "gdt_app_b";
    public static final String gdtSlotB = "gdt_slot_b";
    public static final String baiduSplashSid = "baidu_splash_app";
    public static final String baiduSplashAid = "baidu_splash_slot";
    public static final String interstitialAppId = "interstitial_app";
    public static final String nativeSlotId = "native_slot";
    public static final String toutiaoSplashSid = "toutiao_splash_app";
    public static final String toutiaoSplashAid = "toutiao_splash_slot";

    private static final String[] NAMES = {
            "",
            "小猪仔", "花花猪", "胖胖猪", "懒懒猪", "贪吃猪",
            "萌萌猪", "调皮猪", "机灵猪", "勤劳猪", "快乐猪",
            "幸运猪", "福气猪", "元宝猪", "招财猪", "富贵猪",
            "黄金猪", "钻石猪", "彩虹猪", "星星猪", "月亮猪",
            "太阳猪", "云朵猪", "闪电猪", "飞天猪", "魔法猪",
            "守护猪", "将军猪", "国王猪", "神仙猪", "猪王"
    };

    /**
     * Level names by level: entry 0 is unused, entries 1 to 30 name the store levels.
     */
    public static String[] getNames() {
        return NAMES;
    }
}
