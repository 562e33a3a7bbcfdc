// Stand-in for the WebView provider's feature list (a renderer that Robolectric lacks): the
// message listener that MainActivity needs is supported.
package com.lannodor.pythonia.host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        // Every other feature reports unsupported, whatever the device offers.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
