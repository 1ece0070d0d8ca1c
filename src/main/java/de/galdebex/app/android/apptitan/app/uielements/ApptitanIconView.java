/*
 * Provides a TextView that draws its text with the icon font, using the theme's font colour unless
 * the XML gives a text colour. It sets padding in dp, scaled by the screen density: 10 dp on every
 * side in code, and the XML paddingLeft on every side when inflated.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.AppTheme;

/**
 * The overridden TextView just automatically casts all
 * typeface properties to the icon typeface and the theme font color
 */

public class ApptitanIconView extends TextView {

    /**
     * Created from code, the view gets 10 dp padding on all sides and the theme's font colour.
     */
    public ApptitanIconView(Context context) {
        super(context);
        setPaddingDp(10,10,10,10);
        applyTypeface(context, 0);
    }

    public ApptitanIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // paddingLeft is applied to every side
        int textColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","textColor",0);
        // The value is read as a raw integer and treated as dp. When paddingLeft is absent, the
        // top, left and right sides get 0 dp and the bottom gets 5 dp.
        setPaddingDp(
                attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","paddingLeft",0),
                attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","paddingLeft",0),
                attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","paddingLeft",0),
                attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","paddingLeft",5)
        );
        applyTypeface(context, textColor);

    }

    private void applyTypeface(Context context, int textColor) {
        AppTheme appTheme = TitanApp.getInstance().getAppTheme();
        // Any non-zero colour from the XML is left to the TextView's own attribute handling.
        if(textColor == 0)
            this.setTextColor(appTheme.getFontColor());

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf");
        this.setTypeface(tf);
    }

    void setPaddingDp(int left, int top, int right, int bottom) {
        // Set all padding for the icon
        float d = getContext().getResources().getDisplayMetrics().density;
        // Each side rounds half up: 10 dp at density 2.0 gives 20.5, truncated to 20 px.
        setPadding((int) (left*d + 0.5f),
                (int) (top*d + 0.5f),
                (int) (right*d + 0.5f),
                (int) (bottom*d + 0.5f));
    }
}
