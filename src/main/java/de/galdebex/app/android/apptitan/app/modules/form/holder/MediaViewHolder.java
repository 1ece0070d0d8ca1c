/*
 * Shows an image form field with a small preview and one button that either offers camera or
 * gallery or, once an image is attached, removes it. Choosing a source first passes a runtime
 * permission check on Android M and later, then starts an activity through the host fragment, and
 * marks the item enabled so that a later bind can take over the file the host holds. The item's
 * value is "void" while a decodable image is attached and empty otherwise. The host and adapter
 * arrive through bind, which also installs the click listener, so bind must run before any press.
 */
package de.galdebex.app.android.apptitan.app.modules.form.holder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.form.adapter.FormAdapter;
import de.galdebex.app.android.apptitan.app.modules.form.field.FormField;
import de.galdebex.app.android.apptitan.app.modules.form.fragment.FormFragment;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;

import java.io.File;
import java.io.IOException;

/**
 * View holder for rendering an image form field that is filled from the camera
 * or the gallery.
 *
 */
public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // The singleton instance
    private TitanApp app = TitanApp.getInstance();
    // The host fragment
    private FormFragment host;
    // Object for the hosts callback
    private FormAdapter callback;
    // The cameraphoto item
    private FormField item;
    // The title view
    private ApptitanTextView titleView;
    // The image preview view
    private TitanImageView imageView;
    // The change img/pick img view
    private ApptitanButtonFlat chooseButton;

    /**
     * Looks up the title, the preview and the button in the row layout; host, callback and item
     * stay null until bind.
     */
    public MediaViewHolder(LinearLayout field) {
        super(field);
        titleView = field.findViewById(R.id.form_item_title);
        imageView = field.findViewById(R.id.form_item_image_preview);
        chooseButton = field.findViewById(R.id.form_item_element);
    }

    /**
     * Start intent for loading an image from the gallery
     */
    private void launchGalleryIntent() {

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        // Started through the fragment, so the result goes to the host fragment's onActivityResult
        // under request code 22222.
        host.startActivityForResult(intent, 22222);
    }

    /**
     * Starts image capture intent
     */
    private void takePhoto() {
        launchCameraIntent();
        // Enabling the item marks it as the one waiting for a result, which bind checks before it
        // takes over the host's file.
        item.setEnabled(true);
    }

    /**
     * Checks for camera permission
     */
    private void checkCameraPermission() {
        // Below API 23 camera access is granted at install time, so the photo is taken at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            takePhoto();
        } else {
            if (app.getMainActivity()
                    .checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // When the platform asks for a rationale, only a toast is shown and no request is
                // made; otherwise the permission is requested from the host with code 3, and no
                // photo is taken in this call.
                if (host.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    Toast.makeText(app.getMainActivity(), app.getMainActivity().getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                else {
                    host.requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    Log.d("MediaViewHolder", "");
                }
            } else {
                takePhoto();
            }
        }
    }

    /**
     * Choose from gallery
     */
    private void chooseFromGallery() {
        launchGalleryIntent();
        item.setEnabled(true);
    }

    /**
     * Checks for permission and then start the intent for loading an image
     * from the gallery
     */
    private void checkStoragePermission() {
        // Same flow as the camera check, but for storage access, with request code 4 on the host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            chooseFromGallery();
        } else {

            if (app.getMainActivity()
                    .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (host.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    Toast.makeText(app.getMainActivity(), host.getString(R.string.apptitan_no_permission), Toast.LENGTH_SHORT).show();
                else {
                    host.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                }
            } else {
                chooseFromGallery();
            }
        }
    }

    /**
     * Launches the device camera
     */
    private void launchCameraIntent() {
        // The folder under the public external storage directory is created if missing; mkdirs
        // does nothing when it already exists.
        String path =
                Environment.getExternalStoragePublicDirectory("LunaFileCache") +
                        "/appTITANImages/";
        File folder = new File(path);
        folder.mkdirs();

        // Each capture gets its own file, named by the current millisecond timestamp with a .jpg
        // ending.
        path += System.currentTimeMillis() + ".jpg";

        // Without a camera feature no file is created and only a toast is shown.
        if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Create parameters for Intent with filename
            File newFile = new File(path);
            try {
                newFile.createNewFile();
            } catch (IOException e) {
            }
            Uri outputFile = Uri.fromFile(newFile);
            // Create new Intent to take a picture
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT tells the camera app to write the full photo into this file instead of
            // returning a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);

            // Set image file temporary
            host.startActivityForResult(intent, 11111);
            // The file is attached to the item right after launch, not after the result. Until the
            // camera has written it, decoding the empty file yields null, so bind shows the choose
            // state and resets the value.
            item.setFile(newFile);
            item.setValue("void");
            // Makes the adapter rebind the rows so this field reflects the new file.
            callback.notifyDataSetChanged();

        } else {
            Toast.makeText(app.getMainActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog titled with the field's label; the order of the options array decides the mapping
     * used in onClick.
     */
    public void showImageOptions(final FormField item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(app.getMainActivity());
        builder.setTitle(item.getLabel())
                .setItems(R.array.form_module_media_image_options_array, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 starts the camera path and index 1 the gallery path; any other
                        // index does nothing.
                        switch (which) {
                            case 0:
                                checkCameraPermission();
                                break;
                            case 1:
                                checkStoragePermission();
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.previewscanner_alertdialog_scanitem_options_abort, new DialogInterface.OnClickListener() {
                    // The cancel button only closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Binds the {@link FormField} item to the widget / view
     *
     * @param item  The form field to bind
     * @param host  The container fragment of the rendered form
     * @param callback  The adapter object that works as the hosts callback
     */
    public void bind(FormField item, final FormFragment host, final FormAdapter callback) {

        // The adapter reuses holders, so item, host and callback are replaced on every bind.
        this.item = item;
        this.host = host;
        this.callback = callback;

        String label = this.item.getLabel();
        // Required fields get " *" after the label, e.g. "Photo" becomes "Photo *".
        String finalLabel = this.item.isRequired() ? label = this.item.getLabel() + " *" : label;

        titleView.setString(finalLabel);

        // The host's file is taken only by an item that has no file of its own and was enabled by
        // a pick. The host's file is then cleared and the item disabled, so a later bind of
        // another media item cannot take the same file.
        if (this.host.getFile() != null && this.item.getFile() == null &&
                this.item.isEnabled()) {
            this.item.setFile(this.host.getFile());
            this.item.setValue("void");
            this.host.setFile(null);
            this.item.setEnabled(false);
        } else {
            this.item.setValue("");
        }

        // An attached file counts only if it decodes; a missing or unreadable file leads to the
        // same state as no file.
        if (this.item.getFile() != null) {
            Bitmap b = BitmapFactory.decodeFile(this.item.getFile().getAbsolutePath());
            if (b != null) {
                // The preview is scaled to 150 by 150 pixels without filtering, whatever the
                // source's aspect ratio.
                this.imageView.getImageView().setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, false));
                chooseButton.setText(app.getResources().getString(R.string.form_module_change_image));
                this.imageView.setVisibility(View.VISIBLE);
                this.item.setValue("void");

            } else {
                imageView.setVisibility(View.GONE);
                chooseButton.setText(app.getResources().getString(R.string.form_module_chose_image));
                this.item.setValue("");
            }
        } else {
            imageView.setVisibility(View.GONE);
            this.item.setValue("");
            chooseButton.setText(app.getResources().getString(R.string.form_module_chose_image));
        }

        // Set on every bind so onClick always works on the item bound last.
        chooseButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The same button picks an image when none is attached and removes the image otherwise.
        if (item.getFile() == null)
            showImageOptions(item);
        else {
            // Removing clears the file and the value, so a required field no longer counts as
            // filled, and disables the item so it cannot take over a file from the host.
            item.setFile(null);
            item.setValue("");
            callback.notifyDataSetChanged();
            item.setEnabled(false);
        }
    }

}
