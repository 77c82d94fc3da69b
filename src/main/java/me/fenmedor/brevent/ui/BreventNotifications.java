/*
 * Builds the app's notifications across Android versions. createBuilder creates the channel on
 * Android O and later; on older versions the channel importance becomes a builder priority.
 * buildNotification builds the status notification on the "status" channel. updateNotifications
 * renames existing channels from the two parallel arrays, so they follow the current locale.
 */
package me.fenmedor.brevent.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import me.fenmedor.brevent.R;

public final class BreventNotifications {

    /**
     * The channels this app posts to, with their names: the ids are those of the callers of
     * createBuilder.
     */
    private static final String[] CHANNEL_IDS = {"status", "aggressive", "brevent", "unbrevent"};
    /**
     * Parallel to CHANNEL_IDS by index ("status" goes with R.string.brevent, and so on), so both
     * arrays must keep the same length and order.
     */
    private static final int[] CHANNEL_NAMES = {R.string.brevent, R.string.notification_auto_aggressive,
            R.string.notification_auto_brevent, R.string.notification_auto_unbrevent};

    private BreventNotifications() {

    }

    static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A builder posting to the channel {@code channelId}, created (from Android O) with the name
     * {@code name} and {@code importance}; before O the importance becomes the priority.
     */
    @SuppressWarnings("deprecation")
    static Notification.Builder createBuilder(Context context, String channelId, int name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build. For an existing id this can update the name,
            // but the importance of an existing channel stays as it was first created.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(name), importance);
            getNotificationManager(context).createNotificationChannel(channel);
            return new Notification.Builder(context, channelId);
        }
        Notification.Builder builder = new Notification.Builder(context);
        // Only IMPORTANCE_HIGH or above becomes PRIORITY_HIGH; IMPORTANCE_LOW, as used by
        // buildNotification, becomes PRIORITY_DEFAULT.
        builder.setPriority(importance >= NotificationManager.IMPORTANCE_HIGH
                ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
        return builder;
    }

    /**
     * The status notification (working, event error): the message under the app's name, opening
     * the main screen.
     */
    static Notification buildNotification(Context context, String message, boolean ongoing) {
        // Low importance keeps the status notification quiet.
        Notification.Builder builder = createBuilder(context, "status", R.string.brevent, NotificationManager.IMPORTANCE_LOW);
        builder.setOngoing(ongoing);
        // Tinted with the accent color of the given context's theme.
        builder.setColor(ThemeUtils.resolveColor(context, android.R.attr.colorAccent));
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_stat_brevent);
        builder.setContentTitle(context.getString(R.string.brevent));
        builder.setContentText(message);
        Intent intent = new Intent(context, BreventActivity.class);
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every status notification shares one
        // PendingIntent that is reused rather than duplicated.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Renames the channels already created in the current locale (from Android O), as the server
     * hands its binder over after a restart.
     */
    static void updateNotifications(Context context) {
        // Channels exist only from Android O, so older versions have nothing to rename.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getNotificationManager(context);
        for (int i = 0; i < CHANNEL_IDS.length; ++i) {
            // Null for a channel never created, which is skipped, so no channel is created here.
            NotificationChannel channel = nm.getNotificationChannel(CHANNEL_IDS[i]);
            if (channel != null) {
                channel.setName(context.getString(CHANNEL_NAMES[i]));
                // Creating a channel again with the same id applies the new name.
                nm.createNotificationChannel(channel);
            }
        }
    }

}
