// Stand-in for Tencent IM's servers, part of the backend stand-in: the relay of /work/tools/im-relay.md
// (login, logout, send, long poll, file upload/download, group join and quit) under {host}/im/..., users checked against the
// user sigs that api/battles/usersig handed out.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static backend.BackendServer.now;
import static backend.BackendServer.obj;
import static backend.BackendServer.str;

final class ImRelay {
    private final BackendServer s;
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long seq;

    ImRelay(BackendServer s) {
        this.s = s;
    }

    Object handle(Req r) throws Exception {
        String p = r.path.substring(3);
        if (p.startsWith("file/")) {
            byte[] b;
            synchronized (this) {
                b = files.get(p.substring(5));
            }
            if (b == null) throw new BackendServer.Fail(404, "no such file");
            return new BackendServer.Out(200, "application/octet-stream", b);
        }
        String user = r.header("X-IM-User"), sig = r.header("X-IM-Sig");
        boolean valid;
        synchronized (s) {
            // Only checks that the sig equals the one api/battles/usersig stored for this user,
            // whereas Tencent IM verifies the sig's own signature and expiry, so here an expired
            // sig still passes and a valid sig that this backend never handed out fails with 6206.
            valid = user != null && sig != null && sig.equals(s.sigs.get(user));
        }
        if (!valid) return obj("code", 6206, "desc", "sig invalid");
        JsonObject in = r.body.length == 0 || !p.matches("login|send|group/join|group/quit") ? new JsonObject()
                : new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (this) {
            switch (p) {
                case "login":
                    return obj("code", 0, "desc", "ok", "seq", seq);
                case "logout":
                    return obj("code", 0, "desc", "ok");
                case "send": {
                    // a black in either direction refuses a C2C send: 120004 with the JSON the app reads as ChatErrorInfo
                    // (code 1 the sender blacked the peer, 2 the peer blacked the sender, 3 both)
                    int black = 0;
                    synchronized (s) {
                        if ("C2C".equals(str(in, "conv")))
                            black = (s.blacks.contains(user + ">" + str(in, "to")) ? 1 : 0) + (s.blacks.contains(str(in, "to") + ">" + user) ? 2 : 0);
                    }
                    if (black != 0) return obj("code", 120004, "desc", obj("type", "black", "code", black).toString());
                    in.addProperty("from", user);
                    return store(in);
                }
                case "poll": {
                    long after = r.num("after", 0), deadline = now() + 1000L * Math.min(r.num("wait", 0), 60);
                    JsonArray out = new JsonArray();
                    while (true) {
                        for (JsonObject m : messages)
                            if (m.get("seq").getAsLong() > after && mine(m, user)) out.add(m);
                        long left = deadline - now();
                        if (out.size() > 0 || left <= 0) break;
                        wait(left);
                    }
                    return obj("code", 0, "desc", "ok", "messages", out, "seq", seq);
                }
                case "upload": {
                    String uuid = UUID.randomUUID().toString().replace("-", "");
                    files.put(uuid, r.body);
                    return obj("code", 0, "desc", "ok", "uuid", uuid, "size", r.body.length);
                }
                case "group/join": {
                    groups.computeIfAbsent(user, k -> new HashSet<>()).add(str(in, "group"));
                    return obj("code", 0, "desc", "ok");
                }
                case "group/quit": {
                    Set<String> g = groups.get(user);
                    if (g != null) g.remove(str(in, "group"));
                    return obj("code", 0, "desc", "ok");
                }
                default:
                    throw new BackendServer.Fail(404, "no such path: " + r.path);
            }
        }
    }

    private JsonObject store(JsonObject m) {
        m.addProperty("seq", ++seq);
        m.addProperty("time", now() / 1000);
        if (!m.has("id")) m.addProperty("id", "s-" + now() + "-" + seq);
        if (!m.has("conv")) m.addProperty("conv", "C2C");
        messages.add(m);
        notifyAll();
        return obj("code", 0, "desc", "ok", "seq", seq, "time", m.get("time"));
    }

    private boolean mine(JsonObject m, String user) {
        if ("Group".equals(str(m, "conv"))) {
            Set<String> g = groups.get(user);
            return g != null && g.contains(str(m, "to"));
        }
        return user.equals(str(m, "to")) || user.equals(str(m, "from"));
    }

    /** All stored messages (for tests). */
    synchronized List<JsonElement> all() {
        return new ArrayList<JsonElement>(messages);
    }
}
