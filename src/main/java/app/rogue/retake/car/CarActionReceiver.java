/*
 * Turns notification actions into car commands for a positive groupId. REPLY takes the trimmed
 * remote-input text and sends it. READ sends the newest known message id, then clears that group's
 * spool. A JSON error drops the command silently.
 */
package app.rogue.retake.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONException;
import org.json.JSONObject;

// Broadcast receiver for notification quick-actions (REPLY / READ), relayed as
// commands through RogueCar.
public class CarActionReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    int groupId = intent.getIntExtra(CarMessaging.EXTRA_GROUP, 0);
    // A missing extra defaults to 0, so the intent is ignored.
    if (groupId <= 0) { return; }
    RogueCar car = RogueCar.get(ctx);
    try {
      if (CarMessaging.ACTION_REPLY.equals(intent.getAction())) {
        Bundle r = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = r == null ? null : r.getCharSequence(CarMessaging.REPLY_KEY);
        // Blank replies send nothing.
        if (reply == null || reply.toString().trim().isEmpty()) { return; }
        JSONObject cmd = RogueCar.command("reply");
        cmd.put("groupId", groupId);
        cmd.put("text", reply.toString().trim());
        car.send(cmd);
      } else if (CarMessaging.ACTION_READ.equals(intent.getAction())) {
        JSONObject cmd = RogueCar.command("read");
        cmd.put("groupId", groupId);
        // read through the newest message known: the extra, or the spool max
        cmd.put("lastId", Math.max(intent.getLongExtra(CarMessaging.EXTRA_LAST, 0), CarMessaging.lastId(groupId)));
        car.send(cmd);
        // The spool is cleared only after the read command is sent, because lastId was taken from
        // it.
        CarMessaging.clear(ctx, groupId);
      }
    } catch (JSONException ignored) { }
  }
}
