/*
 * Builds and posts one local notification whose tap opens MainActivity with a "moduleUuid" extra
 * and, when given, a "newsitemUuid" extra. BottomNavHandler.load reads the module extra to open
 * that module. The pending intent is built through a task stack with MainActivity's parent stack.
 * On Android O and later a notification channel is registered before the notification is built on
 * that channel. A null application context or a missing notification service makes the method
 * return without posting anything.
 */
package de.galdebex.app.android.apptitan.app.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

/**
 * Baut die anzuzeigende Benachrichtigung
 */
public class NotificationHelper {

    /**
     * Display a local notification
     */
    public static void showNotification(String title, String message, String moduleUuid, String newsitemUuid){

        Context ctx = TitanApp.getInstance();
        if(ctx == null){
            // Context is null
            return;
        }
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Added even when null; BottomNavHandler only acts on the extra when it is non-null.
        intent.putExtra("moduleUuid", moduleUuid);
        if (newsitemUuid != null){
            intent.putExtra("newsitemUuid", newsitemUuid);
        }

        // Create system taskstack and return to MainActivity on notification click
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // With the same request code and FLAG_UPDATE_CURRENT, a new notification reuses the
        // existing pending intent and replaces its extras, so an older notification's tap opens
        // the latest module.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0x1c07, PendingIntent.FLAG_UPDATE_CURRENT);

        final String NOTIFICATION_CHANNEL_ID = "example_channel";
        // A fixed id means each new notification replaces the one shown before rather than
        // stacking.
        final int NOTIFICATION_ID = 0x1c07;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) {
            return;
        }
         // NotificationChannel exists only from API 26, so older versions skip registration and
         // the builder's channel id has no effect there.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Push";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            // Register the channel with the system. Once added, the importance, lights
            // vibration, and sounding of a channel can only be changed by the user
            notificationManager.createNotificationChannel(mChannel);
        }

        // Build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title)
                        .bigText(message))
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setSmallIcon(R.drawable.ic_info_outline_white)
                .setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

    }

}
