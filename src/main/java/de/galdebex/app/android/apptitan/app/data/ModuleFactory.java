/*
 * Turns a module's type string into a PageType and builds the fragment for a navigation entry.
 * BottomNavHandler calls parseType for each configured module and passes the result through
 * AppEntry. It later calls createFragment when a tab, menu item, start module or intent target
 * must be shown. createFragment dispatches on the entry's PageType and hands the entry's title
 * and, for most types, its JSON to the matching fragment's factory method. Types without a case,
 * and entries whose type could not be parsed, get a plain empty Fragment, so callers always
 * receive a non-null fragment.
 */
package de.galdebex.app.android.apptitan.app.data;

import android.support.v4.app.Fragment;

import de.galdebex.app.android.apptitan.app.common.PageType;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.modules.audio.fragment.AudioListFragment;
import de.galdebex.app.android.apptitan.app.modules.chat.fragment.ChatHistoryFragment;
import de.galdebex.app.android.apptitan.app.modules.contact.detail.ContactListFragment;
import de.galdebex.app.android.apptitan.app.modules.previewscanner.PreviewScanFragment;
import de.galdebex.app.android.apptitan.app.modules.event.fragment.EventListFragment;
import de.galdebex.app.android.apptitan.app.modules.faq.view.FaqListFragment;
import de.galdebex.app.android.apptitan.app.modules.form.fragment.FormFragment;
import de.galdebex.app.android.apptitan.app.modules.gallery.fragment.GalleryListFragment;
import de.galdebex.app.android.apptitan.app.modules.garbage.fragment.GarbageOverviewFragment;
import de.galdebex.app.android.apptitan.app.modules.html.HtmlFragment;
import de.galdebex.app.android.apptitan.app.modules.legal.LegalFragment;
import de.galdebex.app.android.apptitan.app.modules.news.fragments.NewsListFragment;
import de.galdebex.app.android.apptitan.app.modules.pdf.PdfListFragment;
import de.galdebex.app.android.apptitan.app.modules.poi.fragment.PoiListFragment;
import de.galdebex.app.android.apptitan.app.modules.qrcodescanner.scanresult.ScanListFragment;
import de.galdebex.app.android.apptitan.app.modules.remoteui.fragment.RemoteUiFragment;
import de.galdebex.app.android.apptitan.app.modules.route.RouteDetailFragment;
import de.galdebex.app.android.apptitan.app.modules.submenu.fragment.SubmenuFragment;
import de.galdebex.app.android.apptitan.app.modules.twitter.fragment.TwitterModuleFragment;
import de.galdebex.app.android.apptitan.app.modules.voucher.ui.VoucherListFragment;
import de.galdebex.app.android.apptitan.app.modules.weather.WeatherFragment;
import de.galdebex.app.android.apptitan.app.modules.web.WebModuleFragment;
import de.galdebex.app.android.apptitan.app.modules.youtube.YoutubeModuleFragment;

/**
 * Erzeugt das Fragment zum Modul eines Navigationseintrags
 */
public class ModuleFactory {

    /**
     * The name is upper-cased and matched against the enum constant names, so "poi" and "Poi" both
     * give POI. A name with no matching constant, e.g. "unknown", gives null rather than an
     * exception. The argument must be non-null, since it is upper-cased first; BottomNavHandler
     * passes optString results, which are never null.
     */
    public PageType parseType(String typename) {
        typename = typename.toUpperCase();
        PageType pageType = null;
        try {
            pageType = PageType.valueOf(PageType.class, typename);
        } catch (IllegalArgumentException ex) {
            pageType = null;
        }

        return pageType;
    }

    public Fragment createFragment(AppEntry appEntry) {

        // Default result, returned unchanged for a null type and for any type without a case
        // below.
        Fragment resultFragment = new Fragment();

        // Every fragment below receives the entry's title.
        String title = appEntry.getTitle();
        PageType pageType = appEntry.getModule();

        if(pageType == null) {
            return resultFragment;
        }

        // Some factories get extra fixed arguments beyond title and JSON, passed as they stand,
        // and CUSTOM receives only the title.
        switch (pageType) {
            case POI:
                resultFragment = PoiListFragment.newInstance(title, appEntry.getJson(), 0);
                break;
            case GALLERY:
                resultFragment = GalleryListFragment.newInstance(title, appEntry.getJson());
                break;
            case WEB:
                resultFragment = WebModuleFragment.newInstance(title, appEntry.getJson());
                break;
            case REMOTE_UI:
                resultFragment = RemoteUiFragment.newInstance(title, appEntry.getJson(), null, 0, 0);
                break;
            case MENU:
                // Only MENU passes the more-tab flag, which is true for the generated "more" tab
                // built in BottomNavHandler.
                resultFragment = SubmenuFragment.newInstance(title, appEntry.getJson(), appEntry.isMoreTab());
                break;
            case NEWS:
                resultFragment = NewsListFragment.newInstance(title, appEntry.getJson());
                break;
            // Both contact types share the same list fragment and arguments.
            case CONTACT:
            case CONTACT_EXT:
                resultFragment = ContactListFragment.newInstance(title, appEntry.getJson(), 0, false);
                break;
            case EVENT:
                resultFragment = EventListFragment.newInstance(title, appEntry.getJson());
                break;
            case FORM:
                resultFragment = FormFragment.newInstance(title, appEntry.getJson());
                break;
            case TWITTER:
                resultFragment = TwitterModuleFragment.newInstance(title, appEntry.getJson());
                break;
            case HTML_VIEW:
                resultFragment = HtmlFragment.newInstance(title, appEntry.getJson());
                break;
            case CHAT:
                resultFragment = ChatHistoryFragment.newInstance(title, appEntry.getJson());
                break;
            case PDF:
                resultFragment = PdfListFragment.newInstance(title, appEntry.getJson());
                break;
            case ROUTE:
                resultFragment = RouteDetailFragment.newInstance(title, appEntry.getJson());
                break;
            case WEATHER:
                resultFragment = WeatherFragment.newInstance(title, appEntry.getJson());
                break;
            case LEGAL:
                resultFragment = LegalFragment.newInstance(title, appEntry.getJson());
                break;
            case FAQ:
                resultFragment = FaqListFragment.newInstance(title, appEntry.getJson(), 0);
                break;
            case CUSTOM:
                resultFragment = PreviewScanFragment.newInstance(title);
                break;
            case QRCODE:
                resultFragment = ScanListFragment.newInstance(title, appEntry.getJson());
                break;
            case YOUTUBE:
                resultFragment = YoutubeModuleFragment.newInstance(title, appEntry.getJson());
                break;
            case AUDIO:
                resultFragment = AudioListFragment.newInstance(title, appEntry.getJson());
                break;
            case VOUCHER:
                resultFragment = VoucherListFragment.newInstance(title, appEntry.getJson());
                break;
            case GARBAGE:
                resultFragment = GarbageOverviewFragment.newInstance(title, appEntry.getJson());
                break;
            default:
                break;
        }

        return resultFragment;
    }


}
