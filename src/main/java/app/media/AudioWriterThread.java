/*
 * Runs on its own thread and works through a list of audio segments in list order, either handing
 * each one straight to XRender.writeAudioFrameMs or decoding it with an AudioDecoder that puts PCM
 * chunks into a bounded queue. A consumer on another thread drains that queue with takeFrame or
 * pollFrame. A WriteProgress object is shared with each decoder and carries the segment index and
 * the running duration from one segment to the next. Call start, then consume frames, then call
 * stopWriting to end early.
 */
package app.media;

import android.content.Context;

import com.mivitro.jninative.XRender;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioWriterThread extends Thread {
    private static final String TAG = AudioWriterThread.class.getSimpleName();
    private Context context = null;
    private final static int QUEUE_CAPACITY = 300;
    /**
     * Bounded at QUEUE_CAPACITY, so at most 300 chunks wait for the consumer; the same queue is
     * handed to every AudioDecoder this thread creates.
     */
    private BlockingQueue<AudioDecoder.PcmChunk> queue = null;

    /**
     * Volatile because stopWriting sets it from another thread while the segment loop reads it.
     */
    private volatile boolean stopped = false;
    /**
     * Picks the path in run, and also makes stopWriting call XRender.setAudioEncoding(0).
     */
    private boolean directWrite = false;
    private List<AudioSegment> segments = null;

    public static class AudioSegment {
        public String path;
        public long start;
        public long end;
        /**
         * The loops multiply it by 1000 when adding it to totalDurationUs, so 2500 adds 2,500,000.
         */
        public long duration;
        /**
         * Passed to AudioDecoder.setLooping on the decoding path; the direct path ignores it.
         */
        public boolean appendMode = false;

        public AudioSegment(String audioPath, long audioStart, long audioEnd, long audioDuration) {
            this(audioPath, audioStart, audioEnd, audioDuration, false);
        }

        @Override
        public String toString() {
            return path + ", start = " + start + ", end = " + end + ", duration = " + duration;
        }

        public AudioSegment(String audioPath, long audioStart, long audioEnd, long audioDuration, boolean append) {
            this.path = audioPath;
            this.start = audioStart;
            this.end = audioEnd;
            this.duration = audioDuration;
            this.appendMode = append;
        }
    }

    /**
     * Mutable progress record passed to each AudioDecoder through setSyncState; the loops advance
     * segmentIndex and totalDurationUs and reset currentOffset per segment, and carry currentEnd
     * into previousEnd after each segment.
     */
    public static class WriteProgress {
        public int segmentIndex = 0;
        public int segmentTotal = 0;
        public long currentEnd = 0;
        public long currentOffset = 0;
        public long totalDurationUs = 0;
        public long previousEnd = 0;

        /**
         * segmentTotal and segmentIndex start at 0; the loops set segmentTotal to the list size
         * before the first segment.
         */
        public WriteProgress(long currentEnd, long currentOffset, long totalDurationUs) {
            this.currentEnd = currentEnd;
            this.currentOffset = currentOffset;
            this.totalDurationUs = totalDurationUs;
            this.segmentTotal = 0;
            this.segmentIndex = 0;
        }
    }
    /**
     * Static, so every instance shares it; each loop resets it to 0 when it starts.
     */
    public static long totalDurationUs = 0;
    public static final Object lock = new Object();

    /**
     * Leaves directWrite false, so run decodes the segments into the queue.
     */
    public AudioWriterThread(Context context, List<AudioSegment> segments) {
        this.context = context;
        this.queue = new ArrayBlockingQueue<AudioDecoder.PcmChunk>(QUEUE_CAPACITY);
        this.segments = segments;
        this.stopped = false;
    }

    /**
     * Nothing is put into the queue on this path; each segment's bounds go straight to the native
     * writer.
     */
    public void writeSegmentsDirect() {

        AudioSegment segment = null;

        totalDurationUs = 0;
        final WriteProgress syncState = new WriteProgress(0, 0, 0);
        syncState.previousEnd = 0;
        syncState.segmentTotal = segments.size();
        for (Iterator<AudioSegment> i = segments.iterator(); i.hasNext(); ) {
            segment = i.next();
            try {
                // Checked only before a segment starts, so a stop during a native write takes
                // effect at the next segment.
                if (stopped)  break;
                // With durations 3000 and 2000, the total becomes 3,000,000 and then 5,000,000.
                syncState.totalDurationUs += segment.duration * 1000;
                syncState.currentOffset = 0;
                // The index counts from 1, so it equals the list size only for the last segment;
                // with three segments the flags passed are 0,0 then 0,0 then 1,1.
                syncState.segmentIndex += 1;

                // The last segment is written with the final-frame flags set
                if (syncState.segmentIndex == segments.size()) {
                    XRender.writeAudioFrameMs(segment.path, segment.start, segment.end, segment.duration, 1, 1);
                } else {
                    XRender.writeAudioFrameMs(segment.path, segment.start, segment.end, segment.duration, 0, 0);
                }
                syncState.previousEnd = syncState.currentEnd;

            } catch (Exception e) {
                // The failure is logged and the loop moves on to the next segment.
                e.printStackTrace();
            }
        }
    }

    public void stopWriting() {
        // Set first, so the loop does not start another segment once the current one is
        // interrupted.
        this.stopped = true;
        if(directWrite) XRender.setAudioEncoding(0);

        if (isAlive()) {
            // Interrupting lets a blocking call inside the current segment throw; the per-segment
            // catch absorbs it and the stopped flag then ends the loop.
            interrupt();
        }
        // Drops chunks not yet taken, so a consumer gets no audio from before the stop.
        queue.clear();
    }

    /**
     * Blocks with no timeout until a chunk arrives.
     */
    public AudioDecoder.PcmChunk takeFrame() throws InterruptedException {
        return queue.take();
    }

    /**
     * Like takeFrame, but returns null once this thread has ended and every chunk has been taken,
     * so a consumer is not left waiting when a segment could not be decoded.
     */
    public AudioDecoder.PcmChunk pollFrame() throws InterruptedException {
        AudioDecoder.PcmChunk chunk;
        // Waits in 10 ms steps and leaves as soon as a chunk arrives or this thread has ended.
        while ((chunk = queue.poll(10, TimeUnit.MILLISECONDS)) == null && isAlive()) {
        }
        // One last non-blocking poll catches a chunk added between the final timed poll and the
        // thread ending; it returns null only if the queue is empty.
        return chunk != null ? chunk : queue.poll();
    }

    public AudioWriterThread(Context context, List<AudioSegment> segments, boolean directWrite) {
        this.context = context;
        this.queue = new ArrayBlockingQueue<AudioDecoder.PcmChunk>(QUEUE_CAPACITY);
        this.segments = segments;
        this.stopped = false;
        this.directWrite = directWrite;
    }

    @Override
    public void run() {
        // directWrite was fixed at construction, so a thread never switches paths partway through.
        if (directWrite) {
            writeSegmentsDirect();
        } else {
            encodeSegments();
        }
    }

    /**
     * Each decoder is created only after the previous segment's pumpDecoder call has returned, so
     * chunks enter the queue in segment order.
     */
    public void encodeSegments() {
        AudioSegment segment = null;

        totalDurationUs = 0;
        final WriteProgress syncState = new WriteProgress(0, 0, 0);
        syncState.previousEnd = 0;
        syncState.segmentTotal = segments.size();
        for (Iterator<AudioSegment> i = segments.iterator(); i.hasNext(); ){
            segment = i.next();
            try{
                if (stopped) {
                    break;
                }
                syncState.totalDurationUs += segment.duration * 1000;
                // Reset before the new decoder receives syncState, so each segment's offset starts
                // at 0.
                syncState.currentOffset = 0;
                syncState.segmentIndex += 1;

                AudioDecoder decoder = new AudioDecoder(
                    segment.path,
                    segment.start,
                    segment.end,
                    segment.duration,
                    queue
                );
                decoder.setLooping(segment.appendMode);
                decoder.setSyncState(syncState);
                decoder.pumpDecoder();

                // Whatever currentEnd the decoder left behind becomes previousEnd for the next
                // segment.
                syncState.previousEnd = syncState.currentEnd;

            } catch (Exception e) {
                // A file that cannot be read, or has no audio track, is skipped and the loop goes
                // on with the next segment.
                e.printStackTrace();
            }
        }
    }
}
