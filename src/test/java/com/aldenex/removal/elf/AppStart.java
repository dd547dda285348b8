/*
 * Drives app start-up under Robolectric with native graphics, so views draw real pixels. It starts
 * ConfigServer first and stops it in finally. It opens the launcher activity, taps agree in the
 * latest dialog, and then repeatedly opens whichever activity the current screen starts until it
 * reaches MainActivity. Finally it prints the tab titles and saves a PNG of the main screen.
 */
package com.aldenex.removal.elf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import configserver.ConfigServer;

/**
 * The app's start, with Robolectric as its host (not a test of the suite: run it with
 * `mvn test -Dtest=AppStart`). It starts the config-server stand-in, launches the launcher activity
 * the manifest declares, agrees in the privacy dialog, follows each screen the app opens until
 * MainActivity, prints them and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before any screen opens so start-up requests have something to reach.
        ConfigServer server = ConfigServer.start(18765);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = open(launch);
            // Expects the first screen to have shown a dialog containing tv_agree.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
            while (!(screen instanceof MainActivity)) {
                Intent next = null;
                // Polls for up to 20 s of real time. Each pass advances the main looper by 100 ms
                // and sleeps 20 ms so background threads can progress. getNextStartedActivity also
                // removes the intent it returns.
                for (long end = System.currentTimeMillis() + 20_000; next == null && System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                    next = shadowOf(screen).getNextStartedActivity();
                }
                // Fails fast, naming the screen that never moved on.
                if (next == null) throw new IllegalStateException(screen.getClass().getSimpleName() + " opened no screen");
                screen = open(next);
            }
            // Lets MainActivity finish its posted work before the tabs are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < ((MainActivity) screen).tabSegment.getTabCount(); i++) {
                System.out.println("start: tab " + ((MainActivity) screen).tabSegment.getTab(i).getText());
            }
            View root = screen.getWindow().getDecorView();
            // Uses the decor view's laid-out size.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Writing needs an existing target directory.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: wrote target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * The intent must name an explicit component. setup runs create, start and resume.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("start: reached " + type.getSimpleName());
        return activity;
    }
}
