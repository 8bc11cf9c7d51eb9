/*
 * Foreground service that requests location updates and hands every fix to the RogueCar hub, then
 * rebuilds its single ongoing notification whenever the hub reports a change. build() picks the
 * content in priority order: a temporary alert set by flash, then arrival or the next manoeuvre
 * from the hub's "nav" state, otherwise a generic running message. The static running reference
 * lets flash reach the live instance. It is set only after startForeground succeeds and is cleared
 * in onDestroy. refresh skips reposting when the title and text are unchanged, unless forced.
 */
package app.rogue.retake.car;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.car.app.notification.CarAppExtender;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.rogue.retake.MainActivity;
import app.rogue.retake.R;

import org.json.JSONObject;

/**
 * Foreground location service used while Rogue runs in Android Auto.
 *
 * <p>Feeds every fix to {@link RogueCar} and owns the ongoing notification,
 * which shows the next turn while navigating and is extended for the car.
 */
public class CarLocationService extends Service implements LocationListener, RogueCar.Listener {
    private static final int ID = 4401;
    private static final String TAG = "RogueCar";
    private static final String CHANNEL = "rogue.car.nav";
    /**
     * Set only once the service is in the foreground, so flash never targets an instance that
     * stopped itself.
     */
    private static CarLocationService running = null;

    private RogueCar hub;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String lastText = "";
    /**
     * Wall-clock end of the current alert; build() shows the alert while the current time is
     * before it.
     */
    private long flashUntil = 0;
    private String flashTitle = "", flashSub = "";

    /** Shows an alert in the service's notification for ten seconds.
     *  Reuses the same notification, so it replaces, not stacks.
     *  No-op unless the service is running. */
    static void flash(Context ctx, String title, String sub) {
        CarLocationService s = running;
        if (s == null) return;
        s.flashTitle = title != null ? title : "";
        s.flashSub = sub != null ? sub : "";
        // The forced refresh posts the alert even if its text matches the last post. The delayed
        // refresh runs 500 ms after the window ends, so build() falls back to navigation content.
        // If a newer flash is still active at that point, the delayed refresh rebuilds the same
        // alert and the text check skips it.
        s.flashUntil = System.currentTimeMillis() + 10000;
        s.refresh(true);
        s.main.postDelayed(() -> s.refresh(false), 10500);
    }

    /** Whether fine or coarse location is granted. */
    static boolean allowed(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start listening. Does nothing without a location permission.
     */
    static void start(Context ctx) {
        if (!allowed(ctx)) return;
        try {
            // Any RuntimeException from the start is logged and the service simply isn't started.
            ContextCompat.startForegroundService(ctx, new Intent(ctx, CarLocationService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "car location service not started", e);
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CarLocationService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The hub must be set before build(), which reads navigation state from it.
        hub = RogueCar.get(this);
        // On Android O and later the channel must exist before the notification is posted by
        // startForeground.
        ensureChannel();
        Notification n = build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID, n);
        } catch (RuntimeException e) {
            // The foreground start was refused; stop instead of running without it.
            Log.w(TAG, "car location service can't run in the foreground", e);
            stopSelf();
            return;
        }
        // The listeners are attached only after the foreground start succeeds, so a refused start
        // never requests location.
        running = this;
        listen();
        hub.addListener(this);
    }

    @SuppressLint("MissingPermission")
    private void listen() {
        LocationManager lm = getSystemService(LocationManager.class);
        if (lm == null || !allowed(this)) return;
        // API 31+ uses the fused provider; older releases ask for GPS and
        // network, and fall back to GPS if neither could be requested.
        String[] providers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{LocationManager.FUSED_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean any = false;
        for (String p : providers) {
            try {
                // The fused provider is requested without checking whether it is enabled. Each
                // provider is tried separately, so one that throws doesn't block the other.
                if (lm.isProviderEnabled(p) || LocationManager.FUSED_PROVIDER.equals(p)) {
                    // Updates come at most every 1000 ms with no minimum distance, delivered on
                    // the main looper, the same thread as the handler and refresh.
                    lm.requestLocationUpdates(p, 1000, 0, this, Looper.getMainLooper());
                    any = true;
                }
            } catch (RuntimeException ignored) { }
        }
        if (!any) try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (RuntimeException ignored) { }
    }

    /**
     * NOT_STICKY: the system won't recreate the service after killing it, so start() has to be
     * called again.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onLocationChanged(Location l) { hub.fix(l, false); }
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { }
    @Override public void onStatusChanged(String p, int s, Bundle e) { }

    @Override public void onCarChanged() { refresh(false); }

    private void refresh(boolean force) {
        Notification n = build();
        // The duplicate check compares only title and text joined by "|", so a change to the icon
        // alone doesn't repost.
        String t = n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!force && t.equals(lastText)) return;
        lastText = t;
        // A SecurityException from posting is swallowed, leaving the previous notification in
        // place.
        try { NotificationManagerCompat.from(this).notify(ID, n); }
        catch (SecurityException ignored) { }
    }

    private Notification build() {
        // Title, text and icon are shared by the phone notification and
        // its car extension.
        String title, text;
        int icon = R.drawable.car_navigate;
        boolean navigating = hub != null && hub.isNavigating();
        boolean alerting = System.currentTimeMillis() < flashUntil;
        if (alerting) {
            title = flashTitle; text = flashSub; icon = R.drawable.car_danger;
        } else if (navigating) {
            JSONObject nav = hub.state() == null ? null : hub.state().optJSONObject("nav");
            if (nav != null && nav.optBoolean("arrived")) {
                title = "You have arrived"; text = destName(); icon = R.drawable.car_flag;
            } else if (nav != null) {
                String units = hub.state().optString("units");
                title = CarFormat.distance(nav.optDouble("toManeuver", 0), units);
                text = nav.optString("cue", "");
                icon = CarFormat.maneuverIcon(nav.optString("maneuver", ""));
            } else {
                title = "Rogue is running in Android Auto";
                text = "Your position is used while you ride";
            }
        } else {
            title = "Rogue is running in Android Auto";
            text = "Your position is used while you ride";
        }
        // UPDATE_CURRENT with the fixed request code ID means each rebuild replaces the same
        // PendingIntent rather than adding new ones.
        PendingIntent open = PendingIntent.getActivity(this, ID,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(!alerting)
                .setCategory(navigating || alerting
                        ? NotificationCompat.CATEGORY_NAVIGATION : NotificationCompat.CATEGORY_SERVICE);
        // The car extension is added only while navigating or alerting. Alerts get high importance
        // so they surface in the car, and turn updates stay low.
        if (navigating || alerting) {
            b.extend(new CarAppExtender.Builder()
                    .setContentTitle(title).setContentText(text).setSmallIcon(icon)
                    .setContentIntent(open)
                    .setImportance(alerting ? NotificationManagerCompat.IMPORTANCE_HIGH
                            : NotificationManagerCompat.IMPORTANCE_LOW)
                    .build());
        }
        return b.build();
    }

    private String destName() {
        // Returns an empty string when there is no state, no "dest" object or no name.
        JSONObject d = hub.state() == null ? null : hub.state().optJSONObject("dest");
        return d == null ? "" : d.optString("name", "");
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Returns early when the channel exists, so the settings below apply only when it is first
        // created.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Android Auto",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown while Rogue is open in the car: turn-by-turn and pack alerts");
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this instance.
        if (running == this) running = null;
        if (hub != null) hub.removeListener(this);
        // Drops pending delayed refreshes from flash so none run after the service is gone.
        main.removeCallbacksAndMessages(null);
        LocationManager lm = getSystemService(LocationManager.class);
        if (lm != null) lm.removeUpdates(this);
        super.onDestroy();
    }

}
