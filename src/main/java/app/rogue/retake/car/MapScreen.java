/*
 * Drives the head-unit map screen. While its lifecycle is alive it subscribes to the RogueCar hub
 * and its alert callback, hands the drawing surface to CarMapRenderer, and turns the hub's JSON
 * state into a template on each invalidate. State changes arrive through onCarChanged, which
 * compares a key string of everything the template shows against the key last rendered and
 * schedules at most one rebuild per second. onGetTemplate picks a phone prompt, a location prompt
 * or the navigation template, and button taps send JSON commands back through the hub.
 */
package app.rogue.retake.car;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Alert;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.rogue.retake.MainActivity;
import app.rogue.retake.R;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** The head-unit map: a camera-projection map ({@link CarMapRenderer}) under a live overlay. */
final class MapScreen extends Screen implements RogueCar.Listener, RogueCar.AlertListener {

    private final RogueCar hub;
    private final CarMapRenderer map;

    /** Minimum gap between template rebuilds. */
    private static final long REDRAW_MS = 1000;

    /** Alert buttons on the top action strip while navigating. */
    private static final String[] RIGHT_ALERTS = {"danger", "slow", "pitstop", "trouble"};

    /**
     * Main-thread handler that holds the delayed redraw; it is cleared in onDestroy so no
     * invalidate runs after the screen is gone.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Key of the template last built, set in onGetTemplate.
     */
    private String shownKey = "";
    private long lastRedraw = 0;
    /**
     * Incremented for each shown alert so every car alert gets its own id.
     */
    private int alertId = 1;

    MapScreen(CarContext ctx) {
        super(ctx);
        hub = RogueCar.get(ctx);
        map = new CarMapRenderer(ctx);
        // Tying registration to the lifecycle keeps the hub from calling back into a destroyed
        // screen and closes the renderer exactly when the screen ends.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onCreate(LifecycleOwner o) {
                hub.addListener(MapScreen.this);
                hub.setAlertListener(MapScreen.this);
                // The renderer receives the map surface and its callbacks from the host.
                ctx.getCarService(AppManager.class).setSurfaceCallback(map);
            }
            @Override public void onDestroy(LifecycleOwner o) {
                hub.removeListener(MapScreen.this);
                hub.setAlertListener(null);
                main.removeCallbacksAndMessages(null);
                map.close();
            }
        });
    }

    void zoom(int delta) { map.zoom(delta); }

    /** Frequent fixes route here; only rebuild the template when something changed, rate-limited. */
    @Override public void onCarChanged() {
        // Unchanged keys are dropped, so position-only updates never rebuild the template.
        if (key().equals(shownKey)) return;
        // Example: the last redraw was at uptime 10,000 and a change comes at 10,400, giving a
        // wait of 600. A further change at 10,700 replaces the pending runnable with one 300 ms
        // out, so both changes land at 11,000 as a single rebuild.
        long wait = lastRedraw + REDRAW_MS - SystemClock.uptimeMillis();
        main.removeCallbacks(redraw);
        if (wait <= 0) redraw.run();
        else main.postDelayed(redraw, wait);
    }

    private final Runnable redraw = () -> {
        // Stamping the time before invalidate makes the next change measure its delay from this
        // rebuild.
        lastRedraw = SystemClock.uptimeMillis();
        invalidate();
    };

    /** Every value the template depends on, so we don't rebuild for position-only ticks. */
    private String key() {
        JSONObject s = hub.state();
        JSONObject nav = s == null ? null : s.optJSONObject("nav");
        boolean metric = s != null && "metric".equals(s.optString("units"));
        // Includes phone presence, location permission, and the map and follow state, so a flip in
        // any of them triggers a rebuild.
        StringBuilder sb = new StringBuilder()
            .append(hub.hasPhone()).append('|').append(CarLocationService.allowed(getCarContext())).append('|')
            .append(hub.mapOpen()).append('|').append(hub.following()).append('|');
        if (s != null) {
            sb.append(s.optBoolean("canNavigate")).append('|')
                .append(s.optString("summary")).append('|');
            JSONObject dest = s.optJSONObject("dest");
            sb.append(dest == null ? "" : dest.optString("name")).append('|');
        }
        // Distances are compared as formatted strings and time as rounded minutes, so only changes
        // visible on screen count. With 610 seconds remaining (10 minutes), a move to 640 (11)
        // rebuilds but a move to 620 (10) does not.
        if (nav != null && nav.optBoolean("active")) {
            sb.append(nav.optBoolean("arrived")).append(nav.optBoolean("loading")).append('|')
                .append(nav.optString("cue")).append('|').append(nav.optString("maneuver")).append('|')
                .append(CarFormat.distance(nav.optDouble("toManeuver"), metric ? "metric" : ""))
                .append('|').append(CarFormat.distance(nav.optDouble("remaining"), metric ? "metric" : ""))
                .append('|').append(Math.round(nav.optDouble("remainingSeconds") / 60.0));
        }
        return sb.toString();
    }

    @Override public Template onGetTemplate() {
        // The key is recorded here, whichever branch is returned, and onCarChanged compares
        // against it.
        shownKey = key();
        // Checks run in order: with no phone the open prompt shows, without location permission
        // the permission message shows, and only then the map template.
        if (!hub.hasPhone()) {
            // ParkedOnlyOnClickListener makes the host accept this button only while the car is
            // parked.
            return message("Open Rogue on your phone",
                "Your crew, turn-by-turn and pack alerts show here while Rogue is open " +
                "on your phone.",
                new Action.Builder().setTitle("Open on phone")
                    .setOnClickListener(ParkedOnlyOnClickListener.create(this::openOnPhone)).build());
        }
        if (!CarLocationService.allowed(getCarContext())) {
            return message("Allow location for Rogue",
                "On your phone, let Rogue use your location, then come back here.", null);
        }
        return navigation();
    }

    private Template message(String title, String body, Action action) {
        MessageTemplate.Builder b = new MessageTemplate.Builder(body).setTitle(title)
            .setHeaderAction(Action.APP_ICON);
        // A null action leaves the message with only the header icon.
        if (action != null) b.addAction(action);
        return b.build();
    }

    private void openOnPhone() {
        try {
            getCarContext().startActivity(new Intent(getCarContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            CarToast.makeText(getCarContext(), "Rogue is opening on your phone", CarToast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            CarToast.makeText(getCarContext(), "Open Rogue on your phone", CarToast.LENGTH_LONG).show();
        }
    }

    private Template navigation() {
        JSONObject s = hub.state();
        boolean mapOpen = hub.mapOpen();
        JSONObject nav = s == null ? null : s.optJSONObject("nav");
        // Navigation counts as active only when the phone's map is also open; with the map closed,
        // the nav data is ignored.
        boolean navActive = mapOpen && nav != null && nav.optBoolean("active");
        boolean metric = s != null && "metric".equals(s.optString("units"));

        NavigationTemplate.Builder b = new NavigationTemplate.Builder();
        ActionStrip.Builder top = new ActionStrip.Builder();
        // While navigating, the top strip holds the four alert buttons. Otherwise it offers Show
        // map when the map is closed, or Navigate when the map is open and the state allows it,
        // followed by the menu.
        if (navActive) {
            for (String type : RIGHT_ALERTS) {
                top.addAction(alertAction(type));
            }
        } else {
            if (!mapOpen) {
                top.addAction(new Action.Builder().setTitle("Show map").setIcon(icon(R.drawable.car_map, 0))
                    .setOnClickListener(() -> hub.send(open("/map"))).build());
            } else if (s != null && s.optBoolean("canNavigate")) {
                top.addAction(new Action.Builder().setTitle("Navigate").setIcon(icon(R.drawable.car_navigate, 0))
                    .setOnClickListener(() -> hub.send("navStart")).build());
            }
            top.addAction(menuAction());
        }
        b.setActionStrip(top.build());

        ActionStrip.Builder ms = new ActionStrip.Builder();
        // The map strip carries the police alert while navigating, then the pan button, a recenter
        // button only when not following, and either the menu or the two zoom buttons.
        if (navActive) {
            ms.addAction(alertAction("police"));
        }
        ms.addAction(Action.PAN);
        if (!hub.following()) {
            ms.addAction(new Action.Builder().setIcon(icon(R.drawable.car_recenter, 0))
                .setOnClickListener(() -> hub.setFollowing(true)).build());
        }
        if (navActive) {
            ms.addAction(menuAction());
        } else {
            ms.addAction(new Action.Builder().setIcon(icon(R.drawable.car_zoom_in, 0))
                .setOnClickListener(() -> map.zoom(+1)).build());
            ms.addAction(new Action.Builder().setIcon(icon(R.drawable.car_zoom_out, 0))
                .setOnClickListener(() -> map.zoom(-1)).build());
        }
        b.setMapActionStrip(ms.build());
        b.setPanModeListener(enabled -> {});

        // Navigation info priority: the closed-map message first, then arrival, route loading, or
        // the current step with its distance and ETA. After that comes a destination preview, and
        // if none of these apply no info is set.
        if (!mapOpen) {
            b.setNavigationInfo(new MessageInfo.Builder("Rogue\u2019s map is closed on your phone")
                .setText("Tap Show map").build());
        } else if (navActive) {
            String dest = destName(s);
            if (nav.optBoolean("arrived")) {
                b.setNavigationInfo(new MessageInfo.Builder("You have arrived").setText(dest)
                    .setImage(icon(R.drawable.car_flag, 0)).build());
            } else if (nav.optBoolean("loading")) {
                b.setNavigationInfo(new RoutingInfo.Builder().setLoading(true).build());
            } else {
                // A missing maneuver or cue falls back to STRAIGHT and "Continue".
                String manName = nav.optString("maneuver", "STRAIGHT");
                Step step = new Step.Builder(nav.optString("cue", "Continue"))
                    .setManeuver(new Maneuver.Builder(CarFormat.maneuverType(manName))
                        .setIcon(icon(CarFormat.maneuverIcon(manName), 0)).build())
                    .build();
                b.setNavigationInfo(new RoutingInfo.Builder()
                    .setCurrentStep(step, CarFormat.distance(nav.optDouble("toManeuver", 0), metric))
                    .build());
                b.setDestinationTravelEstimate(estimate(nav, metric));
            }
        } else if (s != null && s.optJSONObject("dest") != null) {
            MessageInfo.Builder info = new MessageInfo.Builder(destName(s))
                .setImage(icon(R.drawable.car_flag, 0));
            String summary = s.optString("summary", "");
            if (!summary.isEmpty()) info.setText(summary);
            b.setNavigationInfo(info.build());
        }
        return b.build();
    }

    static TravelEstimate estimate(JSONObject nav, boolean metric) {
        // A negative or missing remaining time is clamped to 0; 1800 seconds gives an ETA 30
        // minutes from now in the device time zone.
        long seconds = Math.max(0, Math.round(nav.optDouble("remainingSeconds", 0)));
        DateTimeWithZone eta = DateTimeWithZone.create(
            System.currentTimeMillis() + seconds * 1000L, TimeZone.getDefault());
        return new TravelEstimate.Builder(CarFormat.distance(nav.optDouble("remaining", 0), metric), eta)
            .setRemainingTimeSeconds(seconds)
            .build();
    }

    private static String destName(JSONObject s) {
        JSONObject dest = s == null ? null : s.optJSONObject("dest");
        String n = dest == null ? "" : dest.optString("name", "");
        // An absent or empty destination name shows as "Destination".
        return n.isEmpty() ? "Destination" : n;
    }

    private Action alertAction(String type) {
        // Each tap sends the hub an "alert" command carrying the button's type, tinted and iconed
        // by the same type.
        return new Action.Builder().setIcon(icon(CarFormat.alertIcon(type), CarFormat.alertColor(type)))
            .setOnClickListener(() -> { JSONObject c = RogueCar.command("alert");
                try { c.put("type", type); } catch (JSONException ignore) {} hub.send(c); })
            .build();
    }

    private Action menuAction() {
        return new Action.Builder().setIcon(icon(R.drawable.car_menu, 0))
            .setOnClickListener(() -> getScreenManager().push(new MenuScreen(getCarContext(), this)))
            .build();
    }

    static JSONObject open(String path) {
        // Builds an "open" command carrying an app path, as Show map does with "/map".
        JSONObject o = RogueCar.command("open");
        try { o.put("path", path); } catch (JSONException ignore) {}
        return o;
    }

    private CarIcon icon(int res, int tint) {
        CarIcon.Builder b = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), res));
        // A tint of 0 leaves the icon untinted; otherwise the same color is used for both day and
        // night.
        if (tint != 0) b.setTint(CarColor.createCustom(tint, tint));
        return b.build();
    }

    @Override public void showAlert(String type, String title, String detail) {
        CarContext ctx = getCarContext();
        // Hosts below car API level 5 get a long toast instead, shown as "title · detail" when a
        // detail is present.
        if (ctx.getCarAppApiLevel() < 5) {
            CarToast.makeText(ctx, detail != null && !detail.isEmpty() ? title + " \u00b7 " + detail : title,
                CarToast.LENGTH_LONG).show();
            return;
        }
        // The alert is shown for 10,000 ms.
        Alert.Builder b = new Alert.Builder(alertId++, CarText.create(title), 10_000L)
            .setIcon(icon(CarFormat.alertIcon(type), CarFormat.alertColor(type)));
        if (detail != null && !detail.isEmpty()) {
            b.setSubtitle(CarText.create(detail));
        }
        ctx.getCarService(AppManager.class).showAlert(b.build());
    }

    @Override public void toast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.isEmpty()) return;
        CarToast.makeText(getCarContext(), message, CarToast.LENGTH_LONG).show();
    }
}
