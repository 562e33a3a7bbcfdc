// Stand-in for the WebView provider's message bridge: addWebMessageListener keeps the listener, so
// Host can deliver the page's messages to it as the renderer would.
package com.lannodor.pythonia.host;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    static WebViewCompat.WebMessageListener listener;

    @Implementation
    public static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener messageListener) {
        // Ignores the view, object name and origin rules; a later call replaces the listener.
        listener = messageListener;
    }
}
