/*
 * Signs a user in, waits for the failed token event that Firebase's refusal produces, then drives
 * PushMessagingService by hand. A fresh token must reach the stub server's pushTokens under the
 * user's id. A data message must then post exactly one system notification, whose title and tap
 * intent come from the message. The message must also add work to the unique
 * "notr-delivery-queue".
 */
package gr.lorranex.proof;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppHarness {
    @Test
    public void pushRegistersItsTokenAndTurnsAMessageIntoANoteAndASync() throws Exception {
        signIn(launch(), "maria@example.com");
        // Firebase refuses BuildConfig's placeholder values; the app logs it and goes on.
        waitUntil(() -> server.deviceLog.stream().anyMatch(e -> e.optString("event").equals("push_token_failed")));
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("push-token-1");
        String userId = server.users.get("maria@example.com").id;
        // Registration goes over the network to the stub server, so the test polls rather than
        // asserting at once.
        waitUntil(() -> "push-token-1".equals(server.pushTokens.get(userId)));

        // Counted before the message arrives, so that the check at the end credits only work the
        // message itself enqueued, not work left from sign-in.
        int queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notr-delivery-queue").get().size();
        Bundle data = new Bundle();
        data.putString("noteId", "note-syntagma");
        data.putString("title", "Ένα νέο μήνυμα");
        data.putString("body", "Κάποιος σου άφησε κάτι στο Σύνταγμα.");
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ένα νέο μήνυμα", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Robolectric keeps the Intent inside the PendingIntent, so this reads the note id a tap
        // would carry.
        assertEquals("note-syntagma", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("noteId"));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("notr-delivery-queue").get().size() > queued);
    }
}
