package de.galdebex.android.toolbox.core.helper.browser;

import android.content.Context;
import de.galdebex.android.toolbox.core.helper.browser.opener.UrlOpener;

/**
 * BrowserFactory
 * Use this to open a browser/url
 */
public class BrowserFactory {

    /**
     * Each call returns a new opener bound to the given context.
     */
    public static UrlOpener create(Context context) {
        return new UrlOpener(context);
    }
}
