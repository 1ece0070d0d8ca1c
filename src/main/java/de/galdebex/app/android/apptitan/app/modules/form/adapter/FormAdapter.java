/*
 * Turns a list of form fields into RecyclerView rows, choosing one row layout and holder per field
 * type. getItemViewType maps each field's type string to an integer code, onCreateViewHolder
 * inflates the matching layout for that code, and onBindViewHolder picks the bind call by holder
 * class. Media and submit rows are also handed the owning fragment, and media rows get this
 * adapter too, so they can reach fragment state and refresh the list.
 */
package de.galdebex.app.android.apptitan.app.modules.form.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.modules.form.fragment.FormFragment;
import de.galdebex.app.android.apptitan.app.modules.form.holder.CheckBoxViewHolder;
import de.galdebex.app.android.apptitan.app.modules.form.holder.MediaViewHolder;
import de.galdebex.app.android.apptitan.app.modules.form.holder.MultiLineTextViewHolder;
import de.galdebex.app.android.apptitan.app.modules.form.holder.SingleLineTextViewHolder;
import de.galdebex.app.android.apptitan.app.modules.form.holder.SubmitButtonViewHolder;
import de.galdebex.app.android.apptitan.app.view.EmptyStateViewHolder;

import java.util.ArrayList;

/**
 * Form Adapter
 * <p/>
 * Adapter for the recycler view in {@link FormFragment}
 *
 */
public class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds references to the same FormField objects as the list passed in, because the ArrayList
     * copy constructor copies references. Edits to a field's value or file show up here, but rows
     * added to or removed from the caller's list later do not.
     */
    private ArrayList<FormField> items;
    private FormFragment fragment;
    /**
     * Alias of this, handed to MediaViewHolder in onBindViewHolder.
     */
    private FormAdapter self;

    public FormAdapter(FormFragment fragment, ArrayList<FormField> items) {
        this.fragment = fragment;
        this.items = new ArrayList<FormField>(items);
        self = this;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Codes must match the branches in onCreateViewHolder: 5 for a row without type, 0 textfield,
     * 1 textarea, 2 checkbox, 3 media, 4 anything else, including "submit".
     */
    @Override
    public int getItemViewType(int position) {
        FormField item = items.get(position);

        // A field built from null JSON with no type set reports a null type. FormFragment adds
        // such a field as the only row when a form has no items.
        if (item.getType() == null) {
            return 5;
        }

        // equals is called on the type, which is non-null past the check above. Unknown or empty
        // type strings fall through to 4 and get the submit-button layout.
        if (item.getType().equals("textfield")) {
            return 0;
        }

        if (item.getType().equals("textarea")) {
            return 1;
        }

        if (item.getType().equals("checkbox")) {
            return 2;
        }

        if (item.getType().equals("media")) {
            return 3;
        }

        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch builds its own inflater. Every layout is cast to LinearLayout, so each
        // layout's root must be a LinearLayout or the cast throws.
        if (viewType == 5) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.viewholder_titan_empty_view, parent, false);

            return new EmptyStateViewHolder((LinearLayout) mainView);
        }

        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Single-line and multi-line rows inflate the same layout and differ only in their
            // holder class.
            ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.item_module_form_list_edit_text, parent, false);

            return new SingleLineTextViewHolder((LinearLayout) mainView);
        }

        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.item_module_form_list_edit_text, parent, false);

            return new MultiLineTextViewHolder((LinearLayout) mainView);
        }

        if (viewType == 2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.item_module_form_list_checkbox, parent, false);

            return new CheckBoxViewHolder((LinearLayout) mainView);
        }

        if (viewType == 3) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.item_module_form_list_media_image, parent, false);

            return new MediaViewHolder((LinearLayout) mainView);
        }

        // Reached by code 4, which covers the submit row and every unrecognized type.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_module_form_footer_view, parent, false);

        return new SubmitButtonViewHolder((LinearLayout) mainView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FormField item = this.items.get(position);

        // Dispatch goes by holder class, not by view type, so it must stay consistent with what
        // onCreateViewHolder built for each code. The empty-state row receives no data.
        if (holder instanceof EmptyStateViewHolder) {
            EmptyStateViewHolder viewHolder = (EmptyStateViewHolder) holder;

        } else if (holder instanceof SingleLineTextViewHolder) {
            SingleLineTextViewHolder viewHolder = (SingleLineTextViewHolder) holder;
            viewHolder.bind(item);

        } else if (holder instanceof MultiLineTextViewHolder) {
            MultiLineTextViewHolder viewHolder = (MultiLineTextViewHolder) holder;
            viewHolder.bind(item);

        } else if (holder instanceof CheckBoxViewHolder) {
            CheckBoxViewHolder viewHolder = (CheckBoxViewHolder) holder;
            viewHolder.bind(item);

        } else if (holder instanceof MediaViewHolder) {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;
            // Only the media holder gets the adapter, so it can notify it after the fragment's
            // file state changes.
            viewHolder.bind(item, fragment, self);

        } else {
            // The else branch casts unconditionally, so any holder class not listed above must be
            // a SubmitButtonViewHolder.
            SubmitButtonViewHolder viewHolder = (SubmitButtonViewHolder) holder;
            viewHolder.bind(item, fragment);
        }
    }
}
