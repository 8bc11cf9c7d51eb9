/*
 * Links RogueCar to the web layer in both directions. As RogueCar.Phone, it re-emits the hub's
 * command, status and location callbacks as Capacitor events. Web calls that touch the hub are
 * posted to the main thread. setEnabled and ready resolve inside that post, while the others
 * resolve immediately after queueing. Launch and new intents become open or navigate commands, and
 * the messaging methods write to CarMessaging directly.
 */
package app.rogue.retake.car;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

// Capacitor bridge between RogueCar and the web layer.
@CapacitorPlugin(name = "CarBridge")
public class CarBridgePlugin extends Plugin implements RogueCar.Phone {
  private RogueCar hub;
  private final Handler main = new Handler(Looper.getMainLooper());

  @Override public void load() {
    hub = RogueCar.get(getContext());
    // Attachment runs on the main thread, like the other hub changes.
    main.post(() -> {
      hub.attachPhone(this);
    });
    // Cold start from a notification tap / external navigation intent.
    if (getActivity() != null) {
      handleIntent(getActivity().getIntent());
    }
  }

  // Intents delivered to the already-running activity land here, not in load().
  @Override protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    handleIntent(intent);
  }

  @Override protected void handleOnDestroy() {
    main.post(() -> {
      hub.detachPhone(this);
    });
  }

  // An app path extra is sent as an `open` command; otherwise a VIEW intent with a
  // geo target (while the car link is enabled) becomes a `navigate` command. Each
  // intent is handled once, marked by an extra.
  private void handleIntent(Intent intent) {
    if (intent == null) { return; }
    if (intent.getBooleanExtra(EXTRA_HANDLED, false)) { return; }
    String path = intent.getStringExtra(EXTRA_PATH);
    // Only absolute paths count; "/chat/3" becomes an open command, while "chat/3" falls through
    // to the geo check.
    if (path != null && path.startsWith("/")) {
      // Marking the intent stops a later re-read of the same activity intent from forwarding it
      // twice.
      intent.putExtra(EXTRA_HANDLED, true);
      JSONObject m = RogueCar.command("open");
      put(m, "path", path);
      hub.send(m);
      return;
    }
    Uri u = intent.getData();
    // Geo intents are ignored while the link is disabled; an unparsable URI leaves the intent
    // unmarked.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && u != null && hub.isEnabled()) {
      GeoTarget t = GeoTarget.parse(u.toString());
      if (t != null) {
        intent.putExtra(EXTRA_HANDLED, true);
        hub.send(navigateCommand(t, false));
      }
    }
  }

  // Navigate command: position (when known), label, query and whether to start.
  static JSONObject navigateCommand(GeoTarget t, boolean start) {
    JSONObject m = RogueCar.command("navigate");
    // Without a position, the command carries only name and query.
    if (t.hasPosition()) {
      put(m, "lat", t.lat);
      put(m, "lng", t.lng);
    }
    put(m, "name", t.name);
    put(m, "query", t.query);
    put(m, "start", start);
    return m;
  }

  public static final String EXTRA_PATH = "rogue.path";
  private static final String EXTRA_HANDLED = "rogue.handled";   // intent already forwarded once

  private static void put(JSONObject m, String key, Object v) {
    // A JSONException, such as from a NaN double, just leaves the key out.
    try { m.put(key, v); } catch (JSONException ignored) { }
  }

  @Override public void command(JSONObject msg) {
    // The string round trip converts JSONObject to JSObject; a parse failure drops the event.
    try { notifyListeners("command", new JSObject(msg.toString())); }
    catch (JSONException ignored) { }
  }

  @Override public void status() {
    // Every hub status change re-evaluates renderer priority before notifying the page.
    keepPageRunning(hub.hasSession());
    notifyListeners("status", statusObject());
  }

  // Keeps the WebView renderer at important priority, and only while hidden when
  // no car session is live.
  private void keepPageRunning(boolean sessionAlive) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }
    WebView w = getBridge() == null ? null : getBridge().getWebView();
    // The second argument waives the priority when hidden, so it holds in the background only
    // while a session is live.
    if (w != null) { w.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !sessionAlive); }
  }

  @Override public void location(JSONObject msg) {
    try { notifyListeners("location", new JSObject(msg.toString())); }
    catch (JSONException ignored) { }
  }

  private JSObject statusObject() {
    try { return new JSObject(hub.status().toString()); }
    catch (JSONException e) { return new JSObject(); }
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(statusObject());
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    // A missing or null "on" counts as false.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    main.post(() -> {
      hub.setEnabled(on);
      // Resolved inside the post so the returned status reflects the new enabled state.
      call.resolve(statusObject());
    });
  }

  @PluginMethod
  public void ready(PluginCall call) {
    main.post(() -> {
      hub.phoneReady();
      keepPageRunning(hub.hasSession());
      call.resolve(statusObject());
    });
  }

  @PluginMethod
  public void update(PluginCall call) {
    JSObject state = call.getObject("state");
    if (state == null) { call.reject("state missing"); return; }
    // Resolved before the hub applies the state; the caller learns only that it was queued.
    main.post(() -> hub.setState(state));
    call.resolve();
  }

  @PluginMethod
  public void setRoute(PluginCall call) {
    JSArray pts = call.getArray("points", new JSArray());
    String kind = call.getString("kind", "");
    // Clearing the low bit keeps whole lat/lng pairs: 7 values become 6, which is 3 points.
    // Non-numeric entries become 0.
    int n = pts.length() & ~1;
    double[] flat = new double[n];
    for (int i = 0; i < n; i++) { flat[i] = pts.optDouble(i, 0); }
    main.post(() -> hub.setRoute(flat, kind));
    call.resolve();
  }

  @PluginMethod
  public void alert(PluginCall call) {
    String type = call.getString("type", "");
    String title = call.getString("title", "");
    String sub = call.getString("sub", "");
    main.post(() -> hub.alert(type, title, sub));
    call.resolve();
  }

  @PluginMethod
  public void toast(PluginCall call) {
    String text = call.getString("text", "");
    main.post(() -> hub.toast(text));
    call.resolve();
  }

  // ── messaging ──
  @PluginMethod
  public void chat(PluginCall call) {
    // Resolved either way so the web side never waits on a disabled link.
    if (!hub.isEnabled()) { call.resolve(); return; }   // disabled → nothing posted
    JSObject d = call.getData();
    // Missing numeric fields become 0 through optInt and optLong.
    CarMessaging.add(getContext(), d.optInt("groupId"), d.optString("groupName", ""),
        d.optLong("id"), d.optInt("fromId"), d.optString("fromName", ""),
        d.optString("body", ""), d.optString("me", "Me"));
    call.resolve();
  }

  @PluginMethod
  public void chatSent(PluginCall call) {
    if (!hub.isEnabled()) { call.resolve(); return; }
    JSObject d = call.getData();
    // Body and sender name come from the same call data, with "Me" as the default name.
    CarMessaging.addMine(getContext(), d.optInt("groupId"), call.getString("body", ""),
        call.getString("me", "Me"));
    call.resolve();
  }

  @PluginMethod
  public void chatNote(PluginCall call) {
    if (!hub.isEnabled()) { call.resolve(); return; }
    JSObject d = call.getData();
    CarMessaging.note(getContext(), d.optInt("groupId"), call.getString("text", ""));
    call.resolve();
  }

  @PluginMethod
  public void clearChat(PluginCall call) {
    JSObject d = call.getData();
    CarMessaging.clear(getContext(), d.optInt("groupId"));
    call.resolve();
  }
}
