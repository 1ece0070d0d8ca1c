/*
 * Builds the app's navigation from a JSON module list and an optional style object, both set
 * beforehand through setModules and setStyle. load() first marks every cached module record as not
 * needed, then walks the modules in order. For each valid entry it records the module, saves a
 * needed record and sorts it into the tab bar or the overflow menu. It then clears the current
 * fragments and either sets up the bottom bar ("tabs") or a dashboard start screen. Finally it
 * opens a module requested by the launch intent, deletes the cache of modules no longer needed,
 * and marks the session active. Tab taps reach onTabSelected, which asks ModuleFactory for the
 * fragment to show.
 */
package de.galdebex.app.android.apptitan.app.data;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.common.PageType;
import de.galdebex.app.android.apptitan.app.fragment.DashboardFragment;
import de.galdebex.app.android.apptitan.app.database.ModuleUpdatedAt;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.util.ConfigValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BottomNavigationBar-Steuerung
 */
public class BottomNavHandler {

    private BottomBar bottomBar;
    private ActionBar actionBar;

    /**
     * Inputs for load(), filled by setModules and setStyle; load() returns false while modulesJson
     * is null, and a null styleJson means the "tabs" style.
     */
    private JSONArray modulesJson = null;
    private JSONObject styleJson = null;
    /**
     * True only after load() has set up the "tabs" style; selectEntry uses it to decide between
     * selecting a bar tab and replacing the fragment directly.
     */
    public Boolean loaded = false;
    /**
     * Every valid module in config order; the same list backs the start module, intent lookup and
     * selectEntry.
     */
    private List<AppEntry> modules;
    private TitanApp app;
    private MainActivity activity;

    /**
     * Filled only for the "tabs" style: up to five entries shown in the bar, the fifth being a
     * generated "more" entry, while every module from the fifth valid one on goes to moreModules.
     */
    private List<AppEntry> tabModules;
    private List<AppEntry> moreModules;

    public BottomNavHandler() {
        super();

        app = TitanApp.getInstance();
    }

    /**
     * Stores a fresh record with isNeeded true and no last update for the module's uuid, then
     * appends the entry to modules; this runs for every valid module whatever the style.
     */
    private void addModule(JSONObject jsonObject, PageType pageType, boolean moreTab) {

        String fileUuid = jsonObject.optString("uuid");
        ModuleUpdatedAt mod = new ModuleUpdatedAt();
        mod.setFileUuid(fileUuid);
        mod.setLastUpdate(null);
        mod.setIsNeeded(true);

        SugarRecord.save(mod);

        modules.add(new AppEntry(jsonObject, pageType, moreTab));
    }

    /**
     * Maps the bar's tab id to an index into tabModules; any id not listed maps to 0, the first
     * tab. Example: R.id.tab_index_3 gives index 3, the fourth entry, which for five or more valid
     * modules is the generated "more" menu.
     */
    private void onTabSelected(int tabIndex) {

        int menuItem = 0;
        switch(tabIndex) {
            case R.id.tab_index_1:
                menuItem = 1;
                break;
            case R.id.tab_index_2:
                menuItem = 2;
                break;
            case R.id.tab_index_3:
                menuItem = 3;
                break;
            case R.id.tab_index_4:
                menuItem = 4;
                break;
        }

        final AppEntry selectedEntry = tabModules.get(menuItem);

        final Fragment newFragment = TitanApp.getInstance().getModuleFactory().createFragment(selectedEntry);
        activity.showFragment(newFragment, FragmentAction.REPLACE);
    }

    /**
     * Runs at the end of load(): every ModuleUpdatedAt row still flagged isNeeded false has its
     * cached JSON file deleted and the row removed.
     */
    private void removeStaleModules() {

        DiskCache fileStore = DiskCache.getInstance(app.getConfig(), app);
        final Select<ModuleUpdatedAt> staleQuery = Select.from(ModuleUpdatedAt.class)
                .where(Condition.prop("isNeeded").eq(false));
        final List<ModuleUpdatedAt> staleModules = staleQuery.list();

        for(ModuleUpdatedAt elem : staleModules) {
            File cacheFile = fileStore.getCacheFile(elem.getFileUuid(), "json");
            cacheFile.delete();
            SugarRecord.delete(elem);
        }
    }

    /**
     * Needs tabModules from load(); with no tab entries it returns before touching the bar, so the
     * bar is neither filled nor shown.
     */
    private void setupBottomBar() {

        actionBar = activity.getSupportActionBar();
        bottomBar = activity.findViewById(R.id.bottomBar);

        int tabCount = tabModules.size();
        if(tabCount <= 0) {
            return;
        }
        // The tab layout is chosen by count: 1 to 4 pick the matching layout, and anything else
        // falls back to the five-tab layout, which load() never exceeds because it caps tabModules
        // at five.
        int navResource = R.xml.bottom_bar_tabs_5;
        switch(tabCount) {
            case 1:
                navResource = R.xml.bottom_bar_tabs_1;
                break;
            case 2:
                navResource = R.xml.bottom_bar_tabs_2;
                break;
            case 3:
                navResource = R.xml.bottom_bar_tabs_3;
                break;
            case 4:
                navResource = R.xml.bottom_bar_tabs_4;
                break;
        }

        bottomBar.setItems(navResource);

        // Aktive Farbe
        int actColor = app.getAppTheme().getTabHighlightColor();
        bottomBar.setActiveTabColor(actColor);

        // Items befuellen
        for (int i = 0; i < tabCount; i++) {

            final BottomBarTab tab = bottomBar.getTabAtPosition(i);
            // If the layout yields fewer tabs than entries, the method returns here, before the
            // listeners, menu items and visibility are set.
            if(tab == null) {
                return;
            }

            // Titel
            final AppEntry entry = tabModules.get(i);
            tab.setTitle(entry.getTitle());

            Resources res = app.getResources();

            // Icon
            final String iconname = "ic_" + entry.getIcon();
            // The icon is looked up by name among the app's drawables, e.g. icon "home" becomes
            // drawable "ic_home".
            int ressource = res.getIdentifier(iconname, "drawable", app.getPackageName());

            // Menütab?
            if(entry.isMoreTab()){
                // The generated more entry has empty JSON, so its title and icon are replaced by a
                // fixed string and the menu icon.
                tab.setTitle(app.getResources().getString(R.string.tab_more_title));
                ressource = R.drawable.ic_menu_black_24px;
            }

            // Icon size is forced to the same dimension in both directions for every tab.
            AppCompatImageView tabIcon = tab.findViewById(R.id.bb_bottom_bar_icon);
            tabIcon.getLayoutParams().height = (int) res.getDimension(R.dimen.bottom_bar_icon);
            tabIcon.getLayoutParams().width = (int) res.getDimension(R.dimen.bottom_bar_icon);
            tabIcon.setImageResource(ressource);

            tab.setGravity(Gravity.CENTER);

        }
        // The first tab is selected before any listener is attached.
        bottomBar.selectTabAtPosition(0);

        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                BottomNavHandler.this.onTabSelected(tabId);
            }
        });

        // Reselecting goes the same path, so tapping the current tab builds and shows a new
        // fragment for it.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                BottomNavHandler.this.onTabSelected(tabId);
            }
        });

        // Fuege All Modules fuer Menuepunkt hinzu
        app.setMenuItems(moreModules);


        // BottomBar anzeigen
        setBarVisibility(View.VISIBLE);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.px_transparent);

    }

    /**
     * Does nothing until a bottom bar has been found; each call reapplies the theme's highlight
     * color before changing visibility.
     */
    public void setBarVisibility(int visibility) {
        // Aktive Farbe
        if(bottomBar != null) {
            int actColor = app.getAppTheme().getTabHighlightColor();
            bottomBar.setActiveTabColor(actColor);
            bottomBar.setVisibility(visibility);
        }
    }

    public void setModules(JSONArray _modulesJson) {
        modulesJson = _modulesJson;
    }

    public void setStyle(JSONObject _styleJson) {
        styleJson = _styleJson;
    }

    /**
     * Requires a main activity; returns false only when no modules were set, otherwise true after
     * the whole sequence has run.
     */
    public boolean load() {

        activity = app.getMainActivity();
        bottomBar = activity.findViewById(R.id.bottomBar);

        if (modulesJson == null) {
            return false;
        }

        // Alle Module als nicht benötigt markieren
        Select<ModuleUpdatedAt> qbuMods = Select.from(ModuleUpdatedAt.class);
        // Every known module record is flagged not needed first; addModule then adds needed
        // records for the current modules, and removeStaleModules later clears the rows still
        // flagged not needed.
        List<ModuleUpdatedAt> existingOnes = qbuMods.list();
        for(ModuleUpdatedAt elem : existingOnes) {
            elem.setIsNeeded(false);
            SugarRecord.update(elem);
        }

        final ConfigValidator validator = new ConfigValidator();
        final ModuleFactory moduleFactory = app.getModuleFactory();

        // Standardstyle übernehmen, wenn keine Konfiguration
        String appStyle = "tabs";
        if(styleJson != null) {
            appStyle = styleJson.optString("style", "tabs");
        }
        modules = new ArrayList<>();
        tabModules = new ArrayList<>();
        moreModules = new ArrayList<>();
        int entryCount = 0;
        // Example in "tabs" style with 7 valid modules: valid modules 1 to 4 become tabs, module 5
        // adds the more tab and goes to moreModules with modules 6 and 7, so 5 tabs and 3 menu
        // items result. The modules list holds all 7.
        for (int i = 0; i < modulesJson.length(); i++) {
            // Blaetter durch Module
            JSONObject jsonObject = modulesJson.optJSONObject(i);

            final String stringType = jsonObject.optString("type");
            PageType pageType = moduleFactory.parseType(stringType);


            // Invalid entries are only logged and do not advance entryCount, so the split into
            // tabs and menu counts valid modules only.
            if (validator.isValidTab(jsonObject, pageType)) {

                if(appStyle.equals("tabs") && entryCount < 4){
                    // Tab-Modus: die ersten 4 Tabs
                    tabModules.add(new AppEntry(jsonObject, pageType, false));
                }
                else if(appStyle.equals("tabs") && entryCount == 4){
                    // Tab-Modus & 5 Tab: Menue benötigt
                    AppEntry menuEntry = new AppEntry(new JSONObject(), PageType.MENU, true);
                    // This entry is a MENU page with empty JSON and the more-tab flag set, which
                    // ModuleFactory passes to SubmenuFragment.
                    tabModules.add(menuEntry);
                    moreModules.add(new AppEntry(jsonObject, pageType, false));
                }
                else if(appStyle.equals("tabs")){
                    // Tab-Modus & mehr als 5 Tabs
                    moreModules.add(new AppEntry(jsonObject, pageType, false));
                }

                addModule(jsonObject, pageType, false);
                entryCount++;
            } else {
                String heading = jsonObject.optString("title");
                Log.d(heading, "is not valid");
            }
        }

        // Entferne alle Fragmente
        Fragment startFragment = new Fragment();
        // Existing fragments are removed only while the activity is not paused, each in its own
        // transaction that is executed at once.
        if(activity != null && !activity.isPaused()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            List<Fragment> fragmentList = fm.getFragments();
            if(fragmentList != null) {
                for (Fragment f : fragmentList) {
                    if(f == null) {
                        continue;
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    ft.commit();
                    fm.executePendingTransactions();
                }
            }
        }

        // Standardmäßig Tabstyle nutzen:
        if(appStyle.equals("dashboard")) {
            // Dashboard style removes and hides the bar and leaves loaded false, so selectEntry
            // replaces fragments instead of selecting tabs.
            startFragment = DashboardFragment.newInstance();
            app.setBackStackThreshold(0);

            if(bottomBar != null) {
                bottomBar.removeAllViews();
                setBarVisibility(View.GONE);
            }
            loaded = false;

        } else if(appStyle.equals("tabs")) {
            // For "tabs", a start fragment is created from the first module, but the check below
            // never shows it for this style. Any other style string keeps the blank Fragment as
            // its start.
            app.setBackStackThreshold(0);
            loaded = true;
            setupBottomBar();
            // Without a valid module there is no first module to start with.
            if (!this.modules.isEmpty()) {
                startFragment = moduleFactory.createFragment(this.modules.get(0));
            }

        }

        // The start fragment is shown only for non-tab styles, and only while the session state
        // is inactive. That flag is set at the end of load(), so later calls do not show it.
        if(TitanApp.getInstance().getSessionState().isActive() || appStyle.equals("tabs")) {
            Log.e("NAVHANDLER", "Füge nichttab-Startmodul NICHT hinzu");
        } else {
            Log.e("NAVHANDLER", "Füge nichttab-Startmodul hinzu");
            activity.showFragment(startFragment, FragmentAction.REPLACE);
        }
        // Modul aus Intent öffnen?
        String moduleUuid = activity.getIntent().getStringExtra("moduleUuid");
        // A "moduleUuid" extra, as put by NotificationHelper, opens that module on top with a back
        // stack entry.
        if(moduleUuid != null){
            AppEntry foundEntry = null;
            for(AppEntry elem : modules){
                // The loop does not stop at a match, so if uuids repeat the last matching entry is
                // opened.
                if(elem.getUuid().equals(moduleUuid)){
                    foundEntry = elem;
                }
            }
            if(foundEntry != null){
                Fragment moduleFragment = moduleFactory.createFragment(foundEntry);
                activity.showFragment(moduleFragment, FragmentAction.REPLACE_WITH_BACKSTACK);
            }
            // The extra is removed so that a later load() does not open the same module again.
            activity.getIntent().removeExtra("moduleUuid");
        }

        // Nicht mehr benötigte Module löschen
        removeStaleModules();


        TitanApp.getInstance().getSessionState().setActive(true);

        return true;
    }

    /**
     * Opens the module at the given position: its tab while the tab bar is shown, else its screen.
     * Does nothing before the modules are loaded.
     */
    public void selectEntry(int position) {
        if (modules == null || position >= modules.size()) {
            return;
        }
        if (loaded && bottomBar != null) {
            bottomBar.selectTabAtPosition(position);
        } else {
            activity.showFragment(app.getModuleFactory().createFragment(modules.get(position)), FragmentAction.REPLACE);
        }
    }

    /**
     * Returns the list built by the last load() that got past the null check, or null before that.
     */
    public List<AppEntry> getModules() {
        return this.modules;
    }

}
