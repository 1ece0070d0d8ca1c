/*
 * Opens a web address in a browser the user picks from a chooser. setUrl must be called before
 * open, which reads the stored address and builds a view intent from it.
 */
package de.galdebex.android.toolbox.core.helper.browser.opener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import de.galdebex.android.toolbox.R2;

public class UrlOpener {

    private String url;
    private Context context;

    public UrlOpener(Context context) {
        this.context = context;
    }

    public UrlOpener setUrl(String url) {
        this.url = url;
        return this;
    }

    public void open() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(!url.contains(HTTP) && !url.contains(HTTPS)) {
            url = HTTP + url;
        }
        intent.setData(Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R2.string.dialog_choose_web)));
    }

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

}
