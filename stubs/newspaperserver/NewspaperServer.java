/*
 * Stand-in for the newspaper server (http://api.example/newspaper/ws/), which can't be had here.
 * It answers the app's two requests from a JSON data file that it reads anew for each request:
 * getAllNewspapers.php gives the countries and the posted country's newspapers, getParameters.php
 * the ad parameters. The app reaches it with its url unchanged: the JVM's http.proxyHost and
 * http.proxyPort point at this server, which takes the proxied request.
 */
package newspaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class NewspaperServer {

    private final HttpServer mServer;
    private final Path mDataFile;

    /**
     * Listens on the loopback address; port 0 takes a free port.
     */
    public NewspaperServer(int port, Path dataFile) throws IOException {
        mDataFile = dataFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/newspaper/ws/", this::handle);
    }

    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Points this JVM's plain http connections at the server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", mServer.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(mDataFile), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/getAllNewspapers.php")) {
                body = newspapers(data, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            } else if (path.endsWith("/getParameters.php")) {
                body = data.getJSONObject("parameters").toString();
            } else {
                status = 404;
                body = "";
            }
        } catch (JSONException e) {
            status = 500;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /**
     * The posted country's newspapers, and all countries when "countries" is true.
     */
    private static JSONObject newspapers(JSONObject data, Map<String, String> form) throws JSONException {
        JSONObject answer = new JSONObject();
        if ("true".equals(form.get("countries"))) {
            answer.put("countries", data.getJSONArray("countries"));
        }
        JSONArray all = data.getJSONArray("newspapers");
        JSONArray newspapers = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("country").equals(form.get("country"))) {
                newspapers.put(all.getJSONObject(i));
            }
        }
        answer.put("newspapers", newspapers);
        return answer;
    }
}
