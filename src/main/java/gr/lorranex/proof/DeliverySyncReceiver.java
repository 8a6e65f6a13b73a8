/*
 * Keeps the device's geofences in step with the server's list of active deliveries. A broadcast
 * reschedules periodic work and queues a sync through BackgroundDeliveryWorker. syncAndArm then
 * checks permission and token, downloads deliveries, sorts them by distance from the best location
 * found and keeps at most 99. It stores them in the note_proof preferences and re-registers
 * geofences when their fingerprint changed or a restore is pending. It then sends a simulated
 * unlock to GeofenceReceiver for each undelivered note the device is already inside, re-reading
 * api_token between slow steps so that a logout or account switch abandons the run.
 */
package gr.lorranex.proof;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliverySyncReceiver extends BroadcastReceiver {
  static final String SERVER_URL = "https://deliveries-server.example";
  static final String ACTION_SYNC = "gr.lorranex.proof.SYNC_DELIVERIES";
  static final String ACTION_BOOT = Intent.ACTION_BOOT_COMPLETED;
  /**
   * Both keys are written by rememberStatus and by a successful sync, so they always describe the
   * latest outcome, whether success, waiting or failure.
   */
  static final String KEY_LAST_SYNC = "last_sync";
  static final String KEY_LAST_SYNC_STATUS = "last_sync_status";
  private static final long SYNC_INTERVAL_MS = 30L * 60L * 1000L;

  /**
   * On boot it flags a geofence restore, because registered geofences do not survive a reboot and
   * an unchanged fingerprint would otherwise skip re-registration. Any intent, a null one
   * included, then reschedules and queues an immediate sync.
   */
  @Override public void onReceive(Context context, Intent intent) {
    if (intent != null && ACTION_BOOT.equals(intent.getAction())) {
      context.getSharedPreferences("note_proof", Context.MODE_PRIVATE).edit().putBoolean("geofences_need_restore", true).apply();
    }
    schedule(context);
    BackgroundDeliveryWorker.enqueueSync(context);
  }

  /**
   * The alarm is cancelled by matching syncPendingIntent (request code 43, this class,
   * ACTION_SYNC), so it must be built identically here; recurring runs are left to ensurePeriodic.
   */
  static void schedule(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) alarmManager.cancel(syncPendingIntent(context));
    BackgroundDeliveryWorker.ensurePeriodic(context);
  }

  /**
   * Returns false only when an exception escapes the network, geofence or JSON steps. Missing
   * permission, no token, and a token that changes mid-run all return true.
   */
  static boolean syncAndArm(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE);
    if (!hasRequiredLocation(context)) {
      rememberStatus(context, "Waiting for Always location permission.");
      return true;
    }
    String token = prefs.getString("api_token", "");
    if (token.isEmpty()) {
      rememberStatus(context, "Waiting for login.");
      return true;
    }
    try {
      DeviceLogger.log(context, "sync_start", "Fetching active deliveries.");
      // A 401 reply, a non-2xx code or bad JSON throws here and ends in the catch below with its
      // message as status.
      List<DeliveryNote> notes = fetchActiveNotes(token);
      // Stop quietly if the user logged out or switched accounts meanwhile.
      if (!token.equals(prefs.getString("api_token", ""))) return true;
      Location currentLocation = bestAvailableLocation(context);
      if (!token.equals(prefs.getString("api_token", ""))) return true;
      // Nearest deliveries come first, so the cut below keeps the closest ones: with 120 notes the
      // 21 farthest are dropped. Without a location the server's order decides what is kept.
      if (currentLocation != null) notes.sort((first, second) -> Float.compare(currentLocation.distanceTo(asLocation(first)), currentLocation.distanceTo(asLocation(second))));
      if (notes.size() > 99) notes = new ArrayList<>(notes.subList(0, 99));
      persistNotes(prefs, notes);
      // Geofences are only re-registered when the set of deliveries changed or a restore is pending.
      String fingerprint = "";
      // Order matters: a note with id a at 1.5, 2.0, radius 150 and no expiry adds
      // "a:1.5:2.0:150:;". Because the list is sorted by distance, moving enough to reorder notes
      // also changes the fingerprint and re-registers them.
      for (DeliveryNote note : notes) fingerprint += note.id + ":" + note.latitude + ":" + note.longitude + ":" + note.radiusMeters + ":" + note.expiresAt + ";";
      if (prefs.getBoolean("geofences_need_restore", false) || !fingerprint.equals(prefs.getString("geofence_fingerprint", ""))) {
        replaceGeofences(context, notes);
        // If the token changed while geofences were being added, the fingerprint is not saved, so
        // the next sync registers them again.
        if (!token.equals(prefs.getString("api_token", ""))) return true;
        // The restore flag and fingerprint are stored only after addGeofences returned; if it
        // throws, both stay stale and the next sync retries.
        prefs.edit().putString("geofence_fingerprint", fingerprint).putBoolean("geofences_need_restore", false).apply();
      }
      prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).putString(KEY_LAST_SYNC_STATUS, "Synced and armed " + notes.size() + " deliveries.").putBoolean("armed", !notes.isEmpty()).putInt("armed_count", notes.size()).apply();
      // Runs on every sync, not only after re-registration. Its "no current location" status
      // replaces the one above.
      notifyAlreadyInsideDeliveries(context, prefs, notes, currentLocation);
      DeviceLogger.log(context, "sync_ok", "Synced and armed " + notes.size() + " deliveries.", new JSONObject().put("deliveryCount", notes.size()));
      return true;
    } catch (Exception error) {
      rememberStatus(context, "Sync failed: " + error.getMessage());
      DeviceLogger.log(context, "sync_failed", error.getMessage());
      return false;
    }
  }

  /**
   * Carries only latitude and longitude and is rebuilt on every comparison during the sort.
   */
  private static Location asLocation(DeliveryNote note) {
    Location location = new Location("note");
    location.setLatitude(note.latitude);
    location.setLongitude(note.longitude);
    return location;
  }

  /**
   * 401 throws "Login required.", 204 yields an empty list and other non-2xx codes throw "HTTP
   * <code>". A body without a deliveries array also gives an empty list.
   */
  static List<DeliveryNote> fetchActiveNotes(String token) throws Exception {
    URL url = new URL(SERVER_URL + "/api/mobile/active-deliveries");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Authorization", "Bearer " + token);
    int code = connection.getResponseCode(); if (code == 401) { connection.disconnect(); throw new Exception("Login required."); }
    if (code == 204) { connection.disconnect(); return new ArrayList<>(); }
    if (code < 200 || code >= 300) { connection.disconnect(); throw new Exception("HTTP " + code); }
    StringBuilder body = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      String line; while ((line = reader.readLine()) != null) body.append(line);
    } finally { connection.disconnect(); }
    JSONArray items = new JSONObject(body.toString()).optJSONArray("deliveries"); List<DeliveryNote> notes = new ArrayList<>(); if (items == null) return notes;
    for (int i = 0; i < items.length(); i++) {
      // The id falls back from noteId to id to the item's index, so a third item lacking both
      // becomes note-2. The same value fills both id fields.
      JSONObject item = items.getJSONObject(i); String noteId = item.optString("noteId", item.optString("id", "note-" + i));
      // Missing coordinates come back from optDouble as NaN. The delivery URL is always built from
      // the server address and note id, never read from the item.
      notes.add(new DeliveryNote(noteId, noteId, item.optDouble("latitude"), item.optDouble("longitude"), item.optInt("radiusMeters", 150), item.optString("notificationTitle", "Note unlocked"), item.optString("notificationBody", "You reached a note."), item.optString("messageUrl", SERVER_URL + "/messages/" + noteId), SERVER_URL + "/api/mobile/notes/" + noteId + "/delivered", item.optString("expiresAt", "")));
    }
    return notes;
  }

  /**
   * Writes the list as a JSON array under notes_json plus per-note keys suffixed by id.
   * Coordinates and radius are not saved, and keys of notes no longer listed are left in place.
   */
  static void persistNotes(SharedPreferences prefs, List<DeliveryNote> notes) {
    JSONArray array = new JSONArray(); SharedPreferences.Editor editor = prefs.edit();
    for (DeliveryNote note : notes) {
      JSONObject item = new JSONObject(); try { item.put("id", note.id); item.put("noteId", note.noteId); item.put("title", note.title); item.put("message", note.message); item.put("messageUrl", note.messageUrl); item.put("deliveryUrl", note.deliveryUrl); item.put("expiresAt", note.expiresAt); array.put(item); } catch (Exception ignored) {}
      editor.putString("note_title_" + note.id, note.title); editor.putString("note_message_" + note.id, note.message); editor.putString("note_url_" + note.id, note.messageUrl); editor.putString("note_delivery_url_" + note.id, note.deliveryUrl);
    }
    editor.putString("notes_json", array.toString()).apply();
  }

  private static void replaceGeofences(Context context, List<DeliveryNote> notes) throws Exception {
    GeofencingClient client = LocationServices.getGeofencingClient(context); PendingIntent pendingIntent = geofencePendingIntent(context);
    // Removes every geofence registered under the shared PendingIntent; a failure or timeout here
    // is ignored so that adding still proceeds.
    try { Tasks.await(client.removeGeofences(pendingIntent), 8, TimeUnit.SECONDS); } catch (Exception ignored) {}
    // With no deliveries it returns after the removal, leaving nothing armed.
    if (notes.isEmpty()) { DeviceLogger.log(context, "geofence_empty", "No active deliveries to arm."); return; }
    List<Geofence> geofences = new ArrayList<>();
    for (DeliveryNote note : notes) {
      // expiresAt must be an ISO-8601 instant; one ten minutes ahead gives 600000 ms, and a past
      // one is clamped to 1 ms. An unparseable value throws and fails the whole sync.
      long expiry = note.expiresAt == null || note.expiresAt.isEmpty() ? Geofence.NEVER_EXPIRE : Math.max(1L, Instant.parse(note.expiresAt).toEpochMilli() - System.currentTimeMillis());
      geofences.add(new Geofence.Builder().setRequestId(note.id).setCircularRegion(note.latitude, note.longitude, note.radiusMeters).setExpirationDuration(expiry).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(30000).build());
    }
    // INITIAL_TRIGGER_ENTER makes the system report fences the device is already inside when they
    // are added. ENTER fires on crossing, and DWELL after 30 s of loitering.
    GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build();
    // A timeout after 12 s throws TimeoutException out to syncAndArm's catch.
    Tasks.await(client.addGeofences(request, pendingIntent), 12, TimeUnit.SECONDS);
    DeviceLogger.log(context, "geofence_add_ok", "Armed " + notes.size() + " geofences.");
  }

  private static void notifyAlreadyInsideDeliveries(Context context, SharedPreferences prefs, List<DeliveryNote> notes, Location location) {
    if (notes.isEmpty() || !hasRequiredLocation(context)) return;
    if (!ArrivalLocation.isUsable(location)) {
      rememberStatus(context, "Synced deliveries, but Android did not provide a current location yet.");
      DeviceLogger.log(context, "current_location_null", "Android did not provide current or last-known location.");
      return;
    }
    try { DeviceLogger.log(context, "current_location_ok", "Location available for inside-range check.", new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null)); } catch (Exception ignored) { DeviceLogger.log(context, "current_location_ok", "Location available for inside-range check."); }
    for (DeliveryNote note : notes) {
      // Notes already flagged delivered on this device are skipped, so repeated syncs do not
      // unlock them again.
      if (prefs.getBoolean("delivered_locally_" + note.id, false)) continue;
      float[] distanceResults = new float[1];
      Location.distanceBetween(location.getLatitude(), location.getLongitude(), note.latitude, note.longitude, distanceResults);
      // Inclusive test: 120 m from a note with radius 150 sends an unlock, and exactly 150 m does
      // too.
      if (distanceResults[0] <= note.radiusMeters) {
        try { DeviceLogger.log(context, "inside_hit", "Already inside note range; sending unlock.", new JSONObject().put("noteId", note.noteId).put("distanceMeters", distanceResults[0]).put("radiusMeters", note.radiusMeters)); } catch (Exception ignored) { DeviceLogger.log(context, "inside_hit", "Already inside note range; sending unlock."); }
        context.sendBroadcast(arrivalIntent(context, note.id, location));
      }
    }
  }

  static Intent arrivalIntent(Context context, String requestId, Location location) {
    // The extra is a copy of the fix, and request_id matches the geofence request id, which is the
    // note id.
    return new Intent(context, GeofenceReceiver.class).setAction(GeofenceReceiver.ACTION_SIMULATE_UNLOCK).putExtra("request_id", requestId).putExtra("location", new Location(location));
  }

  /**
   * A fresh fix is preferred; the last known fix is used only when none arrives.
   */
  static Location bestAvailableLocation(Context context) {
    Location current = currentLocation(context);
    if (current != null) return current;
    return bestLastKnownLocation(context);
  }

  @SuppressWarnings("MissingPermission")
  private static Location currentLocation(Context context) {
    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
    CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
    // Waits up to 12 s at balanced power. A failure or timeout returns null, and the finally block
    // cancels any request still pending.
    try { return Tasks.await(client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource.getToken()), 12, TimeUnit.SECONDS); }
    catch (Exception ignored) { return null; } finally { cancellationTokenSource.cancel(); }
  }

  @SuppressWarnings("MissingPermission")
  private static Location bestLastKnownLocation(Context context) {
    try {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null) return null;
      Location best = null;
      for (String provider : locationManager.getProviders(true)) {
        Location last = locationManager.getLastKnownLocation(provider);
        if (last == null) continue;
        if (best == null) { best = last; continue; }
        // A newer fix replaces the best, and so does one that has an accuracy when the best lacks
        // one or is less accurate; thus a newer coarse fix can displace an older precise one.
        if (last.getTime() > best.getTime() || (last.hasAccuracy() && (!best.hasAccuracy() || last.getAccuracy() < best.getAccuracy()))) best = last;
      }
      return best;
    } catch (SecurityException ignored) { return null; }
  }

  static PendingIntent geofencePendingIntent(Context context) {
    // Request code 42 identifies this PendingIntent for both removal and adding. It is mutable
    // because the geofencing service fills in event data.
    return PendingIntent.getBroadcast(context, 42, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }

  private static PendingIntent syncPendingIntent(Context context) {
    return PendingIntent.getBroadcast(context, 43, new Intent(context, DeliverySyncReceiver.class).setAction(ACTION_SYNC), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static boolean hasRequiredLocation(Context context) {
    boolean foreground = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // Android 10 and later also need background location; older versions need only fine location.
    boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    return foreground && background;
  }

  private static void rememberStatus(Context context, String status) {
    SharedPreferences prefs = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE);
    // The timestamp is updated along with every status, so last_sync records attempts, not only
    // successful ones.
    prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).putString(KEY_LAST_SYNC_STATUS, status).apply();
  }
}
