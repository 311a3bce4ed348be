/*
 * Launches the splash screen under Robolectric with native graphics and follows it to the guide
 * screen. It prints the local server's port and every visible text, then draws the window into a
 * bitmap and writes it to target/start.png.
 */
package net.torvonia.app.xstapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.torvonia.app.xstapp.activity.GuiderActivity;
import net.torvonia.app.xstapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the backend stand-in, launches the manifest's launcher
 * activity under Robolectric, prints what the screen shows and writes target/start.png.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = follow(splash, GuiderActivity.class);
        // A condition that is already true makes waitFor idle the main looper for one 50 ms step
        // and return, so work the new screen posted at start runs before its text is read.
        waitFor(() -> true);
        System.out.println("backend stand-in: http://127.0.0.1:" + server().port());
        System.out.println("screen " + screen.getClass().getSimpleName() + " shows:\n" + screenText(screen));

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and PNG output is lossless whatever the
        // quality argument.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
