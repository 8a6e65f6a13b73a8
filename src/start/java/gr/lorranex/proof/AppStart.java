/*
 * Runs the whole app once inside Robolectric and prints what happens at each step. start walks the
 * steps in a fixed order, each gated by its -D setting: launch, then sign-in, then location, a
 * sync and a move. Between steps it pumps the main looper through waitFor so that background work
 * and server answers reach the screen. The view helpers find, field and print search and print the
 * decor view tree; the test harness reuses them together with startProcess, so tests start the
 * same way.
 */
package gr.lorranex.proof;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.ShadowLocationServices;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric, the host here: does what Android does at process start (the
 * manifest's content providers), launches MainActivity from its launcher intent with the stub
 * server running, and prints what the screen shows. Optional, as -D settings: link (a VIEW link
 * to open instead, such as an invite), name (register first), email and password (sign in), at
 * ("latitude,longitude": grant location and move the device there after sign-in).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The stub server starts before the app so that the first screen's requests find it.
        StubServer server = StubServer.start();
        startProcess();
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setClass keeps the action, category or link but makes the intent explicit, and setup
        // runs create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(application(), MainActivity.class)).setup().get();
        // A condition that never holds makes waitFor simply run the main looper for the full 1.5
        // seconds.
        waitFor(() -> false, 1500);
        print(activity);
        String email = System.getProperty("email");
        // Without an email the run stops after printing the first screen.
        if (email == null) return;
        if (System.getProperty("name") != null) {
            // Switching to registration first makes the name field shown, which find needs in
            // order to reach it.
            find(activity, "Δεν έχω λογαριασμό · Εγγραφή").performClick();
            field(activity, "Το όνομά σου").setText(System.getProperty("name"));
        }
        field(activity, "name@example.com").setText(email);
        field(activity, "Κωδικός πρόσβασης").setText(System.getProperty("password", ""));
        // The submit button's label depends on the mode chosen above.
        find(activity, System.getProperty("name") != null ? "Δημιουργία λογαριασμού" : "Σύνδεση").performClick();
        waitFor(() -> false, 3000);
        print(activity);
        String at = System.getProperty("at");
        if (at == null) return;
        // Background location is granted too, since a sync waits for the all-the-time permission
        // before it arms geofences.
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // An explicit broadcast to DeliverySyncReceiver starts a sync at once.
        application().sendBroadcast(new Intent(application(), DeliverySyncReceiver.class));
        SharedPreferences prefs = application().getSharedPreferences("note_proof", 0);
        // The stub server's device log shows when a sync finished. After 15 seconds the run goes
        // on anyway and prints whatever status was stored.
        waitFor(() -> server.deviceLog.stream().anyMatch(event -> "sync_ok".equals(event.optString("event"))), 15000);
        System.out.println("sync: " + prefs.getString(DeliverySyncReceiver.KEY_LAST_SYNC_STATUS, ""));
        // The value is split at the comma, e.g. "37.9716,23.7258" gives latitude 37.9716 and
        // longitude 23.7258.
        String[] place = at.split(",");
        ShadowLocationServices.moveTo(application(), Double.parseDouble(place[0]), Double.parseDouble(place[1]));
        // Waits until any note is marked delivered on the server, then prints the notifications
        // and each note's owner and delivery state.
        waitFor(() -> server.notes.values().stream().anyMatch(n -> n.delivered), 15000);
        for (Notification notification : shadowOf(application().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " · " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        for (StubServer.Note note : server.notes.values()) {
            System.out.println("server: " + note.id + (note.owner == null ? " unclaimed" : " claimed by " + note.owner.email) + (note.delivered ? ", delivered" : ""));
        }
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a device has and Robolectric does not: a validated network, which WorkManager's
     * network constraint waits for, and the manifest's content providers created at process start.
     */
    static void startProcess() {
        ConnectivityManager connectivity = application().getSystemService(ConnectivityManager.class);
        // A network with Wi-Fi transport and the internet and validated capabilities is set on the
        // active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The authority is the package name plus ".androidx-startup", that of the
        // InitializationProvider merged into the manifest. Creating the provider runs the app's
        // startup initializers as a process start would.
        Robolectric.setupContentProvider(InitializationProvider.class, "gr.lorranex.proof.androidx-startup");
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time because the stub server and the app's executors run on
        // real threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round first runs the due main-looper tasks so the condition sees their effects.
            // The condition is checked once more after the deadline before this gives up.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The short sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(20);
        }
    }

    /** The shown view whose text or hint is this text. */
    static TextView find(Activity activity, String text) {
        // Hidden views are skipped, so a label on an inactive screen never matches. A null hint
        // becomes "null" through String.valueOf.
        return (TextView) find(activity.getWindow().getDecorView(), view -> view instanceof TextView && view.isShown()
                && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))));
    }

    /** The first view of the tree, depth first, that matches. */
    static View find(View view, Predicate<View> match) {
        // Pre-order: a matching parent is returned before its children are looked at, and null
        // comes back when nothing in the tree matches.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static EditText field(Activity activity, String hint) {
        // The cast throws ClassCastException if the shown view with this text or hint is not an
        // EditText.
        return (EditText) find(activity, hint);
    }

    static void print(Activity activity) {
        System.out.println("---- screen ----");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view also hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) return;
        // EditText and Button are tested before TextView because both are TextView subclasses. An
        // empty plain TextView prints nothing, and a WebView prints the last URL it loaded.
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof android.widget.Button) System.out.println("(" + ((TextView) view).getText() + ")");
        else if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        else if (view instanceof WebView) System.out.println("WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
