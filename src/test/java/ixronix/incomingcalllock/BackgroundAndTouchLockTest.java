/*
 * Robolectric tests of two screens. The first is the lock background chooser, which lists eight
 * gradients followed by JPEG files in a hidden folder on external storage and records the pick in
 * the "back" preferences. The second is LockScreenService, whose window overlays are read back
 * through the window manager shadow. Each test starts with storage mounted and the folder path
 * derived from the app name. Helpers write small JPEGs, locate a grid tile by position and check
 * the tile's placeholder, which marks the current choice.
 */
package ixronix.incomingcalllock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAndTouchLockTest {

    private Application app;
    private File folder;

    @Before
    public void phoneWithStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder name is a dot, the app name and "_backgrounds", under the external storage
        // root.
        folder = new File(Environment.getExternalStorageDirectory(), "." + app.getString(R.string.app_name) + "_backgrounds");
    }

    private static void jpg(File file) throws Exception {
        // Creates the folder first so FileOutputStream can open the file; the 30 by 500 bitmap is
        // written as a real JPEG at quality 90.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A finger on the tile for the given time: a tap, or a long press past the timeout. */
    private static void press(GridView grid, int position, long millis) {
        Ui.idleFor(100);
        // Child views are indexed from the first visible tile, so the position is shifted by
        // getFirstVisiblePosition.
        View tile = grid.getChildAt(position - grid.getFirstVisiblePosition());
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        grid.dispatchTouchEvent(event);
        Ui.idleFor(millis);
        // The same event is sent again as ACTION_UP; whether it counts as a tap or a long press
        // rests on the millis passed between the two dispatches.
        event.setAction(MotionEvent.ACTION_UP);
        grid.dispatchTouchEvent(event);
        event.recycle();
        Ui.idleFor(500);
    }

    private static String chosen() {
        // An unset choice reads as "gradient_1", the default the chooser marks at position 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("back", 0).getString("path", "gradient_1");
    }

    private static boolean marked(GridView grid, int position) {
        Ui.idleFor(100);
        View tile = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // A visible placeholder marks the chosen tile.
        return tile.findViewById(R.id.lyout_placeholder).getVisibility() == View.VISIBLE;
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void gridShowsGradientsAndSavedImagesAndATapChoosesOne() throws Exception {
        File saved = new File(folder, "IMG_1.jpg");
        jpg(saved);
        jpg(new File(folder, "IMG_2.jpg"));
        LockbackchangeActivity activity = Robolectric.buildActivity(LockbackchangeActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // Ten tiles: eight gradients plus the two saved JPEGs.
        assertEquals(10, grid.getAdapter().getCount());
        assertTrue(marked(grid, 0));
        for (int i = 0; i < 10; i++) {
            // The h900dp qualifier gives a screen tall enough for every tile to have a child view,
            // each 160 pixels high.
            assertEquals(160, grid.getChildAt(i).getHeight());
        }
        assertEquals(152, grid.getChildAt(0).findViewById(R.id.lyout_placeholder).getHeight());
        ImageView eighth = grid.getChildAt(7).findViewById(R.id.img);
        assertEquals(R.drawable.gradient_8, shadowOf(eighth.getDrawable()).getCreatedFromResId());

        // Positions map to gradient names one-based: position 2 stores "gradient_3".
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("gradient_3", chosen());
        assertTrue(marked(grid, 2));
        assertFalse(marked(grid, 0));
        grid.performItemClick(grid.getChildAt(8), 8, 8);
        // Position 8, the first past the gradients, stores the absolute path of IMG_1.jpg.
        assertEquals(saved.getAbsolutePath(), chosen());

        // A long click on the chosen image deletes its file. Afterwards a tap at position 8
        // records "gradient_8", and position 5 still maps to "gradient_6".
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(8), 8, 8);
        assertFalse(saved.exists());
        Ui.idleFor(100);
        grid.performItemClick(grid.getChildAt(8), 8, 8);
        assertEquals("gradient_8", chosen());
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        assertEquals("gradient_6", chosen());
    }

    @Test
    public void galleryImageIsCopiedInChosenAndShownThenRemovedByALongPress() throws Exception {
        LockbackchangeActivity activity = Robolectric.buildActivity(LockbackchangeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Without storage permission the first click only requests READ_EXTERNAL_STORAGE. That
        // request is also recorded as a started activity, so it is cleared before the next check.
        activity.findViewById(R.id.floating_gallary).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadow.clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.floating_gallary).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The started intent wraps the gallery pick in EXTRA_INTENT, an ACTION_PICK for any image
        // type.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File photo = new File(app.getFilesDir(), "holiday.jpg");
        jpg(photo);
        MediaStoreStandIn gallery = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(gallery.addImage(photo.getAbsolutePath())));
        File[] copies = folder.listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("IMG_") && copies[0].getName().endsWith(".jpg"));
        // The copy keeps the source's byte count and becomes the choice.
        assertEquals(photo.length(), copies[0].length());
        assertEquals(copies[0].getAbsolutePath(), chosen());
        GridView grid = activity.findViewById(R.id.gridview);
        // Nine tiles: the eight gradients and the new copy, which is marked at position 8.
        assertEquals(9, grid.getAdapter().getCount());
        assertTrue(marked(grid, 8));

        // A 1000 ms hold is a long press: the file goes, the grid falls back to eight tiles and
        // the choice to "gradient_8". A 50 ms hold is a tap.
        press(grid, 8, 1000);
        assertFalse(copies[0].exists());
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("gradient_8", chosen());
        press(grid, 5, 50);
        assertEquals("gradient_6", chosen());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnreadableImageOrNoCardLeavesTheGridOpen() throws Exception {
        // Native graphics decode the real bytes, so this three-byte file fails to decode. It still
        // gets a tile, and building its view must not throw.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "IMG_1.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        GridView grid = Robolectric.buildActivity(LockbackchangeActivity.class).setup().get().findViewById(R.id.gridview);
        assertEquals(9, grid.getAdapter().getCount());
        grid.getAdapter().getView(8, null, grid);

        // With storage unmounted the chooser shows a toast and lists only the eight gradients.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        grid = Robolectric.buildActivity(LockbackchangeActivity.class).setup().get().findViewById(R.id.gridview);
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        assertEquals(8, grid.getAdapter().getCount());
    }

    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The overlays come from the window manager shadow's view list.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Down, up, down, up at 0, 10, 100 and 110 ms after one shared down time, all at (20, 20),
        // which forms a double tap.
        long[] at = {0, 10, 100, 110};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + at[i], actions[i], 20, 20, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void touchLockCoversTheScreenUntilADoubleTap() {
        // Style 1 in the "LOCK WHEN CALL" preferences selects the pic_lock_2 cover checked below.
        app.getSharedPreferences("LOCK WHEN CALL", 0).edit().putInt("PREF_STYLE", 1).commit();
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class,
                new Intent(app, LockScreenService.class).putExtra(LockScreenService.PREF_READLY, true)).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        ImageView cover = overlays().get(0).findViewById(R.id.ivTouch);
        assertEquals(R.mipmap.pic_lock_2, shadowOf(cover.getDrawable()).getCreatedFromResId());

        // A double tap swaps the cover for a single lock button overlay with no ivTouch; clicking
        // that button brings the cover back.
        doubleTap(cover);
        assertEquals(1, overlays().size());
        View lockButton = overlays().get(0);
        assertNull(lockButton.findViewById(R.id.ivTouch));
        lockButton.performClick();
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0).findViewById(R.id.ivTouch) != null);

        // Destroying the service removes its overlay.
        controller.destroy();
        assertTrue(overlays().isEmpty());

        // Without either extra the service adds nothing. With PREF_DEMO, a double tap removes the
        // overlay entirely instead of leaving a button.
        Robolectric.buildService(LockScreenService.class, new Intent(app, LockScreenService.class)).create().startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        Robolectric.buildService(LockScreenService.class,
                new Intent(app, LockScreenService.class).putExtra(LockScreenService.PREF_DEMO, true)).create().startCommand(0, 3);
        doubleTap(overlays().get(0).findViewById(R.id.ivTouch));
        assertTrue(overlays().isEmpty());
    }
}
