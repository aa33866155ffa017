/*
 * Holds every server address as a constant string made of BASE plus a fixed path. BASE comes from
 * the system property caltano.api, or from the local default address when the property is unset.
 * The addresses are grouped by area: user account, config and levels, tasks and work, shop and
 * withdrawal, rewards, ads, updates, reports, Alipay auth and pages.
 */
package net.caltano.conf;

/**
 * Every server address the app uses, built on one base address that the system property
 * "caltano.api" may set (the stand-in server in stubs/ listens on the default).
 */
public class ApiEndpoints {
    /**
     * Read once when the class loads. The addresses below are not compile-time constants, so each
     * is built from BASE at that moment, and setting the property later changes none of them.
     */
    public static final String BASE = System.getProperty("caltano.api", "http://127.0.0.1:8910");

    public static final String LOGIN = BASE + "/user/login";
    public static final String BIND_ACCOUNT = BASE + "/user/bind";
    public static final String SMS_CODE = BASE + "/user/sms";
    public static final String CANCEL_ACCOUNT = BASE + "/user/cancel";
    public static final String USER_HISTORY = BASE + "/user/history";
    public static final String USER_LEVEL = BASE + "/user/level";
    public static final String CONFIG = BASE + "/config";
    public static final String LEVEL = BASE + "/level";
    public static final String TASK_LIST = BASE + "/task/list";
    public static final String TASK_CLAIM = BASE + "/task/claim";
    public static final String WORK_LIST = BASE + "/work/list";
    public static final String WORK_CLAIM = BASE + "/work/claim";
    public static final String SHOP_BUY = BASE + "/shop/buy";
    public static final String WITHDRAW_ITEMS = BASE + "/withdraw/items";
    public static final String WITHDRAW_SUBMIT = BASE + "/withdraw/submit";
    public static final String WITHDRAW_RECORDS = BASE + "/withdraw/records";
    public static final String SPOT_REWARD = BASE + "/reward/spot";
    public static final String TASK_REWARD = BASE + "/reward/task";
    public static final String BOX = BASE + "/reward/box";
    public static final String INSTALLED_PACKAGE = BASE + "/ad/installed";
    /**
     * Some names carry a URL_ prefix and some don't, but every constant is built the same way:
     * BASE plus a path.
     */
    public static final String URL_ACCELERATE_POINTS = BASE + "/accelerate";
    public static final String UPDATE_URL = BASE + "/update";
    public static final String GAME_STATE_URL = BASE + "/report/game";
    public static final String EVENT_STATE_URL = BASE + "/report/event";
    public static final String SCREEN_STATE_URL = BASE + "/report/screen";
    public static final String URL_ALIPAY_AUTH = BASE + "/alipay/auth";
    public static final String URL_USER_AGREEMENT = BASE + "/page/agreement";
    public static final String URL_PRIVACY = BASE + "/page/privacy";
    public static final String URL_HELP = BASE + "/page/help";
    public static final String URL_CONTACT = BASE + "/page/contact";
}
