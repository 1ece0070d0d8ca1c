/*
 * Converts Volley network responses into JsonResponse results. A text/plain body becomes a
 * synthetic success, a body flagged as encrypted is decrypted with the client secret, and any
 * other body is read as JSON in the charset from the headers. Parse problems come back as
 * ParseError results instead of exceptions.
 */
package de.galdebex.android.lunamas.util;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.response.JsonResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
  /**
   * One shared lock means only one response is parsed at a time across all threads, which also
   * limits how many large bodies are held in memory together.
   */
  private static final Object LOCK = new Object();

  public static Response<JsonResponse> parse(LunaMasApplication config, NetworkResponse aResponse) {
    synchronized (LOCK) {
      try {
        return parseResponse(config, aResponse);
      } catch (OutOfMemoryError e) {
        Log.e("ParserUtil", String.format("Caught OOM for %d byte response, url=%s",
            aResponse.data == null ? 0 : aResponse.data.length, config.getBaseUrl()));
        return Response.error(new ParseError(e));
      }
    }
  }

  private static Response<JsonResponse> parseResponse(LunaMasApplication config, NetworkResponse networkResponse) {
    try {
      // Checked first, so a text/plain body is never decrypted or parsed as JSON, even with the
      // crypt header set.
      boolean isPlainTextResponse = networkResponse.headers.containsKey("Content-Type")
          && networkResponse.headers.get("Content-Type").contains("text/plain");
      if (isPlainTextResponse) {
        JSONObject successResponse = new JSONObject();
        // The raw bytes travel next to a synthetic {"success":true}, so LunaResponseListener
        // treats every plain-text reply as a success.
        successResponse.putOpt("success", true);
        return Response.success(new JsonResponse(successResponse, networkResponse.data) ,
            HttpHeaderParser.parseCacheHeaders(networkResponse));
      }

      // encrypted response
      final String HEADER_CRYPT_NAME = "x-lunamas-crypt";
      final String SECRET_HEADER_VALUE = "1";
      // Only the exact value "1" marks an encrypted body. It is decrypted with the client secret
      // and read as UTF-8; a body that does not decrypt is a ParseError.
      if (networkResponse.headers.containsKey(HEADER_CRYPT_NAME) &&
          networkResponse.headers.get(HEADER_CRYPT_NAME).equals(SECRET_HEADER_VALUE)) {
        // decrypt returns null on any failure (wrong secret, short body, bad padding), and this
        // check maps all of those to a ParseError.
        byte[] plainData = CryptUtil.decrypt(config.getSecret(), networkResponse.data);
        if (plainData == null) {
          return Response.error(new ParseError(networkResponse));
        }
        String plainText = new String(plainData, "UTF-8");
        // Decrypted text that is not a JSON object throws JSONException, which also ends as a
        // ParseError.
        return Response.success(new JsonResponse(
            new JSONObject(plainText))
            , HttpHeaderParser.parseCacheHeaders(networkResponse));
      }

      // plain JSON response
      String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));

      return Response.success(new JsonResponse(
          new JSONObject(jsonString)),
          HttpHeaderParser.parseCacheHeaders(networkResponse));
    } catch (UnsupportedEncodingException e) {
      Log.e("ParserUtil", "Error: " + e);
      return Response.error(new ParseError(e));
    } catch (JSONException je) {
      Log.e("ParserUtil", "Error: " + je);
      return Response.error(new ParseError(je));
    }
  }
}
