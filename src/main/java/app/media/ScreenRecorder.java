/*
 * startRecording starts a thread running record, which makes an offscreen GL surface of the frame
 * size, runs encode and then releases the surface. encode opens an Mp4Writer, adds music when
 * audio samples exist, and runs drawFrames with writeFrame as the sink. drawFrames waits for the
 * first slides to load, then loops over drawFrame and gives each frame a timestamp from its index
 * and fps. stopRecording sets cancelled and joins the thread, and record then deletes the output.
 * Subclasses can override encode, or call drawFrames with another FrameWriter.
 */
package app.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.mivitro.core.SlideManager;

import java.io.File;
import java.io.IOException;

/**
 * Hardware export of the slideshow, on its own thread: in an offscreen GL surface the engine draws
 * one frame per output frame (frame-driven drawFrame), over the blend video when there is one, and
 * Mp4Writer encodes it with the music. Progress goes to the Context when it is a ProgressListener:
 * 0-99 while encoding, then one call with 100 and the result. A stopped export reports nothing and
 * leaves no file.
 */
public class ScreenRecorder extends Renderer {

    public interface ProgressListener {
        void onProgress(int percent, boolean result);
    }

    /** Takes each frame once it is drawn, with its time in µs. */
    public interface FrameWriter {
        void write(long timeUs) throws Exception;
    }

    protected final String blendVideoPath;
    private Thread encodeThread;
    /**
     * Written by the calling thread and polled by the encode loop, hence volatile.
     */
    protected volatile boolean cancelled;
    private SurfaceTexture blendTexture;
    private Surface blendSurface;
    private VideoFrameDecoder blend;

    public ScreenRecorder(Context context, String blendVideoPath) {
        super(context);
        this.blendVideoPath = blendVideoPath;
        // Tells the engine to draw over the video texture, set once from the constructor argument.
        hasVideo = blendVideoPath != null;
    }

    @Override
    public void startRecording(String outputPath) {
        super.startRecording(outputPath);
        // Cleared before the thread starts, so an earlier stop does not end the new export at
        // once.
        cancelled = false;
        encodeThread = new Thread(this::record, "ScreenRecorder");
        encodeThread.start();
    }

    /** Stops the encode and waits for its thread; safe after the end and when called twice. */
    @Override
    public void stopRecording() {
        cancelled = true;
        Thread thread = encodeThread;
        // Skips the join when called from the encode thread itself, which would otherwise wait on
        // itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
        encodeThread = null;
        super.stopRecording();
    }

    private void record() {
        boolean ok = false;
        // Made on the encode thread, so the EGL context is current where all the drawing happens.
        OffscreenSurface surface = new OffscreenSurface(width, height);
        try {
            ok = encode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released even when encode throws, and such a failure then reports 100 with false.
            surface.release();
        }
        if (cancelled) {
            // A stopped export deletes whatever was written, partial or not.
            new File(outputPath).delete();
        } else {
            report(100, ok);
        }
    }

    /** Writes the slideshow to outputPath; false when it failed or was stopped. */
    protected boolean encode() throws Exception {
        Mp4Writer writer = new Mp4Writer(outputPath, width, height, videoBitRate, frameRate);
        try {
            if (audioSamples != null && !audioSamples.isEmpty()) {
                writer.addMusic(context, audioSamples, sampleRate, audioBitRate);
            }
            // drawFrame gets writeVideo false, and the writer receives each frame's timestamp.
            boolean ok = drawFrames(false, writer::writeFrame);
            // finish runs only when every frame was written. After a failure or a stop the writer
            // is only released.
            if (ok) {
                writer.finish();
            }
            return ok;
        } finally {
            writer.release();
        }
    }

    /**
     * Draws every frame with drawFrame(writeVideo) and hands it to frames; false when a frame
     * failed, the slides could not be loaded, or the export was stopped.
     */
    protected boolean drawFrames(boolean writeVideo, FrameWriter frames) throws Exception {
        final Object loaded = new Object();
        final boolean[] ready = {false};
        // The callback runs once the first slides are ready. ready[0] records it in case it fires
        // before the wait begins.
        startPlayback(0, () -> {
            synchronized (loaded) {
                ready[0] = true;
                loaded.notifyAll();
            }
        });
        synchronized (loaded) {
            while (!ready[0] && !cancelled) {
                // Waits in 100 ms steps so a stop is noticed even if the callback never comes.
                loaded.wait(100);
            }
        }
        if (cancelled) {
            return false;
        }
        setup();
        // This frame count is used for progress only, taken from the total length without the last
        // slide. 12000 ms at 30 fps gives 360, and the floor of 1 avoids dividing by zero.
        long totalFrames = Math.max(1, SlideManager.getInstance().totalDurationExceptLast() * fps / 1000);
        long frame = 0;
        int lastPercent = -1;
        try {
            if (hasVideo) {
                blendTexture = new SurfaceTexture(videoTexture[0]);
                blendSurface = new Surface(blendTexture);
                nextBlendFrame();
            }
            while (!cancelled) {
                int result = drawFrame(writeVideo);
                if (result == -1) {
                    // The loader has not caught up yet; with fewer than two slides it never will.
                    if (loadedFrames.size() < 2 && !renderThread.isAlive()) {
                        return false;
                    }
                    // Polls every 5 ms until the loader has the next slide.
                    Thread.sleep(5);
                    continue;
                }
                // Any other negative result ends the export as a failure.
                if (result < 0) {
                    return false;
                }
                // The timestamp comes from the frame index, not the wall clock: at 30 fps, frame 3
                // is 100000 µs.
                frames.write(frame * 1000000L / fps);
                frame++;
                // 0 marks the last frame, which is still written before returning true.
                if (result == 0) {
                    return true;
                }
                // Capped at 99 so that only record reports 100, and sent only when the whole
                // percent changes: frame 18 of 360 gives 5.
                int percent = (int) Math.min(99, frame * 100 / totalFrames);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    report(percent, true);
                }
                // One blend-video frame per output frame, so the blend plays at the output fps.
                if (hasVideo) {
                    nextBlendFrame();
                }
            }
            return false;
        } finally {
            // Releases the decoder together with the surface and texture made for it.
            if (blend != null) {
                blend.release();
                blendSurface.release();
                blendTexture.release();
            }
        }
    }

    /** Shows the blend video's next frame, from its start again after its end. */
    private void nextBlendFrame() throws IOException {
        // The first call lands here because blend is null. After that, a negative nextFrame means
        // the clip has ended and a new decoder starts it over.
        if (blend == null || blend.nextFrame() < 0) {
            if (blend != null) {
                blend.release();
            }
            blend = new VideoFrameDecoder(blendVideoPath, blendSurface);
            blend.nextFrame();
        }
        // Latches the frame just decoded into blendSurface onto the GL texture, which needs the GL
        // thread.
        blendTexture.updateTexImage();
    }

    protected void report(int percent, boolean result) {
        // Only a Context that implements ProgressListener hears progress. Calls come from the
        // encode thread, so a listener that touches views has to switch threads itself.
        if (context instanceof ProgressListener) {
            ((ProgressListener) context).onProgress(percent, result);
        }
    }
}
