/*
 * Runs AudioWriterThread against files faked through Robolectric's MediaExtractor shadow and
 * drains its output. The tests check chunk timestamps, the wrapped flag on the final chunk, the
 * skipping of a file without a track, and stopping a writer that is blocked.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio segments of an export, decoded in queue mode: one running timeline across segments,
 * each file repeated until its share of the timeline is filled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioWriterThreadTest {
    /** One AAC frame at 44.1 kHz, the step of the timeline (the host gives no sample times). */
    private static final long STEP_US = 1024 * 1000000L / 44100;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers one stereo 44.1 kHz AAC track holding 2048 zero bytes for the path, so the
     * extractor finds sound there. Returning the path lets the call nest inside segment.
     */
    private static String song(String path) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[2048]);
        return path;
    }

    /**
     * Only the path and the last argument vary between tests; the two middle arguments are always
     * 0 and 10000.
     */
    private static AudioWriterThread.AudioSegment segment(String path, long durationMs) {
        return new AudioWriterThread.AudioSegment(path, 0, 10000, durationMs);
    }

    /** Every chunk until the writer has ended. */
    private static List<AudioDecoder.PcmChunk> drain(AudioWriterThread writer) throws InterruptedException {
        List<AudioDecoder.PcmChunk> chunks = new ArrayList<>();
        AudioDecoder.PcmChunk chunk;
        while ((chunk = writer.pollFrame()) != null) {
            chunks.add(chunk);
        }
        return chunks;
    }

    @Test
    public void segmentsFollowEachOtherOnOneTimelineThatEndsWrappedPastTheirTotal() throws Exception {
        AudioWriterThread writer = new AudioWriterThread(context, Arrays.asList(
                segment(song("/music/a.m4a"), 500), segment(song("/music/b.m4a"), 300)));
        writer.start();
        List<AudioDecoder.PcmChunk> chunks = drain(writer);

        // The first chunk is stamped one step in, at 23219 µs (1024000000 / 44100, truncated), not
        // at 0.
        assertEquals(STEP_US, chunks.get(0).timeUs);
        for (int i = 1; i < chunks.size(); i++) {
            // Consecutive chunks stay exactly one step apart, even across the change of segment,
            // and only the final chunk has wrapped set.
            assertEquals(chunks.get(i - 1).timeUs + STEP_US, chunks.get(i).timeUs);
            assertEquals(i == chunks.size() - 1, chunks.get(i).wrapped);
        }
        long end = chunks.get(chunks.size() - 1).timeUs;
        // 500 ms plus 300 ms makes 800000 µs, and the last timestamp must be the first step at or
        // past that total.
        assertTrue(end > 800000 && end <= 800000 + STEP_US);
    }

    @Test
    public void aFileWithoutSoundIsSkippedAndTheNextFillsTheTimeline() throws Exception {
        AudioWriterThread writer = new AudioWriterThread(context, Arrays.asList(
                segment("/music/none.m4a", 500), segment(song("/music/b.m4a"), 300)));
        writer.start();
        List<AudioDecoder.PcmChunk> chunks = drain(writer);

        AudioDecoder.PcmChunk last = chunks.get(chunks.size() - 1);
        assertTrue(last.wrapped);
        assertTrue(last.timeUs > 800000 && last.timeUs <= 800000 + STEP_US);
    }

    @Test
    public void aShortClipRepeatedOverALongTimelineEndsWrappedAtItsTotal() throws Exception {
        // 15 minutes of a clip of one frame: the decoder starts the clip again about 39000 times.
        AudioWriterThread writer = new AudioWriterThread(context, Arrays.asList(segment(song("/music/c.m4a"), 900000)));
        writer.start();
        AudioDecoder.PcmChunk chunk, last = null;
        while ((chunk = writer.pollFrame()) != null) {
            last = chunk;
        }
        assertTrue(last.wrapped);
        // 900000 ms is 900000000 µs, which at 23219 µs per step is roughly 38761 chunks from one
        // restarted clip.
        assertTrue(last.timeUs > 900000000L && last.timeUs <= 900000000L + STEP_US);
    }

    @Test
    public void stoppingEndsAWriterWaitingOnAFullQueue() throws Exception {
        AudioWriterThread writer = new AudioWriterThread(context, Arrays.asList(
                segment(song("/music/a.m4a"), 20000), segment(song("/music/b.m4a"), 20000)));
        writer.start();
        // The sleep gives the writer time to fill its undrained queue and block, and stopWriting
        // must then wake it.
        Thread.sleep(500);
        writer.stopWriting();
        // join waits at most 10 s, so a writer that never wakes fails the assertion instead of
        // hanging the test.
        writer.join(10000);
        assertFalse(writer.isAlive());
    }
}
