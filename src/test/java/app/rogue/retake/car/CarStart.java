/*
 * The start of the car side in its host: the host asks RogueCarAppService for a session on a
 * TestCarContext (CarHost) and shows its screen. Prints the template that the map screen shows
 * before and after a phone is ready with a state. Run with the README's car start command (not a
 * test: Surefire runs it only when named).
 */
package app.rogue.retake.car;

import android.content.Intent;

import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class CarStart {
  private static String describe(Template t) {
    if (t instanceof MessageTemplate) {
      MessageTemplate m = (MessageTemplate) t;
      return "message \"" + m.getTitle() + "\": " + m.getMessage();
    }
    NavigationTemplate n = (NavigationTemplate) t;
    StringBuilder out = new StringBuilder("navigation, buttons:");
    for (Action a : n.getActionStrip().getActions()) {
      out.append(" [").append(a.getTitle() == null ? "icon" : a.getTitle()).append(']');
    }
    out.append(", map buttons: ").append(n.getMapActionStrip().getActions().size());
    if (n.getNavigationInfo() instanceof RoutingInfo) {
      RoutingInfo r = (RoutingInfo) n.getNavigationInfo();
      out.append(", step \"").append(r.getCurrentStep().getCue()).append("\" in ")
          .append(r.getCurrentDistance().getDisplayDistance()).append(" m");
    } else if (n.getNavigationInfo() != null) {
      out.append(", info: ").append(n.getNavigationInfo());
    }
    return out.toString();
  }

  @Test
  public void start() {
    MainActivity phone = PhoneHost.launch(null);
    CarHost.grantLocation();
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    System.out.println("session: " + host.session.getSession().getClass().getSimpleName()
        + ", screen: " + host.top().getClass().getSimpleName());
    System.out.println("no phone: " + describe(host.template()));
    PhoneHost.ready(phone);
    CarHost.update(phone, "{map:true,units:'metric',dest:{name:'Harbor'},"
        + "nav:{active:true,cue:'Turn left onto Dock Rd',maneuver:'TURN_LEFT',toManeuver:420,"
        + "remaining:5200,remainingSeconds:540}}");
    System.out.println("phone ready: " + describe(host.template()));
  }
}
