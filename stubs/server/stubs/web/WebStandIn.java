/*
 * Serves an imitation of the site's web endpoints on loopback, over HTTP and HTTPS. start loads
 * sites.properties and the emoticon table, has keytool make a short-lived key pair for TLS, and
 * sends every request to handle, which dispatches on the path. chatconfig checks a member's SHA-1
 * password, or a guest nick, against Accounts. credential.asp issues a warrant through Warrants,
 * and upload and download accept only a warrant issued there. Uploaded bytes are kept only in
 * memory under a random token, and every image is a generated solid-colour GIF.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torretor.common.util.crypt.DES3Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the site's web servers (site index, configs, credential and licence servers,
 * emoticons, bad words, translations, file transfer, icons and pages; PROTOCOL.md section 5).
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 serve the same handlers; the HTTPS key is made
 * with keytool at start. Replies are built from the request and the files in stubs/data/web.
 */
public final class WebStandIn {
    private static final String TAG = "WebStandIn";
    private static final String XML = "text/xml; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String GIF = "image/gif";
    private static final String UPGRADE_URL = "http://www.sample.example/app/upgrade.html";
    private static final int[] VERSION = {6, 46};
    /** Length of a privilege string (UserManager.setLevel reads 50 characters). */
    private static final String NO_PRIVILEGE = "0".repeat(50);

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Properties sites;
    private static List<String[]> emoticons;
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private WebStandIn() {
    }

    /** Starts both servers; does nothing if they already run. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            sites = new Properties();
            try (Reader r = Files.newBufferedReader(Accounts.dataFile("sites.properties").toPath(), StandardCharsets.UTF_8)) {
                sites.load(r);
            }
            emoticons = table("emoticons.txt");
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getLoopbackAddress();
            http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", WebStandIn::handle);
                s.setExecutor(pool);
                s.start();
            }
            log("listening on %s ports 80 and 443", lo.getHostAddress());
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("web stand-in did not start", e);
        }
    }

    /** Stops both servers. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        http = null;
        https = null;
        pool = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            log("%s %s %s", ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders().getFirst("Host"));
            switch (path) {
                case "/app/sitesindex.xml":
                    reply(ex, 200, XML, sitesIndex());
                    break;
                case "/public/DefaultConfig.asp":
                    reply(ex, 200, XML, defaultConfig(q.get("sSiteName")));
                    break;
                case "/public/chatconfig.asp":
                    reply(ex, 200, XML, chatConfig(q));
                    break;
                case "/public/credential.asp":
                    reply(ex, 200, "text/plain", credential(new String(body, StandardCharsets.UTF_8)) + "\r\n");
                    break;
                case "/public/licence.asp":
                    // The licence server refuses every request (PROTOCOL.md section 5, #5).
                    reply(ex, 200, "text/plain", "0\r\n");
                    break;
                case "/public/badwords.asp":
                    reply(ex, 200, XML, records("Badwords", "Badword", q.get("sSiteName"), "badwords.txt", "sBadword", "sReplacement"));
                    break;
                case "/public/Translation.asp":
                    reply(ex, 200, XML, records("Records", "Record", q.get("sLanguage"), "translations.txt", "English", "Translation"));
                    break;
                case "/public/upload.asp":
                    upload(ex, body);
                    break;
                case "/public/download.asp":
                    download(ex, q);
                    break;
                default:
                    other(ex, path, q);
            }
        } catch (Exception e) {
            log("error: %s", e);
            reply(ex, 500, "text/plain", "500 " + e);
        } finally {
            ex.close();
        }
    }

    /** #1: the sites of the index and the banner; attributes are read by position (1 and 2). */
    private static String sitesIndex() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SitesIndex>\n");
        sb.append(String.format("<Image iID=\"1\" sImage=\"%s\" sLink=\"%s\"/>\n",
                esc(sites.getProperty("banner.image")), esc(sites.getProperty("banner.link"))));
        int i = 0;
        for (String site : siteList()) {
            sb.append(String.format("<Site iID=\"%d\" sName=\"%s\" sURL=\"%s\"/>\n", ++i,
                    esc(site(site, "default.sSiteName")), esc(site(site, "url"))));
        }
        return sb.append("</SitesIndex>\n").toString();
    }

    /** #2: the site's DefaultConfig values; an unknown site gives error 10021. */
    private static String defaultConfig(String site) {
        if (!siteList().contains(site)) {
            return error("DefaultConfig", 10021, "Unknown site name: " + site);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DefaultConfig>\n");
        element(sb, "ErrorNumber", "0");
        element(sb, "iOnlineUsers", String.valueOf(Warrants.holders()));
        for (Map.Entry<String, String> e : section(site, "default.").entrySet()) {
            for (String v : e.getKey().equals("Language") ? e.getValue().split(",") : new String[] {e.getValue()}) {
                element(sb, e.getKey(), v.trim());
            }
        }
        String proxies = site(site, "proxies");
        for (String proxy : proxies == null ? new String[0] : proxies.split(";")) {
            String[] f = proxy.split(":");
            sb.append(String.format("<Proxy ShortName=\"%s\" Name=\"%s\" Server=\"%s\"></Proxy>\n", esc(f[0]), esc(f[1]), esc(f[2])));
        }
        return sb.append("</DefaultConfig>\n").toString();
    }

    /** #3: guest (sUgid = nick) or member (sUgid = uid, sPass = SHA-1 hex of the password). */
    private static String chatConfig(Map<String, String> q) throws Exception {
        String site = q.get("sSiteName");
        String ugid = q.getOrDefault("sUgid", "");
        String pass = q.get("sPass");
        if (!siteList().contains(site)) {
            return error("ChatConfig", 10021, "Unknown site name: " + site);
        }
        if (older(q.get("sVersion"))) {
            return error("ChatConfig", 1044, "Please upgrade the client: " + UPGRADE_URL);
        }
        String nick;
        int level;
        String privilege;
        if (pass != null && !pass.isEmpty()) {
            Accounts.Account a = ugid.matches("\\d{1,9}") ? Accounts.get(Integer.parseInt(ugid)) : null;
            if (a == null) {
                return error("ChatConfig", 35, "Unknown user id " + ugid + ".");
            }
            if (!sha1(a.password).equalsIgnoreCase(pass)) {
                return error("ChatConfig", 1027, "Wrong password.");
            }
            nick = a.nick;
            level = a.level;
            privilege = a.privilege;
        } else {
            if (ugid.isBlank() || ugid.contains(",") || Accounts.byNick(ugid) != null) {
                return error("ChatConfig", 1122, "The nick name \"" + ugid + "\" cannot be used.");
            }
            nick = ugid;
            level = 0;
            privilege = NO_PRIVILEGE;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ChatConfig>\n");
        element(sb, "ErrorNumber", "0");
        element(sb, "sName", nick);
        element(sb, "iLevel", String.valueOf(level));
        element(sb, "sPrivilege", privilege);
        element(sb, "iUserDefine", "0");
        for (Map.Entry<String, String> e : section(site, "chat.").entrySet()) {
            String k = e.getKey();
            boolean encrypted = k.contains("sEncryptCheckURL") || k.equals("sEncryptBanURL") || k.contains("sMsgURL");
            element(sb, k, encrypted ? encrypt(e.getValue()) : e.getValue());
        }
        return sb.append("</ChatConfig>\n").toString();
    }

    /** #4: the warrant request; only Nick is URL-encoded in the form. */
    private static String credential(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                f.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        if (older(f.get("Version"))) {
            return "2,x," + UPGRADE_URL;
        }
        int ugid;
        try {
            ugid = Integer.parseInt(f.getOrDefault("Ugid", ""));
        } catch (NumberFormatException e) {
            return "3,x,Bad Ugid.";
        }
        String nick = URLDecoder.decode(f.getOrDefault("Nick", ""), StandardCharsets.UTF_8);
        if (ugid > 0) {
            Accounts.Account a = Accounts.get(ugid);
            if (a == null) {
                return "35,x,Unknown user id " + ugid + ".";
            }
            nick = a.nick;
        } else if (nick.isEmpty() || nick.contains(",")) {
            return "1122,x,Bad nick name.";
        }
        return "0,x," + Warrants.issue(ugid, nick) + "," + nick;
    }

    /** #10: multipart upload; stores sFiledata under a fresh token. */
    private static void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "text/plain", "not multipart");
            return;
        }
        Map<String, byte[]> parts = multipart(body, type.substring(b + 9).replace("\"", "").trim());
        byte[] credential = parts.get("sCredential");
        if (credential == null || Warrants.ugidOf(new String(credential, StandardCharsets.UTF_8)) == null) {
            reply(ex, 403, "text/plain", "Unknown credential.");
            return;
        }
        byte[] data = parts.get("sFiledata");
        if (data == null) {
            reply(ex, 400, "text/plain", "No sFiledata.");
            return;
        }
        String token = randomHex(8);
        uploads.put(token, data);
        log("stored %d bytes as %s", data.length, token);
        reply(ex, 200, "text/xml", "<URL>" + token + "</URL>");
    }

    /** #11: the stored bytes of sURL, with their exact length. */
    private static void download(HttpExchange ex, Map<String, String> q) throws IOException {
        byte[] data = uploads.get(q.getOrDefault("sURL", ""));
        if (data == null) {
            reply(ex, 404, "text/plain", "Unknown file.");
        } else if (Warrants.ugidOf(q.get("sCredential")) == null) {
            reply(ex, 403, "text/plain", "Unknown credential.");
        } else {
            reply(ex, 200, "application/octet-stream", data);
        }
    }

    /** Images, pages and the site folders (#6, #7, #12 to #17). */
    private static void other(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String[] seg = path.substring(1).split("/", 2);
        String rest = seg.length > 1 ? seg[1] : "";
        if ((seg[0].equals("app") || seg[0].equals("chatapp")) && rest.endsWith(".html")) {
            File page = Accounts.dataFile("pages/" + rest);
            if (!rest.contains("/") && page.isFile()) {
                reply(ex, 200, HTML, Files.readAllBytes(page.toPath()));
                return;
            }
        } else if (path.equals("/app/banner.gif")) {
            reply(ex, 200, GIF, gif(0x1F3A5F, 320, 100));
            return;
        } else if (path.startsWith("/images/flags/") && path.endsWith(".gif")) {
            String flag = path.substring(14, path.length() - 4);
            for (String site : siteList()) {
                if (String.valueOf(site(site, "proxies")).matches("(.*;)?" + Pattern.quote(flag) + ":.*")) {
                    reply(ex, 200, GIF, gif(flag.hashCode() & 0xFFFFFF, 24, 16));
                    return;
                }
            }
        } else if (siteList().contains(seg[0])) {
            String page = sitePage(seg[0], rest, q);
            if (page != null) {
                reply(ex, 200, HTML, page);
                return;
            }
            if (rest.equals("img.xml")) {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Images>\n");
                for (String[] e : emoticons) {
                    sb.append(String.format("<Image iID=\"%s\" Origin=\"%s\" Replacement=\"%s\" Width=\"%s\" Height=\"%s\"/>\n",
                            esc(e[0]), esc(e[1]), esc(e[2]), esc(e[3]), esc(e[4])));
                }
                reply(ex, 200, XML, sb.append("</Images>\n").toString());
                return;
            }
            String dir = site(seg[0], "chat.BPicurl") + "/";
            for (String[] e : emoticons) {
                if (rest.equals(dir + e[2])) {
                    reply(ex, 200, GIF, gif(Integer.parseInt(e[5], 16), Integer.parseInt(e[3]), Integer.parseInt(e[4])));
                    return;
                }
            }
            String head = site(seg[0], "chat.BHead_image_path") + "/";
            if (rest.startsWith(head) && rest.substring(head.length()).matches("\\d{1,4}\\.gif")) {
                reply(ex, 200, GIF, icon(rest.substring(head.length())));
                return;
            }
        }
        String userHead = userHeadPath(path);
        if (userHead != null) {
            reply(ex, 200, GIF, icon(userHead));
            return;
        }
        reply(ex, 404, HTML, "<html><body><h1>404 Not Found</h1><p>" + esc(path) + "</p></body></html>");
    }

    /** #15 and #16: the register and offline-ban pages of a site, or null for another path. */
    private static String sitePage(String site, String rest, Map<String, String> q) {
        String title = esc(site(site, "default.sSiteName"));
        switch (rest) {
            case "register.asp":
                return "<html><head><title>Register</title></head><body><h1>Register at " + title + "</h1>"
                        + "<form method=\"post\" action=\"register.asp\">Nick: <input name=\"sNick\"/> Password: "
                        + "<input type=\"password\" name=\"sPass\"/> <input type=\"submit\" value=\"Register\"/></form>"
                        + "<p>Registration is closed on this test site.</p></body></html>";
            case "offlineban.asp":
                return banPage(title, "temporary operator " + esc(q.get("tempopid")), q.get("Page"));
            case "opofflineban.asp":
                Accounts.Account a = String.valueOf(q.get("ugid")).matches("\\d{1,9}") ? Accounts.get(Integer.parseInt(q.get("ugid"))) : null;
                // Base64 may hold '+', which the query decoding turned into a space.
                String pass = String.valueOf(q.get("pass")).replace(' ', '+');
                if (a == null || !Base64.getEncoder().encodeToString(a.password.getBytes(StandardCharsets.UTF_8)).equals(pass)
                        || a.privilege.length() <= 20 || a.privilege.charAt(20) != '1') {
                    return "<html><body><h1>Offline Ban</h1><p>Access denied.</p></body></html>";
                }
                return banPage(title, "operator " + esc(a.nick), q.get("Page"));
            default:
                return null;
        }
    }

    private static String banPage(String title, String who, String page) {
        return "<html><head><title>Offline Ban</title></head><body><h1>Offline Ban - " + title + "</h1><p>Signed in as "
                + who + ". Page " + esc(page) + ".</p><table border=\"1\"><tr><th>Nick</th><th>IP</th><th>Until</th></tr>"
                + "</table><p>No offline bans.</p></body></html>";
    }

    /** The {n}.gif of the user-defined head path (BUserDefHead_image_path), or null. */
    private static String userHeadPath(String path) {
        for (String site : siteList()) {
            String dir = site(site, "chat.BUserDefHead_image_path");
            if (dir != null && path.startsWith(dir) && path.substring(dir.length()).matches("\\d{1,9}\\.gif")) {
                return path.substring(dir.length());
            }
        }
        return null;
    }

    private static byte[] icon(String name) throws IOException {
        int n = Integer.parseInt(name.substring(0, name.length() - 4));
        return gif((n * 0x3D5F17) & 0xFFFFFF, 32, 32);
    }

    /** #8, #9: one element per data line whose first column is the key. */
    private static String records(String root, String tag, String key, String file, String attr1, String attr2) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n");
        for (String[] r : table(file)) {
            if (r[0].equals(key)) {
                sb.append(String.format("<%s %s=\"%s\" %s=\"%s\"/>\n", tag, attr1, esc(r[1]), attr2, esc(r[2])));
            }
        }
        return sb.append("</").append(root).append(">\n").toString();
    }

    private static String error(String root, int code, String text) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n");
        element(sb, "ErrorNumber", String.valueOf(code));
        element(sb, "ErrorDescription", text);
        return sb.append("</").append(root).append(">\n").toString();
    }

    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
    }

    /** hex(3DES(url bytes + the url's SHA-1 hex as 40 filler bytes)), as ChatConfig.handleConfig undoes it. */
    private static String encrypt(String url) throws Exception {
        byte[] u = url.getBytes(StandardCharsets.UTF_8);
        byte[] filler = sha1(url).getBytes(StandardCharsets.US_ASCII);
        byte[] plain = new byte[u.length + filler.length];
        System.arraycopy(u, 0, plain, 0, u.length);
        System.arraycopy(filler, 0, plain, u.length, filler.length);
        return DES3Utils.byte2HexString(DES3Utils.desedeEncrypt(plain));
    }

    /** True if the version ("6.46") is missing or older than the client's 6.46. */
    private static boolean older(String version) {
        String[] p = String.valueOf(version).split("\\.");
        for (int i = 0; i < VERSION.length; i++) {
            int v;
            try {
                v = i < p.length ? Integer.parseInt(p[i].trim()) : 0;
            } catch (NumberFormatException e) {
                return true;
            }
            if (v != VERSION[i]) {
                return v < VERSION[i];
            }
        }
        return false;
    }

    private static List<String> siteList() {
        List<String> list = new ArrayList<>();
        for (String s : sites.getProperty("index", "").split(",")) {
            list.add(s.trim());
        }
        return list;
    }

    private static String site(String site, String key) {
        return sites.getProperty(site + "." + key);
    }

    /** The keys of a site starting with prefix, without the site and prefix. */
    private static Map<String, String> section(String site, String prefix) {
        Map<String, String> m = new TreeMap<>();
        String p = site + "." + prefix;
        for (String k : sites.stringPropertyNames()) {
            if (k.startsWith(p)) {
                m.put(k.substring(p.length()), sites.getProperty(k));
            }
        }
        return m;
    }

    /** Tab-separated lines of a data file; '#' lines and blank lines skipped. */
    private static List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Accounts.dataFile(file).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                byte[] value = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, value, 0, value.length);
                parts.put(m.group(1), value);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** A solid-colour GIF of w x h pixels. */
    private static byte[] gif(int rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** A key pair made now by keytool: issuer "O=TorreTor Test", SAN of the site hosts and 127.0.0.1. */
    private static SSLContext sslContext() throws Exception {
        Path dir = Files.createTempDirectory("web-stand-in");
        Path store = dir.resolve("web.p12");
        char[] secret = randomHex(12).toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=www.sample.example, O=TorreTor Test",
                "-ext", "SAN=dns:www.sample.example,dns:testbed.sample.example,dns:chat.sample.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(secret),
                "-keypass", new String(secret)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, secret);
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, secret);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static String sha1(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

    private static void log(String format, Object... args) {
        System.out.println(TAG + ": " + String.format(format, args));
    }
}
