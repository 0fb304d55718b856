package app.media;

import android.content.Context;

import com.mivitro.jninative.XRender;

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
        if (XRender.initFfmpeg(outputPath, width, height, frameRate, sampleRate, audioBitRate, 0, 2) != 0) {
            return false;
        }
        AudioWriterThread audio = null;
        if (audioSamples != null && !audioSamples.isEmpty()) {
            XRender.setAudioEncoding(1);
            audio = new AudioWriterThread(context, audioSamples, true);
            audio.start();
        }
        boolean ok = false;
        try {
            ok = drawFrames(true, timeUs -> { });
            return ok && XRender.flushVideoFrame() == 0;
        } finally {
            if (audio != null) {
                if (!ok) {
                    audio.stopWriting();
                }
                audio.join();
            }
            XRender.releaseFfmpeg();
        }
    }
}
