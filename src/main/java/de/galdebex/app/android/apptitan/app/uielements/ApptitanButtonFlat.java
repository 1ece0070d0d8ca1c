/*
 * Provides a text-only button whose text colour is the theme's highlight colour. From XML it can
 * show all-caps text or an icon glyph drawn with the icon font. When both attributes are present,
 * each replaces the text, so whichever is processed last wins.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;

public class ApptitanButtonFlat extends TextView {

    public ApptitanButtonFlat(Context context) {
        super(context);
        applyTheme();
    }

    public ApptitanButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme();
        applyAttributes(context, attrs);
    }

    void applyTheme() {
        // Read once at construction, so later theme changes do not reach an existing button.
        int flatButtonColor = TitanApp.getInstance().getAppTheme().getHighlightColor();
        this.setTextColor(flatButtonColor);
    }

    public void applyAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs,
                de.galdebex.app.android.apptitan.app.R.styleable.ApptitanButtonFlat);
        String value;
        // Only attributes set in XML are visited; both cases write this view's text.
        for (int i = 0, count = a.getIndexCount(); i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ApptitanButtonFlat_apptitanCapsText:
                    value = a.getString(attr);
                    if (value != null)
                        setUpperCaseText(value);
                    break;
                case R.styleable.ApptitanButtonFlat_apptitanIconText:
                    value = a.getString(attr);
                    if (value != null)
                        setIconText(value);
                    break;
            }
        }
        a.recycle();
    }

    public void setUpperCaseText(String text){
        // Caps are applied at display time; the stored text keeps its original case.
        this.setAllCaps(true);
        this.setText(text);
    }

    public void setIconText(String code){
        // The font is loaded from assets again on every call. The icon font then replaces any
        // typeface the view had.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontAwesome.otf");
        this.setTypeface(tf);
        this.setText(code);
    }

}
