// The host's part under Robolectric, shared by the start (Device) and the tests: it installs the
// stand-ins, binds PythonWorkerService as the system would (a fresh service for each bind, since the
// worker serves one request per process and Robolectric binds only to a registered binder),
// launches MainActivity, and plays the page's side of the WebView: bridge messages, resource
// requests and link clicks. The main looper is idled while the app works off the main thread.
package com.lannodor.pythonia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.lannodor.pythonia.MainActivity;
import com.lannodor.pythonia.PythonWorkerService;
import com.lannodor.pythonia.TrinityWebViewClient;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    private static final String ORIGIN = "https://trinity.local";

    private Host() {}

    public static void bindWorkers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, PythonWorkerService.class), new Binder() {
                @Override public IInterface queryLocalInterface(String descriptor) {
                    // onBind gets null here, where the system would pass the Intent that asked for
                    // the binding.
                    return Robolectric.buildService(PythonWorkerService.class).create().get()
                        .onBind(null).queryLocalInterface(descriptor);
                }
            });
    }

    /** Installs the stand-ins and starts MainActivity; returns its WebView. */
    public static WebView launch() throws Exception {
        AndroidKeyStoreStandIn.install();
        HubStandIn.start();
        bindWorkers();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static <T> T idleUntil(Supplier<T> value) throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        T result;
        while ((result = value.get()) == null) {
            if (System.nanoTime() > deadline) throw new TimeoutException("no reply");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result;
    }

    /** Runs work off the main thread, as the app's executor does, idling the main looper meanwhile. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return idleUntil(() -> task.isDone() ? task : null).get();
    }

    /** Posts one bridge message as the page's main frame does; returns the reply. */
    public static JSONObject post(WebView view, String message) throws Exception {
        String[] reply = new String[1];
        ShadowWebViewCompat.listener.onPostMessage(view, new WebMessageCompat(message), Uri.parse(ORIGIN), true,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String text) { reply[0] = text; }
                // A reply sent as bytes is dropped, so post waits until idleUntil times out if the
                // app answers only that way.
                @Override public void postMessage(byte[] data) {}
            });
        return new JSONObject(idleUntil(() -> reply[0]));
    }

    public static WebResourceResponse get(WebView view, String url) {
        return client(view).shouldInterceptRequest(view, request(url));
    }

    /** A main-frame navigation: "opened" with the intent started, "blocked", or "loads in the app". */
    public static String open(WebView view, String url) {
        if (!client(view).shouldOverrideUrlLoading(view, request(url))) return "loads in the app";
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? "blocked" : "opened " + started.getAction() + " " + started.getData();
    }

    private static TrinityWebViewClient client(WebView view) {
        return (TrinityWebViewClient) shadowOf(view).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // Every request reports a main frame, a user gesture, GET and no headers, whatever
        // navigation a real page made.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
