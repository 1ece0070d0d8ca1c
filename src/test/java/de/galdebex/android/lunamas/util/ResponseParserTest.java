/*
 * Feeds hand-built Volley NetworkResponses to ResponseParser.parse and checks the JsonResponse or
 * error it returns for plain text, encrypted, JSON and broken bodies. The parse helper sets
 * Content-Type and, when given, the x-lunamas-crypt header. It gives the parser an application
 * whose secret matches the one the test encrypts with.
 */
package de.galdebex.android.lunamas.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.response.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void readsPlainTextEncryptedAndPlainJsonAnswers() throws Exception {
        // A plain text answer is wrapped as success true, and its raw bytes are kept unchanged in
        // the private rawData field, read here by reflection.
        JsonResponse text = parse("text/plain; charset=UTF-8", null, "a;b".getBytes(UTF_8)).result;
        assertTrue(text.getJson().getBoolean("success"));
        assertArrayEquals("a;b".getBytes(UTF_8), (byte[]) ReflectionHelpers.getField(text, "rawData"));

        // With the crypt header set, an octet-stream body is decrypted with the application secret
        // before its JSON is read.
        JsonResponse crypt = parse("application/octet-stream", "1", CryptUtil.encrypt("secret", "{\"n\":\"ä\"}")).result;
        assertEquals("ä", crypt.getJson().getString("n"));

        JsonResponse json = parse("application/json; charset=UTF-8", null, "{\"n\":\"ä\"}".getBytes(UTF_8)).result;
        assertEquals("ä", json.getJson().getString("n"));

        // A JSON content type whose body is not JSON gives an unsuccessful Response rather than a
        // thrown exception.
        assertFalse(parse("application/json", null, "<html>".getBytes(UTF_8)).isSuccess());

        // sealed with another secret, or cut short: a ParseError, not an exception
        assertTrue(parse("application/octet-stream", "1", CryptUtil.encrypt("other", "{}")).error instanceof ParseError);
        assertTrue(parse("application/octet-stream", "1", "{}".getBytes(UTF_8)).error instanceof ParseError);
    }

    private static Response<JsonResponse> parse(String type, String crypt, byte[] body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", type);
        if (crypt != null) {
            headers.put("x-lunamas-crypt", crypt);
        }
        return ResponseParser.parse(new LunaMasApplication().setSecret("secret"), new NetworkResponse(body, headers));
    }
}
