/*
 * Holds one process-wide hub that connects the car screens, the Android Auto session and the
 * phone. The phone attaches, reports it is ready, and pushes state snapshots and routes. The car
 * sends commands back, and they are queued until a ready phone can take them. The hub counts open
 * sessions to start and stop the location service and to drive a simulated route, forwards GPS
 * fixes to the phone, and tracks projection through CarConnection while the car app is switched
 * on. Every change is broadcast on the main thread to the registered listeners, and status changes
 * also go to the phone.
 */
package app.rogue.retake.car;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.connection.CarConnection;
import androidx.lifecycle.Observer;

import app.rogue.retake.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single source of truth for Android Auto: session state, the route, the GPS fix, and the bridge to
 * the phone. Everything that isn't screen-specific lives here, so the screens and the session agree on
 * what the driver is doing.
 */
public final class RogueCar {
    /**
     * Name of the private preferences file that keeps the on/off switch across restarts.
     */
    private static final String PREFS = "rogue.car";
    private static final String KEY_ON = "on";

    /** The app context, so nothing here holds on to a shorter-lived context. */
    public final Context app;
    /**
     * Main-thread handler: listener callbacks, command sending and LiveData observation are all
     * posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by get(), which is synchronized so that concurrent first calls build only one
     * hub.
     */
    private static RogueCar instance;

    /** The phone that is currently attached, or null when none is. */
    public interface Phone {
        /** The car status changed. */
        void status();
        /** Forward a command from the car to the phone. */
        void command(JSONObject command);
        /** A GPS fix from the car to the phone. */
        void location(JSONObject location);
    }

    private Phone phone;
    /** Commands issued while no ready phone is attached; sent once the phone reports it is ready. */
    private final List<JSONObject> pending = new ArrayList<>();
    /** Set once the phone reports it is ready: attaching alone is not enough to hear commands. */
    private boolean phoneReady = false;

    /**
     * Latest snapshot from the phone; null before the first push and after detachPhone.
     */
    private JSONObject state;
    /**
     * The flat array of numbers pushed by the phone; auto-drive needs at least four values.
     */
    private double[] route = new double[0];
    /**
     * Auto-drive starts only when this is "nav".
     */
    private String routeKind = "";
    /**
     * Reset to true whenever guidance ends and when the last session closes.
     */
    private boolean following = true;
    /**
     * Open Car App Library sessions; it never goes below zero.
     */
    private int sessions = 0;
    private boolean sessionVisible = false;
    private boolean connected = false;
    private boolean autoDrive = false;
    /**
     * Non-null only while a simulated drive along the route is running.
     */
    private AutoDrive sim;
    private CarConnection connection;
    private Observer<Integer> connectionObserver;
    /**
     * A copy-on-write set, so changed() can iterate while a listener adds or removes itself, and
     * adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /** A UI listener. Always invoked on the main thread. */
    public interface Listener { void onCarChanged(); }

    public static synchronized RogueCar get(Context context) {
        // Keeps the application context, so the singleton holds no screen or activity context.
        if (instance == null) instance = new RogueCar(context.getApplicationContext());
        return instance;
    }

    private RogueCar(Context app) {
        this.app = app;
        // Resumes watching the connection when the switch was left on.
        if (isEnabled()) watchConnection(true);
    }

    /** Whether the car app is switched on. */
    public boolean isEnabled() { return prefs().getBoolean(KEY_ON, false); }

    /**
     * Switch the car app on or off by enabling or disabling its manifest components, and start or stop
     * watching the car connection to match.
     */
    public void setEnabled(boolean on) {
        // Stored first, so isEnabled() already reports the new value during the status broadcast
        // below.
        prefs().edit().putBoolean(KEY_ON, on).apply();
        PackageManager pm = app.getPackageManager();
        int flag = on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // The app service, plus a NavigateIntents component named after MainActivity's package;
        // both are switched together.
        for (String name : new String[]{
            RogueCarAppService.class.getName(),
            MainActivity.class.getPackage().getName() + ".NavigateIntents",
        }) {
            // DONT_KILL_APP keeps the running process alive while its components are toggled.
            pm.setComponentEnabledSetting(new ComponentName(app, name), flag, PackageManager.DONT_KILL_APP);
        }
        watchConnection(on);
        // Switching off also clears every car message the app posted.
        if (!on) CarMessaging.clearAll(app);
        statusChanged();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Track whether the phone is projecting to a car while the car app is on. The connection type is a
     * LiveData, so it is observed on the main looper.
     */
    private void watchConnection(boolean on) {
        // Posted because LiveData must be observed on the main thread; as a result the observer is
        // installed only after the caller returns.
        main.post(() -> {
            // The null checks make repeated calls with the same value do nothing, so only one
            // observer is ever registered.
            if (on && connectionObserver == null) {
                connection = new CarConnection(app);
                connectionObserver = type -> {
                    // Only projection counts; a null type or any other connection type reads as
                    // not connected.
                    boolean now = type != null && type == CarConnection.CONNECTION_TYPE_PROJECTION;
                    // Repeated values are dropped, so the phone and the listeners hear only real
                    // transitions.
                    if (now == connected) return;
                    connected = now;
                    statusChanged();
                };
                connection.getType().observeForever(connectionObserver);
            } else if (!on && connectionObserver != null && connection != null) {
                connection.getType().removeObserver(connectionObserver);
                connectionObserver = null;
                connection = null;
                // Stopping while connected reports the drop once, because the observer that would
                // report it is gone.
                if (connected) {
                    connected = false;
                    statusChanged();
                }
            }
        });
    }

    /** True while the phone is projecting. Always false on Automotive, where there is no projection. */
    public boolean isConnected() { return connected; }

    /** The status payload reported to the phone. */
    public JSONObject status() {
        JSONObject json = new JSONObject();
        try {
            json.put("supported", true);
            json.put("enabled", isEnabled());
            // Fed by two detectors: the connection LiveData, and the session counter that is exact for
            // as long as the screens are alive.
            json.put("connected", connected || sessions > 0);
            json.put("session", sessions > 0);
            json.put("autoDrive", autoDrive);
        } catch (JSONException ignored) {}
        return json;
    }

    public void attachPhone(Phone newPhone) {
        phone = newPhone;
        // A newly attached phone must call phoneReady() before it receives commands; until then,
        // sends keep queueing.
        phoneReady = false;
    }

    /** Detach only if it is still the one expected, so an old phone can't clobber a newer one. */
    public void detachPhone(Phone old) {
        // When a different phone is already attached, this call leaves it and its state alone.
        if (phone != old) return;
        phone = null;
        phoneReady = false;
        state = null; // never serve a stale state to the car
        // Only the listeners are told, because there is no phone left to receive a status.
        changed();
    }

    /** The phone can hear commands now: send whatever was queued. */
    public void phoneReady() {
        phoneReady = true;
        // The queue is emptied before delivery, so each queued command goes out at most once.
        List<JSONObject> drain = new ArrayList<>(pending);
        pending.clear();
        for (JSONObject command : drain) {
            // Commands are delivered in the order they were queued.
            if (phone != null) phone.command(command);
        }
        changed();
    }

    /** Whether there is a live, ready phone the car can drive right now. */
    public boolean hasPhone() {
        return phone != null && phoneReady;
    }

    /** Send a command to the phone, or queue it if the phone isn't ready to hear it. */
    public void send(JSONObject command) {
        // Posted, so the phone check and the queue update run on the main thread.
        main.post(() -> {
            if (phone != null && phoneReady) {
                phone.command(command);
                return;
            }
            if ("navigate".equals(command.optString("action"))) {
                // Only the latest destination is worth starting.
                pending.removeIf(c -> "navigate".equals(c.optString("action")));
            }
            // Caps the queue at 30: when a 31st command arrives, the oldest is dropped first.
            if (pending.size() >= 30) pending.remove(0);
            pending.add(command);
        });
    }

    /** A command with no payload. */
    public void send(String action) {
        send(command(action));
    }

    /**
     * Builds a bare {"action": action} object; send(String) and the channel picker add to it.
     */
    public static JSONObject command(String action) {
        JSONObject json = new JSONObject();
        try { json.put("action", action); } catch (JSONException ignored) {}
        return json;
    }

    private void statusChanged() {
        // The phone hears about the status first, then the UI listeners.
        if (phone != null) phone.status();
        changed();
    }

    /** The phone pushed a fresh state snapshot. */
    public void setState(JSONObject newState) {
        // Read before the swap, so the end of guidance can be detected and following reset.
        boolean wasNavigating = isNavigating();
        state = newState;
        if (wasNavigating && !isNavigating()) following = true;
        // Stop driving the route once guidance ends, and start driving it again when guidance is back
        // while auto-drive is on.
        if (sim != null && !isNavigating()) stopAutoDrive();
        else if (autoDrive && isNavigating() && sim == null && "nav".equals(routeKind)) startAutoDrive();
        changed();
    }

    public JSONObject state() { return state; }

    /**
     * Whether the phone has its map open; session code pairs this with isNavigating() before it
     * reports a trip to the host.
     */
    public boolean mapOpen() { return state != null && state.optBoolean("map", false); }

    /** Whether the phone reports active guidance. Distinct from {@link #mapOpen()}. */
    public boolean isNavigating() {
        JSONObject nav = state == null ? null : state.optJSONObject("nav");
        return nav != null && nav.optBoolean("active", false);
    }

    /** The live route pushed from the phone. May be empty. */
    public void setRoute(double[] newRoute, String kind) {
        // Kept as given; the array is not copied.
        route = newRoute;
        routeKind = kind == null ? "" : kind;
        // A route pushed while auto-drive is on starts it.
        if (autoDrive && isNavigating() && "nav".equals(routeKind)) startAutoDrive();
        changed();
    }

    public double[] route() { return route; }

    public String routeKind() { return routeKind; }

    public boolean following() { return following; }

    /** Whether the map keeps snapping back to the car. */
    public void setFollowing(boolean value) {
        // Skips the broadcast when the value doesn't change.
        if (following == value) return;
        following = value;
        changed();
    }

    /** A Car App Library session started. */
    void sessionStarted() {
        sessions++;
        // Called on every session start, including when other sessions are already open.
        CarLocationService.start(app);
        statusChanged();
    }

    /** One session left; the location service stops only when none are left. */
    void sessionEnded() {
        // The clamp keeps an extra end from driving the count negative.
        sessions = Math.max(0, sessions - 1);
        if (sessions == 0) {
            sessionVisible = false; // no session means nothing on the glass
            CarLocationService.stop(app);
            stopAutoDrive(); // nothing on the glass means nothing to drive
            autoDrive = false;
            following = true;
        }
        statusChanged();
    }

    public boolean hasSession() { return sessions > 0; }

    /** The session called onStart/onStop. */
    void setSessionVisible(boolean visible) { sessionVisible = visible; }

    public boolean sessionVisible() { return sessionVisible; }

    /** The screen that shows alerts while a session is visible, or null. */
    void setAlertListener(AlertListener listener) {
        // One slot: a later listener replaces the earlier one.
        alertListener = listener;
    }

    interface AlertListener {
        void showAlert(String type, String title, String detail);
        /** A short line on the car screen. */
        void toast(String text);
    }

    private AlertListener alertListener;

    /**
     * Show an alert on the car screen while a session is visible, otherwise flash it through the
     * location service. Ignored when there is no session.
     */
    public void alert(String type, String title, String detail) {
        // Every alert is dropped when no session is open.
        if (sessions == 0) return;
        // With a session open but not visible, for example after onStop, the text is flashed
        // through the location service instead.
        if (alertListener != null && sessionVisible) alertListener.showAlert(type, title, detail);
        else CarLocationService.flash(app, title, detail);
    }

    /** A short message on the car screen, shown only while a session is visible. */
    public void toast(String text) {
        if (alertListener != null && sessionVisible) alertListener.toast(text);
    }

    /** A GPS fix for the phone; {@code simulated} fixes come from {@link AutoDrive}. */
    void fix(Location location, boolean simulated) {
        // While the simulation runs, real GPS fixes are dropped so the phone sees only positions
        // along the route.
        if (sim != null && !simulated) return; // driving the route: not a live position
        JSONObject json = new JSONObject();
        try {
            json.put("lat", location.getLatitude());
            json.put("lng", location.getLongitude());
            // A missing bearing or speed is sent as JSON null rather than zero.
            json.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            json.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            // A fix without accuracy is reported as 50.0.
            json.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 50.0);
            if (simulated) json.put("simulated", true);
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite doubles, so such a fix is dropped without
            // reaching the phone.
            return;
        }
        if (phone != null) phone.location(json);
    }

    void setAutoDrive(boolean on) {
        autoDrive = on;
        // Starts at once only if guidance is active on a "nav" route; otherwise setState or
        // setRoute starts it later.
        if (on && isNavigating() && "nav".equals(routeKind)) startAutoDrive();
        statusChanged();
    }

    private void startAutoDrive() {
        // Stopping first ensures only one simulation runs.
        stopAutoDrive();
        // With fewer than four route values nothing runs, and sim stays null.
        if (route.length < 4) return;
        // Each simulated position goes back through fix() marked as simulated, so it passes the
        // live-fix filter.
        sim = new AutoDrive(route, at -> fix(at, true));
        sim.start();
    }

    private void stopAutoDrive() {
        if (sim != null) sim.stop();
        sim = null;
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    private void changed() {
        // Posted, so listeners always run on the main thread whatever thread caused the change.
        main.post(() -> {
            for (Listener listener : listeners) listener.onCarChanged();
        });
    }
}
