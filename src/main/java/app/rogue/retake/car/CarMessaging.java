/*
 * Keeps a short in-memory thread for each group chat and republishes it as one MessagingStyle
 * notification per group. Each notification is tagged with TAG and keyed by group id, so every
 * post replaces the previous one. The entry points add, addMine and note all append through convo
 * and push, then rebuild the whole notification in post. clear and clearAll drop the state and
 * cancel the notification. Every entry point is synchronized on the class, so the shared convos
 * map and the me name are only touched under that lock.
 */
package app.rogue.retake.car;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import app.rogue.retake.MainActivity;
import app.rogue.retake.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group-chat notifications for Android Auto. Each group's recent thread is posted as a
 * MessagingStyle notification on the {@code rogue.car.chat} channel, with a voice "Reply"
 * action and an invisible "Mark as read" action, both handled by {@link CarActionReceiver}.
 */
final class CarMessaging {
    static final String CHANNEL = "rogue.car.chat";
    static final String ACTION_REPLY = "app.rogue.retake.car.REPLY";
    static final String ACTION_READ = "app.rogue.retake.car.READ";
    /**
     * Key under which RemoteInput stores the spoken reply text in the reply broadcast.
     */
    static final String REPLY_KEY = "reply";
    static final String EXTRA_GROUP = "groupId";
    static final String EXTRA_LAST = "lastId";

    private static final String TAG = "rogue-chat";
    /**
     * Thread length cap: push drops the oldest message once a thread holds more than 12, so the
     * 13th message evicts the first.
     */
    private static final int KEEP = 12;

    /** Per group: a name, the latest server msgId, and the recent thread. */
    private static final class Convo {
        String name = "";
        /**
         * Highest message id seen for the group; add only raises it, and post copies it into the
         * read action as EXTRA_LAST.
         */
        long lastId = 0;
        final List<Msg> msgs = new ArrayList<>();
    }

    private static final class Msg {
        final String from;   // null for the self-sent bubble
        /**
         * 0 for self-sent messages and -1 for local notes; otherwise the sender's id, which
         * becomes part of the Person key.
         */
        final int fromId;
        final String body;
        /**
         * Local arrival time rather than a server timestamp; it becomes the bubble's timestamp in
         * the MessagingStyle.
         */
        final long at = System.currentTimeMillis();
        Msg(String from, int fromId, String body) {
            this.from = from;
            this.fromId = fromId;
            this.body = body;
        }
    }

    /**
     * Maps group id to its thread; it lives only as long as the process and is shared by all the
     * synchronized entry points.
     */
    private static final Map<Integer, Convo> convos = new HashMap<>();
    /**
     * Display name for the user's own Person; the latest non-empty selfName passed to add or
     * addMine replaces it.
     */
    private static String me = "Me";

    /** A message arrived — fold it into the convo and refresh that group's notification. */
    static synchronized void add(Context ctx, int groupId, String groupName,
                                 long msgId, int fromId, String fromName, String content,
                                 String selfName) {
        // Non-positive ids are ignored, so no convo or notification is ever created for them.
        if (groupId <= 0) return;
        if (selfName != null && !selfName.isEmpty()) me = selfName;
        Convo c = convo(groupId);
        if (groupName != null && !groupName.isEmpty()) c.name = groupName;
        // Taking the max keeps lastId from going backwards on out-of-order delivery: with lastId
        // 50, a late msgId 48 leaves it at 50.
        c.lastId = Math.max(c.lastId, msgId);
        // A missing or empty sender name is shown as "Rider", so every incoming bubble has a named
        // Person.
        push(c, new Msg(fromName == null || fromName.isEmpty() ? "Rider" : fromName, fromId, content));
        post(ctx, groupId, c, false);
    }

    /** A message we sent — add it to the thread without alerting again. */
    static synchronized void addMine(Context ctx, int groupId, String body, String selfName) {
        if (groupId <= 0) return;
        if (selfName != null && !selfName.isEmpty()) me = selfName;
        Convo c = convo(groupId);
        // A null sender makes post pass a null Person, which MessagingStyle renders as the user's
        // own message.
        push(c, new Msg(null, 0, body));
        // silent sets onlyAlertOnce, so if the group's notification is already showing, the update
        // replaces it without sound or heads-up.
        post(ctx, groupId, c, true);
    }

    /** Show a local system note in the group's thread. */
    static synchronized void note(Context ctx, int groupId, String text) {
        if (groupId <= 0) return;
        Convo c = convo(groupId);
        // Local notes appear from a sender named "Rogue" with id -1, which gives them their own
        // Person key.
        push(c, new Msg("Rogue", -1, text));
        post(ctx, groupId, c, false);
    }

    static synchronized long lastId(int groupId) {
        Convo c = convos.get(groupId);
        // Unknown groups report 0.
        return c == null ? 0 : c.lastId;
    }

    /** Drop a group's convo + notification. */
    static synchronized void clear(Context ctx, int groupId) {
        convos.remove(groupId);
        // Cancelling by TAG and groupId matches how post notifies, so only this group's
        // notification is removed.
        NotificationManagerCompat.from(ctx).cancel(TAG, groupId);
    }

    /** Drop every group's convo + notification. */
    static synchronized void clearAll(Context ctx) {
        // Iterates over a copy of the ids, cancelling each one before the map is emptied.
        for (Integer id : new ArrayList<>(convos.keySet())) {
            NotificationManagerCompat.from(ctx).cancel(TAG, id);
        }
        convos.clear();
    }

    /**
     * Creates an empty convo on first use; its name stays empty until add receives one, and post
     * then titles it "Group chat".
     */
    private static Convo convo(int groupId) {
        Convo c = convos.get(groupId);
        if (c == null) {
            c = new Convo();
            convos.put(groupId, c);
        }
        return c;
    }

    private static void push(Convo c, Msg m) {
        c.msgs.add(m);
        while (c.msgs.size() > KEEP) c.msgs.remove(0);
    }

    /** Build and post the MessagingStyle notification for one group's thread. */
    private static void post(Context ctx, int groupId, Convo c, boolean silent) {
        // When notifications are off nothing is posted, but the convo has already been updated, so
        // the next post shows the full thread.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        ensureChannel(ctx);

        // The fixed key "me" keeps the user's Person stable across rebuilds even when the display
        // name changes.
        Person self = new Person.Builder().setName(me).setKey("me").build();
        NotificationCompat.MessagingStyle style =
            new NotificationCompat.MessagingStyle(self)
                .setConversationTitle(c.name.isEmpty() ? "Group chat" : c.name)
                .setGroupConversation(true);
        // The whole retained thread is re-added on every post, oldest first, because each notify
        // replaces the previous notification entirely.
        for (Msg m : c.msgs) {
            Person p = m.from == null ? null
                : new Person.Builder().setName(m.from).setKey("rider-" + m.fromId).build();
            style.addMessage(m.body, m.at, p);
        }

        // Tapping the notification opens that group's chat on the phone.
        Intent open = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(CarBridgePlugin.EXTRA_PATH, "/groups/" + groupId + "/chat");
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes are groupId*4 plus 0 for reply, 1 for read and 2 for open, so the
        // PendingIntents of different groups and actions do not collide; group 3 uses 12, 13 and
        // 14. FLAG_UPDATE_CURRENT refreshes extras such as lastId on each post.
        PendingIntent openPi = PendingIntent.getActivity(ctx, groupId * 4 + 2, open, flags);

        // Voice-reply action for Android Auto.
        // FLAG_MUTABLE lets the system attach the RemoteInput result (API 31+).
        int mut = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The reply intent carries only the group id; the receiver reads the spoken text from the
        // RemoteInput results under REPLY_KEY.
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, groupId * 4,
            new Intent(ctx, CarActionReceiver.class).setAction(ACTION_REPLY).putExtra(EXTRA_GROUP, groupId),
            mut);
        // A semantic reply action with no UI and a RemoteInput lets a car head unit offer a voice
        // reply without opening the phone app.
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                R.drawable.car_reply, "Reply", replyPi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build())
            .build();

        // "Mark as read", added as an invisible action.
        PendingIntent readPi = PendingIntent.getBroadcast(ctx, groupId * 4 + 1,
            new Intent(ctx, CarActionReceiver.class).setAction(ACTION_READ)
                .putExtra(EXTRA_GROUP, groupId).putExtra(EXTRA_LAST, c.lastId),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The read broadcast carries the lastId captured when this notification was built, not the
        // value at the moment of the tap.
        NotificationCompat.Action read = new NotificationCompat.Action.Builder(
                R.drawable.car_check, "Mark as read", readPi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build();

        // Auto-cancel removes the notification when it is tapped; the thread stays in convos, so
        // the next message reposts it in full.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.car_users)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(silent)
            .addAction(reply)
            .addInvisibleAction(read);

        try {
            NotificationManagerCompat.from(ctx).notify(TAG, groupId, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted — nothing we can do here.
        }
    }

    private static void ensureChannel(Context ctx) {
        // Notification channels exist only on API 26 and later; older versions use the builder's
        // settings directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so its name and importance are only set the first
        // time it is created.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Group chat (Android Auto)",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Group chat messages, read aloud in the car with voice replies");
        nm.createNotificationChannel(ch);
    }
}
