/*
 * Stand-in for the newspaper server (https://api.example/newspaper/ws/), which can't be had here.
 * It answers the app's two requests from a JSON data file that it reads anew for each request:
 * getAllNewspapers.php gives the countries and the posted country's newspapers, getParameters.php
 * the ad parameters. It speaks only https, with its own certificate for api.example (server.p12
 * beside it). The app reaches it with its url unchanged: the JVM's https.proxyHost and
 * https.proxyPort point at this server's tunnel, which passes each CONNECT on to it, and the JVM's
 * https connections trust its certificate.
 */
package newspaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NewspaperServer {

    private static final String KEY_STORE = "stubs/newspaperserver/server.p12";
    private static final char[] KEY_STORE_PASSWORD = "newspaperserver".toCharArray();

    private final HttpsServer mServer;
    private final ServerSocket mTunnel;
    private final SSLContext mSslContext;
    private final Path mDataFile;

    /**
     * The tunnel listens on the loopback address; port 0 takes a free port.
     */
    public NewspaperServer(int port, Path dataFile) throws IOException, GeneralSecurityException {
        mDataFile = dataFile;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, KEY_STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keyStore);
        mSslContext = SSLContext.getInstance("TLS", "SunJSSE");
        mSslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mServer.createContext("/newspaper/ws/", this::handle);
        mTunnel = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    public int start() {
        mServer.start();
        Thread tunnel = new Thread(() -> {
            while (!mTunnel.isClosed()) {
                try {
                    Socket client = mTunnel.accept();
                    new Thread(() -> tunnel(client)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        tunnel.setDaemon(true);
        tunnel.start();
        return mTunnel.getLocalPort();
    }

    public void stop() {
        try {
            mTunnel.close();
        } catch (IOException e) {
            // already closed
        }
        mServer.stop(0);
    }

    /**
     * Points this JVM's https connections at the server's tunnel, trusting its certificate.
     */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", mTunnel.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(mSslContext.getSocketFactory());
    }

    /**
     * Takes a proxy request: a CONNECT is joined to the https server, anything else refused.
     */
    private void tunnel(Socket client) {
        try (Socket in = client) {
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                int b = in.getInputStream().read();
                if (b == -1) {
                    return;
                }
                head += (char) b;
            }
            if (!head.startsWith("CONNECT ")) {
                in.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
                in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> copy(server, in));
                back.start();
                copy(in, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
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
