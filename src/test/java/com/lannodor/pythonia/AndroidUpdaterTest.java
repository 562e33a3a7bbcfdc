/*
 * Runs AndroidUpdater against HubStandIn, a local HTTPS hub that serves a release manifest and an
 * APK at fixed paths, to test the check step and the install step's verification. Each test calls
 * serve first to register both paths, and stopServing removes them after it, so the next test's
 * serve can register them again.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lannodor.pythonia.host.HubStandIn;
import com.lannodor.pythonia.host.ShadowWebViewCompat;
import com.lannodor.pythonia.host.ShadowWebViewFeature;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts right behind the licence check: the updater gets its own authorization. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class AndroidUpdaterTest {
    private static final String LATEST = "/api/public/releases/latest";
    private static final String APK = "/downloads/python-ia-15.apk";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AndroidUpdater updater = new AndroidUpdater(activity, () -> "head.body.signature");
    private HttpsServer hub;

    private void serve(int latestStatus, byte[] apk, String declaredSha) throws Exception {
        hub = HubStandIn.start();
        // The declared size is the served APK's true length, so in the mismatch test only the
        // checksum can fail verification.
        byte[] release = UpdateManifestTest.release().put("checksum_value", declaredSha)
            .put("file_size_bytes", apk.length).toString().getBytes(StandardCharsets.UTF_8);
        hub.createContext(LATEST, exchange -> HubStandIn.respond(exchange, latestStatus, release));
        hub.createContext(APK, exchange -> HubStandIn.respond(exchange, 200, apk));
    }

    @After
    public void stopServing() {
        hub.removeContext(LATEST);
        hub.removeContext(APK);
    }

    @Test
    public void checkFindsTheReleaseAndInstallRefusesBytesThatDoNotMatch() throws Exception {
        serve(200, "not the release".getBytes(StandardCharsets.UTF_8), "0".repeat(64));
        JSONObject check = updater.check();
        assertEquals("update_available", check.getString("code"));
        assertEquals(15, check.getLong("version_code"));
        // Install follows the successful check above; bytes that do not match the declared
        // checksum are refused, and the partial download in the cache must be deleted.
        assertEquals("update_verification_failed", updater.installAfterOwnerRequest().getString("code"));
        assertFalse(new File(activity.getCacheDir(), "verified_updates/download.part").exists());
    }

    @Test
    public void missingReleaseIsReported() throws Exception {
        // A 404 from the latest-release path is reported as no_android_release; the one-byte APK
        // only fills serve's arguments.
        serve(404, new byte[1], "0".repeat(64));
        assertEquals("no_android_release", updater.check().getString("code"));
    }
}
