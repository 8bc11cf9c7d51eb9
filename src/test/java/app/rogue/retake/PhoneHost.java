/*
 * The phone's host under Robolectric, used by the tests and by the start (PhoneStart). Robolectric
 * has no WebView provider, so ServiceWorkerController is shadowed by one that does nothing and the
 * current WebView package is set before MainActivity is built. The page's side of the bridge is
 * played through Capacitor's androidBridge interface, and every script evaluated in a WebView is
 * recorded, so the bridge's replies and events can be read back.
 */
package app.rogue.retake;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.car.app.connection.CarConnection;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class PhoneHost {
  private PhoneHost() {}

  /** Every script evaluated in a WebView, oldest first. */
  public static final List<String> evaluated = new ArrayList<>();

  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** The phone projects to a car: the car host's connection provider answers "projection". */
  public static void projecting() {
    Robolectric.setupContentProvider(Projection.class, "androidx.car.app.connection");
  }

  public static class Projection extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor state = new MatrixCursor(new String[]{CarConnection.CAR_CONNECTION_STATE});
      state.addRow(new Object[]{CarConnection.CONNECTION_TYPE_PROJECTION});
      return state;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  /** Builds MainActivity as the launcher does, with the given intent (or the launch one). */
  public static MainActivity launch(Intent intent) {
    return start(intent).get();
  }

  public static ActivityController<MainActivity> start(Intent intent) {
    fresh();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    evaluated.clear();
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return activity;
  }

  /**
   * A new process: the hub and the chat threads are process-wide, and Robolectric keeps static
   * fields from one test to the next.
   */
  public static void fresh() {
    try {
      for (String[] field : new String[][]{{"app.rogue.retake.car.RogueCar", "instance"},
          {"app.rogue.retake.car.CarLocationService", "running"}}) {
        Field f = Class.forName(field[0]).getDeclaredField(field[1]);
        f.setAccessible(true);
        f.set(null, null);
      }
      Field convos = Class.forName("app.rogue.retake.car.CarMessaging").getDeclaredField("convos");
      convos.setAccessible(true);
      ((Map<?, ?>) convos.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** What the bridge's local server answers the WebView for {@code url}. */
  public static String served(Bridge bridge, String url) throws IOException {
    return read(bridge.getLocalServer().shouldInterceptRequest(request(url)));
  }

  /** The WebView's request for {@code url}'s page. */
  public static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  public static String read(WebResourceResponse response) throws IOException {
    try (InputStream in = response.getData()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The page calls {@code plugin.method(options)}, awaiting callback {@code id}. */
  public static void call(MainActivity activity, String id, String plugin, String method, String options) {
    MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle();
  }

  /** What the page was given for callback {@code id}, oldest first. */
  public static List<JSONObject> replies(String id) {
    List<JSONObject> out = new ArrayList<>();
    String head = "window.Capacitor.fromNative(";
    for (String js : new ArrayList<>(evaluated)) {
      if (!js.startsWith(head)) continue;
      try {
        JSONObject reply = new JSONObject(js.substring(head.length(), js.length() - 1));
        if (id.equals(reply.optString("callbackId"))) out.add(reply);
      } catch (JSONException e) {
        throw new AssertionError(js, e);
      }
    }
    return out;
  }

  /** The data of every event that the page's listener {@code id} got, oldest first. */
  public static List<JSONObject> events(String id) {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject reply : replies(id)) if (reply.has("data")) out.add(reply.optJSONObject("data"));
    return out;
  }

  /** The page listens for commands (listener "command") and locations, then says it is ready. */
  public static void ready(MainActivity activity) {
    call(activity, "command", "CarBridge", "addListener", "{eventName:'command'}");
    call(activity, "location", "CarBridge", "addListener", "{eventName:'location'}");
    call(activity, "ready", "CarBridge", "ready", "{}");
  }

  /** The newest reply's data for callback {@code id}. */
  public static JSONObject last(String id) {
    List<JSONObject> all = replies(id);
    if (all.isEmpty()) throw new AssertionError("no reply for " + id);
    return all.get(all.size() - 1);
  }

  /** Runs what the main thread and the bridge's plugin thread have queued, back and forth. */
  public static void idle() {
    for (int i = 0; i < 4; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }

  /** Lets the main thread's clock run on, running what falls due. */
  public static void idleFor(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
    idle();
  }
}
