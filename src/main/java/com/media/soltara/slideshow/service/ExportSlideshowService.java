package com.media.soltara.slideshow.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.ui.SaveActivity;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.LogUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.mivitro.core.SlideManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import app.media.AudioWriterThread.AudioSegment;
import app.media.FfmpegVideoEncoder;
import app.media.Renderer;
import app.media.ScreenRecorder;
import app.media.SlideshowDatabase;
import app.media.VideoItem;

/**
 * Service for encoding slideshow as video
 */
public class ExportSlideshowService extends Service implements ScreenRecorder.ProgressListener {

    /**
     * Static so the finish handler can mark the draft as exported. It is 0 when the intent has no
     * "draft_id" and is reset to 0 in onDestroy.
     */
    public static int draftId = 0;

    /** True from onCreate to onDestroy; MediaUtils.isExportServiceRunning reads it. */
    public static boolean running = false;

    // Constants
    public static final String actionStartEncode = "com.mivitro.ACTION_START_ENCODE";
    /**
     * StopReceiver compares incoming actions against this string to route a stop back to this
     * service, so it must differ from ExportVideoService's stop action.
     */
    public static final String actionStopEncode = "com.mivitro.ACTION_STOP_ENCODE";
    /**
     * One id is shared by startForeground, the progress updates and the cancel in onDestroy, so
     * they all act on one notification.
     */
    private static final int notificationId = 121;
    private static final String channelId = "SlideshowExport";
    private VideoItem exportInfo;
    private static final String TAG = ExportSlideshowService.class.getSimpleName();

    // Class manage notification service
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Class to export video thread
    private RenderThread renderThread = null;
    private String draftPath;
    private boolean isFinished = false;

    /**
     * Update notification progress
     *
     * @param progress progress of export video
     */
    private void updateProgress(int progress) {
        // Once the export has finished or been stopped, late progress callbacks must not post the
        // notification again.
        if (isFinished) {
            return;
        }
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * On start encode: get information and start encode thread
     *
     * @param intent contains encode information
     */
    private void startExport(Intent intent) {
        // Reset so that a new export on the same service instance shows progress again.
        isFinished = false;
        int videoEncoderType = PreferenceStore.getVideoEncoderType(this);
        int videoHeight = intent.getIntExtra("video_height", 720);

        // With no SlideManager entries there is nothing to render: the service stops and the save
        // screen shows the stopped notice.
        if (SlideManager.getInstance().size() <= 0) {
            sendStopped();
            stopSelf();
            return;
        }
        draftId = intent.getIntExtra("draft_id", 0);

        String videoBlendPath = intent.getStringExtra("video_blend_path");
        // The thread must exist before its size, rate and renderer settings below are assigned,
        // and all of them must be set before start().
        this.renderThread = new RenderThread(this, videoEncoderType, videoBlendPath);

        // Create new object and save information
        exportInfo = new VideoItem();
        exportInfo.title = intent.getStringExtra("video_title");
        exportInfo.path = intent.getStringExtra("video_path");
        exportInfo.createdAt = System.currentTimeMillis();

        // Falls back to 1280x720 when the extras are missing, which gives a resolution string of
        // "1280x720".
        this.renderThread.width = intent.getIntExtra("video_width", 1280);
        this.renderThread.height = videoHeight;
        exportInfo.resolution = this.renderThread.width + "x" + this.renderThread.height;

        // Encode video resolution and frame rate
        this.renderThread.draftPath = draftPath;
        // The stored preference is scaled by a million, so a stored 8 becomes 8000000. Stored
        // values above 2147 do not fit in an int.
        this.renderThread.bitRate = PreferenceStore.getVideoBitrate(this) * 1000000;
        this.renderThread.frameRate = PreferenceStore.getVideoFrameRate(this);

        // Set width of preview frame to calculate scale
        this.renderThread.renderer.setPreviewWidth(intent.getIntExtra("preview_video_width", 1080));

        // Check add watermark or not
        this.renderThread.renderer.setHasWatermark(intent.getBooleanExtra("has_watermark", true));
        this.renderThread.renderer.setFrameSize(this.renderThread.width, this.renderThread.height);
        int frameResId = intent.getIntExtra("frame_res_id", 0);
        this.renderThread.renderer.setFrameResId(frameResId);

        // Audio output bitrate and sample rate
        int audioBitrate = PreferenceStore.getAudioBitrate(this);
        // Anything below 96, including 0, is replaced by 256 rather than raised to 96.
        if (audioBitrate < 96) audioBitrate = 256;

        // Convert to Bps
        audioBitrate = audioBitrate * 1000;

        // Get list of object need to export
        List<AudioSegment> segmentList = TrackPlaylist.getInstance().getPlaybackClips();
        // Starts at 44100 and keeps the highest clip rate, so the output never drops below 44100.
        // Clips at 22050 and 48000 give 48000, and an empty playlist keeps 44100.
        int sampleRate = 44100;
        for (AudioSegment segment : segmentList) {
            int clipSampleRate = MediaUtils.getAudioSampleRate(segment.path);

            // The output sample rate will be higher sample rate of preset sample rate and segment sample rate
            if (clipSampleRate > sampleRate) {
                sampleRate = clipSampleRate;
            }
        }

        // Set encode information
        this.renderThread.renderer.configureExport(this.renderThread.bitRate, this.renderThread.frameRate, audioBitrate, sampleRate);
        this.renderThread.renderer.setAudioSamples(segmentList);

        // Set background image to export
        String pathBackgroundImage = intent.getStringExtra("background_image_path");
        int radiusBlur = intent.getIntExtra("radius_blur", 25);
        this.renderThread.renderer.setBackground(pathBackgroundImage, radiusBlur);

        // Start thread
        this.renderThread.start();
        // Blocks until run() has created the handler. Without this wait, a stop that arrives right
        // after start could get a null from getHandler().
        this.renderThread.awaitReady();

        // Log start event
        if (videoBlendPath != null) {
            AnalyticsTracker.logEvent("video_frame_exporting");
        } else {
            AnalyticsTracker.logEvent("slideshow_exporting");
        }
    }

    // ===========================================
    // region Start notification
    // ===========================================

    /**
     * Create notification channel
     */
    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and later. Below that, nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = getString(R.string.app_name);
        // Low importance, with lights and vibration off, keeps the ongoing progress notification
        // silent.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.enableLights(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Build notification with receiver
     *
     * @return new notification
     */
    private Notification buildNotification() {
        // The stop button sends a broadcast to StopReceiver, which turns the action back into a
        // startService call on this service.
        Intent intent = new Intent(this, StopReceiver.class);
        intent.setAction(actionStopEncode);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_export);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.exporting_video))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop,
                        getString(R.string.stop), pIntent)
                .setProgress(100, 0, false);

        Intent notificationIntent = new Intent(this, SaveActivity.class);
        // Tapping the notification body brings back the open SaveActivity, or opens one that
        // rejoins this export.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intentNotify = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(intentNotify);

        return notificationBuilder.build();
    }

    // ===========================================
    // region Service override methods
    // ===========================================
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onProgress(int percent, boolean result) {
        Message message;

        // Values below 100 are progress. At 100 or above the export has ended, and result tells
        // success from failure.
        if (percent < 100) {
            // upgrade progress
            updateProgress(percent);

            // Send a message to saveActivity class to display progress
            message = new Message();
            // msgExportProgress carries the percent in arg1. The final message uses the same code
            // with arg1 at 100 or more.
            message.what = SaveActivity.msgExportProgress;
            message.arg1 = percent;
            if (SaveActivity.messageHandler != null) {
                SaveActivity.messageHandler.sendMessage(message);
            }
        } else {

            // if export success then rename draft file to the output path; a draft that cannot
            // be moved there is a failed export
            if (result && new File(draftPath).renameTo(new File(exportInfo.path))) {
                // Set first, so progress callbacks that arrive after this point leave the
                // notification alone.
                isFinished = true;

                //Send a message to saveActivity class to show export success
                message = new Message();
                message.what = SaveActivity.msgExportProgress;
                message.arg1 = percent;
                // Passing true also removes the progress notification.
                stopForeground(true);
                // The duration is read from the output path, so this must come after the rename.
                exportInfo.duration = MediaUtils.getVideoDuration(exportInfo.path);
                SlideshowDatabase.getInstance(ExportSlideshowService.this).insertVideo(ExportSlideshowService.this, exportInfo);
                if (SaveActivity.messageHandler != null) {
                    SaveActivity.messageHandler.sendMessage(message);
                }

                // Clear the saved export path preference
                PreferenceStore.saveString(this, "pref_video_export_path", null);
                // Uses the static draftId, which is 0 when the intent carried none.
                SlideshowDatabase.getInstance(ExportSlideshowService.this).markDraftExported(draftId);
                PreviewActivity.isExporting = false;
                PreviewActivity.editSelectedText.clear();

            } else {
                // outputFile is set in run() to the draft path, so on failure the draft file is
                // deleted, and the save screen is told.
                if (renderThread != null && renderThread.outputFile != null) {
                    renderThread.outputFile.delete();
                }
                sendStopped();
            }

            // Shutdown render thread
            if (renderThread != null) {
                // The shutdown runs on the render thread. It stops recording, quits the looper and
                // stops the service, so both outcomes end the service here.
                renderThread.getHandler().requestShutdown();
            }
        }
    }

    private void sendStopped() {
        if (SaveActivity.messageHandler != null) {
            SaveActivity.messageHandler.sendEmptyMessage(SaveActivity.msgShowStopped);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // The cache folder must exist before the draft file is written there. The draft always has
        // the same fixed name, so only one export can use it at a time.
        File dir = new File(MediaUtils.getCacheFolderPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        draftPath = MediaUtils.getCacheFolderPath() + File.separator + "draft_video.mp4";
    }

    @Override
    public void onDestroy() {
        running = false;
        draftId = 0;
        notificationManager.cancel(notificationId);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {

                case actionStartEncode:
                    // buildNotification creates notificationBuilder, which updateProgress depends
                    // on, so it comes before the render thread starts.
                    startForeground(notificationId, buildNotification());
                    startExport(intent);
                    break;

                // Receive notification to stop export
                case actionStopEncode:
                    // Ignored when no thread exists or the export has already ended, so repeated
                    // stop taps do nothing.
                    if (renderThread != null && !isFinished) {

                        // Shut down the render thread, which also stops the service
                        renderThread.getHandler().requestShutdown();
                        isFinished = true;
                        stopForeground(true);

                    }
                    break;
            }
        }

        return START_NOT_STICKY;
    }
    // endregion

    /**
     * Thread to export video. Manager Renderer class
     */
    private static class RenderThread extends Thread {
        /**
         * volatile because run() writes the handler on the render thread, while other threads read
         * it through getHandler().
         */
        private volatile RenderHandler handler;
        private Renderer renderer;
        private final Object lock = new Object();
        private boolean ready = false;
        int width = 1280;
        int height = 720;
        int bitRate;
        int frameRate;
        File outputFile = null;
        String draftPath;
        private Context context;

        /**
         * Encoder type 0 selects ScreenRecorder. Any other value selects FfmpegVideoEncoder.
         */
        RenderThread(Context context, int videoEncoderType, String videoBlendPath) {
            this.context = context;

            // Choose the renderer by encoder type
            if (videoEncoderType == 0) {
                this.renderer = new ScreenRecorder(context, videoBlendPath);
            } else {
                this.renderer = new FfmpegVideoEncoder(context, videoBlendPath);
            }
        }

        // ===========================================
        // region Thread superclass override methods
        // ===========================================
        @Override
        public void run() {

            // Start handler in thread
            Looper.prepare();
            // Looper.prepare above must come first, because the handler binds to this thread's
            // looper.
            this.handler = new RenderHandler(this);
            // Ready is signalled as soon as the handler exists, before recording starts.
            synchronized (lock) {
                ready = true;
                lock.notify();
            }
            // Creates the slideshow folder, although the output is written to draftPath.
            File dir = new File(MediaUtils.getSlideshowFolderPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            outputFile = new File(draftPath);

            // Start renderer and wait for handler.requestShutdown() from onProgress method
            this.renderer.startRecording(outputFile.getAbsolutePath());
            Looper.loop();
        }
        // endregion

        // ===========================================
        // region Renderer thread method
        // ===========================================

        /**
         * Force loop exit.  Call from other thread.
         */
        private void shutdown() {
            LogUtils.logDebug(TAG, "shutdown");
            this.renderer.stopRecording();
            Looper.myLooper().quit();
            if (context instanceof Service) {
                Service service = (Service) context;
                service.stopSelf();
            }
        }

        /**
         * Await ready signal
         */
        void awaitReady() {
            synchronized (lock) {
                // The loop guards against spurious wakeups. Interrupts are swallowed and the wait
                // resumes.
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Returns the render thread's Handler.  This may be called from any thread.
         */
        RenderHandler getHandler() {
            return this.handler;
        }

        /**
         * Handles a frame message by shutting the thread down.
         */
        void onFrame(long timeStamp) {
            shutdown();
        }
        // endregion
    }

    // ===========================================
    // region Renderer thread handler
    // ===========================================
    private static class RenderHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the thread object reachable. Messages
         * handled after it is collected are dropped.
         */
        private WeakReference<RenderThread> renderThreadRef;

        /**
         * Only MSG_SHUTDOWN and MSG_DRAW are handled. MSG_REDRAW and MSG_RESIZE fall to the
         * default branch and throw.
         */
        private static final int MSG_SHUTDOWN = 5;
        private static final int MSG_DRAW = 2;
        private static final int MSG_RESIZE = 1;
        private static final int MSG_REDRAW = 0;

        RenderHandler(RenderThread rt) {
            renderThreadRef = new WeakReference<>(rt);
        }

        /**
         * Sends the "stop" message, which will set the Looper to "quit".  The thread will
         * transition to TERMINATED.
         */
        void requestShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        /**
         * Sends a "draw" message.
         */
        public void requestDraw() {
            sendMessage(obtainMessage(MSG_REDRAW));
        }

        /**
         * Sends an update frame message.
         */
        public void requestFrame(long timeStamp) {
            // The 64-bit timestamp is split into the high 32 bits in arg1 and the low 32 bits in
            // arg2. For example, 0x100000002 gives arg1 1 and arg2 2.
            sendMessage(obtainMessage(MSG_DRAW, (int) (timeStamp >> 32), (int) timeStamp));
        }

        /**
         * Sends a "resize" message.
         */
        public void requestResize(int width, int height) {
            sendMessage(obtainMessage(MSG_RESIZE, width, height));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            RenderThread renderThread = renderThreadRef.get();
            if (renderThread == null) {
                LogUtils.logDebug(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                case MSG_DRAW:
                    // The low half is masked so that a negative arg2 does not sign-extend. An arg2
                    // of -1 adds 0xffffffff, not -1.
                    renderThread.onFrame(((long) msg.arg1 << 32) | ((long) msg.arg2 & 0xffffffffL));
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
        // endregion
    }
}
