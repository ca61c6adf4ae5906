/*
 * The start: runs the app in Robolectric as Android starts it, the launcher activity of its
 * manifest, with the sample meters of sample-meters.txt around the phone, and saves a picture of
 * the screen as target/main-screen.png.
 */
package meterstub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (InputStream in = Start.class.getResourceAsStream("/sample-meters.txt")) {
            Meters.install(Meters.load(in));
        }
        AndroidHost host = new AndroidHost();
        Activity activity = host.launchApp();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        host.shutdown();
    }
}
