/*
 * Tests MainActivity against the stub server. Covered are email sign-in and registration, whose
 * forms are checked locally before any request, and social sign-in through the browser and its
 * callback. It also checks which links the WebView client keeps in the app or sends out, refused
 * and cleared sessions, the arrival-alert permission steps, notification taps, and the web app's
 * photo picker and geolocation prompt.
 */
package gr.lorranex.proof;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import stubs.ShadowBrowser;
import stubs.ShadowLocationServices;
import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {
    /**
     * The form shows this itself, before any request, for empty fields or a password under eight
     * characters.
     */
    private static final String FORM_MESSAGE = "Συμπλήρωσε τα πεδία. Ο κωδικός χρειάζεται 8 χαρακτήρες.";

    @Test
    public void emailSignInRefusesIncompleteFormsAndWrongPasswords() throws Exception {
        MainActivity activity = launch();
        server.addUser("Μαρία", "maria@example.com", "secret123");
        // An empty form gets the local message.
        click(activity, "Σύνδεση");
        assertTrue(shows(activity, FORM_MESSAGE));
        // "secret1" has seven characters, so it is refused locally and no token is issued.
        fill(activity, "maria@example.com", "secret1");
        click(activity, "Σύνδεση");
        settle();
        assertTrue(shows(activity, FORM_MESSAGE));
        assertTrue(server.tokens.isEmpty());
        // A wrong password that is long enough reaches the server and comes back with its error.
        fill(activity, "maria@example.com", "wrong-password");
        click(activity, "Σύνδεση");
        waitUntil(() -> shows(activity, "Λάθος email ή κωδικός."));
        // After a failure the button is enabled again for another try.
        assertTrue(AppStart.find(activity, "Σύνδεση").isEnabled());
        signIn(activity, "maria@example.com");
        // The stored token is one the server issued.
        assertTrue(server.tokens.containsKey(prefs.getString("api_token", "")));
    }

    @Test
    public void registrationNeedsANameAndAFreeEmail() throws Exception {
        server.addUser("Άλλη", "taken@example.com", "secret123");
        MainActivity activity = launch();
        click(activity, "Δεν έχω λογαριασμό · Εγγραφή");
        fill(activity, "taken@example.com", "secret123");
        click(activity, "Δημιουργία λογαριασμού");
        // Registration without a name is refused locally, even for an email that is taken.
        assertTrue(shows(activity, FORM_MESSAGE));
        AppStart.field(activity, "Το όνομά σου").setText("Νίκος");
        click(activity, "Δημιουργία λογαριασμού");
        // With a name the request goes out, and the server refuses the taken email.
        waitUntil(() -> shows(activity, "Αυτό το email χρησιμοποιείται ήδη."));
        fill(activity, "nikos@example.com", "secret123");
        click(activity, "Δημιουργία λογαριασμού");
        waitUntil(() -> web(activity) != null);
        // The server stores the given name, and the app keeps the email.
        assertEquals("Νίκος", server.users.get("nikos@example.com").name);
        assertEquals("nikos@example.com", prefs.getString("email", ""));
    }

    @Test
    public void socialSignInGoesThroughTheBrowserWithPkce() throws Exception {
        MainActivity activity = launch();
        settle();
        // After settling, only Google is offered while the server has Facebook off.
        assertFalse(shows(activity, "Συνέχεια με Facebook"));
        click(activity, "Συνέχεια με Google");
        // The button opens the server's Google redirect in the browser.
        Uri redirect = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/auth/google/redirect", redirect.getPath());
        // The browser follows the sign-in provider back to the app.
        HttpURLConnection browser = (HttpURLConnection) new URL(redirect.toString()).openConnection();
        // Redirects are not followed, so the 302's Location, the app's own callback, can be handed
        // to onNewIntent.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        waitUntil(() -> web(activity) != null);
        // The callback finished sign-in as the stub Google user.
        assertEquals("google.user@app.example", prefs.getString("email", ""));

        StubServer.facebook = true;
        // With Facebook on and the prefs cleared, the signed-out form shows a Facebook button. The
        // finally block restores the static flag so later tests see Google only.
        prefs.edit().clear().apply();
        try {
            MainActivity other = launch();
            waitUntil(() -> shows(other, "Συνέχεια με Facebook"));
        } finally {
            StubServer.facebook = false;
        }
    }

    @Test
    public void anAuthCallbackWithoutAStoredVerifierDoesNothing() throws Exception {
        // A callback link with a code, but with no verifier stored by a sign-in the app started.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lorranex://auth?code=stolen")));
        settle();
        assertTrue(shows(activity, "Σύνδεση με email"));
        assertFalse(shows(activity, "Ολοκληρώνουμε τη σύνδεση…"));
        // No exchange is attempted, so no token exists and the email form stays.
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void theWebAppGetsItsSessionAndKeepsOnlyItsOwnLinks() throws Exception {
        MainActivity activity = signIn(launch(), "maria@example.com");
        // An earlier test's activity may still post its own code, so this waits for the one issued now.
        waitUntil(() -> !server.webCodes.isEmpty() && ("code=" + server.webCodes.get(0)).equals(ShadowBrowser.postedBody));
        // The one-time code goes as a POST body to the web session endpoint.
        assertEquals("https://app.example/auth/mobile/session", ShadowBrowser.postedUrl);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The app's own pages load in the WebView, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://app.example/notes/new")));
        // Sign-in pages go to the browser, even on the app's host.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://app.example/auth/google/redirect")));
        assertEquals("/auth/google/redirect", shadowOf(activity).getNextStartedActivity().getData().getPath());
        // Other hosts open outside the app.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://example.org/elsewhere")));
        assertEquals("https://example.org/elsewhere", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRefusedTokenBringsBackTheLoginForm() throws Exception {
        // A token the server does not know makes the app's first request fail with 401.
        prefs.edit().putString("api_token", "expired").apply();
        MainActivity activity = launch();
        waitUntil(() -> shows(activity, "Συνδέσου ξανά για να συνεχίσεις."));
        // The refused token is cleared, and the form asks the user to sign in again.
        assertEquals("", prefs.getString("api_token", ""));
        click(activity, "Απόρρητο και όροι χρήσης");
        // The privacy link opens in the browser.
        assertEquals("https://app.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutWipesTheSessionAndTheGeofences() throws Exception {
        grantLocation(true);
        server.addUser("Μαρία", "maria@example.com", "secret123");
        server.notes.get("note-acropolis").owner = server.users.get("maria@example.com");
        MainActivity activity = signIn(launch(), "maria@example.com");
        waitForSyncs(2);
        // One owned note gives exactly one fence.
        assertEquals(1, ShadowLocationServices.geofences.values().iterator().next().size());
        WebView web = web(activity);
        // The logout link is handled by the app and clears every preference and every fence.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("lorranex://logout")));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(ShadowLocationServices.geofences.isEmpty());
        assertTrue(shows(activity, "Σύνδεση με email"));
    }

    @Test
    public void arrivalAlertSetupAsksForPermissionsThenForAllTheTime() throws Exception {
        MainActivity activity = signIn(launch(), "maria@example.com");
        // Opening the setup shows a dialog whose positive button asks for the permissions.
        click(activity, "Ειδοποιήσεις άφιξης · Ρύθμιση");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Fine location, coarse location and notifications are asked for together first.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Foreground location is granted before the answer arrives; background location is not.
        grantLocation(false);
        // Request code 100 with 0 for granted and -1 for denied; notifications denied still lead
        // on to the next step.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{0, 0, -1});
        AlertDialog step = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cleared so the next started activity can only come from this dialog's button.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("Ένα τελευταίο βήμα", shadowOf(step).getTitle());
        step.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button opens the app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aNotificationOpensItsNoteOnce() throws Exception {
        signIn(launch(), "maria@example.com");
        // A note id the user does not have loads the start page.
        MainActivity other = launch(new Intent().putExtra("noteId", "elsewhere-1"));
        waitUntil(() -> "https://app.example/".equals(shadowOf(web(other)).getLastLoadedUrl()));
        settle();
        // The page stays on the start page after settling.
        assertEquals("https://app.example/", shadowOf(web(other)).getLastLoadedUrl());
        MainActivity activity = launch(new Intent().putExtra("noteId", "note-acropolis"));
        // The user's own note opens its messages page.
        waitUntil(() -> "https://app.example/messages/note-acropolis".equals(shadowOf(web(activity)).getLastLoadedUrl()));
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "https://app.example/");
        // After a page finishes, the activity's intent carries no "request_id" extra.
        assertFalse(activity.getIntent().hasExtra("request_id"));
    }

    @Test
    public void photoPickingAnswersThePageWithThePhotoOrNull() throws Exception {
        MainActivity activity = signIn(launch(), "maria@example.com");
        WebView web = web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] answers = new Uri[2][];
        // Returning true means the app takes over the chooser and will answer the callback.
        assertTrue(chrome.onShowFileChooser(web, photos -> answers[0] = photos, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Photos are picked through a chooser with request code 201.
        assertEquals(201, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/photo/7");
        // A RESULT_OK answer with data gives the callback a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answers[0]);
        // Set to an empty array first, so the null asserted below proves the callback ran.
        answers[1] = new Uri[0];
        chrome.onShowFileChooser(web, photos -> answers[1] = photos, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null.
        assertNull(answers[1]);
    }

    @Test
    public void webGeolocationIsOnlyForTheAppsOriginWithFineLocation() throws Exception {
        MainActivity activity = signIn(launch(), "maria@example.com");
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        boolean[] allowed = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", (origin, allow, retain) -> allowed[0] = allow);
        // Without location permission even the app's own origin is denied.
        assertFalse(allowed[0]);
        grantLocation(false);
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", (origin, allow, retain) -> allowed[0] = allow);
        // With fine location granted, the app's own origin is allowed.
        assertTrue(allowed[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> allowed[0] = allow);
        // Another origin is denied even with the permission.
        assertFalse(allowed[0]);
    }
}
