/*
 * Drives the photo editor under Robolectric the way a user would. It writes a two-colour PNG and
 * starts EditImageActivity through its static start method. It captures the intent that call fires
 * and builds the activity from it, then offers taps, text entry, save and pixel counting. The
 * instance fields are set once by open and read by every instance method, so open must come first
 * and save ends the flow with the activity finishing. The helpers mix idle(), which advances the
 * main looper's test clock, with real sleeps, because background work runs on real threads that
 * the looper clock does not move.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.editimage.activity.EditImageActivity;
import com.xiaopo.flying.sticker.StickerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the photo editor the way a user does, from the picker's hand-over on. */
public class PhotoEditorDriver {
    public ActivityController<EditImageActivity> controller;
    public EditImageActivity activity;
    public ImageEditorFragment editor;
    /**
     * The launch captured from the caller's shadow; open builds the activity from its intent so
     * the editor sees the same extras and request code the caller sent.
     */
    public ShadowActivity.IntentForResult started;

    /** Writes a 40x30 photo: left half leftColor, right half rightColor. */
    public static File writePhoto(File dir, int leftColor, int rightColor) throws Exception {
        // Columns 0 to 19 take leftColor and 20 to 39 take rightColor, so each half is 20x30 = 600
        // pixels, which count() can check against.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                photo.setPixel(x, y, x < 20 ? leftColor : rightColor);
            }
        }
        // The name is fixed, so a second call on the same directory overwrites the earlier photo.
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the two colours reach the editor exactly; the quality argument
            // is ignored for PNG.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the editor as HomeHubFragment.openPhotoEditor does and waits for the photo. */
    public static PhotoEditorDriver open(Activity from, File photo, File outputFolder) {
        PhotoEditorDriver d = new PhotoEditorDriver();
        EditImageActivity.start(from, photo.getPath(), outputFolder.getPath(), true, 1222);
        // Takes the launch off the caller's queue of started activities, so a later call sees only
        // launches made after this one.
        d.started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(1222, d.started.requestCode);
        // setup() runs the activity through create, start, resume and visible, so the views have
        // been laid out before the first click.
        d.controller = Robolectric.buildActivity(EditImageActivity.class, d.started.intent).setup();
        d.activity = d.controller.get();
        // The cast holds only while the editor container holds an ImageEditorFragment; any other
        // fragment there throws ClassCastException here.
        d.editor = (ImageEditorFragment) d.activity.getSupportFragmentManager().findFragmentById(R.id.editor_container);
        waitFor(() -> d.view(R.id.loading_view).getVisibility() == View.GONE);
        // A button press ends the reloads on later layout passes; then any reload in flight lands.
        d.click(R.id.btn_tools_toggle);
        d.click(R.id.btn_tools_toggle);
        // The real sleep lets a background reload finish and post its result, and idle then runs
        // that result on the main looper.
        pause(100);
        idle();
        return d;
    }

    /**
     * Advances the paused main looper by 500 ms of test time and runs every task due in that
     * window, including delayed ones.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls for up to 500 rounds of 500 ms looper time plus 10 ms real time each, so a condition
     * that never holds fails after about 5 s of real sleep. The final assert checks the condition
     * once more, so a condition met on the last round still passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            pause(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Real time for the background tasks (SystemClock.sleep only moves the test clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed and leaving the wait
            // short.
            throw new AssertionError(e);
        }
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    /** Taps a button, which must be on screen with a width, as a user can only tap those. */
    public void click(int id) {
        // A width above zero means a layout pass has run, so views that are hidden or not yet laid
        // out fail here instead of being clicked.
        assertTrue(view(id).isShown() && view(id).getWidth() > 0);
        view(id).performClick();
        idle();
    }

    public Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
    }

    /**
     * Looks only in the editor's child fragment manager, so panels added to the activity's own
     * manager are not found.
     */
    public Fragment panel(int containerId) {
        return editor.getChildFragmentManager().findFragmentById(containerId);
    }

    /** Clicks the index-th view of a row of buttons inside a fragment. */
    public static void clickIn(Fragment fragment, int rowId, int index) {
        ((ViewGroup) fragment.getView().findViewById(rowId)).getChildAt(index).performClick();
        // Unlike click, this does not check that the child is shown or has a width; the idle runs
        // whatever the click posted.
        idle();
    }

    public Bitmap shown() {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) view(R.id.image_view)).getDrawable()).getBitmap();
    }

    public StickerView stickers() {
        return (StickerView) view(R.id.sticker_view);
    }

    /** Types text into the open text dialog and presses OK. */
    public static void answerTextDialog(String text) {
        // Takes whichever dialog was shown last, so the text dialog must be the most recent one,
        // and it must be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void addText(String text) {
        click(R.id.btn_add_text);
        answerTextDialog(text);
    }

    /** A tap on the sticker view at (x, y). */
    public void tap(float x, float y) {
        // Both events share one down time and the up comes 50 ms later, which keeps the gesture a
        // short tap. The coordinates are in the sticker view's own space because the events go
        // straight to it.
        long now = SystemClock.uptimeMillis();
        stickers().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        stickers().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Saves, waits for the editor to finish with 412 and returns the saved image. */
    public Bitmap save() {
        click(R.id.btn_save);
        // Saving finishes the activity from background work, so the wait polls until finish has
        // been called before the result is read.
        waitFor(activity::isFinishing);
        assertEquals(412, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("image_output_path");
        try (FileInputStream in = new FileInputStream(path)) {
            // The file at the returned path is decoded as written; decodeStream returns null when
            // the file is not a decodable image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Counts the pixels of an image close to a colour (JPEG tolerance). */
    public static int count(Bitmap image, int color) {
        // Each of red, green and blue must be within 59 of the target and alpha is ignored. For
        // pure red, a pixel (200, 40, 30) counts because 55, 40 and 30 are all below 60, while
        // (190, 0, 0) does not because 65 is not.
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }
}
