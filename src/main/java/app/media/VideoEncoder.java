/*
 * Picks the sound for an export and runs the frame loop inside
 * FfmpegVideoEncoder.encodeWithFfmpeg, passing each frame that drawFrames draws to the native
 * writer. The boolean returned is encodeWithFfmpeg's result.
 */
package app.media;

import android.content.Context;

import com.media.soltara.slideshow.editor.VideoGlRenderer;
import com.media.soltara.slideshow.util.MediaUtils;
import com.mivitro.jninative.XRender;

import java.io.IOException;
import java.util.List;

/**
 * Software (x264) export of an edited video through the native encoder: each drawn frame goes to
 * XRender.writeVideoFrame, and the music, or else the source's own sound, to XRender.writeAudioFrame
 * through an AudioWriterThread in direct mode.
 */
public class VideoEncoder extends EditedVideoEncoder {

    public VideoEncoder(Context context, String draftPath, VideoGlRenderer.onExportFinish listener,
                        int audioSampleRate, boolean removeWatermark) {
        super(context, draftPath, listener, audioSampleRate, removeWatermark);
    }

    @Override
    protected boolean encodeFrames(String inputPath, int previewWidth, int[] videoInfo, int outW, int outH,
                                   int trackCount) throws Exception {
        List<AudioWriterThread.AudioSegment> sound = music(videoInfo);
        // With no music and a source of more than one track, the whole source, from 0 to its full
        // duration in milliseconds, becomes the only sound segment; a one-track source stays
        // silent.
        if (sound.isEmpty() && trackCount > 1) {
            long durationMs = MediaUtils.getDuration(videoInfo);
            sound.add(new AudioWriterThread.AudioSegment(inputPath, 0, durationMs, durationMs));
        }
        return FfmpegVideoEncoder.encodeWithFfmpeg(context, draftPath, outW, outH, FRAME_RATE, audioSampleRate,
                AUDIO_BIT_RATE, sound, () -> drawFrames(inputPath, previewWidth, videoInfo, outW, outH, timeUs -> {
                    // A non-zero status from writeVideoFrame is turned into an IOException thrown
                    // from the frame callback.
                    if (XRender.writeVideoFrame(null) != 0) {
                        throw new IOException("The frame was not written");
                    }
                }));
    }
}
