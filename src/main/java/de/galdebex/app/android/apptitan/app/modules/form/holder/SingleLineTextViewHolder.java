package de.galdebex.app.android.apptitan.app.modules.form.holder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.uielements.FloatLabelLayout;

/**
 * View holder for rendering a single line text form field.
 *
 */
public class SingleLineTextViewHolder extends RecyclerView.ViewHolder {

    // Reference to the currently rendering form item
    private FormField item;
    // Reference to the floatlabel view
    private FloatLabelLayout floatLabel;
    // Reference to the edittext view
    private EditText editText;

    public SingleLineTextViewHolder(LinearLayout field) {
        super(field);
        floatLabel = field.findViewById(R.id.form_floatlabel);
        editText = field.findViewById(R.id.form_item_element);
    }

    /**
     * Binds the {@link FormField} item to the widget / view
     *
     * @param item  The form field to bind
     */
    public void bind(FormField item) {
        // Set before setText below, because watchers from earlier binds read item from this holder
        // and store the shown text into it.
        this.item = item;

        String label = this.item.getLabel();

        if (this.item.isRequired())
            label = this.item.getLabel() + " *";

        floatLabel.setHint(label);
        editText.setHint(label);
        // MULTIPLY with black tints the field's background line black.
        editText.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        editText.setSingleLine(true);
        floatLabel.getLabel().setVisibility(View.GONE);

        String data = this.item.getValue();
        if (data != null && !data.equals(""))
            editText.setText(data);
        else
            editText.setText("");

        // Watchers pile up across binds; each one writes to whichever item is currently bound.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SingleLineTextViewHolder.this.item.setValue(s.toString());
            }
        });
    }

}
