/*
 * Shows the app in a WebView that loads its start page from the local HOST origin, and bridges
 * JSON request messages from that page to AndroidApi. Each message is checked on the UI thread,
 * run on a single background thread, and answered on the UI thread with the message id copied into
 * the reply. If setup throws, a text view with a short message in French and English takes the
 * place of the WebView.
 */
package com.lannodor.pythonia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {
  static final String HOST = "trinity.local";
  static final String START_PATH = "/09_INTERFACE/learning_app_v1/index.html";
  private AndroidApi api;
  private WebView webView;
  /**
   * The executor has one worker thread and a queue of four. Once both are full, execute throws
   * RejectedExecutionException, the outer catch swallows it, and that message gets no reply.
   */
  private final ExecutorService executor = new ThreadPoolExecutor(
      1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    try {
      api = new AndroidApi(this);
      webView = new WebView(this);
      // This check runs before setContentView, so an outdated WebView leads straight to the
      // fallback text.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        throw new Exception("webview_update_required");
      }
      setContentView(webView);
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      // The page gets no file or content access, no mixed content, and cannot open windows.
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setMediaPlaybackRequiresUserGesture(true);
      WebView.setWebContentsDebuggingEnabled(false);
      webView.setWebViewClient(new TrinityWebViewClient(this));
      // Bridge messages are accepted only from the main frame of the local origin.
      WebViewCompat.addWebMessageListener(webView, "TrinityAndroid",
          Collections.singleton("https://" + HOST), (view, message, origin, isMainFrame, reply) -> {
            if (!isMainFrame || !("https://" + HOST).equals(origin.toString())) return;
            String raw = message.getData();
            // Null data or data longer than 200000 characters is dropped without any reply.
            if (raw == null || raw.length() > 200_000) return;
            try {
              JSONObject envelope = new JSONObject(raw);
              String id = envelope.getString("id");
              // The id must be 1 to 9 digits; it is echoed in the reply so the page can match the
              // reply to its request.
              if (!id.matches("[0-9]{1,9}")) return;
              String apiPath = envelope.getString("path");
              String method = envelope.getString("method");
              JSONObject payload = envelope.optJSONObject("payload");
              executor.execute(() -> {
                JSONObject response;
                try {
                  response = api.call(method, apiPath, payload == null ? new JSONObject() : payload);
                } catch (Exception ignored) {
                  try {
                    response = AndroidApi.error(503, "service_unavailable");
                  } catch (Exception unavailable) {
                    return;
                  }
                }
                try {
                  String serialized = response.put("id", id).toString();
                  // Replies that arrive after the activity starts finishing are discarded.
                  runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) reply.postMessage(serialized); });
                } catch (Exception ignored) {}
              });
            } catch (Exception ignored) {}
          });
      webView.loadUrl("https://" + HOST + START_PATH + "?android=1");
    } catch (Exception error) {
      TextView fallback = new TextView(this);
      fallback.setText("webview_update_required".equals(error.getMessage())
          ? "TRINITY PYTHON IA\nAndroid System WebView doit être à jour. / Android System WebView must be up to date."
          : "TRINITY PYTHON IA\nDémarrage impossible ; données conservées. / Unable to start; data preserved.");
      setContentView(fallback);
    }
  }

  @Override public void onBackPressed() {
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override public void onDestroy() {
    // shutdownNow interrupts any running call before the api and the WebView are released.
    executor.shutdownNow();
    if (api != null) api.close();
    if (webView != null) { webView.stopLoading(); webView.destroy(); }
    super.onDestroy();
  }
}
