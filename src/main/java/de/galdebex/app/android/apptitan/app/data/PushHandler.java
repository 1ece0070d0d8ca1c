package de.galdebex.app.android.apptitan.app.data;

import android.util.Log;

import de.galdebex.android.lunamas.push.PushController;
import de.galdebex.android.lunamas.push.PushManager;
import de.galdebex.android.lunamas.push.model.PushMessage;
import de.galdebex.android.lunamas.push.model.PushResult;
import de.galdebex.app.android.apptitan.app.TitanApp;

import org.json.JSONObject;

/**
 * Turns push messages from the Luna Mas SDK into local notifications.
 */
public class PushHandler {
	
	private TitanApp titanApp;

	/**
	 * Constructor
	 * 
	 * @param app
	 */
	public PushHandler(final TitanApp app) {
		titanApp = app;
	}

	/**
	 * Register the push handler at the Luna Mas SDK
	 */
	public void register() {
		PushController.getInstance().setHandler(new de.galdebex.android.lunamas.push.PushHandler() {
			@Override
			public int onPushReceived(PushMessage pushMessage) {
				Log.d("PushHandler", "Got push with pushMessage: " + pushMessage.getData().toString());
				
				boolean isSilent = pushMessage.isSilent();
				boolean isHeartbeat = pushMessage.isHeartbeat();
				String title = pushMessage.getTitle();
                String message = pushMessage.getMessage();

                JSONObject pushPayload = pushMessage.getPayload();
                String uuid = null;
                String fileUuid = null;
                String updateTag = "";

                if(pushPayload != null) {
                    // A missing "uuid" or "item" stays null. updateTag defaults to "", so the
                    // equals check below also works for pushes without a payload.
                    uuid = pushPayload.optString("uuid", null);
                    fileUuid = pushPayload.optString("item", null);
                    updateTag = pushPayload.optString("update","");
                }

				// Heartbeats never produce a notification.
				if (isHeartbeat) {
					return PushResult.ABORT.ordinal();
				}

                // Only silent pushes whose update tag is "settings" are suppressed. Every
                // non-silent push is shown.
                if (!isSilent || !updateTag.equals("settings")) {
			      	NotificationHelper.showNotification(title, message, uuid, fileUuid);
			      	return PushResult.CONTINUE.ordinal();
                }

				return PushResult.ABORT.ordinal();
			}
		});
	}

	/**
	 * Add a tag to the Luna Mas SDK
	 * 
	 * @param tag the tag to add
	 */
	public void addTag(String tag) {
        // A null tag is ignored.
        if (tag != null) {
            Log.w("PushHandler", "Will add tag " + tag);
            PushManager.addTag(titanApp.getConfig(), tag);
        }
    }

	/**
	 * Remove a tag from the Luna Mas SDK
	 *
	 * @param tag the tag to remove
	 */
	public void removeTag(String tag) {
		// A null tag is ignored.
		if (tag != null) {
			Log.w("PushHandler", "Will remove tag " + tag);
			PushManager.removeTag(titanApp.getConfig(), tag);
		}
	}
}
