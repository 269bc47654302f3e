/*
 * Stand-in for the Stratus object store and the accounts (OAuth token) server, which can't be had
 * here. One HTTPS server on localhost, with a self-signed certificate it makes with the JDK's
 * keytool when its keystore is missing; the keystore also serves the client as its trust store.
 * - POST /oauth/v2/token: a refresh-token grant with client_id, client_secret and refresh_token
 *   gets a fresh random access token; anything else gets 400.
 * - /api/storage/v1/b/{bucket} (PUT, HEAD, DELETE) and /api/storage/v1/b/{bucket}/k/{key} (PUT,
 *   GET, DELETE): buckets and objects held in memory; 409 for a bucket that exists, 404 for a
 *   missing bucket or object, 401 without a token issued here.
 */
package stratus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StratusStandIn {

    public static final String STORE_PASSWORD = "changeit";

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, byte[]>> BUCKETS = new ConcurrentHashMap<>();

    /**
     * Starts the server on localhost; port 0 takes a free one (see getAddress().getPort()).
     */
    public static HttpsServer start(int port, String keystorePath) throws Exception {
        if (!Files.exists(Paths.get(keystorePath))) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystorePath, "-storepass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/oauth/v2/token", StratusStandIn::token);
        server.createContext("/api/storage/v1/b/", StratusStandIn::storage);
        server.start();
        return server;
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && !nameValue[1].isEmpty()) {
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        if ("POST".equals(exchange.getRequestMethod()) && "refresh_token".equals(form.get("grant_type"))
                && form.containsKey("client_id") && form.containsKey("client_secret") && form.containsKey("refresh_token")) {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        } else {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
        }
    }

    private static void storage(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !TOKENS.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/api/storage/v1/b/".length()).split("/k/", 2);
        String method = exchange.getRequestMethod();
        Map<String, byte[]> bucket = BUCKETS.get(path[0]);
        if (path.length == 1 && "PUT".equals(method)) {
            send(exchange, BUCKETS.putIfAbsent(path[0], new ConcurrentHashMap<>()) == null ? 200 : 409, "");
        } else if (bucket == null) {
            send(exchange, 404, "{\"error\":\"bucket not found\"}");
        } else if (path.length == 1) {
            if ("DELETE".equals(method)) {
                BUCKETS.remove(path[0]);
            }
            send(exchange, 200, "");
        } else if ("PUT".equals(method)) {
            bucket.put(path[1], exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "");
        } else if (!bucket.containsKey(path[1])) {
            send(exchange, 404, "{\"error\":\"object not found\"}");
        } else if ("DELETE".equals(method)) {
            bucket.remove(path[1]);
            send(exchange, 200, "");
        } else {
            byte[] data = bucket.get(path[1]);
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Runs as its own process: arguments are the port and the keystore path.
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stratus stand-in listening on https://localhost:" + args[0]);
    }
}
