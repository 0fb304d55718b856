/*
 * Tests the slideshow engines: MediaGlRenderer for playback, SlideshowRenderer for the two-slide
 * transition preview, SlideshowEngine for export, and BitmapPreloadThread, which decodes slides
 * into a shared buffer on its own thread. Slides, stickers and effects come from the SlideManager,
 * SpriteQueue and EffectManager singletons, which setUp clears so each test sees only its own.
 * Because loading happens off the test thread, tests poll with waitFor and draw a frame on each
 * round when the engine needs frames to move on; Events records the callbacks in fields the test
 * thread can see.
 */
package com.mivitro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import app.media.TransitionStrings;

/**
 * The slideshow engines driven as their GL thread would drive them: the test calls the renderer
 * callbacks (Robolectric runs no GL thread; GLES20 answers with defaults).
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowEngineTest {

    /**
     * The transition given to every slide that addSlides creates.
     */
    private static final String FADE = TransitionStrings.getStrings(71)[23];

    private final Context context = RuntimeEnvironment.getApplication();

    /** What the engines report, from the loader thread and the drawing thread. */
    static class Events implements SlideshowEngine.PlaybackListener {
        /**
         * volatile because the loader and drawing threads write these fields while waitFor reads
         * them on the test thread.
         */
        volatile int loaded, ended;
        /**
         * Synchronized, since pages are appended from the drawing thread while the test may read
         * the list.
         */
        final List<Integer> pages = Collections.synchronizedList(new ArrayList<>());
        volatile long position;

        @Override public void onPageStart() { }
        @Override public void onPageChanged(int page) { pages.add(page); }
        @Override public void onProgress(long position) { this.position = position; }
        @Override public void onReady() { loaded++; }
        @Override public void onFinished() { ended++; }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        // The singletons outlive a test, so whatever an earlier test added is dropped here.
        SlideManager.getInstance().clear();
        SpriteQueue.getInstance().clear();
        EffectManager.getInstance().clear();
    }

    private String photo(String name) throws Exception {
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 x 30 PNG. A second call with the same name overwrites the file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private void addSlides(long... durations) throws Exception {
        for (int i = 0; i < durations.length; i++) {
            // Durations are in seconds: the three 2 s slides of the first test end after at least
            // 4000 ms. Slide i reads file p + i.
            SlideManager.getInstance().add(new Slide(photo("p" + i), durations[i], new PageInfo(1, "Fade", FADE, 0)));
        }
    }

    private static void waitFor(BooleanSupplier condition, Runnable frame) throws InterruptedException {
        // The condition is checked before each round, so one that is already true runs no frame.
        // Each of at most 1500 rounds sleeps 5 ms, which gives at least 7.5 s before the final
        // assertion fails. An empty frame is passed where only the loader thread has to make
        // progress.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            frame.run();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void slideshowOfThreeSlidesAdvancesThroughItsTransitionsAsFramesAreDrawn() throws Exception {
        addSlides(2, 2, 2);
        MediaGlRenderer renderer = new MediaGlRenderer(context, 64, 36);
        renderer.setListener(events);
        long start = System.currentTimeMillis();
        // Called in the order a GL thread would call them. The GL arguments are null since no real
        // GL objects exist here.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 36);

        // onReady comes from loading alone, so no frames are drawn while waiting.
        waitFor(() -> events.loaded == 1, () -> { });
        assertTrue(renderer.isPlaying());
        assertTrue(renderer.isSlideshowActive());
        assertEquals(3, renderer.getSlideCount());
        waitFor(() -> events.ended == 1, () -> renderer.onDrawFrame(null));

        // Each slide but the last is shown for its 2 s, then hands over to the next.
        assertTrue(System.currentTimeMillis() - start >= 4000);
        // Only the changes to the second and third slides are reported; the first slide is never
        // reported as a change.
        assertEquals(Arrays.asList(1, 2), events.pages);
        assertTrue(events.position >= 4000 && events.position < 4500);
        assertFalse(renderer.isSlideshowActive());
    }

    @Test
    public void seekingIntoASlideStartsItThereAndOnABoundaryStartsTheNext() throws Exception {
        addSlides(3, 5, 5);
        MediaGlRenderer renderer = new MediaGlRenderer(context, 64, 36);
        renderer.setListener(events);
        renderer.onSurfaceCreated(null, null);
        waitFor(() -> events.loaded == 1, () -> { });

        // Slides of 3, 5 and 5 s span 0–3000, 3000–8000 and 8000–13000 ms, so 4000 lands 1 s into
        // the second slide.
        renderer.seekTo(4000);
        // One frame is drawn after the seek, as the GL thread would draw it, before the test waits
        // for the reload that follows.
        renderer.onDrawFrame(null);
        waitFor(() -> events.loaded == 2, () -> { });
        assertEquals(4000, renderer.getPosition());

        // 8000 is exactly the boundary between the second and third slides; the test's name
        // expects the third slide to start there.
        renderer.seekTo(8000);
        renderer.onDrawFrame(null);
        waitFor(() -> events.loaded == 3, () -> { });
        assertEquals(8000, renderer.getPosition());
    }

    @Test
    public void stoppingAVideoSlideshowLeavesItsControlsUsable() throws Exception {
        addSlides(2, 2, 2);
        MediaGlRenderer renderer = new MediaGlRenderer(context, 64, 36);
        renderer.setDataSourcePath(photo("video"));
        renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing is asserted: the test passes as long as none of these calls throws after
        // stopAll.
        renderer.stopAll();
        renderer.pause();
        renderer.start();
        renderer.seekTo(1000);
        renderer.togglePlay();
    }

    @Test
    public void cancellingALoaderWhoseBufferIsFullFreesItsSlidesAndEnds() throws Exception {
        List<Slide> slides = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            slides.add(new Slide(photo("c" + i), 2, new PageInfo(1, "Fade", FADE, 0)));
        }
        // A Vector, because the loader thread fills it while the test thread checks it.
        List<Slide> buffer = new Vector<>();
        BitmapPreloadThread loader = new BitmapPreloadThread(context, slides, buffer);
        loader.setSize(64, 36);
        loader.setListener(events::onReady);
        loader.start();
        waitFor(() -> events.loaded == 1, () -> { });

        // Cancelled while the loader is still working through its eight slides. The join gives it
        // up to 3 s to end; the test then expects the thread to have ended and the buffer to have
        // been emptied.
        loader.cancel();
        loader.join(3000);
        assertFalse(loader.isAlive());
        assertTrue(buffer.isEmpty());
    }

    @Test
    public void transitionPreviewPlaysItsTwoSlidesAndReplaysOnRequest() throws Exception {
        List<Slide> slides = new ArrayList<>();
        slides.add(new Slide(photo("a"), 2, new PageInfo(1, "Fade", FADE, 0), 3));
        slides.add(new Slide(photo("b"), 2, new PageInfo(1, "Fade", FADE, 0), 3));
        SlideshowRenderer preview = new SlideshowRenderer(context, slides, 64, 36);
        preview.setBackground(null, 25);
        preview.setListener(events);
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 64, 36);

        // Frames are drawn until the preview reports its end; over that run the slides load only
        // once.
        waitFor(() -> events.ended == 1, () -> preview.onDrawFrame(null));
        assertEquals(1, events.loaded);
        assertTrue(preview.isEnded());

        // The replay is picked up on the next drawn frame: it reloads (loaded becomes 2) and the
        // preview is no longer ended.
        preview.requestAdvance();
        preview.onDrawFrame(null);
        assertEquals(2, events.loaded);
        assertFalse(preview.isEnded());
    }

    /**
     * Starts an export engine on the slides already in SlideManager and returns once its loader
     * has reported the first load.
     */
    private SlideshowEngine loadedExport() throws InterruptedException {
        SlideshowEngine player = new SlideshowEngine(context, 64, 36);
        player.setListener(events);
        player.start();
        waitFor(() -> events.loaded == 1, () -> { });
        return player;
    }

    @Test
    public void exportDrawsEachSlideForItsFramesWithTheTransitionInTheLastPart() throws Exception {
        // A luma-mask transition: its mask is a drawable decoded beside each slide.
        PageInfo radial = new PageInfo(15, "Radial", TransitionStrings.getStrings(71)[0], R.drawable.effect_preset_1, 0, false);
        for (int i = 0; i < 3; i++) {
            SlideManager.getInstance().add(new Slide(photo("e" + i), 2, radial));
        }
        SlideshowEngine player = loadedExport();

        // Frames asked for before the loader has supplied the next slide draw nothing and do not
        // count towards the slide's time.
        List<Slide> later = new ArrayList<>(player.loadedFrames.subList(1, 3));
        player.loadedFrames.removeAll(later);
        for (int i = 0; i < 5; i++) {
            // −1 means no frame was drawn. drawFrame returns 1 for a drawn frame and 0 once the
            // export has ended.
            assertEquals(-1, player.drawFrame(true));
        }
        player.loadedFrames.addAll(later);

        // 2 s at 30 fps is 60 frames: the first second holds, the transition runs to frame 36.
        float[] progress = new float[61];
        // progress[n] holds the value after the nth drawn frame, counted from 1, which is why the
        // array has 61 slots for the first slide's 60 frames.
        int frames = 0;
        int result;
        while ((result = player.drawFrame(true)) == 1) {
            frames++;
            if (frames <= 60) {
                progress[frames] = player.progress;
            }
        }
        assertEquals(0, result);
        assertEquals(119, frames);
        // The transition spans frames 30 to 36, so progress is (frame − 30) / 6. Frame 33 gives 3
        // / 6 = 0.5, and from frame 36 on it stays at 1.
        assertEquals(0f, progress[30], 0.001f);
        assertEquals(0.5f, progress[33], 0.001f);
        assertEquals(1f, progress[36], 0.001f);
        assertEquals(1f, progress[59], 0.001f);
        // Frame 60 is the first frame of the next slide, so progress starts again from 0.
        assertEquals(0f, progress[60], 0.001f);
        assertEquals(1, events.ended);
    }

    @Test
    public void seekingWithinTheSecondToLastSlideKeepsItsLoadedSlides() throws Exception {
        addSlides(3, 5, 5);
        SlideshowEngine player = loadedExport();
        // 4000 is 1 s into the second slide, which spans 3000–8000 ms of a 3, 5, 5 s slideshow.
        player.seekTo(4000);
        waitFor(() -> events.loaded == 2, () -> { });
        Slide shown = player.loadedFrames.get(0);

        player.seekTo(5000);
        // Asserted without waiting: this seek, 2000 ms into the same slide, reports its load
        // before seekTo returns and keeps the same slide at the head of loadedFrames.
        assertEquals(3, events.loaded);
        assertEquals(shown, player.loadedFrames.get(0));
        assertEquals(2000 / 4200f, player.progress, 0.001f);
    }

    @Test
    public void exportedStickerShowsOnlyWithinItsTimeRange() throws Exception {
        addSlides(2, 2, 2);
        StickerTiming text = new StickerTiming(new TextSticker(context), 500, 1000);
        SpriteQueue.getInstance().add(text);
        SlideshowEngine player = loadedExport();

        // Visibility is checked every 6 frames (0.2 s at 30 fps); 500-1000 ms is frames 15-30.
        List<Integer> shown = new ArrayList<>();
        // Visibility is checked on frames 6, 12, 18 and so on. Frame 12 comes before frame 15, so
        // the first check inside the range is at 18. The check at 30 still shows the sticker and
        // the one at 36 hides it, so frames 18 to 35 show it: 18 frames.
        for (int frame = 1; frame <= 45; frame++) {
            player.drawFrame(true);
            if (text.shown) {
                shown.add(frame);
            }
        }
        assertEquals(18, (int) shown.get(0));
        assertEquals(35, (int) shown.get(shown.size() - 1));
        assertEquals(18, shown.size());
    }
}
