/*
 * Base class for the app's Robolectric tests. The @Before method gives each test a new stub
 * server, cleared library singletons and fresh preferences. The helpers launch MainActivity, fill
 * and click its forms by visible text or hint, and wait on conditions by pumping the main looper
 * through AppStart.waitFor. Subclasses use server, app and prefs, where prefs is the same
 * "note_proof" store the app reads.
 */
package gr.lorranex.proof;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowBrowser;
import stubs.ShadowLocationServices;
import stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts each test as a fresh app process beside the stub server, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StubServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startProcess() throws Exception {
        // The server starts first so that startup work created later in this method talks to this
        // test's instance.
        server = StubServer.start();
        // These singletons outlive a test in Robolectric's sandbox; a new process has none.
        WorkManagerImpl.setDelegate(null);
        // With these statics cleared, the next getInstance builds WorkManager and AppInitializer
        // anew when startProcess creates the startup provider again.
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(AppInitializer.class, "sInstance");
        FirebaseApp.clearInstancesForTest();
        ShadowLocationServices.reset();
        ShadowBrowser.postedUrl = null;
        app = AppStart.application();
        AppStart.startProcess();
        prefs = app.getSharedPreferences("note_proof", 0);
    }

    /**
     * Reflection sets a private static field to null. The name must match the library's field
     * exactly, or getDeclaredField throws.
     */
    private static void forget(Class<?> type, String singleton) throws Exception {
        Field field = type.getDeclaredField(singleton);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits fifteen seconds at most, then fails the test with "timed out".
        assertTrue("timed out", AppStart.waitFor(condition, 15000));
    }

    /** Waits for this many finished syncs (sign-in starts two: the queued one and the periodic one). */
    protected void waitForSyncs(int count) throws InterruptedException {
        // The check is at least the count, not exactly it, because further syncs may already have
        // finished.
        waitUntil(() -> server.deviceLog.stream().filter(e -> e.optString("event").equals("sync_ok")).count() >= count);
    }

    protected static void settle() throws InterruptedException {
        // Used for checks that something did not happen: the looper runs for 300 ms before the
        // test looks.
        AppStart.waitFor(() -> false, 300);
    }

    protected MainActivity launch(Intent intent) {
        // setClass keeps the given intent's action, data and extras while making it explicit.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static boolean shows(MainActivity activity, String text) {
        return AppStart.find(activity, text) != null;
    }

    protected static void click(MainActivity activity, String text) {
        AppStart.find(activity, text).performClick();
    }

    protected static void fill(MainActivity activity, String email, String password) {
        AppStart.field(activity, "name@example.com").setText(email);
        AppStart.field(activity, "Κωδικός πρόσβασης").setText(password);
    }

    /** Signs in through the login form as a user the server knows, and waits for the web app. */
    protected MainActivity signIn(MainActivity activity, String email) throws InterruptedException {
        // A user the test added earlier keeps its own name, but the password typed here is always
        // "secret123".
        if (!server.users.containsKey(email)) server.addUser("Μαρία", email, "secret123");
        fill(activity, email, "secret123");
        click(activity, "Σύνδεση");
        // Sign-in counts as done only when the web app is on screen and a token is stored.
        waitUntil(() -> web(activity) != null && !prefs.getString("api_token", "").isEmpty());
        return activity;
    }

    /** A WebView's request for a link; the app reads only its URL. */
    protected static WebResourceRequest link(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
        // A call that expects another type throws ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    protected static WebView web(MainActivity activity) {
        // Null until sign-in puts the web app on screen.
        return (WebView) AppStart.find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
    }

    protected void grantLocation(boolean background) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is a separate grant, so tests can give foreground location only.
        if (background) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
}
