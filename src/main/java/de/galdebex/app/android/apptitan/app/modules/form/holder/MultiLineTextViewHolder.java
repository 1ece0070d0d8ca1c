/*
 * Shows a free text form field as an editable box of at least three lines under a floating label,
 * with " *" added to the label of required fields. bind fills the box with the field's current
 * value and attaches a watcher that copies each edit back into the field, so the field always
 * holds what the user last typed.
 */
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
 * View holder for rendering a multi line text form field.
 *
 */
public class MultiLineTextViewHolder extends RecyclerView.ViewHolder {

    // Reference to the currently rendering form item
    private FormField item;
    // Reference to the floatlabel view
    private FloatLabelLayout floatLabel;
    // Reference to the edittext view
    private EditText editText;

    public MultiLineTextViewHolder(LinearLayout field) {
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
        // Holders are reused, so the item is replaced on each bind and the watcher writes into
        // whichever item is current.
        this.item = item;

        String label = this.item.getLabel();

        if (this.item.isRequired())
            label = this.item.getLabel() + " *";

        floatLabel.setHint(label);
        editText.setHint(label);
        // Multiplying the background by black darkens the underline of the edit box.
        editText.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        editText.setSingleLine(false);
        editText.setMinLines(3);
        // The float label's own label view is hidden, so only the hint shows the field name.
        floatLabel.getLabel().setVisibility(View.GONE);

        // A null or empty value both leave the box empty.
        String data = this.item.getValue();
        if (data != null && !data.equals(""))
            editText.setText(data);
        else
            editText.setText("");


        // Each finished edit stores the whole text as the field's value.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                MultiLineTextViewHolder.this.item.setValue(s.toString());
            }
        });
    }
}
