/*
 * Unbound service that turns action intents, such as those sent by AudioNotification's buttons,
 * into calls on the AudioPlayer singleton. onStartCommand maps each ACTION_ constant to one player
 * method. The service keeps no state of its own, so every command acts on whatever the singleton
 * holds at that moment. Destroying the service or removing the app's task stops playback and
 * releases the player.
 */
package de.galdebex.android.toolbox.media.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

public class AudioPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by started intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Kill service and cleanup
        AudioPlayer.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After the system restarts a sticky service, the intent can be null. A null intent, an
        // empty action or an unknown action does nothing.
        if(intent!=null) {
            // Access action stored in intent
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action)){
                if (action.equals(ACTION_PLAY)) {
                    // Play always prepares the stored data source again and releases any current
                    // player; continuing a paused track goes through ACTION_RESUME.
                    AudioPlayer.getInstance().prepareAndPlay();
                }
                else if (action.equals(ACTION_PAUSE)) {
                    AudioPlayer.getInstance().pause();
                }
                else if (action.equals(ACTION_RESUME)) {
                    AudioPlayer.getInstance().resume();
                }
                else if (action.equals(ACTION_STOP)) {
                    AudioPlayer.getInstance().stop();
                }
                // Notification action previous
                else if (action.equals(ACTION_PREV)) {
                    AudioPlayer.getInstance().previous();
                }
                // Notification action next
                else if (action.equals(ACTION_NEXT)) {
                    AudioPlayer.getInstance().next();
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Remove task (close app) and kill service and cleanup
        AudioPlayer.getInstance().stop();
        // Stops the service after cleanup so it does not keep running once the task is gone.
        stopSelf();
    }

    public static final String ACTION_STOP = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_STOP";
    public static final String ACTION_PLAY = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_PAUSE";
    public static final String ACTION_RESUME = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_RESUME";
    public static final String ACTION_NEXT = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_NEXT";
    public static final String ACTION_PREV = "de.galdebex.android.toolbox.media.audio.AudioPlayerService.ACTION_PREV";
}
