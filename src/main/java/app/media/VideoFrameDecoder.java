/*
 * Wraps a MediaExtractor and a MediaCodec decoder that renders to a Surface. The constructor picks
 * the first video track and starts the codec; each nextFrame feeds samples until one decoded frame
 * comes out; release frees both.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a file onto a Surface, one frame a call.
 */
public class VideoFrameDecoder {
    private static final long TIMEOUT_US = 10000;
    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec decoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean inputEnded;

    public VideoFrameDecoder(String path, Surface surface) throws IOException {
        extractor.setDataSource(path);
        MediaFormat format = null;
        // Stops at the first track whose MIME type starts with video/, leaving every other track
        // unselected, so readSampleData returns only video samples.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                format = extractor.getTrackFormat(i);
            }
        }
        // The extractor is released here because the constructor throws, and there is no instance
        // to call release on.
        if (format == null) {
            extractor.release();
            throw new IOException("No video track in " + path);
        }
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // Passing the surface makes the codec render decoded frames to it, so output buffers are
        // released for display rather than read.
        decoder.configure(format, surface, null, 0);
        decoder.start();
    }

    /** Renders the next frame onto the surface and returns its time in µs; -1 once the video has ended. */
    public long nextFrame() {
        // Each pass queues at most one input sample, then waits up to TIMEOUT_US (10 ms) for
        // output; negative output indexes, such as try-again or a format change, loop again until
        // a frame or end of stream arrives.
        while (true) {
            if (!inputEnded) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = decoder.getInputBuffer(index);
                    input.clear();
                    int size = extractor.readSampleData(input, 0);
                    // readSampleData returns -1 past the last sample, which is then sent as an
                    // empty end-of-stream buffer with time 0, and no further input is queued.
                    inputEnded = size < 0;
                    decoder.queueInputBuffer(index, 0, Math.max(size, 0), inputEnded ? 0 : extractor.getSampleTime(),
                            inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The end-of-stream buffer carries no frame, so it is released without rendering.
                decoder.releaseOutputBuffer(index, !end);
                return end ? -1 : info.presentationTimeUs;
            }
        }
    }

    public void release() {
        decoder.release();
        extractor.release();
    }
}
