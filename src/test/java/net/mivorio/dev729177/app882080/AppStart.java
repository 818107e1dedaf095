/*
 * Boots one activity under Robolectric the way the app would: the media player shadow is set up,
 * services are bound, the activity goes through setup(), started services run, and the main looper
 * is pumped for a second. The resulting window is then walked for visible text and drawn into a
 * PNG.
 */
package net.mivorio.dev729177.app882080;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app with Robolectric as its host: HomeActivity, or with -Dscreen=ClassName that screen
 * as the home list starts it. Prints the texts the screen shows and saves it as target/screen.png.
 * Not a test (surefire's default includes skip it):
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Rss94173]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "HomeActivity");
        // The -Dscreen value is appended to the package name, so it must be a simple class name in
        // this package.
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + screen);
        // An unknown name throws ClassNotFoundException and a non-Activity class throws
        // ClassCastException before anything is built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The device's player: every source opens and lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Services are bound before the activity is built and the started ones run only after
        // setup(), the same order the screen tests use.
        ScreenHost.bindServices();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ScreenHost.runStartedServices();
        // Background work (list loaders, thumbnails) gets a second to land, as on a device.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + " shows:");
        printTexts(decor);
        // Bitmap.createBitmap throws on a zero width or height, so the decor must already be laid
        // out by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
