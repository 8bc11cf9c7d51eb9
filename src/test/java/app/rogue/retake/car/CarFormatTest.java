/*
 * Checks CarFormat's plain conversions of page values into car text, maneuver types, drawables and
 * alert colours; it needs no Android runtime, so plain JUnit runs it.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;

import androidx.car.app.navigation.model.Maneuver;

import app.rogue.retake.R;

import org.junit.Test;

/** Units, manoeuvres and alerts on the car screens. */
public class CarFormatTest {
  @Test
  public void metricDistancesAroundTheUnitBoundaries() {
    // Metric switches from metres to kilometres at 1000 m; 999.4 rounds to 999 m, 9999 m is 9.999
    // km and shows as a whole 10 km, and 25.4 km shows as 25 km.
    assertEquals("999 m", CarFormat.distance(999.4, "metric"));
    assertEquals("1 km", CarFormat.distance(1000, "metric"));
    assertEquals("1.5 km", CarFormat.distance(1500, "metric"));
    assertEquals("10 km", CarFormat.distance(9999, "metric"));
    assertEquals("25 km", CarFormat.distance(25400, "metric"));
  }

  @Test
  public void imperialDistancesAroundTheUnitBoundaries() {
    // Only the exact string "metric" selects metric, so null, empty and "METRIC" all give
    // imperial; 160 m is about 525 ft and shows to the nearest ten as 520 ft, while 161 m already
    // reaches 0.1 mi.
    assertEquals("330 ft", CarFormat.distance(100, "imperial"));
    assertEquals("520 ft", CarFormat.distance(160, null));
    assertEquals("0.1 mi", CarFormat.distance(161, ""));
    assertEquals("3.1 mi", CarFormat.distance(5000, "METRIC"));
    assertEquals("12 mi", CarFormat.distance(20000, ""));
  }

  @Test
  public void unknownKindsFallBack() {
    // Null and unknown inputs each have a fallback: type 36, the straight icon, and the police
    // icon and label; sharp and ramp turns reuse the plain and slight icons.
    assertEquals(36, CarFormat.maneuverType(null));
    assertEquals(36, CarFormat.maneuverType("WARP"));
    assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CCW, CarFormat.maneuverType("ROUNDABOUT_LEFT"));
    assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CW, CarFormat.maneuverType("ROUNDABOUT_RIGHT"));
    assertEquals(R.drawable.car_turn_left, CarFormat.maneuverIcon("TURN_SHARP_LEFT"));
    assertEquals(R.drawable.car_slight_right, CarFormat.maneuverIcon("RAMP_RIGHT"));
    assertEquals(R.drawable.car_straight, CarFormat.maneuverIcon(null));
    assertEquals(R.drawable.car_police, CarFormat.alertIcon("meteor"));
    assertEquals("Police", CarFormat.alertLabel(null));
    assertEquals(0xFF4D8DFF, CarFormat.alertColor("meteor"));
    assertEquals(0xFFFF3D3D, CarFormat.alertColor("danger"));
  }
}
