/*
 * Robolectric test that walks the app's start-up chain: it asks the package manager for the launch
 * intent, builds the activity that intent names, saves a PNG of its window, then follows the next
 * activity that one started. The walk stops once an intent is missing or names no activity of this
 * package. The test then checks that the chain began at SettingActivity and ended at
 * Set_passwordActivity.
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would: the manifest's launcher activity, then each screen of the app
 * that it opens in turn. Every screen is saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void firstLaunchOpensPinSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> opened = new ArrayList<>();
        // The walk ends at an intent that is null, has no explicit component or points to another
        // package, so handing off to an outside app stops it rather than making Class.forName
        // fail.
        while (intent != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so any
            // startActivity call made in those steps is recorded before getNextStartedActivity
            // reads it below.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            opened.add(screen.getSimpleName());
            // The 1-based position prefixes the name, e.g. 1-SettingActivity then
            // 2-Set_passwordActivity, so the PNGs sort in the order the screens opened.
            save(activity, opened.size() + "-" + screen.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("Set_passwordActivity", opened.get(opened.size() - 1));
        assertEquals("SettingActivity", opened.get(0));
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, which a decor view not yet laid
        // out would give, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored; mkdirs gives false when the folder already exists, and a folder
        // that truly can't be made shows up as a failure of the stream below.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
