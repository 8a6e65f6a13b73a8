package gr.lorranex.proof;

import android.net.Uri;

import java.util.List;

/** Invite links of the form https://app.example/invite/<token>. */
final class InviteLink {
    private InviteLink() {}

    /**
     * The invite token, or null for a null Uri and any other link. The token goes into the claim
     * path, so only letters, digits, "-" and "_" are accepted.
     */
    static String token(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())) return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"invite".equals(segments.get(0))) return null;
        return segments.get(1).matches("[A-Za-z0-9_-]+") ? segments.get(1) : null;
    }
}
