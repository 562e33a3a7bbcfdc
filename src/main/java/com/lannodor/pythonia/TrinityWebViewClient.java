package com.lannodor.pythonia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrinityWebViewClient extends WebViewClient {
    private final Context context;

    public TrinityWebViewClient(Context context) {
        // Holds the application context so this client does not keep an activity alive; that is
        // also why startActivity below adds the NEW_TASK flag.
        this.context = context.getApplicationContext();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Every request gets a response here, so non-local addresses are answered with 403 rather
        // than fetched.
        if (!isLocal(request.getUrl())) return errorResponse(403, "Forbidden");
        String path = request.getUrl().getPath();
        if (path == null || path.equals("/")) path = "/09_INTERFACE/learning_app_v1/index.html";
        // Any path containing ".." is refused outright, before the API or asset branches see it.
        if (path.contains("..")) return errorResponse(403, "Forbidden");
        if (path.startsWith("/api/")) return apiResponse(path, request.getMethod());
        return assetResponse(path);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the WebView navigation. Official links open externally, and any
        // non-local address is simply dropped.
        if (request.isForMainFrame() && openOfficialProduct(request.getUrl())) return true;
        return !isLocal(request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This older overload has no frame information, so it treats every URL like a main-frame
        // navigation.
        if (openOfficialProduct(Uri.parse(url))) return true;
        return !isLocal(Uri.parse(url));
    }

    private boolean openOfficialProduct(Uri uri) {
        if (!OfficialProductLink.allowed(uri.toString())) return false;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
        // Reports the link as handled even when no app can open it, so the WebView still does not
        // navigate there.
        return true;
    }

    private boolean isLocal(Uri uri) {
        // Only scheme and host are compared; path and port are not examined.
        return "https".equals(uri.getScheme()) && "trinity.local".equals(uri.getHost());
    }

    private WebResourceResponse apiResponse(String path, String method) {
        // Only GET /api/status succeeds, with a fixed JSON reporting local mode and no valid
        // license. Every other API call gets 503 with no-store.
        if ("/api/status".equals(path) && "GET".equals(method)) {
            return textResponse("application/json",
                "{\"code\":\"android_local_mode\",\"user_message\":\"Activation de licence disponible sur Windows.\",\"connected\":false,\"license_valid\":false,\"degraded_mode\":true,\"product_code\":\"TRINITY_PYTHON_IA\",\"hub_url\":\"N/A\",\"masked_license_key\":\"\",\"last_check_at\":\"Jamais\"}");
        }
        WebResourceResponse response = textResponse("application/json",
            "{\"success\":false,\"stdout\":\"\",\"stderr\":\"\",\"exit_code\":null,\"system_error\":\"unavailable\"}");
        response.setStatusCodeAndReasonPhrase(503, "Service Unavailable");
        response.setResponseHeaders(Collections.singletonMap("Cache-Control", "no-store"));
        return response;
    }

    private WebResourceResponse assetResponse(String path) {
        // Example: /css/app.css becomes www/css/app.css inside the APK assets.
        String normalized = "www" + normalize(path);
        try {
            InputStream stream = context.getAssets().open(normalized);
            WebResourceResponse response = new WebResourceResponse(mime(normalized),
                mime(normalized).startsWith("image/") ? null : "UTF-8", stream);
            Map<String, String> headers = new HashMap<>();
            // connect-src 'none' stops page scripts from making fetch, XHR or WebSocket calls,
            // even to this origin.
            headers.put("Content-Security-Policy",
                "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' data:; connect-src 'none'; frame-src 'none'; " +
                "object-src 'none'; base-uri 'none'; form-action 'none'");
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException missing) {
            // A missing asset is answered with 404 instead of throwing into the WebView.
            return errorResponse(404, "Not Found");
        }
    }

    private WebResourceResponse errorResponse(int code, String reason) {
        // The body is the reason phrase itself, as plain text.
        WebResourceResponse response = textResponse("text/plain", reason);
        response.setStatusCodeAndReasonPhrase(code, reason);
        return response;
    }

    private String normalize(String path) {
        // Drops any query string and strips any remaining ".." sequences, then ensures one leading
        // slash so the "www" prefix joins cleanly.
        String clean = path.split("\\?")[0].replace("..", "");
        return clean.startsWith("/") ? clean : "/" + clean;
    }

    private WebResourceResponse textResponse(String type, String body) {
        return new WebResourceResponse(type, "UTF-8",
            new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Chooses the type from the lowercased extension, so logo.PNG gives image/png. Unknown
     * extensions fall back to application/octet-stream.
     */
    private String mime(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }
}
