/*
 * The host's part of the README's start command, standing in for the device and its launcher: it
 * starts the stand-in back end, starts MainActivity in Robolectric as the launcher would, lets the
 * main looper run until the tab bar is shown and the tabs have loaded, then prints the texts on the
 * screen and writes a screenshot to target/start.png.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brideno.core.LVATabUtilities;
import com.brideno.masterproject.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        show(launch());
    }

    /** Prints the texts on the app's screen and writes the screenshot, then stops the back end. */
    static void show(Activity app) throws Exception {
        try {
            View screen = app.getWindow().getDecorView();
            run(2000);
            for (String text : texts(screen)) {
                System.out.println(text);
            }
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            BackEnd.stop();
        }
    }

    /** Starts the stand-in back end and MainActivity as the launcher does; runs until the tabs are shown. */
    public static MainActivity launch() throws InterruptedException {
        BackEnd.start();
        // The app's statics outlive a test; a start has no pager yet.
        LVATabUtilities.viewPager = null;
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && LVATabUtilities.viewPager == null; i++) {
            run(100);
        }
        run(1000);
        return app;
    }

    /**
     * Lets the main looper run for about this many milliseconds, as the device would, drawing each
     * window after each step as its screen does: what moves while it is drawn (a pager turning to
     * a page) moves only then.
     */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View window = WindowManagerGlobal.getInstance().getRootView(name);
                if (window.getWidth() > 0 && window.getHeight() > 0) {
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            Thread.sleep(50);
        }
    }

    /** The texts a person sees under this view, in layout order: shown and inside the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
