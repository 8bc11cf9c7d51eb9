/*
 * Runs one Android Auto session that shows the MapScreen and reports the phone's guidance to the
 * host's NavigationManager. Lifecycle callbacks register the session as a hub listener and update
 * the session count and visibility. On every hub change it starts or ends host navigation to
 * match, then pushes a trip only when its visible content has changed. Navigate intents, at launch
 * or later, become navigate commands sent through the hub.
 */
package app.rogue.retake.car;

import android.content.Intent;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.CarIcon;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.Trip;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Android Auto session. Starts on the {@link MapScreen} and mirrors the phone's guidance to the
 * host as a trip.
 */
public class RogueCarSession extends Session implements RogueCar.Listener {
    /**
     * Set in onCreate and used by every later callback.
     */
    private RogueCar hub;
    /**
     * True between a successful navigationStarted() and the matching navigationEnded() or a stop
     * from the host.
     */
    private boolean navStarted = false;
    /**
     * The content signature of the last trip pushed; an equal key skips the rebuild.
     */
    private String tripKey = "";

    public RogueCarSession() {
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
                hub = RogueCar.get(getCarContext());

                // Stopping guidance from the host stops it on the phone too.
                getCarContext().getCarService(NavigationManager.class).setNavigationManagerCallback(
                    new NavigationManagerCallback() {
                        // The host already stopped, so only the flag is reset before the phone is
                        // told; navigationEnded() isn't called.
                        @Override public void onStopNavigation() {
                            navStarted = false;
                            hub.send("navStop");
                        }
                        @Override public void onAutoDriveEnabled() {
                            // Turns on route simulation in the hub, which starts it once guidance
                            // on a "nav" route is active.
                            hub.setAutoDrive(true);
                        }
                    });

                // Registered before sessionStarted(), so the change that call broadcasts reaches
                // this session too.
                hub.addListener(RogueCarSession.this);
                hub.sessionStarted();
            }

            @Override
            public void onStart(LifecycleOwner owner) { hub.setSessionVisible(true); }

            @Override
            public void onStop(LifecycleOwner owner) { hub.setSessionVisible(false); }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                hub.removeListener(RogueCarSession.this);
                // Tells the host that guidance is over only if this session had reported that it
                // started.
                if (navStarted) getCarContext().getCarService(NavigationManager.class).navigationEnded();
                navStarted = false;
                // Give the callback slot back when the session that filled it goes away.
                getCarContext().getCarService(NavigationManager.class).clearNavigationManagerCallback();
                // Last, after the navigation teardown above.
                hub.sessionEnded();
            }
        });
    }

    @Override
    public Screen onCreateScreen(Intent intent) {
        // Handles a launch intent before the map screen is built; the command queues if the phone
        // isn't ready yet.
        navigateIntent(intent);
        return new MapScreen(getCarContext());
    }

    /** Navigation intents can arrive at launch and while the session is running. */
    @Override
    public void onNewIntent(Intent intent) {
        navigateIntent(intent);
    }

    private void navigateIntent(Intent intent) {
        // Only ACTION_NAVIGATE intents with data are handled.
        if (!CarContext.ACTION_NAVIGATE.equals(intent.getAction())) return;
        android.net.Uri data = intent.getData();
        if (data == null) return;
        GeoTarget target = GeoTarget.parse(data.toString());
        // A URI GeoTarget can't parse is ignored.
        if (target == null) return;
        RogueCar.get(getCarContext()).send(CarBridgePlugin.navigateCommand(target, true));
    }

    @Override
    public void onCarChanged() {
        NavigationManager manager = getCarContext().getCarService(NavigationManager.class);
        // Only report navigation to the host while the map is open and guiding.
        boolean active = hub.mapOpen() && hub.isNavigating();
        if (active && !navStarted) {
            try {
                manager.navigationStarted();
                navStarted = true;
                // Clearing the key makes updateTrip push a trip right after navigation starts.
                tripKey = ""; // force the first trip through
            } catch (RuntimeException e) {
                // The host refused: stay out, and try again on the next change.
            }
        } else if (!active && navStarted) {
            manager.navigationEnded();
            navStarted = false;
        }
        // Runs after every change, but updateTrip returns early unless the visible content
        // differs.
        if (navStarted) updateTrip(manager);
    }

    /**
     * Push the next maneuver and the destination estimate to the host. The trip is rebuilt only when
     * the loading flag, the cue, the maneuver, or the visible distances and minutes change.
     */
    private void updateTrip(NavigationManager manager) {
        JSONObject state = hub.state();
        JSONObject nav = state == null ? null : state.optJSONObject("nav");
        // Nothing is pushed without nav data or after arrival.
        if (nav == null || nav.optBoolean("arrived")) return;

        boolean metric = "metric".equals(state.optString("units"));
        String maneuver = nav.optString("maneuver", "STRAIGHT");
        // Distances enter the key as formatted text and time as whole minutes, so small changes
        // don't rebuild the trip: 290 seconds gives 290/60 = 4.83, which rounds to 5, the same as
        // 300 seconds.
        String key = nav.optBoolean("loading") + "|" + nav.optString("cue") + "|" + maneuver
            + "|" + CarFormat.distance(nav.optDouble("toManeuver"), metric ? "metric" : "")
            + "|" + CarFormat.distance(nav.optDouble("remaining"), metric ? "metric" : "")
            + "|" + Math.round(nav.optDouble("remainingSeconds") / 60);
        if (key.equals(tripKey)) return;
        tripKey = key;

        Trip.Builder builder = new Trip.Builder();
        // While loading, the trip carries only the loading flag, with no step or destination.
        if (nav.optBoolean("loading")) {
            builder.setLoading(true);
        } else {
            String cue = nav.optString("cue", "Continue");
            CarIcon icon = new CarIcon.Builder(
                IconCompat.createWithResource(getCarContext(), CarFormat.maneuverIcon(maneuver))).build();
            Step step = new Step.Builder(cue)
                .setManeuver(new Maneuver.Builder(CarFormat.maneuverType(maneuver))
                    .setIcon(icon).build())
                .build();
            JSONObject dest = state.optJSONObject("dest");
            // A missing dest or an empty name is shown as "Destination".
            String destName = dest == null || dest.optString("name").isEmpty() ? "Destination"
                : dest.optString("name");
            builder.addStep(step, MapScreen.estimate(stepEstimate(nav), metric));
            builder.addDestination(new Destination.Builder().setName(destName).build(),
                MapScreen.estimate(nav, metric));
        }
        // If the host rejects the update the error is dropped, and because tripKey is already set,
        // the same content is not retried.
        try {
            manager.updateTrip(builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The estimate for the next step: its distance, and the remaining time scaled by the share of the
     * remaining distance that step covers.
     */
    private static JSONObject stepEstimate(JSONObject nav) {
        JSONObject out = new JSONObject();
        try {
            double toManeuver = nav.optDouble("toManeuver", 0);
            // Clamped to at least 1 to avoid dividing by zero; a missing or zero distance counts
            // as 1.
            double remaining = Math.max(1, nav.optDouble("remaining", 1));
            out.put("remaining", toManeuver);
            // The share is capped at 1, so the step never takes longer than the whole trip: 500 to
            // the maneuver of 2000 remaining, with 600 seconds left, gives 600 × 0.25 = 150
            // seconds.
            out.put("remainingSeconds",
                nav.optDouble("remainingSeconds", 0) * Math.min(1, toManeuver / remaining));
        } catch (JSONException ignored) {}
        return out;
    }
}
