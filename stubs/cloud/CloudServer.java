/*
 * Serves the app's cloud calls from in-memory maps. handle() reads the whole body and merges the
 * query parameters with either the multipart parts (file parts kept apart) or a URL-encoded POST
 * body into one parameter map; a body value replaces a query value of the same name. It then
 * routes by method and path. Account and device changes go through post(), which returns null, an
 * empty string or a message; handle() turns these into a success JSON, a 404 or a failure JSON.
 * post(), list() and the image reads share the instance lock, because the cached executor runs
 * requests on several threads. Device records keep every sent field except password and accessKey,
 * so list() finds a user's records by the username stored in each one. start() must run before
 * httpPort() or httpsPort() is called.
 */
package stubs.cloud;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;

/**
 * Stand-in for the app's HTTP(S) cloud: accounts (sign-up, login, password change, forgotten password),
 * Wi-Fi and RF device sync (edit = upsert, delete, list), device image upload/download, and the update
 * files (version file and APK). JDK only; all state lives in memory for the life of the process.
 *
 * One set of handlers serves every host name the app uses (map them to the bind address with a hosts file).
 * Passwords are only ever seen as the app's hash: lowercase hex MD5 of the UTF-8 bytes of the plain text.
 * "Forgot password" makes a new plain password, stores its hash, prints "MAIL to <user>: new password <P>"
 * and appends the same line to the --outbox file.
 *
 * Usage: java stubs/cloud/CloudServer.java [--http-port 80] [--https-port 443] [--bind 127.0.0.1]
 *        [--keystore server.p12 [--storepass changeit]] [--outbox file] [--version-code 2] [--version-name 2.0]
 * Without --keystore no https server is started. A port of 0 picks a free one (see httpPort()/httpsPort()).
 * stubs/start.sh runs it as a program of its own (java stubs/cloud/CloudServer.java ...).
 */
public class CloudServer implements HttpHandler {
    private final Map<String, String> accounts = new HashMap<>();            // username -> password hash
    private final Map<String, Map<String, String>> wifi = new LinkedHashMap<>(); // user\0mac -> fields
    private final Map<String, Map<String, String>> rf = new LinkedHashMap<>();   // user\0mac\0addressCode -> fields
    private final Map<String, byte[]> images = new HashMap<>();              // imageName -> bytes
    private final SecureRandom random = new SecureRandom();
    private final Path outbox;
    private final int versionCode;
    private final String versionName;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-stub"); t.setDaemon(true); return t; });
    private HttpServer http;
    private HttpsServer https;

    private CloudServer(Map<String, String> opt) {
        outbox = opt.containsKey("outbox") ? Paths.get(opt.get("outbox")) : null;
        versionCode = Integer.parseInt(opt.getOrDefault("version-code", "2"));
        versionName = opt.getOrDefault("version-name", "2.0");
    }

    public static void main(String[] args) throws Exception {
        CloudServer s;
        try {
            s = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    /** Starts the servers from "--key value" options; returns the running instance (call stop() to end it). */
    public static CloudServer start(String... args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) throw new IllegalArgumentException(
                    "usage: CloudServer [--http-port N] [--https-port N] [--bind ADDR] [--keystore P12 [--storepass PW]]"
                    + " [--outbox FILE] [--version-code N] [--version-name X.Y]");
            opt.put(args[i].substring(2), args[i + 1]);
        }
        CloudServer s = new CloudServer(opt);
        String bind = opt.getOrDefault("bind", "127.0.0.1");
        s.http = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(opt.getOrDefault("http-port", "80"))), 0);
        s.http.createContext("/", s);
        s.http.setExecutor(s.executor);
        s.http.start();
        System.out.println("cloud stub: http on " + bind + ":" + s.httpPort());
        if (opt.containsKey("keystore")) {
            char[] pw = opt.getOrDefault("storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(opt.get("keystore")))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            s.https = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(opt.getOrDefault("https-port", "443"))), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.https.createContext("/", s);
            s.https.setExecutor(s.executor);
            s.https.start();
            System.out.println("cloud stub: https on " + bind + ":" + s.httpsPort());
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

    /** The app's password hash: lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5hex(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            Map<String, byte[]> files = new HashMap<>();
            if (ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(body, ctype, p, files);
            else if (method.equals("POST")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            System.out.println("cloud stub: " + method + " " + path + " user=" + p.getOrDefault("username", ""));
            if (method.equals("GET") && path.startsWith("/UploadedFile/")) {
                byte[] img; synchronized (this) { img = images.get(path.substring("/UploadedFile/".length())); }
                send(ex, img == null ? 404 : 200, "application/octet-stream", img == null ? new byte[0] : img);
            } else if (method.equals("GET") && path.equals("/files/app-version.json")) {
                sendJson(ex, "{\"versionCode\":" + versionCode + ",\"versionName\":" + q(versionName) + "}");
            } else if (method.equals("GET") && path.startsWith("/files/") && path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path.substring("/files/".length())));
            } else if (method.equals("GET") && (path.equals("/api/device/wifi/list") || path.equals("/api/device/rf/list"))) {
                sendJson(ex, list(path.contains("/wifi/"), p));
            } else if (method.equals("POST") && (path.startsWith("/api/") || path.equals("/device/image/upload"))) {
                String err = post(path, p, files);
                if (err == null) sendJson(ex, "{\"success\":true}");
                else if (err.isEmpty()) notFound(ex);
                else sendJson(ex, "{\"success\":false,\"msg\":" + q(err) + "}");
            } else {
                notFound(ex);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) { /* response already started */ }
        } finally {
            ex.close();
        }
    }

    /** Runs one POST call; returns null on success, "" for an unknown path, else the failure message. */
    private synchronized String post(String path, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String user = p.getOrDefault("username", ""), pass = p.getOrDefault("password", "");
        switch (path) {
            case "/api/account/signup":
                if (user.isEmpty() || pass.isEmpty()) return "username and password are required";
                if (accounts.containsKey(user)) return "user already exists";
                accounts.put(user, pass);
                return null;
            case "/api/account/login":
                return auth(user, pass) ? null : "wrong username or password";
            case "/api/account/password/change":
                if (!auth(user, p.getOrDefault("old_password", ""))) return "wrong username or old password";
                if (p.getOrDefault("new_password", "").isEmpty()) return "new password is required";
                accounts.put(user, p.get("new_password"));
                return null;
            case "/api/account/password/forget": {
                if (!accounts.containsKey(user)) return "unknown user";
                StringBuilder np = new StringBuilder();
                String abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
                for (int i = 0; i < 10; i++) np.append(abc.charAt(random.nextInt(abc.length())));
                accounts.put(user, md5hex(np.toString()));
                String line = "MAIL to " + user + ": new password " + np;
                System.out.println(line);
                if (outbox != null) Files.writeString(outbox, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return null;
            }
            default:
        }
        if (!path.equals("/device/image/upload") && !path.startsWith("/api/device/")) return "";
        if (!auth(user, pass)) return "authentication failed";
        String mac = p.getOrDefault("macAddress", ""), code = p.getOrDefault("addressCode", "");
        switch (path) {
            case "/api/device/wifi/edit":
                if (mac.isEmpty()) return "macAddress is required";
                fields(wifi.computeIfAbsent(user + "\0" + mac, k -> new HashMap<>()), p);
                return null;
            case "/api/device/wifi/delete":
                wifi.remove(user + "\0" + mac);
                return null;
            case "/api/device/rf/edit":
                if (mac.isEmpty() || code.isEmpty()) return "macAddress and addressCode are required";
                fields(rf.computeIfAbsent(user + "\0" + mac + "\0" + code, k -> new HashMap<>()), p);
                return null;
            case "/api/device/rf/delete":
                rf.remove(user + "\0" + mac + "\0" + code);
                return null;
            case "/device/image/upload": {
                String name = p.getOrDefault("imageName", "");
                if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains(".."))
                    return "bad imageName";
                if (!files.containsKey("file")) return "file part is missing";
                images.put(name, files.get("file"));
                return null;
            }
            default:
                return "";
        }
    }

    /** Stores every field the app sent except the credentials. */
    private static void fields(Map<String, String> rec, Map<String, String> p) {
        rec.putAll(p);
        rec.remove("password");
        rec.remove("accessKey");
    }

    private synchronized boolean auth(String user, String hash) {
        return !user.isEmpty() && hash.equals(accounts.get(user));
    }

    private synchronized String list(boolean isWifi, Map<String, String> p) {
        String user = p.getOrDefault("username", "");
        if (!auth(user, p.getOrDefault("password", ""))) return "{\"success\":false,\"msg\":\"authentication failed\"}";
        String[] strs = isWifi ? new String[] {"macAddress", "companyCode", "deviceType", "authCode", "deviceName", "imageName"}
                               : new String[] {"macAddress", "addressCode", "deviceName", "imageName"};
        String[] nums = isWifi ? new String[] {"orderNumber", "lastOperation"} : new String[] {"type", "lastOperation"};
        StringBuilder sb = new StringBuilder("{\"success\":true,\"list\":[");
        String sep = "";
        for (Map<String, String> rec : (isWifi ? wifi : rf).values()) {
            if (!user.equals(rec.get("username"))) continue;
            sb.append(sep).append('{');
            sep = ",";
            String s2 = "";
            for (String k : strs) { sb.append(s2).append(q(k)).append(':').append(q(rec.getOrDefault(k, ""))); s2 = ","; }
            for (String k : nums) sb.append(',').append(q(k)).append(':').append(num(rec.get(k)));
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static long num(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** A tiny zip archive standing in for the update package. */
    private byte[] apk(String name) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            z.putNextEntry(new ZipEntry("stub-update.txt"));
            z.write(("update " + name + " versionCode " + versionCode + " versionName " + versionName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- parsing and output

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to {@code text}, parts with a filename to {@code files}. */
    private static void parseMultipart(byte[] body, String ctype, Map<String, String> text, Map<String, byte[]> files) {
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(ctype);
        if (!m.find()) throw new IllegalArgumentException("multipart without boundary");
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        body = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);   // so the first delimiter has its CRLF too
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break;   // closing delimiter
            int hdrStart = indexOf(body, new byte[] {'\r', '\n'}, after) + 2;
            int hdrEnd = indexOf(body, crlf2, hdrStart);
            if (hdrStart < 2 || hdrEnd < 0) break;
            int next = indexOf(body, delim, hdrEnd + 4);
            if (next < 0) break;
            String headers = new String(body, hdrStart, hdrEnd - hdrStart, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher f = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(headers);
            byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, next);
            if (n.find()) {
                if (f.find()) files.put(n.group(1), data);
                else text.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean startsWith(byte[] a, int from, byte[] b) {
        if (from + b.length > a.length) return false;
        for (int i = 0; i < b.length; i++) if (a[from + i] != b[i]) return false;
        return true;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        for (int i = Math.max(from, 0); i + b.length <= a.length; i++) if (startsWith(a, i, b)) return i;
        return -1;
    }

    /** JSON string literal with escaping. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
