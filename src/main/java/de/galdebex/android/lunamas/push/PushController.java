package de.galdebex.android.lunamas.push;

import de.galdebex.android.lunamas.push.model.PushMessage;
import de.galdebex.android.lunamas.push.model.PushResult;

/**
 * Singleton to pass the PushMessage to the implementation of {@link PushHandler}.
 * This Controller is a communicator between the {@link GCMReceiver} and your implementation
 * of {@link PushHandler}
 *
 */
public class PushController {

	public static PushController instance;
	private PushHandler handler;

	private PushController() {
		this.instance = this;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PushController getInstance() {
		if (instance == null) {
			instance = new PushController();
		}
		return instance;
	}

	/**
	 * Returns NOT_REGISTERED's ordinal until a handler is set, otherwise whatever int the handler
	 * returns.
	 */
	public int dispatch(PushMessage pushMessage) {
		if(handler == null)
			return PushResult.NOT_REGISTERED.ordinal();
		return handler.onPushReceived(pushMessage);
	}

	/**
	 * Sets the given {@link PushHandler}
	 * as receiver of dispatched messages. A null handler is ignored.
	 *
	 * @param handler the handler to use
	 */
	public void setHandler(PushHandler handler) {
		// Null is ignored, so once set the handler can be replaced but never cleared.
		if(handler == null) {
			// TODO: Throw exception
			return;
		}
		this.handler = handler;
	}
}
