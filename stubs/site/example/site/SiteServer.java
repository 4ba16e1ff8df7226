// Stand-in for the site's server at site.example and fleetmap.example (login, version check, device
// registration), which cannot be had here. It listens with TLS on 127.0.0.1:443, where the build's
// hosts file sends those names, with the key and certificate the build makes in target/site.p12.
package example.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    private final Map<String, String> accounts;
    private final String appToken;
    private final Map<String, JSONObject> releases = new ConcurrentHashMap<>();
    private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /** accounts: user name to password; appToken: the X-App-Token that registrations must carry. */
    public SiteServer(Map<String, String> accounts, String appToken) {
        this.accounts = accounts;
        this.appToken = appToken;
    }

    /** The release that the version check announces for that app. */
    public void release(String app, int version, int minSdk, String urlapk) throws JSONException {
        releases.put(app, new JSONObject().put("version", version).put("minSdK", minSdk).put("urlapk", urlapk));
    }

    /** The devices registered so far, each as app_name, iduser and token. */
    public List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/site.p12")) {
            keys.load(in, password);
        }
        // The JDK's own TLS: Robolectric puts Conscrypt first among the providers, and the JDK's
        // server cannot set itself up with it, so its first engine is made with Conscrypt set aside.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/wp-json/site-auth/v1/login", this::login);
        server.createContext("/wp-json/gestion-apk/v1/recupversion/", this::version);
        server.createContext("/wp-json/cpm/v1/manage-user", this::manageUser);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(readBody(exchange));
            String password = accounts.get(body.optString("username"));
            JSONObject answer = new JSONObject();
            if (password != null && password.equals(body.optString("password"))) {
                byte[] key = new byte[16];
                random.nextBytes(key);
                answer.put("success", true).put("key", HexFormat.of().formatHex(key));
            } else {
                answer.put("success", false);
            }
            send(exchange, 200, answer);
        } catch (JSONException e) {
            send(exchange, 400, "{\"success\":false}");
        }
    }

    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        JSONObject release = releases.get(String.valueOf(query.get("app")));
        try {
            send(exchange, 200, release == null ? new JSONObject() : new JSONObject().put("version", release.toString()));
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    private void manageUser(HttpExchange exchange) throws IOException {
        if (!appToken.equals(exchange.getRequestHeaders().getFirst("X-App-Token"))) {
            send(exchange, 403, "{\"status\":\"forbidden\"}");
            return;
        }
        try {
            JSONObject body = new JSONObject(readBody(exchange));
            Map<String, String> registration = new HashMap<>();
            registration.put("app_name", body.getString("app_name"));
            registration.put("iduser", body.getString("iduser"));
            registration.put("token", body.getString("token"));
            registrations.add(registration);
            send(exchange, 200, "{\"status\":\"success\"}");
        } catch (JSONException e) {
            send(exchange, 400, "{\"status\":\"invalid\"}");
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
