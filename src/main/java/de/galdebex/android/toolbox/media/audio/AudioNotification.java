package de.galdebex.android.toolbox.media.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import de.galdebex.android.toolbox.R2;

/**
 * Notification for AudioPlayback
 *
 *
 */
public class AudioNotification {

    /** The common notification id */
    public static int notificationId = 13374488;

    /** Log tag */
    private static String logTag = "AudioNotification";

    /** The singleton instance */
    private static AudioNotification instance;

    /** Content title */
    private String title = null;

    /** Content description */
    private String content = null;

    /** Small icon */
    private int icon = -1;

    /** The activity needed for notifications */
    private Activity activity;

    /** If the notification should be persistent */
    private boolean persistent = false;

    // Play button
    private boolean playVisible = true;
    /**
     * Each button is added in show() only when its visible flag is true. Labels default to empty
     * strings.
     */
    private String playLabel = "";
    // Pause button
    private boolean pauseVisible = true;
    private String pauseLabel = "";
    // Stop button
    private boolean stopVisible = true;
    private String stopLabel = "";
    // Previous button
    private boolean prevVisible = true;
    private String prevLabel = "";
    // Next button
    private boolean nextVisible = true;
    private String nextLabel = "";

    /** Get AudioNotification instance */
    public static AudioNotification getInstance() {
        // Created on first call. Every caller shares this instance and the settings made on it.
        if (instance == null) instance = new AudioNotification();
        return instance;
    }

    /** Validate that all members are set */
    private boolean validate() {
        // Checks run in order, and only the first missing field is logged. An icon of -1 means
        // unset.
        if (activity == null) {
            Log.e(logTag, "Notification failed: activity is needed, but was null");
            return false;
        }
        if (title == null) {
            Log.e(logTag, "Notification failed: notificationTitle is needed, but was null");
            return false;
        }
        if (content == null) {
            Log.e(logTag, "Notification failed: notificationContent is needed, but was null");
            return false;
        }
        if (icon == -1) {
            Log.e(logTag, "Notification failed: notificationIcon is needed, but was -1");
            return false;
        }
        return true;
    }

    /** Set the icon resource id */
    public AudioNotification setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    /** Set the activity for the notification */
    public AudioNotification setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Set the notification title */
    public AudioNotification setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Set if the notification is persistent (always shown) */
    public AudioNotification setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    /**  Set the notification content */
    public AudioNotification setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Display the media notification in the
     * notification bar.
     */
    public boolean show() {

        // Validate members
        if (!validate()) {
            Log.e(logTag, "Cant display the AudioNotification");
            return false;
        }

        // Get notification service
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity).setSmallIcon(icon).setContentTitle(title).setContentText(content);

        // Applies only to non-persistent notifications
        if (!persistent) {
            builder.setAutoCancel(true);
        }

        // Pending intent that starts this activity
        Intent notifyIntent = new Intent(activity, activity.getClass());
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap uses the activity
        // passed before the latest show().
        PendingIntent pi = PendingIntent.getActivity(activity, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);

        // Previous action
        if (prevVisible) {
            // All service pending intents use request code 0. They stay distinct because each
            // carries a different action.
            Intent prevIntent = new Intent(AudioPlayerService.ACTION_PREV, null, activity, AudioPlayerService.class);
            PendingIntent prevPendingIntent = PendingIntent.getService(activity, 0, prevIntent, 0);
            builder.addAction(R2.drawable.ic_skip_previous_white_18dp, prevLabel, prevPendingIntent);
        }
        // Play action
        if (playVisible) {
            Intent playIntent = new Intent(AudioPlayerService.ACTION_PLAY, null, activity, AudioPlayerService.class);
            PendingIntent playPendingIntent = PendingIntent.getService(activity, 0, playIntent, 0);
            builder.addAction(R2.drawable.ic_play_arrow_white_18dp, playLabel, playPendingIntent);
        }
        // Pause action
        if (pauseVisible) {
            Intent pauseIntent = new Intent(AudioPlayerService.ACTION_PAUSE, null, activity, AudioPlayerService.class);
            PendingIntent pausePendingIntent = PendingIntent.getService(activity, 0, pauseIntent, 0);
            builder.addAction(R2.drawable.ic_pause_white_18dp,  pauseLabel, pausePendingIntent);
        }
        // Stop action
        if (stopVisible) {
            Intent stopIntent = new Intent(AudioPlayerService.ACTION_STOP, null, activity, AudioPlayerService.class);
            PendingIntent stopPendingIntent = PendingIntent.getService(activity, 0, stopIntent, 0);
            builder.addAction(R2.drawable.ic_stop_white_18dp, stopLabel, stopPendingIntent);
        }
        // Next action
        if (nextVisible) {
            Intent nextIntent = new Intent(AudioPlayerService.ACTION_NEXT, null, activity, AudioPlayerService.class);
            PendingIntent nextPendingIntent = PendingIntent.getService(activity, 0, nextIntent, 0);
            builder.addAction(R2.drawable.ic_skip_next_white_18dp, nextLabel, nextPendingIntent);
        }
        // Stop intent attached to the notification itself
        Intent stopIntent = new Intent(AudioPlayerService.ACTION_STOP, null, activity, AudioPlayerService.class);
        // Same action and request code as the stop button, so both resolve to one pending intent.
        builder.setDeleteIntent(PendingIntent.getService(activity, 0, stopIntent, 0));

        // Build and send the notification
        notificationManager.notify(notificationId, builder.build());

        return true;
    }

    /** Removes this notification from the status bar */
    public boolean cancel() {
        // Without an activity there is no context for the notification service, so nothing is
        // cancelled and false is returned.
        if (activity == null) {
            return false;
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the shared id, removing whatever show() last posted.
        notificationManager.cancel(notificationId);
        return true;
    }

}
