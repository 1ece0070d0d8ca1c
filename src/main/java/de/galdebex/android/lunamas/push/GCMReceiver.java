package de.galdebex.android.lunamas.push;

import android.os.Bundle;
import android.util.Log;

import de.galdebex.android.lunamas.push.model.PushMessage;
import de.galdebex.android.lunamas.push.model.PushResult;
import de.galdebex.android.lunamas.push.util.PushUtil;

/**
 * receives Broadcast from GoogleCloudMessaging and pass it to an implementation of {@link PushHandler} via
 * {@link PushController}
 *
 */
public class GCMReceiver extends com.google.android.gms.gcm.GcmListenerService {


	@Override
	public void onMessageReceived(String from, Bundle extras) {
		// Both branches are empty, so topic and direct messages are handled the same way.
		if (from.startsWith("/topics/")) {
			// message received from some topic.
		} else {
			// normal upstream message received.
		}
		// parseMessage returns null only when extras is null, and that null is passed on to
		// dispatch unchanged.
		PushMessage pushMessage = PushUtil.parseMessage(extras);
		int dispatchResult = PushController.getInstance().dispatch(pushMessage);
		String logInformation;
		// dispatch returns an int, so it is matched against PushResult ordinals; reordering the
		// enum constants changes which branch is taken here.
		if(dispatchResult == PushResult.ABORT.ordinal()) {
			logInformation = "Message is aborted";
		} else if(dispatchResult == PushResult.NOT_REGISTERED.ordinal()) {
			logInformation = "Device is not registered for push";
		} else {
			logInformation = "Received: " + extras.toString();
		}
		Log.d("GCMReceiver",  logInformation);
	}
}
