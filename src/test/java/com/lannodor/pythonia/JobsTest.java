/*
 * Sends each bridge route a message the way the page would and checks the reply. call wraps
 * method, path and payload with a fresh id, and the reply carries status and body; resources are
 * fetched through Host.get and links followed through Host.open. Unless a test stores one there is
 * no licence, and the test hub refuses the well-formed key, so paid routes answer premium_required
 * or a refusal.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lannodor.pythonia.host.Host;
import com.lannodor.pythonia.host.ShadowWebViewCompat;
import com.lannodor.pythonia.host.ShadowWebViewFeature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One test a job, through MainActivity, its bridge listener and AndroidApi, on the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class JobsTest {
    private static final String PAGE = "https://trinity.local/09_INTERFACE/learning_app_v1/";
    private static final String DEMO = "print(\"Bonjour, je commence Python !\")";
    private WebView view;
    // Counter for message ids; call checks that each reply echoes its id, so a reply can't be
    // taken for another call's.
    private int id;

    @Before
    public void launch() throws Exception {
        view = Host.launch();
    }

    private JSONObject call(String method, String path, JSONObject payload) throws Exception {
        String sent = String.valueOf(++id);
        JSONObject reply = Host.post(view, new JSONObject().put("id", sent).put("method", method)
            .put("path", path).put("payload", payload).toString());
        assertEquals(sent, reply.getString("id"));
        return reply;
    }

    // Alternating names and values: post(p, "a", "1") sends {"a":"1"}; an odd count throws at
    // pairs[i + 1].
    private JSONObject post(String path, String... pairs) throws Exception {
        JSONObject payload = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) payload.put(pairs[i], pairs[i + 1]);
        return call("POST", path, payload);
    }

    private static void assertReply(int status, String field, String value, JSONObject reply) throws Exception {
        assertEquals(reply.toString(), status, reply.getInt("status"));
        assertEquals(reply.toString(), value, reply.getJSONObject("body").getString(field));
    }

    @Test
    public void startServesThePageAndItsScriptOnly() {
        for (String asset : new String[] {"index.html?android=1", "app.js"}) {
            WebResourceResponse response = Host.get(view, PAGE + asset);
            assertTrue(response.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        }
        // Another host and a path climbing out of the page folder get 403, while a missing file
        // inside it gets 404, so refusal and absence stay apart.
        assertEquals(403, Host.get(view, "https://elsewhere.example/index.html").getStatusCode());
        assertEquals(403, Host.get(view, PAGE + "../../secret.txt").getStatusCode());
        assertEquals(404, Host.get(view, PAGE + "missing.js").getStatusCode());
    }

    @Test
    public void statusNamesTheHub() throws Exception {
        JSONObject reply = call("GET", "/api/status", new JSONObject());
        assertReply(200, "hub_url", "https://licensing-test.example", reply);
        assertFalse(reply.getJSONObject("body").getBoolean("license_valid"));
    }

    @Test
    public void configureLicenseStoresAWellFormedKeyThatTheHubRefuses() throws Exception {
        // A malformed key is refused before it is stored, so status still masks an empty key.
        JSONObject malformed = post("/api/configure-license", "license_key", "TRI-ABCD");
        assertReply(200, "code", "license_refused", malformed);
        assertReply(200, "masked_license_key", "", call("GET", "/api/status", new JSONObject()));

        // Spaces and lower case are accepted: status shows an upper-case TRI mask, and the hub is
        // reached, so connected is true though it refuses.
        JSONObject stored = post("/api/configure-license", "license_key", " tri-abcd-efgh-ijkl-mnop ");
        assertReply(200, "code", "license_refused", stored);
        assertTrue(stored.getJSONObject("body").getBoolean("connected"));
        assertReply(200, "masked_license_key", "TRI-****-****-****-****", call("GET", "/api/status", new JSONObject()));

        // A hub_url off the allowed list is a 400 request error rather than a licence verdict.
        assertReply(400, "error", "hub_origin_not_allowed", post("/api/configure-license",
            "license_key", "TRI-ABCD-EFGH-IJKL-MNOP", "hub_url", "https://licensing-prod.example"));
    }

    @Test
    public void verifyNow() throws Exception {
        // verify-now reports license_missing with no key, and asks the hub once one is stored.
        assertReply(200, "code", "license_missing", post("/api/verify-now"));
        post("/api/configure-license", "license_key", "TRI-ABCD-EFGH-IJKL-MNOP");
        assertReply(200, "code", "license_refused", post("/api/verify-now"));
    }

    @Test
    public void premiumAccess() throws Exception {
        // mentor needs the licence, while files is not accepted as an action by this route.
        assertReply(403, "error", "premium_required", post("/api/premium-access", "action", "mentor"));
        assertReply(400, "error", "invalid_payload", post("/api/premium-access", "action", "files"));
    }

    @Test
    public void runPythonRunsTheGuidedDemoOnly() throws Exception {
        // The demo runs for real with access free_demo; other code or any stdin makes it a paid
        // run.
        JSONObject demo = post("/api/run-python", "unit_id", "guided-demo", "code", DEMO, "stdin", "");
        assertReply(200, "stdout", "Bonjour, je commence Python !\n", demo);
        assertEquals("free_demo", demo.getJSONObject("body").getString("access"));
        assertReply(403, "error", "premium_required",
            post("/api/run-python", "unit_id", "guided-demo", "code", "print(1)", "stdin", ""));
        assertReply(403, "error", "premium_required",
            post("/api/run-python", "unit_id", "guided-demo", "code", DEMO, "stdin", "x"));
    }

    @Test
    public void textFilesNeedAKnownUnitAndTheLicence() throws Exception {
        // sprint-9-demo fails validation before any licence check; sprint-10-demo passes it and
        // then needs the licence.
        assertReply(400, "error", "invalid_payload", post("/api/run-python-text-files", "unit_id", "sprint-9-demo", "code", DEMO));
        assertReply(403, "error", "premium_required", post("/api/run-python-text-files", "unit_id", "sprint-10-demo", "code", DEMO));
    }

    @Test
    public void mentorNeedsTheLicence() throws Exception {
        assertReply(403, "error", "premium_required", post("/api/mentor", "code", "print(x)", "stdin", ""));
    }

    @Test
    public void updateCheckIsRefusedWithoutALicence() throws Exception {
        // The refusal comes as a 200 reply carrying a code, like the licence verdicts, not as an
        // error status.
        assertReply(200, "code", "update_authorization_refused", call("GET", "/api/android-update", new JSONObject()));
    }

    @Test
    public void updateInstallNeedsACheck() throws Exception {
        // Install answers check_required when no update check has succeeded first.
        assertReply(200, "code", "check_required", post("/api/android-update-install"));
    }

    @Test
    public void officialLinksOpenOutsideAndOthersAreBlocked() throws Exception {
        // Host.open reports the intent it saw: the official product link leaves the app as
        // ACTION_VIEW, any other link is blocked.
        assertEquals("opened android.intent.action.VIEW https://products.example/trinity-python-ia",
            Host.open(view, "https://products.example/trinity-python-ia"));
        assertEquals("blocked", Host.open(view, "https://elsewhere.example/"));
        assertReply(404, "error", "not_found", post("/api/unknown"));
    }
}
