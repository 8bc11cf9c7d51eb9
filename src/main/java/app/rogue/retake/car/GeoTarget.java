/*
 * Parses a geo: or google.navigation: URI into a target. The result holds a coordinate pair with
 * an optional label, a free-text query, or a query plus the coordinate that came with it. parse
 * splits the URI by scheme and extracts the coordinate text and the q value via param. It then
 * hands each to latLng and decides which one wins. Instances are immutable and are built only
 * through parse and latLng.
 */
package app.rogue.retake.car;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls a destination out of a {@code geo:} URI or a {@code google.navigation:} URI.
 *
 * The URI may carry coordinates, a {@code q} place query (an address string or a coordinate
 * pair), or both; a {@code q} query wins over the coordinate part.
 */
public final class GeoTarget {

    /**
     * Matches "lat,lng" with optional whitespace and an optional "(label)"; for example "37.4,
     * -122.1 (Home)" gives the groups 37.4, -122.1 and Home. A leading plus sign or an exponent
     * does not match.
     */
    private static final Pattern LATLNG = Pattern.compile(
            "^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*$");

    /** Set when the URI carries a coordinate (possibly with a label). */
    public final Double lat;
    /**
     * Boxed so that null can mean no coordinate; hasPosition checks both values.
     */
    public final Double lng;
    /** The human label: the {@code (name)} of a coordinate URI, or "" otherwise. */
    public final String name;
    /** The free-text address/place for {@code q=<…>}, or "" when the target is a coordinate. */
    public final String query;

    private GeoTarget(Double lat, Double lng, String name, String query) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.query = query;
    }

    public boolean hasPosition() {
        return lat != null && lng != null;
    }

    /**
     * Parse a {@code geo:} / {@code google.navigation:} URI into a GeoTarget, or {@code null}
     * when it isn't one we recognise.
     */
    public static GeoTarget parse(String uri) {
        if (uri == null) return null;
        String raw = uri.trim();
        String lower = raw.toLowerCase(Locale.ROOT);
        String coords;     // the coordinate part of the URI
        String query;      // the q=<…> value, when present
        if (lower.startsWith("geo:")) {
            // For geo:, parameters after '?' are split off before trimming at ';', so
            // "geo:12.5,7.25;u=30?q=cafe" yields coordinates "12.5,7.25" and query "cafe".
            String body = raw.substring(4);
            int q = body.indexOf('?');
            coords = q < 0 ? body : body.substring(0, q);
            String params = q < 0 ? "" : body.substring(q + 1);
            query = param(params, "q");
            int semi = coords.indexOf(';');
            if (semi >= 0) coords = coords.substring(0, semi);
        } else if (lower.startsWith("google.navigation:")) {
            // google.navigation:q=<…>[&ll=lat,lng] — Google Maps' own scheme.
            String spec = raw.substring("google.navigation:".length());
            query = param(spec, "q");
            // Either value is null when its key is missing.
            coords = param(spec, "ll");
        } else {
            return null;
        }
        // The coordinate part is labelled only by its own "(name)"; without one the name is "".
        GeoTarget coordTarget = latLng(coords, "");
        // Treat the conventional 0,0 "no coordinate" sentinel as absent — a q= must still win.
        if (coordTarget != null && coordTarget.lat == 0.0 && coordTarget.lng == 0.0) {
            // Dropping it means "geo:0,0?q=Main+St" yields a pure address query with no position.
            coordTarget = null;
        }
        if (query != null && !query.trim().isEmpty()) {
            // A q= always wins; it is only pre-resolved when q= itself is coordinates.
            GeoTarget parsedQuery = latLng(query, null);
            if (parsedQuery != null) return parsedQuery;
            // Address query: keep any real coordinate it came with.
            return new GeoTarget(
                    coordTarget == null ? null : coordTarget.lat,
                    coordTarget == null ? null : coordTarget.lng,
                    "", query.trim());
        }
        return coordTarget; // pure coordinates (possibly + label), or null
    }

    private static GeoTarget latLng(String s, String fallbackName) {
        if (s == null) return null;
        Matcher m = LATLNG.matcher(s);
        if (!m.matches()) return null;
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(m.group(1));
            lng = Double.parseDouble(m.group(2));
        } catch (NumberFormatException e) {
            return null;
        }
        // Out-of-range values such as 91,0 are rejected as if they had not parsed.
        if (Math.abs(lat) > 90.0 || Math.abs(lng) > 180.0) return null;
        String label = m.group(3) != null ? m.group(3).trim() : (fallbackName == null ? "" : fallbackName);
        return new GeoTarget(lat, lng, label, "");
    }

    /** Pull a single {@code key=value} from a query-ish string, url-decoding the value. */
    private static String param(String params, String key) {
        // An empty params string splits into one empty part whose key never matches, so the result
        // is null; a matching key without '=' returns "". Keys match ignoring case, and the first
        // match wins.
        String[] parts = params.split("&");
        for (String p : parts) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            if (!k.equalsIgnoreCase(key)) continue;
            String v = eq < 0 ? "" : p.substring(eq + 1);
            try {
                // URLDecoder also turns '+' into a space, so "Main+St" becomes "Main St".
                v = URLDecoder.decode(v, StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
                // keep the raw value on any decode failure
            }
            return v;
        }
        return null;
    }
}
