/*
 * Drives CarLocationService while a car session exists. A simulated fix must reach the page as a
 * location event. The service's notification must follow the page's navigation state and alerts,
 * and the car extender's importance rises for an alert.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.car.app.notification.CarAppExtender;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Location while driving, and its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class CarLocationServiceTest {
  // Renders the notification as "title | text", adding " | car <importance>" when the
  // CarAppExtender has a content title; it prefers notification 4401 posted through
  // NotificationManager and otherwise takes the foreground notification.
  private static String shown(CarLocationService service) {
    Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(4401);
    if (n == null) n = shadowOf(service).getLastForegroundNotification();
    CarAppExtender car = new CarAppExtender(n);
    return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT)
        + (car.getContentTitle() == null ? "" : " | car " + car.getImportance());
  }

  @Test
  public void sendsEveryFixAndShowsTheNextTurnArrivalAndAlerts() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost.grantLocation();
    // Opening the session only to CREATED keeps it hidden, and the service created next must
    // already show its running notification.
    new CarHost().open(new Intent(), Lifecycle.State.CREATED);   // a session, hidden
    CarLocationService service = Robolectric.buildService(CarLocationService.class).create().get();
    assertEquals("Rogue is running in Android Auto | Your position is used while you ride", shown(service));

    Location fix = new Location("fused");
    fix.setLatitude(51.5);
    fix.setLongitude(-0.1);
    // One simulated fix gives exactly one location event; the fix sets no accuracy or bearing, yet
    // the event is expected to carry accuracy 50 and a JSON null heading.
    shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
    PhoneHost.idle();
    List<JSONObject> fixes = PhoneHost.events("location");
    assertEquals(1, fixes.size());
    assertEquals(51.5, fixes.get(0).getDouble("lat"), 0);
    assertEquals(50.0, fixes.get(0).getDouble("accuracy"), 0);
    assertTrue(fixes.get(0).isNull("heading"));

    // Metric units turn toManeuver 420 into the title "420 m", with the cue as text at low
    // importance; arrival swaps in a fixed title and the destination name.
    CarHost.update(phone, "{units:'metric',nav:{active:true,cue:'Turn left',maneuver:'TURN_LEFT',toManeuver:420}}");
    assertEquals("420 m | Turn left | car " + NotificationManagerCompat.IMPORTANCE_LOW, shown(service));
    CarHost.update(phone, "{dest:{name:'Harbor'},nav:{active:true,arrived:true}}");
    assertEquals("You have arrived | Harbor | car " + NotificationManagerCompat.IMPORTANCE_LOW, shown(service));

    // An alert from the page replaces the navigation text with its title and sub, and raises the
    // car importance to high.
    PhoneHost.call(phone, "a", "CarBridge", "alert", "{type:'danger',title:'Crash ahead',sub:'Left lane'}");
    assertEquals("Crash ahead | Left lane | car " + NotificationManagerCompat.IMPORTANCE_HIGH, shown(service));
  }
}
