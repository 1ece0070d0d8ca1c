package de.galdebex.android.toolbox.media.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * AudioPlayer
 * Singleton audio player to play just one audio
 * not concurrent
 *
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * The singleton instance
     */
    private static AudioPlayer instance;

    /**
     * The current mediaPlayer
     */
    public MediaPlayer mediaPlayer;

    /**
     * The notification handler
     */
    private AudioNotification notification;

    /**
     * The audio focus helper
     */
    private AudioFocusHelper focusHelper;

    /**
     * The dataSource to play
     */
    private String dataSource;

    /**
     * Player listener
     */
    public PlayerListener listener = null;

    /**
     * Get AudioPlayer singleton instance
     */
    public static AudioPlayer getInstance() {
        // Created on first call. The service, focus helper and notification actions all reach this
        // same player.
        if (instance == null) instance = new AudioPlayer();
        return instance;
    }

    /**
     * Init audio focus
     */
    public AudioPlayer initAudioFocus(Context context) {
        // Only the first context is kept. Later calls leave the existing helper in place.
        if (focusHelper == null) {
            focusHelper = new AudioFocusHelper(context);
        }
        return this;
    }

    /**
     * Specify if a notification is needed
     */
    public AudioPlayer setNotification(AudioNotification notification) {
        // Only stores the notification. It is shown once preparation finishes, unlike
        // attachNotification, which shows it at once.
        this.notification = notification;
        return this;
    }

    /**
     * Set player event listener
     */
    public AudioPlayer setListener(PlayerListener listener) {
        this.listener = listener;
        return this;
    }

    /** If a player is active */
    private boolean active = false;

    /**
     * Set the dataSource to play
     */
    public AudioPlayer setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Attach a notification
     */
    public AudioPlayer attachNotification(AudioNotification notification) {
        this.notification = notification;
        if(this.notification != null) {
            this.notification.show();
        }
        return this;
    }

    /**
     * Prepare the media player and play the provided dataSource
     */
    public boolean prepareAndPlay() {

        // Kill media player if there is one running
        if (mediaPlayer != null) {
            // The old player is released first, so only one player ever exists. A released player
            // cannot be reused.
            mediaPlayer.release();
        }

        // Create a new mediaPlayer
        mediaPlayer = new MediaPlayer();

        // Set meta
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This object handles prepared, error and completion callbacks for the new player. active
        // is set to true before preparing, so isActive() reports true while loading.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // Add active
        active = true;

        // Set dataSource and prepare for async
        try {
            // Set data source
            mediaPlayer.setDataSource(dataSource);
            // Prepare for async
            mediaPlayer.prepareAsync();
            // Call listener
            listener.onPreparing();
            // Return success
            return true;
        } catch (IOException e) {
            // On failure false is returned and active stays true.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Return false on exception
        return false;
    }

    /** Pause playback */
    public void pause() {
        // Pauses only a playing player, but the listener is notified either way and must be set.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        listener.onPaused();
    }

    /** Resume playback */
    public void resume() {
        // Starts only a player that is not playing. The listener is notified either way and must
        // be set.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        listener.onResumed();
    }

    /** Previous */
    public void previous() {
        listener.onPrevious();
    }

    /** Next */
    public void next() {
        listener.onNext();
    }

    /**
     * Call stop and cleanup playback
     */
    public void stop() {
        // Falls back to the shared notification so stop can always cancel it.
        if (notification == null) {
            notification = AudioNotification.getInstance();
        }

        // Cancel the notification
        notification.cancel();

        // Set inactive
        active = false;

        // Release media player
        if (mediaPlayer != null) {
            // reset() precedes release(): unlike stop(), it is valid in every state, also while
            // preparing or after a failed setup. Nulling the field makes later pause and resume
            // skip the player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Call stopped listener
        if (listener != null) {
            // Here the listener is optional. The other callbacks call it unchecked.
            listener.onStopped();
        }

        abandonAudioFocus();
    }

    /** Register for audio focus */
    public void requestAudioFocus() {
        if (focusHelper != null) {
            focusHelper.requestFocus();
        }
    }

    /** Abandon audio focus */
    public void abandonAudioFocus() {
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
    }

    /** Is an player active, prepared or not */
    public boolean isActive() {
        // True from prepareAndPlay until stop, completion or error.
        return active;
    }

    /** The MediaPlayer onCompletion callback */
    @Override public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleanup
        if (notification == null) {
            notification = AudioNotification.getInstance();
        }
        notification.cancel();
        // Same cleanup as stop(), releasing the finished player, which is in the error state when
        // onError came first.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        active = false;

        abandonAudioFocus();

        listener.onStopped();
    }

    /** The MediaPlayer onError callback */
    @Override public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
        Log.d("AudioModule", "Mediaplayer error code: " + errorCode + "; Extra: " + extra);
        // The player is not released here. Returning false makes MediaPlayer also call
        // onCompletion, which releases it.
        active = false;

        abandonAudioFocus();

        listener.onError();
        return false;
    }

    /** The MediaPlayer onPrepared callback */
    @Override public void onPrepared(MediaPlayer mediaPlayer) {

        // Focus is requested only once the player is prepared. Playback starts whether or not
        // focus was granted.
        requestAudioFocus();

        // Start the mediaPlayer right away
        this.mediaPlayer.start();

        // Set a notification if there is one
        if (this.notification != null) {
            this.notification.show();
        }

        listener.onPrepared();
    }


    /** Player listener */
    public interface PlayerListener {
        // Preparing callback
        void onPreparing();
        // Prepared callback
        void onPrepared();
        // Play callback
        void onResumed();
        // Next callback
        void onNext();
        // Previous callback
        void onPrevious();
        // Stop callback
        void onStopped();
        // Pause callback
        void onPaused();
        // Error callback
        void onError();
    }

    /**
     *  Get the track datasource
     */
    public String getDataSource() {
        return dataSource;
    }
}
