/*
 * Checks two exact-match allow lists, OfficialProductLink for outside links and
 * TrustedProgramPolicy for an action with its program; each assertion names its input.
 */
package com.lannodor.pythonia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AllowListsTest {
    @Test
    public void officialProductLinks() {
        for (String link : new String[] {"https://products.example/trinity-python-ia",
                "https://products.example/en/trinity-python-ia", "https://products.example/trinity-python-ia#acces"}) {
            assertTrue(link, OfficialProductLink.allowed(link));
        }
        // Each refused link changes one thing from an accepted one: scheme, host, user info,
        // explicit port 443, query, fragment, trailing slash or a space in the path.
        for (String link : new String[] {"http://products.example/trinity-python-ia",
                "https://products.example.evil/trinity-python-ia", "https://user@products.example/trinity-python-ia",
                "https://products.example:443/trinity-python-ia", "https://products.example/trinity-python-ia?ref=1",
                "https://products.example/trinity-python-ia#other", "https://products.example/trinity-python-ia/",
                "https://products.example/ trinity"}) {
            assertFalse(link, OfficialProductLink.allowed(link));
        }
    }

    @Test
    public void trustedProgramsAreExactReviewedRuns() {
        // Leading spaces and CRLF line ends still match, but another action, one changed digit,
        // null, or the program padded with 16384 spaces do not.
        assertTrue(TrustedProgramPolicy.allows("run", "  print(\"Etape 1\")\r\nprint(\"Etape 2\")\n"));
        assertFalse(TrustedProgramPolicy.allows("mentor", "print(6 * 7)"));
        assertFalse(TrustedProgramPolicy.allows("run", "print(6 * 8)"));
        assertFalse(TrustedProgramPolicy.allows("run", null));
        assertFalse(TrustedProgramPolicy.allows("run", "print(6 * 7)" + " ".repeat(16 * 1024)));
    }
}
