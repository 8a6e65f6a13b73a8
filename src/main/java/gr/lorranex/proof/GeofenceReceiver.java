/*
 * Records an arrival at a note and proves it to the server. onReceive takes note ids from one of
 * two sources: the SIMULATE_UNLOCK extras, or the triggering geofences of an ENTER or DWELL event.
 * For each id not yet marked "delivered_locally_<id>", it stores a JSON proof with the location
 * and time, shows the note through showNote and logs the arrival. When at least one id was new,
 * retryPending posts the stored proofs through post on a background thread, and any proof still
 * left afterwards is handed to BackgroundDeliveryWorker. All state lives in the "note_proof"
 * preferences, where the sign-in token, note titles, messages and delivery URLs are read by key.
 */
package gr.lorranex.proof;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Receives arrivals: geofence ENTER or DWELL events from Play services and the SIMULATE_UNLOCK
 * broadcast of the already-inside check. Each note is notified once and its proof of arrival is
 * kept as "arrival_pending_<id>" until the server accepts it.
 */
public class GeofenceReceiver extends BroadcastReceiver {
  static final String ACTION_SIMULATE_UNLOCK = "gr.lorranex.proof.SIMULATE_UNLOCK";
  private static final String CHANNEL = "arrivals";
  /**
   * One thread runs every background retry this receiver starts, so those retries run one after
   * another rather than side by side.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  @Override public void onReceive(Context context, Intent intent) {
    List<String> ids = new ArrayList<>();
    Location location;
    if (ACTION_SIMULATE_UNLOCK.equals(intent.getAction())) {
      ids.add(intent.getStringExtra("request_id"));
      location = intent.getParcelableExtra("location");
    } else {
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      // fromIntent gives null for an intent that carries no geofencing event, and such an intent
      // is dropped here.
      if (event == null) return;
      if (event.hasError()) { DeviceLogger.log(context, "geofence_error", GeofenceStatusCodes.getStatusCodeString(event.getErrorCode())); return; }
      int transition = event.getGeofenceTransition();
      // EXIT and any other transition prove nothing, so handling ends here.
      if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL) return;
      // One event can trigger several fences at once, and each request id is a note id that is
      // handled in turn below.
      for (Geofence geofence : event.getTriggeringGeofences()) ids.add(geofence.getRequestId());
      location = event.getTriggeringLocation();
    }
    SharedPreferences prefs = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE);
    boolean arrived = false;
    for (String id : ids) {
      // This flag makes each note notify only once: a geofence ENTER and the SIMULATE_UNLOCK
      // broadcast for the same note both arrive here, and the second finds the flag already set. A
      // null id, such as a broadcast without "request_id", is skipped.
      if (id == null || prefs.getBoolean("delivered_locally_" + id, false)) continue;
      JSONObject proof = new JSONObject();
      try {
        // With no location the proof holds only arrivedAt. A location without accuracy leaves the
        // accuracy key out, since putting null into a JSONObject removes the key.
        if (location != null) proof.put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
        proof.put("arrivedAt", Instant.now().toString());
      } catch (Exception ignored) { }
      // The flag and the proof are written in one edit before the notification, so an event read
      // right after already sees both. The proof stays under "arrival_pending_<id>" until
      // retryPending gets a 2xx answer for it.
      prefs.edit().putBoolean("delivered_locally_" + id, true).putString("arrival_pending_" + id, proof.toString()).apply();
      showNote(context, id, prefs.getString("note_title_" + id, "Note unlocked"), prefs.getString("note_message_" + id, "You reached a note."));
      DeviceLogger.log(context, "arrival", "Arrived at " + id + ".");
      arrived = true;
    }
    // When no id was new there is nothing to send from here; earlier proofs are left to the
    // worker.
    if (!arrived) return;
    Context app = context.getApplicationContext();
    // goAsync keeps the broadcast alive past onReceive until finish, which the finally block calls
    // even if a retry throws.
    PendingResult result = goAsync();
    EXECUTOR.execute(() -> {
      try {
        retryPending(app);
        // A proof still present at this point was refused, failed on the network or met a 401, so
        // the worker is queued to try again later. The return value of retryPending is not used
        // here.
        if (prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith("arrival_pending_"))) BackgroundDeliveryWorker.enqueueArrivals(app);
      } finally { result.finish(); }
    });
  }

  /** One notification for the note; its tap opens MainActivity with the extra "noteId". */
  static void showNote(Context context, String noteId, String title, String text) {
    // Notification channels exist only from API 26, and creating a channel that already exists
    // leaves it in place, so this runs on every call.
    if (Build.VERSION.SDK_INT >= 26) {
      context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Αφίξεις", NotificationManager.IMPORTANCE_HIGH));
    }
    Intent open = new Intent(context, MainActivity.class).putExtra("noteId", noteId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The same number serves as both notification id and request code, so a later notification for
    // a note replaces its earlier one and FLAG_UPDATE_CURRENT refreshes the stored tap intent.
    // String.valueOf turns a null note id, which a push without "noteId" gives, into "null"
    // instead of throwing.
    int id = String.valueOf(noteId).hashCode();
    PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_map)
        .setContentTitle(title).setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(tap).build());
  }

  /**
   * Posts each pending proof to its note's delivery URL with the signed-in token. A 2xx answer
   * removes the entry; other answers and network errors leave it for the next run. A 401 stops at
   * once and returns 401; otherwise 0 is returned.
   */
  static int retryPending(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE);
    String token = prefs.getString("api_token", "");
    // Without a token nothing is sent and every proof stays pending.
    if (token.isEmpty()) return 0;
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      if (!entry.getKey().startsWith("arrival_pending_")) continue;
      String id = entry.getKey().substring("arrival_pending_".length());
      // A stored per-note delivery URL takes precedence. Otherwise the default path is built, e.g.
      // id "note-acropolis" gives SERVER_URL + "/api/mobile/notes/note-acropolis/delivered".
      String url = prefs.getString("note_delivery_url_" + id, DeliverySyncReceiver.SERVER_URL + "/api/mobile/notes/" + id + "/delivered");
      try {
        // The stored value is the proof JSON written by onReceive, and it is sent unchanged as the
        // body.
        int code = post(url, String.valueOf(entry.getValue()), token);
        // A 401 means the token itself is refused, so the loop stops and this proof and all the
        // rest stay pending.
        if (code == 401) return 401;
        if (code >= 200 && code < 300) prefs.edit().remove(entry.getKey()).apply();
        else DeviceLogger.log(context, "arrival_refused", "HTTP " + code + " for " + id + ".");
      } catch (Exception error) {
        // A network error keeps this proof for the next run, and the loop moves on to the next
        // one.
        DeviceLogger.log(context, "arrival_send_failed", error.getMessage());
      }
    }
    return 0;
  }

  /** Posts a JSON body with the token as Bearer and answers the HTTP code. */
  static int post(String url, String body, String token) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Connecting and reading each wait at most 8 seconds.
      connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      // The body is written and its stream closed before getResponseCode, which completes the
      // request and reads the status.
      try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }
}
