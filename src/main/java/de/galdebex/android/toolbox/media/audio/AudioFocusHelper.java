/*
 * Asks for and gives up music-stream audio focus on behalf of the AudioPlayer singleton, and
 * pauses or resumes that player when focus changes. The helper passes itself as the listener in
 * both calls, so abandoning removes the same registration that requesting added. Both methods
 * return true only when the manager answers AUDIOFOCUS_REQUEST_GRANTED.
 */
package de.galdebex.android.toolbox.media.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        // Asks for long-lasting focus (AUDIOFOCUS_GAIN), not a transient one, on the music stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only three cases act: a full gain resumes the player, and a permanent or transient loss
        // pauses it. The ducking, transient-gain and request-failed values are only logged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("Toolbox AudioFocus", "AUDIOFOCUS_GAIN");
                // A full gain is also what arrives when a transient loss ends, so playback paused
                // by the transient-loss case restarts here.
                AudioPlayer.getInstance().resume();
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.i("Toolbox AudioFocus", "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.i("Toolbox AudioFocus", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e("Toolbox AudioFocus", "AUDIOFOCUS_LOSS");
                AudioPlayer.getInstance().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e("Toolbox AudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e("Toolbox AudioFocus", "AUDIOFOCUS_LOSS_TRANSIENT");
                AudioPlayer.getInstance().pause();
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.e("Toolbox AudioFocus", "AUDIOFOCUS_REQUEST_FAILED");
                break;
        }
    }
}
