/*
 * Checks URLs built by FileProxy.buildUrl against the server of the StandIn rule. The plain URL
 * and the w320 variant both load with status 200, while the same URL with its last character
 * changed gets 403.
 */
package de.galdebex.android.lunamas.util;

import static org.junit.Assert.assertEquals;

import de.galdebex.android.lunamas.LunaMasApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FileProxyTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void serverAcceptsTheBuiltUrlsAndRefusesATamperedToken() throws Exception {
        LunaMasApplication app = standIn.app();
        String url = FileProxy.buildUrl(app, "sample.png");
        assertEquals(200, status(url));
        assertEquals(200, status(FileProxy.buildUrl(app, "sample.png", "w320")));
        // Swaps the last character for a different one: 0 becomes 1 and anything else becomes 0,
        // so the URL differs in exactly one place.
        assertEquals(403, status(url.substring(0, url.length() - 1) + (url.endsWith("0") ? "1" : "0")));
    }

    private static int status(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For status 400 and above, HttpURLConnection.getInputStream throws, so the body is read
        // from getErrorStream instead.
        int status = connection.getResponseCode();
        // read to the end, so the server is done before the test stops it
        IOUtils.toByteArray(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        return status;
    }
}
