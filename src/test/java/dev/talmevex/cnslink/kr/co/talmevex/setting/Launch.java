/*
 * Starts the app the way the launcher would, using Robolectric, and renders its window to a PNG
 * file. start() asks the package manager for the launch intent, loads the activity class that
 * intent names and drives it to resumed. The self-check tests reuse start(), so every test begins
 * from the same entry point. run() lets the main looper settle before it measures and draws the
 * decor view.
 */
package dev.talmevex.cnslink.kr.co.talmevex.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does what Android does for this app (its launcher entry, brought to
 * resumed) with Robolectric as the host, and saves a picture of the window to target/screen.png.
 * Run it with {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Creates the activity that the package manager names for this app's launcher and resumes it. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher entry, and the next line then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded from the intent's component, so the started activity follows the
        // manifest rather than a name written here.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launch).setup();
    }

    @Test
    public void run() throws Exception {
        View window = start().get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        // createBitmap rejects a zero width or height, so the window must already be laid out once
        // the looper has idled.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
