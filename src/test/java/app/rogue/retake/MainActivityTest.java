/*
 * Checks that MainActivity, started under Robolectric with PhoneHost's shadows, loads the bundled
 * page, registers the Speech and CarBridge plugins, hides the system bars, turns window insets
 * into a bottom margin plus CSS cutout variables, and forwards notification and geo intents to the
 * page as "command" events. Each test starts through PhoneHost.launch or PhoneHost.start, which
 * resets process-wide statics and clears the recorded scripts, so results from earlier tests do
 * not leak in. Commands are read back only after PhoneHost.ready has the page add its listeners
 * and report that it is ready.
 */
package app.rogue.retake;

import static app.rogue.retake.PhoneHost.call;
import static app.rogue.retake.PhoneHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import app.rogue.retake.car.CarBridgePlugin;

import com.getcapacitor.Bridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The phone app's start, and opening it from intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class MainActivityTest {
  // Masks the requested visible types down to the status and navigation bars: 0 means both are
  // asked hidden, and any other value means at least one is asked shown.
  private static int barsShown(MainActivity activity) {
    return activity.getWindow().getInsetsController().getRequestedVisibleTypes()
        & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
  }

  // Walks every recorded script from oldest to newest and keeps the last one that sets --cut-top,
  // so the result is the newest insets script, or null if none ran.
  private static String lastInsetsScript() {
    String last = null;
    for (String js : PhoneHost.evaluated) if (js.contains("--cut-top")) last = js;
    return last;
  }

  // The exact script the activity is expected to evaluate, compared by string equality, so any
  // change to its wording or property order fails the insets test.
  private static String cuts(int top, int left, int right) {
    return "var s=document.documentElement.style;s.setProperty('--cut-top','" + top + "px');"
        + "s.setProperty('--cut-left','" + left + "px');s.setProperty('--cut-right','" + right + "px');";
  }

  @Test
  public void startOpensThePageWithBothPluginsAndHidesTheBars() throws Exception {
    MainActivity activity = PhoneHost.launch(null);
    Bridge bridge = activity.getBridge();
    // The WebView is pointed at the bridge's local host, while the page itself is fetched below
    // from the root path, as the WebView requests it.
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    String page = PhoneHost.served(bridge, "https://localhost/");
    // The page must read var(--cut-top ...), the same variable the insets script sets.
    assertTrue(page.contains("<title>Rogue</title>") && page.contains("var(--cut-top"));
    assertNotNull(bridge.getPlugin("Speech"));
    assertNotNull(bridge.getPlugin("CarBridge"));
    // Zero here means both bars are already hidden straight after launch.
    assertEquals(0, barsShown(activity));
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsPassSetsTheBottomMarginAndTellsThePageItsCutouts() {
    ActivityController<MainActivity> controller = PhoneHost.start(null);
    WebView web = controller.get().getBridge().getWebView();

    // portrait, keyboard up: the keyboard is the margin, only the top cutout reaches the page
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
        .setInsets(Type.ime(), Insets.of(0, 0, 0, 700)).setVisible(Type.ime(), true)
        .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 48))
        .setInsets(Type.displayCutout(), Insets.of(30, 100, 0, 0)).build());
    idle();
    // The margin stays in raw pixels: the visible keyboard's 700 px wins over the 48 px nav bar.
    assertEquals(700, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    // Portrait sends only the top cutout; the 30 px left cutout is reported as 0.
    assertEquals(cuts(33, 0, 0), lastInsetsScript());

    // landscape, keyboard down: the nav bar is the margin, the sides reach the page
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    idle();   // the insets pass that the rotation asks for
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
        .setInsets(Type.navigationBars(), Insets.of(0, 0, 126, 40))
        .setInsets(Type.displayCutout(), Insets.of(90, 100, 60, 0)).build());
    idle();
    // With the keyboard hidden, the nav bar's 40 px bottom inset becomes the margin.
    assertEquals(40, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    // In landscape the top goes to 0 and the sides are sent: the right is 42, the nav bar's 126 px
    // over 3, not the cutout's 60 px over 3.
    assertEquals(cuts(0, 30, 42), lastInsetsScript());
  }

  @Test
  public void edgeTouchOpensAPeekThatLeavesRevealedBarsAlone() {
    MainActivity activity = PhoneHost.launch(null);
    WebView web = activity.getBridge().getWebView();
    WindowInsetsCompat revealed = new WindowInsetsCompat.Builder()
        .setVisible(Type.statusBars(), true).setVisible(Type.navigationBars(), true).build();

    // Showing the bars and then dispatching insets that mark them visible acts as the system
    // revealing them on its own.
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    ViewCompat.dispatchApplyWindowInsets(web, revealed);
    idle();
    // With no edge touch first, a reveal is undone and both bars are asked hidden again.
    assertEquals("revealed bars are tucked away", 0, barsShown(activity));

    // A touch-down 2 px from the top edge, at x = 300, comes before the same reveal and counts as
    // a peek.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 2, 0));
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    ViewCompat.dispatchApplyWindowInsets(web, revealed);
    idle();
    assertNotEquals("peeking", 0, barsShown(activity));
  }

  // Has the page listen and report ready, then returns the data of every "command" event recorded
  // since launch, so a second call also includes the events seen by the first.
  private static List<JSONObject> commands(MainActivity activity) {
    PhoneHost.ready(activity);
    return PhoneHost.events("command");
  }

  @Test
  public void notificationTapOpensItsPathOnce() {
    Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(CarBridgePlugin.EXTRA_PATH, "/groups/3/chat");
    ActivityController<MainActivity> controller = PhoneHost.start(tap);
    // The activity receives this extra both at creation and through onNewIntent.
    controller.newIntent(tap);   // the same intent again is not forwarded twice
    idle();
    List<JSONObject> got = commands(controller.get());
    // Exactly one event arrives, though the same intent was delivered twice.
    assertEquals(1, got.size());
    assertEquals("open", got.get(0).optString("action"));
    assertEquals("/groups/3/chat", got.get(0).optString("path"));
  }

  @Test
  public void geoLinkNavigatesOnlyWhileTheLinkIsOn() {
    ActivityController<MainActivity> controller = PhoneHost.start(null);
    MainActivity activity = controller.get();
    // An address-only geo URI, sent while the car link is still off.
    Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Harbor+Road+5"));
    controller.newIntent(geo);
    idle();
    assertTrue("link off: nothing", commands(activity).isEmpty());

    // The page turns the car link on, the same way the CarBridge tests do.
    call(activity, "on", "CarBridge", "setEnabled", "{\"on\":true}");
    // Latitude and longitude come from the coordinates, and the name comes from the label in
    // parentheses.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:51.5,-0.12(Dock)")));
    idle();
    List<JSONObject> got = commands(activity);
    assertEquals(1, got.size());
    JSONObject navigate = got.get(0);
    assertEquals("navigate", navigate.optString("action"));
    assertEquals(51.5, navigate.optDouble("lat"), 1e-9);
    assertEquals(-0.12, navigate.optDouble("lng"), 1e-9);
    assertEquals("Dock", navigate.optString("name"));
    // optBoolean falls back to true when the key is absent, so false proves that "start" was sent
    // as false.
    assertEquals(false, navigate.optBoolean("start", true));
  }
}
