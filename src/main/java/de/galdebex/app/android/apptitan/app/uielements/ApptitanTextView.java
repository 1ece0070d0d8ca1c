/*
 * Gives text views the app theme's font colour and lets them be restyled later from a JSON style
 * object. Both constructors apply the theme colour, so a colour set later by applyStyle replaces
 * it.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONObject;

/**
 * A TextView in the theme's font colour.
 */
public class ApptitanTextView extends TextView {

    public ApptitanTextView(Context context) {
        super(context);
        applyTheme();
    }

    public ApptitanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
    }

    /**
     * Reads the font colour from the theme held by the TitanApp instance at the moment it is
     * called, so the colour does not follow later theme changes.
     */
    void applyTheme() {
        this.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
    }

    /**
     * Sets the text; null shows nothing.
     */
    public void setString(String text) {
        this.setText(text == null ? "" : text);
    }

    /**
     * Applies a remote UI style: "color" (a colour string) and "size" (sp).
     */
    public void applyStyle(JSONObject style) {
        // With null as the fallback, a missing "color" key leaves the current text colour
        // unchanged.
        String color = style.optString("color", null);
        if (color != null) {
            Integer parsed = TitanApp.getInstance().getAppTheme().parseColorOrNull(color);
            // A colour string the theme cannot parse turns the text black instead of keeping the
            // theme colour, so "dark blue" gives Color.BLACK.
            this.setTextColor(parsed != null ? parsed : Color.BLACK);
        }
        if (style.has("size")) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.optInt("size"));
        }
    }
}
