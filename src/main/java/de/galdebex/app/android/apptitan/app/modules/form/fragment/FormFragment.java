/*
 * Shows a server-defined form in a RecyclerView through FormAdapter. onCreate parses the item JSON
 * from the arguments. onCreateView then either reads the form from the file cache by uuid or
 * writes the passed parameter to the disk cache and shows it. bindForm builds the field list,
 * appending a submit row or an empty-state row, and installs a fresh adapter. Parsed fields are
 * kept in the static cachedItems so a later bind with the same item count reuses the same
 * FormField objects and keeps what the user entered. The picked file is also static, shared by
 * every instance.
 */
package de.galdebex.app.android.apptitan.app.modules.form.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.JsonFileCache;
import de.galdebex.app.android.apptitan.app.modules.form.adapter.FormAdapter;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form Fragment
 * <p/>
 * Shows a form. Without a parameter the form is read from the cache by its
 * item uuid, otherwise the passed parameter is shown. The parsed items are
 * kept in the static ArrayList cachedItems.
 *
 */
public class FormFragment extends Fragment {
    public ArrayList<FormField> items;
    /**
     * Excludes the submit row: bindForm copies the list before appending it.
     */
    public static ArrayList<FormField> cachedItems;
    public JSONObject parameter;
    public String itemUuid;
    public String parameterUuid;
    private TitanApp app;
    private String title;
    private FormAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Static, so the picked file outlives fragment instances and is visible to all of them through
     * getFile and setFile.
     */
    private static File selectedFile;
    private JSONObject arguments;

    public FormFragment() {
        // Required empty public constructor
    }

    public static FormFragment newInstance(String title, JSONObject item) {
        FormFragment fragment = new FormFragment();
        // Clears fields left from a previous form, so the next bindForm parses fresh instead of
        // reusing old values because of a matching item count.
        FormFragment.cachedItems = null;

        Bundle args = new Bundle();
        args.putString("fragTitle", title);
        // The JSON travels as a string in the Bundle and is parsed back in onCreate.
        args.putString("itemJsonObject", item.toString());

        fragment.setArguments(args);
        return fragment;
    }

    private void setupAdapter(ArrayList<FormField> items) {
        adapter = new FormAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    private void loadForm() {
        JsonFileCache cache = new JsonFileCache();
        JSONObject form = cache.readJsonObject(itemUuid);
        // When the cache has no entry for this uuid, bindForm is not called, so no adapter is set
        // and the progress dismissal inside bindForm does not run.
        if (form != null)
            this.bindForm(form);
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.module_form_item_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Row content changes must not change the RecyclerView's own size, since fixed size is
        // declared here.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_module_form, container, false);

        app = TitanApp.getInstance();

        // Relies on onCreate having parsed arguments. Without the bundle or with unparseable JSON,
        // arguments stays null.
        itemUuid = arguments.optString("uuid");
        parameter = arguments.optJSONObject("parameter");

        if (parameter != null) {
            parameterUuid = parameter.optString("uuid");
        }

        this.setupRecyclerView(view);

        // show progress circle
        ProgressHelper.show(app.getMainActivity());

        if (parameter == null) {
            // there was no parameter so we load the form normally
            this.loadForm();
        } else {
            // the passed form is stored in the disk cache and shown
            DiskCache.getInstance(app.getConfig(), getActivity())
                    .put(itemUuid, "json", parameter.toString().getBytes());

            // Shown directly, without waiting on the cache read path.
            this.bindForm(parameter);

        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 22222: a file was picked, resolve its path
        if (requestCode == 22222) {

            if (resultCode == MainActivity.RESULT_OK) {
                Uri src = data.getData();
                String path = "";
                // Asks the content provider for the file-system path column of the picked item.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(src, proj, null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Only the first result row is used. If the query returns no rows, getString
                    // on that position throws.
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                }

                // With a null cursor path stays "", which isValidString decides on, so
                // selectedFile is kept unchanged in that case.
                if (app.isValidString(path)) {
                    selectedFile = new File(path);
                }

            }
        }

        // 11111: a cancelled camera wrote nothing into the file it was given, so the empty file is
        // taken off its field.
        if (requestCode == 11111 && resultCode != MainActivity.RESULT_OK) {
            for (FormField item : items) {
                if (item.getFile() != null && item.getFile().length() == 0)
                    item.setFile(null);
            }
        }

        // Rebinding every row lets media rows show the newly picked or cleared file.
        if (adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 3: {
                // Codes 3 and 4 are handled the same way: a toast when the grant array is empty or
                // its first entry is denied. Nothing happens on a grant.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(app.getMainActivity(), app.getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 4: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(app.getMainActivity(), app.getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String jsonString = getArguments().getString("itemJsonObject");

            try {
                this.arguments = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.title = getArguments().getString("fragTitle");
        }
    }

    public void setFile(File file) {
        FormFragment.selectedFile = file;
    }

    public void bindForm(JSONObject form) {
        JSONArray passedItems = form.optJSONArray("items");
        // Starts empty, so a form without an "items" array ends up with the single empty-state row
        // below.
        this.items = new ArrayList<FormField>();

        if (passedItems != null) {

            // when first loading the form, we keep track
            // of the items in cachedItems
            if (cachedItems != null && cachedItems.size() == passedItems.length()) {
                // This is a re initialization, we just reuse
                // the cached items
                this.items = new ArrayList<FormField>(cachedItems);
            } else {
                for (int i = 0; i < passedItems.length(); i++) {
                    JSONObject fieldJson = passedItems.optJSONObject(i);
                    // optJSONObject gives null for a non-object entry, producing a field with null
                    // JSON and, unless typed later, null type.
                    this.items.add(new FormField(fieldJson));
                }

                // Copied before the submit row is added, so later size checks compare field counts
                // only. For example, 3 parsed items give cachedItems of size 3 and an adapter list
                // of 4.
                cachedItems = new ArrayList<FormField>(this.items);
            }

        }


        if (this.items.size() == 0) {
            // A FormField with null JSON has null type, which FormAdapter renders as the
            // empty-state view.
            this.items.add(new FormField(null));
        } else {
            JSONObject submitJson = form.optJSONObject("submit");

            // add the submit button for the bottom view
            FormField submit = new FormField(submitJson);

            // Setting the label here keeps getLabel from reading a null JSON when "submit" is
            // absent.
            submit.setLabel(submitJson != null ? submitJson.optString("title") : "Absenden");

            submit.setType("submit");

            this.items.add(submit);
        }

        this.setupAdapter(this.items);

        // Called on both the empty and the non-empty path.
        ProgressHelper.dismiss();
    }

    public File getFile() {
        return FormFragment.selectedFile;
    }

    /**
     * Returns false if a required field has no valid value yet.
     */
    public boolean isValid() {
        // Returns false at the first required field whose value fails isValidString, before
        // checking the rest.
        for (FormField item : this.items) {
            // Skipped before isRequired, which reads the row's JSON: the submit row, whose JSON may
            // be null, and a row without JSON, whose type is null.
            if (item.getType() != null && !item.getType().equals("submit")) {
                if (item.isRequired() && !app.isValidString(item.getValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(this.title);

        // re-bind the cached items
        JSONObject passedParameter = this.arguments.optJSONObject("parameter");
        // Rebinds only for passed-parameter forms whose item count still matches the cache, so the
        // fields are reused and a fresh adapter shows their stored values.
        if (cachedItems != null && passedParameter != null && passedParameter.optJSONArray("items") != null
                && cachedItems.size() == passedParameter.optJSONArray("items").length()) {
            this.bindForm(passedParameter);
        }
    }
}
