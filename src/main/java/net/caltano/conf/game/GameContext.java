/*
 * Keeps the game state as a singleton backed by the "game" shared-preferences store. The state is
 * twelve house slots, store roles indexed by level, the score and several daily counters. Mutators
 * write the in-memory arrays and fields, mirror them to preferences, then notify the matching
 * listener lists. Counters reset whenever task_time is not today; increaseCounter and the reward
 * getters check this first. getInstance must be used for access, and clear() drops both the stored
 * data and the singleton, so the next getInstance rebuilds from defaults.
 */
package net.caltano.conf.game;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.caltano.conf.AppConfig;
import net.caltano.conf.SharedPrefsModel;
import net.caltano.conf.UnitUtils;
import net.caltano.json.JsonProperty;
import net.caltano.ui.BaseActivity;
import net.caltano.util.DateUtils;

/**
 * 保存游戏状态
 */
public class GameContext extends SharedPrefsModel {
    /**
     * Created lazily by getInstance and set back to null by clear().
     */
    private static GameContext instance;
    private Context appContext;
    /**
     * This field is the value that getScore reads. addScore writes it back to the "score" key each
     * time it changes.
     */
    private Double score;

    public interface LevelListener {
        void onLevelChanged(int lv);
    }

    public interface HouseListener {
        void onHouseChanged(int index, int type);
    }

    public interface ScoreListener {
        void onScoreChanged(double score, double delta);
    }

    /**
     * The add methods skip listeners that are already registered, so one listener is never called
     * twice for a single change.
     */
    private List<LevelListener> levelListeners = new ArrayList<>();
    private List<HouseListener> houseListeners = new ArrayList<>();
    private List<ScoreListener> scoreListeners = new ArrayList<>();
    private List<AccelerateListener> accelerateListeners = new ArrayList<>();

    public interface AccelerateListener {
        void onAccelerate(int countdown);
    }

    // 保存当前游戏各个栏目等级和数量
    private final LevelConfig[] houses = new LevelConfig[12];
    /**
     * The index is the level. Slot 0 is never filled, which is why getStoreCount subtracts one and
     * getStore rejects 0.
     */
    private final RoleConfig[] stores;
    /**
     * -1 means no countdown is being reported.
     */
    private int lastAccelerateCountdown = -1;
    private Date taskTime;
    /**
     * Milliseconds since the epoch; 0 means no acceleration.
     */
    private long accelerateEndTime = 0;
    private int offlineSeconds = 0;


    private GameContext(Context context) {
        super(context, "game");
        appContext = context.getApplicationContext();

        String[] names = AppConfig.getNames();
        stores = new RoleConfig[names.length];
        // A first run starts at level 1, so the loop below creates the level-1 counter.
        putIfAbsent("level", 1);
        int level = getLevel();
        for (int i = 1; i < stores.length; i++) {
            RoleConfig roleItem = new RoleConfig();
            roleItem.init(context, i);
            roleItem.setName(names[i]);
            // Only unlocked levels get a stored "level_counter_" key. Higher roles keep
            // RoleConfig's default count until they are reached.
            if (i <= level) {
                // 初始化已经点亮的角色信息
                String key = "level_counter_" + i;
                putIfAbsent(key, 0);
                roleItem.setCount((Integer) get(key));
            }
            stores[i] = roleItem;
        }
        putIfAbsent("score", 6000.0);
        score = getDouble("score");

        for (int i = 0; i < houses.length; i++) {
            String key = "house_" + i;
            // -1 marks an empty slot. Only positive levels become houses, so a stored 0 also
            // counts as empty.
            putIfAbsent(key, -1);
            int houseLevel = (Integer) get(key);
            if (houseLevel > 0) {
                LevelConfig houseItem = new LevelConfig();
                houseItem.setLevel(houseLevel);
                houseItem.setHouseIndex(i);
                houses[i] = houseItem;
            }
        }

        Integer taskTimestamp = (Integer) get("task_time");
        if (taskTimestamp == null) {
            resetTaskCounter();
            Log.d("GameContext", "resetTaskCounter by null");
        } else {
            // task_time is stored in seconds, and Date needs milliseconds.
            taskTime = new Date(taskTimestamp.longValue() * 1000);

            if (!DateUtils.isToday(taskTime)) {
                Log.d("GameContext", "resetTaskCounter by " + taskTime);
                resetTaskCounter();
            }
        }
    }

    /**
     * Stamps the current time and zeroes every daily counter, so the next getters and increments
     * start from 0.
     */
    private void resetTaskCounter() {
        taskTime = new Date();
        put("task_time", DateUtils.currentSeconds());
        put("new_level", 0);
        put("combine", 0);
        put("full", 0);
        put("buy", 0);
        put("sale", 0);
        //快速
        put("fast_buy_reward", 0);
        //离线
        put("offline_reward", 0);
        //加速
        put("accelerate_reward", 0);
        put("points_buy_counter", 0);

        Log.d("GameContext", "resetTaskCounter");
    }


    private void notifyLevelChanged() {
        // Every level change also counts toward the daily "new_level" counter.
        increaseCounter("new_level");
        for (int i = 0; i < levelListeners.size(); i++) {
            levelListeners.get(i).onLevelChanged(getLevel());
        }
    }

    public static GameContext getInstance(Context context) {
        if (instance == null) {
            instance = new GameContext(context);
        }
        return instance;
    }

    private void notifyHouseChanged(int index, int type) {
        for (int i = 0; i < houseListeners.size(); i++) {
            houseListeners.get(i).onHouseChanged(index, type);
        }
    }

    private void increaseCounter(String key) {
        // The reset check comes first, so the first increment after midnight stores 1 rather than
        // yesterday's count plus one. A missing key is treated as 0.
        checkTaskReset();
        Integer counter = (Integer) get(key);
        if (counter == null)
            counter = 0;
        put(key, counter + 1);
    }

    private void notifyScoreChanged(double delta) {
        for (int i = 0; i < scoreListeners.size(); i++) {
            scoreListeners.get(i).onScoreChanged(score, delta);
        }
    }

    private void notifyAccelerate(int countdown) {
        for (int i = 0; i < accelerateListeners.size(); i++) {
            accelerateListeners.get(i).onAccelerate(countdown);
        }
    }

    public int getHouseCount() {
        return houses.length;
    }

    /**
     * Returns the lowest free slot, or -1 when all twelve are taken.
     */
    public int findEmptyHouseIndex() {
        for (int i = 0; i < houses.length; i++) {
            if (houses[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public int getStoreCount() {
        return stores.length - 1;
    }

    public boolean isLevelAvailable(int level) {
        // Level 1 can always be bought, and higher levels must sit a margin below the current
        // level. With current level 8, level 5 fails (5+3 >= 8) and level 4 passes. With current
        // level 3, level 2 fails and only level 1 passes. With current level 2 or less, only level
        // 1 passes.
        int maxLevel = getLevel();
        boolean available = true;
        if (level != 1) {
            if (maxLevel > 6) {
                if (level + 3 >= maxLevel)
                    available = false;
            } else if (maxLevel > 4) {
                // 等级高于4时，不能购买当前等级-2及以上的
                if (level + 2 >= maxLevel)
                    available = false;
            } else if (maxLevel > 2) {
                if (level + 1 >= maxLevel)
                    available = false;
            } else {
                if (level >= maxLevel)
                    available = false;
            }
        }
        return available;
    }

    public int getAvailableLevel() {
        // Walks down from the current level to the first level that can be bought. With current
        // level 8, levels 8 to 5 fail and 4 is returned. The final return covers a level of 0.
        int level = getLevel();
        while (level > 0) {
            if (isLevelAvailable(level))
                return level;
            level -= 1;
        }
        return 1;
    }

    // 找出可购买等级中 getCost()/2^等级 最小的那个等级
    public int getBestLevel() {
        // Scans upward from max(1, level - 7) until a level cannot be bought. Because of the >=
        // test, a tie goes to the higher level. The loop always ends, because any level at or
        // above the current one fails isLevelAvailable.
        int maxLevel = getLevel();
        double minScore = Double.MAX_VALUE;
        int bestLevel = 1;
        int level = maxLevel - 7;
        if (level < 1)
            level = 1;
        bestLevel = level;
        while (true) {
            if (!isLevelAvailable(level))
                break;
            RoleConfig houseConfig = getStore(level);
            double cost = houseConfig.getCost();
            double rate = cost / Math.pow(2, level);
            Log.d("GameContext", "level" + level + ">>rate" + minScore + ">>" + rate);
            if (minScore >= rate) {
                minScore = rate;
                bestLevel = level;
            }
            level += 1;
        }
        return bestLevel;
    }

    // 不可以修改此返回值的等级
    public LevelConfig getHouse(int index) {
        if (index >= 0 && index < houses.length)
            return houses[index];
        return null;
    }

    public void checkTaskReset() {
        // Compares only the calendar day of taskTime with today.
        if (!DateUtils.isToday(taskTime)) {
            resetTaskCounter();
        }
    }

    public void addScore(double delta) {
        // A negative delta subtracts. The balance check belongs to callers such as buyHouse.
        score += delta;
        put("score", score);
        notifyScoreChanged(delta);
    }

    public void startAccelerate(long milSeconds) {
        // Only records the end time. getRefreshInterval turns it into a faster tick and countdown
        // notifications.
        accelerateEndTime = System.currentTimeMillis() + milSeconds;
    }

    public void addAccelerateListener(AccelerateListener listener) {
        if (!accelerateListeners.contains(listener))
            accelerateListeners.add(listener);
    }

    public void addHouseListener(HouseListener listener) {
        if (!houseListeners.contains(listener))
            houseListeners.add(listener);
    }

    public void addLevelListener(LevelListener listener) {
        if (!levelListeners.contains(listener))
            levelListeners.add(listener);
    }

    public void addScoreListener(ScoreListener listener) {
        if (!scoreListeners.contains(listener)) {
            // A new listener is immediately called with the current score and a delta of 0, so it
            // can show the value without waiting for a change.
            listener.onScoreChanged(getScore(), 0);
            scoreListeners.add(listener);
        }
    }

    // level 为null表示清空该位置
    public void setHouse(LevelConfig level, int houseIndex, int type) {
        String key = "house_" + houseIndex;
        if (level != null) {
            level.setHouseIndex(houseIndex);
            // A house above the current level raises the stored level, notifies level listeners
            // and forces the notified type to 12.
            if (level.getLevel() > getLevel()) {
                put("level", level.getLevel());
                notifyLevelChanged();
                type = 12;
            }
            put(key, level.getLevel());
        } else {
            put(key, -1);
        }
        // The array changes after preferences are written and before listeners run, so listeners
        // read the new slot.
        houses[houseIndex] = level;
        notifyHouseChanged(houseIndex, type);

        // Types 7 and 12 add to the daily "combine" counter. This file itself passes 0 from
        // restoreHouseStatus, 1 from sellHouse and 2 from the purchase paths.
        if (type == 7 || type == 12)
            increaseCounter("combine");
    }

    public void setOffline(boolean offline) {
        // Stores the moment in seconds. isOffline and checkOffline read it, and going online
        // removes it.
        if (offline)
            put("time_offline", DateUtils.currentSeconds());
        else
            remove("time_offline");
    }

    public Integer getNewLevelCount() {
        return (Integer) get("new_level");
    }

    public void removeAccelerateListener(AccelerateListener listener) {
        accelerateListeners.remove(listener);
    }

    public void removeHouseListener(HouseListener listener) {
        houseListeners.remove(listener);
    }

    public void removeLevelListener(LevelListener listener) {
        levelListeners.remove(listener);
    }

    public void removeScoreListener(ScoreListener listener) {
        scoreListeners.remove(listener);
    }

    public Integer getCombineCount() {
        return (Integer) get("combine");
    }

    public RoleConfig getStore(int level) {
        // Returns null for 0 and for out-of-range levels.
        if (level > 0 && level < stores.length)
            return stores[level];
        return null;
    }

    public Integer getFullCount() {
        return (Integer) get("full");
    }

    /**
     * Needs a free slot and a score of at least getCost(). The count is saved after upgrade() so
     * the stored counter includes it. "full" counts only when this purchase fills the last slot.
     */
    public boolean buyHouse(int buyLevelIndex) {
        int emptyIndex = findEmptyHouseIndex();
        if (emptyIndex != -1) {
            RoleConfig config = getStore(buyLevelIndex);
            if (score >= config.getCost()) {
                LevelConfig newHouseConfig = new LevelConfig();
                newHouseConfig.setLevel(buyLevelIndex);
                // The score is deducted before the slot is filled, so score listeners run before
                // house listeners.
                addScore(-config.getCost());
                config.upgrade();
                setHouse(newHouseConfig, emptyIndex, 2);
                put("level_counter_" + buyLevelIndex, config.getCount());
                // This checks again after setHouse: "full" is counted only when this purchase took
                // the last free slot.
                if (findEmptyHouseIndex() == -1) {
                    increaseCounter("full");
                }
                return true;
            } else {
                BaseActivity.showToast("福气值不足");
            }
        } else {
            BaseActivity.showToast("你的猪屋满了，请合成或回收");
        }
        return false;
    }

    public Integer getBuyCount() {
        return (Integer) get("buy");
    }

    public void purchase(int buyLevelIndex) {
        // "buy" is counted only when buyHouse succeeds.
        if (buyHouse(buyLevelIndex))
            increaseCounter("buy");
    }

    public Integer getSaleCount() {
        return (Integer) get("sale");
    }

    public void pointsBuyHouse(int buyLevelIndex) {
        // Fills a slot without checking or deducting score, then adds one to the daily
        // points-purchase counter. getPointsBuyCount resets that counter first if the day has
        // changed.
        int emptyIndex = findEmptyHouseIndex();
        if (emptyIndex != -1) {
            RoleConfig config = getStore(buyLevelIndex);
            LevelConfig newHouseConfig = new LevelConfig();
            newHouseConfig.setLevel(buyLevelIndex);
            setHouse(newHouseConfig, emptyIndex, 2);
            put("level_counter_" + buyLevelIndex, config.getCount());
            put("points_buy_counter", getPointsBuyCount() + 1);
        } else {
            BaseActivity.showToast("你的猪屋满了，请合成或回收");
        }
    }

    public Integer getFastBuyReward() {
        checkTaskReset();
        return getInt("fast_buy_reward", 0);
    }

    /**
     * The index must hold a house. Sale refunds getSaleValue() of that level and notifies with
     * type 1.
     */
    public void sellHouse(int index) {
        LevelConfig level = getHouse(index);
        // The slot is cleared in the array and in preferences before the refund, so score
        // listeners already see the slot as empty.
        houses[index] = null;
        put("house_" + index, -1);
        addScore(getStore(level.getLevel()).getSaleValue());
        increaseCounter("sale");
        notifyHouseChanged(index, 1);
    }

    public void claimFastBuyReward() {
        increaseCounter("fast_buy_reward");
    }

    @Override
    public void clear() {
        // Also dropping the singleton means the next getInstance builds a fresh context from
        // defaults.
        super.clear();
        instance = null;
    }

    public Integer getOfflineReward() {
        checkTaskReset();
        return getInt("offline_reward", 0);
    }

    public void claimOfflineReward() {
        increaseCounter("offline_reward");
    }

    public void claimAccelerateReward() {
        increaseCounter("accelerate_reward");
    }

    public int getPointsBuyCount() {
        checkTaskReset();
        return getInt("points_buy_counter", 0);
    }

    public boolean isOffline() {
        // A missing key reads as -1, which counts as online.
        int offlineTime = getInt("time_offline", -1);
        return offlineTime > 0;
    }

    public int getOfflineSeconds() {
        return offlineSeconds;
    }

    public boolean checkOffline() {
        // With no stored time, offlineTime is -1 and the result is false, but offlineSeconds is
        // still updated. Only a gap of more than 10 minutes counts as offline, and the seconds are
        // capped at 2 hours. For example, 3 hours away gives 10800, which is capped to 7200.
        int offlineTime = getInt("time_offline", -1);
        offlineSeconds = DateUtils.currentSeconds() - offlineTime;
        boolean offline = offlineTime > 0 && offlineSeconds > 10 * 60;
        if (offline && offlineSeconds > 60 * 60 * 2)
            offlineSeconds = 60 * 60 * 2;
        return offline;
    }

    @JsonProperty("game_house")
    public void restoreHouseStatus(String houses) {
        // Parses the serializeHouses format, such as "3,-1,5", which gives slot 0 level 3, slot 1
        // empty and slot 2 level 5. Each entry notifies with type 0, whether the slot is filled or
        // empty.
        String[] array = houses.split(",");
        for (int i = 0; i < array.length; i++) {
            Integer data = Integer.valueOf(array[i]);
            if (data > 0) {
                LevelConfig levelConfig = new LevelConfig();
                levelConfig.setLevel(data);
                levelConfig.setHouseIndex(i);
                this.houses[i] = levelConfig;
                put("house_" + i, data);
            } else {
                this.houses[i] = null;
            }
            notifyHouseChanged(i, 0);
        }
    }

    @JsonProperty("game_store")
    public void restoreStoreStatus(String stores) {
        // Entry i goes to store level i + 1, as serializeStores writes them. Values of 0 or below
        // are ignored.
        String[] array = stores.split(",");
        for (int i = 0; i < array.length; i++) {
            Integer data = Integer.valueOf(array[i]);
            if (data > 0) {
                this.stores[i + 1].setCount(data);
                put("level_counter_" + (i + 1), data);
            }
        }
    }

    public int getLevel() {
        return getInt("level", 0);
    }

    @JsonProperty("game_level")
    public void setLevel(int level) {
        // Writing the level notifies listeners and adds to the "new_level" counter, even when the
        // value is unchanged.
        put("level", level);
        notifyLevelChanged();
    }

    @JsonProperty("game_score")
    public void setScore(double s) {
        score = s;
        // Adding 0 writes the new score to preferences and notifies listeners with a delta of 0.
        addScore(0);
    }

    public double getScore() {
        return score;
    }

    public String serializeHouses() {
        // Always writes twelve entries, with -1 for an empty slot, in the format
        // restoreHouseStatus reads.
        String value = "";
        for (int i = 0; i < houses.length; i++) {
            if (i > 0)
                value += ",";
            value += houses[i] == null ? -1 : houses[i].getLevel();
        }
        return value;
    }

    public String serializeStores() {
        // Writes the counts for levels 1 up to the current level. For example, level 3 gives
        // "c1,c2,c3", and restoreStoreStatus maps entry i back to level i + 1.
        String value = "";
        int level = getLevel();
        for (int i = 1; i <= level; i++) {
            if (i > 1)
                value += ",";
            value += stores[i].getCount();
        }
        return value;
    }

    public String getScoreText() {
        return UnitUtils.formatCount(getScore());
    }

    public double getIncomeRate() {
        // Sums the scores of the occupied houses and divides by the tick length. A sum of 100
        // gives 20 normally and 100 while accelerated. The call can also fire acceleration
        // notifications, through getRefreshInterval.
        double rate = 0;
        for (int i = 0; i < houses.length; i++) {
            LevelConfig item = houses[i];
            if (item != null && item.getLevel() > 0) {
                rate += item.getScore();
            }
        }
        return rate / getRefreshInterval();
    }

    public int getRefreshInterval() {
        // Returns 1 only while the countdown is between 1 and 299 seconds, and 5 otherwise.
        // Listeners hear each new countdown second once. Any other countdown ends acceleration and
        // reports -1 once, because the end time is then reset to 0.
        if (accelerateEndTime != 0) {
            int countdown = (int) (accelerateEndTime - System.currentTimeMillis()) / 1000;
            if (countdown > 0 && countdown < 5 * 60) {
                // 5min以内倒计时
                if (lastAccelerateCountdown != countdown) {
                    lastAccelerateCountdown = countdown;
                    notifyAccelerate(lastAccelerateCountdown);
                    Log.d("GameContext", "mLastAccelerateCountdown" + lastAccelerateCountdown);
                }
                return 1;
            } else {
                lastAccelerateCountdown = -1;
                accelerateEndTime = 0;
                notifyAccelerate(lastAccelerateCountdown);
            }
        }
        return 5;
    }

    public String getIncomeRateText() {
        return UnitUtils.formatCount(getIncomeRate());
    }
}
