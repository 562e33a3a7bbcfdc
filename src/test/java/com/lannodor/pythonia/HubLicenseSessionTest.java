/*
 * Drives HubLicenseSession with a fake transport, an in-memory store and a fixed clock to check
 * which keys it keeps, how it reports hub verdicts and failures, and when it grants access or an
 * update token. session wraps each transport so every posted path lands in sent, and stored plays
 * the persisted key; JUnit makes a new instance per test, so both start empty.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class HubLicenseSessionTest {
    private static final String KEY = "TRI-ABCD-EFGH-IJKL-MNOP";
    private final List<String> sent = new ArrayList<>();
    private String stored = "";

    private HubLicenseSession session(HubLicenseSession.Transport hub) throws Exception {
        HubLicenseSession.Store store = new HubLicenseSession.Store() {
            @Override public String read() { return stored; }
            @Override public void write(String key) { stored = key; }
        };
        // The clock always reads 1000 and the device data holds only a fingerprint_hash, so
        // nothing depends on the test machine.
        return new HubLicenseSession((path, body) -> { sent.add(path); return hub.post(path, body); },
            store, () -> 1000L, new JSONObject().put("fingerprint_hash", "ab"));
    }

    /**
     * Every post throws the given error; the tests use a plain Exception's message as the hub's
     * verdict and an IOException as an unreachable hub.
     */
    private static HubLicenseSession.Transport failing(Exception error) {
        return (path, body) -> { throw error; };
    }

    @Test
    public void onlyTheKeyShapeIsStoredAndSent() throws Exception {
        HubLicenseSession session = session(failing(new Exception("license_refused")));
        // Wrong prefix, four or six groups, and three- or five-letter groups are refused with no
        // post and nothing stored, so the code comes from the session, not the transport.
        for (String wrong : new String[] {"TRI-ABCD-EFGH-IJKL", "TRX-ABCD-EFGH-IJKL-MNOP", KEY + "-QRST", "TRI-ABC-EFGH-IJKL-MNOPQ"}) {
            assertEquals("license_refused", session.configure(wrong).getString("code"));
        }
        assertEquals("", stored);
        assertTrue(sent.isEmpty());
        session.configure(KEY);
        assertEquals(KEY, stored);
        assertEquals(1, sent.size());
    }

    @Test
    public void hubVerdictsAreKept() throws Exception {
        JSONObject other = new JSONObject().put("success", true)
            .put("license", new JSONObject().put("product_code", "OTHER_PRODUCT"));
        // A successful reply for another product_code becomes wrong_product; connected stays true
        // because the hub answered, as with the activation_limit refusal below.
        JSONObject wrong = session((path, body) -> other).configure(KEY);
        assertEquals("wrong_product", wrong.getString("code"));
        assertTrue(wrong.getBoolean("connected"));

        JSONObject limit = session(failing(new Exception("activation_limit"))).configure(KEY);
        assertEquals("activation_limit", limit.getString("code"));
        assertTrue(limit.getBoolean("connected"));
    }

    @Test
    public void unreachableHubIsReportedAsSuch() throws Exception {
        HubLicenseSession session = session(failing(new IOException("connection refused")));
        JSONObject status = session.configure(KEY);
        assertEquals("hub_unavailable", status.getString("code"));
        assertFalse(status.getBoolean("connected"));
        JSONObject access = session.access("run", new JSONObject().put("code", "print(1)"));
        assertFalse(access.getBoolean("allowed"));
        assertEquals("license_verification_unavailable", access.getString("error"));
    }

    @Test
    public void freeDemoOnlyForItsExactRun() throws Exception {
        HubLicenseSession session = session(failing(new Exception("license_refused")));
        // Only this unit, this code (leading spaces allowed) and empty stdin make the free demo,
        // which needs no post to the hub; each variant below copies the demo and changes one
        // field.
        JSONObject demo = new JSONObject().put("unit_id", "guided-demo")
            .put("code", "  print(\"Bonjour, je commence Python !\")\n").put("stdin", "");
        assertEquals("free_demo", session.access("run", demo).getString("access"));
        assertTrue(sent.isEmpty());
        assertFalse(session.access("mentor", demo).getBoolean("allowed"));
        assertFalse(session.access("run", new JSONObject(demo.toString()).put("stdin", "x")).getBoolean("allowed"));
        assertFalse(session.access("run", new JSONObject(demo.toString()).put("unit_id", "sprint-10-demo")).getBoolean("allowed"));
        assertFalse(session.access("run", new JSONObject(demo.toString()).put("code", "print(\"Bonjour\")")).getBoolean("allowed"));
    }

    @Test
    public void updateTokenNeedsAValidLicence() throws Exception {
        // A key is preset so the session can ask about the licence; its refusal must stop
        // updateToken before the token path is posted.
        stored = KEY;
        try {
            session(failing(new Exception("license_refused"))).updateToken();
            fail("token given without a valid licence");
        } catch (Exception refused) {
            assertEquals("update_license_refused", refused.getMessage());
        }
        assertFalse(sent.contains("/api/public/updates/token"));
    }
}
