/*
 * Binds one audio list row and reports taps on its play control. bind casts the bound object to
 * AudioItem, shows its title, and picks the pause glyph when the item is playing or the play glyph
 * otherwise. onPlayClicked posts an AudioPlayEvent on the app's event bus for subscribers to
 * handle. Neither method changes playback state here, so the icon shows the new state only after
 * the row is bound again.
 */
package de.galdebex.app.android.apptitan.app.modules.audio.viewholder;

import android.view.View;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.audio.event.AudioPlayEvent;
import de.galdebex.app.android.apptitan.app.modules.audio.model.AudioItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanIconView;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.ListViewHolder;

public class AudioViewholder extends ListViewHolder
{
    ApptitanTextView title;
    ApptitanIconView playPauseIcon;

    public AudioViewholder(View v)
    {
        super(v);

        title = v.findViewById(R.id.news_item_title);
        playPauseIcon = v.findViewById(R.id.audio_icon_play_pause);

    }

    @Override
    public void bind(Object item)
    {
        super.bind(item);

        TitanApp app = TitanApp.getInstance();
        // The cast requires every object bound to this holder to be an AudioItem; anything else
        // throws ClassCastException.
        AudioItem audioItem = (AudioItem)item;

        title.setString(audioItem.getTitle());

        // The icon shows the action a tap would take, so a playing item shows pause.
        if(audioItem.isPlaying())
        {
            playPauseIcon.setText(app.getString(R.string.fa_pause));
        }
        else
        {
            playPauseIcon.setText(app.getString(R.string.fa_play));
        }

    }

    @Override
    public void onPlayClicked()
    {
        TitanApp app = TitanApp.getInstance();
        // Reads the item from the base holder's field rather than from an argument.
        AudioItem audioItem = (AudioItem)this.item;
        app.getEventBus().post(new AudioPlayEvent(audioItem));
    }


}
