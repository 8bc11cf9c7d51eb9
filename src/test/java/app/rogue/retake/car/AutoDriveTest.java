/*
 * Checks AutoDrive, which walks a flat list of latitude and longitude pairs in 13.4 m steps and
 * hands each step to a callback as a Location, together with its metres and bearing helpers. The
 * first test runs it through the car host: the navigation manager's auto-drive callback starts
 * simulated fixes, which reach the page as "location" events marked simulated. Real GPS fixes are
 * dropped while the drive runs, and they pass again once the page reports that guidance is no
 * longer active. The other two tests cover the geometry alone.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The host's simulated drive and the route geometry it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class AutoDriveTest {
  @Test
  public void hostAutoDriveMovesAlongTheNavRouteUntilGuidanceEnds() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost.grantLocation();
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    CarLocationService gps = Robolectric.buildService(CarLocationService.class).create().get();
    // The points are flat lat,lng pairs, here a single segment heading due east along latitude
    // 51.5.
    PhoneHost.call(phone, "r", "CarBridge", "setRoute", "{points:[51.5,-0.1,51.5,-0.09],kind:'nav'}");
    CarHost.update(phone, "{map:true,nav:{active:true}}");
    host.navigation().getNavigationManagerCallback().onAutoDriveEnabled();
    // One second of the main clock yields two simulated fixes, 13.4 m and 26.8 m from the start.
    PhoneHost.idleFor(Duration.ofSeconds(1));
    Location real = new Location("fused");
    // A real fix delivered during the drive must not reach the page.
    gps.onLocationChanged(real);
    PhoneHost.idle();

    List<JSONObject> fixes = PhoneHost.events("location");
    assertEquals("two simulated fixes, the real one dropped", 2, fixes.size());
    JSONObject first = fixes.get(0);
    assertTrue(first.getBoolean("simulated"));
    // Heading 90 means due east, matching the route.
    assertEquals(90, first.getDouble("heading"), 0.1);
    assertEquals(13.4, first.getDouble("speed"), 1e-6);
    assertEquals(13.4, AutoDrive.metres(51.5, -0.1, first.getDouble("lat"), first.getDouble("lng")), 0.01);
    assertEquals(26.8, AutoDrive.metres(51.5, -0.1, fixes.get(1).getDouble("lat"), fixes.get(1).getDouble("lng")), 0.01);

    CarHost.update(phone, "{map:true,nav:{active:false}}");
    // Once guidance ends, three more seconds produce no further simulated fixes.
    PhoneHost.idleFor(Duration.ofSeconds(3));
    gps.onLocationChanged(real);
    PhoneHost.idle();
    fixes = PhoneHost.events("location");
    assertEquals("stopped; real fixes pass again", 3, fixes.size());
    // The real fix now passes and carries no "simulated" key.
    assertFalse(fixes.get(2).has("simulated"));
  }

  @Test
  public void distanceAndBearing() {
    // One degree of latitude, 111195 m, matches a sphere with a radius of 6371 km.
    assertEquals(111195, AutoDrive.metres(0, 0, 1, 0), 1);
    assertEquals(0, AutoDrive.metres(10, 10, 10, 10), 0);
    // Bearings are degrees clockwise from north: east 90, south 180, west 270.
    assertEquals(90, AutoDrive.bearing(0, 0, 0, 1), 1e-9);
    assertEquals(180, AutoDrive.bearing(1, 0, 0, 0), 1e-9);
    assertEquals(270, AutoDrive.bearing(0, 1, 0, 0), 1e-9);
  }

  @Test
  public void stepsAcrossSegmentsAndEndsOnTheLastPoint() {
    List<Location> fixes = new ArrayList<>();
    // east about 11.1 m, a repeated point, then north about 11.1 m
    double[] route = {0, 0, 0, 0.0001, 0, 0.0001, 0.0001, 0.0001};
    new AutoDrive(route, fixes::add).start();
    // The route is about 22.2 m long, so ten seconds give one 13.4 m step and then a final fix,
    // after which the drive stops.
    PhoneHost.idleFor(Duration.ofSeconds(10));
    assertEquals(2, fixes.size());
    Location mid = fixes.get(0);
    assertEquals(0.0001, mid.getLongitude(), 1e-12);
    // The first step passes the 11.1 m corner, so its distance north of the corner equals 13.4
    // minus the first segment, about 2.3 m.
    assertEquals(13.4 - AutoDrive.metres(0, 0, 0, 0.0001), AutoDrive.metres(0, 0.0001, mid.getLatitude(), 0.0001), 1e-6);
    // Bearing 0 (north) shows the zero-length repeated segment was stepped over, not used for the
    // heading.
    assertEquals(0, mid.getBearing(), 1e-3);
    // The last fix equals the final point exactly, with no tolerance.
    assertEquals(0.0001, fixes.get(1).getLatitude(), 0);
    assertEquals(0.0001, fixes.get(1).getLongitude(), 0);
  }
}
