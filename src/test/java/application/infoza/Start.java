/*
 * Launches Second_main with the launcher's MAIN intent, waits for the splash to hide, then prints
 * the URL and headers that the WebView last loaded to standard output.
 */
package application.infoza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts the app in its host as the launcher does and prints what the WebView loaded (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Second_main activity = Robolectric.buildActivity(Second_main.class, launcher).setup().get();
        // Runs the looper in 100 ms steps until the splash is gone, for at most 50 steps (five
        // seconds of looper time); if the splash never hides, the values are printed anyway.
        for (int tick = 0; tick < 50 && activity.imgLoader.getVisibility() != View.GONE; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ShadowWebView web = shadowOf(activity.webView);
        // Prints null when nothing was loaded.
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("headers: " + web.getLastAdditionalHttpHeaders());
    }
}
