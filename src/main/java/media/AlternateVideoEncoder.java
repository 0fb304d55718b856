/*
 * Supplies EditedVideoEncoder's frame-encoding step with an Mp4Writer that writes straight to
 * draftPath. Audio is set up before any frame is drawn, then drawFrames feeds every frame to
 * writer.writeFrame. The file is finished only when drawing reports success, and the writer is
 * released in every case.
 */
package media;

import android.content.Context;

import com.media.soltara.slideshow.editor.VideoGlRenderer;
import com.media.soltara.slideshow.util.PreferenceStore;

import java.util.List;

import app.media.AudioWriterThread;
import app.media.Mp4Writer;
import app.media.EditedVideoEncoder;

/**
 * Hardware export of an edited video: each drawn frame is encoded by Mp4Writer (MediaCodec and
 * MediaMuxer) with the music, or else with the source's own audio track copied as it is.
 */
public class AlternateVideoEncoder extends EditedVideoEncoder {

    public AlternateVideoEncoder(Context context, String draftPath, VideoGlRenderer.onExportFinish listener,
                                 int audioSampleRate, boolean removeWatermark) {
        super(context, draftPath, listener, audioSampleRate, removeWatermark);
    }

    @Override
    protected boolean encodeFrames(String inputPath, int previewWidth, int[] videoInfo, int outW, int outH,
                                   int trackCount) throws Exception {
        // The stored bitrate value is multiplied by 1000000, so a value of 8 passes 8000000.
        Mp4Writer writer = new Mp4Writer(draftPath, outW, outH, PreferenceStore.getVideoBitrate(context) * 1000000,
                FRAME_RATE);
        try {
            List<AudioWriterThread.AudioSegment> music = music(videoInfo);
            // Music wins. The source's own audio is copied only when there is no music and the
            // input has more than one track.
            if (!music.isEmpty()) {
                writer.addMusic(context, music, audioSampleRate, AUDIO_BIT_RATE);
            } else if (trackCount > 1) {
                writer.addAudioOf(inputPath);
            }
            boolean ok = drawFrames(inputPath, previewWidth, videoInfo, outW, outH, writer::writeFrame);
            // On failure finish is skipped and the output is left unfinished; release still runs.
            if (ok) {
                writer.finish();
            }
            return ok;
        } finally {
            // In finally, so exceptions from addMusic, addAudioOf or drawing also release the
            // writer.
            writer.release();
        }
    }
}
