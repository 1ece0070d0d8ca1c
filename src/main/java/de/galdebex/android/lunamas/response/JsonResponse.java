package de.galdebex.android.lunamas.response;

import org.json.JSONObject;

/**
 * A parsed server answer: its JSON object and, for a text/plain answer, the raw bytes.
 */
public class JsonResponse {
  JSONObject json;
  private byte[] rawData;

  public JsonResponse(JSONObject json) {
    this(json, null);
  }

  public JsonResponse(JSONObject json, byte[] rawData) {
    this.json = json;
    this.rawData = rawData;
  }

  public JSONObject getJson() {
    return json;
  }
}
