/*
 * Turns Volley callbacks into calls on one BaseRequest: a parsed JsonResponse goes through
 * handleResponse to onSuccess or onFail, and a VolleyError goes to onError. Each listener serves
 * the one request given at construction and logs each outcome with that request's URL. Error
 * callbacks always receive a small synthetic JSON object rather than the server body.
 */
package de.galdebex.android.lunamas.response;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.galdebex.android.lunamas.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LunaResponseListener implements Response.ErrorListener,
    Response.Listener {
  private BaseRequest request;

  public LunaResponseListener(BaseRequest aRequest) {
    request = aRequest;
  }

  /**
   * Order of checks: null gives a failure with an empty JSON object; a body without a "success"
   * key counts as success; "success" true is success; any other value, e.g. {"success":false}, is
   * a failure.
   */
  public void handleResponse(JsonResponse anRespJSon) {
    if (anRespJSon == null) {
      Log.d(
          "LunaMASResponseListener",
          "fail response on " + request.getUrl() + ", responseJSON is null");
      request.onFail(new Responses.FailureResponse(
          new JsonResponse(new JSONObject())));
    } else if (!anRespJSon.getJson().has("success")) {
      Log.d("LunaMASResponseListener", "response without success" + request.getUrl());
      request.onSuccess(new Responses.SuccessResponse(anRespJSon));
    } else if (anRespJSon.getJson().has("success")
        && anRespJSon.getJson().optBoolean("success", false)) {
      Log.d("LunaMASResponseListener", "success response on " + request.getUrl());
      request.onSuccess(new Responses.SuccessResponse(anRespJSon));
    } else {
      Log.d("LunaMASResponseListener", "fail response on " + request.getUrl());
      request.onFail(new Responses.FailureResponse(anRespJSon));
    }
  }

  @Override
public void onErrorResponse(VolleyError aVolleyError) {
    NetworkResponse networkResponse = aVolleyError.networkResponse;
    // Built for every error so that onError always gets the same shape: {"success":false} plus
    // "statusCode" when the server answered.
    final JSONObject localJson = new JSONObject();
    try {
      localJson.put("success", false);
      // A null networkResponse means no HTTP response arrived, so there is no status code or body,
      // and the method returns early.
      if (networkResponse == null) {
        Log.d("LunaMASResponseListener", "no server response on route " + request.getUrl());
        request.onError(new Responses.NetworkFailure(new JsonResponse(
            localJson)));
        return;
      }
      localJson.put("statusCode", networkResponse.statusCode);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    try {
      // The error body is decoded only to log it; the callback still gets localJson, not the
      // server's JSON.
      String responseString = new String(networkResponse.data,
          HttpHeaderParser.parseCharset(networkResponse.headers));
      Log.d("LunaMASResponseListener",
          String.format("server error on %s with %s", request.getUrl(), responseString));
    } catch (UnsupportedEncodingException e) {
      Log.e("LunaMASResponseListener",
          "UnsupportedEncodingException on " + request.getUrl());
      e.printStackTrace();
    }
    request.onError(new Responses.NetworkFailure(
        new JsonResponse(localJson)));
  }

  @Override
public void onResponse(Object aResponse) {
    // The cast relies on the request delivering JsonResponse objects; any other type throws
    // ClassCastException.
    JsonResponse anRespJSon = (JsonResponse) aResponse;
    handleResponse(anRespJSon);
  }
}
