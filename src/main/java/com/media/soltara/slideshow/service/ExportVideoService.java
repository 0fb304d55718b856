package com.media.soltara.slideshow.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.editor.SaveVideoActivity;
import com.media.soltara.slideshow.editor.VideoGlRenderer;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;

import media.AlternateVideoEncoder;
import app.media.GlFilterShaders;
import app.media.SlideshowDatabase;
import app.media.VideoEncoder;
import app.media.EditedVideoEncoder;
import app.media.VideoItem;

/**
 * Class to export video on editor mode
 */
public class ExportVideoService extends Service {

    // Constants
    public static final String actionStartEncode = "com.editor.ACTION_START_ENCODE";
    /**
     * StopReceiver matches this action to route a stop here, so it must differ from
     * ExportSlideshowService's stop action.
     */
    public static final String actionStopEncode = "com.editor.ACTION_STOP_ENCODE";
    /**
     * This is the same id used for startForeground, the progress updates and the cancel in
     * onDestroy.
     */
    private static final int notificationId = 121;
    private static final String channelId = "VideoExport";
    private VideoItem exportInfo;

    // Class manage notification service
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private EditedVideoEncoder encoder;
    private String draftPath;
    private String outputPath;
    /**
     * Set both by a stop and by a successful finish. Once set, it blocks further progress
     * notifications and a second rename and insert.
     */
    private boolean isCancelled = false;


    private void startExport(Intent intent) {
        isCancelled = false;
        // This is the final path. The encoder writes to draftPath, and the file is renamed here on
        // success.
        outputPath = intent.getStringExtra("video_output_path");

        // Information video
        this.exportInfo = new VideoItem();
        this.exportInfo.title = intent.getStringExtra("video_title");
        this.exportInfo.path = outputPath;
        this.exportInfo.createdAt = System.currentTimeMillis();

        String originVideoPath = intent.getStringExtra("video_path");
        int[] videoResolution = intent.getIntArrayExtra("video_resolution");
        float scale = intent.getFloatExtra("video_scale", 1.0f);

        // Get item width to calculate scale
        int previewWidth = intent.getIntExtra("preview_video_width", 0);
        int blurEffectId = intent.getIntExtra("video_blur_effect_id", -1);
        String[] colorValues = intent.getStringArrayExtra("video_bg_color_values");

        // Check whether add watermark or not
        boolean removeWatermark = intent.getBooleanExtra("remove_watermark", false);

        // If audio is empty use audio original from video
        int audioSampleRate;
        // With no added track, the rate comes from the original video. Otherwise only the first
        // track's rate is used.
        if (TrackPlaylist.getInstance().isEmpty()) {
            audioSampleRate = MediaUtils.getAudioSampleRate(originVideoPath);
        } else {
            audioSampleRate = MediaUtils.getAudioSampleRate(TrackPlaylist.getInstance().getTrack(0).path);
        }

        // Duration of video used for updating db
        this.exportInfo.duration = MediaUtils.getDuration(videoResolution);

        // On export finish listener
        VideoGlRenderer.onExportFinish listener = new VideoGlRenderer.onExportFinish() {
            @Override
            public void onProgress(int percent, boolean state) {
                onExportProgress(percent, state);
            }

            @Override
            public void finish() {
                // Stopping the service leads to onDestroy, which cancels the notification.
                stopSelf();
            }
        };

        // Choose the encoder by preference
        if (PreferenceStore.getLegacyVideoEncoderType(this) == 0) {
            this.encoder = new AlternateVideoEncoder(this, draftPath, listener, audioSampleRate, removeWatermark);
        } else {
            this.encoder = new VideoEncoder(this, draftPath, listener, audioSampleRate, removeWatermark);
        }

        // Add blur color or color to output
        if (colorValues == null) {
            encoder.setBlurIndex(blurEffectId);
        } else {
            encoder.setColorValues(colorValues);
        }

        // Add filter to output
        int filterShaderIndex = intent.getIntExtra("video_shader_filter_pos", 0);
        // The index defaults to 0 and must be within allShaders.
        encoder.setFilterSource(GlFilterShaders.allShaders[filterShaderIndex]);

        // Start export
        new Thread(() -> runEncode(videoResolution, scale, originVideoPath, previewWidth)).start();
        // Log event start export video
        AnalyticsTracker.logEvent("video_editor_exporting");
    }

    // ===========================================
    // region Notification progress
    // ===========================================
    private Notification buildNotification() {
        Intent intent = new Intent(this, StopReceiver.class);
        intent.setAction(actionStopEncode);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.notificationBuilder.setSmallIcon(R.drawable.ic_notification_export);
        } else {
            this.notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        this.notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.exporting_video))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop, getString(R.string.stop), pIntent)
                .setProgress(100, 0, false);

        Intent notificationIntent = new Intent(this, SaveVideoActivity.class);
        // Brings back the open save screen instead of starting a second one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intentNotify = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationBuilder.setContentIntent(intentNotify);

        return this.notificationBuilder.build();
    }

    /**
     * Callback listener progress
     *
     * @param percent percent of export progress
     */
    private void onExportProgress(int percent, boolean state) {
        // At 100 or above the export has ended, and state tells success from failure. Below 100 is
        // progress.
        if (percent >= 100) {         // Export finished
            if (state) {
                // Makes sure the rename and database insert run only once.
                if (!isCancelled) {
                    isCancelled = true;

                    //if export success then rename draft File to final File
                    File original = new File(exportInfo.path);
                    File next = new File(draftPath);
                    original.getParentFile().mkdirs();
                    if (next.renameTo(original)) {
                        // Update new export video
                        SlideshowDatabase.getInstance(ExportVideoService.this).insertVideo(ExportVideoService.this, exportInfo);
                        notifyProgress(percent);
                    } else {
                        // A draft that cannot be moved to the output path is a failed export.
                        next.delete();
                        if (SaveVideoActivity.messageHandler != null) {
                            SaveVideoActivity.messageHandler.sendEmptyMessage(SaveVideoActivity.MSG_STOPPED);
                        }
                    }
                    stopForeground(true);
                }
            } else { // Export failed

                // Remove the draft the encoder wrote, which is not completed
                File fileExport = new File(draftPath);
                if (fileExport.exists()) {
                    fileExport.delete();
                }
                // A stop has already reached the save screen; a failure is told here.
                if (!isCancelled && SaveVideoActivity.messageHandler != null) {
                    SaveVideoActivity.messageHandler.sendEmptyMessage(SaveVideoActivity.MSG_STOPPED);
                }

                // Remove notification
                stopForeground(true);
            }
        } else {            // Percent change but not finished
            updateProgress(percent);

            // Send message to SaveVideoActivity class to display progress status
            notifyProgress(percent);
        }
    }

    /**
     * update export progress
     *
     * @param progress export progress
     */
    private void updateProgress(int progress) {
        if (isCancelled) {
            return;
        }
        this.notificationBuilder.setProgress(100, progress, false);
        this.notificationManager.notify(notificationId, this.notificationBuilder.build());
    }

    /**
     * Export video with information set
     *
     * @param videoResolution video resolution information
     * @param scale           video scale after export
     * @param originVideoPath path of original video
     */
    private void runEncode(int[] videoResolution, float scale, String originVideoPath, int previewWidth) {

        // Get scale
        int w = MediaUtils.getWidth(videoResolution);
        int h = MediaUtils.getHeight(videoResolution);
        // size[0] and size[1] become the output width and height, which also give the stored
        // resolution string.
        int[] size = MediaUtils.getEvenDimensions(w, h, scale);

        // Width and height when scale success
        int width = size[0];
        int height = size[1];
        this.exportInfo.resolution = width + "x" + height;

        // If list track is empty then use audio track original
        int audioTrackCount;
        // With no added track, the count comes from the original video. With any added track, 2 is
        // passed.
        if (TrackPlaylist.getInstance().isEmpty()) {
            // get track count from original video
            audioTrackCount = MediaUtils.getTrackCount(originVideoPath);
        } else {
            audioTrackCount = 2;
        }
        encoder.encode(originVideoPath, previewWidth, videoResolution, width, height, audioTrackCount);
    }


    /**
     * Send message progress to SaveVideoActivity class
     *
     * @param percent export progress
     */
    private void notifyProgress(int percent) {
        Message message = new Message();
        // MSG_PROGRESS with the percent in arg1. The final message uses the same code with arg1 at 100
        // or more.
        message.what = SaveVideoActivity.MSG_PROGRESS;
        message.arg1 = percent;
        if (SaveVideoActivity.messageHandler != null) {
            SaveVideoActivity.messageHandler.sendMessage(message);
        }
    }
    // endregion

    // ===========================================
    // region Init instance
    // ===========================================

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.enableLights(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        File dir = new File(MediaUtils.getCacheFolderPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The same fixed draft path as ExportSlideshowService, in the same cache folder.
        this.draftPath = MediaUtils.getCacheFolderPath() + File.separator + "draft_video.mp4";
    }

    @Override
    public void onDestroy() {
        this.notificationManager.cancel(notificationId);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case actionStartEncode:
                    // The notification exists before the encoder can report progress on it.
                    startForeground(notificationId, buildNotification());
                    startExport(intent);
                    break;

                // Stop export
                case actionStopEncode:
                    // The notification is removed even when no encoder exists. isCancelled is set
                    // only when one does.
                    stopForeground(true);
                    if (this.encoder != null) {
                        isCancelled = true;
                        this.encoder.stop();
                    }
                    break;
            }
        }
        return START_NOT_STICKY; //not restart when service killed
    }
    //endregion
}
