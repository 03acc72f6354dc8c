// Stand-in for Tencent IM SDK: the engine behind the stand-in's public classes (no class of the real SDK).
// Messages go through the IM relay of the backend stand-in over HTTP on loopback, as /work/tools/im-relay.md
// describes: login, send, poll (about twice a second while logged in), upload/download of image files.
// Local state (history, unread marks, drafts) is kept here; read and delete marks persist in SharedPreferences.
package com.tencent.imsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class IMRelay {
    static final int ERR_NETWORK = 6012;
    static final int ERR_LOGIN_NETWORK = 6200;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final long POLL_MS = 500;

    private static final Object LOCK = new Object();
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final Map<String, TIMConversation> CONVERSATIONS = new LinkedHashMap<>();
    private static final Set<String> KNOWN_IDS = new HashSet<>();
    private static final List<TIMMessageListener> LISTENERS = new ArrayList<>();
    private static final ExecutorService IO = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "imsdk-relay");
            t.setDaemon(true);
            return t;
        }
    });

    static volatile Context context;
    static volatile String hostOverride;
    private static volatile String user;
    private static volatile String sig;
    private static volatile int session;
    private static long lastSeq;

    private IMRelay() {
    }

    // ---- state ----

    static long newUniqueId() {
        return (System.currentTimeMillis() << 20) | (COUNTER.incrementAndGet() & 0xFFFFF);
    }

    static String loginUser() {
        return user == null ? "" : user;
    }

    static TIMConversation conversation(TIMConversationType type, String peer) {
        synchronized (LOCK) {
            String key = type + "/" + peer;
            TIMConversation c = CONVERSATIONS.get(key);
            if (c == null) {
                c = new TIMConversation(type, peer);
                c.readSeq = prefs() == null ? 0 : prefs().getLong("read." + loginUser() + "." + key, 0);
                c.deletedSeq = prefs() == null ? 0 : prefs().getLong("deleted." + loginUser() + "." + key, 0);
                CONVERSATIONS.put(key, c);
            }
            return c;
        }
    }

    /** Conversations with messages or a draft, latest activity first. */
    public static List<TIMConversation> conversations() {
        synchronized (LOCK) {
            List<TIMConversation> list = new ArrayList<>();
            for (TIMConversation c : CONVERSATIONS.values()) {
                if (!c.msgs.isEmpty() || c.draft != null) {
                    list.add(c);
                }
            }
            Collections.sort(list, new Comparator<TIMConversation>() {
                @Override
                public int compare(TIMConversation a, TIMConversation b) {
                    return Long.compare(lastTime(b), lastTime(a));
                }
            });
            return list;
        }
    }

    private static long lastTime(TIMConversation c) {
        return c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).time;
    }

    /** Page of history, newest first, older than anchor (or from the newest when anchor is null). */
    public static void history(TIMConversation c, int count, TIMMessage anchor, final TIMValueCallBack<List<TIMMessage>> cb) {
        if (user == null) {
            failValue(cb, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        final List<TIMMessage> page = new ArrayList<>();
        synchronized (LOCK) {
            int start = c.msgs.size() - 1;
            if (anchor != null) {
                start = c.msgs.indexOf(anchor) - 1;
                if (start < -1) {
                    start = -1;
                }
            }
            for (int i = start; i >= 0 && page.size() < count; i--) {
                page.add(c.msgs.get(i));
            }
        }
        main(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onSuccess(page);
                }
            }
        });
    }

    public static long unread(TIMConversation c) {
        synchronized (LOCK) {
            long n = 0;
            for (TIMMessage m : c.msgs) {
                if (!m.isSelf() && m.seq > c.readSeq) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * The read mark is stored only in memory and in local SharedPreferences, and nothing is sent
     * to the relay. The peer and the user's other devices never see it. The real SDK instead
     * reports read messages to the server, so unread counts stay in step across devices.
     */
    public static void markRead(TIMConversation c, final TIMCallBack cb) {
        synchronized (LOCK) {
            for (TIMMessage m : c.msgs) {
                c.readSeq = Math.max(c.readSeq, m.seq);
            }
            savePref("read." + loginUser() + "." + c.type + "/" + c.peer, c.readSeq);
        }
        if (cb != null) {
            main(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess();
                }
            });
        }
    }

    public static Object draft(TIMConversation c) {
        synchronized (LOCK) {
            return c.draft;
        }
    }

    public static void setDraft(TIMConversation c, Object draft) {
        synchronized (LOCK) {
            c.draft = draft;
        }
    }

    public static boolean delete(TIMConversationType type, String peer) {
        synchronized (LOCK) {
            String key = type + "/" + peer;
            TIMConversation c = CONVERSATIONS.remove(key);
            if (c == null) {
                return false;
            }
            long max = c.deletedSeq;
            for (TIMMessage m : c.msgs) {
                max = Math.max(max, m.seq);
            }
            savePref("deleted." + loginUser() + "." + key, max);
            savePref("read." + loginUser() + "." + key, max);
            return true;
        }
    }

    // ---- login, listeners ----

    static void addListener(TIMMessageListener l) {
        synchronized (LOCK) {
            if (l != null && !LISTENERS.contains(l)) {
                LISTENERS.add(l);
            }
        }
    }

    static void login(final String identifier, final String userSig, final TIMCallBack cb) {
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final int code;
                final String desc;
                JSONObject r = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("user", identifier);
                    body.put("sig", userSig == null ? "" : userSig);
                    r = call("POST", "/im/login", body.toString().getBytes("UTF-8"), null, identifier, userSig);
                    code = r.optInt("code", -1);
                    desc = r.optString("desc", "");
                } catch (Exception e) {
                    fail(cb, ERR_LOGIN_NETWORK, "relay unreachable: " + e.getMessage());
                    return;
                }
                if (code != 0) {
                    fail(cb, code, desc);
                    return;
                }
                final int mySession;
                synchronized (LOCK) {
                    if (!identifier.equals(user)) {
                        CONVERSATIONS.clear();
                        KNOWN_IDS.clear();
                        lastSeq = 0;
                    }
                    user = identifier;
                    sig = userSig;
                    mySession = ++session;
                }
                // the server's history (conversations, unread) is there when login reports success
                pollOnce(mySession);
                Thread poller = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pollLoop(mySession);
                    }
                }, "imsdk-poll");
                poller.setDaemon(true);
                poller.start();
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess();
                        }
                    }
                });
            }
        });
    }

    static void logout(final TIMCallBack cb) {
        final String u;
        final String s;
        synchronized (LOCK) {
            u = user;
            s = sig;
            session++;
            user = null;
            sig = null;
            CONVERSATIONS.clear();
            KNOWN_IDS.clear();
            lastSeq = 0;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                if (u != null) {
                    try {
                        call("POST", "/im/logout", "{}".getBytes(), null, u, s);
                    } catch (Exception ignored) {
                    }
                }
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess();
                        }
                    }
                });
            }
        });
    }

    static void group(final String path, final String groupId, final TIMCallBack cb) {
        if (user == null) {
            fail(cb, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("group", groupId);
                    JSONObject r = call("POST", path, body.toString().getBytes("UTF-8"), null, user, sig);
                    if (r.optInt("code", -1) != 0) {
                        fail(cb, r.optInt("code", -1), r.optString("desc", ""));
                        return;
                    }
                } catch (Exception e) {
                    fail(cb, ERR_NETWORK, "relay unreachable: " + e.getMessage());
                    return;
                }
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess();
                        }
                    }
                });
            }
        });
    }

    private static void pollOnce(int mySession) {
        try {
            long after;
            synchronized (LOCK) {
                after = lastSeq;
            }
            JSONObject r = call("GET", "/im/poll?after=" + after + "&wait=0", null, null, user, sig);
            if (r.optInt("code", -1) == 0 && session == mySession) {
                receive(r.optJSONArray("messages"));
            }
        } catch (Exception ignored) {
            // the poll loop tries again
        }
    }

    private static void pollLoop(int mySession) {
        while (session == mySession) {
            try {
                long after;
                synchronized (LOCK) {
                    after = lastSeq;
                }
                JSONObject r = call("GET", "/im/poll?after=" + after + "&wait=0", null, null, user, sig);
                int code = r.optInt("code", -1);
                if (code == 6206 || code == 6208) {
                    if (session == mySession) {
                        session++;
                    }
                    return;
                }
                if (code == 0 && session == mySession) {
                    receive(r.optJSONArray("messages"));
                }
            } catch (Exception ignored) {
                // relay not reachable for now: try again at the next turn
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void receive(JSONArray arr) throws Exception {
        if (arr == null) {
            return;
        }
        final List<TIMMessage> fresh = new ArrayList<>();
        final List<TIMMessageListener> ls;
        synchronized (LOCK) {
            String me = loginUser();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long seq = o.optLong("seq", 0);
                lastSeq = Math.max(lastSeq, seq);
                String id = o.optString("id", "");
                if (KNOWN_IDS.contains(id)) {
                    continue;
                }
                String from = o.optString("from", "");
                String to = o.optString("to", "");
                TIMConversationType type = TIMConversationType.C2C;
                String conv = o.optString("conv", "C2C");
                String peer;
                if ("Group".equals(conv)) {
                    type = TIMConversationType.Group;
                    peer = to;
                } else if ("System".equals(conv)) {
                    type = TIMConversationType.System;
                    peer = from;
                } else {
                    peer = me.equals(from) ? to : from;
                }
                TIMConversation c = conversation(type, peer);
                if (seq <= c.deletedSeq) {
                    continue;
                }
                TIMMessage m = fromJson(o);
                m.conversation = c;
                m.status = TIMMessageStatus.SendSucc;
                KNOWN_IDS.add(id);
                c.msgs.add(m);
                sort(c);
                if (!me.equals(from) && seq > c.readSeq) {
                    fresh.add(m);
                }
            }
            ls = new ArrayList<>(LISTENERS);
        }
        if (!fresh.isEmpty()) {
            main(new Runnable() {
                @Override
                public void run() {
                    for (TIMMessageListener l : ls) {
                        l.onNewMessages(new ArrayList<>(fresh));
                    }
                }
            });
        }
    }

    private static void sort(TIMConversation c) {
        Collections.sort(c.msgs, new Comparator<TIMMessage>() {
            @Override
            public int compare(TIMMessage a, TIMMessage b) {
                long x = a.seq == 0 ? Long.MAX_VALUE : a.seq;
                long y = b.seq == 0 ? Long.MAX_VALUE : b.seq;
                return Long.compare(x, y);
            }
        });
    }

    // ---- sending ----

    static void send(final TIMConversation c, final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        final String u;
        final String s;
        synchronized (LOCK) {
            u = user;
            s = sig;
            msg.conversation = c;
            msg.sender = u;
            msg.time = System.currentTimeMillis() / 1000;
            msg.status = TIMMessageStatus.Sending;
            if (u != null && !c.msgs.contains(msg)) {
                KNOWN_IDS.add(msg.id);
                c.msgs.add(msg);
                sort(c);
            }
        }
        if (u == null) {
            msg.status = TIMMessageStatus.SendFail;
            failValue(cb, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String desc;
                try {
                    for (TIMElem e : msg.elems) {
                        if (e instanceof TIMImageElem && ((TIMImageElem) e).uuid == null) {
                            upload((TIMImageElem) e, u, s);
                        }
                    }
                    JSONObject r = call("POST", "/im/send", toJson(msg, c).toString().getBytes("UTF-8"), null, u, s);
                    code = r.optInt("code", -1);
                    desc = r.optString("desc", "");
                    if (code == 0) {
                        synchronized (LOCK) {
                            msg.seq = r.optLong("seq", 0);
                            msg.time = r.optLong("time", msg.time);
                            msg.status = TIMMessageStatus.SendSucc;
                            sort(c);
                        }
                    }
                } catch (Exception e) {
                    code = ERR_NETWORK;
                    desc = "relay unreachable: " + e.getMessage();
                }
                if (code != 0) {
                    msg.status = TIMMessageStatus.SendFail;
                    failValue(cb, code, desc);
                    return;
                }
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess(msg);
                        }
                    }
                });
            }
        });
    }

    private static void upload(TIMImageElem e, String u, String s) throws Exception {
        File f = new File(e.getPath());
        byte[] data = readAll(new FileInputStream(f));
        JSONObject r = call("POST", "/im/upload", data, f.getName(), u, s);
        if (r.optInt("code", -1) != 0) {
            throw new IOException("upload refused: " + r.optString("desc", ""));
        }
        e.uuid = r.getString("uuid");
        e.size = data.length;
    }

    static void download(final String uuid, final String path, final TIMCallBack cb) {
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open("GET", "/im/file/" + URLEncoder.encode(uuid, "UTF-8"), user, sig);
                    if (conn.getResponseCode() != 200) {
                        fail(cb, conn.getResponseCode(), "file not found");
                        return;
                    }
                    byte[] data = readAll(conn.getInputStream());
                    File out = new File(path);
                    if (out.getParentFile() != null) {
                        out.getParentFile().mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    fail(cb, ERR_NETWORK, "download failed: " + e.getMessage());
                    return;
                }
                main(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess();
                        }
                    }
                });
            }
        });
    }

    static String fileUrl(String uuid) {
        return host() + "/im/file/" + uuid;
    }

    // ---- JSON ----

    private static JSONObject toJson(TIMMessage m, TIMConversation c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("from", m.sender);
        o.put("to", c.peer);
        o.put("conv", c.type == TIMConversationType.Group ? "Group" : c.type == TIMConversationType.System ? "System" : "C2C");
        o.put("time", m.time);
        JSONArray elems = new JSONArray();
        for (TIMElem e : m.elems) {
            JSONObject j = new JSONObject();
            if (e instanceof TIMTextElem) {
                j.put("type", "Text");
                j.put("text", ((TIMTextElem) e).getText());
            } else if (e instanceof TIMFaceElem) {
                j.put("type", "Face");
                j.put("index", ((TIMFaceElem) e).getIndex());
                j.put("data", b64(((TIMFaceElem) e).getData()));
            } else if (e instanceof TIMCustomElem) {
                j.put("type", "Custom");
                j.put("data", b64(((TIMCustomElem) e).getData()));
                j.put("desc", ((TIMCustomElem) e).getDesc());
            } else if (e instanceof TIMImageElem) {
                TIMImageElem ie = (TIMImageElem) e;
                j.put("type", "Image");
                j.put("uuid", ie.uuid);
                j.put("level", ie.getLevel());
                j.put("size", ie.size);
            } else {
                j.put("type", String.valueOf(e.getType()));
            }
            elems.put(j);
        }
        o.put("elems", elems);
        return o;
    }

    private static TIMMessage fromJson(JSONObject o) throws Exception {
        TIMMessage m = new TIMMessage();
        m.id = o.optString("id", m.id);
        try {
            m.uniqueId = Long.parseLong(m.id);
        } catch (NumberFormatException e) {
            m.uniqueId = m.id.hashCode();
        }
        m.seq = o.optLong("seq", 0);
        m.sender = o.optString("from", "");
        m.time = o.optLong("time", m.time);
        JSONArray elems = o.optJSONArray("elems");
        for (int i = 0; elems != null && i < elems.length(); i++) {
            JSONObject j = elems.getJSONObject(i);
            String type = j.optString("type", "");
            if ("Text".equals(type)) {
                TIMTextElem e = new TIMTextElem();
                e.setText(j.optString("text", ""));
                m.elems.add(e);
            } else if ("Face".equals(type)) {
                TIMFaceElem e = new TIMFaceElem();
                e.setIndex(j.optInt("index", 0));
                e.setData(unb64(j.optString("data", "")));
                m.elems.add(e);
            } else if ("Custom".equals(type)) {
                TIMCustomElem e = new TIMCustomElem();
                e.setData(unb64(j.optString("data", "")));
                e.setDesc(j.optString("desc", ""));
                m.elems.add(e);
            } else if ("Image".equals(type)) {
                TIMImageElem e = new TIMImageElem();
                e.uuid = j.optString("uuid", null);
                e.size = j.optLong("size", 0);
                e.setLevel(j.optInt("level", 1));
                m.elems.add(e);
            } else {
                m.elems.add(new TIMElem());
            }
        }
        return m;
    }

    private static String b64(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unb64(String s) {
        return s.isEmpty() ? new byte[0] : Base64.decode(s, Base64.NO_WRAP);
    }

    // ---- HTTP ----

    static String host() {
        String h = hostOverride;
        if (h == null) {
            Context ctx = appContext();
            h = ctx == null ? "" : ctx.getSharedPreferences("soulSense_shared", Context.MODE_PRIVATE).getString("host", "");
        }
        h = h == null ? "" : h.trim();
        while (h.endsWith("/")) {
            h = h.substring(0, h.length() - 1);
        }
        if (!h.isEmpty() && !h.contains("://")) {
            h = "http://" + h;
        }
        return h;
    }

    private static HttpURLConnection open(String method, String path, String u, String s) throws IOException {
        String h = host();
        if (h.isEmpty()) {
            throw new IOException("IM relay host not set");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(h + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("X-IM-User", u == null ? "" : u);
        conn.setRequestProperty("X-IM-Sig", s == null ? "" : s);
        return conn;
    }

    private static JSONObject call(String method, String path, byte[] body, String fileName, String u, String s) throws Exception {
        HttpURLConnection conn = open(method, path, u, s);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                if (fileName != null) {
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("X-File-Name", fileName);
                } else {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            return new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---- helpers ----

    private static Context appContext() {
        if (context != null) {
            return context;
        }
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                context = (Context) app;
            }
        } catch (Exception ignored) {
        }
        return context;
    }

    private static SharedPreferences prefs() {
        Context ctx = appContext();
        return ctx == null ? null : ctx.getSharedPreferences("imsdk_relay", Context.MODE_PRIVATE);
    }

    private static void savePref(String key, long value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putLong(key, value).apply();
        }
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void fail(final TIMCallBack cb, final int code, final String desc) {
        main(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onError(code, desc);
                }
            }
        });
    }

    private static void failValue(final TIMValueCallBack<?> cb, final int code, final String desc) {
        main(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onError(code, desc);
                }
            }
        });
    }
}
