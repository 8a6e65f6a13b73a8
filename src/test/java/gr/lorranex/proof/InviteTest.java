/*
 * Tests invite links in four cases. A token opened while signed out is saved and claimed after
 * sign-in, and an unknown invite is dropped. The web app can share only invite links, and
 * InviteLink parses the token only from the app's own invite URLs.
 */
package gr.lorranex.proof;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppHarness {
    private static final String INVITE = "https://app.example/invite/acropolis-7f3k";

    @Test
    public void anInviteOpenedWhileSignedOutIsClaimedAfterSignIn() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE)));
        // Opening the link while signed out only stores the token.
        assertEquals("acropolis-7f3k", prefs.getString("pending_invite", null));
        signIn(activity, "maria@example.com");
        // After sign-in the invite is claimed and the web app opens the claimed note's messages.
        waitUntil(() -> "https://app.example/messages/note-acropolis".equals(shadowOf(web(activity)).getLastLoadedUrl()));
        assertFalse(prefs.contains("pending_invite"));
        // The claimed note now appears among the user's active notes.
        assertEquals("note-acropolis", DeliverySyncReceiver.fetchActiveNotes(prefs.getString("api_token", "")).get(0).id);
    }

    @Test
    public void anUnknownInviteIsDroppedWithAToast() throws Exception {
        signIn(launch(), "maria@example.com");
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/invite/gone-404")));
        // An invite the server does not know ends with a toast, no stored token and the web app's
        // start page.
        waitUntil(() -> "Αυτή η πρόσκληση δεν είναι πια διαθέσιμη.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("pending_invite"));
        waitUntil(() -> "https://app.example/".equals(shadowOf(web(activity)).getLastLoadedUrl()));
        settle();
        // The page is still the start page after settling, so no later navigation follows the
        // refusal.
        assertEquals("https://app.example/", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void onlyInviteLinksAreShared() throws Exception {
        MainActivity activity = signIn(launch(), "maria@example.com");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A share link is handled by the app. An invite URL inside it opens a chooser around a
        // send intent whose text ends with the link.
        assertTrue(client.shouldOverrideUrlLoading(web, link("lorranex://share?url=" + Uri.encode(INVITE))));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + INVITE));
        assertTrue(client.shouldOverrideUrlLoading(web, link("lorranex://share?url=" + Uri.encode("https://example.org/invite/x"))));
        // A non-invite URL is handled too, but no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inviteTokensComeOnlyFromTheAppsInviteLinks() {
        assertEquals("a-Z_9", InviteLink.token(Uri.parse("https://app.example/invite/a-Z_9")));
        assertNull(InviteLink.token(null));
        assertNull(InviteLink.token(Uri.parse("lorranex://auth?code=abc")));
        assertNull(InviteLink.token(Uri.parse("http://app.example/invite/abc")));
        // A host that only begins with app.example is refused.
        assertNull(InviteLink.token(Uri.parse("https://app.example.evil/invite/abc")));
        // A path with three segments is refused.
        assertNull(InviteLink.token(Uri.parse("https://app.example/invite/abc/claim")));
        // The segment decodes to "a/../b", which the character pattern rejects.
        assertNull(InviteLink.token(Uri.parse("https://app.example/invite/a%2F..%2Fb")));
        assertNull(InviteLink.token(Uri.parse("https://app.example/messages/abc")));
    }
}
