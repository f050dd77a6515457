/*
 * Runs AdvanceEditActivity under Robolectric on a 100×100 PNG of one opaque colour and checks it
 * through its views and its canvasView and editBitmap fields. openEditor runs before every test,
 * writing the photo and building the activity through setup, so each test starts from a freshly
 * opened editor. Strokes are touch events sent to canvasView, and results are read as pixel alpha
 * of editBitmap: below 64 counts as erased, above 192 as kept. Ad behaviour is checked only
 * through the log lines the ads classes write under the tag "Ads".
 */
package dalmerio.developer.cutpasteapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdvanceEditActivityTest {

    /**
     * Fully opaque, so a pixel equal to it proves the area is untouched or painted back exactly.
     */
    static final int PHOTO_COLOR = Color.rgb(200, 40, 40);

    Intent intent;
    AdvanceEditActivity activity;

    /** Writes a PNG of one colour into the app's photo folder. */
    static File writePhoto(String name, int width, int height) throws Exception {
        // Must be the folder SelectPhotoToEdit lists, since SelectPhotoToEditTest opens photos
        // written here through that list.
        File dir = new File(Environment.getExternalStorageDirectory(), "CutPasteApp/CutPhotos");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_COLOR);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoded pixels equal PHOTO_COLOR exactly; the quality value 100
            // is ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Before
    public void openEditor() throws Exception {
        File photo = writePhoto("photo.png", 100, 100);
        // Same extras SelectPhotoToEdit sends; position 0 picks the only entry of the one-element
        // arrays.
        intent = new Intent()
                .putExtra("position", 0)
                .putExtra("filepath", new String[]{photo.getAbsolutePath()})
                .putExtra("filename", new String[]{"photo.png"});
        // setup carries the activity through resume and makes it visible, so layout has run and
        // view sizes are known.
        activity = Robolectric.buildActivity(AdvanceEditActivity.class, intent).setup().get();
    }

    /** A horizontal drag across the whole image at height y. */
    void drag(int y) {
        // One DOWN at x 0, twenty MOVEs in steps of 5, UP at 100: the stroke crosses the whole
        // 100-pixel width, and view coordinates match bitmap pixels because the view is shown at
        // the photo's size.
        touch(MotionEvent.ACTION_DOWN, 0, y);
        for (int x = 5; x <= 100; x += 5) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, 100, y);
    }

    void touch(int action, float x, float y) {
        // Down and event times of 0 are accepted; recycle afterwards returns the event to
        // MotionEvent's pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.canvasView.dispatchTouchEvent(event);
        event.recycle();
    }

    int alpha(int x, int y) {
        return Color.alpha(activity.editBitmap.getPixel(x, y));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsThePhotoAtItsSizeCentred() {
        View main = activity.findViewById(R.id.rl_main);
        assertEquals(100, activity.canvasView.getWidth());
        assertEquals(100, activity.canvasView.getHeight());
        // Centred by integer halving: a main layout 480 wide gives a left of (480 - 100) / 2 =
        // 190.
        assertEquals((main.getWidth() - 100) / 2, activity.canvasView.getLeft());
        assertEquals((main.getHeight() - 100) / 2, activity.canvasView.getTop());
        assertEquals(PHOTO_COLOR, activity.editBitmap.getPixel(50, 50));
    }

    @Test
    public void aFileThatIsNoImageClosesTheEditor() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "CutPasteApp/CutPhotos/broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        // Only the path is replaced; position and filename stay as openEditor set them.
        intent.putExtra("filepath", new String[]{broken.getAbsolutePath()});
        // Android goes no further than onCreate with an activity that finished there.
        assertTrue(Robolectric.buildActivity(AdvanceEditActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void erasesUnderTheBrush() {
        drag(50);
        // A row 45 pixels off the stroke stays fully opaque, so the default brush reaches less
        // than that far.
        assertTrue(alpha(50, 50) < 64);
        assertEquals(255, alpha(50, 5));

        // Switching to the pencil and back shows the eraser mode is restored, not left on the
        // pencil.
        click(R.id.img_pencil);
        click(R.id.img_eraser);
        drag(10);
        assertTrue(alpha(50, 10) < 64);
    }

    @Test
    public void pencilPaintsTheOriginalBack() {
        drag(50);
        click(R.id.img_pencil);
        drag(50);
        // The pencil restores the exact original colour, not merely full opacity.
        assertEquals(PHOTO_COLOR, activity.editBitmap.getPixel(50, 50));
    }

    @Test
    public void brushSizePanelTogglesAndSeekBarSetsTheWidth() {
        View panel = activity.findViewById(R.id.include_brush_size);
        click(R.id.img_brush_size);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.img_brush_size);
        assertEquals(View.GONE, panel.getVisibility());

        drag(50);
        // With the default width a pixel 30 rows off the stroke is kept; after setProgress(80) the
        // same pixel is erased, so the width follows the seek bar.
        assertTrue(alpha(50, 20) > 192);
        ((SeekBar) activity.findViewById(R.id.seekbar_brush_size)).setProgress(80);
        drag(50);
        assertTrue(alpha(50, 20) < 64);
    }

    /** The image after a drag at height y. */
    Bitmap dragAndKeep(int y) {
        drag(y);
        return activity.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void undoAndRedoStepWithinTheKeptStrokes() {
        // A copy, so later strokes cannot change the reference image.
        Bitmap original = activity.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap first = dragAndKeep(20);
        Bitmap second = dragAndKeep(80);
        click(R.id.img_undo);
        assertTrue(activity.editBitmap.sameAs(first));
        click(R.id.img_undo);
        // From second, the first undo reaches first, the second the original, and this third one
        // changes nothing.
        click(R.id.img_undo); // already at the oldest kept snapshot, the original
        assertTrue(activity.editBitmap.sameAs(original));
        click(R.id.img_redo);
        click(R.id.img_redo);
        assertTrue(activity.editBitmap.sameAs(second));
        click(R.id.img_redo); // already at the newest
        assertTrue(activity.editBitmap.sameAs(second));
    }

    @Test
    public void keepsFiveSnapshotsAndDropsRedoAfterANewStroke() {
        Bitmap[] kept = new Bitmap[6];
        // Strokes at y 10, 26, 42, 58, 74 and 90. Five undos from kept[5] end at kept[1]: only
        // kept[1] to kept[5] are held, so four undos reach kept[1] and the fifth changes nothing.
        for (int i = 0; i < 6; i++) { // the first falls out of history
            kept[i] = dragAndKeep(10 + 16 * i);
        }
        for (int i = 0; i < 5; i++) {
            click(R.id.img_undo);
        }
        assertTrue(activity.editBitmap.sameAs(kept[1]));

        // A stroke after undoing discards the newer snapshots, so the following redo leaves the
        // image as it is.
        Bitmap branch = dragAndKeep(50);
        click(R.id.img_redo);
        assertTrue(activity.editBitmap.sameAs(branch));
    }

    @Test
    public void doneSavesAPngAndShowsTheFullScreenAd() throws Exception {
        drag(50);
        click(R.id.img_brush_size);
        click(R.id.img_done);
        assertEquals(View.GONE, activity.findViewById(R.id.include_brush_size).getVisibility());

        // The edit is saved under the input photo's own name and path, replacing the file
        // writePhoto made.
        File saved = new File(Environment.getExternalStorageDirectory(), "CutPasteApp/CutPhotos/photo.png");
        Bitmap png = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // PNG keeps alpha, so erased pixels stay transparent in the saved file.
        assertTrue(Color.alpha(png.getPixel(50, 50)) < 64);
        assertEquals(PHOTO_COLOR, png.getPixel(50, 5));

        // The InterstitialAd class here posts its load callback to the main looper; the shown line
        // is expected only after idle runs that posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adLogged("interstitial ad shown"));
    }

    @Test
    public void backStartsThePhotoList() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(SelectPhotoToEdit.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    boolean adLogged(String message) {
        // startsWith, because the interstitial lines end with the ad unit id.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void bannerAdIsRequestedOnlyWithANetwork() {
        assertTrue(adLogged("banner ad loaded"));

        // Clears the lines logged by openEditor's activity, so only the second activity is judged.
        ShadowLog.clear();
        // No active network info means no connection for the activity built next.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(AdvanceEditActivity.class, intent).setup();
        assertFalse(adLogged("banner ad loaded"));
    }
}
