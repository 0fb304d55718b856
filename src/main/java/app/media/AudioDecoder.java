/*
 * Decodes the first audio track of a file or raw resource into PCM chunks and puts them on a
 * shared blocking queue, stamped with times from a write-progress object shared with the writer. A
 * constructor opens the source and starts a codec through configureDecoder. pumpDecoder then runs
 * the feed-and-drain loop on the calling thread while a consumer pulls chunks with takeBuffer.
 * When output ends without reachedEOS, the codec is rebuilt and decoding starts over from the
 * start position; otherwise everything is released and the loop returns. setSyncState must be
 * called before pumping.
 */
package app.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.mivitro.jninative.XRender;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class AudioDecoder {
    private static final String TAG = AudioDecoder.class.getSimpleName();
    private static final boolean VERBOSE = true;
    /**
     * Dequeue calls wait up to 10 ms (10000 µs) for a codec buffer before giving up for this pass.
     */
    private static final long TIMEOUT_US = 10000;
    private long offsetUs = 0;
    private long startUs = -1;
    /**
     * durationUs is compared with the extractor's absolute sample time, so it acts as an end
     * timestamp rather than a length after startUs; zero or less means read to the end of the
     * track.
     */
    private long durationUs = -1;
    private long lastTimeUs = 0;
    private int sampleRate = 44100;
    /**
     * The number of microseconds added to the timeline for each output chunk. configureDecoder
     * sets it from the track's sample timestamps or, failing that, from one 1024-sample frame.
     */
    private int sampleIntervalUs = 0;

    private MediaFormat audioFormat;
    private MediaExtractor extractor = null;
    private MediaCodec decoder;
    private int audioTrack;
    private boolean inputEnded = false;

    private static final int BUFFER_LIMIT = 300;
    private BlockingQueue<PcmChunk> outputQueue = null;
    /**
     * Every output buffer reads and advances this object, so it must be set through setSyncState
     * before pumpDecoder runs.
     */
    AudioWriterThread.WriteProgress syncState;
    private boolean looping = false;
    private boolean seeking = false;
    private boolean syncWaiting = true;

    /**
     * Times arrive in milliseconds and are kept in microseconds: a start of 1500 becomes startUs
     * 1500000. Throws IOException when the path can't be opened, and IllegalArgumentException when
     * the file has no audio track.
     */
    public AudioDecoder(String audioPath, long start, long duration, long offset, BlockingQueue<PcmChunk> buffer) throws IOException {
        Log.d(TAG, "audio duration: " + duration);
        durationUs = duration * 1000;
        startUs = start * 1000;
        offsetUs = offset * 1000;
        extractor = new MediaExtractor();
        extractor.setDataSource(audioPath);
        outputQueue = buffer;
        configureDecoder();
    }

    /**
     * Seeks to startUs, or 0, then feeds input and drains output in the same loop. On a restart it
     * goes on in the same loop with the new decoder.
     */
    private synchronized void decodeLoop() throws InterruptedException{
        if(decoder == null) return;
        seeking = true;
        ByteBuffer[] codecInputBuffers  = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Seeking to the closest sync sample means the first decoded sample may lie a little off
        // startUs.
        if (startUs > 0){
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        else{
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        int outputBufIndex = -1;

        while (true) {
            // A stop interrupts this thread; decoding ends here rather than waiting on the codec.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            boolean reachedEOS = false;
            if (!inputEnded) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // Input ends when the extractor has no sample left or the next sample is past
                    // durationUs. An empty buffer flagged END_OF_STREAM tells the codec to flush
                    // what it holds.
                    if (sampleSize < 0 || (extractor.getSampleTime() > durationUs && durationUs > 0)) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                        // reachedEOS lasts for this pass only. If an output buffer is dequeued in
                        // the same pass, it marks that chunk and takes the terminate branch below.
                        if (looping){

                            reachedEOS = true;
                        }
                    } else {
                        // The codec gets the sample's own timestamp, but the times placed on the
                        // queue come from syncState instead.
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            if (outputBufIndex >= 0) {
                ((Buffer) codecOutputBuffers[outputBufIndex]).position(0);
            }
            outputBufIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);

            if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = decoder.getOutputBuffers();
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat oformat = decoder.getOutputFormat();
                if (VERBOSE) Log.d(TAG, "audio decoder: output format changed: " + oformat);
            }
            else if (outputBufIndex < 0) {
                if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) Log.d(TAG, "no audio decoder output buffer");
            }
            else {
                if (outputBufIndex >= 0) {
                    // The timeline advances by one interval before the end check, so currentEnd is
                    // the end time of this chunk.
                    updateSyncState();
                    // Once past the total: on the last segment, when not already waiting, this
                    // blocks until notified and then adopts totalDurationUs as the new total.
                    // Otherwise the chunk is marked as the end.
                    if (syncState.currentEnd > syncState.totalDurationUs){
                        if (syncState.segmentIndex == syncState.segmentTotal && !syncWaiting){
                            syncWaiting = true;
                            synchronized (AudioWriterThread.lock){
                                Log.d(TAG, "waittingg..... 11111");
                                AudioWriterThread.lock.wait();
                                Log.d(TAG, "waittingg..... " + AudioWriterThread.totalDurationUs + ", old = " + syncState.totalDurationUs);
                                syncState.totalDurationUs = AudioWriterThread.totalDurationUs;
                                reachedEOS = false;
                            }
                        }
                        else {
                            reachedEOS = true;
                        }
                    }

                    ByteBuffer outBuf = getOutputBuffer(decoder, codecOutputBuffers, outputBufIndex);
                    // info.size bytes are copied out so the codec buffer can be released right
                    // away. An empty end-of-stream buffer gives a zero-length chunk.
                    byte[] chunk = new byte[info.size];
                    outBuf.get(chunk, 0, info.size);

                    // flags come from extractor.getSampleFlags() for the sample the extractor now
                    // points at, not from info.flags. wrapped is true only when this pass hit the
                    // end on the final segment.
                    outputQueue.put(new PcmChunk(chunk, info.size, syncState.currentEnd, reachedEOS && syncState.segmentIndex == syncState.segmentTotal, extractor.getSampleFlags()));
                    // The buffer goes back to the codec unrendered; this must follow the copy
                    // above.
                    decoder.releaseOutputBuffer(outputBufIndex, false);

                    // Any nonzero output flag, such as end of stream, or a position past
                    // durationUs ends this pass. Without reachedEOS the codec is rebuilt and
                    // decoding starts over from startUs; with it, everything is released and the
                    // method returns.
                    if (reachedEOS || info.flags != 0 || (extractor.getSampleTime() > durationUs && durationUs > 0)) {
                        if (!reachedEOS && (info.flags != 0 || (extractor.getSampleTime() > durationUs && durationUs > 0))){

                            try {
                                releaseCodec();
                                // configureDecoder selects the audio track again.
                                extractor.unselectTrack(audioTrack);
                                configureDecoder();

                                if (startUs > 0){
                                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                }
                                else{
                                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                }
                                // Restart decoding with the newly configured decoder's buffers
                                codecInputBuffers = decoder.getInputBuffers();
                                codecOutputBuffers = decoder.getOutputBuffers();
                                // Resetting the index keeps the top of the loop from touching a
                                // buffer of the released codec.
                                outputBufIndex = -1;
                                continue;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // After this, decoder is null, so a later pumpDecoder call returns at
                            // once.
                            Log.d(TAG, "terminate audio decoder: ");
                            releaseCodec();
                            extractor.release();
                            extractor = null;
                            return;
                        }
                    }
                }
            }

            if (!seeking)
                break;
        }

        decodeLoop();
    }

    /**
     * From API 21 the codec hands out the buffer by index. Older releases use the array from
     * getOutputBuffers, which must be refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private static ByteBuffer getOutputBuffer(MediaCodec decoder, ByteBuffer[] codecOutputBuffers, int bufferIndex) {
        ByteBuffer result;
        if (Build.VERSION.SDK_INT >= 21)
            result = decoder.getOutputBuffer(bufferIndex);
        else
            result = codecOutputBuffers[bufferIndex];

        return result;
    }

    private void updateSyncState(){
        // The chunk end time is previousEnd plus (currentOffset + 1) intervals, and then the
        // offset moves on. Example: previousEnd 0, interval 23219 and currentOffset 2 give
        // currentEnd 69657.
        syncState.currentEnd = syncState.previousEnd + sampleIntervalUs + sampleIntervalUs * syncState.currentOffset;
        syncState.currentOffset++;
    }

    private void releaseCodec(){
        // Nulling decoder afterwards makes decodeLoop's guard and pumpDecoder's cleanup skip a
        // codec that is already released.
        decoder.stop();
        decoder.release();
        decoder = null;
    }

    /**
     * Returns the gap between two sample timestamps from the start of the track, reading at most
     * five samples. Because firstPts == 0 also means "not set yet", a track whose first sample is
     * at 0 measures the second and third samples: times 0, 23219 and 46439 give 23220. Returns -1
     * if data ends first or the cap is reached. The 1 MiB buffer is freed on both paths, and the
     * extractor is left partway into the track.
     */
    private int computeSampleInterval(MediaExtractor extractor){
        ByteBuffer mInputBuffer = XRender.allocNativeBuffer(1024 * 1024 * 1);
        int count = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long firstPts = 0;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        while(true){
            ++count;
            info.offset = 0;
            info.size = extractor.readSampleData(mInputBuffer, info.offset);
            if(info.size < 0) {
                info.size = 0;
                break;
            }
            else{
                if(count > 5){
                    break;
                }

                Log.d(TAG, "getSampleTime = " + extractor.getSampleTime());
                if (firstPts == 0){
                    firstPts = extractor.getSampleTime();
                    extractor.advance();
                }
                else{
                    XRender.freeNativeBuffer(mInputBuffer);
                    return (int)(extractor.getSampleTime() - firstPts);
                }
            }
        }
        XRender.freeNativeBuffer(mInputBuffer);
        return -1;
    }

    /**
     * Runs decoding on the caller's thread and returns only when decoding terminates or throws;
     * interrupting that thread stops it. Any exception releases the codec and the extractor, and
     * the return value is always 0.
     */
    public long pumpDecoder() {
        try {
            decodeLoop();
        } catch (Exception e) {
            // decoder is null when a restart failed to configure a new one.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            Log.d(TAG, "InterruptedException");
        }
        return 0;
    }

    /**
     * Blocks until a chunk is queued.
     */
    public PcmChunk takeBuffer() throws InterruptedException{
        return outputQueue.take();
    }

    /**
     * Selects the first track whose MIME type starts with audio/ and creates a matching decoder.
     * decoder must be null on entry, as the constructors and releaseCodec leave it, so that a
     * missing track is detected. Measuring the interval moves the extractor, which is why
     * decodeLoop seeks before reading.
     */
    public void configureDecoder() throws IOException{
        int numTracks = extractor.getTrackCount();
        Log.d(TAG, "numTracks: " + numTracks);
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                audioTrack = i;
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(format, null, null, 0);
                audioFormat = format;
                break;
            }
        }
        if (decoder == null) {
            throw new IllegalArgumentException("No decoder for file format");
        }
        sampleRate = getSampleRate();
        sampleIntervalUs = computeSampleInterval(extractor);
        // When no two timestamps could be read, one AAC frame (1024 samples) is taken as the
        // interval; a negative one would keep the timeline from ever passing the end.
        if (sampleIntervalUs <= 0) {
            // Example: 44100 Hz gives 1024000000 / 44100 = 23219 µs.
            sampleIntervalUs = (int) (1024 * 1000000L / sampleRate);
        }
        Log.d(TAG, "sampleRate = " + sampleRate + ", audioSample = " + sampleIntervalUs);
        decoder.start();
        // Clearing inputEnded lets a rebuilt decoder receive input again.
        inputEnded = false;
    }

    public int getSampleRate(){
        // This works only after configureDecoder has stored an audio track format.
        return audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public void setSyncState(AudioWriterThread.WriteProgress writeProgress) {
        this.syncState = writeProgress;
    }

    public void setLooping(boolean looping){
        this.looping = looping;
    }

    public int available() throws InterruptedException{
        // Returns a snapshot of how many chunks are waiting in the shared queue.
        return outputQueue.size();
    }

    /**
     * Holds one decoded block: size matches data.length, and timeUs is the chunk's end time on the
     * syncState timeline.
     */
    public class PcmChunk{
        public byte[] data;
        public int size;
        public long timeUs;
        public int flags;
        public boolean wrapped = false;
        public PcmChunk(byte[] data, int size, long timeUs, boolean wrapped, int flags){
            this.data = data;
            this.size = size;
            this.timeUs = timeUs;
            this.wrapped = wrapped;
            this.flags = flags;
        }
    }

    public interface PcmListener {
        void onPcmData(byte[] data, int bytes);
    }

    /**
     * Works like the path constructor, but opens a raw resource by passing the extractor the
     * descriptor's start offset and length.
     */
    public AudioDecoder(Context context, int rawFilePath, long start, long duration, long offset, BlockingQueue<PcmChunk> buffer) throws IOException {
        Log.d(TAG, "audio duration: " + duration);
        durationUs = duration * 1000;
        startUs = start * 1000;
        offsetUs = offset * 1000;
        extractor = new MediaExtractor();
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawFilePath);
        extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        outputQueue = buffer;
        configureDecoder();
    }
}
