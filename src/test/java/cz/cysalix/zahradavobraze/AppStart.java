/*
 * Captures a picture of the app's screen from a single Robolectric test. Without the photo
 * property, the start screen is drawn as is. With it, the picker is reached by position: the
 * root's first child is the row, and the row's first child is the button. This relies on the order
 * in which MainActivity adds them. The pending looper work is run before the decor view is drawn,
 * so the picture shows the state after the result.
 */
package cz.cysalix.zahradavobraze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: mvn -B test -Dtest=AppStart [-Dphoto=garden.jpg]. Starts MainActivity under
 * Robolectric, answers its photo picker with the given file and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the view tree exists
        // before it is searched.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String photo = System.getProperty("photo");
        if (photo != null && !photo.isEmpty()) {
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                    .getChildAt(0);
            ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Uri.fromFile gives a file URI, which the activity's openInputStream reads straight
            // from disk.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(photo).getAbsoluteFile())));
        }
        // Runs the main-thread work posted while the result was handled, before anything is drawn.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // Sized from the decor view, so the picture covers the whole window, the row included.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value has no effect on lossless PNG.
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }
}
