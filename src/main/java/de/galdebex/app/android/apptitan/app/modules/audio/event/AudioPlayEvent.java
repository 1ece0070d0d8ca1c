/*
 * Carries the audio item whose play control was tapped, as posted on the app event bus by
 * AudioViewholder.
 */
package de.galdebex.app.android.apptitan.app.modules.audio.event;

import de.galdebex.app.android.apptitan.app.modules.audio.model.AudioItem;

public class AudioPlayEvent
{
    public AudioItem item;

    public AudioPlayEvent(AudioItem item)
    {
        super();
        this.item = item;
    }
}
