/*
 * Sends app events as JSON POSTs to the server's device-log endpoint. The public overloads read
 * the current token on the caller's thread and queue the request on one shared single-thread
 * executor. Entries therefore go out one at a time in submission order, and callers never wait on
 * the network.
 */
package gr.lorranex.proof;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class DeviceLogger {
  private static final String SERVER_URL = DeliverySyncReceiver.SERVER_URL;
  /**
   * Its queue is unbounded, so events logged while offline each wait out the timeouts in turn.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  static void log(Context context, String event, String status) {
    log(context, event, status, null);
  }

  /**
   * A null status is sent as an empty string, and the Authorization header is set only when a
   * token exists. Any failure is swallowed, and the response code is read only so the request
   * completes.
   */
  private static void sendLog(String event, String status, JSONObject details, String token) {
    HttpURLConnection connection = null;
    try {
      JSONObject body = new JSONObject()
          .put("event", event)
          .put("status", status == null ? "" : status)
          .put("device", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE)
          .put("appVersion", BuildConfig.VERSION_NAME);
      if (details != null) body.put("details", details);
      connection = (HttpURLConnection) new URL(SERVER_URL + "/api/mobile/device-log").openConnection();
      connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      connection.getResponseCode();
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Hands the event to the executor, with the signed-in token (empty when signed out).
   */
  static void log(Context context, String event, String status, JSONObject details) {
    // The token is captured now, so an event queued before a logout is still sent with the old
    // token.
    String token = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE).getString("api_token", "");
    EXECUTOR.execute(() -> sendLog(event, status, details, token));
  }
}
