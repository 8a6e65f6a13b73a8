/*
 * Plain stand-in for the WebView's browser engine, which Robolectric lacks: postUrl really posts
 * the form to the server, follows its redirect and reports the page as finished to the
 * WebViewClient, as a browser does. Named in robolectric.properties; all else is Robolectric's
 * ShadowWebView.
 */
package stubs;

import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowBrowser extends ShadowWebView {
    /** The last form posted by any WebView, and its body. */
    public static String postedUrl, postedBody;
    @RealObject private WebView real;

    @Implementation
    protected void postUrl(String url, byte[] data) throws Exception {
        postedUrl = url;
        postedBody = new String(data, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) { out.write(data); }
        connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        String page = location == null ? url : new URL(new URL(url), location).toString();
        loadUrl(page);
        if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, page);
    }
}
