/*
 * Creates the Android Auto service, which checks the connecting host and starts a new
 * RogueCarSession for every session the host asks for.
 */
package app.rogue.retake.car;

import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.R;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.validation.HostValidator;

/** The Android Auto entry point. */
public class RogueCarAppService extends CarAppService {
    // Debug builds accept any host; other builds only the hosts in the allow-list.
    @Override
    public HostValidator createHostValidator() {
        // FLAG_DEBUGGABLE is set on debuggable builds, which skip the host check.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
            .addAllowedHosts(R.array.hosts_allowlist_sample)
            .build();
    }

    @Override
    public Session onCreateSession(SessionInfo info) {
        // Each session gets its own instance; shared state lives in the RogueCar hub.
        return new RogueCarSession();
    }
}
