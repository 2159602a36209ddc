/*
 * Counts a start and queues a one-shot fetch; IntentService then runs onHandleIntent on its worker
 * thread, which reads the whole response body, parses it as JSON and hands the two interstitial
 * values to ServerParametersHandler in a single preferences edit.
 */
package se.welriro.server.params;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the ad parameters from the newspaper server, on each fresh start of the app, and keeps
 * them for ServerParametersHandler. On any failure the parameters stay as they were.
 */
public class ServerParametersIntentService extends IntentService {

    static final String PARAMETERS_URL = "https://api.example/newspaper/ws/getParameters.php";

    public ServerParametersIntentService() {
        super("ServerParametersIntentService");
    }

    public static void getParametersFromServer(Context context) {
        // The start is counted before the service is started, so it counts even when the fetch
        // later fails.
        ServerParametersHandler.countStart(context);
        context.startService(new Intent(context, ServerParametersIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(PARAMETERS_URL).openConnection();
            // Connecting may take up to 20 seconds and each read up to 18 seconds before a
            // SocketTimeoutException ends the attempt through the catch below.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(18000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Bytes are gathered until read returns -1 and decoded as UTF-8 only once the body
                // is complete, so a character split between 4096-byte chunks stays whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // getLong and getInt throw JSONException when a key is missing or not a number, so
            // nothing is stored unless both values parse.
            JSONObject parameters = new JSONObject(body.toString("UTF-8"));
            ServerParametersHandler.setParameters(this,
                    parameters.getLong("interstitial_interval_seconds"),
                    parameters.getInt("interstitial_wait_starts"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
