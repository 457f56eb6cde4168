/*
 * Holds the rules shared by blocking: host canonicalizes a typed or requested address, blocks
 * matches it against a domain set, nextDaily finds the next occurrence of a clock time, and active
 * compares an expiry with the current time. blocks relies on host, so both sides of a match must
 * be in the same canonical form.
 */
package app.bridenex;

import java.net.IDN;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Set;

public final class Policy {
    private Policy() {}

    /** Return a canonical ASCII host, or an empty string when the input is not an address. */
    public static String host(String value) {
        if (value == null) return "";
        String candidate = value.trim().toLowerCase(Locale.ROOT);
        if (candidate.isEmpty() || candidate.contains(" ") || candidate.contains("@")) {
            return "";
        }
        try {
            if (!candidate.contains("://")) candidate = "https://" + candidate;
            URI uri = new URI(candidate);
            String scheme = uri.getScheme();
            if (!("http".equals(scheme) || "https".equals(scheme))) return "";
            String authority = uri.getRawAuthority();
            if (authority == null || authority.contains(":") || authority.contains("%")) return "";
            // STD3 rules make IDN.toASCII reject characters outside letters, digits and hyphens.
            // Any resulting exception falls to the catch and yields "".
            String host = IDN.toASCII(authority, IDN.USE_STD3_ASCII_RULES);
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (!host.contains(".") || host.length() > 253) return "";
            for (String label : host.split("\\.", -1)) {
                if (label.isEmpty() || label.length() > 63
                        || label.startsWith("-") || label.endsWith("-")) {
                    return "";
                }
            }
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** A blocked domain matches itself and every subdomain, but not sibling suffix tricks. */
    public static boolean blocks(String requestedHost, Set<String> blockedDomains) {
        // The blocked domains are compared exactly, so they must already be in host() form. With
        // "example.com" blocked, "news.example.com" matches, but "badexample.com" does not,
        // because a dot is required before the suffix.
        String host = host(requestedHost);
        if (host.isEmpty()) return false;
        for (String domain : blockedDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        return false;
    }

    public static long nextDaily(long now, int hour, int minute, ZoneId zone) {
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
        ZonedDateTime next = current.toLocalDate().atTime(hour, minute).atZone(zone);
        // A time equal to now counts as past, so the result is always strictly in the future; the
        // next day is used in that case.
        if (!next.isAfter(current)) {
            next = current.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone);
        }
        return next.toInstant().toEpochMilli();
    }

    public static boolean active(long until, long now) {
        return until > now;
    }
}
