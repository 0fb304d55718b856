/*
 * Drives the photo editor through PhotoEditorDriver on a small two-coloured photo. Each tool is
 * checked by its effect on pixels of the shown or saved bitmap, on sticker state, or on which
 * panels are visible. Every test opens a fresh editor through open, presses toolbar buttons, picks
 * option cells with clickIn, runs pending work with idle and then asserts. Colours are compared
 * with a tolerance through assertColor, and positions are given as fractions of the bitmap size.
 */
package app.media;

import static app.media.PhotoEditorDriver.answerTextDialog;
import static app.media.PhotoEditorDriver.clickIn;
import static app.media.PhotoEditorDriver.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorFragmentTest {
    /**
     * Each channel is 128, so the brightening and flare checks can tell a rise above the starting
     * value.
     */
    private static final int GREY = 0xFF808080;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PhotoEditorDriver d;

    /**
     * Writes a photo whose left half is left and whose right half is right, as the flip test
     * relies on. It then opens the editor on that photo from a bare Activity, saving into a fresh
     * out folder.
     */
    private void open(int left, int right) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        d = PhotoEditorDriver.open(home, PhotoEditorDriver.writePhoto(tmp.getRoot(), left, right), tmp.newFolder("out"));
    }

    /**
     * Fractions are multiplied and then truncated: on the 40 x 30 photo, (0.25, 0.5) reads pixel
     * (10, 15), inside the left half.
     */
    private int pixelAt(Bitmap image, float fx, float fy) {
        return image.getPixel((int) (image.getWidth() * fx), (int) (image.getHeight() * fy));
    }

    /**
     * Alpha is ignored and each channel may differ by 40, which allows for JPEG saving and
     * scaling.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    @Test
    public void openShowsThePickedPhotoAndSaveReturnsItAs412() throws Exception {
        open(Color.RED, Color.BLUE);
        assertEquals(40, d.shown().getWidth());
        assertEquals(30, d.shown().getHeight());
        Bitmap saved = d.save();
        assertColor(Color.RED, pixelAt(saved, 0.25f, 0.5f));
        // The result intent must name the output file with a .jpg ending.
        assertTrue(shadowOf(d.activity).getResultIntent().getStringExtra("image_output_title").endsWith(".jpg"));
    }

    @Test
    public void adjustSliderBrightensTheSavedPhoto() throws Exception {
        open(GREY, GREY);
        d.click(R.id.btn_filter2);
        // The slider is then set to 100 and Apply pressed; Apply must close the overlay, and red
        // must rise from 128 to above 160.
        ImageAdjustFragment adjust = (ImageAdjustFragment) d.overlay();
        ((SeekBar) adjust.getView().findViewById(R.id.seekBar)).setProgress(100);
        adjust.getView().findViewById(R.id.applyButton).performClick();
        PhotoEditorDriver.idle();
        assertNull(d.overlay());
        assertTrue(Color.red(pixelAt(d.save(), 0.5f, 0.5f)) > 160);
    }

    @Test
    public void flareFilterDrawsItsFlareIntoTheSavedPhoto() throws Exception {
        open(GREY, GREY);
        d.click(R.id.btn_filter);
        Fragment flare = d.overlay();
        RecyclerView list = flare.getView().findViewById(R.id.filter_list);
        // The first click changes the list's contents, so idle runs before the second child is
        // clicked.
        list.getChildAt(0).performClick();
        PhotoEditorDriver.idle();
        list.getChildAt(1).performClick();
        flare.getView().findViewById(R.id.btn_apply).performClick();
        PhotoEditorDriver.idle();
        // After Apply the bottom bar must be visible again, and the flare must lift the centre's
        // red from 128 to above 200.
        assertEquals(View.VISIBLE, d.view(R.id.bottom_bar).getVisibility());
        assertTrue(Color.red(pixelAt(d.save(), 0.5f, 0.5f)) > 200);
    }

    @Test
    public void flarePanelRecreatedBySystemAppliesWithoutCrashing() throws Exception {
        open(GREY, GREY);
        d.click(R.id.btn_filter);
        // Recreation rebuilds the activity with the flare panel restored by the fragment manager.
        // With no assertion, the test passes if Apply then throws nothing.
        d.activity = d.controller.recreate().get();
        PhotoEditorDriver.idle();
        Fragment flare = d.overlay();
        flare.getView().findViewById(R.id.btn_apply).performClick();
        PhotoEditorDriver.idle();
    }

    @Test
    public void textureAndNoiseOverlaysBlendIntoThePhoto() throws Exception {
        open(Color.WHITE, Color.WHITE);
        d.click(R.id.btn_texture);
        clickIn(d.overlay(), R.id.panel_options, 0);
        d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
        PhotoEditorDriver.idle();
        // Option 0 of the texture panel must darken the white centre below 230 red, while the
        // shown bitmap's top row reads fully transparent.
        int textured = pixelAt(d.shown(), 0.5f, 0.5f);
        assertTrue(Color.red(textured) < 230);
        assertEquals(Color.TRANSPARENT, pixelAt(d.shown(), 0.5f, 0.01f));
        d.click(R.id.btn_noise);
        d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
        PhotoEditorDriver.idle();
        // Noise is applied over the textured result, so the test requires only that the same
        // centre pixel changes.
        assertNotEquals(textured, pixelAt(d.shown(), 0.5f, 0.5f));
    }

    @Test
    public void effectThenUndoBringsTheColoursBack() throws Exception {
        open(Color.RED, Color.BLUE);
        d.click(R.id.btn_effect);
        clickIn(d.overlay(), R.id.panel_options, 1);
        d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
        PhotoEditorDriver.idle();
        assertEquals(View.VISIBLE, d.view(R.id.bottom_bar).getVisibility());
        int mono = pixelAt(d.shown(), 0.25f, 0.5f);
        // Option 1 of the effect panel must leave red and blue within 2 of each other at the left
        // quarter, and one undo must bring red back.
        assertEquals(Color.red(mono), Color.blue(mono), 2);
        d.click(R.id.btn_undo);
        assertColor(Color.RED, pixelAt(d.shown(), 0.25f, 0.5f));
    }

    @Test
    public void flipMirrorsThePhoto() throws Exception {
        open(Color.RED, Color.BLUE);
        d.click(R.id.btn_tools);
        clickIn(d.overlay(), R.id.panel_options, 2);
        d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
        PhotoEditorDriver.idle();
        // Option 2 of the tools panel mirrors the photo, so the left quarter now shows the blue
        // right half.
        assertColor(Color.BLUE, pixelAt(d.shown(), 0.25f, 0.5f));
    }

    @Test
    public void rotationTurnsStickersAndUndoTurnsThemBack() throws Exception {
        open(Color.RED, Color.BLUE);
        // Runs once with one quarter turn and once with three; each pass adds a new text sticker
        // and checks only that newest one.
        for (int turns : new int[]{1, 3}) {
            d.addText("Hi");
            Sticker sticker = d.stickers().getStickers().get(d.stickers().getStickerCount() - 1);
            float[] before = new float[9];
            sticker.getMatrix().getValues(before);
            d.click(R.id.btn_tools_toggle);
            d.click(R.id.btn_tools);
            for (int i = 0; i < turns; i++) {
                clickIn(d.overlay(), R.id.panel_options, 1);
            }
            d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
            PhotoEditorDriver.idle();
            float[] turned = new float[9];
            sticker.getMatrix().getValues(turned);
            // Matrix entry 0 is the x scale term, which a quarter turn moves away from its start.
            // Undo must restore all nine entries to within 0.5.
            assertNotEquals(before[0], turned[0], 0.01f);
            d.click(R.id.btn_undo);
            float[] after = new float[9];
            sticker.getMatrix().getValues(after);
            assertArrayEquals(before, after, 0.5f);
        }
    }

    @Test
    public void pickedStickerIsDrawnIntoTheSavedPhoto() throws Exception {
        open(GREY, GREY);
        d.click(R.id.btn_tool_panel);
        // Row 0 of the tool panel opens the sticker grid, and clicking its first cell must add
        // exactly one sticker.
        clickIn(d.panel(R.id.panel_container), R.id.button_row, 0);
        RecyclerView grid = d.overlay().getView().findViewById(R.id.rv_sticker);
        grid.getChildAt(0).performClick();
        PhotoEditorDriver.idle();
        assertEquals(1, d.stickers().getStickerCount());
        Bitmap art = ((android.graphics.drawable.BitmapDrawable) d.stickers().getStickers().get(0).getDrawable()).getBitmap();
        int color = art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
        // The colour at the centre of the sticker art must appear in more than 20 saved pixels,
        // which shows the sticker was drawn into the output.
        assertTrue(count(d.save(), color) > 20);
    }

    @Test
    public void textTabEditIsDrawnInTheChosenColour() throws Exception {
        open(GREY, GREY);
        d.addText("-");
        Fragment options = d.panel(R.id.text_options_container);
        assertTrue(options instanceof TextOptionsFragment);
        // Tab 0's sub panel holds the EditText for the new text; sub cell 1 is clicked after
        // typing, and tab 2, cell 2 must produce red text.
        clickIn(options, R.id.button_row, 0);
        ViewGroup sub = options.getView().findViewById(R.id.sub_panel);
        ((EditText) sub.getChildAt(0)).setText("Hello");
        clickIn(options, R.id.sub_panel, 1);
        clickIn(options, R.id.button_row, 2);
        clickIn(options, R.id.sub_panel, 2);
        Bitmap saved = d.save();
        // A "-" would give a few red pixels; "Hello" gives many.
        assertTrue(count(saved, Color.RED) > 40);
        // No saved pixel may be pure blue, since neither the grey photo nor the red text contains
        // it.
        assertEquals(0, count(saved, Color.BLUE));
    }

    @Test
    public void blankTextAddsNoSticker() throws Exception {
        open(Color.RED, Color.BLUE);
        d.addText("   ");
        assertEquals(0, d.stickers().getStickerCount());
    }

    @Test
    public void textHandleEditsTheText() throws Exception {
        open(Color.RED, Color.BLUE);
        d.addText("Hi");
        TextSticker sticker = (TextSticker) d.stickers().getStickers().get(0);
        // Maps the sticker's local bottom-left corner (0, height) to the screen through its
        // matrix. A tap there must open the edit dialog prefilled with the current text.
        float[] corners = {0, sticker.getHeight()};
        sticker.getMatrix().mapPoints(corners);
        d.tap(corners[0], corners[1]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hi", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        answerTextDialog("Yo");
        assertEquals("Yo", sticker.getText());
    }

    @Test
    public void imageStickerPanelMovesAndFadesItAndDeleteHandleRemovesIt() throws Exception {
        open(Color.RED, Color.BLUE);
        // Adds an asset sticker through the editor directly, without the sticker grid.
        d.editor.onStickerAssetSelected("sticker/1/1.webp");
        PhotoEditorDriver.idle();
        Sticker sticker = d.stickers().getStickers().get(0);
        PointF centre = sticker.getMappedCenterPoint();
        // Tapping the centre selects the sticker, hides main_menu and opens the edit panel in
        // panel_container.
        d.tap(centre.x, centre.y);
        assertEquals(View.INVISIBLE, d.view(R.id.main_menu).getVisibility());
        Fragment edit = d.panel(R.id.panel_container);
        // Button 5 must move the sticker 5 px to the right; button 6 replaces the panel with one
        // whose first row child is a SeekBar.
        clickIn(edit, R.id.button_row, 5);
        assertEquals(centre.x + 5, sticker.getMappedCenterPoint().x, 0.01f);
        clickIn(edit, R.id.button_row, 6);
        Fragment alpha = d.panel(R.id.panel_container);
        SeekBar bar = (SeekBar) ((ViewGroup) alpha.getView().findViewById(R.id.button_row)).getChildAt(0);
        // The listener is called directly with fromUser true, because setProgress would report
        // false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        assertEquals(100, sticker.getAlpha());
        d.activity.onBackPressed();
        PhotoEditorDriver.idle();
        float[] corner = {0, 0};
        sticker.getMatrix().mapPoints(corner);
        // After back closes the panel, a tap on the mapped top-left corner (0, 0) must delete the
        // sticker and show main_menu again.
        d.tap(corner[0], corner[1]);
        assertEquals(0, d.stickers().getStickerCount());
        assertTrue(d.view(R.id.main_menu).isShown());
    }

    @Test
    public void resetRemovesStickersAndRestoresTheOriginal() throws Exception {
        open(Color.RED, Color.BLUE);
        d.click(R.id.btn_tools);
        clickIn(d.overlay(), R.id.panel_options, 2);
        d.overlay().getView().findViewById(R.id.btn_panel_apply).performClick();
        PhotoEditorDriver.idle();
        d.addText("Hi");
        // Reset asks for confirmation, which the test accepts with the dialog's positive button.
        // Reset must drop both the sticker and the flip, and a following undo must still show the
        // original colours.
        d.click(R.id.btn_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhotoEditorDriver.idle();
        assertEquals(0, d.stickers().getStickerCount());
        assertColor(Color.RED, pixelAt(d.shown(), 0.25f, 0.5f));
        d.click(R.id.btn_undo);
        assertColor(Color.RED, pixelAt(d.shown(), 0.25f, 0.5f));
    }

    @Test
    public void tapOnPhotoAndToolbarToggle() throws Exception {
        open(Color.RED, Color.BLUE);
        d.addText("Hi");
        Fragment options = d.panel(R.id.text_options_container);
        // A click on the photo must hide the text options and show the bottom bar; each press of
        // the toggle then switches the bar between invisible and visible.
        d.view(R.id.image_view).performClick();
        PhotoEditorDriver.idle();
        assertTrue(options.isHidden());
        assertEquals(View.VISIBLE, d.view(R.id.bottom_bar).getVisibility());
        d.click(R.id.btn_tools_toggle);
        assertEquals(View.INVISIBLE, d.view(R.id.bottom_bar).getVisibility());
        d.click(R.id.btn_tools_toggle);
        assertEquals(View.VISIBLE, d.view(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void backClosesOnePanelAPressThenTheEditor() throws Exception {
        open(Color.RED, Color.BLUE);
        d.click(R.id.btn_effect);
        // The first back press must close only the effect overlay and bring the bottom bar back.
        d.click(R.id.btn_back);
        assertNull(d.overlay());
        assertEquals(View.VISIBLE, d.view(R.id.bottom_bar).getVisibility());
        d.addText("Hi");
        TextOptionsFragment options = (TextOptionsFragment) d.panel(R.id.text_options_container);
        // Button 4 opens a sub panel. Successive back presses close the sub panel, then hide the
        // options, and only the next press finishes the editor with RESULT_CANCELED.
        clickIn(options, R.id.button_row, 4);
        d.click(R.id.btn_back);
        assertFalse(options.isSubPanelShown());
        d.click(R.id.btn_back);
        assertTrue(options.isHidden());
        assertFalse(d.activity.isFinishing());
        d.click(R.id.btn_back);
        assertTrue(d.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d.activity).getResultCode());
    }
}
