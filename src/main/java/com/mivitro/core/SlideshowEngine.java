/*
 * Drives playback of a sequence of segments on top of TransitionRenderer, reading and setting
 * inherited state such as playing, startTime, currentIndex, segments and progress. Time follows
 * the wall clock: startTime marks where the current segment's clock began, pause records
 * lastFrameTime, and resume moves startTime forward by the paused span. seekTo turns a position in
 * milliseconds into a segment index and an offset. It either shifts the clock inside the current
 * segment or rebuilds the page through goToPage, which stops, releases, runs setup() and then
 * startPlayback.
 */
package com.mivitro.core;

import android.content.Context;

public class SlideshowEngine extends TransitionRenderer {

    public void resume() {
        // When playing is false, startTime moves forward by the time since lastFrameTime, so
        // elapsed time measured from startTime leaves out that gap.
        if (!playing) startTime += System.currentTimeMillis() - lastFrameTime;
        playing = true;
    }

    public void restart() {
        // Always goes through goToPage, so the page is rebuilt even when it is already on page 0.
        goToPage(0);
    }

    public void releaseAll() {
        // Passes true, while the page-change paths pass false.
        release(true);
    }

    public boolean isEnded() {
        return finished;
    }

    public void startCurrentPage() {
        // Unlike goToPage, this stops nothing and leaves currentIndex and finished as they are; it
        // only reloads the current segment's options and rebuilds.
        currentSegment = segments.get(currentIndex).options;

        release(false);

        setup();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        // lastFrameTime is recorded only when playback was running. A second pause keeps the first
        // timestamp, so resume then leaves out the whole span.
        if (playing) {
            lastFrameTime = System.currentTimeMillis();
        }
        playing = false;
    }

    public void setPlaying(boolean playing) {
        // Sets the flag directly, without the startTime shift that resume and pause make.
        this.playing = playing;
    }

    /**
     * Segment durations are in seconds; time is in milliseconds. Example: durations 3 and 5, time
     * 4000 gives segment 1 with offset 5000 - (8000 - 4000) = 1000.
     */
    public void seekTo(long time) {
        pendingTimeOffset = 0;

        long duration = 0;
        int jumpToSegment = 0;

        for (int i = 0; i < segments.size(); i++) {
            duration += segments.get(i).duration * 1000L;

            if (time < duration) {
                // Example: durations 3 and 5, time 2000: at i = 0 the running total is 3000 >
                // 2000, so the offset is 3000 - 1000 = 2000 in segment 0.
                pendingTimeOffset = segments.get(i).duration * 1000L - (duration - time);
                jumpToSegment = i;
                break;
            } else if (time == duration) {
                // A time exactly on a boundary starts the next segment, except after the last
                // segment, which stays selected. A time past the total keeps segment 0 and offset
                // 0.
                jumpToSegment = i == segments.size() - 1 ? i : i + 1;
                break;
            }
        }

        // Both are set to the requested time before either branch runs.
        positionMs = time;
        pausedElapsed = time;

        // Staying in the current, unfinished segment only shifts the clock; any other target
        // rebuilds the page through goToPage.
        if (!finished && currentIndex == jumpToSegment) {
            //just adjust seek time in current segment
            startTime = System.currentTimeMillis() - pendingTimeOffset;

            // Example: a 5 s segment with offset 1000 gives 1000 / 4200, about 0.238.
            progress = pendingTimeOffset / (float) (segments.get(currentIndex).duration * 1000L - TRANSITION_OVERLAP_MS);

            pendingTimeOffset = 0;
            // Recomputed from startTime, so it equals the offset plus the few ms since startTime
            // was set.
            pausedElapsed = System.currentTimeMillis() - startTime;

            playing = true;

            if (listener != null) {
                listener.onReady();
            }
        }
        else {
            // Also assigned inside goToPage; both set it to the same target.
            currentIndex = jumpToSegment;
            goToPage(jumpToSegment);
        }

        // Cleared on both branches, after any page rebuild.
        nextRequested = false;
    }

    /**
     * Index and segment options are assigned before setup() and startPlayback(n); finished is
     * cleared so isEnded() reports false for the new page.
     */
    public void goToPage(int n) {
        // goToPage never sets playing back to true itself.
        playing = false;

        stop();
        release(false);

        finished = false;

        currentIndex = n;
        currentSegment = segments.get(currentIndex).options;

        setup();

        startPlayback(n);
    }

    /**
     * Resets progress and drops bitmaps but does not call setup().
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        progress = 0;

        releaseBitmaps();
    }

    public SlideshowEngine(Context context, int width, int height) {
        this(context, width, height, false);
    }

    /**
     * setup() runs only after size, hasVideo and drawDecoration are assigned.
     */
    public SlideshowEngine(Context context, int width, int height, boolean hasVideo) {
        super(context);

        this.hasVideo = hasVideo;
        this.width = width;
        this.height = height;

        // Decoration is off for every engine built by these constructors.
        this.drawDecoration = false;

        setup();
    }

    /**
     * seekTo calls onReady when it only moves the clock within the current segment.
     */
    public interface PlaybackListener {
        void onPageStart();
        void onPageChanged(int position);
        void onProgress(long position);
        void onReady();

        void onFinished();
    }

}
