/*
 * Exercises the audio module from list to playback. It checks the track list and its header image,
 * the empty state when there is neither server nor cache, and a pull to refresh that fails.
 * Playback through AudioPlayer is driven by taps on rows, by the notification's buttons routed
 * through AudioPlayerService, and by audio focus changes. Each test opens the Audio entry of a
 * started MainActivity, then reads the row icons and the player notification. A @Before step
 * clears AudioPlayer's static instance first, and streamable registers every track with
 * ShadowMediaPlayer before it is played.
 */
package de.galdebex.app.android.apptitan.app.modules.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.android.toolbox.media.audio.AudioNotification;
import de.galdebex.android.toolbox.media.audio.AudioPlayer;
import de.galdebex.android.toolbox.media.audio.AudioPlayerService;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.AppRun;
import testsupport.Screen;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by openAudio, or directly in a test; the helpers read both fields.
     */
    private MainActivity activity;
    private RecyclerView list;

    /** A new process starts without the player of an earlier one (the test host keeps statics). */
    @Before
    public void freshProcess() throws Exception {
        // The field is static, so reflection sets it with a null target, and the next getInstance
        // no longer returns a player left by an earlier test.
        Field instance = AudioPlayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void openAudio() {
        activity = AppRun.start(standIn.server);
        AppRun.open(activity, "Audio");
        list = (RecyclerView) activity.findViewById(R.id.audio_module_list_view);
    }

    private String track(String name) {
        // Tracks are served under /content/tracks/ on the test server.
        return standIn.server.getBaseUrl() + "/content/tracks/" + name;
    }

    /**
     * The media player reads a track's length from its stream, as a device does: these tracks are
     * 128 kbit/s, so 16 bytes a millisecond.
     */
    private void streamable(String url) throws Exception {
        // Downloads the whole track to count its bytes, so a 160000-byte file registers as 10000
        // ms, with a preparation delay of 0.
        try (InputStream in = new URL(url).openStream()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(in.readAllBytes().length / 16, 0));
        }
    }

    /** Row 0 is the header; the tracks follow. */
    private String icon(int row) {
        // The play/pause icon is text, and the tests compare it with the fa_play and fa_pause
        // strings.
        return ((TextView) list.getChildAt(row).findViewById(R.id.audio_icon_play_pause)).getText().toString();
    }

    private Notification playing() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the player notification is cancelled, which several tests assert.
        return shadowOf(manager).getNotification(AudioNotification.notificationId);
    }

    private void playFirstTrack() throws Exception {
        streamable(track("harbour-walk.mp3"));
        // Row 1 is the first track, because row 0 is the header.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsTheDownloadedTracksUnderTheFirstTracksImage() {
        openAudio();

        assertTrue(AppRun.visibleText(list).containsAll(Arrays.asList("Harbour walk", "Old town tour")));
        assertEquals(activity.getString(R.string.fa_play), icon(1));
        TitanImageView header = (TitanImageView) list.getChildAt(0).findViewById(R.id.recycler_header_image_titan);
        // The header's image controller must reference the file proxy URL built from the config
        // and audio-cover.png.
        String url = FileProxy.buildUrl(TitanApp.getInstance().getConfig(), "audio-cover.png");
        assertTrue(header.getImageView().getController().toString().contains(url));
    }

    @Test
    public void withoutServerOrCacheTheListShowsItsEmptyState() {
        activity = AppRun.start(standIn.server);
        // Stopping the server after start but before the Audio tab opens makes its download fail
        // with nothing cached, which leaves a single adapter item: the empty state.
        standIn.server.stop();
        AppRun.open(activity, "Audio");
        list = (RecyclerView) activity.findViewById(R.id.audio_module_list_view);

        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof EmptyStateViewHolder);
        assertEquals(Arrays.asList(activity.getString(R.string.apptitan_empty_view_title)), AppRun.visibleText(list));
    }

    @Test
    public void oneAudioTabStraightToAnotherShowsTheSecondWhoseIconsFollowThePlayer() throws Exception {
        String config = FileUtils.readFileToString(new File("stubs/server/data/config.json"), "UTF-8");
        // A second audio tab named Walks. It is inserted ahead of the Audio entry by matching the
        // stub's exact text and indentation, so if the stub's formatting changes, nothing is
        // inserted and opening Walks fails.
        String second = "{\"title\": \"Walks\", \"icon\": 61480, \"uuid\": \"0c2f6a9e-4b1d-4e8a-9f3c-2d7b5e1a8c40\", "
                + "\"type\": \"audio\", \"parameter\": \"{{server}}/content/audio.json\", \"meta\": {}}, ";
        activity = AppRun.start(standIn.restartWith("config.json", config.replace("{\n      \"title\": \"Audio\"", second + "{\n      \"title\": \"Audio\"")));
        AppRun.open(activity, "Audio");
        AppRun.open(activity, "Walks");
        // Searches inside the shown fragment's view, so that it is the Walks list that gets read.
        list = (RecyclerView) Screen.shown(activity).getView().findViewById(R.id.audio_module_list_view);

        playFirstTrack();
        assertEquals(activity.getString(R.string.fa_pause), icon(1));
    }

    @Test
    public void pullToRefreshDownloadsAgainAndKeepsTheCachedTracksWhenThatFails() throws Exception {
        openAudio();
        standIn.server.stop();

        // what the layout calls when a pull ends (its spinner animation does not run on this host)
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
        // Marking the layout as refreshing first means the later isRefreshing false proves that
        // the failed refresh reset it.
        pull.setRefreshing(true);
        Screen.pull(pull);
        AppRun.settle();

        // The failure is reported by a toast, while the cached track stays listed.
        assertEquals(activity.getString(R.string.module_update_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.visibleText(list).contains("Old town tour"));
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void tapPlaysTheServedTrackAndTapOnThePlayingTrackStopsIt() throws Exception {
        openAudio();
        streamable(track("harbour-walk.mp3"));

        list.getChildAt(1).performClick();
        // Right after the tap, a progress dialog is showing and the notification already names the
        // track. Idling the looper completes preparation and closes the dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Spiele: Harbour walk", String.valueOf(playing().extras.getCharSequence(Notification.EXTRA_TEXT)));
        ShadowLooper.idleMainLooper();

        assertFalse(progress.isShowing());
        AudioPlayer player = AudioPlayer.getInstance();
        assertEquals(track("harbour-walk.mp3"), player.getDataSource());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(activity.getString(R.string.fa_pause), icon(1));
        // Only the playing row shows pause; row 2 keeps the play icon.
        assertEquals(activity.getString(R.string.fa_play), icon(2));

        // Tapping the playing row stops it: the player turns inactive, its mediaPlayer is released
        // to null, and the notification is cancelled.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isActive());
        assertNull(player.mediaPlayer);
        assertNull(playing());
        assertEquals(activity.getString(R.string.fa_play), icon(1));
    }

    @Test
    public void offlineTapOnlySaysSo() {
        openAudio();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a tap only shows the short toast, and the player never becomes
        // active.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        list.getChildAt(1).performClick();

        assertEquals(activity.getString(R.string.network_unavailable_short), ShadowToast.getTextOfLatestToast());
        assertFalse(AudioPlayer.getInstance().isActive());
        assertNull(playing());
    }

    @Test
    public void leavingTheScreenStopsPlaybackAndCancelsTheNotification() throws Exception {
        openAudio();
        playFirstTrack();
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());

        // Switching to another tab stops playback and cancels the notification.
        AppRun.open(activity, "News");

        assertFalse(AudioPlayer.getInstance().isActive());
        assertNull(playing());
    }

    @Test
    public void theNotificationsButtonsReachTheSamePlayerThroughTheService() throws Exception {
        openAudio();
        playFirstTrack();
        // The second track is registered before "next" switches to it.
        streamable(track("old-town-tour.mp3"));

        // previous, play, pause, stop, next
        assertEquals(5, playing().actions.length);
        // Next (index 4) moves to the second track and swaps the row icons, previous (index 0)
        // returns to the first track playing, and stop (index 3) ends everything.
        press(4);
        assertEquals(track("old-town-tour.mp3"), AudioPlayer.getInstance().getDataSource());
        assertEquals("Spiele: Old town tour", String.valueOf(playing().extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(activity.getString(R.string.fa_pause), icon(2));
        assertEquals(activity.getString(R.string.fa_play), icon(1));
        press(0);
        assertEquals(track("harbour-walk.mp3"), AudioPlayer.getInstance().getDataSource());
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());

        press(3);
        assertFalse(AudioPlayer.getInstance().isActive());
        assertNull(playing());
        assertEquals(activity.getString(R.string.fa_play), icon(1));
    }

    /** A tap on the notification's button, which starts the service, as the system does. */
    private void press(int button) throws Exception {
        // Sending the PendingIntent only records a started service on the app. The test takes that
        // intent, checks that the manifest resolves it, and runs the service with it by hand.
        playing().actions[button].actionIntent.send();
        Intent sent = shadowOf(TitanApp.getInstance()).getNextStartedService();
        assertTrue(activity.getPackageManager().resolveService(sent, 0) != null);
        Robolectric.buildService(AudioPlayerService.class, sent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        openAudio();
        playFirstTrack();
        AudioManager audio = (AudioManager) TitanApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the last focus request the player made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
        // A loss that allows ducking leaves playback running, unlike a full loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(AudioPlayer.getInstance().mediaPlayer.isPlaying());
    }
}
