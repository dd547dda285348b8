// Stands in for the app's config server (api/queryConfigByKey, api/getPolicyInfo) on loopback, JDK only.
// Its answers come from configserver/config.json on the class path: one entry per line,
// "<endpoint>?<form fields in the order the app sends them>": <reply JSON>. A key without an entry
// gets {"code":404}; any other path gets HTTP 404. Run alone: java -cp <classes> configserver.ConfigServer
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {
    private static final Pattern ENTRY = Pattern.compile("^\\s*\"([^\"]+)\"\\s*:\\s*(\\{.*})\\s*,?\\s*$");
    private final HttpServer server;
    private final Map<String, String> replies = new HashMap<>();

    private ConfigServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ConfigServer.class.getClassLoader().getResourceAsStream("configserver/config.json"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = ENTRY.matcher(line);
                if (m.matches()) replies.put(m.group(1), m.group(2));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/queryConfigByKey", ex -> answer(ex, "key"));
        server.createContext("/api/getPolicyInfo", ex -> answer(ex, "umengid", "channelId"));
        server.start();
    }

    public static ConfigServer start(int port) {
        try {
            return new ConfigServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("config server cannot start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex, String... fields) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        StringBuilder key = new StringBuilder(ex.getHttpContext().getPath().substring(1));
        for (int i = 0; i < fields.length; i++) {
            key.append(i == 0 ? '?' : '&').append(fields[i]).append('=').append(form.get(fields[i]));
        }
        String reply = replies.getOrDefault(key.toString(), "{\"code\":404,\"msg\":\"no data for this key\"}");
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        start(18765);
        System.out.println("config server on http://127.0.0.1:18765/");
    }
}
