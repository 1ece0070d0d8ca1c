/*
 * Wraps one chat message as its raw JSON object and reads each field only when its getter is
 * called, returning null instead of throwing when a field is missing or unusable.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.model;

import de.galdebex.app.android.apptitan.app.TitanApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/* Diese Klasse stellt eine Nachricht eines Chats dar. Dabei wird das jeweilige
   Werteobjekt direkt bei Instanzierung über den Konstruktor übergeben.
   Die Klasse besitzt demzufolge nur Getter. */
public class ChatMessage {

    private JSONObject json;


    public ChatMessage(JSONObject json) {
        this.json = json;
    }
    

    public JSONObject getJson() {
        return this.json;
    }


    public String getText() {
        // Returns null when the "text" key is absent.
        return this.json.optString("text", null);
    }


    /**
     * Returns null when there is no "file" object or when TitanApp.isValidString rejects its "src"
     * value.
     */
    public String getFileSrc() {
        JSONObject jsonObj = this.json.optJSONObject("file");
        if(jsonObj == null)
            return null;
        String fileSrc = jsonObj.optString("src", null);
        if(!TitanApp.getInstance().isValidString(fileSrc))
            return null;
        return fileSrc;
    }
    
    /**
     * Reformats the "date" string inside the "created_at" object from year-first order with dashes
     * to day-first order with dots, keeping the time part, and returns null when the object is
     * absent or the text does not parse.
     */
    public String getCreatedAt() {
        JSONObject jsonObj = this.json.optJSONObject("created_at");
        if(jsonObj == null)
            return null;
        String currentDateAndTime = jsonObj.optString("date");

        // Both formats use the default locale and time zone, so the clock time is carried over
        // unchanged.
        SimpleDateFormat srcDateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate = null;
        try {
            parsedDate = srcDateText.parse(currentDateAndTime);
        } catch (ParseException e) {
            // A parse failure is only printed, so parsedDate stays null and leads to the null
            // return below.
            e.printStackTrace();
        }
        if(parsedDate == null)
            return null;

        SimpleDateFormat dstDateText = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        currentDateAndTime = dstDateText.format(parsedDate);
        return currentDateAndTime;
    }


    public boolean isReplyFromModerator() {
        // A missing flag reads as false.
        return this.json.optBoolean("is_reply_from_moderator");
    }

}
