/*
 * Tests the arrival flow end to end against the stub server's seeded notes. Syncs store the notes
 * and arm geofences, and a move of the stub device into a fence must lead to one notification and
 * a delivered proof. A refused token must leave the proof pending.
 */
package gr.lorranex.proof;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import stubs.ShadowLocationServices;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArrivalTest extends AppHarness {
    /** A signed-in user who claimed the three seeded notes, with location allowed all the time. */
    private void signInWithThreeNotes() throws Exception {
        // All-the-time location is needed, or the sync stops before any geofence is registered.
        grantLocation(true);
        StubServer.User user = server.addUser("Μαρία", "maria@example.com", "secret123");
        server.notes.values().forEach(note -> note.owner = user);
        signIn(launch(), "maria@example.com");
        // Sign-in starts two syncs, and both are awaited before the geofence state is checked.
        waitForSyncs(2);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void syncStoresAndArmsDeliveriesAndRegistersOnlyOnChangeOrBoot() throws Exception {
        signInWithThreeNotes();
        assertEquals(3, new JSONArray(prefs.getString("notes_json", "")).length());
        // Geofences are kept per PendingIntent, and the one from geofencePendingIntent holds one
        // fence for each of the three notes.
        assertEquals(3, ShadowLocationServices.geofences.get(DeliverySyncReceiver.geofencePendingIntent(app)).size());
        assertEquals("Synced deliveries, but Android did not provide a current location yet.", prefs.getString(DeliverySyncReceiver.KEY_LAST_SYNC_STATUS, ""));
        int registrations = ShadowLocationServices.registrations;
        app.sendBroadcast(new Intent(app, DeliverySyncReceiver.class));
        waitForSyncs(3);
        // A later sync with the same notes registers nothing new.
        assertEquals(registrations, ShadowLocationServices.registrations);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, DeliverySyncReceiver.class));
        waitForSyncs(4);
        // A boot broadcast registers the fences once more even though the notes are unchanged.
        assertEquals(registrations + 1, ShadowLocationServices.registrations);
    }

    @Test
    public void syncWaitsForBackgroundLocation() throws Exception {
        grantLocation(false);
        signIn(launch(), "maria@example.com");
        // With foreground location only, the sync ends on this status and arms nothing.
        waitUntil(() -> "Waiting for Always location permission.".equals(prefs.getString(DeliverySyncReceiver.KEY_LAST_SYNC_STATUS, "")));
        assertTrue(ShadowLocationServices.geofences.isEmpty());
    }

    @Test
    public void syncEventsReachTheDeviceLogWithTheUser() throws Exception {
        grantLocation(true);
        signIn(launch(), "maria@example.com");
        waitForSyncs(1);
        // Sync events reach the server's device log tagged with the signed-in email.
        assertTrue(server.deviceLog.stream().anyMatch(e -> e.optString("event").equals("sync_start") && e.optString("user").equals("maria@example.com")));
        assertTrue(server.deviceLog.stream().anyMatch(e -> e.optString("event").equals("sync_ok") && e.optString("user").equals("maria@example.com")));
    }

    @Test
    public void arrivingNotifiesOnceAndProvesTheArrival() throws Exception {
        signInWithThreeNotes();
        // This point lies inside note-acropolis's fence, as the wait below shows.
        ShadowLocationServices.moveTo(app, 37.9716, 23.7258);
        waitUntil(() -> server.notes.get("note-acropolis").delivered);
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Στην Ακρόπολη", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent carries the note id to MainActivity.
        assertEquals("note-acropolis", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("noteId"));
        // The proof is removed only after the server has accepted it.
        waitUntil(() -> !prefs.contains("arrival_pending_note-acropolis"));
        // Leaving and entering again fires a new arrival, which the delivered_locally flag turns
        // away, so the count stays at one.
        ShadowLocationServices.moveTo(app, 37.9, 23.6);
        ShadowLocationServices.moveTo(app, 37.9716, 23.7258);
        settle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void aSyncWhileAlreadyInsideNotifiesOnceThoughBothArrivalPathsFire() throws Exception {
        // The device is already inside note-lycabettus's fence before sign-in, so both the first
        // sync's already-inside check and the geofence report the arrival.
        ShadowLocationServices.moveTo(app, 37.9820, 23.7438);
        signInWithThreeNotes();
        waitUntil(() -> server.notes.get("note-lycabettus").delivered);
        // "inside_hit" shows the already-inside path ran, yet only one notification exists.
        waitUntil(() -> server.deviceLog.stream().anyMatch(e -> e.optString("event").equals("inside_hit")));
        assertEquals(1, notifications().size());
        assertEquals("Στον Λυκαβηττό", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRefusedTokenKeepsTheProofPendingAndStopsRetrying() throws Exception {
        signInWithThreeNotes();
        // With its tokens forgotten, the server refuses the app's token, so delivery posts get a
        // 401.
        server.tokens.clear();
        ShadowLocationServices.moveTo(app, 37.9756, 23.7349);
        waitUntil(() -> notifications().size() == 1);
        waitUntil(() -> {
            try {
                // The newest job in the unique delivery queue must end as SUCCEEDED, meaning the
                // worker does not keep retrying the refused proof.
                List<WorkInfo> queue = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notr-delivery-queue").get();
                return queue.get(queue.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        // The proof stays pending and the note stays undelivered.
        assertTrue(prefs.contains("arrival_pending_note-syntagma"));
        assertFalse(server.notes.get("note-syntagma").delivered);
    }
}
