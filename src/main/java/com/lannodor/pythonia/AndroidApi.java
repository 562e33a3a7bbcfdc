/*
 * Routes method-and-path requests to the license session, the Python worker broker and the
 * updater, and wraps every answer in a JSON envelope holding an HTTP-style status and a body. The
 * constructor builds the collaborators once: it keeps a random install id in private preferences,
 * hashes it into a device descriptor for the license session, and hands the session's updateToken
 * to the updater. call is synchronized, so requests are handled one at a time. Any run, files or
 * mentor request must first pass license.access before broker.run executes it. close stops the
 * worker process.
 */
package com.lannodor.pythonia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class AndroidApi {
    private final HubLicenseSession license;
    private final PythonBroker broker;
    private final AndroidUpdater updater;

    /**
     * The install id is created on first launch and written with a synchronous commit. If the
     * write fails, the constructor throws storage_unavailable rather than hashing an id that would
     * be replaced on the next launch.
     */
    AndroidApi(Activity activity) throws Exception {
        broker = new PythonBroker(activity);
        SharedPreferences prefs = activity.getSharedPreferences("android_device", Activity.MODE_PRIVATE);
        String installId = prefs.getString("install_id", "");
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString();
            if (!prefs.edit().putString("install_id", installId).commit()) {
                throw new Exception("storage_unavailable");
            }
        }
        // The hub only sees a hash of the install id, never the id itself.
        StringBuilder fingerprint = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits (a negative byte such as -1 formats as
        // "ff"), so the 32-byte SHA-256 gives a 64-character string.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(installId.getBytes(StandardCharsets.UTF_8))) {
            fingerprint.append(String.format(Locale.ROOT, "%02x", value));
        }
        JSONObject device = new JSONObject()
            .put("fingerprint_hash", fingerprint.toString())
            .put("fingerprint_version", "sha256-v1")
            .put("device_label", "TRINITY PYTHON IA Android")
            .put("platform", "ANDROID")
            .put("platform_version", Build.VERSION.RELEASE)
            .put("app_version", BuildConfig.VERSION_NAME);
        // The session gets elapsedRealtime as its clock, which counts monotonically since boot and
        // does not move when the user changes the wall clock.
        license = new HubLicenseSession(
            new HttpsHubTransport(BuildConfig.HUB_BASE_URL),
            new SecureLicenseStore(activity),
            () -> SystemClock.elapsedRealtime(),
            device
        );
        // The updater obtains its bearer token from the license session each time it opens a
        // connection.
        updater = new AndroidUpdater(activity, license::updateToken);
    }
    /**
     * GET is accepted only for status and update check, and every other non-POST request gets 404.
     * Results are returned as envelopes rather than thrown, except for exceptions raised by the
     * collaborators.
     */
    synchronized JSONObject call(String method, String path, JSONObject body) throws Exception {
        if ("GET".equals(method) && "/api/status".equals(path)) return status();
        if ("GET".equals(method) && "/api/android-update".equals(path)) return response(200, updater.check());
        if (!"POST".equals(method)) return error(404, "not_found");
        if ("/api/android-update-install".equals(path)) return response(200, updater.installAfterOwnerRequest());
        // A missing hub_url defaults to the built-in hub and is accepted, and any other value gets
        // 400. The key is trimmed and uppercased, so " ab-12 " is sent as "AB-12".
        if ("/api/configure-license".equals(path))
            return BuildConfig.HUB_BASE_URL.equals(body.optString("hub_url", BuildConfig.HUB_BASE_URL))
                ? response(200, license.configure(body.optString("license_key").trim().toUpperCase(Locale.ROOT)))
                : error(400, "hub_origin_not_allowed");
        if ("/api/verify-now".equals(path)) return response(200, license.verify());
        if ("/api/premium-access".equals(path)) {
            String action = body.optString("action");
            // Only run and mentor can be pre-checked here; files is not accepted on this path.
            if (!action.equals("run") && !action.equals("mentor")) return error(400, "invalid_payload");
            JSONObject access = license.access(action, body);
            return response(access.getBoolean("allowed") ? 200 : 403, access);
        }
        boolean files = "/api/run-python-text-files".equals(path);
        boolean run = "/api/run-python".equals(path);
        boolean mentor = "/api/mentor".equals(path);
        if (!files && !run && !mentor) return error(404, "not_found");
        // String.matches needs a full match, so "sprint-10-exercise-3" passes while
        // "sprint-10-exercise-6" or any extra suffix gets 400.
        if (files && !body.optString("unit_id").matches("sprint-10-(demo|exercise-[1-5]|project)"))
            return error(400, "invalid_payload");
        String action = mentor ? "mentor" : files ? "files" : "run";
        JSONObject access = license.access(action, body);
        if (!access.getBoolean("allowed")) return response(403, access);
        JSONObject result = broker.run(action, body);
        result.put("access", access.get("access"));
        // The status is 503 only when system_error is present and non-null; "system_error": null
        // still yields 200.
        int status = result.has("system_error") && !result.isNull("system_error") ? 503 : 200;
        return response(status, result);
    }
    private JSONObject status() throws Exception {
        return response(200, license.status()
            .put("hub_url", BuildConfig.HUB_BASE_URL)
            .put("platform", "ANDROID")
            .put("version", BuildConfig.VERSION_NAME)
            .put("android_development_candidate", true));
    }
    static JSONObject response(int status, JSONObject body) throws Exception { return new JSONObject().put("status", status).put("body", body); }
    /**
     * Error bodies always carry allowed=false alongside the code, the same field the access
     * answers use.
     */
    static JSONObject error(int status, String code) throws Exception { return response(status, new JSONObject().put("allowed", false).put("error", code)); }
    void close() { broker.killWorker(); }
}
