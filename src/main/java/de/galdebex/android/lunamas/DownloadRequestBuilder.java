/*
 * Collects download settings through chained setters, then either serves the file from DiskCache
 * or queues it with the system DownloadManager and caches it when the completion broadcast
 * arrives. startDownload validates the settings and fills in defaults before calling
 * enqueueDownload. enqueueDownload stores the download id, the manager and the request in fields
 * that the completion receiver reads later. The receiver copies the finished file into DiskCache
 * under stringId and fileType, so a later enqueue with the same pair returns without downloading.
 * resolveFilePath and queryFilePath map content and document URIs to file paths when the path of
 * the download URI does not name an existing file.
 */
package de.galdebex.android.lunamas;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class DownloadRequestBuilder {

    private Context context;
    private LunaMasApplication lunaMasApplication;
    private String stringId;
    private String fileType;
    private String description;
    private String title;
    private String url;
    private Integer notificationVisibility;
    private DownloadManager downloadManager;
    private DownloadManager.Request request;
    private long downloadId;
    private BroadcastReceiver receiver;
    /**
     * Set either by a cache hit in enqueueDownload or by the completion receiver once the download
     * succeeds; it stays null until one of these happens.
     */
    private File downloadedFile;

    /**
     * The three authority checks pick the branch in resolveFilePath; a null authority matches none
     * of them.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public DownloadRequestBuilder setReceiver(BroadcastReceiver receiver){
        this.receiver = receiver;
        return this;
    }

    public DownloadRequestBuilder setContext(Context context){
        this.context = context;
        return this;
    }

    public DownloadRequestBuilder setLunaMasApplication(LunaMasApplication lunaMasApplication){
        this.lunaMasApplication = lunaMasApplication;
        return this;
    }

    public DownloadRequestBuilder setNotificationVisibility(Integer notificationVisibility){

        this.notificationVisibility = notificationVisibility;

        return this;
    }

    public DownloadRequestBuilder setStringId(String stringId){

        this.stringId = stringId;

        return this;
    }

    /**
     * Returns "" on API levels below 23, and null when no branch yields a path.
     */
    public String resolveFilePath(Context context, Uri uri) {
        final int version = Build.VERSION.SDK_INT;

        if (version < 23) {
            return "";
        }

        if (version >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            Uri contentUri = null;
            if (isExternalStorageDocument(uri)) {
                // External storage document ids look like "primary:Download/a.pdf". Only the
                // primary volume is mapped, giving the external storage directory plus
                // "/Download/a.pdf"; other volumes fall through to null.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return (Environment.getExternalStorageDirectory() + "/" + split[1]);
                }

            } else if (isDownloadsDocument(uri)) {
                // Downloads document ids are parsed as a long and appended to the public downloads
                // content URI, so a non-numeric id throws NumberFormatException.
                final String id = DocumentsContract.getDocumentId(uri);

                final Uri downloadUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),Long.valueOf(id));

                return queryFilePath(context, downloadUri, null, null);

            } else if (isMediaDocument(uri)) {
                // Media ids look like "image:42": the prefix picks the MediaStore table and 42 is
                // matched against _id. An unknown prefix leaves contentUri null for the query.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                return queryFilePath(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else {

            // For URIs that are not documents, content URIs are queried for their data column,
            // file URIs give their path directly, and any other scheme yields null.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryFilePath(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }

    /**
     * Reads the _data column of the first matching row; MediaStore.Images.Media.DATA names that
     * same column. Returns null when the cursor is null or empty, and getColumnIndexOrThrow throws
     * if the provider lacks the column.
     */
    public String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = null;
        try {
            cursor  = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Checks the required settings in a fixed order and reports only the first missing one, under
     * a key such as "no_context" with a hint text. On success the map holds "download_started" =
     * "true", even when enqueueDownload serves the file from the cache.
     */
    public HashMap<String, String> startDownload(){
        HashMap<String, String> response =new HashMap<>();
            boolean shouldBeContinue = true;
            String isDownloadStarted = "true";

        if(lunaMasApplication == null){
            isDownloadStarted="No lunaMASApplication set. Use withLunaMASApplication(LunaMASApplication lunaMASApplication) to set LunaMASApplication";
            shouldBeContinue = false;
            response.put("no_lunamas_application",isDownloadStarted);
        }
        else if(context == null){
            isDownloadStarted="No context set. Use withContext(Context context) to set context";
            shouldBeContinue = false;
            response.put("no_context",isDownloadStarted);

        }
        else if( (stringId == null || stringId.equals("")) && (url == null || url.equals(""))){
            isDownloadStarted = "No src (string id or url) set. Use withStringID(String stringID) or withUrl(String url) to set stringID or url";
            response.put("no_source",isDownloadStarted);
            shouldBeContinue = false;
        }
        else if(fileType == null || fileType.equals("")){
            isDownloadStarted="No fileType set. Use withFileType(String fileType) to set fileType";
            response.put("no_file_type",isDownloadStarted);
            shouldBeContinue = false;
        }

        if(shouldBeContinue){

            // Title and description default to stringId, which is null when only a url was given.
            if(title == null || title.equals("")){
                title = stringId;
            }

            if(description == null || description.equals("")){
                description = stringId;
            }

            if(notificationVisibility == null){
                // The completion receiver skips addCompletedDownload for this visibility.
                notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE;
            }

            if(receiver == null){
                receiver = createCompletionReceiver();
            }

            enqueueDownload(lunaMasApplication,context,
                    stringId,
                    fileType,
                    title,
                    description,
                    notificationVisibility,
                    receiver);
            response.put("download_started",isDownloadStarted);
        }

        return response;

    }

        /**
         * Overwrites stringId and fileType, so the completion receiver caches under the values
         * passed here. A cache hit sets downloadedFile and returns before any receiver is
         * registered or downloadId is set.
         */
        public void enqueueDownload(
            LunaMasApplication lma,
            Context context,
            String stringId,
            String fileType,
            String title,
            String description,
            Integer visibility,
            BroadcastReceiver receiver) {

            this.stringId = stringId;
            this.fileType = fileType;
            DiskCache cache = DiskCache.getInstance(lma, context);
            if (cache.contains(stringId, fileType)){
                downloadedFile = cache.getCacheFile(stringId, fileType);
                return;
            }

            this.receiver = receiver;

            if(this.receiver == null){
                this.receiver = createCompletionReceiver();
            }

            String url;

            // An explicit url takes precedence; otherwise FileProxy builds one from the
            // application config and stringId.
            if(this.url == null || this.url.equals("")) {
                url = FileProxy.buildUrl(lma, stringId);
            }else{
                url = this.url;
            }

            this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            this.request = new DownloadManager.Request(Uri.parse(url));

            // The file is saved in the app's external files dir as
            // Downloads/<stringId>.<fileType>: stringId "report" with fileType "pdf" gives
            // Downloads/report.pdf.
            this.request.setDestinationInExternalFilesDir(context,
                    "Downloads", stringId + "." + fileType);
            if (visibility != null) {
                this.request.setNotificationVisibility(visibility);
            }

            this.request.setTitle(title);
            this.request.setDescription(description);

            // downloadId is assigned before the receiver is registered because the receiver
            // compares each broadcast against this field.
            this.downloadId = this.downloadManager.enqueue(this.request);

            // The filter matches every download completion. The receiver handles only the stored
            // downloadId and unregisters itself then.
            context.registerReceiver(this.receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public DownloadManager getDownloadManager(){
        return this.downloadManager;
    }

    public DownloadRequestBuilder setUrl(String url){
        this.url = url;
        return this;
    }

    public DownloadManager.Request getRequest(){
        return this.request;
    }

    public DownloadRequestBuilder setFileType(String fileType){
        this.fileType = fileType;
        return this;
    }

    public long getDownloadId(){
        return this.downloadId;
    }

    public DownloadRequestBuilder setTitle(String title){
        this.title = title;
        return  this;
    }

      /**
       * The returned receiver reads downloadId, downloadManager, stringId, fileType, title,
       * description and notificationVisibility from this builder when it fires. It therefore only
       * works after enqueueDownload has queued a download.
       */
      public BroadcastReceiver createCompletionReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {

                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // another download of the app completed
                    if (id != downloadId) {
                        return;
                    }
                    // The receiver unregisters before the status check, so no further broadcasts
                    // reach it even when the download failed.
                    context.unregisterReceiver(this);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);

                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                             // When the path of the returned URI names no existing file,
                             // resolveFilePath is asked to map that URI to a real path.
                             downloadedFile = new File(getDownloadManager().getUriForDownloadedFile(id).getPath());

                            if(!downloadedFile.exists()) {
                                String filePath = resolveFilePath(context, getDownloadManager().getUriForDownloadedFile(id));
                                downloadedFile = new File(filePath);
                            }

                            try {
                                //put downloaded file to Cache
                                DiskCache.getInstance(lunaMasApplication, context).put(stringId,fileType, FileUtils.readFileToByteArray(downloadedFile));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // For visibilities other than VISIBILITY_VISIBLE, the file is
                            // registered with DownloadManager as a completed, media-scannable
                            // download that shows a notification, with fileType passed as its MIME
                            // type.
                            if (notificationVisibility != DownloadManager.Request.VISIBILITY_VISIBLE) {

                                getDownloadManager().addCompletedDownload(title,description,true,
                                        fileType,downloadedFile.getPath(),downloadedFile.getTotalSpace(),true);
                            }

                        }
                    }
                }
            }
        };
    }

    public DownloadRequestBuilder setDescription(String description){
        this.description = description;
        return this;
    }
}
