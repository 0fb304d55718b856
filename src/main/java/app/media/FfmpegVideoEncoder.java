/*
 * Exports the video through the native XRender calls. encode hands the recorder's size, rate and
 * audio settings to encodeWithFfmpeg, with a frame step that runs drawFrames(true, ...) and
 * ignores the frame times. encodeWithFfmpeg opens the encoder, starts the audio thread when there
 * is sound, runs the frames and flushes. On every exit after opening, it ends the audio before
 * releasing the encoder.
 */
package app.media;

import android.content.Context;

import com.mivitro.jninative.XRender;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Software (x264) export of the slideshow through the native encoder: drawFrame(true) hands each
 * frame the engine draws to XRender.writeVideoFrame, and the music goes to XRender.writeAudioFrame
 * through an AudioWriterThread in direct mode.
 */
public class FfmpegVideoEncoder extends ScreenRecorder {

    public FfmpegVideoEncoder(Context context, String blendVideoPath) {
        super(context, blendVideoPath);
    }

    @Override
    protected boolean encode() throws Exception {
        return encodeWithFfmpeg(context, outputPath, width, height, frameRate, sampleRate, audioBitRate, audioSamples,
                () -> drawFrames(true, timeUs -> { }));
    }

    /**
     * Opens outputPath in the native encoder, writes the sound (if any) there from an
     * AudioWriterThread in direct mode while frames writes the video, then closes it; false when
     * it failed or was stopped.
     */
    static boolean encodeWithFfmpeg(Context context, String outputPath, int width, int height, int frameRate,
                                    int sampleRate, int audioBitRate, List<AudioWriterThread.AudioSegment> sound,
                                    Callable<Boolean> frames) throws Exception {
        // A non-zero initFfmpeg result returns false before the try, so releaseFfmpeg is not
        // called on this path.
        if (XRender.initFfmpeg(outputPath, width, height, frameRate, sampleRate, audioBitRate, 0, 2) != 0) {
            return false;
        }
        AudioWriterThread audio = null;
        if (sound != null && !sound.isEmpty()) {
            XRender.setAudioEncoding(1);
            audio = new AudioWriterThread(context, sound, true);
            audio.start();
        }
        boolean ok = false;
        try {
            ok = frames.call();
            return ok && XRender.flushVideoFrame() == 0;
        } finally {
            if (audio != null) {
                // ok stays false when frames returned false or threw, so the audio is stopped.
                // After success it is left to run out. join waits in both cases, and it runs
                // before releaseFfmpeg.
                if (!ok) {
                    audio.stopWriting();
                }
                audio.join();
            }
            XRender.releaseFfmpeg();
        }
    }
}
