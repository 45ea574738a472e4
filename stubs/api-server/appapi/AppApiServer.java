/*
 * Stand-in for the app's API server at app-api.example, which is outside the project and can't
 * be had here. It serves HTTPS on 127.0.0.1:443 with the key store that build.sh makes (the one
 * that javax.net.ssl.trustStore names), for the two calls the app makes:
 *   GET  /api/v2/App/CheckVersion?v=&t=  answers {"version":latest,"mustBeUpdated":v < lowest}
 *   POST /api/v1/devicetoken             keeps each device's token, newToken replacing
 *                                        expiredToken, and answers {"status":0}
 */
package appapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AppApiServer {

    private final HttpsServer server;
    private final int latest;
    private final int lowest;
    /** Each device's current token, with its device type. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Starts serving: latest is the version it offers, lowest the oldest one it still supports. */
    public AppApiServer(int latest, int lowest) throws Exception {
        this.latest = latest;
        this.lowest = lowest;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v2/App/CheckVersion", this::checkVersion);
        server.createContext("/api/v1/devicetoken", this::deviceToken);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> tokens() {
        return tokens;
    }

    private void checkVersion(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int version;
        try {
            version = Integer.parseInt(query.replaceAll("(^|.*&)v=([^&]*).*", "$2"));
        } catch (RuntimeException e) {
            reply(exchange, 400, error(1, "v is not a version number"));
            return;
        }
        reply(exchange, 200, "{\"version\":\"" + latest + "\",\"mustBeUpdated\":" + (version < lowest) + "}");
    }

    private void deviceToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error(1, "POST only"));
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String newToken = body.optString("newToken");
            if (newToken.isEmpty()) {
                reply(exchange, 200, error(2, "newToken is empty"));
                return;
            }
            tokens.remove(body.optString("expiredToken"));
            tokens.put(newToken, body.optString("deviceType"));
            reply(exchange, 200, "{\"status\":0}");
        } catch (JSONException e) {
            reply(exchange, 400, error(3, "body is not JSON"));
        }
    }

    private static String error(int errorNo, String message) {
        return "{\"status\":" + errorNo + ",\"errorNo\":" + errorNo + ",\"message\":\"" + message + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
