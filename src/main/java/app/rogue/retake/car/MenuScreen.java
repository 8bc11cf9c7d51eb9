/*
 * Builds the car's menu list and a child list for picking a ride or group, both from the latest
 * phone snapshot held by the shared RogueCar hub. Each time the host asks for a template, the
 * screens read hub.state() again, so the rows always show the last snapshot the phone pushed. Taps
 * either send commands through the hub and pop back toward the map, or call the MapScreen that
 * opened this menu directly to zoom.
 */
package app.rogue.retake.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import app.rogue.retake.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The menu reached from the map: navigation, ride or group, and zoom. */
final class MenuScreen extends Screen {
    /**
     * The map that pushed this menu; the zoom rows act on it directly rather than through the hub.
     */
    private final MapScreen mapScreen;
    private final RogueCar hub;

    MenuScreen(CarContext context, MapScreen mapScreen) {
        super(context);
        this.mapScreen = mapScreen;
        // RogueCar.get returns one process-wide hub, so this screen, ChannelScreen and the session
        // all read the same state.
        hub = RogueCar.get(context);
    }

    @Override
    public Template onGetTemplate() {
        // Null until the phone pushes a snapshot and again after it detaches; every lookup below
        // guards for that, leaving only the channel row and the zoom rows.
        JSONObject state = hub.state();
        ItemList.Builder items = new ItemList.Builder();

        // Routing: one control that starts or stops navigation. Starting is only offered when the phone
        // says the destination can be routed to.
        if (hub.isNavigating()) {
            items.addItem(row("End navigation", R.drawable.car_stop, () -> {
                // send posts to the main thread and queues the command when no ready phone is
                // attached, so the pop below happens whether or not the command is delivered yet.
                hub.send("navStop");
                getScreenManager().pop(); // off the ended route
            }));
        } else if (state != null && state.optBoolean("canNavigate")) {
            JSONObject dest = state.optJSONObject("dest");
            // A missing dest or an empty name gives the plain "Navigate" label; a dest named
            // "Harbor" gives "Navigate to Harbor".
            String name = dest == null ? "" : dest.optString("name", "");
            String label = name.isEmpty() ? "Navigate" : "Navigate to " + name;
            items.addItem(row(label, R.drawable.car_navigate, () -> {
                hub.send("navStart");
                // Leaves the menu once guidance is requested, returning to the map.
                getScreenManager().pop();
            }));
        }

        JSONObject channel = state == null ? null : state.optJSONObject("channel");
        // Falls back to "None selected" both when there is no channel object and when it has no
        // label.
        String chanLabel = channel == null ? "None selected" : channel.optString("label", "None selected");
        // The row is marked browsable because tapping it opens another list, ChannelScreen, rather
        // than acting at once.
        items.addItem(new Row.Builder()
            .setTitle("Ride or group")
            .addText(chanLabel)
            .setImage(icon(R.drawable.car_users))
            .setBrowsable(true)
            .setOnClickListener(() -> getScreenManager().push(new ChannelScreen(getCarContext())))
            .build());

        // Zoom the map one step per press.
        items.addItem(row("Zoom in", R.drawable.car_zoom_in, () -> mapScreen.zoom(1)));
        items.addItem(row("Zoom out", R.drawable.car_zoom_out, () -> mapScreen.zoom(-1)));

        return new ListTemplate.Builder()
            .setSingleList(items.build())
            .setTitle("Rogue")
            .setHeaderAction(Action.BACK)
            .build();
    }

    /**
     * Adapts a plain Runnable to the row's click listener through a method reference, so callers
     * can pass simple lambdas.
     */
    private Row row(String title, int iconRes, Runnable action) {
        return new Row.Builder()
            .setTitle(title)
            .setImage(icon(iconRes))
            .setOnClickListener(action::run)
            .build();
    }

    private CarIcon icon(int resId) {
        // Icons are drawable resources loaded against the car context.
        return new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), resId)).build();
    }

    /** Pick which ride or group the phone is paired to. */
    static final class ChannelScreen extends Screen {
        private final RogueCar hub;

        ChannelScreen(CarContext context) {
            super(context);
            hub = RogueCar.get(context);
        }

        @Override
        public Template onGetTemplate() {
            // Read on every template request, so the list follows the phone's current channels.
            JSONObject state = hub.state();
            JSONArray channels = state == null ? null : state.optJSONArray("channels");
            JSONObject current = state == null ? null : state.optJSONObject("channel");
            // With no current channel the id becomes "none", and only an entry whose id is "none"
            // would then show as Selected.
            String currentId = current == null ? "none" : current.optString("id", "none");

            ItemList.Builder items = new ItemList.Builder();
            int shown = 0;
            // Stops after MAX rows; with ten channels, only the first six are shown.
            for (int i = 0; channels != null && i < channels.length() && shown < MAX; i++) {
                JSONObject c = channels.optJSONObject(i);
                // Entries that aren't JSON objects get no row.
                if (c == null) continue;
                String id = c.optString("id");
                String label = c.optString("label");
                Row.Builder row = new Row.Builder()
                    .setTitle(label)
                    .setOnClickListener(() -> {
                        JSONObject cmd = RogueCar.command("pick");
                        // The key is a literal and the value a String, so the ignored exception
                        // isn't expected here.
                        try { cmd.put("id", id); } catch (JSONException ignored) {}
                        hub.send(cmd);
                        // popToRoot drops both this list and the menu, landing back on the map.
                        getScreenManager().popToRoot();
                    });
                if (id.equals(currentId)) row.addText("Selected");
                items.addItem(row.build());
                shown++;
            }
            if (shown == 0) {
                items.setNoItemsMessage("Join a ride or group in Rogue on your phone");
            }

            return new ListTemplate.Builder()
                .setSingleList(items.build())
                .setTitle("Ride or group")
                .setHeaderAction(Action.BACK)
                .build();
        }

        /**
         * Caps how many channel rows the loop above adds.
         */
        private static final int MAX = 6; // a list template shows a handful of rows, not the whole set

    }
}
