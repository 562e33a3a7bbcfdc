/*
 * Validates a hub's latest-release JSON for the Android APK and turns it into an immutable
 * description of a newer download. It throws an Exception carrying a short code for the first rule
 * the JSON breaks.
 */
package com.lannodor.pythonia;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdateManifest {
    public final String url;
    public final String sha256;
    public final long size;
    public final long versionCode;

    private UpdateManifest(String url, String sha256, long size, long versionCode) {
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.versionCode = versionCode;
    }

    public static UpdateManifest parse(JSONObject latest, String hubUrl, long installed) throws Exception {
        if (!latest.optBoolean("success") ||
                !"TRINITY_PYTHON_IA".equals(latest.optString("product_code")) ||
                !"ANDROID".equals(latest.optString("platform")) ||
                !"APK".equals(latest.optString("package_type"))) throw new Exception("invalid_release");
        URI hub = new URI(hubUrl);
        URI download = new URI(latest.getString("download_url"));
        if (!"https".equals(download.getScheme()) || download.getUserInfo() != null ||
                download.getFragment() != null ||
                !hub.getHost().equals(download.getHost()) ||
                hub.getPort() != download.getPort()) throw new Exception("download_origin_not_allowed");
        String sha = latest.getString("checksum_value");
        // Requires the SHA256 label and exactly 64 hex digits; the value is stored lowercased.
        if (!"SHA256".equals(latest.optString("checksum_algorithm")) || !sha.matches("[a-fA-F0-9]{64}"))
            throw new Exception("invalid_checksum");
        long size = latest.getLong("file_size_bytes");
        long version = latest.getLong("latest_version_code");
        // Size must be between 1 byte and 150 MiB (157286400 bytes), and the version must be
        // strictly above the installed one. For example, installed version 12 rejects version 12.
        if (size <= 0 || size > 150L * 1024L * 1024L || version <= installed)
            throw new Exception("no_newer_release");
        return new UpdateManifest(download.toString(), sha.toLowerCase(Locale.ROOT), size, version);
    }
}
