package de.galdebex.android.lunamas.push.model;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the flat map built by PushUtil.parseMessage; "payload" holds JSON text, and "title" and
 * "message" hold plain strings.
 */
public class PushMessage {

	private final Map<String, String> data;

	public PushMessage(Map<String, String> data) {
		this.data = data;
	}

	/**
	 * Returns the message-data as key value map
	 */
	public Map<String, String> getData() {
		return data;
	}

	/**
	 * Returns the payload as json object or null if payload is not set or not valid json
	 * @return JSONObject
	 */
	public JSONObject getPayload() {
		if(!hasPayload())
			return null;
		try {
			// The payload is parsed again on every call; isSilent and isHeartbeat each parse it
			// separately.
			return new JSONObject(data.get("payload"));
		} catch (JSONException e) {
			// payload is not valid json object
		}
		// let's try to parse payload as JSONArray
		try {
			JSONArray json = new JSONArray(data.get("payload"));
			// A top-level array is wrapped under the key "array", e.g. "[1,2]" becomes
			// {"array":[1,2]}.
			JSONObject payload = new JSONObject();
			payload.put("array", json);
			return payload;
		} catch (JSONException e) {
			// payload is neither JSONObject nor JSONArray, return null
		}
		return null;
	}

	/**
	 * Return if payload is set for the push or not
	 *
	 * @return boolean: if payload is present
	 */
	public boolean hasPayload() {
		return data.containsKey("payload");
	}

	/**
	 * Return if push is explizit set as silent push or not
	 * @return true if the payload marks the push as silent
	 */
	public boolean isSilent() {
		JSONObject payload = getPayload();
		// True only when the key exists and its value is boolean true or the string "true"; any
		// other value counts as false.
		return (payload == null)
				? false
				: (payload.has("is_silent") && payload.optBoolean("is_silent", false));
	}

	/**
	 * Return if push is set as heartbeat or not
	 * @return true if the payload marks the push as heartbeat
	 */
	public boolean isHeartbeat() {
		JSONObject payload = getPayload();
		return (payload == null)
				? false
				: (payload.has("heartbeat") && payload.optBoolean("heartbeat", false));
	}

	/**
	 * Returns the titlestring that can be used to display with standard notifications.
	 *
	 * @return optional string for display (could be null)
	 */
	public String getTitle() {
		return data.containsKey("title") ? data.get("title") : null;
	}

	/**
	 * Returns the message-string that can be used to display with standard notifications.
	 *
	 * @return optional string for display (could be null)
	 */
	public String getMessage() {
		return data.containsKey("message") ? data.get("message") : null;
	}
}
