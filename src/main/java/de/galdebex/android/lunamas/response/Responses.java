/*
 * Wraps a JsonResponse in one of three types so request callbacks can tell a success, a
 * server-reported failure and a network failure apart while reading the same JSON through getJson.
 */
package de.galdebex.android.lunamas.response;

import org.json.JSONObject;

public class Responses {
  public static class NetworkFailure extends BaseResponse {
    public NetworkFailure(JsonResponse aResponse) {
      super(aResponse);
    }
  }

  public static class FailureResponse extends BaseResponse {
    public FailureResponse(JsonResponse aResponse) {
      super(aResponse);
    }

    /**
     * "message" wins over "error" when both keys exist; null is returned when neither is present.
     */
    public String getMessage() {
      if (getJson().has("message")) {
        return getJson().optString("message");
      } else if (getJson().has("error")) {
        return getJson().optString("error");
      }
      return null;
    }
  }

  public static class SuccessResponse extends BaseResponse {
    public SuccessResponse(JsonResponse aResponse) {
      super(aResponse);
    }
  }

  private static class BaseResponse {
    protected JsonResponse response;

    public BaseResponse(JsonResponse aResponse) {
      response = aResponse;
    }

    public JSONObject getJson() {
      return response.json;
    }
  }
}
