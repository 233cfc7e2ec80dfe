/*
 * Runs the example Activity headless and captures what it showed. The run puts AsyncTask work
 * inline, builds the Activity with the path from -Ddocs.file, then advances the main looper in 100
 * ms steps until the Activity sets done or 600 steps pass. Twenty more steps follow before the log
 * is printed and the decor view is drawn into a PNG. The timeout check comes last, so a failed run
 * still leaves its log and screenshot.
 */
package im.zego.zegodocs.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the example Activity under Robolectric, with native graphics, on the document that
 * -Ddocs.file names, waits until it shows, prints its log and saves the screen as
 * target/example.png. Run: mvn test -Dtest=ExampleRun -Ddocs.file=/path/to/file.pdf
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Checked first, so a run without the property fails before any Activity is built.
        String path = System.getProperty("docs.file");
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("name the document: -Ddocs.file=/path/to/file.pdf");
        }
        // Each AsyncTask's background work then runs on the thread that submits it, so it finishes
        // while the looper is being idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Made absolute because the property may be relative to the working directory, which the
        // Activity does not share.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_FILE, new File(path).getAbsolutePath())
                .putExtra(ExampleActivity.EXTRA_H5_PAGES, Integer.getInteger("docs.h5pages", 3));
        // setup() takes the Activity through create and resume, so onCreate starts the init chain
        // here.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // at most a minute of the main looper's time until the document shows
        for (int i = 0; i < 600 && !activity.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Two more seconds of looper time for work posted after the last callback, such as drawing
        // the flipped page, before the screen is captured.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (String line : activity.log) {
            System.out.println(line);
        }
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this needs the decor view to
        // have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/example.png");
        // Creates target when missing, so the write below does not fail on a fresh checkout.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved as " + out.getPath());
        // Thrown only after the PNG is written, so the screen of a timed-out run can still be
        // inspected.
        if (!activity.done) {
            throw new AssertionError("the document did not show within a minute");
        }
    }
}
