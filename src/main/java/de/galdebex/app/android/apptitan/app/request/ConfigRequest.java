package de.galdebex.app.android.apptitan.app.request;

import de.galdebex.android.lunamas.AppContext;
import de.galdebex.android.lunamas.request.PingRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.DiskCache;
import de.galdebex.android.lunamas.push.PushManager;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.data.SessionState;
import de.galdebex.app.android.apptitan.app.util.Gatekeeper;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that ask the server for the current config of the configured app. In general it can check
 * for available updates, disabled app cores for the user's current context and other settings.
 */
public class ConfigRequest extends PingRequest
{
    private TitanApp app;
    private SessionState sessionState;
    private JSONObject moduleConfig;

    /**
     * Creates a new request that will return the app's current config from the server.
     *
     * @param appContext the app context that is required for all requests
     */
    public ConfigRequest(AppContext appContext)
    {
        super(appContext);
        app = TitanApp.getInstance();
        sessionState = app.getSessionState();

        // The body {"modules":{"value":"config"}} is built once and returned unchanged by getBody
        // for every send.
        moduleConfig = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put("value", "config");
            moduleConfig.put("modules", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getBody() {
        return moduleConfig;
    }

    /**
     * Callback method that is executed when a server request could not be executed in case of a
     * network error. For ConfigRequests the app is reset to local data and the UI content will be
     * shown if there is no live configuration.
     *
     * @param networkFailure Object
     * @see {@link de.galdebex.android.lunamas.response.Responses.NetworkFailure} object
     */
    @Override
    public void onError(Responses.NetworkFailure networkFailure)
    {
        // After a network error, the managers start from local state and the locked and paused
        // flags are cleared so the UI is not left waiting.
        super.onError(networkFailure);
        //Unblock UI if there are still no navigation items.
        app.initManagers();
        sessionState.setLocked(false);
        sessionState.setPaused(false);
        // The no-config screen is shown only when no local data exists, since otherwise content is already
        // on screen.
        if(!app.getAppConfig().hasData() && app.getMainActivity() != null){
            app.getMainActivity().showNoConfigFragment();
        }
        ProgressHelper.dismiss();
    }

    @Override
    public void onFail(Responses.FailureResponse failureResponse)
    {
        // This mirrors onError, so a server failure leaves the app in the same state as a network
        // error.
        super.onFail(failureResponse);
        app.initManagers();
        sessionState.setLocked(false);
        sessionState.setPaused(false);
        if(!app.getAppConfig().hasData() && app.getMainActivity() != null){
            app.getMainActivity().showNoConfigFragment();
        }
        ProgressHelper.dismiss();
    }

    /**
     * Callback method that is executed when the server has successfully received the app's current
     * config. In case of config and version check data the config is stored as local back-up. If all
     * settings could be successfully interpreted the app is being reset with local data if there
     * was no UI created at all.
     *
     * @param successResponse object
     *
     * @see SuccessResponse
     */
    @Override
    public void onSuccess(Responses.SuccessResponse successResponse)
    {
        super.onSuccess(successResponse);
        JSONObject result = successResponse.getJson();
        final JSONObject config = result.optJSONObject("config");
        JSONObject versionCheck = result.optJSONObject("version_check");

        // The session is paused and marked not ready before the new config is applied; this method
        // itself never clears these flags again.
        sessionState.setPaused(true);
        sessionState.setLastSync(System.currentTimeMillis());
        sessionState.setReady(false);

        Gatekeeper gatekeeper = app.getGatekeeper();
        // versionCheck is null when the response has no "version_check" object, and it is passed
        // on as is.
        gatekeeper.applyConfig(versionCheck);

        if (config != null) {
            // The timestamp is formatted in UTC, so it does not depend on the device time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lastUpdate = dateFormat.format(new Date());

            app.getConfig().getAppContext().setProperty("lastupdate", lastUpdate);
            DiskCache diskCache = DiskCache.getInstance(app.getConfig(), app);
            byte[] data = config.toString().getBytes();

            // The config is written to the disk cache only while no preview is active.
            if (!app.getPreviewScanner().isActive()) diskCache.put("config", "json", data);
            app.handleUserData(config);
        } else {
            // Without a new config, content is refreshed from local data only if data exists and
            // the session is not active.
            if (app.getAppConfig().hasData() && !sessionState.isActive()) {
                sessionState.setActive(false);
                app.refreshContent();
            }
            ProgressHelper.dismiss();
        }
        // This runs in both branches, after any new config has been handed to the app.
        app.getStatPointHelper().refresh();

        // The access check and push token request always run last, whether or not a config
        // arrived.
        gatekeeper.checkAccess(app.getMainActivity());
        PushManager.requestToken(app.getConfig());
    }
}
