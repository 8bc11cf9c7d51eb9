/*
 * Walks the menu opened from the map screen: its rows for navigating, the ride picker and zoom,
 * the page calls that zoom makes, and the commands and screen pops after a pick or after ending
 * navigation.
 */
package app.rogue.retake.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;

import app.rogue.retake.MainActivity;
import app.rogue.retake.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The car menu and the ride or group picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.NoServiceWorkers.class, PhoneHost.RecordingWebView.class})
public class MenuScreenTest {
  // Reads the top screen's single-list rows, and fails if the template is not a ListTemplate.
  private static List<Row> rows(CarHost host) {
    List<Row> out = new ArrayList<>();
    for (Item i : ((ListTemplate) host.template()).getSingleList().getItems()) out.add((Row) i);
    return out;
  }

  private static String text(Row row) {
    return row.getTitle() + (row.getTexts().isEmpty() ? "" : ": " + row.getTexts().get(0));
  }

  @Test
  public void menuNavigatesZoomsAndPicksARide() throws Exception {
    MainActivity phone = PhoneHost.launch(null);
    PhoneHost.ready(phone);
    CarHost.grantLocation();
    CarHost host = new CarHost().open(new Intent(), Lifecycle.State.RESUMED);
    // The list opens with a plain number, which is not a channel and gets no row; eight rides
    // follow.
    StringBuilder channels = new StringBuilder("[7");   // not a channel: no row
    for (int i = 1; i <= 8; i++) channels.append(",{id:'c").append(i).append("',label:'Ride ").append(i).append("'}");
    CarHost.update(phone, "{map:false,canNavigate:true,dest:{name:'Harbor'},channel:{id:'c2',label:'Ride 2'},"
        + "channels:" + channels + "]}");
    MapScreen map = (MapScreen) host.top();
    // The surface is loaded so that the zoom rows reach the page as calls.
    host.surface();
    CarHost.click(((NavigationTemplate) host.template()).getActionStrip().getActions().get(1).getOnClickDelegate());

    List<Row> menu = rows(host);
    assertEquals(List.of("Navigate to Harbor", "Ride or group: Ride 2", "Zoom in", "Zoom out"),
        menu.stream().map(MenuScreenTest::text).toList());
    CarHost.click(menu.get(2).getOnClickDelegate());
    CarHost.click(menu.get(3).getOnClickDelegate());
    List<String> calls = CarHost.pageCalls();
    assertEquals(List.of("zoom(1)", "zoom(-1)"), calls.subList(calls.size() - 2, calls.size()));

    CarHost.click(menu.get(1).getOnClickDelegate());
    List<Row> picker = rows(host);
    // The picker lists only the first six of the eight rides, and marks c2, the state's current
    // channel, as Selected.
    assertEquals(List.of("Ride 1", "Ride 2: Selected", "Ride 3", "Ride 4", "Ride 5", "Ride 6"),
        picker.stream().map(MenuScreenTest::text).toList());
    CarHost.click(picker.get(2).getOnClickDelegate());
    List<JSONObject> commands = PhoneHost.events("command");
    JSONObject pick = commands.get(commands.size() - 1);
    // Picking Ride 3 sends a pick command with id c3 and pops both the picker and the menu,
    // leaving the same MapScreen on top.
    assertEquals("pick c3", pick.getString("action") + " " + pick.getString("id"));
    assertSame(map, host.top());

    // The new state has no channel, so the ride row reads None selected; with navigation active
    // the menu is reached from the third map-strip button, and its first row ends navigation.
    CarHost.update(phone, "{map:true,nav:{active:true}}");
    CarHost.click(((NavigationTemplate) host.template()).getMapActionStrip().getActions().get(2).getOnClickDelegate());
    Row end = rows(host).get(0);
    assertEquals("End navigation", text(end));
    assertEquals("Ride or group: None selected", text(rows(host).get(1)));
    CarHost.click(end.getOnClickDelegate());
    commands = PhoneHost.events("command");
    assertEquals("navStop", commands.get(commands.size() - 1).getString("action"));
    assertSame(map, host.top());
  }
}
