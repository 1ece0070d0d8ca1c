package de.galdebex.app.android.apptitan.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.galdebex.app.android.apptitan.app.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;
import testsupport.AppRun;

/**
 * The start (README): the server stand-in with its data folder, then the app under Robolectric,
 * optionally a top-level module opened by its title (-Dtab=...), and the screen as target/start/screen.png and
 * its visible text as target/start/screen.txt. Run only when named: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void run() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        StandInServer server = new StandInServer(new File("stubs/server/data"), new File(out, "server-state"));
        server.start(0);
        try {
            MainActivity activity = AppRun.start(server);
            String tab = System.getProperty("tab", "");
            if (!tab.isEmpty()) {
                AppRun.open(activity, tab);
            }
            AppRun.settle();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            String text = String.join("\n", AppRun.visibleText(screen));
            Files.write(new File(out, "screen.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            System.out.println("Screen written to target/start/screen.png and screen.txt:\n" + text);
        } finally {
            server.stop();
        }
    }
}
