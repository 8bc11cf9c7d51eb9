/*
 * Drives a phone activity and a car host together under Robolectric, pushing JSON state from the
 * phone and checking what the car's test navigation manager records. The checks cover navigation
 * starts, trips sent, navigation ends, and the command returned when the car stops guidance.
 * Counts accumulate across the single test, so the updates must run in the order shown.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.car.app.navigation.model.Trip;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Guidance reported to the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class RogueCarSessionTest {
  // Builds active guidance state whose distance to the next maneuver and remaining trip seconds
  // vary, while total remaining distance stays at 2000.
  private static String nav(int toManeuver, int remainingSeconds) {
    return "{map:true,units:'metric',dest:{name:'Harbor'},nav:{active:true,cue:'Turn left',"
        + "maneuver:'TURN_LEFT',toManeuver:" + toManeuver + ",remaining:2000,remainingSeconds:"
        + remainingSeconds + "}}";
  }

  @Test
  public void reportsGuidanceAndTripsOnlyWhenTheyChange() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    TestNavigationManager navigation = host.navigation();
    // Navigation is active here but the map is off, so nothing is reported yet.
    CarHost.update(phone, "{map:false,nav:{active:true}}");
    assertEquals("map closed: not reported", 0, navigation.getNavigationStartedCount());

    CarHost.update(phone, nav(500, 600));
    assertEquals(1, navigation.getNavigationStartedCount());
    Trip trip = navigation.getTripsSent().get(0);
    assertEquals("Turn left", trip.getSteps().get(0).getCue().toString());
    assertEquals("Harbor", trip.getDestinations().get(0).getName().toString());
    assertEquals(500, trip.getStepTravelEstimates().get(0).getRemainingDistance().getDisplayDistance(), 0);
    // The expected step time is 600 seconds scaled by 500 of 2000 remaining distance: 600 × 500 /
    // 2000 = 150.
    assertEquals(150, trip.getStepTravelEstimates().get(0).getRemainingTimeSeconds());
    assertEquals(600, trip.getDestinationTravelEstimates().get(0).getRemainingTimeSeconds());

    // Going from 600 to 590 seconds is expected to leave the trip unchanged, so the trip count
    // stays at one.
    CarHost.update(phone, nav(500, 590));
    assertEquals("same minutes: no new trip", 1, navigation.getTripsSent().size());
    CarHost.update(phone, nav(3000, 600));
    // A maneuver distance of 3000 exceeds the remaining 2000, so the step estimate takes the full
    // 600 seconds.
    assertEquals("a step past the rest is the whole trip", 600,
        navigation.getTripsSent().get(1).getStepTravelEstimates().get(0).getRemainingTimeSeconds());

    CarHost.update(phone, "{map:true,nav:{active:false}}");
    assertEquals(1, navigation.getNavigationEndedCount());

    CarHost.update(phone, nav(500, 600));
    assertEquals(2, navigation.getNavigationStartedCount());
    // The trips sent are the first, the one after 3000, and this restart.
    assertEquals("a new start pushes its trip", 3, navigation.getTripsSent().size());
    navigation.getNavigationManagerCallback().onStopNavigation();
    // Lets the stop command reach the phone before its events are read.
    PhoneHost.idle();
    List<JSONObject> commands = PhoneHost.events("command");
    assertEquals("navStop", commands.get(commands.size() - 1).getString("action"));
  }
}
