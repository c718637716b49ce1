/*
 * Stand-in for AdminChat's outside servers: the chat and service origins (messenger.example,
 * chat.example, chat-service.example, service.example, app.example, voip.example). One HTTPS
 * server on port 443 of this machine, with a self-signed certificate made at start by the JDK's
 * keytool. It writes a hosts file (for -Djdk.net.hosts.file) that maps those names here and a
 * trust store (for -Djavax.net.ssl.trustStore) that trusts the certificate. It keeps what it
 * receives (sessions, push tokens, receipts, voice actions) and answers from that state. It also
 * serves the chat page with its release's script and stylesheet, the story camera module, and the
 * avatars that a test places.
 *
 * Run alone: java stubs/java/stubs/ChatServers.java target/stubs
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServers {
    public static final String[] HOSTS = {"messenger.example", "chat.example", "chat-service.example",
        "service.example", "app.example", "voip.example"};
    private static final String PASSWORD = "changeit";

    /** Session cookie value to the account it signs in. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Registration secret to the device id it was given to. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Device id to the push token registered for it. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Request bodies of accepted receipts and voice actions, in arrival order. */
    public final List<String> receipts = new CopyOnWriteArrayList<>();
    public final List<String> voiceActions = new CopyOnWriteArrayList<>();
    /** Messages waiting for the device's inbox probe, as JSON objects. */
    public final List<String> inbox = new CopyOnWriteArrayList<>();
    /** Avatar images by file name, served under /adminchat_avatars/ to a signed-in session. */
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    /** Set by a test to make the receipt endpoints fail. */
    public volatile boolean receiptsFailing;
    /** Release of the chat web app whose script and stylesheet the chat page names. */
    public volatile String webRelease = "chat-web-" + UUID.randomUUID().toString().substring(0, 12);
    /** The release that update.php offers and download_app.php serves; none until published. */
    private volatile File releaseApk;
    private volatile String releaseFeed;

    private HttpsServer server;

    /** Makes the certificate, trust store and hosts file in dir and starts serving. */
    public static ChatServers start(File dir) throws Exception {
        ChatServers servers = new ChatServers();
        servers.listen(dir);
        return servers;
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs an account in, as the chat's login would, and returns its session cookie. */
    public String login(String account) {
        String cookie = "MMX_DBCHAT_SESSID=" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(cookie, account);
        return cookie;
    }

    /** Publishes an APK as the current release of the feed. */
    public void publish(File apk, long versionCode, String versionName, String changelog) {
        releaseFeed = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
            + "\",\"apkUrl\":\"download_app.php?download=app-release.apk\",\"changelog\":\"" + changelog + "\"}";
        releaseApk = apk;
    }

    private void listen(File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        if (!keys.isFile() || !trust.isFile()) {
            keys.delete();
            trust.delete();
            File cert = new File(dir, "server.cer");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubs", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        Files.writeString(new File(dir, "hosts").toPath(), "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) {
            store.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            String api = query == null ? "" : Objects.requireNonNullElse(field(query.replace('&', '\n'), "api=([^\\n]*)"), "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String account = account(exchange.getRequestHeaders().getFirst("Cookie"));
            String secret = exchange.getRequestHeaders().getFirst("X-AdminChat-Native-Registration");
            String device = secret == null ? null : secrets.get(secret);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/update.php")) { feed(exchange); return; }
            if (path.equals("/download_app.php")) { download(exchange, query); return; }
            if (path.startsWith("/assets/")) { asset(exchange, path, query); return; }
            if (path.startsWith("/adminchat_avatars/")) { avatar(exchange, path.substring(19), account); return; }
            if (path.equals("/") && api.isEmpty()) { page(exchange, account); return; }
            switch (api) {
                case "native_fcm_subscribe": subscribe(exchange, body, account, device); break;
                case "native_push_receipt":
                case "delivery_push_ack": receipt(exchange, body, device); break;
                case "native_inbox_probe": probe(exchange, body); break;
                case "voice_call_action": voice(exchange, body, account); break;
                default: reply(exchange, 404, "{\"ok\":false,\"err\":\"not_found\"}");
            }
        }
    }

    /** Stores the token for a signed-in session or a device that holds its secret. */
    private void subscribe(HttpExchange exchange, String body, String account, String device) throws IOException {
        String token = field(body, "\"token\":\"([^\"]+)\"");
        String deviceId = field(body, "\"native_device_id\":\"([^\"]+)\"");
        if (token == null || deviceId == null) { reply(exchange, 400, "{\"ok\":false,\"err\":\"missing_fields\",\"retry\":0}"); return; }
        if (account == null && !deviceId.equals(device)) { reply(exchange, 401, "{\"ok\":false,\"err\":\"login_required\"}"); return; }
        tokens.put(deviceId, token);
        String secret = secrets.entrySet().stream().filter(e -> e.getValue().equals(deviceId)).map(Map.Entry::getKey)
            .findFirst().orElseGet(() -> {
                String made = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                secrets.put(made, deviceId);
                return made;
            });
        reply(exchange, 200, "{\"ok\":true,\"stored\":1,\"native_registration_secret\":\"" + secret
            + "\",\"auth_mode\":\"" + (account != null ? "cookie" : "secret") + "\"}");
    }

    /** A receipt from a known device is confirmed; one for a message without ids is refused for good. */
    private void receipt(HttpExchange exchange, String body, String device) throws IOException {
        if (receiptsFailing) { reply(exchange, 503, "{\"ok\":false,\"err\":\"unavailable\"}"); return; }
        String messageId = field(body, "\"message_id\":(\\d+)");
        String conversationId = field(body, "\"conversation_id\":(\\d+)");
        if (messageId == null || conversationId == null) { reply(exchange, 400, "{\"ok\":false,\"permanent\":1}"); return; }
        receipts.add(body);
        reply(exchange, 200, device != null ? "{\"ok\":true,\"delivery_confirmed\":1}"
            : "{\"ok\":true,\"accepted\":[{\"message_id\":" + messageId + ",\"conversation_id\":" + conversationId + "}]}");
    }

    /** Hands a registered device the messages waiting for it, once. */
    private void probe(HttpExchange exchange, String body) throws IOException {
        String secret = field(body, "\"native_registration_secret\":\"([^\"]+)\"");
        if (secret == null || !secrets.containsKey(secret)) { reply(exchange, 401, "{\"ok\":false,\"err\":\"native_registration_unknown\"}"); return; }
        StringBuilder items = new StringBuilder();
        for (String item : inbox) items.append(items.length() == 0 ? "" : ",").append(item);
        inbox.clear();
        reply(exchange, 200, "{\"ok\":true,\"items\":[" + items + "]}");
    }

    /** A reject, end or group leave from a signed-in session. */
    private void voice(HttpExchange exchange, String body, String account) throws IOException {
        if (account == null) { reply(exchange, 401, "{\"ok\":false,\"err\":\"login_required\"}"); return; }
        if (field(body, "\"call_id\":(\\d+)") == null || field(body, "\"action\":\"([a-z_]+)\"") == null) {
            reply(exchange, 400, "{\"ok\":false,\"err\":\"missing_fields\"}");
            return;
        }
        voiceActions.add(body);
        reply(exchange, 200, "{\"ok\":true}");
    }

    private void avatar(HttpExchange exchange, String name, String account) throws IOException {
        byte[] image = avatars.get(name);
        if (account == null) reply(exchange, 401, "{\"ok\":false,\"err\":\"login_required\"}");
        else if (image == null) reply(exchange, 404, "{\"ok\":false,\"err\":\"not_found\"}");
        else reply(exchange, 200, "image/png", image);
    }

    /** The published release, or no release code at all before one is published. */
    private void feed(HttpExchange exchange) throws IOException {
        String feed = releaseFeed;
        reply(exchange, feed == null ? 404 : 200, feed == null ? "{\"ok\":false,\"err\":\"no_release\"}" : feed);
    }

    private void download(HttpExchange exchange, String query) throws IOException {
        File apk = releaseApk;
        if (apk == null || query == null || !query.equals("download=app-release.apk")) { reply(exchange, 404, "{\"ok\":false}"); return; }
        reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    /** The chat page for the signed-in account, naming the current release's script and stylesheet. */
    private void page(HttpExchange exchange, String account) throws IOException {
        String assets = "https://chat.example/assets/%s.php?client=android&v=" + webRelease;
        String html = "<!doctype html><html lang=hu><meta charset=utf-8><title>AdminChat</title>"
            + "<link rel=stylesheet href=\"" + String.format(assets, "style") + "\">"
            + "<script defer src=\"" + String.format(assets, "app") + "\"></script>"
            + "<body data-account=\"" + (account == null ? "" : account) + "\"><main class=chat></main>"
            + "<section class=story-camera hidden><video autoplay muted playsinline></video>"
            + "<div class=story-text contenteditable></div></section>";
        reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Android client's script and stylesheet of the current release, and the story camera
     * module's camera script and stylesheet.
     */
    private void asset(HttpExchange exchange, String path, String query) throws IOException {
        boolean current = ("client=android&v=" + webRelease).equals(query);
        String module = "/assets/modules/story-camera-v1/";
        String type = path.endsWith(".css") ? "text/css" : "application/javascript";
        String text;
        if (path.equals("/assets/app.php") && current) {
            text = "document.addEventListener('DOMContentLoaded', function () {\n"
                + "  var base = 'https://app.example" + module + "';\n"
                + "  var style = document.createElement('link');\n"
                + "  style.rel = 'stylesheet';\n"
                + "  style.href = base + 'camera-182.css';\n"
                + "  var camera = document.createElement('script');\n"
                + "  camera.src = base + 'camera-185.js';\n"
                + "  document.head.append(style, camera);\n"
                + "});\n";
        } else if (path.equals("/assets/style.php") && current) {
            type = "text/css";
            text = "body { margin: 0; font-family: sans-serif; }\n.chat { min-height: 100vh; }\n";
        } else if (path.equals(module + "camera-185.js") && query == null) {
            text = "navigator.mediaDevices.getUserMedia({ video: true }).then(function (stream) {\n"
                + "  var section = document.querySelector('.story-camera');\n"
                + "  section.querySelector('video').srcObject = stream;\n"
                + "  section.hidden = false;\n"
                + "});\n";
        } else if (path.equals(module + "camera-182.css") && query == null) {
            text = ".story-camera video { transform: scaleX(-1); }\n";
        } else {
            reply(exchange, 404, "{\"ok\":false,\"err\":\"not_found\"}");
            return;
        }
        reply(exchange, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private String account(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            String account = sessions.get(cookie.trim());
            if (account != null) return account;
        }
        return null;
    }

    private static String field(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] arguments) throws Exception {
        File dir = new File(arguments.length > 0 ? arguments[0] : "target/stubs");
        ChatServers servers = start(dir);
        String account = System.getProperty("stubs.account", "admin");
        System.out.println("serving " + String.join(", ", HOSTS) + " on 127.0.0.1:" + Integer.getInteger("stubs.port", 443));
        System.out.println("-Djdk.net.hosts.file=" + new File(dir, "hosts") + " -Djavax.net.ssl.trustStore="
            + new File(dir, "truststore.p12") + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("session for " + account + ": " + servers.login(account));
    }
}
