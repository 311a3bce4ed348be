// Stand-in for the school backend: an HTTP server on the JDK's com.sun.net.httpserver serving the app's API and the IM relay.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import server.Json.Obj;

/**
 * Start: {@code java -cp target/classes server.SchoolServer 8080 [stubs/server/school.json]}, or in a test
 * {@code SchoolServer s = SchoolServer.start(0); ... s.port() ... s.store ... s.stop();}.
 * Envelope answers are {status, message, data} with status 1 for success; routes go by path only.
 */
public class SchoolServer {
    public static final String SEED = "stubs/server/school.json";
    public static final long TOKEN_SECONDS = 7 * 24 * 3600;
    /** Paths that work without a Bearer token (login, password reset and identity confirmation). */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("/api/account/appversion", "/api/account/captcha",
            "/api/account/resetpass", "/api/account/identitylist", "/api/message/sendmessage", "/api/account/identityconfrim"));

    public final Store store;
    public final Relay relay;
    final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "school-backend");
        t.setDaemon(true);
        return t;
    });

    interface Handler { Object handle(Req r) throws Exception; }

    /** Thrown by a handler to answer status 0 with this message. */
    static class Fail extends RuntimeException { Fail(String m) { super(m); } }

    public static void main(String[] args) throws Exception {
        SchoolServer s = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED, "0.0.0.0");
        System.out.println("school backend stand-in on port " + s.port());
    }

    public static SchoolServer start(int port) throws IOException { return start(port, SEED); }

    public static SchoolServer start(int port, String seedPath) throws IOException { return new SchoolServer(port, seedPath, "127.0.0.1"); }

    SchoolServer(int port, String seedPath, String bind) throws IOException {
        store = new Store(seedPath);
        relay = new Relay(store);
        AccountApi.register(this);
        WorkApi.register(this);
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    void route(String path, Handler h) { routes.put(path.toLowerCase(), h); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex, store);
            String path = ex.getRequestURI().getPath(), key = path.toLowerCase();
            if (key.startsWith("/im/")) { relay.handle(r); return; }
            if (key.startsWith("/files/")) { sendFile(r, store.fileByGuid(path.substring(7))); return; }
            if (key.equals("/download/getfile")) { sendFile(r, store.fileByGuid(r.s("guid"))); return; }
            if (key.equals("/oauth/token")) { token(r); return; }
            if (key.startsWith("/web/") || key.startsWith("/app/")) { page(r, path); return; }
            if (key.equals("/xst.apk")) { r.sendBytes(200, "application/vnd.android.package-archive", apk()); return; }
            Handler h = routes.get(key);
            if (h == null) { r.send(200, envelope(0, "接口不存在: " + path, null)); return; }
            if (r.user == null && !OPEN.contains(key)) { r.send(200, envelope(0, "登录已过期，请重新登录", null)); return; }
            Object data;
            synchronized (store) { data = h.handle(r); }
            if (!r.sent) r.send(200, envelope(1, "成功", data));
        } catch (Fail f) {
            send(ex, 200, envelope(0, f.getMessage(), null));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, envelope(0, "服务端错误: " + e, null));
        }
    }

    /** Answers status 0 with the message unless ok. */
    static void need(boolean ok, String message) { if (!ok) throw new Fail(message); }

    /** One page (1-based index) of a list; size 0 or less gives the whole list. */
    static <T> List<T> page(List<T> l, int index, int size) {
        if (size <= 0) return l;
        int from = Math.max(0, (Math.max(index, 1) - 1) * size);
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    static String envelope(int status, String message, Object data) {
        Obj o = Json.obj("status", status, "message", message);
        if (data != null) o.put("data", data);
        return Json.write(o);
    }

    private void sendFile(Req r, Obj f) throws IOException {
        byte[] b = store.bytes(f);
        if (b == null) { r.send(404, envelope(0, "文件不存在", null)); return; }
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.s("guid") + "." + Store.ext(f.s("fileName")) + "\"");
        r.sendBytes(200, "application/octet-stream", b);
    }

    /** The web pages that app tiles and services link to, titled from the store; /web/login shows a fresh web-login code. */
    private void page(Req r, String path) throws IOException {
        String title = path;
        synchronized (store) {
            if (path.equalsIgnoreCase("/web/login")) {
                Obj code = Json.obj("code", UUID.randomUUID().toString().replace("-", ""), "state", "waiting", "time", System.currentTimeMillis());
                store.scanLogins.add(code);
                title = "xstlogin:" + code.s("code");
            }
            for (List<Object> a : store.apps) if (path.equals("/app/" + a.get(0))) title = Json.str(a.get(1));
            for (Obj s : store.services) if (path.equals(s.s("indexUrl"))) title = s.s("serviceName");
        }
        r.sendBytes(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>" + title + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The update package UpdateChecker downloads: a zip (as an APK is) holding the offered version number, not an Android build. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/version.txt"));
            synchronized (store) { zip.write(store.version.s("verNo").getBytes(StandardCharsets.UTF_8)); }
        }
        return bytes.toByteArray();
    }

    /** OAuth2 password and refresh grants; the answer is OAuth JSON, not an envelope. */
    private void token(Req r) throws IOException {
        Obj u;
        synchronized (store) {
            if ("refresh_token".equals(r.s("grant_type"))) {
                String id = store.refreshTokens.remove(r.s("refresh_token"));
                u = id == null ? null : store.user(id);
                if (u == null) { r.send(400, Json.write(Json.obj("error", "登录已过期，请重新登录"))); return; }
            } else if ("password".equals(r.s("grant_type"))) {
                u = store.userByMobile(r.s("username"));
                if (u == null || !u.s("password").equals(r.s("password"))) {
                    r.send(400, Json.write(Json.obj("error", u == null ? "该手机号未注册" : "用户名或密码错误")));
                    return;
                }
            } else { r.send(400, Json.write(Json.obj("error", "不支持的授权方式"))); return; }
            String access = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
            store.tokens.put(access, Json.obj("user", u.s("id"), "expires", System.currentTimeMillis() + TOKEN_SECONDS * 1000));
            store.refreshTokens.put(refresh, u.s("id"));
            r.send(200, Json.write(Json.obj("access_token", access, "token_type", "bearer", "refresh_token", refresh, "expires_in", TOKEN_SECONDS)));
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /** One request: query string, urlencoded or multipart form, or JSON body, merged; the user from the Bearer token. */
    static class Req {
        final HttpExchange ex;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final List<Obj> parts = new ArrayList<>();   // multipart file parts: {name, filename, type} + bytes
        final List<byte[]> partBytes = new ArrayList<>();
        Obj json = new Obj();
        byte[] body;
        Obj user;
        String host;
        boolean sent;

        Req(HttpExchange ex, Store store) throws IOException {
            this.ex = ex;
            host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            form(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), ct = type.toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8);
            if (ct.contains("multipart/form-data")) multipart(type.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            else if (ct.contains("json") || text.trim().startsWith("{")) json = Json.parseObj(text);
            else if (ct.contains("urlencoded") || text.contains("=")) form(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) synchronized (store) {
                Obj t = store.tokens.get(auth.substring(7).trim());
                if (t != null && t.l("expires") > System.currentTimeMillis()) user = store.user(t.s("user"));
            }
        }

        private void form(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = decode(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : decode(kv.substring(i + 1));
                params.computeIfAbsent(k.endsWith("[]") ? k.substring(0, k.length() - 2) : k, x -> new ArrayList<>()).add(v);
            }
        }

        /** Decodes %xx and '+'; a value that is not valid percent-encoding (a code baked into a URL) stays as it is. */
        private static String decode(String v) {
            try { return URLDecoder.decode(v, "UTF-8"); } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) { return v; }
        }

        private void multipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, sep, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), file = attr(head, "filename");
                if (file == null) params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                else { parts.add(Json.obj("name", name, "filename", file)); partBytes.add(data); }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return o.toByteArray();
        }

        /** A parameter as text: form or query value first, then a JSON body field; "" if absent. */
        String s(String k) {
            List<String> v = params.get(k);
            if (v != null && !v.isEmpty()) return v.get(0);
            return json.s(k);
        }

        boolean b(String k) { return "true".equalsIgnoreCase(s(k)) || "1".equals(s(k)); }

        int i(String k, int def) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return def; } }

        /** Every value of a repeated key (or a JSON array field, or a value holding a JSON array), blanks and "0" dropped. */
        List<String> list(String k) {
            List<String> r = new ArrayList<>(), src = params.containsKey(k) ? params.get(k) : json.containsKey(k) ? json.ss(k) : new ArrayList<>();
            for (String v : src) {
                if (v.trim().startsWith("[")) { for (Object o : Json.parseArr(v)) r.add(Json.str(o)); }
                else if (!v.trim().isEmpty() && !v.trim().equals("0")) r.add(v.trim());
            }
            return r;
        }

        String me() { return user == null ? "" : user.s("id"); }

        void send(int code, String text) throws IOException { sent = true; SchoolServer.send(ex, code, text); }

        void sendBytes(int code, String type, byte[] b) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        }
    }
}
