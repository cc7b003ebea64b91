// Stand-in for the vendor's gateway and for Axiom's ingest API (servers that can't be had here).
// Run: java stubs/gateway/gateway/GatewayStub.java CONFIG PORT RECORD
// CONFIG is a properties file, read again on every request:
//   apiKeys            comma-separated api keys it accepts; any other gets 401
//   holdoutUsers       comma-separated user ids that Init puts in holdout
//   applovin, levelplay, adUnitsRegistered   JSON objects returned by Init as they are
//   interstitial, rewarded                   JSON objects returned by Fetch Strategy as they are
// Every events batch and every log entry it receives is appended to RECORD and printed.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]));
        System.out.println("Gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(Path config, int port, Path record) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, config, record);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path configFile, Path record) throws IOException {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile)) {
            config.load(reader);
        }
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        // Any Authorization header is accepted here, and the reply is an empty object. Axiom's
        // ingest API rejects an invalid token and answers with counts of ingested and failed
        // events.
        if (path.startsWith("/v1/datasets/") && path.endsWith("/ingest")) {
            append(record, "ingest " + path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            respond(exchange, 200, "{}");
        } else if (!list(config, "apiKeys").contains(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
            respond(exchange, 401, "{\"error\":\"unknown api key\"}");
        } else if (path.equals("/v1/init")) {
            boolean holdout = list(config, "holdoutUsers").contains(field(body, "userId"));
            respond(exchange, 200, "{\"inHoldout\":" + holdout
                + member(config, "applovin") + member(config, "levelplay") + member(config, "adUnitsRegistered") + "}");
        } else if (path.equals("/v1/strategy")) {
            respond(exchange, 200, "{\"requestId\":\"" + field(body, "requestId") + "\""
                + member(config, "interstitial") + member(config, "rewarded") + "}");
        } else if (path.equals("/v1/events")) {
            append(record, "events " + body);
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private static List<String> list(Properties config, String key) {
        return Arrays.asList(config.getProperty(key, "").split("\\s*,\\s*"));
    }

    private static String member(Properties config, String key) {
        String json = config.getProperty(key);
        return json == null ? "" : ",\"" + key + "\":" + json;
    }

    // A string field of the request's top-level JSON object.
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static synchronized void append(Path record, String line) throws IOException {
        System.out.println(line);
        Files.writeString(record, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
