package app.rogue.retake.car;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import androidx.car.app.validation.HostValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RogueCarAppServiceTest {
  @Test
  public void hostValidatorAllowsEveryHostOnlyForDebuggableBuilds() {
    RogueCarAppService service = Robolectric.setupService(RogueCarAppService.class);
    ApplicationInfo info = service.getApplicationInfo();

    info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    HostValidator release = service.createHostValidator();
    assertNotSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, release);
    // the car library's allow-list, read from its packaged resources
    assertTrue(release.getAllowedHosts().containsKey("com.google.android.projection.gearhead"));

    info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
  }
}
