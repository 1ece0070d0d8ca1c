package de.galdebex.app.android.apptitan.app.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * Contains all methods and services to access external applications.
 *
 */
public class ExternalServices
{
    /**
     * Allows to shares $text content between supported applications.
     * It also allows to share image files by $content_image and PDF Files by $content_file.
     *
     * @param activity MainActivity from where this method is executed
     * @param text String to be shared
     * @param content_file PDF file to be shared
     * @param content_image Image to be shared
     */
    public void shareContent(MainActivity activity, Bitmap content_image, File content_file, String text)
    {
        // One intent is reused by all three branches, so extras added earlier stay on it for later
        // choosers.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        if(content_image != null){
            Uri imageUri = null;
            try{
                // A fixed file name in the external cache is used, so each share overwrites the
                // previous image.
                File newFile = new File(TitanApp.getInstance().getExternalCacheDir(), "share_image.png");
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                // PNG is lossless, so the quality value 100 has no effect.
                content_image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                newFile.setReadable(true, false);
                // The authority must match a FileProvider registered by the app, or getUriForFile
                // throws IllegalArgumentException.
                imageUri = FileProvider.getUriForFile(activity, "de.apptitan.mobileapi.z67p60.provider", newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If writing the image failed, this branch starts nothing and reports nothing.
            if(imageUri != null){
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                sendIntent.setType("image/jpeg");
                // Request code 1 is what the activity receives in onActivityResult.
                activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.dialog_choose_share)), 1);
            }
        }
        // Each non-null argument opens its own chooser, so passing several arguments opens several
        // choosers.
        if(content_file != null){
            Uri file = FileProvider.getUriForFile(
                    TitanApp.getInstance(),
                    "de.apptitan.mobileapi.z67p60.provider", content_file);
            sendIntent.putExtra(Intent.EXTRA_STREAM, file);
            sendIntent.setType("application/pdf");
            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.dialog_choose_share)));
        }
        // Text is shared only when it is non-empty.
        if(text != null && !text.equals("")){
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.dialog_choose_share)));
        }

    }

    /**
     * Starts an activity with listed apps for calling, e.g. Skype, telephone
     *
     * @param activity from where this method is executed
     * @param phoneNumber to be called
     */
    public void dialNumber(MainActivity activity, String phoneNumber)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);

        // This asks whether any app handles ACTION_DIAL at all; the tel: number is set only
        // afterwards.
        if (activity.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
            try {
                intent.setData(Uri.parse("tel:" + phoneNumber));
                activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.dialog_choose_call)));
            } catch (ActivityNotFoundException e1){
                Log.d("ExternalServices", "Call to number " + phoneNumber + " failed", e1);
            }
        } else {
            try {
                // With no dialer, a skype: URI is tried. If nothing handles it either, the number
                // is copied to the clipboard and a toast says so.
                Intent skype = new Intent(Intent.ACTION_VIEW);
                skype.setData(Uri.parse("skype:" + phoneNumber));
                Log.d("UTILS", "tel:" + phoneNumber);
                activity.startActivity(skype);
            } catch (ActivityNotFoundException e1) {
                android.content.ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.external_service_call_clipboard_title), phoneNumber);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, activity.getResources().getString(R.string.external_service_call_clipboard_success), Toast.LENGTH_SHORT).show();
                Log.e("SKYPE CALL", "Skype failed", e1);
            }
        }
    }

    /**
     * Allows to send an E-Mail by default mobile app with prefilled $mail address field,
     * $subject line and a $text.
     * It also allows to add an image file by $content_file.
     *
     * @param activity MainActivity from where this method is executed
     * @param subject Subject for mail
     * @param mail Mail Address to be sent to
     * @param text Context for mail
     * @param content_file Image file to be shared
     */
    public void sendEmail(MainActivity activity, String subject, String mail, String text, File content_file)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped.
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ mail });
        if(subject != null) i.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(text != null) i.putExtra(Intent.EXTRA_TEXT   , text);
        if(content_file != null){
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "de.apptitan.mobileapi.z67p60.provider", content_file));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("image/png");
        }
        // setType replaces the earlier image/png, so the chooser always filters by message/rfc822.
        i.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.dialog_choose_mail)));
    }

    /**
     * Adds a contact with given variables to phone directory.
     *
     * @param activity MainActivity from where this method is executed
     * @param data contact information
     */
    public void addContact(MainActivity activity, Map<String, String> data)
    {
        Intent contactAdd = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        contactAdd.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        for (Map.Entry<String, String> entry: data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Null keys or values are skipped; the other keys become intent extra names exactly as
            // given.
            if(key != null && value != null){
                contactAdd.putExtra(key, value);
            }
        }

        activity.startActivity(contactAdd);
    }

    /**
     * Starts an activity to open the specified {@code website} url in a web browser or other installed
     * web application.
     *
     * @param activity from where this method is executed
     * @param url to be opened
     */
    public void openWebsite(MainActivity activity, String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url.contains("http://") || url.contains("https://") ? url : "http://" + url));
        activity.startActivity(Intent.createChooser(browserIntent,
                activity.getResources().getString(R.string.dialog_choose_web)));
    }

    /**
     * Creates a vcard file and opens an external service to display it.
     *
     * @param activity MainActivity from where this method is executed
     * @param vcard data to open/create
     */
    public void shareVCard(MainActivity activity, String vcard)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A fixed file name is used, so each call overwrites the previous vCard.
        File file = new File(activity.getExternalCacheDir(), "vcard.vcf");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // The writer uses the platform default charset.
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream);
            outputWriter.write(vcard);
            // Closing the writer also closes the underlying stream, so the second close has no
            // further effect.
            outputWriter.close();
            fileOutputStream.close();
            i.setDataAndType(FileProvider.getUriForFile(activity, "de.apptitan.mobileapi.z67p60.provider", file), "text/vcard");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(i);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
