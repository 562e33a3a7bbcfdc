/*
 * Builds MainActivity without the WebView shadows that JobsTest installs and reads what the
 * content root shows.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's own WebView lacks the message listener: the app shows its fallback text. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void outdatedWebViewShowsFallbackText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fallback text view is the content root's first child; the cast fails if a WebView is
        // shown there instead.
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("WebView must be up to date"));
    }
}
