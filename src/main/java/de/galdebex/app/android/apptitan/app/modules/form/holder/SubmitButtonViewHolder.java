/*
 * Renders the form's submit button and sends the form when the row is tapped. A tap first checks
 * the host's required fields and network access and shows a toast if either fails. Otherwise a
 * progress dialog opens and a FormSubmitRequest built from the host's items and parameter id goes
 * to the app's client, and every outcome closes the dialog. On success the static form cache is
 * cleared and the host rebinds the form; while the preview scanner is active nothing is sent.
 */
package de.galdebex.app.android.apptitan.app.modules.form.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.modules.form.fragment.FormFragment;
import de.galdebex.app.android.apptitan.app.modules.form.request.FormSubmitRequest;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButton;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

/**
 * View holder for rendering the submit button of a form.
 *
 */
public class SubmitButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // The singleton instance
    private TitanApp app = TitanApp.getInstance();
    // The host fragment
    private FormFragment host;
    // The button to render
    private FormField item;
    // Reference to the button view
    private ApptitanButton submitButton;

    /**
     * Finds the button inside the row layout.
     */
    public SubmitButtonViewHolder(LinearLayout field) {
        super(field);
        submitButton = field.findViewById(R.id.module_form_submit_button);

        // The listener sits on the whole row, so a tap anywhere in it submits.
        field.setOnClickListener(this);
    }

    /**
     * Submits the form
     */
    private void submitForm() {

        // The progress dialog opens before the request is built, so every path below has to
        // dismiss it.
        ProgressHelper.show(TitanApp.getInstance().getMainActivity(), null,
                app.getMainActivity().getString(R.string.progress_dialog_load_data_message));

        // The request takes the host's current field list and parameter id; the callbacks below
        // each close the progress dialog.
        FormSubmitRequest request = new FormSubmitRequest(host.items, app.getMainActivity(),
                host.parameterUuid, true) {
            @Override
            public void onError(Responses.NetworkFailure error) {
                // A network failure shows a fixed error message.
                super.onError(error);
                ProgressHelper.dismiss();
                Toast.makeText(app.getMainActivity(), R.string.form_module_request_error,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Responses.FailureResponse response) {
                // A failure answered by the server shows the server's own message.
                super.onFail(response);
                ProgressHelper.dismiss();
                Toast.makeText(app.getMainActivity(), response.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Responses.SuccessResponse response) {
                Toast.makeText(app.getMainActivity(), R.string.form_module_request_success,
                        Toast.LENGTH_SHORT).show();
                // destroy the cache, so data will be reloaded
                FormFragment.cachedItems = null;
                // With the cache cleared, rebinding with the same parameter loads the form anew
                // and so clears the fields just sent.
                host.bindForm(host.parameter);
                ProgressHelper.dismiss();
            }
        };

        // In preview mode the request is built but never sent; the dialog is closed and a notice
        // is shown instead.
        if (app.getPreviewScanner().isActive())
        {
            ProgressHelper.dismiss();
            Toast.makeText(app.getMainActivity(), R.string.form_module_request_preview,
                    Toast.LENGTH_SHORT).show();
        } else
            app.getConfig()
                    .getClient().send(request);
    }

    /**
     * Binds the {@link FormField} item to the widget / view
     *
     * @param item  The form field to bind
     * @param host  The container fragment of the rendered form
     */
    public void bind(FormField item, FormFragment host) {
        // Only the label is used, as the button's title; host is kept for validation and sending.
        this.item = item;
        this.host = host;
        submitButton.setTitleText(item.getLabel());
    }

    @Override
    public void onClick(View view) {
        // Validation comes first, then the network check, so an offline user still learns about
        // empty required fields.
        if (!host.isValid())
            Toast.makeText(app.getMainActivity(), app.getResources().getString(R.string.form_module_required_fields_empty),
                    Toast.LENGTH_SHORT).show();
        else {
            if (!NetworkUtils.isNetworkAvailable(app.getMainActivity())) {
                Toast.makeText(app.getMainActivity(), app.getResources().getString(R.string.network_unavailable_long), Toast.LENGTH_SHORT).show();
            } else {
                submitForm();
            }
        }
    }
}
