/*
 * Drives the AudioPlayer singleton through AudioPlayerService intents and checks the player's
 * state and the order of listener callbacks, recorded as words in heard. Robolectric's
 * ShadowMediaPlayer plays the tracks. addMediaInfo sets a track's length and preparation delay in
 * milliseconds, and addException makes setting a data source throw. send creates the service for
 * one intent, runs its start command and drains the main looper, so that posted callbacks have run
 * before the next assertion.
 */
package de.galdebex.android.toolbox.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's rules, driven by the service's actions as the notification sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    /**
     * Callback names in the order they arrive. Each test compares the whole list at its end.
     */
    private final List<String> heard = new ArrayList<>();

    private final AudioPlayer.PlayerListener listener = new AudioPlayer.PlayerListener() {
        public void onPreparing() { heard.add("preparing"); }
        public void onPrepared() { heard.add("prepared"); }
        public void onResumed() { heard.add("resumed"); }
        public void onNext() { heard.add("next"); }
        public void onPrevious() { heard.add("previous"); }
        public void onStopped() { heard.add("stopped"); }
        public void onPaused() { heard.add("paused"); }
        public void onError() { heard.add("error"); }
    };

    private void send(String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioPlayerService.class);
        // Each action gets a newly created service. State that lasts between actions lives in the
        // instance from AudioPlayer.getInstance.
        Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playPauseResumeStopAndWhatPreviousAndNextHandOn() {
        String track = "file:///sdcard/Music/harbour-walk.mp3";
        // A 520 ms track prepared with no delay, so play reaches prepared within one looper drain.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(520, 0));
        AudioPlayer player = AudioPlayer.getInstance().setListener(listener).setDataSource(track);

        send(AudioPlayerService.ACTION_PLAY);
        assertTrue(player.isActive());
        assertTrue(player.mediaPlayer.isPlaying());
        send(AudioPlayerService.ACTION_PAUSE);
        assertFalse(player.mediaPlayer.isPlaying());
        send(AudioPlayerService.ACTION_RESUME);
        assertTrue(player.mediaPlayer.isPlaying());
        send(AudioPlayerService.ACTION_PREV);
        // Previous and next are each reported to the listener, and playback goes on afterwards.
        send(AudioPlayerService.ACTION_NEXT);
        assertTrue(player.mediaPlayer.isPlaying());
        send(AudioPlayerService.ACTION_STOP);

        assertFalse(player.isActive());
        // Stop releases the MediaPlayer and clears the field but keeps the data source.
        assertNull(player.mediaPlayer);
        assertEquals(track, player.getDataSource());
        // No resumed follows prepared: starting playback after preparation is reported only as
        // prepared.
        assertEquals(List.of("preparing", "prepared", "paused", "resumed", "previous", "next", "stopped"), heard);
    }

    @Test
    public void aFinishedTrackEndsPlaybackAndPauseOrResumeWithoutPlayerOnlyTellTheListener() {
        String track = "file:///sdcard/Music/old-town-tour.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(780, 0));
        AudioPlayer player = AudioPlayer.getInstance().setListener(listener).setDataSource(track);

        send(AudioPlayerService.ACTION_PLAY);
        // Moving the clock one second runs the 780 ms track to its end. After that the player is
        // inactive and released, and the listener hears stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.isActive());
        assertNull(player.mediaPlayer);
        // With no MediaPlayer left, pause and resume still report paused and resumed to the
        // listener.
        send(AudioPlayerService.ACTION_PAUSE);
        send(AudioPlayerService.ACTION_RESUME);

        assertEquals(List.of("preparing", "prepared", "stopped", "paused", "resumed"), heard);
    }

    @Test
    public void stopWhileTheTrackPreparesOrAfterAFailedSetupReleasesThePlayer() {
        String slow = "file:///sdcard/Music/river-stories.mp3";
        // A 500 ms preparation delay, so stop arrives while the first track is still preparing and
        // no prepared is heard.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(640, 500));
        String unreadable = "file:///sdcard/Music/damaged.mp3";
        // Setting this source throws an IOException. The expected list shows neither preparing nor
        // error for it, only stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("unreadable"));
        AudioPlayer player = AudioPlayer.getInstance().setListener(listener);

        for (String track : List.of(slow, unreadable)) {
            player.setDataSource(track);
            send(AudioPlayerService.ACTION_PLAY);
            // as on a device, a call that the player's state does not allow fails
            shadowOf(player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            send(AudioPlayerService.ACTION_STOP);
            assertFalse(player.isActive());
            assertNull(player.mediaPlayer);
        }
        // The first track gives preparing and stopped, the second only stopped.
        assertEquals(List.of("preparing", "stopped", "stopped"), heard);
    }
}
