/*
 * Stand-in for the game site's token API and the app's update server, which can't be had here.
 * It does their work on this machine: records the push tokens that TokenSender posts, and answers
 * the three update endpoints that AppUpdateChecker asks, from the request's version code against
 * the latest and minimum version codes it was started with, and serves the APK that update_url names.
 * Start (README): mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 *                 -Dexec.arguments=PORT,LATEST_VERSION_CODE,MINIMUM_VERSION_CODE,APK_FILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves five loopback-only HTTP paths from one HttpServer, each through handler(), which sends a
 * byte[] answer as is, any other answer as its UTF-8 text with status 200, and turns any exception
 * into status 400 with a JSON refusal. Token posts are kept in the shared tokens map, and the
 * three version paths all build the same versionInfo JSON: plain, inside an HTML pre element, or
 * encrypted under a fresh key that is sent with it. A request without a numeric version, such as
 * ?app_type=user alone, fails parseInt and gets the 400 refusal; version 5 with minimum 6 and
 * latest 7 is both required and recommended.
 */
public class StandInServer {
    public final HttpServer server;
    /** Registered push tokens, by user id, or by "device:" and the token when no user id came */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final int latestVersion;
    private final int minimumVersion;
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, int latestVersion, int minimumVersion, Path apk) throws IOException {
        this.latestVersion = latestVersion;
        this.minimumVersion = minimumVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/update-fcm-token.php", handler(this::updateToken));
        server.createContext("/passd/app_version_direct.php", handler(this::versionInfo));
        server.createContext("/passd/app_version_api.php", handler(e -> encrypt(versionInfo(e).toString())));
        server.createContext("/passd/app_version.html", handler(e ->
                "<html><body><pre id=\"response\">" + versionInfo(e) + "</pre></body></html>"));
        server.createContext("/passd/download/", handler(e -> Files.readAllBytes(apk)));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Paths.get(args[3]));
        System.out.println("Stand-in server on http://localhost:" + args[0] + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private interface Body {
        Object answer(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Body body) {
        return exchange -> {
            byte[] bytes;
            int status = 200;
            try {
                Object answer = body.answer(exchange);
                bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                bytes = refusal(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private static String refusal(String message) {
        return "{\"success\":false,\"message\":" + JSONObject.quote(message) + "}";
    }

    /** POST {token, device_type, user_id?}: a refusal is answered with 200, as the site's API does */
    private Object updateToken(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (org.json.JSONException e) {
            return refusal("Invalid JSON");
        }
        String token = request.optString("token", "");
        if (token.isEmpty()) {
            return refusal("Token is required");
        }
        String userId = request.optString("user_id", "");
        tokens.put(userId.isEmpty() ? "device:" + token : userId, token);
        return new JSONObject().put("success", true).put("message", "Token updated")
                .put("device_type", request.optString("device_type", "android"));
    }

    private JSONObject versionInfo(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        int version = Integer.parseInt(query.getOrDefault("version", ""));
        String appType = query.getOrDefault("app_type", "user");
        boolean required = version < minimumVersion;
        return new JSONObject()
                .put("update_required", required)
                .put("update_recommended", version < latestVersion)
                .put("update_url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/passd/download/" + appType + "-" + latestVersion + ".apk")
                .put("update_message", required
                        ? "Version " + latestVersion + " is required to keep playing."
                        : "Version " + latestVersion + " is available.");
    }

    /** AES/CBC/PKCS5Padding under a fresh key and IV: base64 of IV and cipher text, hex key */
    private JSONObject encrypt(String text) throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        StringBuilder hexKey = new StringBuilder();
        for (byte b : key) {
            hexKey.append(String.format("%02x", b));
        }
        return new JSONObject().put("encrypted_data", Base64.getEncoder().encodeToString(data))
                .put("key", hexKey);
    }
}
