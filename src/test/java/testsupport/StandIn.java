package testsupport;

import static org.junit.Assert.fail;

import android.provider.Settings;

import de.galdebex.android.lunamas.LunaMasApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** The server stand-in on a free loopback port for one test, and a client pointed at it. */
public class StandIn extends ExternalResource {

    public StandInServer server;
    private File state;

    @Override
    protected void before() throws Exception {
        state = Files.createTempDirectory("standin-state").toFile();
        server = new StandInServer(new File("stubs/server/data"), state);
        server.start(0);
    }

    /**
     * Restarts the server on a copy of its data folder in which one file has the given content.
     */
    public StandInServer restartWith(String file, String content) throws Exception {
        server.stop();
        File data = new File(state, "data");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        FileUtils.writeStringToFile(new File(data, file), content, "UTF-8");
        server = new StandInServer(data, state);
        server.start(0);
        return server;
    }

    /** A copy, taken under the server's lock, of the map it keeps under name. */
    public Map<String, Object> keptMap(String name) {
        synchronized (server) {
            return new LinkedHashMap<>(server.keptMap(name));
        }
    }

    /** A copy, taken under the server's lock, of the list it keeps under name. */
    public List<Object> keptList(String name) {
        synchronized (server) {
            return new ArrayList<>(server.keptList(name));
        }
    }

    @Override
    protected void after() {
        server.stop();
        FileUtils.deleteQuietly(state);
    }

    /**
     * A client configuration pointed at the server, activated as the shared instance. The device
     * gets the ANDROID_ID every device has and Robolectric leaves unset.
     */
    public LunaMasApplication app() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return new LunaMasApplication().setApplication(RuntimeEnvironment.getApplication())
                .setUrl(server.getBaseUrl()).setAppToken(server.getAppToken()).setSecret(server.getSecret())
                .setClientId("LunaFileCache").setClientKey("LunaFileShareToIntentCache")
                .setAppName("sender-id").activate();
    }

    /**
     * Runs the main looper, where Volley and AsyncTask deliver, until the condition holds; fails
     * after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
