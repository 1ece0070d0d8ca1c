/*
 * Lists PDF entries in a RecyclerView and opens or shares the chosen file. getItemViewType
 * classifies each position as empty, header or item, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder hands it its entry. A row click calls openItem, which stores the
 * entry's cache key and URL in shared fields and either copies a cached file from DiskCache or
 * calls download. download starts a system download whose completion receiver caches the bytes
 * under that key. On success both routes end in openPdf, which launches a viewer chooser, or in
 * sharing through ExternalServices.
 */
package de.galdebex.app.android.apptitan.app.modules.pdf.adapter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.DownloadRequestBuilder;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.util.FileProxy;
import de.galdebex.android.toolbox.media.image.scale.ImageScaleMode;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.ItemViewType;
import de.galdebex.app.android.apptitan.app.modules.pdf.model.PdfItem;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.uielements.titanList.TitanImageView;
import de.galdebex.app.android.apptitan.app.util.ExternalServices;
import de.galdebex.app.android.apptitan.app.util.ImageSizes;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class PdfListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PdfListAdapter self;
    /**
     * A copy of the constructor's list, so later changes the caller makes to its own list do not
     * reach the adapter.
     */
    private ArrayList<PdfItem> items;
    private Context context;
    private boolean showHeader;
    /**
     * Written by openItem on each open and read by download, which therefore has to run after
     * openItem has set them for the same item.
     */
    private String fileKey, fileLocation;
    private TitanApp app;
    private MainActivity activity;

    /**
     * The app and its main activity are looked up once here; the activity later hosts the progress
     * indicator, the dialogs and the started viewer.
     */
    public PdfListAdapter(Context context, int resource, List<PdfItem> data, boolean showHeader) {
        this.self = this;
        this.items = new ArrayList<>(data);
        this.context = context;
        this.showHeader = showHeader;
        app = TitanApp.getInstance();
        activity = app.getMainActivity();
    }

    /**
     * Shows a short toast and dismisses the progress indicator that the click handlers showed
     * before opening.
     */
    private void showDownloadError() {
        Toast.makeText(app.getMainActivity(), "Datei konnte nicht heruntergeladen werden. Bitte versuchen Sie es später erneut!", Toast.LENGTH_SHORT).show();
        ProgressHelper.dismiss();
    }

    private boolean isHeaderPosition(int position) {
        if (!showHeader) {
            return false;
        }
        return position == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ItemViewType type;
        // The empty view appears only when the list holds exactly one entry and that entry has no
        // JSON. Otherwise, with showHeader set, position 0 is the header and the rest are rows:
        // for three entries, position 0 is the header and positions 1 and 2 are items. The enum
        // ordinal returned here is compared back in onCreateViewHolder.
        if (items.get(position).getJson() == null && items.size() == 1) {
            type = ItemViewType.TYPE_EMPTY;
        } else if (isHeaderPosition(position)) {
            type = ItemViewType.TYPE_HEADER;
        } else {
            type = ItemViewType.TYPE_ITEM;
        }
        return type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_module_pdf_list, parent, false);

        if (viewType == ItemViewType.TYPE_HEADER.ordinal()) {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_header_image, parent, false);

            return new HeaderViewHolder(itemView);
        }

        if (viewType == ItemViewType.TYPE_EMPTY.ordinal()) {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_titan_empty_view, parent, false);

            return new EmptyViewHolder(itemView);
        }

        if (viewType == ItemViewType.TYPE_SECTION.ordinal()) {
            LinearLayout sectionView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_contact_list_section_header, parent, false);

            return new SectionViewHolder(sectionView);
        }

        if (viewType == ItemViewType.TYPE_CATEGORY.ordinal()) {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_module_pdf_list, parent, false);

            return new CategoryViewHolder(itemView);
        }

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Each holder keeps the entry at its position so its click listener can act on it;
            // only plain item rows get their title text set.
            viewHolder.item = items.get(position);
            viewHolder.titleView.setString(viewHolder.item.getTitle());
        } else if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            viewHolder.item = items.get(position);
        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            viewHolder.item = items.get(position);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.item = items.get(position);

            // With a header shown, the entry at position 0 serves as the header. Its JSON supplies
            // header_image.src, which is resolved to a width-scaled URL and fit-centered in the
            // image view.
            String path = viewHolder.item.getJson().optJSONObject("header_image").optString("src");
            if (path != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                String imageUrl = ImageSizes.resolveImageUrl(path, ImageScaleMode.SCALE_TO_WIDTH);
                viewHolder.imageView.setUrl(imageUrl).setScaleType(ScalingUtils.ScaleType.FIT_CENTER).load();
            }
        } else if (holder instanceof EmptyViewHolder) {
            EmptyViewHolder viewHolder = (EmptyViewHolder) holder;
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ApptitanTextView titleView;
        public PdfItem item;

        public ItemViewHolder(LinearLayout linearLayout) {
            super(linearLayout);

            // The listener is attached once at construction and reads the holder's item field at
            // click time, which onBindViewHolder refreshes on each bind.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row whose entry has no JSON ignores clicks. Non-shareable entries are
                    // opened at once, and shareable ones first ask whether to open or share.
                    final PdfItem clickedItem = item;
                    if (clickedItem.getJson() == null) {
                        return;
                    }

                    if (!item.getShareable()) {
                        ProgressHelper.show(activity);
                        openItem(item, true);
                    } else {
                        // The dialog's negative button opens the file and its positive button
                        // shares it. Both show the progress and call openItem with the same entry,
                        // differing only in the open flag.
                        new AlertDialog.Builder(activity)
                                .setTitle(clickedItem.getTitle())
                                .setMessage(R.string.pdfmodule_open_or_share)

                                .setNegativeButton(R.string.pdfmodule_open, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ProgressHelper.show(activity);
                                        openItem(item, true);
                                    }
                                })
                                .setPositiveButton(R.string.pdfmodule_share, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ProgressHelper.show(activity);
                                        openItem(item, false);
                                    }
                                })
                                .show();
                    }
                }
            });
            this.titleView = linearLayout.findViewById(R.id.pdf_list_item_title);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        public PdfItem item;
        ApptitanTextView titleView;

        public CategoryViewHolder(LinearLayout linearLayout) {
            super(linearLayout);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getJson() == null) {
                    }
                }
            });
            this.titleView = linearLayout.findViewById(R.id.pdf_list_item_title);
        }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        public PdfItem item;

        public SectionViewHolder(LinearLayout linearLayout) {
            super(linearLayout);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PdfItem clickedItem = item;
                }
            });
            this.titleView = linearLayout.findViewById(R.id.contact_list_item_section_title);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public PdfItem item;
        TitanImageView imageView;

        public HeaderViewHolder(LinearLayout linearLayout) {
            super(linearLayout);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.imageView = linearLayout.findViewById(R.id.recycler_header_image);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        ApptitanTextView emptyText;

        public EmptyViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            this.emptyText = linearLayout.findViewById(R.id.apptitan_empty_view);
            this.emptyText.setTextColor(TitanApp.getInstance().getAppTheme().getFontColor());
        }
    }

    private void openItem(PdfItem item, boolean open) {
        // Resolves the entry to a cache key and download URL, then serves the file from the disk
        // cache if it is there and otherwise downloads it.
        DiskCache diskCache = DiskCache.getInstance(app.getConfig(), app);

        String url;
        // For "url" entries the key is the decimal hash code of the URL text: a value of "a"
        // hashes to 97 and gives the key "97". Other entries use their value as the key and are
        // fetched through the file proxy URL built from the app config.
        if (item.getType().equals("url")) {
            fileKey = item.getValue().hashCode() + "";
            url = item.getValue();
        } else {
            fileKey = item.getValue();
            url = FileProxy.buildUrl(app.getConfig(), fileKey);
        }

        fileLocation = url;

        // On a cache hit the cached PDF is copied into the files directory, and that copy is
        // opened or shared. If the copy fails, the progress is dismissed and the open-from-disk
        // error toast is shown; no download is attempted.
        if (diskCache.contains(fileKey, "pdf")) {
            try {
                File cachedFile = diskCache.copyToFilesDirectory(fileKey, "pdf");
                if (open) {
                    openPdf(cachedFile);
                } else {
                    new ExternalServices().shareContent(activity, null, cachedFile, null);
                }
            } catch (IOException e) {
                ProgressHelper.dismiss();
                Toast.makeText(activity, R.string.pdfmodule_error_open_from_disk, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            download(item, open);
        }
    }

    public void download(PdfItem item, boolean open) {
        final DownloadRequestBuilder rb = new DownloadRequestBuilder();
        String title = item.getTitle();
        // key captures fileKey now, so a later openItem that overwrites the field does not change
        // the key this download's bytes are cached under.
        final String key = fileKey;
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                rb.getRequest().setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                String action = intent.getAction();
                // The success path unregisters this receiver and returns. Every other completed
                // status, and an empty cursor, unregisters it and falls through to
                // showDownloadError.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The status is looked up by the builder's own download id, while the file
                    // location below comes from the id carried in the broadcast.
                    query.setFilterById(rb.getDownloadId());
                    Cursor c = rb.getDownloadManager().query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The download manager's URI path is tried first; if no file exists
                            // there, the builder resolves the URI to a file path instead.
                            File pdfFile = new File(rb.getDownloadManager().getUriForDownloadedFile(downloadId).getPath());
                            if (!pdfFile.exists()) {
                                String fileName = rb.resolveFilePath(app, rb.getDownloadManager().getUriForDownloadedFile(downloadId));
                                pdfFile = new File(fileName);
                            }
                            // The downloaded bytes are cached under openItem's fileKey. A failed
                            // cache write is only logged, and the file is still opened or shared.
                            try {
                                byte[] cacheContent = FileUtils.readFileToByteArray(pdfFile);
                                DiskCache.getInstance(app.getConfig(), app).put(key, "pdf", cacheContent);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (open) {
                                openPdf(pdfFile);
                            } else {
                                new ExternalServices().shareContent(activity, null, pdfFile, null);
                            }
                            // Unregistering inside onReceive stops this receiver from handling
                            // later completion broadcasts.
                            app.unregisterReceiver(this);
                            return;
                        } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {

                        } else {
                            int status = c.getInt(columnIndex);
                        }
                    }

                    app.unregisterReceiver(this);
                    showDownloadError();
                }
            }
        };

        // The builder receives the URL and key that openItem stored in the fields, the title as
        // both title and description, and the completion receiver. The returned map reports
        // whether the download began.
        Map<String, String> result = rb.setLunaMasApplication(app.getConfig())
                .setContext(app)
                .setUrl(fileLocation)
                .setStringId(fileKey)
                .setFileType("pdf")
                .setTitle(title)
                .setDescription(title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setReceiver(onComplete)
                .startDownload();

        // Only a "download_started" entry equal to "true" counts as started. A missing key or any
        // other value shows the download error at once, while a started download is finished by
        // the receiver.
        if (result.containsKey("download_started") && result.get("download_started").equals("true")) {

        } else {
            showDownloadError();
        }
    }

    public void openPdf(File pdfFile) {
        // A null or missing file shows a toast, dismisses the progress and starts no viewer.
        if (pdfFile == null || !pdfFile.exists()) {
            Toast.makeText(app.getMainActivity(), "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut!", Toast.LENGTH_SHORT).show();
            ProgressHelper.dismiss();
        } else {

            // The file is exposed through a FileProvider content URI with a read grant so another
            // app can open it. queryIntentActivities checks whether any activity can view a PDF
            // before the chooser is offered.
            Uri pdfUri = FileProvider.getUriForFile(TitanApp.getInstance(), "de.apptitan.mobileapi.z67p60.provider", pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList.size() > 0) {
                Intent chooserIntent = Intent.createChooser(intent, context.getResources().getString(R.string.pdfmodule_thirdpartyapp_chooser_title));
                activity.startActivity(chooserIntent);
            } else {
                // With no viewer available, a dialog offers an app store listing through a market:
                // URI, or an OK button that just closes it.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.pdfmodule_thirdpartyapp_error_title)
                        .setMessage(R.string.pdfmodule_thirdpartyapp_error_text)

                        .setNegativeButton(R.string.pdfmodule_thirdpartyapp_error_install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
                            }
                        })
                        .setPositiveButton(R.string.pdfmodule_thirdpartyapp_error_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            // The progress is dismissed after either branch, once the chooser or the dialog has
            // been shown.
            ProgressHelper.dismiss();
        }
    }
}
