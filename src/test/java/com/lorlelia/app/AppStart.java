package com.lorlelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lorlelia.app.interfaces.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app on Robolectric against the web API stand-in, from the launcher
 * activity through each screen it opens, and prints the screen it settles on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next;
        long settle = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < settle) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
                continue;
            }
            if (next.getComponent() == null) break;
            screen = AppHost.launch(next);
            settle = System.currentTimeMillis() + 5000;
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println(AppHost.visibleTexts(screen.getWindow().getDecorView()));
        AppHost.stop();
    }
}
