package de.galdebex.android.lunamas.push;

import de.galdebex.android.lunamas.push.model.PushMessage;

/**
 * Implemented by the app to receive the messages that {@link PushController} dispatches.
 */
public interface PushHandler {

	/**
	 * @return the ordinal of a {@link de.galdebex.android.lunamas.push.model.PushResult}
	 */
	int onPushReceived(PushMessage pushMessage);
}
