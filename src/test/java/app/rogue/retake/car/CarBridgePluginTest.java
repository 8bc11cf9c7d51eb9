/*
 * Exercises the CarBridge plugin from the page side and through the process-wide RogueCar hub,
 * which PhoneHost resets before each launch. setEnabled switches the car service and
 * NavigateIntents components and pushes "status" events. Commands sent to the hub are held until
 * the page has added its "command" listener and called ready, and only the newest thirty are kept.
 * update and setRoute store their state in the hub. Chat calls post one MessagingStyle
 * notification per group, and its reply and mark-as-read actions, handled by CarActionReceiver,
 * come back to the page as commands.
 */
package app.rogue.retake.car;

import static app.rogue.retake.PhoneHost.call;
import static app.rogue.retake.PhoneHost.idle;
import static app.rogue.retake.PhoneHost.last;
import static app.rogue.retake.PhoneHost.events;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page's CarBridge plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class CarBridgePluginTest {
  private final Context app = RuntimeEnvironment.getApplication();

  // The package manager's enabled setting for a component of this app, named by class.
  private int state(String component) {
    return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
  }

  // The "action" of each "command" event, in arrival order; a missing action becomes an empty
  // string.
  private static List<String> actions(String id) {
    List<String> out = new ArrayList<>();
    for (JSONObject event : events(id)) out.add(event.optString("action"));
    return out;
  }

  // Chat notifications are tagged "rogue-chat" and use the group id as their id; null when that
  // group has none posted.
  private Notification chatNotification(int groupId) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("rogue-chat", groupId);
  }

  @Test
  public void switchEnablesTheCarComponentsAndReportsStatus() throws Exception {
    // The projection provider is set up before launch, so the connection watcher reports connected
    // as soon as it starts.
    PhoneHost.projecting();
    MainActivity activity = PhoneHost.launch(null);
    call(activity, "st", "CarBridge", "addListener", "{\"eventName\":\"status\"}");
    call(activity, "on", "CarBridge", "setEnabled", "{\"on\":true}");
    JSONObject on = last("on").getJSONObject("data");
    assertTrue(on.getBoolean("enabled") && on.getBoolean("supported"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(RogueCarAppService.class.getName()));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("app.rogue.retake.NavigateIntents"));
    assertTrue("watching the car connection", last("st").getJSONObject("data").getBoolean("connected"));
    // A chat posted while the link is on, so that disabling can be shown to remove it.
    call(activity, "chat", "CarBridge", "chat", "{\"groupId\":4,\"id\":1,\"body\":\"hi\"}");
    assertNotNull(chatNotification(4));

    call(activity, "off", "CarBridge", "setEnabled", "{}");   // no "on" counts as off
    assertFalse(last("off").getJSONObject("data").getBoolean("enabled"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(RogueCarAppService.class.getName()));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("app.rogue.retake.NavigateIntents"));
    JSONObject status = last("st").getJSONObject("data");
    // After the link is off, the status event reports both enabled and connected as false, even
    // with projection still in place.
    assertFalse(status.getBoolean("enabled") || status.getBoolean("connected"));
    assertNull("chat cleared", chatNotification(4));
    call(activity, "get", "CarBridge", "getStatus", "{}");
    // getStatus agrees with the last status event.
    assertFalse(last("get").getJSONObject("data").getBoolean("enabled"));
  }

  @Test
  public void carCommandsWaitForTheReadyPageAndArriveInOrder() throws Exception {
    MainActivity activity = PhoneHost.launch(null);
    RogueCar hub = RogueCar.get(app);
    // Four commands sent before the page is ready.
    hub.send(MapScreen.open("/map"));
    hub.send(CarBridgePlugin.navigateCommand(GeoTarget.parse("geo:1,2"), true));
    hub.send(CarBridgePlugin.navigateCommand(GeoTarget.parse("geo:3,4"), true));
    // Only three arrive: the two navigate commands collapse into one that keeps the newer target,
    // which is why the latitude checked below is 3.0.
    hub.send("navStop");
    idle();
    // An attached page does not count as a phone until it has called ready.
    assertFalse("attached, not ready", hub.hasPhone());
    PhoneHost.ready(activity);
    assertEquals(List.of("open", "navigate", "navStop"), actions("command"));
    assertEquals(3.0, events("command").get(1).getDouble("lat"), 0);
    hub.send("pick");
    idle();
    // After ready, a command goes out at once and lands at index 3, after the three that had been
    // held.
    assertEquals("ready: sent at once", "pick", actions("command").get(3));
  }

  @Test
  public void queueKeepsTheNewestThirtyCommands() {
    MainActivity activity = PhoneHost.launch(null);
    // Thirty-five commands are sent before ready; the oldest five, c0 to c4, are dropped.
    for (int i = 0; i < 35; i++) RogueCar.get(app).send("c" + i);
    idle();
    PhoneHost.ready(activity);
    List<String> got = actions("command");
    assertEquals(30, got.size());
    assertEquals("c5", got.get(0));
    assertEquals("c34", got.get(29));
  }

  @Test
  public void updateAndSetRouteReachTheHub() throws Exception {
    MainActivity activity = PhoneHost.launch(null);
    // Options must wrap the state in a "state" key; the hub then reports the map as open and
    // navigation as active.
    call(activity, "u", "CarBridge", "update", "{\"state\":{\"map\":true,\"nav\":{\"active\":true}}}");
    assertTrue(last("u").getBoolean("success"));
    RogueCar hub = RogueCar.get(app);
    assertTrue(hub.mapOpen() && hub.isNavigating());

    // Without "state" the call fails with the message "state missing".
    call(activity, "bad", "CarBridge", "update", "{\"map\":true}");
    assertFalse(last("bad").getBoolean("success"));
    assertEquals("state missing", last("bad").getJSONObject("error").getString("message"));

    // An odd number of values drops the trailing 51.7, so the route keeps only whole pairs.
    call(activity, "r", "CarBridge", "setRoute", "{\"points\":[51.5,-0.1,51.6,-0.2,51.7],\"kind\":\"nav\"}");
    assertArrayEquals(new double[]{51.5, -0.1, 51.6, -0.2}, hub.route(), 0);
    assertEquals("nav", hub.routeKind());
  }

  @Test
  public void groupChatPostsOneThreadWhoseActionsReplyAndRead() throws Exception {
    MainActivity activity = PhoneHost.launch(null);
    // While the link is off, chat, chatSent and chatNote all post nothing.
    call(activity, "c0", "CarBridge", "chat", "{\"groupId\":7,\"id\":1,\"body\":\"off\"}");
    call(activity, "s0", "CarBridge", "chatSent", "{\"groupId\":7,\"body\":\"off\"}");
    call(activity, "n0", "CarBridge", "chatNote", "{\"groupId\":7,\"text\":\"off\"}");
    assertNull("link off: nothing posted", chatNotification(7));

    call(activity, "on", "CarBridge", "setEnabled", "{\"on\":true}");
    call(activity, "c1", "CarBridge", "chat",
        "{\"groupId\":7,\"groupName\":\"Night ride\",\"id\":41,\"fromId\":3,\"fromName\":\"Ana\",\"body\":\"Fuel stop?\"}");
    // This message carries no group name, yet the title stays "Night ride" from the first one.
    call(activity, "c2", "CarBridge", "chat",
        "{\"groupId\":7,\"id\":42,\"fromId\":4,\"fromName\":\"Ben\",\"body\":\"Yes, next exit\"}");
    call(activity, "c3", "CarBridge", "chatSent", "{\"groupId\":7,\"body\":\"On my way\"}");
    Notification n = chatNotification(7);
    NotificationCompat.MessagingStyle style =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    assertEquals("Night ride", style.getConversationTitle());
    assertEquals(3, style.getMessages().size());
    assertEquals("Ben", style.getMessages().get(1).getPerson().getName());
    // Our own sent message has no person attached.
    assertNull("mine", style.getMessages().get(2).getPerson());

    NotificationCompat.Action reply = NotificationCompat.getAction(n, 0);
    assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_REPLY, reply.getSemanticAction());
    // The reply action's saved intent is filled with spoken text under the remote input key
    // "reply", as the car would fill it.
    Intent spoken = shadowOf(reply.getActionIntent()).getSavedIntent();
    Bundle text = new Bundle();
    // The surrounding spaces are trimmed, leaving "be there in 5" in the command.
    text.putCharSequence("reply", "  be there in 5 ");
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), spoken, text);
    new CarActionReceiver().onReceive(app, spoken);

    // Mark-as-read is an invisible action; handling it removes the group's notification.
    NotificationCompat.Action read = NotificationCompat.getInvisibleActions(n).get(0);
    assertEquals(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ, read.getSemanticAction());
    new CarActionReceiver().onReceive(app, shadowOf(read.getActionIntent()).getSavedIntent());
    assertNull("read clears the group", chatNotification(7));

    // The reply and the read were queued while the page was not ready, and they arrive in order
    // once it is.
    PhoneHost.ready(activity);
    List<JSONObject> got = events("command");
    assertEquals(2, got.size());
    assertEquals("reply", got.get(0).getString("action"));
    assertEquals("be there in 5", got.get(0).getString("text"));
    assertEquals(7, got.get(0).getInt("groupId"));
    assertEquals("read", got.get(1).getString("action"));
    // lastId is 42, the newest received message id; the sent message has no id.
    assertEquals(42, got.get(1).getLong("lastId"));
  }
}
