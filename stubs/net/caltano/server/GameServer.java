// Stand-in for the game's server, which can't be had: a small HTTP server on 127.0.0.1 that answers
// every path ApiEndpoints names in the shape UserRequest, UpdateManager and AliPayLogin read,
// computed from the requests and the accounts it keeps in memory. Started by main (port 8910) or by
// tests through start(port); tests may queue keys for its next answer. The system property
// caltano.latest names its latest app version (unset: none newer), whose package, the file that
// caltano.apk names (by default the one aapt builds, target/resources.ap_), it serves for download.
package net.caltano.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handle merges the query and body form fields into one map, with the body winning on a repeated
 * key. Holding the server's lock, it then counts the path and keeps its fields. It then fails once
 * with 500 if refuseNext named the path, or serves the package file, a page, the Alipay auth text,
 * or the JSON that answer builds. answer runs route, sets error 0 unless fail set a code, then
 * merges in and clears the queued keys. route answers login, SMS, update, report and a few other
 * paths without an account, while any other path needs the account of the uid field or gets error
 * 401.
 */
public class GameServer implements HttpHandler {
    private static final double START_POINTS = 0.3;
    private static final String START_CMD = "gytree://action?target=start";
    private static final String[] COUNTERS = {"new_level", "combine", "full", "buy", "sale"};
    private static final Task[] DAILY_TASKS = {
            new Task(1, "combine", "合成10次", 10, 0.05, 0),
            new Task(2, "buy", "在商店购买5只小猪", 5, 0, 2000),
            new Task(3, "sale", "回收3只小猪", 3, 0.02, 0),
    };
    private static final Task[] GAME_TASKS = {
            new Task(1, "new_level", "解锁2个新等级", 2, 0.1, 0),
            new Task(2, "full", "猪屋住满1次", 1, 0, 5000),
    };
    private static final Work[] WORKS = {
            new Work("1", "sweep", "打扫猪圈", 60000, 0.01, 0),
            new Work("2", "deliver", "送外卖", 120000, 0, 3000),
            new Work("3", "cook", "做饭", 300000, 0.05, 0),
    };
    private static final double[] WITHDRAW_AMOUNTS = {0.3, 1, 5};
    /** The feed ad brand the app shows by default, and the coins a click on one of its ads earns. */
    private static final String FEED_BRAND = "api_feed";
    private static final double AD_CLICK_POINTS = 0.01;
    private static final String DOWNLOAD_PATH = "/download/tree.apk";

    private HttpServer server;
    private boolean log;
    private int nextUid = 10001;
    private final Random random = new Random();
    /** Accounts by uid, and by login type + id ("phone:13800000000"). */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> logins = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private JSONObject queued = new JSONObject();
    private String refused;

    public static GameServer start(int port) throws IOException {
        GameServer gameServer = new GameServer();
        gameServer.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        gameServer.server.createContext("/", gameServer);
        gameServer.server.start();
        return gameServer;
    }

    public static void main(String[] args) throws Exception {
        GameServer gameServer = start(8910);
        gameServer.log = true;
        System.out.println("GameServer on http://127.0.0.1:" + gameServer.port());
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Adds key (a JSONObject, JSONArray or String) to the next JSON answer, whatever its path; a
     * JSONObject under a key the answer has already is merged into it.
     */
    public synchronized void queue(String key, Object value) {
        try {
            queued.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next request to path (as for requests) fails with HTTP 500 and no body. */
    public synchronized void refuseNext(String path) {
        refused = pathOf(path);
    }

    /** A copy of the account's "user" object, or null when there is no such uid. */
    public synchronized JSONObject user(String uid) {
        try {
            Account account = accounts.get(uid);
            return account == null ? null : new JSONObject(account.info.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** How many requests reached path (a path like "/user/login" or a full ApiEndpoints URL). */
    public synchronized int requests(String path) {
        Integer count = requestCounts.get(pathOf(path));
        return count == null ? 0 : count;
    }

    /** The form params of the last request to path, or null. */
    public synchronized Map<String, String> lastParams(String path) {
        return lastParams.get(pathOf(path));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
        String type = "application/json; charset=utf-8";
        String body;
        byte[] bytes = null;
        synchronized (this) {
            if (log) System.out.println(exchange.getRequestMethod() + " " + path);
            requestCounts.put(path, requests(path) + 1);
            lastParams.put(path, params);
            if (path.equals(refused)) {
                refused = null;
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            if (path.equals(DOWNLOAD_PATH)) {
                type = "application/vnd.android.package-archive";
                body = null;
                bytes = Files.readAllBytes(Paths.get(System.getProperty("caltano.apk", "target/resources.ap_")));
            } else if (path.startsWith("/page/")) {
                type = "text/html; charset=utf-8";
                body = "<html><body><h1>" + path.substring(6) + "</h1></body></html>";
            } else if (path.equals("/alipay/auth")) {
                type = "text/plain; charset=utf-8";
                body = "apiname=com.alipay.account.auth&app_id=standin&method=alipay.open.auth.sdk.code.get"
                        + "&target_id=" + System.nanoTime() + "\n";
            } else {
                body = answer(exchange, path, params).toString();
            }
        }
        if (bytes == null) bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(HttpExchange exchange, String path, Map<String, String> params) {
        JSONObject out = new JSONObject();
        try {
            route(exchange, path, params, out);
            if (!out.has("error")) out.put("error", 0);
            for (Iterator<String> it = queued.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject own = out.optJSONObject(key);
                Object value = queued.get(key);
                if (own != null && value instanceof JSONObject) {
                    for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                        String inner = keys.next();
                        own.put(inner, ((JSONObject) value).get(inner));
                    }
                } else {
                    out.put(key, value);
                }
            }
            queued = new JSONObject();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private void route(HttpExchange exchange, String path, Map<String, String> p, JSONObject out)
            throws JSONException {
        Account user = accounts.get(p.get("uid"));
        switch (path) {
            case "/user/login":
                login(exchange, p, null, out);
                return;
            case "/user/sms": {
                String phone = p.get("phone");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                System.out.println("SMS " + phone + ": " + code);
                out.put("toast", toast("验证码已发送"));
                return;
            }
            case "/update":
            case "/report/game":
            case "/report/event":
            case "/report/screen":
                if (user != null && p.get("game_level") != null) saveGame(user, p);
                out.put("latest", (int) (System.currentTimeMillis() / 1000));
                int latest = Integer.parseInt(System.getProperty("caltano.latest", "0"));
                boolean outdated = number(p.get("ver")) < latest;
                // The points task is held in memory only, so every start's report brings it again.
                out.put("settings", new JSONObject().put("ad_points", new JSONObject()
                        .put("type", "click").put("id", "click_" + today()).put("brand", FEED_BRAND)
                        .put("points", AD_CLICK_POINTS)));
                if (path.equals("/update")) {
                    // The app's update link asks for the file through /report/game, once the
                    // storage permission is there.
                    if (outdated) {
                        out.put("dialog", new JSONObject().put("title", "发现新版本")
                                .put("msg", "新版本 " + latest + " 已发布").put("ok", "立即更新")
                                .put("onOk", "gytree://action?target=update").put("cancel", "以后再说"));
                    }
                } else if (outdated && path.equals("/report/game")) {
                    out.put("file", new JSONObject().put("url", "http://127.0.0.1:" + port() + DOWNLOAD_PATH));
                }
                return;
            case "/accelerate":
                out.put("cmd", "gytree://action?target=accelerate&time=120");
                return;
            case "/config":
            case "/level":
            case "/user/level":
            case "/reward/box":
            case "/ad/installed":
                return;
        }
        // Every other path acts on the account of the uid the app sends.
        if (user == null) {
            fail(out, 401, "请先登录");
            return;
        }
        switch (path) {
            case "/user/bind":
                login(exchange, p, user, out);
                break;
            case "/user/cancel":
                accounts.remove(user.info.getString("uid"));
                for (String key : user.keys) logins.remove(key);
                break;
            case "/user/history":
                data(out).put("list", user.history);
                break;
            case "/task/list":
                for (String name : COUNTERS) {
                    if (p.get(name) != null) user.counters.put(name, Integer.parseInt(p.get(name)));
                }
                data(out).put("task_daily", tasks(user, "daily", DAILY_TASKS));
                data(out).put("task_game", tasks(user, "game", GAME_TASKS));
                break;
            case "/task/claim":
                claimTask(user, p, out);
                break;
            case "/work/list": {
                JSONArray list = new JSONArray();
                for (Work work : WORKS) {
                    list.put(new JSONObject().put("id", work.id).put("key", work.key)
                            .put("name", work.name).put("time", work.time).put("type", "work")
                            .put("points", work.points).put("score", work.score).put("reward", 2)
                            .put("enable", true));
                }
                data(out).put("list", list);
                break;
            }
            case "/work/claim":
                claimWork(user, p, out);
                break;
            case "/shop/buy": {
                double points = number(p.get("points"));
                if (points > user.info.getDouble("points")) {
                    fail(out, 5, "余额不足");
                } else {
                    addPoints(user, "购买Lv." + p.get("level"), -points);
                    out.put("user", user.info);
                }
                break;
            }
            case "/withdraw/items":
                data(out).put("wechat", withdrawItems("wechat")).put("alipay", withdrawItems("alipay"));
                break;
            case "/withdraw/submit":
                withdraw(user, p, out);
                break;
            case "/withdraw/records": {
                JSONArray list = new JSONArray();
                for (int i = user.records.length() - 1; i >= 0; i--) list.put(user.records.get(i));
                data(out).put("list", list);
                break;
            }
            case "/reward/spot":
            case "/reward/task": {
                double points = number(p.get("points"));
                if (points > 0) {
                    addPoints(user, p.get("task_key") != null ? "任务奖励" : "奖励", points);
                    out.put("user", user.info);
                }
                break;
            }
            default:
                fail(out, 404, "未知请求 " + path);
        }
    }

    /**
     * Logs in (user null) or binds the login to user. WeChat and Alipay send only a code as token:
     * the stand-in takes the code itself as the account id a real server would exchange it for.
     */
    private void login(HttpExchange exchange, Map<String, String> p, Account user, JSONObject out)
            throws JSONException {
        String type = p.get("type");
        String openid = value(p.get("openid"));
        String token = value(p.get("token"));
        String id = openid != null ? openid : token;
        if (type == null || id == null) {
            fail(out, 1, user == null ? "登录失败" : "绑定失败");
            return;
        }
        if ("phone".equals(type)) {
            String code = smsCodes.get(openid);
            if (code == null || !code.equals(token)) {
                fail(out, 2, "验证码错误");
                return;
            }
            smsCodes.remove(openid);
        }
        String key = type + ":" + id;
        boolean login = user == null;
        if (login) {
            user = logins.get(key);
            if (user == null) user = newAccount();
            exchange.getResponseHeaders().add("Set-Cookie",
                    "session=" + user.info.getString("uid") + "; Path=/");
            if (user.game != null) out.put("game_status", user.game);
        } else {
            out.put("toast", toast("绑定成功"));
        }
        logins.put(key, user);
        user.keys.add(key);
        String uid = user.info.getString("uid");
        if ("phone".equals(type)) user.info.put("phone", openid);
        if ("wechat".equals(type)) user.info.put("wechat", "微信用户" + uid);
        if ("alipay".equals(type)) user.info.put("alipay", "支付宝用户" + uid);
        out.put("user", user.info);
        // After "user": the app follows the keys in order, and start() needs the user stored.
        if (login) out.put("cmd", START_CMD);
    }

    private Account newAccount() throws JSONException {
        Account account = new Account();
        String uid = "" + nextUid++;
        account.info.put("uid", uid).put("username", "玩家" + uid)
                .put("points", START_POINTS).put("pic", "");
        accounts.put(uid, account);
        return account;
    }

    private void saveGame(Account user, Map<String, String> p) throws JSONException {
        user.game = new JSONObject()
                .put("game_level", Integer.parseInt(p.get("game_level")))
                .put("game_score", number(p.get("game_score")))
                .put("game_house", p.get("game_house"))
                .put("game_store", p.get("game_store"));
    }

    private JSONArray tasks(Account user, String type, Task[] tasks) throws JSONException {
        JSONArray list = new JSONArray();
        for (Task task : tasks) {
            int count = Math.min(count(user, task), task.target);
            boolean claimed = isClaimed(user, type, task);
            list.put(new JSONObject().put("id", task.id).put("title", task.title)
                    .put("count", count).put("target", task.target)
                    .put("points", task.points).put("score", task.score)
                    .put("enable", !claimed)
                    .put("button", claimed ? "已领取" : count >= task.target ? "领取" : "未完成"));
        }
        return list;
    }

    private void claimTask(Account user, Map<String, String> p, JSONObject out) throws JSONException {
        String type = p.get("type");
        Task task = null;
        for (Task t : "game".equals(type) ? GAME_TASKS : DAILY_TASKS) {
            if (String.valueOf(t.id).equals(p.get("id"))) task = t;
        }
        if (task == null) {
            fail(out, 6, "任务不存在");
        } else if (count(user, task) < task.target) {
            fail(out, 3, "任务未完成");
        } else if (isClaimed(user, type, task)) {
            fail(out, 4, "今天已领取");
        } else {
            user.claimed.put(type + ":" + task.id, today());
            if (task.points > 0) {
                addPoints(user, "任务奖励-" + task.title, task.points);
                out.put("user", user.info);
            }
        }
    }

    /** Works with points are claimed here; a work with score is claimed in the app. */
    private void claimWork(Account user, Map<String, String> p, JSONObject out) throws JSONException {
        for (Work work : WORKS) {
            if (work.id.equals(p.get("id")) && work.points > 0) {
                addPoints(user, "打工奖励-" + work.name, work.points);
                out.put("user", user.info);
                return;
            }
        }
        fail(out, 6, "工作不存在");
    }

    private JSONArray withdrawItems(String type) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < WITHDRAW_AMOUNTS.length; i++) {
            double amount = WITHDRAW_AMOUNTS[i];
            list.put(new JSONObject().put("id", type + "_" + i).put("title", money(amount) + "元")
                    .put("desc", ("wechat".equals(type) ? "提现到微信" : "提现到支付宝"))
                    .put("points", amount).put("tag", i == 0 ? "新人" : "")
                    .put("requirement", "余额满" + money(amount) + "元可提现").put("enable", true));
        }
        return list;
    }

    /** The item id is the account type and the amount's index, e.g. "wechat_0". */
    private void withdraw(Account user, Map<String, String> p, JSONObject out) throws JSONException {
        String[] item = String.valueOf(p.get("item")).split("_");
        int index = item.length == 2 && item[1].matches("\\d") ? Integer.parseInt(item[1]) : -1;
        if (!("wechat".equals(item[0]) || "alipay".equals(item[0])) || index < 0
                || index >= WITHDRAW_AMOUNTS.length) {
            fail(out, 6, "提现项目不存在");
            return;
        }
        double amount = WITHDRAW_AMOUNTS[index];
        if (amount > user.info.getDouble("points")) {
            fail(out, 5, "余额不足");
            return;
        }
        String title = ("wechat".equals(item[0]) ? "微信提现" : "支付宝提现") + money(amount) + "元";
        addPoints(user, title, -amount);
        user.records.put(new JSONObject().put("title", title).put("pay", money(amount) + "元")
                .put("comment", "审核中").put("type", item[0])
                .put("submit", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        out.put("user", user.info);
        out.put("toast", toast("提现申请已提交"));
    }

    /** Changes the balance and records the change in the coin history. */
    private void addPoints(Account user, String title, double points) throws JSONException {
        double balance = user.info.getDouble("points") + points;
        user.info.put("points", Math.round(balance * 10000) / 10000.0);
        user.history.put(new JSONObject().put("title", title).put("points", points)
                .put("time", System.currentTimeMillis()));
    }

    private int count(Account user, Task task) {
        Integer count = user.counters.get(task.counter);
        return count == null ? 0 : count;
    }

    private boolean isClaimed(Account user, String type, Task task) {
        return today().equals(user.claimed.get(type + ":" + task.id));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static void fail(JSONObject out, int error, String msg) throws JSONException {
        out.put("error", error);
        out.put("toast", toast(msg));
    }

    private static JSONObject toast(String msg) throws JSONException {
        return new JSONObject().put("msg", msg);
    }

    private static JSONObject data(JSONObject out) throws JSONException {
        if (!out.has("data")) out.put("data", new JSONObject());
        return out.getJSONObject("data");
    }

    private static String money(double amount) {
        return amount == (long) amount ? "" + (long) amount : "" + amount;
    }

    private static double number(String value) {
        return value == null ? 0 : Double.parseDouble(value);
    }

    /** The app sends a missing id as null, which may arrive empty or as "null". */
    private static String value(String param) {
        return param == null || param.isEmpty() || "null".equals(param) ? null : param;
    }

    private static String pathOf(String path) {
        return path.startsWith("http") ? URI.create(path).getPath() : path;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static class Account {
        JSONObject info = new JSONObject();
        JSONArray history = new JSONArray();
        JSONArray records = new JSONArray();
        Map<String, Integer> counters = new HashMap<>();
        /** Claimed tasks ("daily:1") with the day they were claimed. */
        Map<String, String> claimed = new HashMap<>();
        List<String> keys = new ArrayList<>();
        JSONObject game;
    }

    private static class Task {
        final int id;
        final String counter;
        final String title;
        final int target;
        final double points;
        final double score;

        Task(int id, String counter, String title, int target, double points, double score) {
            this.id = id;
            this.counter = counter;
            this.title = title;
            this.target = target;
            this.points = points;
            this.score = score;
        }
    }

    private static class Work {
        final String id;
        final String key;
        final String name;
        final int time;
        final double points;
        final double score;

        Work(String id, String key, String name, int time, double points, double score) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.time = time;
            this.points = points;
            this.score = score;
        }
    }
}
