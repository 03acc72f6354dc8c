// Stand-in for the SoulSense backend (https://app-host.example/), which can't be had here: a loopback HTTP server
// (JDK com.sun.net.httpserver + Gson) that answers the app's ApiService paths from in-memory state loaded from
// stubs/server/seed.json. Also takes Qiniu form/resumable uploads, serves the stored files, and relays IM (ImRelay).
// Not part of the app: compiled with the test sources. Start: java backend.BackendServer [port] (default 8080).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class BackendServer {
    static final Gson G = new Gson();
    static final int PAGE = 10;
    private static final Pattern BATTLE = Pattern.compile("api/battles/(\\d+)/(status|vote|mix|user_count|vods/play)");

    /** OkHttp's MockWebServer only as the HTTP transport: it takes the app's query strings as sent. */
    private final MockWebServer http = new MockWebServer();
    private final Random rnd = new Random();
    private final String base;
    private long ids = 5000;

    final Map<String, JsonObject> users = new LinkedHashMap<>(), posts = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>(), battles = new LinkedHashMap<>(), topics = new LinkedHashMap<>(),
            oauth = new HashMap<>();
    final List<JsonObject> feels = new ArrayList<>(), comments = new ArrayList<>(), follows = new ArrayList<>(),
            notifs = new ArrayList<>(), notices = new ArrayList<>(), pgcComments = new ArrayList<>(),
            reports = new ArrayList<>(), stats = new ArrayList<>(), devices = new ArrayList<>();
    final List<JsonObject> stickers = new ArrayList<>(), music = new ArrayList<>();
    JsonArray buy = new JsonArray();
    JsonObject wallets = new JsonObject(), config = new JsonObject();
    final Set<String> blacks = new HashSet<>();
    /** token -> {uid, expired_at seconds}. */
    final Map<String, String[]> tokens = new HashMap<>();
    /** uid -> IM user sig handed out by api/battles/usersig. */
    final Map<String, String> sigs = new HashMap<>();
    final Map<String, String[]> smsCodes = new HashMap<>();
    final Map<String, Long> smsTimes = new HashMap<>();
    /** Every SMS the stand-in gateway "sent", as "SMS to <phone>: <code>". */
    public final List<String> smsLog = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> upTokens = new HashMap<>();
    final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    final Map<String, Long> seen = new HashMap<>();
    final ImRelay im = new ImRelay(this);

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** A non-JSON answer. */
    static class Out {
        final int status;
        final String type;
        final byte[] body;
        final String[] headers;

        Out(int status, String type, byte[] body, String... headers) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.headers = headers;
        }
    }

    private BackendServer(int port, File seed) throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return exchange(request);
            }
        });
        http.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + http.getPort() + "/";
        load(seed);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed file stubs/server/seed.json. */
    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port, findSeed());
    }

    public static BackendServer start(int port, File seed) throws Exception {
        return new BackendServer(port, seed);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.url());
    }

    /** "http://127.0.0.1:PORT/": the app's host setting and the IM relay host. */
    public String url() {
        return base;
    }

    public void stop() {
        try {
            http.shutdown();
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code sent to the phone, or null. */
    public String lastSmsCode(String phone) {
        String[] c;
        synchronized (this) {
            c = smsCodes.get(phone);
        }
        return c == null ? null : c[0];
    }

    /** The stored bytes of an uploaded or seeded file key (e.g. "img/1001_5001.jpg"), or null. */
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** Logs the user in as api/login would and returns the bearer token. */
    public synchronized String tokenFor(String uid) {
        return str(login(uid).get("data"), "token");
    }

    /** The IM user sig of a user (as api/battles/usersig hands it out): the X-IM-Sig of a test peer. */
    public synchronized String userSig(String uid) {
        return sigs.computeIfAbsent(uid, k -> hex(24));
    }

    /** All messages the IM relay holds, in seq order. */
    public List<JsonElement> imMessages() {
        return im.all();
    }

    /** A snapshot of the server state as JSON (users without passwords, posts, comments, follows, ...). */
    public synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        JsonArray us = new JsonArray();
        for (String id : users.keySet()) us.add(user(id, null));
        o.add("users", us);
        JsonArray ps = new JsonArray();
        for (JsonObject p : posts.values()) ps.add(card(p, null));
        o.add("posts", ps);
        o.add("comments", G.toJsonTree(comments));
        o.add("pgc_comments", G.toJsonTree(pgcComments));
        o.add("follows", G.toJsonTree(follows));
        o.add("notifs", G.toJsonTree(notifs));
        o.add("reports", G.toJsonTree(reports));
        o.add("stats", G.toJsonTree(stats));
        o.add("devices", G.toJsonTree(devices));
        o.add("files", G.toJsonTree(files.keySet()));
        return o;
    }

    // ------------------------------------------------------------------ plumbing

    private static File findSeed() throws Exception {
        String p = System.getProperty("backend.seed");
        if (p != null) return new File(p);
        File f = new File("stubs/server/seed.json");
        if (f.exists()) return f;
        File d = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (; d != null; d = d.getParentFile()) {
            f = new File(d, "stubs/server/seed.json");
            if (f.exists()) return f;
        }
        throw new IllegalStateException("seed.json not found (set -Dbackend.seed=PATH)");
    }

    private MockResponse exchange(RecordedRequest ex) {
        Object res;
        try {
            Req r = new Req(ex);
            if (r.path.startsWith("im/")) {
                res = im.handle(r);
            } else {
                synchronized (this) {
                    r.uid = auth(r);
                    res = handle(r);
                }
            }
        } catch (Fail f) {
            res = new Out(f.status, "application/json; charset=utf-8",
                    err(String.valueOf(f.status), f.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            res = new Out(500, "application/json; charset=utf-8",
                    err("500", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
        Out o = res instanceof Out ? (Out) res : new Out(200, "application/json; charset=utf-8",
                G.toJson(res == null ? JsonNull.INSTANCE : (JsonElement) res).getBytes(StandardCharsets.UTF_8));
        MockResponse out = new MockResponse().setResponseCode(o.status).setHeader("Content-Type", o.type);
        for (int i = 0; i + 1 < o.headers.length; i += 2) out.setHeader(o.headers[i], o.headers[i + 1]);
        return "HEAD".equals(ex.getMethod()) ? out : out.setBody(new Buffer().write(o.body));
    }

    private String auth(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        String[] t = tokens.get(h.substring(7).trim());
        if (t == null || Long.parseLong(t[1]) * 1000L < now()) return null;
        seen.put(t[0], now());
        return t[0];
    }

    private String me(Req r) {
        if (r.uid == null) throw new Fail(401, "请先登录");
        return r.uid;
    }

    private void load(File seed) throws Exception {
        String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
        JsonObject s = new JsonParser().parse(text).getAsJsonObject();
        for (JsonElement e : s.getAsJsonArray("users")) users.put(str(e, "user_id"), e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("topics")) topics.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("posts")) posts.put(str(e, "msg_id"), e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("articles")) articles.put(str(e, "article_id"), e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("battles")) {
            JsonObject b = e.getAsJsonObject();
            if (b.has("_start_in")) b.addProperty("start_time", now() / 1000 + b.get("_start_in").getAsLong());
            battles.put(str(b, "b_id"), b);
        }
        for (JsonElement e : s.getAsJsonArray("follows")) follows.add(e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("comments")) comments.add(e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("notices")) notices.add(e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("stickers")) stickers.add(e.getAsJsonObject());
        for (JsonElement e : s.getAsJsonArray("music")) music.add(e.getAsJsonObject());
        if (s.has("pgc_comments")) for (JsonElement e : s.getAsJsonArray("pgc_comments")) pgcComments.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("oauth").entrySet()) oauth.put(e.getKey(), e.getValue().getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("files").entrySet()) files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
        buy = s.getAsJsonArray("buy");
        wallets = s.getAsJsonObject("wallets");
        config = s.getAsJsonObject("config");
    }

    static long now() {
        return System.currentTimeMillis();
    }

    private String newId() {
        return String.valueOf(++ids);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    static String str(JsonElement o, String k) {
        JsonElement v = o.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static long ts(JsonObject o) {
        return o.has("_ts") ? o.get("_ts").getAsLong() : 0;
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    static JsonObject ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.addProperty("message", "ok");
        if (data != null) o.add("data", data instanceof JsonElement ? (JsonElement) data : G.toJsonTree(data));
        return o;
    }

    static JsonObject err(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", msg);
        return o;
    }

    /** Builds an object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : G.toJsonTree(v));
        }
        return o;
    }

    /** A copy without the internal "_" fields. */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        return c;
    }

    /** CommentResult: {data, next_page_url, time, next, isNext}; paged by start (or the next_page_url) and time. */
    private JsonObject page(Req r, List<JsonObject> items, Function<JsonObject, JsonElement> conv) {
        int off = Math.max(0, r.num("start", 0));
        String time = r.get("time", String.valueOf(now()));
        long t;
        try {
            t = Long.parseLong(time);
        } catch (NumberFormatException e) {
            t = now();
        }
        List<JsonObject> sel = new ArrayList<>();
        for (JsonObject o : items) if (ts(o) <= t) sel.add(o);
        JsonArray data = new JsonArray();
        for (int i = off; i < Math.min(sel.size(), off + PAGE); i++) data.add(conv.apply(sel.get(i)));
        boolean next = off + PAGE < sel.size();
        return obj("data", data, "next_page_url", next ? base + r.path + "?start=" + (off + PAGE) + "&time=" + time : null,
                "time", time, "next", next, "isNext", next);
    }

    private List<JsonObject> newest(Iterable<JsonObject> src, Predicate<JsonObject> f) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : src) if (f.test(o)) l.add(o);
        l.sort(Comparator.comparingLong((JsonObject o) -> ts(o)).reversed());
        return l;
    }

    private boolean sensitive(String... texts) {
        for (String t : texts)
            if (t != null) for (JsonElement w : config.getAsJsonArray("words")) if (t.contains(w.getAsString())) return true;
        return false;
    }

    // ------------------------------------------------------------------ model builders

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (phone != null && phone.equals(str(u, "_phone"))) return u;
        return null;
    }

    boolean follows(String a, String b) {
        if (a == null || b == null) return false;
        for (JsonObject f : follows) if (a.equals(str(f, "user_id")) && b.equals(str(f, "flw_uid"))) return true;
        return false;
    }

    private int count(List<JsonObject> l, String k, String v) {
        int n = 0;
        for (JsonObject o : l) if (v.equals(str(o, k))) n++;
        return n;
    }

    /** UserInfo as seen by viewer. */
    JsonObject user(String uid, String viewer) {
        JsonObject u = users.get(uid);
        if (u == null) return null;
        JsonObject o = pub(u);
        int n = 0;
        for (JsonObject p : posts.values()) if (uid.equals(str(p, "user_id"))) n++;
        o.addProperty("msg_cnt", String.valueOf(n));
        o.addProperty("flw_cnt", String.valueOf(count(follows, "user_id", uid)));
        o.addProperty("fan_cnt", String.valueOf(count(follows, "flw_uid", uid)));
        o.addProperty("isflw", (follows(viewer, uid) ? 1 : 0) + (follows(uid, viewer) ? 2 : 0)); // 1 I follow, 2 follows me, 3 both
        return o;
    }

    private int feelCount(String postId, String type, String uid) {
        int n = 0;
        for (JsonObject f : feels)
            if (postId.equals(str(f, "post_id")) && type.equals(str(f, "type")) && (uid == null || uid.equals(str(f, "user_id")))) n++;
        return n;
    }

    /** CardInfo as seen by viewer. */
    JsonObject card(JsonObject p, String viewer) {
        JsonObject o = pub(p);
        String id = str(p, "msg_id"), uid = str(p, "user_id");
        JsonObject u = user(uid, viewer);
        o.add("user", u);
        o.addProperty("user_name", u == null ? "" : str(u, "nickname"));
        o.addProperty("datetime", date(ts(p)));
        o.addProperty("comm_cnt", String.valueOf(count(comments, "post_id", id)));
        o.addProperty("comm_cool_cnt", String.valueOf(feelCount(id, "1", null)));
        o.addProperty("comm_sexy_cnt", String.valueOf(feelCount(id, "2", null)));
        o.addProperty("coolable", viewer != null && feelCount(id, "1", viewer) > 0 ? 0 : 1);
        o.addProperty("sexyable", viewer != null && feelCount(id, "2", viewer) > 0 ? 0 : 1);
        JsonObject t = topics.get(String.valueOf(p.has("topic_id") ? p.get("topic_id").getAsInt() : 0));
        if (t != null) o.addProperty("topic", str(t, "title"));
        o.add("share", obj("url", base + "share/post/" + id));
        return o;
    }

    private JsonObject battle(JsonObject b, String viewer) {
        JsonObject o = pub(b);
        String id = str(b, "b_id");
        JsonArray subs = arr(b, "_subs");
        o.addProperty("subscribed", viewer != null && subs.contains(G.toJsonTree(viewer)) ? 1 : 0);
        o.addProperty("subscribe_cnt", subs.size());
        o.addProperty("user_cnt", present(b));
        JsonArray v1 = new JsonArray(), v2 = new JsonArray();
        JsonArray votes = arr(b, "_votes");
        int rounds = 0;
        for (JsonElement v : votes) rounds = Math.max(rounds, v.getAsJsonObject().get("round").getAsInt());
        for (int i = 1; i <= rounds; i++) {
            v1.add(String.valueOf(votesFor(b, i, str(b, "user1_id"))));
            v2.add(String.valueOf(votesFor(b, i, str(b, "user2_id"))));
        }
        o.add("user1_vote", v1);
        o.add("user2_vote", v2);
        o.add("share", obj("url", base + "share/battle/" + id));
        return o;
    }

    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private int votesFor(JsonObject b, int round, String rapper) {
        int n = 0;
        for (JsonElement e : arr(b, "_votes")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("round").getAsInt() == round && rapper.equals(str(v, "rapper_id"))) n++;
        }
        return n;
    }

    private static void seenIn(JsonObject b, String uid) {
        if (!b.has("_seen")) b.add("_seen", new JsonObject());
        if (uid != null) b.getAsJsonObject("_seen").addProperty(uid, now());
    }

    /** Users that called this battle's endpoints in the last 60 s. */
    private int present(JsonObject b) {
        int n = 0;
        seenIn(b, null);
        for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("_seen").entrySet()) if (now() - e.getValue().getAsLong() < 60000) n++;
        return n;
    }

    private JsonObject article(JsonObject a) {
        JsonObject o = pub(a);
        String id = str(a, "article_id");
        o.addProperty("comm_cnt", count(pgcComments, "msg_id", id));
        if (!o.has("url")) o.addProperty("url", base + "article/" + id);
        o.add("share", obj("url", base + "share/article/" + id));
        return o;
    }

    private JsonObject comment(JsonObject c, String viewer) {
        return obj("comm_id", str(c, "comm_id"), "content", str(c, "content"), "datetime", date(ts(c)),
                "user", user(str(c, "user_id"), viewer), "reply_user", str(c, "reply_id") == null ? null : user(str(c, "reply_id"), viewer));
    }

    private JsonObject pgcComment(JsonObject c) {
        JsonObject u = users.get(str(c, "user_id"));
        JsonObject rep = str(c, "reply_uid") == null ? null : users.get(str(c, "reply_uid"));
        return obj("comm_id", str(c, "comm_id"), "content", str(c, "content"), "datetime", date(ts(c)),
                "user", u == null ? null : obj("user_id", str(u, "user_id"), "nickname", str(u, "nickname"),
                        "avatar_large", str(u, "avatar_large"), "shield", u.get("shield"), "vip", u.get("vip")),
                "replyer", rep == null ? null : obj("nickname", str(rep, "nickname")));
    }

    private JsonObject notif(JsonObject n, String viewer) {
        JsonObject p = posts.get(String.valueOf(str(n, "post_id")));
        JsonObject c = null;
        for (JsonObject x : comments) if (x.get("comm_id").getAsString().equals(str(n, "comm_id"))) c = x;
        return obj("type", n.get("type"), "content", str(n, "content"), "datetime", date(ts(n)),
                "from_user_id", str(n, "from_user_id"), "from_user", user(str(n, "from_user_id"), viewer),
                "post", p == null ? null : card(p, viewer), "comment", c == null ? null : obj("content", str(c, "content")));
    }

    private void notify(String to, int type, String from, String postId, String commId) {
        if (to == null || to.equals(from)) return;
        notifs.add(obj("to", to, "type", type, "from_user_id", from, "post_id", postId, "comm_id", commId, "_ts", now()));
    }

    private JsonObject login(String uid) {
        String token = hex(16);
        long exp = now() / 1000 + 30L * 24 * 3600;
        tokens.put(token, new String[]{uid, String.valueOf(exp)});
        seen.put(uid, now());
        return ok(obj("id", uid, "token", token, "expired_at", exp, "room", "room" + uid));
    }

    private String fileUrl(String key) {
        return base + "files/" + key;
    }

    private static String type(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".gif")) return "image/gif";
        if (k.endsWith(".mp3")) return "audio/mpeg";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static Out html(String title, String body) {
        title = esc(title);
        body = esc(body);
        String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>";
        return new Out(200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ routes

    private Object handle(Req r) throws Exception {
        String p = r.path, me = r.uid;
        Matcher m = BATTLE.matcher(p);
        if (m.matches()) return battleCall(r, m.group(1), m.group(2));
        if (p.startsWith("api/userinfo")) {
            String uid = p.length() > "api/userinfo/".length() ? p.substring("api/userinfo/".length()) : me(r);
            JsonObject u = user(uid, me);
            if (u == null) throw new Fail(404, "用户不存在");
            return u;
        }
        if (p.startsWith("api/article/list")) {
            String tag = p.length() > "api/article/list/".length() ? p.substring("api/article/list/".length()) : null;
            return page(r, newest(articles.values(), a -> tag == null || tag.equals(str(a, "tag"))), this::article);
        }
        if (p.startsWith("files/")) {
            byte[] b = files.get(p.substring(6));
            if (b == null) throw new Fail(404, "not found");
            return new Out(200, type(p), b);
        }
        if (p.startsWith("share/article/") || p.startsWith("article/")) return articlePage(p);
        if (p.equals("") || p.equals("upload") || p.startsWith("mkblk/") || p.startsWith("bput/") || p.startsWith("mkfile/")) return upload(r);
        switch (p) {
            // -------- accounts
            case "api/sms/register":
                return sms(r, "register");
            case "api/sms/reset":
                return sms(r, "reset");
            case "api/register":
            case "api/reset": {
                String phone = r.get("phone"), pwd = r.get("password");
                String[] c = smsCodes.get(phone);
                if (c == null || !c[0].equals(r.get("code")) || now() - Long.parseLong(c[1]) > 10 * 60000) return err("1204", "验证码错误");
                if (pwd == null || pwd.length() < 6 || pwd.length() > 18) return err("1003", "密码须为6-18位");
                JsonObject u = userByPhone(phone);
                if (p.equals("api/register")) {
                    if (u != null && u.has("_password")) return err("1202", "该手机号已注册");
                    if (u == null) {
                        String id = newId();
                        u = obj("user_id", id, "nickname", "用户" + phone.substring(phone.length() - 4), "sex", 0, "desc", "",
                                "birthday", "1970-01-01", "avatar_large", "", "avatar_medium", "", "avatar_small", "", "headimgurl", "",
                                "vip", 0, "shield", 0, "block", 0, "_phone", phone);
                        users.put(id, u);
                    }
                } else if (u == null) {
                    return err("1201", "该手机号未注册");
                }
                smsCodes.remove(phone);
                u.addProperty("_password", pwd);
                return login(str(u, "user_id"));
            }
            case "api/login": {
                JsonObject u = userByPhone(r.get("phone"));
                if (u == null || !u.has("_password")) return err("1201", "该手机号尚未设置密码");
                if (!str(u, "_password").equals(r.get("password"))) return err("1002", "密码错误");
                return login(str(u, "user_id"));
            }
            case "api/wxlogin":
                return oauthLogin("wx:" + r.get("code"));
            case "api/qqlogin":
                return oauthLogin("qq:" + r.get("openid") + ":" + r.get("access_token"));
            case "api/wblogin":
                return oauthLogin("wb:" + r.get("access_token"));
            case "api/logout": {
                String h = r.header("Authorization");
                if (h != null && h.startsWith("Bearer ")) tokens.remove(h.substring(7).trim());
                return ok(null);
            }
            case "v2/api/report/device":
                devices.add(obj("uid", me, "platform", r.get("platform"), "version", r.get("version"), "token", r.get("token"), "user_id", r.get("user_id")));
                return ok(null);
            case "api/commit/user": {
                JsonObject u = users.get(me(r));
                if (sensitive(r.get("nickname"), r.get("desc"))) return err("501", "内容包含敏感词");
                for (String k : new String[]{"nickname", "birthday", "desc"}) if (r.get(k) != null) u.addProperty(k, r.get(k));
                if (r.get("sex") != null) u.addProperty("sex", r.num("sex", 0));
                if (r.get("avatar") != null)
                    for (String k : new String[]{"avatar_large", "avatar_medium", "avatar_small", "headimgurl"}) u.addProperty(k, r.get("avatar"));
                return ok(user(me, me));
            }
            case "api/battles/usersig":
                return ok(obj("usersig", userSig(me(r))));
            case "v2/api/stats":
                for (JsonElement e : new JsonParser().parse(r.get("content", "[]")).getAsJsonArray()) {
                    JsonObject s = e.getAsJsonObject();
                    s.addProperty("uid", me);
                    stats.add(s);
                }
                return ok(null);
            case "ts":
                return ok(obj("ts", now() / 1000));
            case "api/config":
                return ok(config.getAsJsonObject("info"));
            case "api/version":
                return ok(config.getAsJsonObject("version"));
            // -------- feeds and posts
            case "v2/api/feed/list":
                return page(r, newest(posts.values(), x -> true), x -> card(x, me));
            case "v2/api/feed/follow/list":
                return page(r, newest(posts.values(), x -> follows(me, str(x, "user_id"))), x -> card(x, me));
            case "v2/api/feed/video":
                return page(r, newest(posts.values(), this::isVideo), x -> card(x, me));
            case "v2/api/feed/tag/list":
                return page(r, newest(posts.values(), x -> r.get("tag", "").equals(str(x, "tag"))), x -> card(x, me));
            case "v2/api/feed/tag/video":
                return page(r, newest(posts.values(), x -> r.get("tag", "").equals(str(x, "tag")) && isVideo(x)), x -> card(x, me));
            case "v2/api/feed/follow/tag/list":
                return page(r, newest(posts.values(), x -> r.get("tag", "").equals(str(x, "tag")) && follows(me, str(x, "user_id"))), x -> card(x, me));
            case "v2/api/user/post/list": {
                String uid = r.get("user_id", me);
                return page(r, newest(posts.values(), x -> str(x, "user_id").equals(uid)), x -> card(x, me));
            }
            case "v2/api/topic/latest":
            case "v2/api/topic/hotest": {
                List<JsonObject> l = newest(posts.values(), x -> x.has("topic_id") && String.valueOf(x.get("topic_id").getAsInt()).equals(r.get("topic_id")));
                if (p.endsWith("hotest")) l.sort(Comparator.comparingInt((JsonObject x) -> -heat(x)));
                return page(r, l, x -> card(x, me));
            }
            case "v2/api/post/detail": {
                JsonObject x = posts.get(r.get("post_id", ""));
                return x == null ? err("1404", "内容已删除") : ok(obj("msg", card(x, me)));
            }
            case "v2/api/add/post":
                return addPost(r, me(r));
            case "v2/api/delete/post": {
                JsonObject x = posts.get(r.get("post_id", ""));
                if (x == null) return err("1404", "内容已删除");
                if (!me(r).equals(str(x, "user_id"))) return err("1403", "无权删除");
                String id = str(x, "msg_id");
                posts.remove(id);
                feels.removeIf(f -> id.equals(str(f, "post_id")));
                comments.removeIf(c -> id.equals(str(c, "post_id")));
                return ok(null);
            }
            case "v2/api/add/feel":
            case "v2/api/delete/feel": {
                JsonObject x = posts.get(r.get("post_id", ""));
                String type = r.get("type", "1");
                if (x == null) return err("1404", "内容已删除");
                if (!"1".equals(type) && !"2".equals(type)) return err("1003", "参数错误");
                String uid = me(r), id = str(x, "msg_id");
                feels.removeIf(f -> id.equals(str(f, "post_id")) && type.equals(str(f, "type")) && uid.equals(str(f, "user_id")));
                if (p.endsWith("add/feel")) {
                    feels.add(obj("post_id", id, "type", type, "user_id", uid, "_ts", now()));
                    notify(str(x, "user_id"), "1".equals(type) ? 3 : 4, uid, id, null);
                }
                // the app takes a feel as done only on the message "success"
                JsonObject done = ok(null);
                done.addProperty("message", "success");
                return done;
            }
            case "api/feel/list":
                return page(r, newest(feels, f -> r.get("post_id", "").equals(str(f, "post_id")) && r.get("type", "1").equals(str(f, "type"))),
                        f -> obj("user", user(str(f, "user_id"), me)));
            case "api/comm/list":
                return page(r, newest(comments, c -> r.get("post_id", "").equals(str(c, "post_id"))), c -> comment(c, me));
            case "v2/api/add/comment": {
                JsonObject x = posts.get(r.get("post_id", ""));
                String content = r.get("content", "").trim(), uid = me(r);
                if (x == null) return err("1404", "内容已删除");
                if (content.isEmpty()) return err("1003", "评论内容不能为空");
                if (sensitive(content)) return err("501", "内容包含敏感词");
                String cid = newId();
                comments.add(obj("comm_id", cid, "post_id", str(x, "msg_id"), "user_id", uid, "content", content, "reply_id", r.get("reply_id"), "_ts", now()));
                notify(str(x, "user_id"), 1, uid, str(x, "msg_id"), cid);
                if (r.get("reply_id") != null && !r.get("reply_id").equals(str(x, "user_id"))) notify(r.get("reply_id"), 2, uid, str(x, "msg_id"), cid);
                return ok(obj("comm_id", cid));
            }
            case "v2/api/delete/comment": {
                String uid = me(r), cid = r.get("comm_id", "");
                for (JsonObject c : comments) {
                    if (!cid.equals(str(c, "comm_id"))) continue;
                    JsonObject x = posts.get(str(c, "post_id"));
                    if (!uid.equals(str(c, "user_id")) && (x == null || !uid.equals(str(x, "user_id")))) return err("1403", "无权删除");
                    comments.remove(c);
                    return ok(null);
                }
                return err("1404", "评论不存在");
            }
            case "v2/api/sns/report": {
                JsonObject rep = G.toJsonTree(r.params).getAsJsonObject();
                rep.addProperty("reporter", me(r));
                reports.add(rep);
                return ok(null);
            }
            case "v2/api/file/requestUpload": {
                String uid = me(r), type = r.get("type", "img"), key = type + "/" + uid + "_" + newId() + "." + r.get("ext", "jpg");
                String policy = G.toJson(obj("scope", "soulsense:" + key, "deadline", now() / 1000 + 3600));
                // A Qiniu upload token is the access key, an HMAC-SHA1 signature and the encoded
                // policy joined by colons; here the middle part is random hex that signs nothing,
                // and upload only looks the whole string up in upTokens, so the policy's deadline
                // is never checked, while Qiniu refuses a token past its deadline.
                String token = "standin:" + hex(10) + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
                upTokens.put(token, key);
                return ok(obj("token", token, "key", key, "obj", fileUrl(key)));
            }
            case "api/file/delete": {
                String key = r.get("key", "");
                if (key.startsWith(base)) key = key.substring(base.length() + "files/".length());
                if (!key.contains("/" + me(r) + "_")) return err("1403", "无权删除");
                files.remove(key);
                return ok(null);
            }
            // -------- content
            case "v2/api/topic/list": {
                JsonArray a = new JsonArray();
                for (JsonObject t : topics.values()) a.add(obj("id", t.get("id"), "title", str(t, "title")));
                return obj("code", "0", "data", a);
            }
            case "v2/api/topic/view": {
                JsonObject t = topics.get(r.get("topic_id", ""));
                if (t == null) return err("1404", "话题不存在");
                JsonObject o = pub(t);
                int n = 0;
                for (JsonObject x : posts.values()) if (x.has("topic_id") && x.get("topic_id").getAsString().equals(str(t, "id"))) n++;
                o.addProperty("msg_cnt", n);
                o.add("share", obj("url", base + "share/topic/" + str(t, "id")));
                return obj("code", "0", "data", o);
            }
            case "v2/api/sticker/atom":
                return page(r, newest(stickers, s -> r.get("catalog", "1").equals(str(s, "catalog"))), BackendServer::pub);
            case "api/music/list":
                return page(r, music, BackendServer::pub);
            case "v2/api/pgc/detail": {
                JsonObject a = articles.get(r.get("msg_id", ""));
                return a == null ? err("1404", "文章不存在") : ok(article(a));
            }
            case "v2/api/pgc/comment/gets":
                return page(r, newest(pgcComments, c -> r.get("msg_id", "").equals(str(c, "msg_id"))), this::pgcComment);
            case "v2/api/pgc/comment/add": {
                String content = r.get("content", "").trim(), uid = me(r);
                if (!articles.containsKey(r.get("msg_id", ""))) return err("1404", "文章不存在");
                if (content.isEmpty()) return err("1003", "评论内容不能为空");
                if (sensitive(content)) return err("501", "内容包含敏感词");
                String cid = newId();
                pgcComments.add(obj("comm_id", cid, "msg_id", r.get("msg_id"), "user_id", uid, "content", content, "reply_uid", r.get("reply_uid"), "_ts", now()));
                return ok(obj("comm_id", cid));
            }
            case "v2/api/pgc/comment/delete": {
                String uid = me(r), cid = r.get("comm_id", "");
                for (JsonObject c : pgcComments) {
                    if (!cid.equals(str(c, "comm_id"))) continue;
                    if (!uid.equals(str(c, "user_id"))) return err("1403", "无权删除");
                    pgcComments.remove(c);
                    return ok(null);
                }
                return err("1404", "评论不存在");
            }
            case "v2/api/search/user": {
                String q = r.get("qs", "");
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject u : users.values())
                    if (!q.isEmpty() && (str(u, "nickname").contains(q) || q.equals(str(u, "user_id")))) l.add(u);
                return page(r, l, u -> {
                    JsonObject x = user(str(u, "user_id"), me);
                    return obj("user_id", str(x, "user_id"), "nickname", str(x, "nickname"), "avatar_large", str(x, "avatar_large"),
                            "fan_cnt", str(x, "fan_cnt"), "sex", str(x, "sex"));
                });
            }
            // -------- social
            case "api/follower/list":
            case "api/fans/list": {
                String uid = r.get("uid", me(r));
                boolean fans = p.equals("api/fans/list");
                JsonObject res = page(r, newest(follows, f -> uid.equals(str(f, fans ? "flw_uid" : "user_id"))), f -> {
                    String shown = str(f, fans ? "user_id" : "flw_uid");
                    return obj("flw_uid", str(f, "flw_uid"), "user_id", str(f, "user_id"), "flw_user", user(str(f, "flw_uid"), me),
                            "user", user(str(f, "user_id"), me), "isflw", follows(me, shown) ? "1" : null);
                });
                return obj("data", res.get("data"), "next_page_url", res.get("next_page_url"));
            }
            case "v2/api/follow/a": {
                String uid = me(r), to = r.get("flw_uid", "");
                if (!users.containsKey(to) || to.equals(uid)) return err("1003", "用户不存在");
                if (!follows(uid, to)) {
                    follows.add(obj("user_id", uid, "flw_uid", to, "_ts", now()));
                    notify(to, 5, uid, null, null);
                }
                return ok(null);
            }
            case "v2/api/follow/d": {
                String uid = me(r), to = r.get("flw_uid", "");
                follows.removeIf(f -> uid.equals(str(f, "user_id")) && to.equals(str(f, "flw_uid")));
                return ok(null);
            }
            case "v2/api/notify/list": {
                String uid = me(r);
                return page(r, newest(notifs, n -> uid.equals(str(n, "to"))), n -> notif(n, uid));
            }
            case "v2/api/notify/system": {
                String uid = me(r);
                return page(r, newest(notices, n -> str(n, "to") == null || uid.equals(str(n, "to"))),
                        n -> obj("type", 6, "content", str(n, "content"), "datetime", date(ts(n)), "from_user_id", str(n, "from_user_id"),
                                "from_user", user(str(n, "from_user_id"), uid)));
            }
            case "v2/api/notify/unread": {
                // Counted from the app's read stamps (seconds): messages to me, notices to all or to me.
                String uid = me(r);
                long msgTime = r.num("msg_time", 0) * 1000L, notifTime = r.num("notif_time", 0) * 1000L;
                return ok(obj("num", notifs.stream().filter(n -> uid.equals(str(n, "to")) && ts(n) > msgTime).count(),
                        "sys_num", notices.stream().filter(n -> (str(n, "to") == null || uid.equals(str(n, "to"))) && ts(n) > notifTime).count()));
            }
            case "v2/api/push/get":
                return obj("code", 0, "data", push(me(r)));
            case "v2/api/push/set": {
                JsonObject s = push(me(r));
                for (String k : new String[]{"comment", "coolsexy", "follow", "im"}) if (r.get(k) != null) s.addProperty(k, r.num(k, 1));
                return obj("code", 0, "data", s);
            }
            case "v2/api/yo/state": {
                String uid = me(r), b = r.get("b_id", "");
                return ok(obj("yo", follows(uid, b) && follows(b, uid) ? 1 : 0));
            }
            case "v2/api/yo/rand": {
                String uid = me(r);
                List<String> l = new ArrayList<>();
                for (String id : users.keySet()) if (!id.equals(uid) && blackState(uid, id) == 0) l.add(id);
                return l.isEmpty() ? err("1404", "暂无用户") : ok(obj("user", user(l.get(rnd.nextInt(l.size())), uid)));
            }
            case "v2/api/im/black": {
                String uid = me(r), other = r.get("user_id", "");
                if (!blacks.remove(uid + ">" + other)) blacks.add(uid + ">" + other);
                return ok(obj("state", blackState(uid, other)));
            }
            case "v2/api/im/isblack":
                return ok(obj("state", blackState(me(r), r.get("user_id", ""))));
            case "api/users/soulsense": {
                JsonArray a = new JsonArray();
                for (Map.Entry<String, Long> e : seen.entrySet()) if (now() - e.getValue() < 5 * 60000 && users.containsKey(e.getKey())) a.add(user(e.getKey(), me));
                return a;
            }
            case "v2/api/buy":
                return obj("code", "0", "data", buy);
            case "api/wallets":
                return ok(wallets);
            // -------- battles
            case "v2/api/battle/list": {
                List<JsonObject> l = new ArrayList<>(battles.values());
                l.sort(Comparator.comparingLong((JsonObject b) -> -b.get("start_time").getAsLong()));
                return page(r, l, b -> battle(b, me));
            }
            case "v2/api/battle/info": {
                JsonObject b = battles.get(r.get("b_id", ""));
                if (b == null) return err("1404", "比赛不存在");
                seenIn(b, me);
                return ok(battle(b, me));
            }
            case "api/subscribe": {
                String uid = me(r);
                JsonObject c = new JsonParser().parse(r.get("content", "{}")).getAsJsonObject();
                JsonObject b = battles.get(str(c, "battle_id"));
                if (b == null) return err("1404", "比赛不存在");
                if (!arr(b, "_subs").contains(G.toJsonTree(uid))) arr(b, "_subs").add(uid);
                return ok(null);
            }
            default:
                throw new Fail(404, "no such path: " + p);
        }
    }

    private Object oauthLogin(String key) {
        JsonObject grant = oauth.get(key);
        if (grant == null || !users.containsKey(str(grant, "uid"))) return err("1301", "第三方授权无效，请重新登录");
        return login(str(grant, "uid"));
    }

    private Object sms(Req r, String purpose) {
        String phone = r.get("phone", "");
        if (!phone.matches("1\\d{10}")) return err("1001", "手机号格式不正确");
        JsonObject u = userByPhone(phone);
        if ("register".equals(purpose) && u != null && u.has("_password")) return err("1202", "该手机号已注册，请输入密码登录");
        Long last = smsTimes.get(purpose + ":" + phone);
        if (last != null && now() - last < 60000) return err("1203", "验证码发送过于频繁，请稍后再试");
        String code = String.format("%06d", rnd.nextInt(1000000));
        smsTimes.put(purpose + ":" + phone, now());
        smsCodes.put(phone, new String[]{code, String.valueOf(now())});
        String line = "SMS to " + phone + ": " + code;
        smsLog.add(line);
        System.out.println(line);
        return ok(null);
    }

    private boolean isVideo(JsonObject x) {
        String t = str(x, "type");
        return "2".equals(t) || "3".equals(t);
    }

    private int heat(JsonObject x) {
        String id = str(x, "msg_id");
        return feelCount(id, "1", null) + feelCount(id, "2", null) + count(comments, "post_id", id);
    }

    private int blackState(String me, String other) {
        return (blacks.contains(me + ">" + other) ? 1 : 0) + (blacks.contains(other + ">" + me) ? 2 : 0);
    }

    private JsonObject push(String uid) {
        JsonObject u = users.get(uid);
        if (!u.has("_push")) u.add("_push", obj("comment", 1, "coolsexy", 1, "follow", 1, "im", 1));
        return u.getAsJsonObject("_push");
    }

    private Object addPost(Req r, String uid) {
        String content = r.get("content", ""), type = r.get("type", "0");
        if (content.length() > 1000) return err("1003", "内容过长");
        if (sensitive(content)) return err("501", "内容包含敏感词");
        List<String> images = new ArrayList<>();
        for (String s : r.get("url", "").split(",")) if (!s.trim().isEmpty()) images.add(s.trim());
        String id = newId();
        JsonObject x = obj("msg_id", id, "user_id", uid, "content", content, "tag", r.get("tag", ""), "type", type,
                "topic_id", r.num("topic_id", 0), "width", r.num("width", 0), "height", r.num("height", 0),
                "imageurls", images, "thumbList", images, "_ts", now());
        if (r.get("voice") != null && !r.get("voice").isEmpty()) {
            x.addProperty("voiceurl", r.get("voice"));
            x.addProperty("voice_duration", r.get("voice_duration", "0"));
        }
        if ("2".equals(type) && r.get("video_uri") != null) {
            x.addProperty("video_url", fileUrl("video/" + r.get("video_uri")));
            x.addProperty("video_duration", r.get("video_duration", "0"));
        }
        if ("3".equals(type)) {
            JsonArray vs = new JsonParser().parse(r.get("videos", "[]")).getAsJsonArray(), mv = new JsonArray();
            List<String> covers = new ArrayList<>();
            for (JsonElement e : vs) {
                if (e.isJsonNull()) continue;
                JsonObject v = e.getAsJsonObject();
                mv.add(obj("poster_url", str(v, "poster_url"), "video_url", fileUrl("video/" + str(v, "video_url")),
                        "duration", (int) Double.parseDouble(str(v, "duration")), "width", str(v, "width"), "height", str(v, "height")));
                covers.add(str(v, "poster_url"));
            }
            x.add("multVideo", mv);
            if (mv.size() > 0) x.addProperty("video_url", str(mv.get(0), "video_url"));
            x.add("thumbList", G.toJsonTree(covers));
            x.add("imageurls", G.toJsonTree(covers));
        }
        if (images.isEmpty() && content.isEmpty() && !x.has("video_url") && !x.has("voiceurl")) return err("1003", "内容不能为空");
        posts.put(id, x);
        return ok(obj("post_id", id));
    }

    private Object battleCall(Req r, String id, String what) {
        JsonObject b = battles.get(id);
        if (b == null) throw new Fail(404, "比赛不存在");
        seenIn(b, r.uid);
        if (!b.has("_game")) b.add("_game", obj("is_finish", 1, "round", 0, "status", 0, "rapper_id", "-1"));
        JsonObject game = b.getAsJsonObject("_game");
        boolean post = "POST".equals(r.method);
        switch (what) {
            case "status":
                if (!post) return ok("match".equals(r.get("type")) ? obj("is_finish", b.has("_match_finish") ? b.get("_match_finish") : 1) : game);
                me(r);
                if (!r.uid.equals(str(b, "user1_id")) && !r.uid.equals(str(b, "user2_id"))) return err("1403", "只有选手可以更新状态");
                if ("match".equals(r.get("type"))) {
                    b.addProperty("_match_finish", r.num("is_finish", 1));
                    if (r.num("is_finish", 1) == 0) b.addProperty("status", 1);
                } else {
                    game.addProperty("rapper_id", r.get("rapper_id", "-1"));
                    game.addProperty("status", r.num("status", 0));
                    game.addProperty("round", r.num("round", 0));
                    game.addProperty("is_finish", r.num("is_finish", 1));
                }
                return ok(null);
            case "vote":
                if (post) {
                    String uid = me(r), rapper = r.get("rapper_id", "");
                    int round = r.num("round", 0);
                    if (!rapper.equals(str(b, "user1_id")) && !rapper.equals(str(b, "user2_id"))) return err("1003", "选手不存在");
                    for (JsonElement e : arr(b, "_votes"))
                        if (uid.equals(str(e, "uid")) && e.getAsJsonObject().get("round").getAsInt() == round) return err("1008", "本轮已投票");
                    arr(b, "_votes").add(obj("uid", uid, "round", round, "rapper_id", rapper));
                    return ok(null);
                } else {
                    int round = r.num("round", 0);
                    double pct = 1.0;
                    try {
                        pct = Double.parseDouble(r.get("percent", "1"));
                    } catch (NumberFormatException ignored) {
                    }
                    JsonArray l = new JsonArray();
                    for (String k : new String[]{"user1_id", "user2_id"})
                        l.add(obj("user_id", str(b, k), "vote", (int) Math.round(votesFor(b, round, str(b, k)) * pct)));
                    return ok(obj("vote_list", l));
                }
            case "mix":
                me(r);
                b.addProperty("_mixed", b.has("_mixed") ? b.get("_mixed").getAsInt() + 1 : 1);
                return ok(null);
            case "user_count":
                return ok(obj("user_cnt", present(b)));
            default: // vods/play
                b.addProperty("play_cnt", (b.has("play_cnt") ? b.get("play_cnt").getAsInt() : 0) + 1);
                return ok(null);
        }
    }

    /** Qiniu form upload (multipart token/key/file at "/" or "/upload") and resumable upload (mkblk, bput, mkfile). */
    private Object upload(Req r) throws Exception {
        String auth = r.header("Authorization");
        String token = r.path.startsWith("mk") || r.path.startsWith("bput") ? (auth == null ? null : auth.replaceFirst("^UpToken ", "")) : r.get("token");
        String key = token == null ? null : upTokens.get(token);
        if (key == null) return qiniu(401, obj("error", "bad token"));
        if (r.path.startsWith("mkblk/") || r.path.startsWith("bput/")) {
            ByteArrayOutputStream blk;
            String ctx;
            // Qiniu's mkblk path carries the block size (mkblk/SIZE); that segment is not read
            // here, so a new block of any body length is accepted without being checked against
            // it.
            if (r.path.startsWith("mkblk/")) {
                ctx = "ctx" + newId();
                blk = new ByteArrayOutputStream();
                blocks.put(ctx, blk);
            } else {
                // Qiniu's bput path is bput/CTX/OFFSET and the service checks the offset; here
                // only the ctx segment is read, and each chunk is appended at the current end of
                // the block whatever offset was sent.
                ctx = r.path.split("/")[1];
                blk = blocks.get(ctx);
                if (blk == null) return qiniu(701, obj("error", "no such ctx"));
            }
            blk.write(r.body);
            CRC32 crc = new CRC32();
            crc.update(r.body);
            // checksum is a fixed empty string here, where Qiniu returns a checksum of the block.
            return qiniu(200, obj("ctx", ctx, "checksum", "", "crc32", crc.getValue(), "offset", blk.size(), "host", base.substring(0, base.length() - 1)));
        }
        byte[] data;
        // Qiniu's mkfile path begins with the total file size; that segment is not compared with
        // the joined blocks here, and of the later path segments only key is read.
        if (r.path.startsWith("mkfile/")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : new String(r.body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream blk = blocks.remove(ctx.trim());
                if (blk == null) return qiniu(701, obj("error", "no such ctx"));
                all.write(blk.toByteArray());
            }
            data = all.toByteArray();
            String[] parts = r.path.split("/");
            for (int i = 0; i + 1 < parts.length; i++)
                if ("key".equals(parts[i])) {
                    String k = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
                    if (!k.equals(key)) return qiniu(403, obj("error", "key doesn't match with scope"));
                }
        } else {
            if (r.file == null) return qiniu(400, obj("error", "file is empty"));
            if (r.get("key") != null && !r.get("key").equals(key)) return qiniu(403, obj("error", "key doesn't match with scope"));
            data = r.file;
        }
        files.put(key, data);
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
        return qiniu(200, obj("key", key, "hash", Base64.getUrlEncoder().encodeToString(sha)));
    }

    private Out qiniu(int status, JsonObject body) {
        return new Out(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), "X-Reqid", hex(8));
    }

    /** Article pages (article/ID and share/article/ID, which the app's web views open): a small HTML page of the article. */
    private Out articlePage(String p) {
        JsonObject o = articles.get(p.substring(p.lastIndexOf('/') + 1));
        if (o == null) throw new Fail(404, "not found");
        return html(str(o, "title"), o.has("content") ? str(o, "content") : "");
    }
}
