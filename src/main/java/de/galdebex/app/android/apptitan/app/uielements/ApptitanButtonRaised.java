/*
 * Provides a CardView-based button. It inflates the same button layout as ApptitanButton but keeps
 * only the title view, which it makes white at the default Button text size. The card colour comes
 * from the theme's font highlight colour, or from a resource colour when that is 0. The XML
 * constructor applies only the title text and title size attributes. applyMargins turns dp margins
 * from JSON into pixel margins on full-width LinearLayout parameters.
 */
package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.AppTheme;

import org.json.JSONObject;

public class ApptitanButtonRaised extends CardView {

    private ApptitanTextView titleView;

    public ApptitanButtonRaised(Context context) {
        super(context);
        init(context);
    }

    /**
     * init must run before applyAttributes, since setTitleText and setTitleSize use titleView.
     */
    public ApptitanButtonRaised(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        applyAttributes(context, attrs);
    }

    /**
     * Scales by the screen density and adds 0.5 before truncating, so results round half up: 5 dp
     * at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    void init(Context context) {

        AppTheme appTheme = TitanApp.getInstance().getAppTheme();

        //Inflate
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.apptitan_button_layout, this);
        titleView = item.findViewById(R.id.apptitan_button_text);

        //Apply Theme
        titleView.setTextColor(Color.WHITE);
        // The throwaway Button serves only to read the platform's default button text size,
        // applied in pixels.
        Button dummyButton = new Button(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dummyButton.getTextSize());
        int button_color = appTheme.getFontHighlightColor();
        // 0 counts as unset and falls back to the default button colour resource.
        if(button_color == 0)
            button_color = context.getResources().getColor(R.color.default_button_color);

        this.setCardBackgroundColor(button_color);

    }
    public void applyAttributes(Context context, AttributeSet attrs) {

        // Reads the ApptitanButton styleable, but only the title attributes are handled; icon
        // attributes are ignored here.
        TypedArray a = context.obtainStyledAttributes(attrs,
                de.galdebex.app.android.apptitan.app.R.styleable.ApptitanButton);
        String value;
        for (int i = 0, count = a.getIndexCount(); i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ApptitanButton_apptitanTitleText:
                    value = a.getString(attr);
                    if (value != null)
                        setTitleText(value);
                    break;
                case R.styleable.ApptitanButton_apptitanTitleSize:
                    int titlesize = a.getInt(attr, -1);
                    if (titlesize != -1) {
                        setTitleSize(titlesize);
                    }
            }
        }
        a.recycle();
    }


    /**
     * Given the JSONobject containing the margins in dp,
     * transform everything into px
     * @param dpMarginsJSON JSONObject consisting of the short-cut
     *                      of the directional margins
     */
    public void applyMargins(JSONObject dpMarginsJSON) {

        // Values are in dp: 10 horizontally and 5 vertically when the JSON is null or lacks a
        // key.
        int leftMargin = 10;
        int topMargin = 5;
        int rightMargin = 10;
        int bottomMargin = 5;

        // optInt falls back to the per-side default for any key that is missing or not numeric, so
        // a partial JSON such as {"left":20} keeps 5, 10 and 5 dp for the other sides.
        if(dpMarginsJSON != null) {
            leftMargin = dpMarginsJSON.optInt("left",10);
            topMargin = dpMarginsJSON.optInt("top",5);
            rightMargin = dpMarginsJSON.optInt("right",10);
            bottomMargin = dpMarginsJSON.optInt("bottom",5);
        }

        // FILL_PARENT is the older name for MATCH_PARENT, so the button spans the full width of
        // its parent.
        LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // For example, at density 2.0 the default margins become 20, 10, 20 and 10 px.
        fillWrap.setMargins(dpToPx(leftMargin),dpToPx(topMargin),dpToPx(rightMargin),dpToPx(bottomMargin));
        this.setLayoutParams(fillWrap);
    }

    public void setTitleSize(int size){
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleText(String title){
        titleView.setVisibility(View.VISIBLE);
        titleView.setString(title);
    }

}
