package de.galdebex.app.android.apptitan.app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.orm.SugarContext;
import com.squareup.otto.Bus;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.stats.StatPointHelper;
import de.galdebex.android.toolbox.core.util.StringUtils;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.data.AppConfig;
import de.galdebex.app.android.apptitan.app.data.AppTheme;
import de.galdebex.app.android.apptitan.app.data.BottomNavHandler;
import de.galdebex.app.android.apptitan.app.data.ModuleFactory;
import de.galdebex.app.android.apptitan.app.data.PreviewScanner;
import de.galdebex.app.android.apptitan.app.data.PushHandler;
import de.galdebex.app.android.apptitan.app.data.SessionState;
import de.galdebex.app.android.apptitan.app.model.AppEntry;
import de.galdebex.app.android.apptitan.app.modules.web.WebModuleFragment;
import de.galdebex.app.android.apptitan.app.util.DateUtil;
import de.galdebex.app.android.apptitan.app.util.Gatekeeper;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The application: it builds the server settings from the app's resources and creates and joins
 * the managers that the screens reach through it.
 */
public class TitanApp extends Application {

    private static TitanApp instance;

    /** The app's own server settings, and a preview app's while a preview runs. */
    private LunaMasApplication config;
    private LunaMasApplication alternateConfig;

    private MainActivity mainActivity;
    private AppTheme appTheme;
    private BottomNavHandler bottomNavHandler;
    private ModuleFactory moduleFactory;
    private SessionState sessionState;
    private AppConfig appConfig;
    private Gatekeeper gatekeeper;
    private StatPointHelper statPointHelper;
    private PushHandler pushHandler;
    private PreviewScanner previewScanner;
    private Bus eventBus;

    /** The module that gets the first chance to consume Back. */
    private WebModuleFragment currentModule;
    /** The modules of the "more" tab. */
    private List<AppEntry> menuItems;
    /** Back pops the fragment back stack only while it holds more entries than this. */
    private int backStackThreshold;

    public static TitanApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Fresco.initialize(this);
        SugarContext.init(this);

        config = new LunaMasApplication()
                .setApplication(this)
                .setUrl(getString(R.string.lunamas_server_url))
                .setAppToken(getString(R.string.lunamas_app_token))
                .setSecret(getString(R.string.lunamas_app_secret))
                .setAppName(getString(R.string.lunamas_sender_id))
                .setClientId("LunaFileCache")
                .setClientKey("LunaFileShareToIntentCache")
                .activate();

        appTheme = new AppTheme();
        bottomNavHandler = new BottomNavHandler();
        moduleFactory = new ModuleFactory();
        sessionState = new SessionState();
        appConfig = new AppConfig();
        gatekeeper = new Gatekeeper(this);
        statPointHelper = new StatPointHelper(config);
        eventBus = new Bus();
        previewScanner = new PreviewScanner();
        pushHandler = new PushHandler(this);
        pushHandler.register();
    }

    /**
     * Builds the screens from the given config, or from the cached one when it is null: the
     * theme first, then the navigation.
     */
    public void handleUserData(JSONObject userData) {
        if (mainActivity == null || !appConfig.load(userData)) {
            return;
        }
        appTheme.setStyle(appConfig.getStyles());
        appTheme.applyStyle();
        bottomNavHandler.setStyle(appConfig.getNavigation());
        bottomNavHandler.setModules(appConfig.getTabs());
        bottomNavHandler.load();
    }

    /**
     * Makes sure the managers hold the local data when no config could be fetched.
     */
    public void initManagers() {
        if (!appConfig.hasData()) {
            handleUserData(null);
        }
    }

    /**
     * Builds the screens again from the cached config.
     */
    public void refreshContent() {
        handleUserData(null);
    }

    public LunaMasApplication getConfig() {
        return previewScanner != null && previewScanner.isActive() && alternateConfig != null ? alternateConfig : config;
    }

    /**
     * Runs the app on a preview app's server settings until the preview is left.
     */
    public void setAlternateConfig(LunaMasApplication alternateConfig) {
        this.alternateConfig = alternateConfig;
        previewScanner.setActive(true);
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public BottomNavHandler getBottomNavHandler() {
        return bottomNavHandler;
    }

    public ModuleFactory getModuleFactory() {
        return moduleFactory;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Gatekeeper getGatekeeper() {
        return gatekeeper;
    }

    public StatPointHelper getStatPointHelper() {
        return statPointHelper;
    }

    public PushHandler getPushHandler() {
        return pushHandler;
    }

    public PreviewScanner getPreviewScanner() {
        return previewScanner;
    }

    public Bus getEventBus() {
        return eventBus;
    }

    public WebModuleFragment getCurrentModule() {
        return currentModule;
    }

    public void setCurrentModule(WebModuleFragment currentModule) {
        this.currentModule = currentModule;
    }

    public List<AppEntry> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(List<AppEntry> menuItems) {
        this.menuItems = menuItems;
    }

    public int getBackStackThreshold() {
        return backStackThreshold;
    }

    public void setBackStackThreshold(int backStackThreshold) {
        this.backStackThreshold = backStackThreshold;
    }

    public boolean isValidString(String string) {
        return StringUtils.isValidString(string);
    }

    public boolean isNotEmpty(String string) {
        return StringUtils.isNotEmpty(string);
    }

    /**
     * The date, or the date and time, in the app's display format.
     */
    public String formatDate(Date date, boolean dateOnly) {
        return DateUtil.formatDate(date, dateOnly ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm", Locale.getDefault());
    }
}
