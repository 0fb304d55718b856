/*
 * Controls slideshow playback on top of app.media.Renderer and forwards lifecycle and surface
 * calls to a native XRender. Seeks by slide index or by time pause playback if it is running, then
 * after 300 ms on a Handler they stop it and restart at the target slide. Their ready callback
 * resets the timing, toggles pause back, tells the listener and sets pendingAdvance, which
 * onTransitionDone consumes. togglePause shifts startTime by the length of each pause, so elapsed
 * time leaves paused spans out.
 */
package com.mivitro.core;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.mivitro.jninative.XRender;

import java.util.List;

import app.media.Renderer;

public class SlideshowPlayer extends Renderer implements TransitionListener {

    private static final String TAG = SlideshowPlayer.class.getSimpleName();


    public interface PlayerListener {
        void onStart();
        void onProgress( long currentPosition);
        void onComplete();
    }

    private XRender xRender;

    /**
     * Set to 1 by the view-less constructor and left at 0 by the others.
     */
    private int mode = 0;

    public SlideshowPlayer(Context ctx) {
        super(ctx);
    }

    public SlideshowPlayer(Context ctx,
                           XSurfaceView view,
                           int width,
                           int height) {
        super(ctx);
        // This constructor binds the native renderer to the given view. The width and height
        // constructor below builds it without a view.
        xRender = new XRender(this,view);
        xRender.initCallbacks(xRender);
        this.width = width;
        this.height = height;
    }

    public SlideshowPlayer(Context ctx,
                           int width,
                           int height) {
        super(ctx);
        mode = 1;


        xRender = new XRender(this);
        xRender.initCallbacks(xRender);
        this.width = width;
        this.height = height;
    }

    public void setSlides(List<Slide> slides) {
        // slides and segments both point to the same list object.
        this.slides = slides;
        this.segments = slides;
    }

    public XRender getXRender() {
        return xRender;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public interface ReadyCallback {
        void onReady();
    }


    public void onStart() {
        xRender.nativeOnStart();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. Any pause comes first, and stop and restart run 300 ms later.
     */
    public void startSlideAt(final int index) {
        if (running) {
            togglePause();
        }



        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
                currentIndex = index;
                startPlayback(currentIndex, new ReadyCallback() {
                    @Override
                    public void onReady() {
                        // The slide restarts from its beginning: pausedElapsed is cleared,
                        // startTime is set to now and progress is set to 0.
                        pausedElapsed = 0;
                        startTime = System.currentTimeMillis();
                        progress = 0.0f;
                        togglePause();
                        isLoading = false;
                        if (listener != null)
                            listener.onComplete();
                        pendingAdvance = true;
                    }
                });
            }
        }, 300);

    }

    /**
     * Walks cumulative slide durations, which are in seconds, times 1000. With durations 3, 4 and
     * 5 s and a time of 5000 ms, the total passes 3000 and then reaches 7000, giving index 1 and
     * an offset of 4000 − 2000 = 2000 ms. A time exactly on a boundary, such as 3000, picks slide
     * 0 with an offset of 0. A time past the end leaves currentIndex unchanged and the offset at
     * 0.
     */
    public void seekToTime(final long time) {

        long total = 0;
        pendingTimeOffset = 0;
        for (int i = 0; i < slides.size(); i++) {
            total += slides.get(i).duration * 1000L;
            if (time < total) {
                currentIndex = i;
                pendingTimeOffset = slides.get(currentIndex).duration * 1000L - (total - time);
                break;
            } else if (time == total) {
                currentIndex = i;
                break;
            }

        }


        if (running) {
            togglePause();
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();

                startPlayback(currentIndex, new ReadyCallback() {
                    @Override
                    public void onReady() {
                        // Sets startTime back by the offset so elapsed time begins partway into
                        // the slide. Progress divides that offset by the slide length minus
                        // TRANSITION_OVERLAP_MS; for a 4 s slide at 2000 ms, that is 2000 / (4000
                        // − overlap).
                        startTime = System.currentTimeMillis() - pendingTimeOffset;
                        progress = (float) pendingTimeOffset / (slides.get(currentIndex).duration * 1000L - TRANSITION_OVERLAP_MS);
                        pausedElapsed = 0;
                        togglePause();
                        isLoading = false;
                        if (listener != null)
                            listener.onComplete();
                        pendingAdvance = true;
                    }
                });
            }
        }, 300);
    }

    public void setSurface(Surface surface) {
        xRender.nativeSetSurface(surface);

    }

    @Override
    public void onGlSetup() {
        super.pause();

    }

    public void onStop() {

        xRender.nativeOnStop();
    }


    public boolean isRunning() {
        return running;
    }

    public void play() {
        isLoading = false;
        startSlideAt(0);
    }

    public void reset() {
        stop();
        progress = 0.0f;
    }

    @Override
    public boolean isReady() {
        // Always reports ready.
        return true;
    }

    @Override
    public boolean isTransitionReady() {

        return super.isTransitionReady();
    }

    @Override
    public void onTransitionStart() {

    }

    private long pauseStartTime = 0;

    /**
     * Pausing records when the pause began. Resuming adds the paused span to startTime, so a 1500
     * ms pause moves startTime 1500 ms later. The native side is told on every toggle.
     */
    public void togglePause() {
        if (running) {
            pauseStartTime = System.currentTimeMillis();
        } else {
            startTime += System.currentTimeMillis() - pauseStartTime;
        }
        running = !running;
        xRender.nativeOnPause2();
    }

    public void onResume() {
        xRender.nativeOnResume();
    }

    public void onPause() {

        xRender.nativeOnPause();
    }

    private PlayerListener listener;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private boolean pendingAdvance = false;

    /**
     * The slide advances when advanced or pendingAdvance is set and currentIndex is below the
     * slide count. pendingAdvance is cleared even when that count check fails. Always returns
     * true.
     */
    @Override
    public boolean onTransitionDone() {

        if (advanced || pendingAdvance) {

            if (pendingAdvance) {

                pendingAdvance = false;

            }
            if (currentIndex < slides.size()) {
                advanceSlide();
                advanced = false;

            }


        }

        return true;
    }

    protected static final int MSG_START = 3330;
    protected static final int MSG_STOP = 3314;
    private boolean isLoading;

    @Override
    public void onSizeChanged(int width,
                              int height) {

    }

    private String title;

    public void setTitle(String title) {

        this.title = title;
    }
}
