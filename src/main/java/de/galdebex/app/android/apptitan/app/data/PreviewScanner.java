/*
 * Fetches the configuration for a scanned preview token, switches the app to an alternate
 * configuration built from the response, and uses shake gestures to offer reloading or leaving the
 * preview. requestPreviewToken stores the activity and token, then sends a request with this
 * object as listener, so the outcome arrives at onSetup or onError. onSetup activates the
 * configuration, records the scan, passes on the user data and restarts shake detection after a
 * delay. onShake stops detection and shows an options dialog that reuses the stored activity and
 * token, so requestPreviewToken must have run before a shake is handled.
 */
package de.galdebex.app.android.apptitan.app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import de.apptitan.mobileapi.z67p60.R;
import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.database.PreviewScan;
import de.galdebex.app.android.apptitan.app.request.PreviewTokenRequest;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanTextView;
import de.galdebex.app.android.apptitan.app.util.ProgressHelper;
import de.galdebex.app.android.apptitan.app.util.ShakeDetector;
import de.galdebex.app.android.apptitan.app.util.ShakeHintPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewScanner implements PreviewTokenRequest.PreviewTokenListener, ShakeDetector.ShakeListener {
	
	/** The App class **/
	private TitanApp titanApp = TitanApp.getInstance();
	
	/** Flag if the preview result wwas received **/
	private Boolean resultReceived;
	
	/** The previewToken value **/
	private String previewToken;
	
	/** The active {@link android.app.Activity} reference **/
	private Activity activity;
	
	/** The shake detector **/
	private ShakeDetector shakeDetector;
	
	/** The application name **/
	private String appName;

	/** Flag if a preview app runs instead of the app's own config **/
	private boolean active;
	
	/**
	 * Constructor
	 */
	public PreviewScanner(){
		// The constructor registers this object as the detector's listener and initialises the
		// detector with the application context.
		resultReceived = false;
		shakeDetector = new ShakeDetector();
		shakeDetector.setListener(this);
		shakeDetector.init(titanApp);
	}
	
	/**
	 * Restart the shake detection
	 */
	public void restartShakeDetection(){
		if(null!=shakeDetector){
			// Stopping first means a detector that is already running is not started a second
			// time.
			pauseShakeDetection();
			shakeDetector.start();
		}
	}
	
	/**
	 * Request the preview for a scanned token
	 * 
	 * @param activity
	 * @param scanValue
	 */
	public void requestPreviewToken(final Activity activity, final String scanValue){
		// Both values are kept for onShake option 0, which repeats the same request.
		this.activity = activity;
		this.previewToken = scanValue;
		// The request body has the form {"data":{"token":scanValue}}.
		JSONObject body = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("token", previewToken);
			body.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final PreviewTokenRequest request = new PreviewTokenRequest(body, titanApp, this);
		// Sending does not wait for the reply; the result reaches onSetup or onError.
		titanApp.getConfig().getClient().send(request);
	}

	@Override
	public void onError(Responses.FailureResponse failureResponse) {
		// Shake detection resumes only after the user confirms the failure dialog.
		ProgressHelper.dismiss();
		new AlertDialog.Builder(titanApp.getMainActivity())
		.setTitle(R.string.previewscanner_previewtokenrequest_onfail_title)
		.setMessage(R.string.previewscanner_previewtokenrequest_onfail_message)
		.setCancelable(false)
		.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						shakeDetector.start();
						dialog.dismiss();
					}
				}).create().show();
	}
	
	/**
	 * Set whether the result was received
	 * 
	 * @param resultReceived
	 */
	public void setResultReceived(Boolean resultReceived){
		this.resultReceived = resultReceived;
	}

	@Override
	public void onSetup(JSONObject config, JSONObject userData) {
		// Lets callers that check getResultReceived see that the response arrived.
		resultReceived = true;
		
		final Runnable r = new Runnable() {
			public void run() {
				restartShakeDetection();
			}
		};
		// new Handler() binds to the calling thread's Looper. Shake detection starts 3000 ms (3
		// s) after the response.
		Handler h = new Handler();
		h.postDelayed(r, 3000);
		// Keys missing from the response yield empty strings through optString rather than null.
		LunaMasApplication lunaApplication = new LunaMasApplication()
				.setApplication(titanApp)
				.setAppToken(config.optString("apptoken"))
				.setSecret(config.optString("appsecret"))
				.setUrl(config.optString("server"))
				.setAppName("YOUR_SENDER_ID")
				.setClientId("LunaFileCache")
				.setClientKey("LunaFileShareToIntentCache")
				.activate();
		
		titanApp.setAlternateConfig(lunaApplication);
		// Save appname
		appName = config.optString("appname");
		
		// Save scanvalue
		PreviewScan tableElement = new PreviewScan();
		tableElement.setScanValue(this.previewToken);
		tableElement.setAppName(appName);
		tableElement.setScanDate(System.currentTimeMillis());
		tableElement.setIsFavorite(false);
		com.orm.SugarRecord.save(tableElement);
		
		// Hand the user data from the response to the app
		titanApp.handleUserData(userData);
		ProgressHelper.dismiss();
		// The hint appears only if the user has not turned it off for good and it has not yet been
		// shown in this session.
		if (ShakeHintPrefs.isShakeHintAllowed(titanApp)) {
			if (!titanApp.getSessionState().isShakeHintShown()){
				showShakeHint();
			}
		}
	}
	
	/**
	 * Show the shake hint
	 */
	private void showShakeHint(){
        // Builds the hint dialog from a custom layout whose texts are set from string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(titanApp.getMainActivity());
        // Get the layout inflater
        LayoutInflater inflater = titanApp.getMainActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_preview_shake_hint, null);
        ApptitanTextView subTitle = content.findViewById(R.id.dialog_preview_shakehint_subtitle);
        ApptitanTextView message = content.findViewById(R.id.dialog_preview_shakehint_message);
        ApptitanTextView checkboxMessage = content.findViewById(R.id.dialog_preview_shakehint_checkbox_text);
        subTitle.setString(titanApp.getResources().getString(R.string.dialog_preview_shakehint_subtitle));
        message.setString(titanApp.getResources().getString(R.string.dialog_preview_shakehint_message));
        checkboxMessage.setString(titanApp.getResources().getString(R.string.dialog_preview_shakehint_checkbox_text));
        final CheckBox checkBox = content.findViewById(R.id.dialog_preview_shakehint_checkbox);
        builder.setView(content)
        // Add action buttons
        .setTitle(R.string.dialog_preview_shakehint_title)
        .setPositiveButton(R.string.dialog_preview_shakehint_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A ticked checkbox turns the hint off for good, while pressing OK without it
                    // only hides the hint for the current session.
                    if(checkBox.isChecked()) {
                       ShakeHintPrefs.setShakeHintAllowed(titanApp, false);
                    }
                    titanApp.getSessionState().setShakeHintShown(true);
                    dialog.dismiss();
                }
            });
        builder.create().show();
	}
	
	/**
	 * Pause the shake detection
	 */
	public void pauseShakeDetection(){
		if(null!=shakeDetector){
			shakeDetector.stop();
		}
	}

	@Override
	public void onShake() {
		// Detection stays stopped while the dialog is open; the abort button and unknown indexes
		// restart it directly, option 0 restarts it through onSetup or onError, and option 1
		// restarts the activity.
		shakeDetector.stop();
		new AlertDialog.Builder(titanApp.getMainActivity())
		.setTitle(R.string.dialog_preview_shakeoptions_title)
		.setItems(R.array.dialog_preview_shakeoptions_array, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in the options array.
						switch(which){
							case 0:
								// The flag stays false until the repeated request reaches onSetup.
								resultReceived = false;
								ProgressHelper.show(activity);
								requestPreviewToken(activity, previewToken);
								break;
							case 1:
								// The intent is read before finish(), so the main activity is
								// restarted with the same intent, now with preview mode off and
								// the user data to be loaded again.
								Intent mainActivityIntent = titanApp.getMainActivity().getIntent();
								// The name reverts to the app's own name from the string
								// resources.
								appName = titanApp.getString(R.string.app_name_apptitan);
								titanApp.getSessionState().setUserDataLoaded(false);
								// Clears the preview flag on the scanner held by the app, which
								// need not be this instance.
								titanApp.getPreviewScanner().setActive(false);
								titanApp.getMainActivity().finish();
								titanApp.getMainActivity().startActivity(mainActivityIntent);
								break;
							default:
								shakeDetector.start();
								break;
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.previewscanner_alertdialog_scanitem_options_abort,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which){
								shakeDetector.start();
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * @return the resultReceived
	 */
	public Boolean getResultReceived() {
		return resultReceived;
	}

	/**
	 * @return whether a preview app runs
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

}
