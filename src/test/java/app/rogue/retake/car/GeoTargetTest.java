/*
 * Pins down GeoTarget.parse: which geo: and google.navigation: strings give coordinates, a name or
 * a query, and which give null.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules that turn geo: and google.navigation: links into destinations. */
public class GeoTargetTest {
  /**
   * Compares boxed Doubles, so passing null checks that no position was read.
   */
  private static void assertTarget(GeoTarget t, Double lat, Double lng, String name, String query) {
    assertEquals(lat, t.lat);
    assertEquals(lng, t.lng);
    assertEquals(name, t.name);
    assertEquals(query, t.query);
  }

  @Test
  public void coordinatesWithLabelAndParameters() {
    // Surrounding spaces and the scheme's case are ignored, a parenthesised label becomes the
    // name, and ;u= parameters are dropped.
    assertTarget(GeoTarget.parse(" geo:37.4,-122.1 (Home) "), 37.4, -122.1, "Home", "");
    assertTarget(GeoTarget.parse("GEO:12.5,7.25;u=30"), 12.5, 7.25, "", "");
  }

  @Test
  public void queryWinsOverCoordinates() {
    // A text q is URL-decoded into the query, a q holding coordinates and a label replaces the
    // path's position, and a blank q leaves both name and query empty.
    assertTarget(GeoTarget.parse("geo:12.5,7.25?q=Main+St%205"), 12.5, 7.25, "", "Main St 5");
    assertTarget(GeoTarget.parse("geo:1,2?q=48.85,2.35(Louvre)"), 48.85, 2.35, "Louvre", "");
    assertTarget(GeoTarget.parse("geo:1,2?q=%20"), 1.0, 2.0, "", "");
  }

  @Test
  public void zeroZeroIsNoPosition() {
    // Zero latitude and longitude count as no position, so 0,0 without a query yields null.
    GeoTarget t = GeoTarget.parse("geo:0,0?q=Harbor");
    assertTarget(t, null, null, "", "Harbor");
    assertFalse(t.hasPosition());
    assertNull(GeoTarget.parse("geo:0,0"));
  }

  @Test
  public void outOfRangeOrUnreadableIsNothing() {
    // Latitude past 90, longitude past 180, a leading plus sign, another scheme and null input all
    // give null.
    assertNull(GeoTarget.parse("geo:91,0"));
    assertNull(GeoTarget.parse("geo:0,180.5"));
    assertNull(GeoTarget.parse("geo:+1,2"));
    assertNull(GeoTarget.parse("https://example.org/?q=1,2"));
    assertNull(GeoTarget.parse(null));
  }

  @Test
  public void googleNavigationWithQueryAndLl() {
    assertTarget(GeoTarget.parse("google.navigation:q=Pier+39&ll=37.8,-122.4"), 37.8, -122.4, "", "Pier 39");
    assertTarget(GeoTarget.parse("google.navigation:ll=37.8,-122.4"), 37.8, -122.4, "", "");
    assertTarget(GeoTarget.parse("google.navigation:q=Pier+39"), null, null, "", "Pier 39");
  }
}
