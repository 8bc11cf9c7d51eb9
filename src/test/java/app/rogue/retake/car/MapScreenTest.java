/*
 * Exercises MapScreen through CarHost and a launched phone. It covers the prompts shown before the
 * phone and location are ready, and the navigation template for a closed map, a route preview,
 * guidance and arrival. It also checks the commands the buttons send, the redraw throttle, and how
 * alerts and toasts reach the host at each API level.
 */
package app.rogue.retake.car;

import static app.rogue.retake.PhoneHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.lifecycle.Lifecycle;

import android.content.Intent;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The car map screen, and alerts and toasts in the car. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class MapScreenTest {
  // Icon-only actions have no title, so this yields null for them.
  private static String title(Action a) { return a.getTitle() == null ? null : a.getTitle().toString(); }

  // Reads the newest command event as its action plus its path, or its type when there is no path;
  // with neither, optString gives an empty string, as in "navStart ".
  private static String lastCommand() throws Exception {
    List<JSONObject> all = PhoneHost.events("command");
    JSONObject c = all.get(all.size() - 1);
    return c.getString("action") + " " + c.optString("path", c.optString("type"));
  }

  @Test
  public void showsPromptsThenTheNavigationTemplateWhoseButtonsSendCommands() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    // The prompts come in order: first for a phone that is not ready, then for a ready phone
    // without location permission.
    assertEquals("Open Rogue on your phone", ((MessageTemplate) host.template()).getTitle().toString());
    PhoneHost.ready(phone);
    assertEquals("Allow location for Rogue", ((MessageTemplate) host.template()).getTitle().toString());
    CarHost.grantLocation();

    CarHost.update(phone, "{map:false}");
    NavigationTemplate closed = (NavigationTemplate) host.template();
    List<Action> top = closed.getActionStrip().getActions();
    assertEquals("Show map", title(top.get(0)));
    // With the map closed, the strip holds Show map and one other action, and the map strip holds
    // pan between two custom buttons.
    assertEquals(2, top.size());
    assertEquals(List.of(Action.TYPE_PAN, Action.TYPE_CUSTOM, Action.TYPE_CUSTOM),
        closed.getMapActionStrip().getActions().stream().map(Action::getType).toList());
    assertEquals("Rogue\u2019s map is closed on your phone",
        ((MessageInfo) closed.getNavigationInfo()).getTitle().toString());
    CarHost.click(top.get(0).getOnClickDelegate());
    assertEquals("open /map", lastCommand());

    // A preview shows the destination name as title and the summary as text, and its first action
    // starts navigation.
    CarHost.update(phone, "{map:true,canNavigate:true,dest:{name:'Harbor'},summary:'12 min'}");
    NavigationTemplate preview = (NavigationTemplate) host.template();
    assertEquals("Harbor", ((MessageInfo) preview.getNavigationInfo()).getTitle().toString());
    assertEquals("12 min", ((MessageInfo) preview.getNavigationInfo()).getText().toString());
    CarHost.click(preview.getActionStrip().getActions().get(0).getOnClickDelegate());
    assertEquals("navStart ", lastCommand());

    CarHost.update(phone, "{map:true,units:'metric',dest:{name:'Harbor'},nav:{active:true,"
        + "cue:'Turn left',maneuver:'TURN_LEFT',toManeuver:420,remaining:5200,remainingSeconds:540}}");
    NavigationTemplate guiding = (NavigationTemplate) host.template();
    // While guiding, remaining 5200 m in metric displays as 5.2 and the step distance as 420; the
    // second strip action sends a slow alert command.
    assertEquals(4, guiding.getActionStrip().getActions().size());
    assertEquals(List.of(Action.TYPE_CUSTOM, Action.TYPE_PAN, Action.TYPE_CUSTOM),   // police, pan, menu
        guiding.getMapActionStrip().getActions().stream().map(Action::getType).toList());
    RoutingInfo step = (RoutingInfo) guiding.getNavigationInfo();
    assertEquals("Turn left", step.getCurrentStep().getCue().toString());
    assertEquals(420, step.getCurrentDistance().getDisplayDistance(), 0);
    assertEquals(5.2, guiding.getDestinationTravelEstimate().getRemainingDistance().getDisplayDistance(), 0);
    assertEquals(540, guiding.getDestinationTravelEstimate().getRemainingTimeSeconds());
    CarHost.click(guiding.getActionStrip().getActions().get(1).getOnClickDelegate());
    assertEquals("alert slow", lastCommand());

    // Arrival replaces the routing step with a message that names the destination.
    CarHost.update(phone, "{map:true,dest:{name:'Harbor'},nav:{active:true,arrived:true}}");
    MessageInfo arrived = (MessageInfo) ((NavigationTemplate) host.template()).getNavigationInfo();
    assertEquals("You have arrived", arrived.getTitle().toString());
    assertEquals("Harbor", arrived.getText().toString());
  }

  @Test
  public void redrawsOnlyForVisibleChangesAtMostOncePerSecond() {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost.grantLocation();
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    CarHost.update(phone, "{map:true,summary:'a'}");
    // Idling two seconds clears the one-second window before the redraw count is taken.
    PhoneHost.idleFor(Duration.ofSeconds(2));
    host.template();
    int before = host.redraws;
    // A new position alone changes nothing drawn on the template, so no redraw is asked for.
    CarHost.update(phone, "{map:true,summary:'a',position:[1,2]}");
    PhoneHost.idleFor(Duration.ofSeconds(2));
    assertEquals("nothing visible changed", before, host.redraws);

    // A visible change redraws at once; the two changes that follow within the same second merge
    // into a single redraw once the second has passed.
    CarHost.update(phone, "{map:true,summary:'b'}");
    assertEquals(before + 1, host.redraws);
    host.template();
    CarHost.update(phone, "{map:true,summary:'c'}");
    CarHost.update(phone, "{map:true,summary:'d'}");
    assertEquals("within the second: waits", before + 1, host.redraws);
    PhoneHost.idleFor(Duration.ofSeconds(1));
    assertEquals(before + 2, host.redraws);
  }

  @Test
  public void alertsShowOnAVisibleSessionAsToastsBelowApiFiveAndNotWithoutOne() {
    MainActivity phone = PhoneHost.launch(null);
    CarHost host = new CarHost();
    String alert = "{type:'danger',title:'Crash ahead',sub:'Left lane'}";
    // An alert sent before any session exists is dropped, not kept for the session that opens
    // next.
    call(phone, "a0", "CarBridge", "alert", alert);
    host.open(new Intent(), Lifecycle.State.RESUMED);
    assertTrue("no session: nothing", host.alerts.isEmpty());

    // With a resumed session the alert goes to the AppManager's showAlert, which CarHost records.
    call(phone, "a1", "CarBridge", "alert", alert);
    assertEquals(1, host.alerts.size());
    assertEquals("Crash ahead", host.alerts.get(0).getTitle().toString());
    assertEquals("Left lane", host.alerts.get(0).getSubtitle().toString());

    // At API level 4 the alert becomes a toast that joins title and sub with a middle dot, an
    // empty toast text shows nothing, and no further alert is recorded.
    host.car.updateHandshakeInfo(new HandshakeInfo("host", 4));
    call(phone, "a2", "CarBridge", "alert", alert);
    call(phone, "t0", "CarBridge", "toast", "{text:''}");
    call(phone, "t1", "CarBridge", "toast", "{text:'Regrouping'}");
    assertEquals(List.of("Crash ahead \u00b7 Left lane", "Regrouping"),
        host.app.getToastsShown().stream().map(CharSequence::toString).toList());
    assertEquals(1, host.alerts.size());
  }
}
