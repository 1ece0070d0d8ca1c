/*
 * Holds one audio track parsed from a JSON object, plus a playing flag that the list screen sets
 * and reads back.
 */
package de.galdebex.app.android.apptitan.app.modules.audio.model;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONObject;

public class AudioItem {

    private boolean playing;

    private int id;
    private String header;
    private String title;
    private String url;

    public AudioItem(JSONObject object) {
        this.playing = false;
        // id falls back to -1 when the key is absent.
        this.id = object.optInt("id", -1);

        // A missing "url" leaves url null, and the list screen only sets the playing flag for
        // items that have a URL.
        this.url = object.optString("url", null);
        // A missing title falls back to a localized string from the app resources.
        this.title = object.optString("title", TitanApp.getInstance().getResources().getString(R.string.audio_module_item_fallback_title));


        JSONObject file = object.optJSONObject("file");
        // header stays "" unless a "file" object is present, in which case its "string_id" value
        // is used.
        this.header = "";
        if (file != null)
            this.header = file.optString("string_id");
    }

    /* GETTER AND SETTER */

    public String getHeader() {
        return header;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getUrl() {
        return this.url;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isPlaying() {
        return playing;
    }
}
