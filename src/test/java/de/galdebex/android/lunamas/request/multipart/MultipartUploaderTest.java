package de.galdebex.android.lunamas.request.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.request.FileRequest;
import de.galdebex.android.lunamas.response.Responses;
import de.galdebex.android.lunamas.util.FileProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MultipartUploaderTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void serverReadsTheEncryptedDataPartAndEveryFileByteForByte() throws Exception {
        LunaMasApplication app = standIn.app();
        // every byte value, and lines that look like the part boundaries
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        for (int i = 0; i < 512; i++) {
            binary.write(i);
        }
        binary.write("\r\n------LunaMAS\r\n--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), binary.toByteArray());
        File scan = File.createTempFile("scan", ".pdf");
        Files.write(scan.toPath(), "%PDF-1.4 Grundriss\n".getBytes(StandardCharsets.UTF_8));

        JSONObject body = new JSONObject(Map.of("id", "b1f0c2a4-5d3e-4f6a-9b8c-7d2e1f0a3c5b", "data",
                Map.of("name", "Jörg Weiß", "request", "Umbau – Antrag", "consent", true)));
        boolean[] success = new boolean[1];
        FileRequest request = new FileRequest() {
            @Override
            public String getUrl() {
                return "/api/v1.0/mobile/appadmin/form/Submit.json";
            }

            @Override
            public JSONObject getBody() {
                return body;
            }

            @Override
            public void onSuccess(Responses.SuccessResponse response) {
                success[0] = response.getJson().optBoolean("success");
            }
        };
        request.getFiles().put("photo", photo);
        request.getFiles().put("plan", scan);
        app.getClient().send(request);
        StandIn.waitFor(() -> success[0]);

        Map<?, ?> submission;
        synchronized (standIn.server) {
            submission = (Map<?, ?>) standIn.server.keptList("form_submissions").get(0);
        }
        assertEquals(Map.of("name", "Jörg Weiß", "request", "Umbau – Antrag", "consent", true), submission.get("values"));
        Map<?, ?> files = (Map<?, ?>) submission.get("files");
        assertArrayEquals(binary.toByteArray(), served(app, files.get("photo")));
        assertArrayEquals(Files.readAllBytes(scan.toPath()), served(app, files.get("plan")));
    }

    private static byte[] served(LunaMasApplication app, Object storedName) throws Exception {
        return new URL(FileProxy.buildUrl(app, (String) storedName)).openStream().readAllBytes();
    }
}
