/*
 * Runs the client's send path against the server of the StandIn rule in three cases: a request
 * whose answer must arrive decrypted as JSON, a request the server answers with a failure, and an
 * upload sent after the server has stopped. Each test stores the callback's result in a
 * one-element array, because the anonymous request classes can only write into an effectively
 * final local. It then waits with StandIn.waitFor until that slot is set before asserting.
 */
package de.galdebex.android.lunamas;

import static org.junit.Assert.assertEquals;

import de.galdebex.android.lunamas.request.BaseRequest;
import de.galdebex.android.lunamas.request.FileRequest;
import de.galdebex.android.lunamas.request.PingRequest;
import de.galdebex.android.lunamas.response.Responses;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LunaMasClientTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void configRequestComesBackDecrypted() throws Exception {
        LunaMasApplication app = standIn.app();
        JSONObject[] answer = new JSONObject[1];
        app.getClient().send(new PingRequest(app.getAppContext()) {
            @Override
            public JSONObject getBody() {
                // Overrides the ping body so that it asks for the config module.
                return new JSONObject(Map.of("modules", Map.of("value", "config")));
            }

            @Override
            public void onSuccess(Responses.SuccessResponse success) {
                super.onSuccess(success);
                answer[0] = success.getJson();
            }
        });
        StandIn.waitFor(() -> answer[0] != null);
        // The first tab's parameter must hold the running server's base URL, so the config's URLs
        // are read against the address this run got.
        JSONObject news = answer[0].getJSONObject("config").getJSONArray("tabs").getJSONObject(0);
        assertEquals("News", news.getString("title"));
        assertEquals(standIn.server.getBaseUrl() + "/content/news.json", news.getString("parameter"));
    }

    @Test
    public void failureAnswerReachesOnFailWithItsMessage() {
        String[] message = new String[1];
        standIn.app().getClient().send(new BaseRequest() {
            @Override
            public String getUrl() {
                return "/no/such/endpoint";
            }

            @Override
            public void onFail(Responses.FailureResponse failure) {
                message[0] = failure.getMessage();
            }
        });
        StandIn.waitFor(() -> message[0] != null);
        // The expected text is the server's message for an unknown endpoint, passed through
        // FailureResponse.getMessage.
        assertEquals("unknown endpoint /no/such/endpoint", message[0]);
    }

    @Test
    public void anUploadThatReachesNoServerEndsInOnError() throws Exception {
        LunaMasApplication app = standIn.app();
        // The server is stopped before sending, so the upload can only fail at the network level.
        // onError is expected, not onSuccess.
        standIn.server.stop();
        String[] outcome = new String[1];
        FileRequest upload = new FileRequest() {
            @Override
            public String getUrl() {
                return "/api/v1.0/mobile/appadmin/form/Submit.json";
            }

            @Override
            public void onError(Responses.NetworkFailure failure) {
                outcome[0] = "error";
            }

            @Override
            public void onSuccess(Responses.SuccessResponse success) {
                outcome[0] = "success";
            }
        };
        // A real temporary file is attached under the field name "photo".
        upload.getFiles().put("photo", File.createTempFile("photo", ".jpg"));
        app.getClient().send(upload);
        StandIn.waitFor(() -> outcome[0] != null);
        assertEquals("error", outcome[0]);
    }
}
