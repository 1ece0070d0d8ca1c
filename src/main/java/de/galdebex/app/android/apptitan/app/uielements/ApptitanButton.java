/*
 * Builds a compound button by inflating a layout that holds an icon view and a title view into
 * this LinearLayout. init colours both views white, gives them the default Button text size and
 * the icon font, and sets a background that changes with the pressed and selected states. The
 * colours come from the app theme, with resource colours used as fallback. The XML constructor
 * then applies the optional icon text, title text and size attributes. init must run first,
 * because the setters use the views it finds.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.AppTheme;

public class ApptitanButton extends LinearLayout {

    private ApptitanIconView iconView;
    private ApptitanTextView titleView;

    public ApptitanButton(Context context) {
        super(context);
        init(context);
    }

    /**
     * Order matters: applyAttributes calls setters that use iconView and titleView, which init
     * assigns.
     */
    public ApptitanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        applyAttributes(context, attrs);
    }

    void init(Context context) {

        AppTheme appTheme = TitanApp.getInstance().getAppTheme();

        //Inflate
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.apptitan_button_layout, this);
        iconView = item.findViewById(R.id.apptitan_button_icon);
        titleView = item.findViewById(R.id.apptitan_button_text);

        //Apply Theme
        iconView.setTextColor(Color.WHITE);
        titleView.setTextColor(Color.WHITE);
        // The throwaway Button serves only to read the platform's default button text size in
        // pixels. Passing COMPLEX_UNIT_PX applies that size unscaled.
        Button dummyButton = new Button(context);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dummyButton.getTextSize());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dummyButton.getTextSize());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf");
        iconView.setTypeface(tf);

        int button_pressed_color = appTheme.getHighlightDimColor();
        int button_normal_color = appTheme.getFontHighlightColor();
        int button_selected_color = appTheme.getHighlightShadeColor();

        // A theme value of 0 counts as unset and falls back to the resource colour, so fully
        // transparent black cannot be chosen through the theme.
        if(button_normal_color == 0)
            button_normal_color = context.getResources().getColor(R.color.default_button_color);
        if(button_pressed_color == 0)
            button_pressed_color = context.getResources().getColor(R.color.default_button_pressed_color);
        if(button_selected_color == 0)
            button_selected_color = context.getResources().getColor(R.color.default_button_selected_color);

        // A StateListDrawable uses the first entry whose states match, in the order added. A
        // pressed and selected button therefore shows the pressed colour.
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(button_pressed_color));
        res.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(button_selected_color));
        // Negative attribute IDs mean "state absent", so this entry covers the normal, unpressed
        // and unselected look.
        res.addState(new int[] {-android.R.attr.state_pressed,
                -android.R.attr.state_selected}, new ColorDrawable(button_normal_color));
        // setBackground is only available from API 16 on
        if(Build.VERSION.SDK_INT < 16) {
            this.setBackgroundDrawable(res);
        }
        else {
            this.setBackground(res);
        }

    }
    public void applyAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs,
                de.galdebex.app.android.apptitan.app.R.styleable.ApptitanButton);
        String value;
        // getIndexCount covers only the attributes actually set in XML, so unset ones are never
        // visited.
        for (int i = 0, count = a.getIndexCount(); i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ApptitanButton_apptitanIconText:
                    value = a.getString(attr);
                    if (value != null)
                        setIconText(value);
                    break;
                case R.styleable.ApptitanButton_apptitanTitleText:
                    value = a.getString(attr);
                    if (value != null)
                        setTitleText(value);
                    break;
                case R.styleable.ApptitanButton_apptitanIconSize:
                    // -1 marks the attribute as unusable. The value is read as a plain integer and
                    // applied as sp by setIconSize.
                    int iconsize = a.getInt(attr, -1);
                    if (iconsize != -1) {
                        setIconSize(iconsize);
                    }
                    break;
                case R.styleable.ApptitanButton_apptitanTitleSize:
                    int titlesize = a.getInt(attr, -1);
                    if (titlesize != -1) {
                        setTitleSize(titlesize);
                    }
            }
        }
        // Returns the TypedArray to the framework's pool; it must not be used afterwards.
        a.recycle();
    }

    /**
     * Sizes given in sp replace the pixel size that init set.
     */
    public void setIconSize(int size){
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setIconText(String code){
        // The icon view is made visible only once it receives text.
        iconView.setVisibility(View.VISIBLE);
        iconView.setText(code);
    }

    public void setTitleSize(int size){
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleText(String title){
        titleView.setVisibility(View.VISIBLE);
        titleView.setString(title);
    }

}
