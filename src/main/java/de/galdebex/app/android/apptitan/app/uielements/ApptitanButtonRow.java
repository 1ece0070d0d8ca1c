package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.graphics.Typeface;

import de.galdebex.app.android.apptitan.app.TitanApp;

/**
 * A clickable row of text in the theme's highlight colour, led by an optional FontAwesome glyph.
 */
public class ApptitanButtonRow extends ApptitanTextView {

    public ApptitanButtonRow(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density + 0.5f);
        setPadding(padding, padding, padding, padding);
        setTextColor(TitanApp.getInstance().getAppTheme().getHighlightColor());
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf"));
        setClickable(true);
    }
}
