/*
 * Checks the Drafts screen against three drafts written straight into the database before each
 * test: two unexported ones and one marked exported. saveDrafts stores the drafts, then opens the
 * screen from the home hub and keeps its fragment. The tests read rows through page0 and the tab
 * pages, click or long-click them, and compare both the visible duration texts and what the
 * database still holds. tearDown resets the database singleton so every test starts from a new
 * instance.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.StudioScreens.app;
import static com.media.soltara.slideshow.ui.StudioScreens.confirmDialog;
import static com.media.soltara.slideshow.ui.StudioScreens.file;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static com.media.soltara.slideshow.ui.StudioScreens.list;
import static com.media.soltara.slideshow.ui.StudioScreens.menu;
import static com.media.soltara.slideshow.ui.PickerScreens.openFromHome;
import static com.media.soltara.slideshow.ui.StudioScreens.page;
import static com.media.soltara.slideshow.ui.PickerScreens.row;
import static com.media.soltara.slideshow.ui.StudioScreens.texts;
import static com.media.soltara.slideshow.ui.StudioScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.mivitro.core.SlideManager;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.media.ClipInfo;
import app.media.Draft;
import app.media.Effect;
import app.media.Music;
import app.media.SlideshowDatabase;

/** The Drafts screen, opened from the home hub, on drafts saved through the database as the editor saves them. */
@RunWith(RobolectricTestRunner.class)
public class DraftTabsFragmentTest {
    private SlideshowDatabase db;
    /**
     * Ids of the drafts saved in setup, used to check which rows a tap opens or a delete removes.
     */
    private int older;
    private int newer;
    private int exported;
    private MainActivity activity;
    private DraftTabsFragment drafts;

    @Before
    public void saveDrafts() throws Exception {
        db = SlideshowDatabase.getInstance(app());
        // Durations are in milliseconds and show as whole seconds: 9000 as 00:09, 6000 as 00:06
        // and 12000 as 00:12, which is how the tests tell the rows apart.
        older = saveDraft("a", 1000, 9000);
        newer = saveDraft("b", 2000, 6000);
        exported = saveDraft("c", 3000, 12000);
        // Only this draft is marked exported, so it is expected on the second tab and never on the
        // first.
        db.markDraftExported(exported);
        // The drafts are saved before the screen is opened from the home hub's draft button; top
        // then returns the fragment now showing.
        activity = openFromHome(R.id.btn_draft);
        drafts = (DraftTabsFragment) top(activity);
    }

    @After
    public void tearDown() {
        // Drops the singleton so the next test's getInstance builds a new database rather than
        // reusing this one.
        SlideshowDatabase.resetInstance();
    }

    /** Two slides in the cache folder, one music and one sticker, as PreviewActivity saves a draft. */
    private int saveDraft(String name, long createdAt, long duration) throws Exception {
        String slide1 = file("Slideshow/.temp/" + name + "1.jpg");
        String slide2 = file("Slideshow/.temp/" + name + "2.jpg");
        // The draft row records the first slide, createdAt and the duration; the returned row id
        // links the effect, music and sticker rows below to this draft.
        int id = (int) db.insertDraft(new Draft(0, 0, duration, 0, null, 25, slide1, createdAt, false, null, 0));
        // One effect row per slide, so reopening the draft is expected to rebuild exactly two
        // slides.
        db.insertEffect(new Effect(0, id, 0, slide1, 3, 0));
        db.insertEffect(new Effect(0, id, 0, slide2, 3, 0));
        db.insertMusic(new Music(0, "Song", file("Slideshow/Music/" + name + ".mp3"), 0, duration, id));
        // One sticker per draft lets the delete test check that only the deleted draft's sticker
        // goes.
        db.insertSticker(new ClipInfo(id, "sticker/1.png", "1,0,0,0,1,0,0,0,1", 0, duration, 0));
        return id;
    }

    private RecyclerView page0() {
        return list(page(drafts, 0));
    }

    private Toolbar toolbar() {
        return drafts.requireView().findViewById(R.id.toolbar);
    }

    @Test
    public void listsDraftsInTheirTabs() {
        assertEquals("My drafts", toolbar().getTitle().toString());
        // The newer draft (6 s) is listed above the older one (9 s), and the exported draft does
        // not appear on this tab.
        assertEquals("00:06,00:09", texts(page0(), R.id.video_duration));

        ((TabLayout) drafts.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The tab switch runs on the main looper, so it is idled before the second page's list is
        // read.
        idle();
        assertEquals("00:12", texts(list(page(drafts, 1)), R.id.video_duration));
    }

    @Test
    public void tapReopensTheDraftWithItsSlides() {
        // Row 0 is the newer draft, so its id is the one expected in the draft_id extra.
        row(page0(), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newer, intent.getIntExtra("draft_id", 0));

        // Starting the preview with the captured intent shows that the draft id alone is enough to
        // load both saved slides into SlideManager.
        Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        idle();
        assertEquals(2, SlideManager.getInstance().size());
    }

    @Test
    public void trashDeletesOneDraftWithItsRowsAndCacheImages() {
        // The slide path is read before deleting, because afterwards the draft's effect rows are
        // gone.
        String slide = db.getEffectsForDraft(newer).get(0).imagePath;
        row(page0(), 0).findViewById(R.id.btn_delete).performClick();
        // Nothing is deleted until the confirmation dialog is accepted.
        confirmDialog();

        assertNull(db.getDraft(newer));
        assertTrue(db.getEffectsForDraft(newer).isEmpty());
        assertTrue(db.getStickersForDraft(newer).isEmpty());
        assertFalse(new File(slide).exists());
        assertEquals("00:09", texts(page0(), R.id.video_duration));
        // The older draft keeps its sticker, so the delete is limited to one draft id.
        assertEquals(1, db.getStickersForDraft(older).size());
    }

    @Test
    public void selectAllAndDeleteEmptiesTheTab() {
        // A long press starts selection mode with that row selected, and the toolbar title becomes
        // the selected count.
        row(page0(), 1).performLongClick();
        idle();
        assertEquals("1", toolbar().getTitle().toString());
        assertEquals(View.VISIBLE, row(page0(), 0).findViewById(R.id.checkbox).getVisibility());
        menu(toolbar(), R.id.action_select_all);
        assertEquals("2", toolbar().getTitle().toString());
        // In selection mode a click toggles the row instead of opening the draft: the count goes
        // 2, 1, 2.
        row(page0(), 0).performClick();
        assertEquals("1", toolbar().getTitle().toString());
        row(page0(), 0).performClick();
        assertEquals("2", toolbar().getTitle().toString());
        menu(toolbar(), R.id.action_delete_all);
        confirmDialog();

        // getDrafts(false) returns the unexported drafts and getDrafts(true) the exported ones;
        // the exported draft survives because delete all acted only on the current tab.
        assertTrue(db.getDrafts(false).isEmpty());
        assertEquals(1, db.getDrafts(true).size());
        assertEquals(View.VISIBLE, page(drafts, 0).requireView().findViewById(R.id.text_no_item).getVisibility());
        // Once selection ends, the title goes back from the count to the screen title.
        assertEquals("My drafts", toolbar().getTitle().toString());
    }
}
