// Stand-in for the SoulSense backend (part of the loopback test server, not of the app):
// one parsed HTTP request: path, query and form/multipart fields, the uploaded file part, the user of the bearer token.
package backend;

import okhttp3.mockwebserver.RecordedRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final String method;
    /** Path without the leading "/", decoded. */
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final RecordedRequest ex;
    final byte[] body;
    byte[] file;
    /** User id of a valid bearer token, or null. */
    String uid;

    Req(RecordedRequest ex) throws Exception {
        this.ex = ex;
        method = ex.getMethod();
        String target = ex.getPath();
        int q = target.indexOf('?');
        String raw = q < 0 ? target : target.substring(0, q);
        path = URLDecoder.decode(raw.startsWith("/") ? raw.substring(1) : raw, "UTF-8");
        parseForm(q < 0 ? null : target.substring(q + 1));
        body = ex.getBody().readByteArray();
        String ct = header("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
            try {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException notAForm) {
                // raw bytes sent with the default form type (e.g. a resumable upload chunk)
            }
        } else if (ct != null && ct.startsWith("multipart/form-data")) {
            parseMultipart(ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    String header(String name) {
        return ex.getHeader(name);
    }

    String get(String k) {
        return params.get(k);
    }

    String get(String k, String def) {
        String v = params.get(k);
        return v == null || v.isEmpty() ? def : v;
    }

    int num(String k, int def) {
        try {
            return (int) Double.parseDouble(params.get(k));
        } catch (Exception e) {
            return def;
        }
    }

    /** Query first, then body fields (a body field replaces a query field of the same name). */
    private void parseForm(String s) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            if (!k.isEmpty()) params.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private void parseMultipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, sep, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2; // CRLF before the boundary
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (filename != null || "file".equals(name)) {
                file = data;
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String a) {
        int i = head.indexOf(" " + a + "=\"");
        if (i < 0) i = head.indexOf(";" + a + "=\"");
        if (i < 0) return null;
        int s = i + a.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = from; i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
