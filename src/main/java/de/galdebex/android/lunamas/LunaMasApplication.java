/*
 * Holds the SDK configuration set through chained setters, and lazily creates the shared
 * AppContext and LunaMasClient from it. activate stores this object in a static field that
 * getInstance returns. setApplication has to run before getClient and getAppContext are first
 * used, because both capture the Application and the Volley queue present at that moment and are
 * cached afterwards.
 */
package de.galdebex.android.lunamas;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Hashtable;

public class LunaMasApplication {
    private Application application = null;
    /**
     * Set only by activate; getInstance returns null until then, and the object activated last
     * replaces earlier ones.
     */
    private static LunaMasApplication instance;
    private String rawUrl;
    private boolean cacheEnabled = true;
    /**
     * Hashtable rejects null keys and values, so addExtraField throws if either is null.
     */
    private Hashtable<String, String> extraFields = new Hashtable<>();

    private String appToken;
    private String clientId;
    private String clientKey;
    private String secret;
    private String appName;
    private String baseUrl;
    private String senderId;
    private LunaMasClient client;
    private com.google.firebase.FirebaseApp firebaseApp = null;
    private boolean admEnabled = false;
    private boolean debugMode = false;
    private RequestQueue requestQueue;
    private AppContext appContext;

    public static LunaMasApplication getInstance() {
        return instance;
    }

    public LunaMasApplication activate() {
        LunaMasApplication.instance = this;
        return this;
    }

    public LunaMasApplication setApplication(Application application) {
        this.application = application;
        // Each call builds a fresh Volley queue; a client created earlier keeps the queue it was
        // given.
        this.requestQueue = Volley.newRequestQueue(application);
        return this;
    }

    public LunaMasApplication setFirebaseApp(com.google.firebase.FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
        return this;
    }

    public LunaMasApplication setAppToken(String appToken) {
        this.appToken = appToken;
        return this;
    }

    public LunaMasApplication setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public void addExtraField(String key, String value) {
        extraFields.put(key, value);
    }

    public LunaMasApplication setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    /**
     * Returns the live table; AppHeaderContributor copies its entries into every request header.
     */
    public Hashtable<String, String> getExtraFields() {
        return extraFields;
    }

    public LunaMasApplication setUrl(String url) {
        this.rawUrl = url;
        this.baseUrl = url;
        if (!baseUrl.startsWith("http")) {
            this.baseUrl = "http://" + url;
        }
        return this;
    }

    public String getAppToken() {
        return appToken;
    }

    public LunaMasApplication setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public LunaMasApplication setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public LunaMasApplication setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppName() {
        return appName;
    }

    public AppContext getAppContext() {
        // AppContext is created on the first call and picks the messaging service in its
        // constructor, so setFirebaseApp must be called before this first call to take effect.
        if (appContext == null) {
            appContext = new AppContext(this);
        }
        return appContext;
    }

    public Application getApplication() {
        return application;
    }

    public com.google.firebase.FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    public boolean isAdmEnabled() {
        return admEnabled;
    }

    public String getSenderId() {
        return senderId;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public LunaMasClient getClient() {
        if (client == null) {
            // The client is cached after the first call; its constructor adds an
            // AppHeaderContributor built from getAppContext.
            client = new LunaMasClient(application, this.requestQueue, this);
        }
        return client;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
