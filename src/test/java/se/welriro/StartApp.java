/*
 * Starts the app as on a device, for looking at it rather than checking it. A NewspaperServer
 * serving the stubs JSON file becomes the http proxy, and NewspaperActivity is created and left to
 * run for a second of main-looper time. The window is then laid out at 1080 by 1920, the title and
 * every visible text are printed, and the drawn window is saved as a PNG. The server is stopped in
 * finally, so a failure on the way does not leave it running. Native graphics mode makes the
 * drawing produce real pixels.
 */
package se.welriro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import newspaperserver.NewspaperServer;

/**
 * Starts the app as its host would: NewspaperActivity under Robolectric, with the newspaper server
 * stand-in from stubs/ taking the app's http requests. Prints the texts the screen shows and
 * writes target/screenshot.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the test expects to run from the
        // project root, as mvn does.
        NewspaperServer server = new NewspaperServer(0, Paths.get("stubs/newspaperserver/newspapers.json"));
        server.start();
        server.useAsProxy();
        try {
            NewspaperActivity activity = Robolectric.buildActivity(NewspaperActivity.class).setup().get();
            // The floating country menu opens 400 ms after the start.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            View root = activity.getWindow().getDecorView();
            // EXACTLY gives the window a fixed phone size, whatever its views ask for.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Draws the whole window, dialogs excepted, into the bitmap.
            root.draw(new Canvas(bitmap));
            // try-with-resources closes the file even if compress throws; quality 100 has no
            // effect on lossless PNG.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. An invisible view hides its whole subtree, and empty texts are
     * not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
