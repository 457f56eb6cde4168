/*
 * Checks the pure rule helpers: turning typed addresses into a canonical host, matching hosts
 * against blocked domains, deciding app blocks in each mode, and parsing pairing invitations. Each
 * test feeds one accepted input and a set of inputs that must be refused, and asserts the exact
 * result or message.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void hostCanonicalisesAddressesAndRefusesTheRest() {
        assertEquals("news.example.com", Policy.host(" HTTPS://WWW.News.Example.com/path?q=1 "));
        // A non-ASCII name must come back in its ASCII punycode form.
        assertEquals("xn--bcher-kva.example", Policy.host("bücher.example"));
        for (String refused : new String[]{"", "user@example.com", "example.com:443", "localhost",
                "ftp://example.com", "-bad.example.com", "two words.com"}) {
            // A refused input must give the empty string rather than throw; the input is the
            // assertion message, so a failure names the one that got through.
            assertEquals(refused, "", Policy.host(refused));
        }
    }

    @Test public void blockedDomainCoversSubdomainsButNotLookalikes() {
        Set<String> blocked = Set.of("example.com");
        assertTrue(Policy.blocks("https://m.example.com/watch", blocked));
        assertTrue(Policy.blocks("example.com", blocked));
        // Matching is on whole labels: a blocked name must equal the host or end it after a dot,
        // so a longer label ending in it does not match, nor does the blocked name used as a
        // prefix.
        assertFalse(Policy.blocks("notexample.com", blocked));
        assertFalse(Policy.blocks("example.com.evil.net", blocked));
    }

    @Test public void appPolicyFollowsTheMode() {
        Set<String> chosen = Set.of("com.example.social");
        assertTrue(AppBlockPolicy.blocks(false, chosen, "com.example.social", false, false));
        assertFalse(AppBlockPolicy.blocks(false, chosen, "com.example.notes", false, false));
        // The first flag flips the mode: here a chosen package is not blocked.
        assertFalse(AppBlockPolicy.blocks(true, chosen, "com.example.social", false, false));
        assertTrue(AppBlockPolicy.blocks(true, chosen, "com.example.notes", false, true));
        // Across these cases an unchosen package is blocked with the last two flags at (false,
        // true) or (true, false), but not at (true, true).
        assertFalse(AppBlockPolicy.blocks(true, chosen, "com.android.chrome", true, true));
        assertTrue(AppBlockPolicy.blocks(true, chosen, "com.android.chrome", true, false));
    }

    @Test public void pairingInvitationRefusesForeignOrSkewedCodes() throws Exception {
        // now is passed to parse, so the expiry checks do not depend on the machine's clock.
        long now = 1_900_000_000_000L;
        // This invitation is valid and expires 60 000 ms after now.
        JSONObject valid = new JSONObject().put("type", "focus-harbor-pair").put("version", 1)
                .put("portal", "https://portal.example/").put("code", "ABCDE12345").put("expiresAt", now + 60_000);
        PairingInvitation invitation = PairingInvitation.parse(valid.toString(), now);
        // The trailing slash of the portal address is expected to be dropped.
        assertEquals("https://portal.example", invitation.portal);
        assertEquals("ABCDE12345", invitation.code);
        // Each row is a field, its bad value and the expected message. The version is put as the
        // string "1", not the number. An expiry 601 000 ms ahead, just over ten minutes, is
        // refused as a clock problem, though the 60 000 ms one above is accepted.
        String[][] refused = {
                {"version", "1", "This is not a supported portal pairing code."},
                {"code", "abcde12345", "Invalid pairing code. Create a new invitation."},
                {"expiresAt", String.valueOf(now + 601_000), "Check your phone’s date and time, then create a new invitation."},
                {"portal", "http://portal.example", "Enter an HTTPS portal address with no path. Debug builds also allow localhost."}};
        for (String[] change : refused) {
            // Each case starts from a fresh copy of the valid invitation, so only one field
            // differs.
            JSONObject value = new JSONObject(valid.toString());
            // expiresAt is put back as a long so only its value changes, not its JSON type; every
            // other field is put as the string from the table.
            if (change[0].equals("expiresAt")) value.put("expiresAt", Long.parseLong(change[1])); else value.put(change[0], change[1]);
            try {
                PairingInvitation.parse(value.toString(), now);
                fail(change[0]);
            } catch (java.io.IOException expected) {
                // Every refusal must come as an IOException whose message is exactly the text in
                // the table.
                assertEquals(change[2], expected.getMessage());
            }
        }
    }
}
