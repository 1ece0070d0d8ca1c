package de.galdebex.app.android.apptitan.app.modules.form.holder;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;

/**
 * View holder for rendering a checkbox form field.
 *
 */
public class CheckBoxViewHolder extends RecyclerView.ViewHolder {

    // Reference to the currently rendering form item
    private FormField item;
    // Reference to the title view
    private ApptitanTextView titleView;
    // Reference to checkbox view
    private CheckBox checkBox;

    public CheckBoxViewHolder(LinearLayout field) {
        super(field);

        titleView = field.findViewById(R.id.form_item_title);
        checkBox = field.findViewById(R.id.form_item_element);
    }

    /**
     * Binds the {@link FormField} item to the widget / view
     *
     * @param item  The form field to bind
     */
    public void bind(FormField item) {

        this.item = item;

        String label = this.item.getLabel();
        // Required fields get a trailing marker, e.g. "Email" becomes "Email *".
        String finalLabel = this.item.isRequired() ? label = this.item.getLabel() + " *" : label;

        titleView.setString(finalLabel);

        // Only "true" checks the box. The listener of an earlier bind is taken off first, so that
        // showing the value writes nothing into the field.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.item.getValue().equals("true"));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxViewHolder.this.item.setValue("true");
                } else {
                    CheckBoxViewHolder.this.item.setValue("false");
                }
            }
        });
    }
}
