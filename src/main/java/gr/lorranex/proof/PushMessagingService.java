package gr.lorranex.proof;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Push messages: registers the Firebase token with the deliveries server and turns a message into
 * a note notification and a sync.
 */
public class PushMessagingService extends FirebaseMessagingService {
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * Sets up the default Firebase app once from BuildConfig and registers its token. A Firebase
   * failure is logged and the app goes on without push.
   */
  static void initialize(Context context) {
    Context app = context.getApplicationContext();
    try {
      if (FirebaseApp.getApps(app).isEmpty()) {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setApplicationId(BuildConfig.FIREBASE_APP_ID).setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID).build());
      }
      FirebaseMessaging.getInstance().getToken()
          .addOnSuccessListener(EXECUTOR, token -> sendToken(app, token))
          .addOnFailureListener(EXECUTOR, error -> DeviceLogger.log(app, "push_token_failed", error.getMessage()));
    } catch (Exception error) {
      DeviceLogger.log(app, "push_setup_failed", error.getMessage());
    }
  }

  @Override public void onNewToken(String token) {
    Context app = getApplicationContext();
    EXECUTOR.execute(() -> sendToken(app, token));
  }

  /** A new note may be waiting, so a sync is queued beside the notification. */
  @Override public void onMessageReceived(RemoteMessage message) {
    BackgroundDeliveryWorker.enqueueSync(this);
    RemoteMessage.Notification notification = message.getNotification();
    Map<String, String> data = message.getData();
    GeofenceReceiver.showNote(this, data.get("noteId"),
        notification != null ? notification.getTitle() : data.get("title"),
        notification != null ? notification.getBody() : data.get("body"));
  }

  /** Posts the push token while signed in. */
  private static void sendToken(Context context, String pushToken) {
    String token = context.getSharedPreferences("note_proof", Context.MODE_PRIVATE).getString("api_token", "");
    if (token.isEmpty()) return;
    try {
      int code = GeofenceReceiver.post(DeliverySyncReceiver.SERVER_URL + "/api/mobile/push-token", new JSONObject().put("token", pushToken).toString(), token);
      if (code < 200 || code >= 300) DeviceLogger.log(context, "push_token_refused", "HTTP " + code);
    } catch (Exception error) {
      DeviceLogger.log(context, "push_token_failed", error.getMessage());
    }
  }
}
