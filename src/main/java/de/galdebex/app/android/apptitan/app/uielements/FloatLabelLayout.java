package de.galdebex.app.android.apptitan.app.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout that wraps a form field and shows its hint as a small label above it.
 */
public class FloatLabelLayout extends LinearLayout {

    private TextView label;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        label = new TextView(context);
        label.setTextSize(12);
        addView(label, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the text of the label above the field.
     */
    public void setHint(CharSequence hint) {
        label.setText(hint);
    }

    public TextView getLabel() {
        return label;
    }
}
