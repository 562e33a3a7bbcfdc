/*
 * Checks that HttpsHubTransport rejects a hub origin in its constructor and a path off its list
 * before sending; the path test counts calls to the listener (path, status, duration, cipher) to
 * show no request began.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class HttpsHubTransportTest {
    @Test
    public void foreignOriginsAreRefused() {
        // Plain http, a trailing slash or port 8443 make the origin malformed, giving
        // invalid_hub_origin; a well-formed origin off the list gives hub_origin_not_allowed,
        // while the prod origin with an explicit :443 is accepted below.
        String[][] cases = {
            {"http://licensing-test.example", "invalid_hub_origin"},
            {"https://licensing-test.example/", "invalid_hub_origin"},
            {"https://licensing-test.example:8443", "invalid_hub_origin"},
            {"https://licensing-dev.example", "hub_origin_not_allowed"},
        };
        for (String[] origin : cases) {
            try {
                new HttpsHubTransport(origin[0]);
                fail(origin[0] + " accepted");
            } catch (Exception refused) {
                assertEquals(origin[0], origin[1], refused.getMessage());
            }
        }
    }

    @Test
    public void pathOutsideTheAllowListIsNeverSent() throws Exception {
        int[] attempts = new int[1];
        HttpsHubTransport transport = new HttpsHubTransport("https://licensing-prod.example:443",
            (path, status, duration, cipher) -> attempts[0]++);
        try {
            transport.post("/api/public/licenses", new JSONObject());
            fail("path accepted");
        } catch (Exception refused) {
            assertEquals("hub_path_not_allowed", refused.getMessage());
        }
        assertEquals(0, attempts[0]);
    }
}
