/*
 * Extends the transition engine with what its players and exporters share. That covers pause and
 * slide stepping over the loader's frame queue, frame size and decoration setup, export bit rates
 * and audio, and a start/stop recording pair that subclasses extend. Fields such as segments,
 * loadedFrames, renderThread and currentIndex are inherited from the engine base class.
 */
package app.media;

import android.content.Context;

import com.mivitro.core.LayoutEntry;
import com.mivitro.core.Slide;
import com.mivitro.core.TransitionRenderer;

import java.util.List;

import media.RenderLock;

/**
 * Base of the slideshow players and the export renderers: the transition engine plus the
 * playback state they share and the export settings. Export subclasses encode one
 * frame-driven drawFrame per output frame on their own thread.
 */
public abstract class Renderer extends TransitionRenderer {

    /** The monitor the preload thread notifies once it has released its bitmaps. */
    public static final Object lock = RenderLock.lock;
    /**
     * The same object as lock, under a second name.
     */
    public static final Object RELEASE_LOCK = RenderLock.lock;

    /** The slide list; the same list as segments. */
    protected List<Slide> slides;
    protected boolean running = false;

    protected int videoBitRate;
    protected int frameRate;
    protected int audioBitRate;
    protected int sampleRate;
    protected List<AudioWriterThread.AudioSegment> audioSamples;
    protected String outputPath;

    public Renderer(Context context) {
        super(context);
        // Refers to the very list object segments held at construction, so changes made through
        // either name show in both.
        slides = segments;
    }

    public void pause() {
        // Clears both flags: playing for the engine, and running for isTransitionReady and export.
        playing = false;
        running = false;
    }

    /** Drops the shown slide, lets the loader fill its place and restarts the clock on the next one. */
    public void advanceSlide() {
        if (renderThread != null) {
            // notifyAll needs renderThread's monitor, and removing under the same lock keeps the
            // queue change and the wake-up together.
            synchronized (renderThread) {
                if (!loadedFrames.isEmpty()) {
                    // Frees the bitmap of the slide being left.
                    loadedFrames.remove(0).bitmap.freeBitmap();
                }
                renderThread.notifyAll();
            }
        }
        // Resets the timing so the new slide's progress counts from 0 starting now.
        currentIndex++;
        progress = 0;
        startTime = System.currentTimeMillis();
        pausedElapsed = 0;
    }

    public boolean isReady() {
        return !loadedFrames.isEmpty();
    }

    public boolean isTransitionReady() {
        // A transition needs both the outgoing and the incoming slide loaded, so at least two
        // frames.
        return running && loadedFrames.size() >= 2;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPreviewWidth(int previewWidth) {
        setSourceWidth(previewWidth);
    }

    public void setHasWatermark(boolean hasWatermark) {
        setDrawDecoration(hasWatermark);
    }

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Draws the frame decoration whose drawable is resId (0 = none); needs the frame size set. */
    public void setFrameResId(int resId) {
        List<LayoutEntry> entries = LayoutEntry.getEntries();
        // Index 0 is never checked. When no later entry has kind equal to resId, setDecoration is
        // not called and the earlier decoration stays.
        for (int i = 1; i < entries.size(); i++) {
            if (entries.get(i).kind == resId) {
                setDecoration(i);
                return;
            }
        }
    }

    public void configureExport(int videoBitRate, int frameRate, int audioBitRate, int sampleRate) {
        this.videoBitRate = videoBitRate;
        this.frameRate = frameRate;
        this.audioBitRate = audioBitRate;
        this.sampleRate = sampleRate;
        // fps drives the engine's frame timing, so export timestamps follow frameRate.
        fps = frameRate;
    }

    public void setAudioSamples(List<AudioWriterThread.AudioSegment> audioSamples) {
        this.audioSamples = audioSamples;
    }

    public void setBackground(String imagePath, int blurRadius) {
        setSource(imagePath, blurRadius);
    }

    /** Export subclasses start encoding to outputPath here, on their own thread. */
    public void startRecording(String outputPath) {
        this.outputPath = outputPath;
        running = true;
    }

    public void stopRecording() {
        running = false;
        stop();
    }
}
