/*
 * A Runnable that sends one POST with a JSON body and a bearer token. A non-2xx answer or any
 * exception is only logged, so run never throws.
 */
package support;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts one JSON body to the app's server with the connection token; a failure is only logged. */
public final class PushTask implements Runnable {

    public final String url;

    public final String token;

    public final String body;

    public PushTask(String url, String token, String body) {
        this.url = url;
        this.token = token;
        this.body = body;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP fails the cast, and the catch below logs it.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // The stream is closed before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class, e.g. 204 / 100 = 2 passes and 404 / 100 = 4
            // is logged; -1, for an unreadable answer, gives 0 and is logged.
            if (code / 100 != 2) {
                Log.w("PushTask", "push answered " + code);
            }
        } catch (Exception e) {
            Log.w("PushTask", "push failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
