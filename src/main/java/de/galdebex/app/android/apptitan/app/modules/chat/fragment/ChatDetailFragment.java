/*
 * Shows a form screen for sending one chat message, with optional text and an optional image,
 * built from a JSON item passed in as arguments. newInstance packs the title and the item into the
 * argument bundle, and onCreate parses them back. onCreateView shows a progress indicator, binds
 * the views, and lets populateForm configure texts, visibility and listeners before the indicator
 * is closed. The media button leads through permission checks to the camera or gallery, and
 * onActivityResult turns the result into imageFile plus a preview. The send button posts uuid,
 * formText and imageFile. On an "invalid device" failure it refreshes the config once and resends.
 */
package de.galdebex.app.android.apptitan.app.modules.chat.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.response.Responses.FailureResponse;
import de.galdebex.android.lunamas.response.Responses.NetworkFailure;
import de.galdebex.android.lunamas.response.Responses.SuccessResponse;
import de.galdebex.android.lunamas.util.NetworkUtils;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.modules.chat.request.SendFormRequest;
import de.galdebex.app.android.apptitan.app.request.ConfigRequest;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailFragment extends Fragment {

    /**
     * Parsed in onCreate from the argument string. Only its "parameter" object is used, as
     * formParams.
     */
    private JSONObject itemJson;
    /**
     * Used both as the action bar title in onResume and as the title of the camera/gallery chooser
     * dialog.
     */
    private String fragTitle;
    /**
     * Root of the inflated layout. bindViews looks up every child view from it.
     */
    private ScrollView rootView;

    private TitanApp app;

    /**
     * Form configuration read from the item's "parameter" key. When it is null, populateForm
     * leaves the views as laid out and only closes the progress indicator.
     */
    private JSONObject formParams;

    private EditText messageField;
    private ApptitanButtonFlat mediaButton;
    private ApptitanTextView headerTextView;
    private ApptitanButtonFlat sendButton;
    private ImageView previewImageView;

    private LinearLayout separator1;
    private LinearLayout separator2;

    /**
     * Read from the "uuid" key of formParams and sent with every request, including the resend
     * after a config refresh.
     */
    private String uuid;
    /**
     * Image attached to the next send, or null for none. openCamera sets it before any result
     * arrives, and onActivityResult sets or replaces it. A second media button click clears it,
     * and so does a cancelled camera.
     */
    private File imageFile = null;
    /**
     * Mirror of the message field, kept current by the text watcher so the send handlers can read
     * the text without touching the view.
     */
    private String formText;

    /**
     * Static, so every instance of the fragment shares it. It forms the camera file name, e.g. 0
     * gives "0.jpg".
     */
    private static int imageCounter = 0;



    /**
     * Stores the item as its JSON text, since the argument bundle holds strings; onCreate parses
     * it back into a JSONObject.
     */
    public static ChatDetailFragment newInstance(String label, JSONObject itemJsonObject) {
        ChatDetailFragment fragment = new ChatDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fragTitle", label);
        bundle.putString("itemJsonObject", itemJsonObject.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Applies formParams to the bound views and wires the watcher and both button listeners. It
     * must run after bindViews, because it dereferences every view field.
     */
    private void populateForm() {

        if (formParams != null) {

            // Header text
            final String headerText = formParams.optString("extended_form_header_text");
            // optString yields an empty string when the key is missing, so the header is then
            // blank.
            headerTextView.setString(headerText);

            // Handle disabled message
            if (formParams.optBoolean("extended_form_disable_message")) {
                // A missing key reads as false, so the message field stays visible by default.
                messageField.setVisibility(View.GONE);
            } else {
                messageField.setVisibility(View.VISIBLE);
            }

            // Default Form Field Text
            formText = formParams.optString("default_form_text");
            // Falls back to an empty string so that setText and the selection below always get a
            // usable value.
            if (!app.isNotEmpty(formText)) {
                formText = "";
            }

            messageField.setText(formText);
            messageField.requestFocus();
            // Puts the cursor after the prefilled text, e.g. a default text of five characters
            // gives selection 5.
            messageField.setSelection(formText.length());
            // Text Change Listener to set the field
            messageField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only this callback is used. It runs after every edit, so formText always
                    // equals the field's content.
                    formText = s.toString();
                }
            });

            // Colors
            int primaryColor = app.getAppTheme().getHighlightColor();
            // Both separators take the theme's highlight color.
            separator1.setBackgroundColor(primaryColor);
            separator2.setBackgroundColor(primaryColor);

            // Button titles
            String buttonTitle = formParams.optString("media_button_text");
            if (!app.isNotEmpty(buttonTitle)) {
                // Without a configured title the button uses a built-in string resource.
                buttonTitle = app.getResources().getString(R.string.chat_module_new_message_media_add_default_title);
            }
            mediaButton.setUpperCaseText(buttonTitle);
            // Final copy of the title so the click listener can restore it after an image is
            // removed.
            final String defaultButtonText = buttonTitle;
            mediaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles: with no image it offers camera or gallery; with an image
                    // it removes it.
                    if (imageFile == null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(fragTitle)
                                .setItems(R.array.form_module_media_image_options_array, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Position 0 starts the camera path and position 1 the
                                        // gallery path; any other position only closes the dialog.
                                        switch (which) {
                                            case 0:
                                                requestCamera();
                                                break;
                                            case 1:
                                                requestGallery();
                                                break;
                                            default:
                                                dialog.dismiss();
                                        }
                                    }
                                }
                                )
                                .setNegativeButton(R.string.previewscanner_alertdialog_scanitem_options_abort, new DialogInterface.OnClickListener() {
                                    // Left empty because the negative button already closes the
                                    // dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Only the reference and the preview are dropped; the file itself stays on
                        // disk.
                        imageFile = null;
                        mediaButton.setText(defaultButtonText);
                        previewImageView.setImageBitmap(null);
                    }
                }
            });

            String sendButtonTitle = formParams.optString("submit_button_text");
            if (!app.isNotEmpty(sendButtonTitle)) {
                sendButtonTitle = app.getResources().getString(R.string.chat_module_new_message_send_default_title);
            }
            sendButton.setUpperCaseText(sendButtonTitle);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getActivity();

                    // Checked before the progress indicator appears, so an offline click leaves no
                    // spinner behind.
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        Toast.makeText(context, context.getResources().getString(R.string.network_unavailable_long), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Stays visible until one of the request callbacks below dismisses it.
                    ProgressHelper.show(context, null);

                    // Built from the field values at click time, so edits made after this click do
                    // not change this request.
                    final SendFormRequest sendFormRequest = new SendFormRequest(app, uuid, formText, imageFile, false) {
                        @Override
                        public void onError(NetworkFailure error) {
                            super.onError(error);
                            ProgressHelper.dismiss();
                        }

                        @Override
                        public void onFail(FailureResponse failure) {
                            super.onFail(failure);
                            // The failure body is checked for the message "invalid device", which
                            // triggers a config refresh and one resend.
                            JSONObject returnJson = failure.getJson();

                            // Dismissed before the config request starts, so the refresh and the
                            // resend run without a visible indicator until the resend succeeds.
                            ProgressHelper.dismiss();

                            try {
                                // getString throws JSONException when the body has no "message"
                                // key. The catch below only prints it, so any other failure just
                                // ends with the indicator closed.
                                if (returnJson.getString("message").equals("invalid device")) {

                                    // Built with the app context taken from the config. Only a
                                    // successful refresh leads to the resend.
                                    final ConfigRequest configRequest = new ConfigRequest(ChatDetailFragment.this.app.getConfig().getAppContext()) {
                                        @Override
                                        public void onError(NetworkFailure error) {
                                            super.onError(error);
                                            ProgressHelper.dismiss();
                                        }

                                        @Override
                                        public void onFail(FailureResponse failure) {
                                            super.onFail(failure);
                                            ProgressHelper.dismiss();
                                        }

                                        @Override
                                        public void onSuccess(SuccessResponse success) {
                                            // The resend reads uuid, formText and imageFile again
                                            // at this moment, so edits made while the refresh ran
                                            // are included. It overrides only onSuccess, so a
                                            // second failure triggers no further refresh.
                                            super.onSuccess(success);

                                            // Hole Uuid, Text, Media neu
                                            SendFormRequest resendRequest = new SendFormRequest(ChatDetailFragment.this.app,
                                                    ChatDetailFragment.this.uuid, ChatDetailFragment.this.formText,
                                                    ChatDetailFragment.this.imageFile, false) {
                                                @Override
                                                public void onSuccess(SuccessResponse success) {
                                                    // Success is handled the same way as a first-try
                                                    // success, but the toast is shown on the main
                                                    // activity from the app object.
                                                    Toast.makeText(ChatDetailFragment.this.app.getMainActivity(), ChatDetailFragment.this.app.getResources().getString(R.string.form_module_request_success), Toast.LENGTH_SHORT).show();
                                                    ProgressHelper.dismiss();
                                                    // Returns to the previous screen once the message is
                                                    // accepted.
                                                    ChatDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();

                                                }
                                            };


                                            // Queued on the same client that sent the original
                                            // request.
                                            ChatDetailFragment.this.app.getConfig().getClient().send(resendRequest);

                                        }
                                    };

                                    // Starts the refresh; its outcome arrives through the
                                    // overrides above.
                                    ChatDetailFragment.this.app.getConfig().getClient().send(configRequest);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(SuccessResponse success) {
                            // On success the user sees a toast, the indicator closes, and the
                            // fragment leaves the back stack.
                            Toast.makeText(ChatDetailFragment.this.getActivity(), ChatDetailFragment.this.app.getResources().getString(R.string.form_module_request_success), Toast.LENGTH_SHORT).show();
                            ProgressHelper.dismiss();
                            ChatDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();

                        }
                    };


                    // Hands the request to the configured client; the outcome arrives through the
                    // overrides above.
                    app.getConfig().getClient().send(sendFormRequest);

                }
            });

            // Assigning this after the listeners is fine, because they read the field only when
            // clicked.
            uuid = formParams.optString("uuid");

            // Show mediaButton or hide it
            imageFile = null;
            // Each populate starts without an attachment or preview, so a recreated view shows no
            // stale image.
            previewImageView.setImageBitmap(null);
            // A false or missing "enable_media" hides the button, the preview and the second
            // separator.
            if (!formParams.optBoolean("enable_media")) {
                mediaButton.setVisibility(View.GONE);
                previewImageView.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
            }

        }
        // Runs whether or not formParams exists, closing the indicator shown in onCreateView.
        ProgressHelper.dismiss();
    }

    /**
     * Prepares a file in a public external directory and launches the capture app with that file's
     * Uri as its output target.
     */
    private void openCamera() {
        // The directory's path string is joined with a subfolder, so the result ends in a
        // separator.
        String imagepath = Environment.getExternalStoragePublicDirectory("LunaFileCache") + "/appTITANImages/";
        // Creates any missing parent folders; the boolean result is not checked.
        new File(imagepath).mkdirs();

        // With the counter at 0 the path ends in "appTITANImages/0.jpg".
        imagepath += imageCounter + ".jpg";
        File file;
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            file = new File(imagepath);

            try {
                // createNewFile returns false for an existing file without throwing, so an
                // existing file of that name is reused. Only an IOException stops the launch.
                file.createNewFile();
            } catch (IOException e) {
                // Leaves imageFile unchanged and starts no activity.
                return;
            }

            Uri outputFileUri = Uri.fromFile(file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture app writes the full-size photo to this Uri instead of returning a
            // thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // The captured image is found through imageFile, which is set right after launching.
            // The result handler takes it off again when the camera was cancelled (33333).
            startActivityForResult(intent, 33333);

            imageFile = file;

        } else {
            Toast.makeText(getActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick from any image provider. The result comes back with request code 44444
     * and is read in onActivityResult.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 44444);
    }

    /**
     * Runtime permissions exist only from Android M, so older versions open the camera directly.
     * From M on, a missing permission is requested with code 3 unless a rationale should be shown,
     * in which case only a toast appears. NewApi is suppressed because the checks run only behind
     * the version test.
     */
    @SuppressLint("NewApi")
    private void requestCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openCamera();
        } else {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // Permission was denied before
                    Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                } else {
                    // Code 3 is matched in onRequestPermissionsResult, which opens the camera once
                    // the permission is granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 3
                    );
                }
            } else {
                openCamera();
            }
        }
    }

    /**
     * Mirrors requestCamera for the gallery, with request code 4 and the storage permission.
     */
    @SuppressLint("NewApi")
    private void requestGallery() {
        // Go on with Folder permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openGallery();
        } else {
            // Gallery access is gated on WRITE_EXTERNAL_STORAGE. The picked file is later
            // recompressed into a copy in the app's cache, and stays as it is.
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                    // Returns without requesting, so the user gets only the toast.
                    return;
                }
                // Code 4 is matched in onRequestPermissionsResult, which opens the gallery once
                // the permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4
                );

            } else {
                openGallery();
            }
        }
    }

    /**
     * All lookups use rootView, so this must run after inflation in onCreateView.
     */
    private void bindViews() {
        headerTextView = rootView.findViewById(R.id.chat_module_form_header_text_view);
        messageField = rootView.findViewById(R.id.chat_module_form_field);
        previewImageView = rootView.findViewById(R.id.chat_module_preview_image_view);

        separator1 = rootView.findViewById(R.id.chat_seperator_1);
        separator2 = rootView.findViewById(R.id.chat_seperator_2);

        mediaButton = rootView.findViewById(R.id.chat_module_image_button);
        sendButton = rootView.findViewById(R.id.chat_module_send_form_button);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a ScrollView.
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_module_chat_new_message, container, false);

        app = TitanApp.getInstance();

        // Shown before the form is filled; populateForm dismisses it at its end.
        ProgressHelper.show(getActivity());
        // optJSONObject returns null when "parameter" is missing or is not an object, and
        // populateForm then skips all setup.
        formParams = itemJson.optJSONObject("parameter");
        bindViews();
        populateForm();

        return rootView;
    }


    /**
     * Turns camera or gallery results into imageFile, rewrites the image as a JPEG, and shows a
     * preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera wrote no photo into the file it was given, so that file is not
        // attached.
        if (requestCode == 33333 && resultCode != Activity.RESULT_OK) {
            // The file created in openCamera stays on disk, but it is no longer attached.
            imageFile = null;
        }

        if (requestCode == 44444 && resultCode == Activity.RESULT_OK) {
            // The picked Uri is resolved to a file path through the media DATA column.
            Uri selectedImage = data.getData();
            String filePath = "";
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            // With no cursor, filePath stays empty and imageFile is not replaced.
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Moves to the first row of the result, which holds the picked image's path.
                cursor.moveToFirst();
                filePath = cursor.getString(columnIndex);
            }

            // Only a non-empty path replaces the current image.
            if (app.isNotEmpty(filePath)) {
                imageFile = new File(filePath);
            }
        }

        // Open Image Preview
        if (imageFile != null) {
            // Runs for either request code whenever an image is held, including a camera file set
            // before launch.
            Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            // Returns when the file cannot be decoded, for example an empty camera file. The
            // preview is then not updated, but imageFile keeps its value.
            if (bmp == null) {
                return;
            }

            try {
                // The upload sends a quality-50 JPEG: the camera's own file is overwritten with
                // it, a picked photo is left as it is and its copy goes to the app's cache. The
                // preview is forced to 300x300 without keeping the aspect ratio.
                if (requestCode == 44444) {
                    // A fixed name, so each pick overwrites the previous copy in the cache.
                    imageFile = new File(getActivity().getCacheDir(), "chat_image.jpg");
                }
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, new FileOutputStream(imageFile));
                previewImageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, 300, 300, false));
                // Signals that the next click changes the image; the click listener then removes
                // the current one.
                mediaButton.setUpperCaseText(getActivity().getResources().getString(R.string.form_module_change_image));
            } catch (FileNotFoundException n) {
                // The preview and button text stay unchanged, but imageFile may already point to
                // the cache copy.
                n.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 3 and 4 match the requestPermissions calls in requestCamera and requestGallery.
        switch (requestCode) {
            case 3:
                // Only the first result is read, since each request asks for a single permission.
                // A cancelled request delivers none.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            // Same handling as the camera case, but a grant opens the gallery instead.
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reverses the toString done in newInstance.
            String jsonString = getArguments().getString("itemJsonObject");
            try {
                itemJson = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Read even if parsing failed, so the title is still available for onResume.
            fragTitle = getArguments().getString("fragTitle");
        }
    }

    @Override
    public void onResume() {
        // Resetting the title on each resume restores it after returning from the camera, the
        // gallery or another screen. The host activity must be a MainActivity with a support
        // action bar.
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(fragTitle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }




}
