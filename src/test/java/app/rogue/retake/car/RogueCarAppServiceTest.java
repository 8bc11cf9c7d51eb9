/*
 * Covers RogueCarAppService. It checks which host validator the service picks for debuggable and
 * release builds. It also follows a session through its life: reporting itself, starting
 * CarLocationService, sending a navigate command from its start intent, and stopping the service
 * when destroyed.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Android Auto service and its sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class RogueCarAppServiceTest {
  @Test
  public void hostValidatorAllowsEveryHostOnlyForDebuggableBuilds() {
    RogueCarAppService service = Robolectric.setupService(RogueCarAppService.class);
    ApplicationInfo info = service.getApplicationInfo();

    // The flag is changed on the service's own ApplicationInfo, so each createHostValidator call
    // sees the build type set just before it.
    info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    HostValidator release = service.createHostValidator();
    assertNotSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, release);
    // the car library's allow-list, read from its packaged resources
    assertTrue(release.getAllowedHosts().containsKey("com.google.android.projection.gearhead"));

    info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
  }

  @Test
  public void sessionCountsRunsLocationShowsTheMapAndNavigatesFromIntents() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity phone = PhoneHost.launch(null);
    CarHost.grantLocation();
    // A geo: link at 0,0 with a query gives a target that has a query and no position.
    CarHost host = new CarHost().open(
        new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:0,0?q=Harbor+Rd")), Lifecycle.State.RESUMED);
    assertTrue(RogueCar.get(app).status().getBoolean("session"));
    assertEquals(CarLocationService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(host.top() instanceof MapScreen);

    // An out-of-range link arriving as a new intent must add no command; once the phone is ready
    // exactly one command is recorded, the navigate from the start intent, with start set.
    host.session.getSession().onNewIntent(new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:91,0")));
    PhoneHost.ready(phone);
    List<JSONObject> commands = PhoneHost.events("command");
    assertEquals("the unreadable link sends nothing", 1, commands.size());
    assertEquals("navigate", commands.get(0).getString("action"));
    assertEquals("Harbor Rd", commands.get(0).getString("query"));
    assertTrue(commands.get(0).getBoolean("start"));

    // Destroying the session clears the session flag in RogueCar's status and stops the location
    // service.
    host.move(Lifecycle.State.DESTROYED);
    assertFalse(RogueCar.get(app).status().getBoolean("session"));
    assertEquals(CarLocationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
