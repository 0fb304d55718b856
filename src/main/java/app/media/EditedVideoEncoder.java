/*
 * Reuses the editor's GL renderer to redraw a source video frame by frame for export. encode sets
 * up an offscreen surface of the output size and runs the subclass's encodeFrames. Whatever
 * happens, it then releases the surface and reports the end. Subclasses call drawFrames, which
 * decodes each source frame into the renderer's video surface, draws it with its overlays, hands
 * the frame time to their FrameWriter and reports progress. music supplies the audio segment they
 * mix in. getCurrentPosition is overridden so time-based effects follow the decoded frame rather
 * than playback.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.editor.VideoGlRenderer;
import com.media.soltara.slideshow.util.MediaUtils;
import com.mivitro.core.SpriteQueue;
import com.mivitro.core.SpriteRegistry;
import com.mivitro.core.StickerTiming;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Export of an edited video into draftPath, run on the caller's worker thread by encode(). Each
 * frame of the source is decoded and drawn as the editor shows it (background, filter, frame
 * effects, stickers), with its texts and, unless removed, the watermark, in an offscreen GL
 * surface; subclasses encode it. It reports 0-99, then one onProgress(100, result), then finish(),
 * also after a failure or stop().
 */
public abstract class EditedVideoEncoder extends VideoGlRenderer {
    protected static final int FRAME_RATE = 30;
    protected static final int AUDIO_BIT_RATE = 128000;

    protected final String draftPath;
    protected final VideoGlRenderer.onExportFinish listener;
    protected final int audioSampleRate;
    protected final boolean removeWatermark;
    /**
     * Volatile so that a stop() from another thread is seen by the encoding loop between frames.
     */
    protected volatile boolean stopped;
    private long frameTimeMs;
    /**
     * This is the output width over the preview width; it stays 1 until drawFrames sets it.
     */
    private float textScale = 1;
    private Bitmap watermark;

    protected EditedVideoEncoder(Context context, String draftPath, VideoGlRenderer.onExportFinish listener,
                            int audioSampleRate, boolean removeWatermark) {
        super(context);
        this.draftPath = draftPath;
        this.listener = listener;
        this.audioSampleRate = audioSampleRate;
        this.removeWatermark = removeWatermark;
    }

    public void stop() {
        stopped = true;
    }

    public void encode(String inputPath, int previewWidth, int[] videoInfo, int outW, int outH, int trackCount) {
        boolean ok = false;
        OffscreenSurface surface = new OffscreenSurface(outW, outH);
        try {
            // A stop that arrives after encodeFrames returned true still marks the result as
            // failed.
            ok = encodeFrames(inputPath, previewWidth, videoInfo, outW, outH, trackCount) && !stopped;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The surface is released even when encoding throws, and before the listener hears the
            // outcome.
            surface.release();
        }
        // An exception counts as failure; it is printed rather than rethrown, so finish always
        // follows.
        listener.onProgress(100, ok);
        listener.finish();
    }

    /** Writes the edited video to draftPath; false when it failed or was stopped. */
    protected abstract boolean encodeFrames(String inputPath, int previewWidth, int[] videoInfo, int outW, int outH,
                                            int trackCount) throws Exception;

    /** The chosen music laid over the whole video (the editor keeps one track); empty without music. */
    protected List<AudioWriterThread.AudioSegment> music(int[] videoInfo) {
        List<AudioWriterThread.AudioSegment> segments = new ArrayList<>();
        if (!TrackPlaylist.getInstance().isEmpty()) {
            Music track = TrackPlaylist.getInstance().getTrack(0);
            segments.add(new AudioWriterThread.AudioSegment(track.path, track.startTime, track.endTime,
                    MediaUtils.getDuration(videoInfo)));
        }
        return segments;
    }

    /**
     * Decodes and draws every frame of the source at outW x outH and hands it to frames; the
     * stickers and texts, placed in the preview's pixels, are scaled from previewWidth. False when
     * stopped.
     */
    protected boolean drawFrames(String inputPath, int previewWidth, int[] videoInfo, int outW, int outH,
                                 ScreenRecorder.FrameWriter frames) throws Exception {
        setRotationInfo(videoInfo);
        init(null, null);
        setSize(outW, outH);
        // e.g. a 360-wide preview exported at 1080 gives 3; a preview width of 0 or less keeps the
        // scale at 1.
        textScale = previewWidth > 0 ? outW / (float) previewWidth : 1;
        // Overlays are refreshed first, so the scale below lands once on freshly built matrices.
        refreshOverlays();
        for (int i = 0; i < SpriteRegistry.getInstance().size(); i++) {
            // postScale applies after the existing preview placement, moving positions and sizes
            // alike into output pixels.
            getOverlay(i).matrix.postScale(textScale, textScale);
        }
        if (!removeWatermark) {
            watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        }
        // getDuration's value times 1000, on the same microsecond scale as the frame times and at
        // least 1, so the progress division never divides by zero.
        long durationUs = Math.max(1, MediaUtils.getDuration(videoInfo) * 1000);
        VideoFrameDecoder source = new VideoFrameDecoder(inputPath, getVideoSurface());
        try {
            long timeUs;
            // A negative time from nextFrame ends the loop, and the stop flag is checked before
            // each frame.
            while (!stopped && (timeUs = source.nextFrame()) >= 0) {
                // This is set before draw so that getCurrentPosition, and through it the stickers
                // and effects, use this frame's time.
                frameTimeMs = timeUs / 1000;
                draw(null, null);
                frames.write(timeUs);
                // Progress is capped at 99 so that 100 comes only from encode; e.g. a frame at 2.5
                // s of a 10 s video reports 25.
                listener.onProgress((int) Math.min(99, timeUs * 100 / durationUs), true);
            }
            // A stop during the loop makes this false even though frames were written.
            return !stopped;
        } finally {
            // The decoder and renderer are released here, also when draw or write throws.
            source.release();
            release();
        }
    }

    /** The time of the frame being drawn, which the stickers and effects follow. */
    @Override
    public long getCurrentPosition() {
        return frameTimeMs;
    }

    @Override
    protected void drawExtras(Canvas canvas, long positionMs) {
        canvas.save();
        canvas.scale(textScale, textScale);
        // Texts are drawn on the scaled canvas because they were laid out in preview pixels; a
        // text shows when the position is inside its range, inclusive at both ends.
        for (StickerTiming text : SpriteQueue.getInstance().getItems()) {
            if (text.startTime <= positionMs && positionMs <= text.endTime) {
                // Alpha is reset to 255 so every visible text is drawn fully opaque in the output.
                text.sticker.setAlpha(255);
                text.sticker.draw(canvas);
            }
        }
        // The canvas is restored before the watermark, so the watermark is drawn at its own size
        // and not scaled.
        canvas.restore();
        if (watermark != null) {
            // The watermark sits in the bottom-right corner, flush with both edges.
            canvas.drawBitmap(watermark, canvas.getWidth() - watermark.getWidth(),
                    canvas.getHeight() - watermark.getHeight(), null);
        }
    }
}
