/*
 * Simulates driving along a route. The constructor precomputes the cumulative haversine distance
 * at each vertex. start() posts a tick on the main looper. Each tick advances SPEED_MPS metres
 * (one second of travel), finds the containing segment, interpolates latitude and longitude
 * linearly and takes the segment's bearing. It then emits the fix and reschedules itself one
 * second later until the route's end. stop() clears running and removes any queued tick.
 */
package app.rogue.retake.car;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Simulated position: replays a route along its polyline at a constant speed and
 * emits each interpolated fix through a Sink. Ticks on the main-thread Handler.
 */
final class AutoDrive {
  interface Sink { void fix(Location loc); }

  private static final double SPEED_MPS = 13.4;   // ~30 mph
  private final double[] pts;                     // flat [lat0,lng0,lat1,...]
  private final double[] cum;                     // cumulative metres at each vertex
  private final Sink sink;
  private final Handler main = new Handler(Looper.getMainLooper());
  private double along = 0;
  private boolean running = false;
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Also covers a tick that was already dequeued when stop() ran.
      if (!running) return;
      int n = cum.length;
      double total = cum[n - 1];
      // Clamped to total so the last fix lands exactly on the final vertex and rescheduling ends.
      along = Math.min(total, along + SPEED_MPS);
      int i = 0;                                  // segment containing `along`
      while (i < n - 2 && cum[i + 1] < along) i++;
      double segLen = cum[i + 1] - cum[i];
      // A zero-length segment (repeated vertex) gives t=0 instead of dividing by zero.
      double t = segLen > 0 ? (along - cum[i]) / segLen : 0;
      double lat = pts[2 * i] + (pts[2 * i + 2] - pts[2 * i]) * t;
      double lng = pts[2 * i + 1] + (pts[2 * i + 3] - pts[2 * i + 1]) * t;
      Location loc = new Location("rogue-auto-drive");
      loc.setLatitude(lat);
      loc.setLongitude(lng);
      double bearing = bearing(pts[2 * i], pts[2 * i + 1], pts[2 * i + 2], pts[2 * i + 3]);
      loc.setBearing((float) bearing);
      loc.setSpeed((float) SPEED_MPS);
      loc.setAccuracy(5f);
      loc.setTime(System.currentTimeMillis());
      loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      sink.fix(loc);
      if (along < total) main.postDelayed(this, 1000);   // 1 Hz
    }
  };

  AutoDrive(double[] points, Sink sink) {
    this.pts = points;
    this.sink = sink;
    // Integer division ignores a trailing unpaired value.
    cum = new double[points.length / 2];
    for (int k = 1; k < cum.length; k++) {
      cum[k] = cum[k - 1] + metres(points[2 * (k - 1)], points[2 * (k - 1) + 1],
          points[2 * k], points[2 * k + 1]);
    }
  }

  void start() {
    running = true;
    main.post(tick);
  }

  void stop() {
    running = false;
    main.removeCallbacks(tick);
  }

  // Haversine distance in metres.
  static double metres(double lat1, double lng1, double lat2, double lng2) {
    double R = 6371000.0;
    double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2);
    double df = f2 - f1, dl = Math.toRadians(lng2 - lng1);
    double a = Math.sin(df / 2) * Math.sin(df / 2)
        + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    // min(1, …) keeps rounding from pushing sqrt(a) past 1, which would make asin return NaN.
    return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  // Initial bearing in degrees, 0–360.
  static double bearing(double lat1, double lng1, double lat2, double lng2) {
    double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2);
    double dl = Math.toRadians(lng2 - lng1);
    double y = Math.sin(dl) * Math.cos(f2);
    double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
    // atan2 yields -180..180; adding 360 and taking the remainder maps -90 to 270.
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }
}
