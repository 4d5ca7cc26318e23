/**
 * Stand-in for the app's server (stubs/, not the real server): a small HTTP server on 127.0.0.1 at a
 * free port answering the app's MApi paths with JSON, from its own data file (stubs/mapi/data.json:
 * cities, category grid, selected shops, home feed, chat entrance, startup image) and from state it
 * keeps (SMS and image codes, accounts, tokens, profiles, avatars, wedding dates, favourites,
 * feedback, code logs). Per-account paths act for the account of the "token" parameter or header.
 * Success: HTTP 200 with a JSON object; failure: HTTP 400 (404 for an unknown path) with
 * {"Title","Content","Flag"}. Uses only JDK classes and org.json.
 */
package stubs.mapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MApiServer {

    private static final String IMG = "/img/";
    private static final String AVATAR = "/avatar/";

    /** One account; avatar and the data-file images are kept as relative names ("/img/…"). */
    private static final class Account {
        int id;
        String phone;
        String password;
        String nickName;
        int gender;
        String avatar;
        byte[] avatarJpeg;
        int avatarVersion;
        String token;
        String newToken;
        String wedDate;
        List<String> favorites = new ArrayList<String>();
    }

    /** A refused request: answered with its status and {"Title","Content","Flag"}. */
    private static final class Refusal extends Exception {
        final int status;
        final int flag;

        Refusal(int status, String content, int flag) {
            super(content);
            this.status = status;
            this.flag = flag;
        }
    }

    private final JSONObject data;
    private final int pageSize;
    private final Random random = new Random();
    private HttpServer server;

    private final Map<String, String> smsCodes = new HashMap<String, String>();      // type + ":" + phone
    private final Map<String, String> lastSmsCode = new HashMap<String, String>();   // phone
    private final Map<String, String> tickets = new HashMap<String, String>();       // ticket -> code
    private String lastImageCode;
    private boolean imageCodeRequired;
    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, Account> thirdParty = new HashMap<String, Account>(); // type -> account
    private int nextUserId = 10001;
    private int messageCount;
    private final List<String> feedbacks = new ArrayList<String>();
    private final List<String> codeLogs = new ArrayList<String>();

    public MApiServer() {
        try (InputStream in = MApiServer.class.getResourceAsStream("/stubs/mapi/data.json")) {
            if (in == null) {
                throw new IllegalStateException("missing /stubs/mapi/data.json");
            }
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            pageSize = data.optInt("PageSize", 3);
            messageCount = data.getJSONObject("Chat").optInt("MessageCount");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read /stubs/mapi/data.json", e);
        }
    }

    /** Binds 127.0.0.1 at a free port and starts answering. */
    public MApiServer start() {
        System.setProperty("java.awt.headless", "true");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server stand-in", e);
        }
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "MApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Stops answering and frees the port. */
    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:34567" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- readers for tests ----

    /** Last SMS code issued to that phone (any type), null if none. */
    public synchronized String smsCode(String phone) {
        return lastSmsCode.get(phone);
    }

    /** Last image code drawn, null if none. */
    public synchronized String imageCode() {
        return lastImageCode;
    }

    /** Feedback texts received, decoded, oldest first. */
    public synchronized List<String> feedbacks() {
        return new ArrayList<String>(feedbacks);
    }

    /** Bodies posted to /applog/appcodelog.api, oldest first. */
    public synchronized List<String> codeLogs() {
        return new ArrayList<String>(codeLogs);
    }

    /** The JPEG last uploaded for that user id, null if none. */
    public synchronized byte[] avatar(int userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.avatarJpeg;
    }

    /** The profile of the account with that phone as user.bin answers it, null if none. */
    public synchronized JSONObject profile(String phone) {
        Account a = byPhone(phone);
        try {
            return a == null ? null : (JSONObject) absolute(profileOf(a), false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Wedding date (yyyy-MM-dd) of the account with that phone, null if none or not set. */
    public synchronized String wedDate(String phone) {
        Account a = byPhone(phone);
        return a == null ? null : a.wedDate;
    }

    /** MessageCount of the chat entrance from now on. */
    public synchronized void setMessageCount(int count) {
        messageCount = count;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Headers headers = ex.getRequestHeaders();
            byte[] body = readAll(ex.getRequestBody());
            boolean small = "1".equals(headers.getFirst("parama-picswitch"));
            if (path.startsWith(IMG) && path.endsWith(".png") && path.length() > IMG.length() + 4) {
                send(ex, 200, "image/png", Pictures.solid(path.substring(IMG.length(), path.length() - 4)));
                return;
            }
            if (path.startsWith(AVATAR)) {
                byte[] jpeg = avatarFile(path.substring(AVATAR.length()));
                if (jpeg != null) {
                    send(ex, 200, "image/jpeg", jpeg);
                    return;
                }
            }
            if (path.equals("/sns/thirdlogin.html")) {
                String page = thirdLoginPage(parseForm(ex.getRequestURI().getRawQuery()).get("type"));
                if (page != null) {
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            boolean multipart = type != null && type.toLowerCase().startsWith("multipart/");
            if (!multipart && !path.equals("/applog/appcodelog.api")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            JSONObject answer;
            int status = 200;
            try {
                synchronized (this) {
                    answer = (JSONObject) absolute(route(path, params, headers, type, body), small);
                }
            } catch (Refusal r) {
                status = r.status;
                answer = new JSONObject();
                answer.put("Title", "提示");
                answer.put("Content", r.getMessage());
                answer.put("Flag", r.flag);
            }
            send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> p, Headers headers, String type, byte[] body)
            throws Refusal, JSONException, IOException {
        switch (path) {
            case "/dpwed/getwedcityinfo.bin":
                return new JSONObject().put("List", data.getJSONArray("Cities"));
            case "/dpwed/getwednavigation.bin":
                return new JSONObject().put("List", content(p, "Navigation"));
            case "/dpwed/getwedselectshop.bin":
                return new JSONObject().put("List", content(p, "SelectShop"));
            case "/dpwed/getwedcareselect.bin":
                return careSelect(p);
            case "/dpwed/getwedfavorite.bin":
                return favorites(p, headers);
            case "/dpwed/wedstartuppage.bin":
                return new JSONObject().put("PicUrl", data.getJSONObject("Startup").optString("PicUrl"));
            case "/dpwed/getwedrealcomentrance.bin":
                return new JSONObject().put("MessageCount", messageCount)
                        .put("DefaultLink", data.getJSONObject("Chat").optString("DefaultLink"));
            case "/dpwed/wedsendverificationcode.bin":
                return sendSmsCode(p);
            case "/mlogin/verifyimage.api":
                return verifyImage(p);
            case "/dpwed/wedlogin.bin":
                return login(p);
            case "/dpwed/wedsignup.bin":
                return signup(p);
            case "/user.bin":
                return profileOf(byToken(p.get("token"), true));
            case "/updateprofile.bin":
                return updateProfile(p);
            case "/addavatar.bin":
                return addAvatar(type, body);
            case "/dpwed/getwedmarriage.bin":
                return marriage(p, headers);
            case "/dpwed/getwedfeedback.bin":
                return feedback(p);
            case "/applog/appcodelog.api":
                codeLogs.add(new String(body, StandardCharsets.UTF_8));
                return new JSONObject();
            default:
                throw new Refusal(404, "找不到该页面：" + path, 0);
        }
    }

    // ---- city data ----

    /** cityid <= 0 or not a known city gives city 1. */
    private int cityId(Map<String, String> p) throws JSONException {
        int id;
        try {
            id = Integer.parseInt(p.getOrDefault("cityid", "0").trim());
        } catch (NumberFormatException e) {
            id = 0;
        }
        JSONArray cities = data.getJSONArray("Cities");
        for (int i = 0; i < cities.length(); i++) {
            if (id > 0 && cities.getJSONObject(i).getInt("ID") == id) {
                return id;
            }
        }
        return 1;
    }

    /** The city's list under key; a known city without data has an empty list. */
    private JSONArray content(Map<String, String> p, String key) throws JSONException {
        return content(cityId(p), key);
    }

    private JSONArray content(int city, String key) throws JSONException {
        JSONObject c = data.getJSONObject("Content").optJSONObject(String.valueOf(city));
        JSONArray list = c == null ? null : c.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static int page(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Home feed: StartPage is the page answered (the app asks StartPage + 1 next). */
    private JSONObject careSelect(Map<String, String> p) throws JSONException {
        JSONArray all = content(p, "Feed");
        int page = page(p);
        return paged(all, page).put("StartPage", page);
    }

    /** Answer with IsEnd, RecordCount and List for page (1-based) of all. */
    private JSONObject paged(JSONArray all, int page) throws JSONException {
        JSONArray list = new JSONArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(all.length(), from + pageSize); i++) {
            list.put(all.get(i));
        }
        return new JSONObject().put("IsEnd", from + pageSize >= all.length())
                .put("RecordCount", all.length()).put("List", list);
    }

    /** Favourites of the account in the asked city, flat feed items; NextStartIndex is the page answered. */
    private JSONObject favorites(Map<String, String> p, Headers headers) throws Refusal, JSONException {
        Account a = account(p, headers);
        JSONArray feed = content(p, "Feed");
        JSONArray mine = new JSONArray();
        for (String id : a.favorites) {
            for (int i = 0; i < feed.length(); i++) {
                JSONObject item = feed.getJSONObject(i).getJSONObject("WeddingSelectFeed");
                if (id.equals(item.optString("Id"))) {
                    mine.put(item);
                }
            }
        }
        int page = page(p);
        return paged(mine, page).put("NextStartIndex", page);
    }

    // ---- codes ----

    private JSONObject sendSmsCode(Map<String, String> p) throws Refusal, JSONException {
        String phone = p.getOrDefault("phonenum", "").trim();
        String type = p.getOrDefault("type", "1");
        if (!phone.matches("\\d{5,15}")) {
            throw new Refusal(400, "请输入正确的手机号码", 0);
        }
        if (!type.equals("1") && !type.equals("2")) {
            throw new Refusal(400, "验证码类型错误", 0);
        }
        if (p.containsKey("countrycode") && !p.get("countrycode").matches("\\d{1,4}")) {
            throw new Refusal(400, "国家或地区代码错误", 0);
        }
        if (type.equals("2") && byPhone(phone) != null) {
            throw new Refusal(400, "该手机号已注册，请直接登录", 0);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(type + ":" + phone, code);
        lastSmsCode.put(phone, code);
        System.out.println("MApiServer: SMS code " + code + " for " + phone + " (type " + type + ")");
        return new JSONObject().put("Content", "验证码已发送");
    }

    /** Takes the SMS code of that type for phone if it matches. */
    private boolean useSmsCode(String type, String phone, String code) {
        String key = type + ":" + phone;
        if (code == null || code.isEmpty() || !code.trim().equals(smsCodes.get(key))) {
            return false;
        }
        smsCodes.remove(key);
        return true;
    }

    /**
     * isfirst=1 while no code is required: no picture (empty Image and Ticket). Otherwise a new
     * 4-digit code drawn into a PNG, with a ticket for it.
     */
    private JSONObject verifyImage(Map<String, String> p) throws JSONException, IOException {
        if ("1".equals(p.get("isfirst")) && !imageCodeRequired) {
            return new JSONObject().put("Image", "").put("Ticket", "").put("Piclen", 0);
        }
        String code = String.format("%04d", random.nextInt(10000));
        String ticket = hex(16);
        tickets.put(ticket, code);
        lastImageCode = code;
        System.out.println("MApiServer: image code " + code + " (ticket " + ticket + ")");
        return new JSONObject().put("Image", Base64.getEncoder().encodeToString(Pictures.code(code, random)))
                .put("Ticket", ticket).put("Piclen", code.length());
    }

    // ---- accounts ----

    private JSONObject login(Map<String, String> p) throws Refusal, JSONException {
        String user = p.getOrDefault("user", "").trim();
        if ("1".equals(p.get("type"))) {
            if (user.isEmpty()) {
                throw new Refusal(400, "请输入手机号码", 0);
            }
            if (!useSmsCode("1", user, p.get("code"))) {
                throw new Refusal(400, "验证码错误，请重新输入", 0);
            }
            Account a = byPhone(user);
            if (a == null) {
                a = newAccount(user, null);
            }
            return issueTokens(a);
        }
        if ("2".equals(p.get("type"))) {
            if (imageCodeRequired) {
                String expected = tickets.remove(p.getOrDefault("ticket", ""));
                String code = p.getOrDefault("code", "").trim();
                if (expected == null || !expected.equalsIgnoreCase(code)) {
                    throw new Refusal(400, code.isEmpty() ? "请输入验证码" : "验证码错误，请重新输入", 1);
                }
            }
            Account a = byPhone(user);
            if (a == null) {
                for (Account b : accounts.values()) {
                    if (user.equals(b.nickName)) {
                        a = b;
                        break;
                    }
                }
            }
            if (a == null || a.password == null || !a.password.equals(p.get("psw"))) {
                imageCodeRequired = true;
                throw new Refusal(400, "账号或密码错误", 1);
            }
            imageCodeRequired = false;
            return issueTokens(a);
        }
        throw new Refusal(400, "登录方式错误", 0);
    }

    private JSONObject signup(Map<String, String> p) throws Refusal, JSONException {
        String phone = p.getOrDefault("user", "").trim();
        String psw = p.getOrDefault("psw", "");
        if (!phone.matches("\\d{5,15}")) {
            throw new Refusal(400, "请输入正确的手机号码", 0);
        }
        if (byPhone(phone) != null) {
            throw new Refusal(400, "该手机号已注册，请直接登录", 0);
        }
        if (psw.length() < 6) {
            throw new Refusal(400, "密码至少6位", 0);
        }
        if (!useSmsCode("2", phone, p.get("code"))) {
            throw new Refusal(400, "验证码错误，请重新输入", 0);
        }
        return issueTokens(newAccount(phone, psw));
    }

    private Account newAccount(String phone, String password) throws JSONException {
        Account a = new Account();
        a.id = nextUserId++;
        a.phone = phone;
        a.password = password;
        a.nickName = "新人" + phone.substring(Math.max(0, phone.length() - 4));
        a.avatar = data.optString("DefaultAvatar");
        JSONObject all = data.getJSONObject("Content");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONArray fav = all.getJSONObject(it.next()).optJSONArray("Favorites");
            for (int i = 0; fav != null && i < fav.length(); i++) {
                a.favorites.add(fav.getString(i));
            }
        }
        accounts.put(a.id, a);
        return a;
    }

    /** New Token and NewToken for the account (earlier ones stay valid). */
    private JSONObject issueTokens(Account a) throws JSONException {
        a.token = hex(16);
        a.newToken = hex(16);
        tokens.put(a.token, a);
        tokens.put(a.newToken, a);
        return new JSONObject().put("Token", a.token).put("NewToken", a.newToken);
    }

    private JSONObject profileOf(Account a) throws JSONException {
        return new JSONObject().put("UserID", a.id).put("NickName", a.nickName).put("Avatar", a.avatar)
                .put("GrouponPhone", a.phone).put("Gender", a.gender)
                .put("Token", a.token).put("NewToken", a.newToken);
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account of a Token or NewToken; missing or unknown is refused when required, else null. */
    private Account byToken(String token, boolean required) throws Refusal {
        Account a = token == null ? null : tokens.get(token.trim());
        if (a == null && required) {
            throw new Refusal(400, "登录已失效，请重新登录", 0);
        }
        return a;
    }

    /** The account a request acts for: the "token" parameter, else the "token" header; it must be valid. */
    private Account account(Map<String, String> p, Headers headers) throws Refusal {
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            token = headers.getFirst("token");
        }
        if (token == null || token.isEmpty()) {
            throw new Refusal(400, "请先登录", 0);
        }
        return byToken(token, true);
    }

    private JSONObject updateProfile(Map<String, String> p) throws Refusal, JSONException {
        Account a = byToken(p.get("token"), true);
        String nick = p.containsKey("nickname") ? p.get("nickname").trim() : a.nickName;
        if (nick.isEmpty()) {
            throw new Refusal(400, "昵称不能为空", 0);
        }
        int gender = a.gender;
        if (p.containsKey("gender")) {
            String g = p.get("gender").trim();
            if (!g.equals("1") && !g.equals("2")) {
                throw new Refusal(400, "性别设置错误", 0);
            }
            gender = Integer.parseInt(g);
        }
        a.nickName = nick;
        a.gender = gender;
        return profileOf(a);
    }

    /** multipart/form-data: UploadFile2 = JPEG, be_data = form text "token=…". */
    private JSONObject addAvatar(String type, byte[] body) throws Refusal, JSONException {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new Refusal(400, "上传失败，请重试", 0);
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        Map<String, byte[]> parts = multipart(body, boundary);
        byte[] form = parts.get("be_data");
        Account a = byToken(form == null ? null
                : parseForm(new String(form, StandardCharsets.UTF_8)).get("token"), true);
        byte[] jpeg = parts.get("UploadFile2");
        if (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
            throw new Refusal(400, "图片格式错误，请重新选择", 0);
        }
        a.avatarJpeg = jpeg;
        a.avatarVersion++;
        a.avatar = AVATAR + a.id + "_" + a.avatarVersion + ".jpg";
        return new JSONObject().put("Content", "上传成功");
    }

    /** "10001_2.jpg" → that account's current JPEG. */
    private synchronized byte[] avatarFile(String name) {
        int u = name.indexOf('_');
        try {
            Account a = accounts.get(Integer.parseInt(u < 0 ? name : name.substring(0, u)));
            return a == null ? null : a.avatarJpeg;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** type=0 reads, type=1 sets weddate (yyyy-MM-dd). */
    private JSONObject marriage(Map<String, String> p, Headers headers) throws Refusal, JSONException {
        Account a = account(p, headers);
        if ("1".equals(p.get("type"))) {
            String date = p.getOrDefault("weddate", "").trim();
            try {
                a.wedDate = LocalDate.parse(date).toString();
            } catch (DateTimeParseException e) {
                throw new Refusal(400, "婚期格式错误", 0);
            }
        } else if (!"0".equals(p.getOrDefault("type", "0"))) {
            throw new Refusal(400, "参数错误", 0);
        }
        JSONObject o = new JSONObject();
        if (a.wedDate == null) {
            return o.put("HasWedTime", "0").put("WedTime", "").put("CountDown", 0).put("Message", "设置婚期");
        }
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(a.wedDate));
        String message = days > 0 ? "距离婚礼还有" + days + "天" : days == 0 ? "今天是您的婚礼" : "婚礼已过去" + (-days) + "天";
        return o.put("HasWedTime", "1").put("WedTime", a.wedDate).put("CountDown", days).put("Message", message);
    }

    private JSONObject feedback(Map<String, String> p) throws Refusal, JSONException {
        String text = p.getOrDefault("message", "");
        if (text.trim().isEmpty()) {
            throw new Refusal(400, "请输入反馈内容", 0);
        }
        feedbacks.add(text);
        return new JSONObject().put("Tips", "感谢您的反馈");
    }

    /**
     * Sign-in page of a third party (type 32 QQ, 64 微信), standing in for its sign-in: it signs in
     * that party's user here (an account made at its first sign-in, the same one later) and its
     * 确认授权 link hands the new tokens back to the app.
     */
    private synchronized String thirdLoginPage(String type) throws JSONException {
        String name = "32".equals(type) ? "QQ" : "64".equals(type) ? "微信" : null;
        if (name == null) {
            return null;
        }
        Account a = thirdParty.get(type);
        if (a == null) {
            a = newAccount("", null);
            a.nickName = name + "用户" + a.id;
            thirdParty.put(type, a);
        }
        JSONObject t = issueTokens(a);
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "登录</title></head>\n"
                + "<body><h3>使用" + name + "账号登录</h3>\n"
                + "<p>请在" + name + "中确认授权，授权后将自动返回。</p>\n"
                + "<p><a href=\"js://loginsuccess?token=" + t.getString("Token") + "&amp;newtoken="
                + t.getString("NewToken") + "\">确认授权</a></p></body></html>\n";
    }

    // ---- helpers ----

    /** Copy of v with "/img/…" and "/avatar/…" strings turned into url() + name ("_s" pictures when small). */
    private Object absolute(Object v, boolean small) {
        try {
            if (v instanceof JSONObject) {
                JSONObject in = (JSONObject) v;
                JSONObject out = new JSONObject();
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    out.put(k, absolute(in.get(k), small));
                }
                return out;
            }
            if (v instanceof JSONArray) {
                JSONArray in = (JSONArray) v;
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    out.put(absolute(in.get(i), small));
                }
                return out;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (v instanceof String) {
            String s = (String) v;
            if (s.startsWith(IMG) && s.endsWith(".png")) {
                return url() + (small ? s.substring(0, s.length() - 4) + "_s.png" : s);
            }
            if (s.startsWith(AVATAR)) {
                return url() + s;
            }
        }
        return v;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd >= 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next;
                if (end - 2 >= headEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    String name = head.substring(n + 6, head.indexOf('"', n + 6));
                    parts.put(name, Arrays.copyOfRange(body, headEnd + 4, end));
                }
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
