/*
 * Builds a multipart/form-data body by hand on an HttpURLConnection. It then wraps the status, the
 * body bytes and the first value of each response header in a Volley NetworkResponse, so that
 * ResponseParser can read the upload's answer. The parts list is held by reference from the
 * constructor and is read once for each send.
 */
package de.galdebex.android.lunamas.request.multipart;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import de.galdebex.android.lunamas.LunaMasApplication;
import de.galdebex.android.lunamas.request.CryptedJsonDataRequest;
import de.galdebex.android.lunamas.response.JsonResponse;
import de.galdebex.android.lunamas.util.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * POSTs the form parts as multipart/form-data: String values as plain fields, File values as
 * file parts with the part's content type.
 */
public class MultipartUploader {

    private static final String LINE_END = "\r\n";

    private List<FormPart> parts;

    public MultipartUploader(List<FormPart> parts) {
        this.parts = parts;
    }

    /**
     * Sends the parts with the app token header and returns the answer's JSON text, decrypted
     * when the server encrypted it.
     */
    public String sendPostRequest(String url, LunaMasApplication settings, String appToken) throws Exception {
        // Example boundary: "----LunaMAS" followed by the 32 hex digits of a random UUID. Because
        // it is random, it is unlikely to appear inside a file's bytes and end a part early.
        String boundary = "----LunaMAS" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // The boundary declared here must match the one written between the parts below.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> header : CryptedJsonDataRequest.buildHeaders(settings).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (FormPart part : parts) {
                // writeBytes keeps only the low byte of each char, so the boundary and header
                // lines go out one byte per char. Only a plain value is encoded as UTF-8.
                out.writeBytes("--" + boundary + LINE_END);
                Object value = part.getValue();
                if (value instanceof File) {
                    File file = (File) value;
                    out.writeBytes("Content-Disposition: form-data; name=\"" + part.getName()
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    out.writeBytes("Content-Type: " + part.getContentType() + LINE_END + LINE_END);
                    // The whole file is read into memory before it is written.
                    out.write(FileUtils.readFileToByteArray(file));
                } else {
                    out.writeBytes("Content-Disposition: form-data; name=\"" + part.getName() + "\"" + LINE_END + LINE_END);
                    // Any value that is not a File is written through String.valueOf, so a null
                    // value is sent as the text "null".
                    out.write(String.valueOf(value).getBytes("UTF-8"));
                }
                // CRLF ends the part's content before the next boundary line.
                out.writeBytes(LINE_END);
            }
            // The trailing "--" after the boundary marks the end of the body.
            out.writeBytes("--" + boundary + "--" + LINE_END);
            out.flush();
            out.close();

            // Reading the response code completes the request.
            int status = connection.getResponseCode();
            // For statuses of 400 and above, the error stream is read instead. It can be null,
            // which the loop condition allows, leaving an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; in != null && (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }

            // A case-insensitive map lets header lookups match any casing the server used. The
            // status line comes under a null key and is skipped, and only the first value of a
            // repeated header is kept.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            Response<JsonResponse> response = ResponseParser.parse(settings,
                    new NetworkResponse(status, body.toByteArray(), headers, false));
            if (!response.isSuccess()) {
                // A failed parse is thrown as the VolleyError.
                throw response.error;
            }
            return response.result.getJson().toString();
        } finally {
            // Runs on success and when an exception is thrown.
            connection.disconnect();
        }
    }
}
