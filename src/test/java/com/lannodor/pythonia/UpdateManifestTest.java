/*
 * Checks UpdateManifest.parse on the release JSON built by release, which AndroidUpdaterTest also
 * reuses, against the hub origin and an installed version code of 14. eachRuleRejects breaks one
 * field at a time and expects a specific error code; the last test checks the fields of an
 * accepted manifest.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateManifestTest {
    private static final String HUB = "https://licensing-test.example";
    /**
     * Mixed-case 64-character hex, so the accepted test can show the checksum is lowered.
     */
    private static final String SHA = "ABCDEF0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789";

    static JSONObject release() throws Exception {
        return new JSONObject().put("success", true).put("product_code", "TRINITY_PYTHON_IA")
            .put("platform", "ANDROID").put("package_type", "APK")
            .put("download_url", HUB + "/downloads/python-ia-15.apk")
            .put("checksum_algorithm", "SHA256").put("checksum_value", SHA)
            .put("file_size_bytes", 1024).put("latest_version_code", 15);
    }

    @Test
    public void eachRuleRejects() throws Exception {
        // Each row is field, bad value, expected message. Size 0 and one byte over 150 MiB
        // (157286401) give no_newer_release, as does version 14, equal to the installed one; the
        // download must stay on the hub's exact origin, and the checksum must be exactly 64 hex
        // digits under SHA256.
        Object[][] cases = {
            {"success", false, "invalid_release"},
            {"product_code", "OTHER", "invalid_release"},
            {"platform", "WINDOWS", "invalid_release"},
            {"package_type", "AAB", "invalid_release"},
            {"download_url", "https://elsewhere.example/python-ia-15.apk", "download_origin_not_allowed"},
            {"download_url", HUB + ":8443/python-ia-15.apk", "download_origin_not_allowed"},
            {"download_url", "https://user@licensing-test.example/python-ia-15.apk", "download_origin_not_allowed"},
            {"download_url", "http://licensing-test.example/python-ia-15.apk", "download_origin_not_allowed"},
            {"checksum_algorithm", "SHA1", "invalid_checksum"},
            {"checksum_value", SHA.substring(1), "invalid_checksum"},
            {"checksum_value", SHA.substring(1) + "g", "invalid_checksum"},
            {"file_size_bytes", 0, "no_newer_release"},
            {"file_size_bytes", 150L * 1024 * 1024 + 1, "no_newer_release"},
            {"latest_version_code", 14, "no_newer_release"},
        };
        for (Object[] broken : cases) {
            try {
                // release() is rebuilt for each case, so one broken field never carries into the
                // next.
                UpdateManifest.parse(release().put((String) broken[0], broken[1]), HUB, 14);
                fail(broken[0] + "=" + broken[1] + " accepted");
            } catch (Exception refused) {
                assertEquals(broken[0] + "=" + broken[1], broken[2], refused.getMessage());
            }
        }
    }

    @Test
    public void acceptedReleaseHasItsChecksumLowered() throws Exception {
        UpdateManifest manifest = UpdateManifest.parse(release(), HUB, 14);
        assertEquals(SHA.toLowerCase(), manifest.sha256);
        assertEquals(15, manifest.versionCode);
        assertEquals(1024, manifest.size);
        assertEquals(HUB + "/downloads/python-ia-15.apk", manifest.url);
    }
}
