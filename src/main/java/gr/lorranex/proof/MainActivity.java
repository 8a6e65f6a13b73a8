/*
 * Signs the user in with email and password or a browser-based social login, stores the returned
 * API token in private preferences, then hands the session to a WebView that shows the site at
 * BASE. Network calls go through request() on the single worker thread, and their results come
 * back to the UI thread through runOnUiThread. The preferences are the shared state: api_token,
 * user_id, email, oauth_verifier and pending_invite tie together login, invite claiming and the
 * deep-link handlers. Each incoming intent is scanned for a note id and an invite, then for an
 * auth callback, before the login screen or the WebView is shown; the WebView later opens the note
 * named by the intent's request_id extra.
 */
package gr.lorranex.proof;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String BASE = "https://app.example";
    private static final int FOREST = Color.rgb(22, 76, 67);

    private SharedPreferences prefs;
    /**
     * One thread means queued tasks run strictly in submission order, so a request queued after a
     * login sees the token that login saved.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Selects login or registration mode; showLogin reads it to pick fields and labels, and
     * authenticate reads it to pick the endpoint and payload.
     */
    private boolean registration = false;
    private EditText name;
    private EditText email;
    private EditText password;
    private TextView status;
    private WebView web;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; each callback gets one answer, null when nothing was picked or the
     * activity ends.
     */
    private ValueCallback<Uri[]> photoCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("note_proof", MODE_PRIVATE);
        // Both captures run before handleAuth; captureInvite nulls the intent data when it finds
        // an invite, so an invite link is never treated as an auth callback.
        captureNoteId(getIntent());
        captureInvite(getIntent());
        getWindow().setStatusBarColor(FOREST);
        getWindow().setNavigationBarColor(Color.WHITE);
        // On an auth callback handleAuth has already built the login screen and started the
        // exchange, so returning keeps that screen in place.
        if (handleAuth(getIntent())) return;
        if (token().isEmpty()) showLogin(); else openExperience();
    }

    /**
     * Copies a noteId extra into request_id, which openNotificationMessage consumes; "note-42" is
     * copied, while "42" or a missing extra is ignored.
     */
    private void captureNoteId(Intent intent) {
        String noteId = intent.getStringExtra("noteId");
        if (noteId != null && noteId.startsWith("note-")) intent.putExtra("request_id", noteId);
    }

    /**
     * An empty string means signed out; callers test isEmpty, never null.
     */
    private String token() { return prefs.getString("api_token", ""); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(28, 30, 28, 25);
        layout.setBackgroundColor(Color.rgb(248, 250, 247));
        return layout;
    }
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(FOREST);
        view.setPadding(0, 8, 0, 12);
        return view;
    }
    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTextColor(FOREST);
        button.setMinHeight(56);
        return button;
    }
    private EditText field(String hint, int type) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setInputType(type); input.setTextSize(17); input.setSingleLine(true); input.setMinHeight(56);
        return input;
    }

    private void showLogin() {
        // A WebView still shown is destroyed. Clearing web marks it as gone, so pending callbacks
        // that check web for null do nothing after a logout or failed session.
        if (web != null) web.destroy();
        web = null;
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = column(); scroll.addView(root); setContentView(scroll);
        root.addView(text("lorranex", 24));
        root.addView(text("Κάποια λόγια\nαξίζουν ένα μέρος.", 34));
        root.addView(text("Άφησε ένα μήνυμα. Ανοίγει όταν ο παραλήπτης φτάσει στο σημείο.", 17));
        Button google = button("Συνέχεια με Google");
        google.setOnClickListener(v -> googleLogin());
        root.addView(google);
        Button facebook = button("Συνέχεια με Facebook");
        facebook.setVisibility(android.view.View.GONE);
        facebook.setOnClickListener(v -> socialLogin("facebook"));
        root.addView(facebook);
        // The provider check runs off the UI thread; on any failure or a missing "facebook" entry
        // the button stays hidden, since it starts as GONE.
        worker.execute(() -> {
            try {
                JSONObject providers = request("/api/auth/providers", null, false);
                boolean enabled = providers.optJSONObject("facebook") != null &&
                    providers.getJSONObject("facebook").optBoolean("enabled");
                runOnUiThread(() -> facebook.setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE));
            } catch (Exception ignored) { }
        });
        root.addView(text(registration ? "Εγγραφή με email" : "Σύνδεση με email", 20));
        name = field("Το όνομά σου", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // The name field is always created so authenticate can read it in either mode, but it is
        // only shown when registering.
        if (registration) root.addView(name);
        root.addView(text("Email", 14));
        email = field("name@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefs.getString("email", "")); root.addView(email);
        root.addView(text("Κωδικός · τουλάχιστον 8 χαρακτήρες", 14));
        password = field("Κωδικός πρόσβασης", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);
        Button auth = button(registration ? "Δημιουργία λογαριασμού" : "Σύνδεση");
        auth.setBackgroundTintList(android.content.res.ColorStateList.valueOf(FOREST));
        auth.setTextColor(Color.WHITE);
        root.addView(auth);
        auth.setOnClickListener(v -> authenticate(auth));
        Button switcher = button(registration ? "Έχω ήδη λογαριασμό" : "Δεν έχω λογαριασμό · Εγγραφή");
        // Switching mode rebuilds the whole screen; typed text is lost and only the email saved in
        // prefs is filled in again.
        switcher.setOnClickListener(v -> { registration = !registration; showLogin(); });
        root.addView(switcher);
        root.addView(status = text("", 15));
        Button privacy = button("Απόρρητο και όροι χρήσης");
        privacy.setOnClickListener(v -> external(BASE + "/privacy"));
        root.addView(privacy);
    }

    private void authenticate(Button button) {
        String address = email.getText().toString().trim();
        String secret = password.getText().toString();
        String person = name.getText().toString().trim();
        // Checks run locally before any request: a 7-character password, a blank email, or a blank
        // name while registering stops here.
        if (address.isEmpty() || secret.length() < 8 || (registration && person.isEmpty())) {
            status.setText("Συμπλήρωσε τα πεδία. Ο κωδικός χρειάζεται 8 χαρακτήρες."); return;
        }
        // Disabling the button blocks a second submission; it is re-enabled only on failure,
        // because success replaces the whole screen.
        button.setEnabled(false); status.setText("Γίνεται σύνδεση…");
        worker.execute(() -> {
            try {
                JSONObject payload = new JSONObject().put("email", address).put("password", secret);
                // Registration sends the same secret as its own confirmation, since the form has a
                // single password field.
                if (registration) payload.put("name", person).put("password_confirmation", secret);
                JSONObject response = request(registration ? "/api/register" : "/api/login", payload, false);
                saveLogin(response);
                runOnUiThread(this::openExperience);
            } catch (Exception error) { runOnUiThread(() -> { status.setText(error.getMessage()); button.setEnabled(true); }); }
        });
    }

    /**
     * Sends a POST with a JSON body when payload is non-null, otherwise the connection's default
     * GET; with bearer set, the token is read from prefs at call time. A status of 400 or more
     * becomes an ApiFailure carrying the server's "message" or a default text, and a body that is
     * not a JSON object makes the parse throw JSONException instead.
     */
    private JSONObject request(String path, JSONObject payload, boolean bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setRequestProperty("Accept", "application/json");
        if (bearer) c.setRequestProperty("Authorization", "Bearer " + token());
        int code; ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try {
            if (payload != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = c.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            code = c.getResponseCode();
            // For error statuses the body comes from the error stream, which may be null, leaving
            // raw empty.
            InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (stream != null) { byte[] chunk = new byte[4096]; int n; while ((n = stream.read(chunk)) != -1) raw.write(chunk, 0, n); stream.close(); }
        } finally { c.disconnect(); }
        JSONObject body = new JSONObject(raw.toString("UTF-8"));
        if (code >= 400) throw new ApiFailure(code, body.optString("message", "Δεν ολοκληρώθηκε η σύνδεση. Δοκίμασε ξανά."));
        return body;
    }

    /**
     * Carries the HTTP status so claimPendingInvite can tell a 404 apart from other failures.
     */
    private static class ApiFailure extends Exception {
        final int code;
        ApiFailure(int code, String message) { super(message); this.code = code; }
    }

    /**
     * The pending invite is read before anything is cleared and written back afterwards, so an
     * invite captured before sign-in survives a switch of account; writing a null value through
     * putString removes the key.
     */
    private void saveLogin(JSONObject response) throws Exception {
        JSONObject user = response.getJSONObject("user");
        String pendingInvite = prefs.getString("pending_invite", null);
        BackgroundDeliveryWorker.resetSession(this);
        // A different account starts with cleared local data.
        if (!user.getString("id").equals(prefs.getString("user_id", ""))) prefs.edit().clear().apply();
        prefs.edit().putString("pending_invite", pendingInvite).putString("api_token", response.getString("apiToken"))
            .putString("user_id", user.getString("id")).putString("email", user.getString("email")).apply();
    }

    private void googleLogin() {
        socialLogin("google");
    }

    private void socialLogin(String provider) {
        try {
            // Each UUID gives 32 hex characters once its four dashes are removed, so the verifier
            // is 64 characters long.
            String verifier = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            // The challenge is the SHA-256 digest of the verifier in unpadded URL-safe Base64; 32
            // digest bytes give 43 characters.
            String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The verifier stays in prefs until handleAuth exchanges the returned code; a new
            // attempt overwrites it.
            prefs.edit().putString("oauth_verifier", verifier).apply();
            external(BASE + "/auth/" + provider + "/redirect?mobile=1&challenge=" + challenge);
        } catch (Exception error) { Toast.makeText(this, "Δεν άνοιξε η σύνδεση.", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls, in openNotificationMessage and
        // claimPendingInvite, see this intent rather than the launch intent.
        super.onNewIntent(intent); setIntent(intent); captureNoteId(intent);
        boolean inviteArrivedNow = captureInvite(intent);
        if (handleAuth(intent)) return;
        if (inviteArrivedNow && !token().isEmpty()) {
            // Without a WebView, openExperience claims the invite itself; with one, the claim runs
            // on the worker and the note opens afterwards.
            if (web == null) { openExperience(); return; }
            worker.execute(() -> { claimPendingInvite(); runOnUiThread(this::openNotificationMessage); });
            return;
        }
        // A plain notification intent carrying a note id opens that note in the existing WebView.
        if (web != null) openNotificationMessage();
    }

    private boolean handleAuth(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !"lorranex".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return false;
        String code = uri.getQueryParameter("code"); String verifier = prefs.getString("oauth_verifier", "");
        if (code == null || verifier.isEmpty()) return false;
        showLogin(); status.setText("Ολοκληρώνουμε τη σύνδεση…");
        worker.execute(() -> { try {
            saveLogin(request("/api/mobile/auth/exchange", new JSONObject().put("code", code).put("verifier", verifier), false));
            prefs.edit().remove("oauth_verifier").apply(); runOnUiThread(this::openExperience);
        } catch (Exception error) { runOnUiThread(() -> status.setText(error.getMessage())); } });
        return true;
    }

    private void openExperience() {
        // Called on every entry into the signed-in view.
        PushMessagingService.initialize(this);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(Color.WHITE);
        Button permissions = button("Ειδοποιήσεις άφιξης · Ρύθμιση");
        permissions.setOnClickListener(v -> explainPermissions());
        layout.addView(permissions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 52));
        web = new WebView(this); web.setBackgroundColor(Color.WHITE);
        // Appends an app marker and the build's version code to the WebView's default user agent.
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " LorraNexAndroid/" + BuildConfig.VERSION_CODE);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(true); web.getSettings().setGeolocationEnabled(true); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() { @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is granted only to the BASE origin, with or without a trailing slash,
            // and only when fine location is already granted; the final false keeps the decision
            // from being retained.
            callback.invoke(origin, (origin.equals(BASE) || origin.equals(BASE + "/")) && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED, false);
        }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier chooser callback is answered with null before being replaced.
            if (photoCallback != null) photoCallback.onReceiveValue(null); photoCallback = callback;
            // Request code 201 must match the check in onActivityResult; if no chooser can start,
            // the callback is dropped and false is returned.
            try { Intent picker = new Intent(Intent.ACTION_GET_CONTENT); picker.setType("image/*"); picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"}); picker.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(Intent.createChooser(picker, "Διάλεξε φωτογραφία"), 201); return true; }
            catch (Exception e) { photoCallback = null; return false; }
        } });
        web.setWebViewClient(new WebViewClient() {
            // Loading the root page triggers openNotificationMessage, so a request_id set while
            // the session was being set up is acted on once the site is ready.
            @Override public void onPageFinished(WebView view, String page) { if ((BASE + "/").equals(page)) openNotificationMessage(); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if ("lorranex".equals(target.getScheme()) && "share".equals(target.getHost())) {
                    String inviteUrl = target.getQueryParameter("url");
                    if (inviteUrl != null && InviteLink.token(Uri.parse(inviteUrl)) != null) {
                        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, "Σου άφησα μια μικρή έκπληξη. Κάτι σε περιμένει εδώ ✨ " + inviteUrl);
                        startActivity(Intent.createChooser(send, "Μοιράσου την έκπληξη"));
                    }
                    return true;
                }
                // Logout resets the delivery session, wipes every preference, removes geofences
                // and cookies, destroys the WebView and returns to the login screen.
                if ("lorranex".equals(target.getScheme()) && "logout".equals(target.getHost())) {
                    BackgroundDeliveryWorker.resetSession(MainActivity.this);
                    prefs.edit().clear().apply();
                    LocationServices.getGeofencingClient(MainActivity.this)
                        .removeGeofences(DeliverySyncReceiver.geofencePendingIntent(MainActivity.this));
                    android.webkit.CookieManager.getInstance().removeAllCookies(null);
                    web.destroy(); web = null; showLogin(); return true;
                }
                if (BASE.equals(target.getScheme() + "://" + target.getHost())) {
                    if (target.getPath().startsWith("/auth/google/")) { googleLogin(); return true; }
                    if (target.getPath().startsWith("/auth/facebook/")) { socialLogin("facebook"); return true; }
                    return false;
                }
                // Any other http or https URL opens outside the app; every navigation reaching
                // this point returns true, so the WebView never loads it.
                if ("https".equals(target.getScheme()) || "http".equals(target.getScheme())) external(target.toString()); return true;
            }
        });
        // A height of 0 with weight 1 lets the WebView fill all space below the 52-pixel
        // permissions button.
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(layout);
        // The invite is claimed first on the worker, so its request_id is set before the session
        // page loads and onPageFinished can open the note.
        worker.execute(() -> { claimPendingInvite();
            try {
                // An empty JSON object forces a POST with the bearer token and returns a one-time
                // code; if this or the claim chain fails, the token is removed and the login
                // screen returns.
                JSONObject session = request("/api/mobile/web-session", new JSONObject(), true);
                String body = "code=" + URLEncoder.encode(session.getString("code"), "UTF-8");
                runOnUiThread(() -> {
                    // The user may have logged out or been sent back to login while the request
                    // ran, leaving web null.
                    if (web == null) return;
                    // Clear cookies before exchanging the one-time session code.
                    android.webkit.CookieManager.getInstance().removeAllCookies(ignored -> {
                        // The code is posted form-style as code=..., URL-encoded, only after
                        // cookie removal has finished.
                        if (web != null) web.postUrl(BASE + "/auth/mobile/session", body.getBytes(StandardCharsets.UTF_8));
                    });
                });
            } catch (Exception error) { runOnUiThread(() -> { prefs.edit().remove("api_token").apply(); showLogin(); status.setText("Συνδέσου ξανά για να συνεχίσεις."); }); }
        });
        // Scheduling and the immediate broadcast run on every entry, independent of the session
        // request above.
        DeliverySyncReceiver.schedule(this);
        sendBroadcast(new Intent(this, DeliverySyncReceiver.class));
    }

    /**
     * Returns true when the intent carries an invite link; nulling the data keeps the same intent
     * from being handled again as an invite or as an auth callback.
     */
    private boolean captureInvite(Intent intent) {
        String token = InviteLink.token(intent.getData());
        if (token == null) return false;
        // Keep the invite until it can be claimed.
        prefs.edit().putString("pending_invite", token).apply();
        intent.setData(null); return true;
    }

    /**
     * Needs both a pending invite and a token; without either it does nothing, leaving the invite
     * for a later call.
     */
    private void claimPendingInvite() {
        String token = prefs.getString("pending_invite", null); String apiToken = token();
        if (token == null || apiToken.isEmpty()) return;
        try {
            JSONObject response = request("/api/invites/" + token + "/claim", new JSONObject(), true);
            // A token that changed mid-request means another login happened, so the response is
            // not applied to the new account.
            if (apiToken.equals(token())) {
                // Another login may have been processed while this request was pending.
                if (token.equals(prefs.getString("pending_invite", null))) prefs.edit().remove("pending_invite").apply();
                // The claimed note's id goes onto the current intent for openNotificationMessage
                // to open.
                getIntent().putExtra("request_id", response.getJSONObject("note").getString("id"));
                sendBroadcast(new Intent(this, DeliverySyncReceiver.class));
            }
        } catch (ApiFailure error) {
            // Only a 404 discards the pending invite; other failures keep it.
            if (error.code == 404 && token.equals(prefs.getString("pending_invite", null))) {
                prefs.edit().remove("pending_invite").apply();
                runOnUiThread(() -> Toast.makeText(this, "Αυτή η πρόσκληση δεν είναι πια διαθέσιμη.", Toast.LENGTH_LONG).show());
            }
        } catch (Exception ignored) { }
    }

    private void openNotificationMessage() {
        // Opens at most once per id: the extra is removed before loading, so later loads of the
        // root page do not reopen it.
        String noteId = getIntent().getStringExtra("request_id");
        if (web != null && noteId != null && noteId.startsWith("note-")) {
            getIntent().removeExtra("request_id");
            web.loadUrl(BASE + "/messages/" + Uri.encode(noteId));
        }
    }

    private void explainPermissions() {
        new AlertDialog.Builder(this).setTitle("Μην προσπεράσεις μια έκπληξη")
            .setMessage("Οι ειδοποιήσεις και η τοποθεσία επιτρέπουν στην εφαρμογή να σου πει όταν φτάσεις σε μήνυμα. Για λειτουργία στο παρασκήνιο, επίλεξε Τοποθεσία: Να επιτρέπεται πάντα. Οι περιορισμοί μπαταρίας μπορεί να καθυστερήσουν τον έλεγχο.")
            .setPositiveButton("Συνέχεια", (dialog, which) -> {
                // Without fine location the permissions are requested, adding notifications on API
                // 33 and up; with it already granted, the app's settings page opens.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    if (Build.VERSION.SDK_INT >= 33)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 100);
                    else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            }).setNegativeButton("Αργότερα", null).show();
    }

    private void external(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception error) { Toast.makeText(this, "Δεν βρέθηκε εφαρμογή για τον σύνδεσμο.", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Nothing is claimed or synced while signed out.
        if (prefs == null || token().isEmpty()) return;
        // Resuming retries a pending invite that an earlier claim left in place, for example after
        // a network failure.
        if (web != null && prefs.contains("pending_invite")) worker.execute(() -> { claimPendingInvite(); runOnUiThread(this::openNotificationMessage); });
        sendBroadcast(new Intent(this, DeliverySyncReceiver.class));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        sendBroadcast(new Intent(this, DeliverySyncReceiver.class));
        // Fine location granted without background location leads to a dialog pointing to the app
        // settings, where "always allow" is chosen.
        if (code == 100 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            new AlertDialog.Builder(this).setTitle("Ένα τελευταίο βήμα")
                .setMessage("Στις ρυθμίσεις διάλεξε Τοποθεσία και Να επιτρέπεται πάντα, για ειδοποιήσεις όταν η εφαρμογή είναι κλειστή.")
                .setPositiveButton("Ρυθμίσεις", (d, w) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton("Αργότερα", null).show();
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201 && photoCallback != null) {
            // A cancelled pick or a result without a URI is reported to the page as null.
            photoCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            photoCallback = null;
        }
    }

    /**
     * Back steps through WebView history first and leaves the activity only when there is none.
     */
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        // The pending chooser callback is answered before the WebView is destroyed and the worker
        // stops accepting tasks.
        if (photoCallback != null) { photoCallback.onReceiveValue(null); photoCallback = null; }
        if (web != null) web.destroy(); worker.shutdown(); super.onDestroy();
    }
}
