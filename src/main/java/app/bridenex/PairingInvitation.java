/*
 * Turns scanned QR text into a pairing invitation only after it passes, in order, a length check,
 * a JSON type and version check, portal address normalization, a code format check and an expiry
 * window check. Each failed check throws an IOException whose message is shown to the user.
 * Malformed JSON or missing fields surface as exceptions from the JSON library. The private
 * constructor means instances come only from parse.
 */
package app.bridenex;

import java.io.IOException;

import org.json.JSONObject;

/** Validates a scanned pairing QR payload. */
final class PairingInvitation {
    final String portal;
    final String code;
    final long expiresAt;
    private PairingInvitation(String portal, String code, long expiresAt) {
        this.portal = portal;
        this.code = code;
        this.expiresAt = expiresAt;
    }

    /**
     * The expiry must fall in (now, now + 600000]. For example, with now = 1,000,000, an expiresAt
     * of 1,500,000 passes, while 1,700,000 fails because the gap of 700,000 is over ten minutes.
     */
    static PairingInvitation parse(String text, long now) throws Exception {
        if (text == null || text.length() > 2048) {
            throw new IOException("Scan a pairing QR from your customer portal.");
        }
        JSONObject value = new JSONObject(text);
        // The version must be stored as Integer 1, so a parsed 1.0 or "1" is not equal and is
        // rejected.
        if (!"focus-harbor-pair".equals(value.optString("type"))
                || !Integer.valueOf(1).equals(value.opt("version"))) {
            throw new IOException("This is not a supported portal pairing code.");
        }
        String portal = PortalClient.normalizeAddress(value.getString("portal"));
        String code = value.getString("code");
        if (!code.matches("[A-Z0-9]{10}")) {
            throw new IOException("Invalid pairing code. Create a new invitation.");
        }
        long expiresAt = value.getLong("expiresAt");
        if (expiresAt <= now) {
            throw new IOException("This invitation expired. Create a fresh code in the portal.");
        }
        if (expiresAt - now > 600_000) {
            throw new IOException("Check your phone’s date and time, then create a new invitation.");
        }
        return new PairingInvitation(portal, code, expiresAt);
    }
}
