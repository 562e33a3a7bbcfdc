/*
 * Looks for a newer Android release on the hub and, on a separate request, downloads it, verifies
 * it and hands it to the system installer. check() fetches and parses the release manifest and
 * keeps it in available, which installAfterOwnerRequest then uses, so a successful check must come
 * first. Each check clears the stored manifest before fetching. Both paths open their connections
 * through connection(), which disables redirects, sets timeouts and adds the optional cookie and
 * bearer header only after checking the origin. Outcomes are reported as JSON objects with a code
 * and an update_available flag rather than as exceptions.
 */
package com.lannodor.pythonia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AndroidUpdater {
    private final Activity activity;
    private final String updateOrigin;
    private final String privateDeliveryToken;
    /**
     * Set only by the two-argument constructor; while null, no Authorization header is sent.
     */
    private Authorization authorization;
    /**
     * The manifest from the last successful check; it is null before any check and after a failed
     * one.
     */
    private UpdateManifest available;
    AndroidUpdater(Activity activity) { this(activity, BuildConfig.HUB_BASE_URL, ""); }
    AndroidUpdater(Activity activity, Authorization authorization) {
        this(activity, BuildConfig.HUB_BASE_URL, "");
        this.authorization = authorization;
    }
    /**
     * The origin must equal the built-in hub URL. The token is rejected when it is null, longer
     * than 256 characters or contains anything but letters, digits, '_' and '-'. A non-empty token
     * also requires its own fixed origin.
     */
    AndroidUpdater(Activity activity, String updateOrigin, String privateDeliveryToken) {
        if (!BuildConfig.HUB_BASE_URL.equals(updateOrigin))
            throw new IllegalArgumentException("update_origin_not_allowed");
        if (privateDeliveryToken == null || privateDeliveryToken.length() > 256 || !privateDeliveryToken.matches("[A-Za-z0-9_-]*"))
            throw new IllegalArgumentException("invalid_delivery_token");
        if (!privateDeliveryToken.isEmpty() && !"https://staging.example".equals(updateOrigin))
            throw new IllegalArgumentException("private_token_origin_not_allowed");
        this.activity = activity;
        this.updateOrigin = updateOrigin;
        this.privateDeliveryToken = privateDeliveryToken;
    }

    private HttpsURLConnection connection(String value) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx comes back as a status (becoming update_unavailable
        // in check) and the headers never reach another host.
        connection.setInstanceFollowRedirects(false);
        // The connect timeout is 10 s and each read may block for up to 45 s.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(45_000);
        if (!privateDeliveryToken.isEmpty()) {
            if (!"https".equals(connection.getURL().getProtocol()) || !"staging.example".equals(connection.getURL().getHost()))
                throw new IOException("private_token_origin_not_allowed");
            connection.setRequestProperty("Cookie", "trinity_python_delivery=" + privateDeliveryToken);
        }
        if (authorization != null) {
            // The bearer token is only ever sent to the configured origin.
            String actualOrigin = connection.getURL().getProtocol() + "://" + connection.getURL().getAuthority();
            if (!updateOrigin.equals(actualOrigin))
                throw new IOException("update_origin_not_allowed");
            try {
                connection.setRequestProperty("Authorization", "Bearer " + authorization.token());
            } catch (Exception refused) {
                connection.disconnect();
                throw new IOException("update_authorization_refused");
            }
        }
        return connection;
    }

    JSONObject check() throws Exception {
        available = null;
        if (updateOrigin.isEmpty()) return result("test_hub_not_configured", false);
        HttpsURLConnection connection;
        try {
            connection = connection(updateOrigin + "/api/public/releases/latest?product_code=TRINITY_PYTHON_IA&platform=ANDROID");
        } catch (Exception refused) {
            return result("update_authorization_refused", false);
        }
        try {
            int status = connection.getResponseCode();
            if (status == 404) return result("no_android_release", false);
            if (status != 200) return result("update_unavailable", false);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The manifest body is capped at 65,536 bytes; for example, 63,000 bytes held
                    // plus a 4,096-byte read exceeds it and ends as update_unavailable.
                    if (data.size() + read > 65_536) throw new IOException();
                    data.write(buffer, 0, read);
                }
            }
            // Any exception while decoding or parsing lands in the catch, leaving available null
            // so an install cannot proceed.
            available = UpdateManifest.parse(new JSONObject(data.toString("UTF-8")), updateOrigin, BuildConfig.VERSION_CODE);
            return result("update_available", true).put("version_code", available.versionCode);
        } catch (Exception failed) {
            return result("update_unavailable", false);
        } finally {
            connection.disconnect();
        }
    }

    JSONObject installAfterOwnerRequest() throws Exception {
        // The field is read once, so a later check that resets it does not affect this run.
        UpdateManifest update = available;
        if (update == null) return result("check_required", false);
        File directory = new File(activity.getCacheDir(), "verified_updates");
        if (!directory.isDirectory() && !directory.mkdirs()) return result("storage_unavailable", false);
        // Bytes go to a temporary file that is renamed to the final name only after every check
        // passes; finally deletes it on any other outcome.
        File partial = new File(directory, "download.part");
        File apk = new File(directory, "python-ia-" + update.versionCode + ".apk");
        HttpsURLConnection connection;
        try {
            connection = connection(update.url);
        } catch (Exception refused) {
            return result("update_authorization_refused", false);
        }
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0;
            // A 90 s budget covers the whole download on top of the per-read timeout; it is tested
            // only after each read returns.
            long deadline = System.nanoTime() + 90_000_000_000L;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    // The size is checked per chunk so an oversized stream stops early, and after
                    // the loop the total must equal the manifest size exactly.
                    if (downloaded > update.size || System.nanoTime() > deadline) throw new IOException();
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Flushing to storage before parsing ensures the package manager reads the
                // complete file.
                output.getFD().sync();
            }
            StringBuilder actualHash = new StringBuilder();
            for (byte value : digest.digest()) actualHash.append(String.format(Locale.ROOT, "%02x", value));
            // The hash is compared as lowercase hex, so the manifest's sha256 must be lowercase to
            // match.
            if (downloaded != update.size || !update.sha256.equals(actualHash.toString())) throw new IOException();
            PackageManager pm = activity.getPackageManager();
            // API 28 and later use signing certificates; older versions fall back to the legacy
            // signatures field.
            int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            PackageInfo updateInfo = pm.getPackageArchiveInfo(partial.getAbsolutePath(), signatureFlag);
            PackageInfo currentInfo = pm.getPackageInfo(activity.getPackageName(), signatureFlag);
            if (updateInfo == null || !activity.getPackageName().equals(updateInfo.packageName)) throw new IOException();
            long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? updateInfo.getLongVersionCode() : updateInfo.versionCode;
            // The archive's version must equal the manifest's and exceed the built-in
            // VERSION_CODE; with 14 installed, an archive at 15 passes and one at 14 fails.
            if (archiveVersion != update.versionCode || archiveVersion <= BuildConfig.VERSION_CODE) throw new IOException();
            // The downloaded APK must have exactly one signer, identical to the installed app's.
            Signature[] updateSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? updateInfo.signingInfo.getApkContentsSigners()
                : updateInfo.signatures;
            Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? currentInfo.signingInfo.getApkContentsSigners()
                : currentInfo.signatures;
            if (updateSignatures == null || currentSignatures == null
                    || updateSignatures.length != 1 || currentSignatures.length != 1
                    || !Arrays.equals(updateSignatures[0].toByteArray(), currentSignatures[0].toByteArray()))
                throw new IOException();
            // A previously verified APK of the same version is replaced; a failed delete aborts as
            // a verification failure.
            if (apk.exists() && !apk.delete()) throw new IOException();
            if (!partial.renameTo(apk)) throw new IOException();
            // On Android 8 and later without install permission, the settings page for this
            // package opens. available stays set, so a call made after granting downloads and
            // verifies again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
                activity.runOnUiThread(() -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))));
                return result("installation_permission_required", false);
            }
            // A content URI with a read grant lets the installer read the file from the app's
            // private cache.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            activity.runOnUiThread(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
            // update_available is false here because installation now waits on the user's
            // confirmation in the system UI.
            return result("android_confirmation_required", false);
        } catch (Exception failed) {
            return result("update_verification_failed", false);
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists, so this only removes
            // leftovers from failed runs.
            if (partial.exists()) partial.delete();
        }
    }

    private JSONObject result(String code, boolean available) throws Exception {
        return new JSONObject().put("code", code).put("update_available", available);
    }

    /**
     * Supplies the bearer token per connection; throwing refuses the request.
     */
    interface Authorization {
        String token() throws Exception;
    }
}
