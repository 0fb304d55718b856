/*
 * Runs the screen that starts a slideshow export in a background service, shows its progress, and
 * then hands over to a video player fragment. onCreate either opens a finished video named in the
 * "open_video" extra, or installs the static messageHandler through which progress
 * (msgExportProgress, percent in arg1) and stop notices (msgShowStopped) arrive, then starts a new
 * export or reattaches to a running one. updateExportProgress treats 100 or more as done: it swaps
 * in the player, posts a notification when the screen is hidden, and then takes either the ad path
 * or the rate dialog. Stopping sends a stop action to the service and returns to PreviewActivity.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.bsoft.core.AdManager;
import com.bsoft.core.RateHelper;
import com.bsoft.core.DialogHelper;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.util.Random;

import media.VideoSize;

public class SaveActivity extends AppCompatActivity {

    /**
     * Used both for the channel created on Android O and later and for the notification builder,
     * so the two must stay equal.
     */
    private static final String notificationChannelId = "Slideshow";
    /**
     * A single fixed id makes each completion notification replace the previous one and lets
     * onStart cancel it.
     */
    private static final int notificationId = 123;

    /**
     * Message code for progress, with the percent carried in arg1; 100 or more means the export is
     * finished.
     */
    public static final int msgExportProgress = 10;
    /**
     * Message code telling this screen that the export was stopped.
     */
    public static final int msgShowStopped = 11;

    /**
     * isVisible is true between onStart and onStop; exportDone turns true once progress reaches
     * 100 and from then on stopExport only shows a success toast.
     */
    private boolean isVisible,exportDone = false,showStopButton,hasWatermark;
    private AlertDialog stopDialog;
    private CircleProgressBar progressBar;
    /**
     * draftId stays 0 unless an intent, saved state or the running service supplies one.
     */
    private int draftId = 0, videoRatio,frameResId, radiusBlur;
    /**
     * A non-null blendPath selects the "video_frame_" analytics event names instead of the
     * "slideshow_" ones.
     */
    private String videoTitle,outputPath, backgroundImagePath, blendPath;
    private NotificationManager notificationManager;
    /**
     * Static so the export service can reach the current screen without holding it; it is set only
     * on the export branch of onCreate and cleared in onDestroy, so it can be null.
     */
    public static Handler messageHandler;

    @Override
    public void onBackPressed() {
        // When main_layout holds a BaseFragment, back just closes the screen; otherwise, as during
        // an export where no fragment has been added, back asks whether to stop the export.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof BaseFragment) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            showStopExportDialog();
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        // Keeps the display on while encoding; the flag is cleared when progress reaches 100.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Remote config only decides whether the stop button is shown; back and the toolbar still
        // offer the stop dialog.
        showStopButton = RemoteConfigHelper.hasStopExport();
        // A non-empty "open_video" path, as sent by the completion notification, means the video
        // already exists, so only the player is shown and no handler or progress views are set up.
        String videoPath = getIntent().getStringExtra("open_video");
        if (!TextUtils.isEmpty(videoPath)) {
            // The title is the text after the last slash, e.g. "/a/b/clip.mp4" gives "clip.mp4"; a
            // path with no slash gives the whole string, since lastIndexOf returns -1.
            videoTitle = videoPath.substring(videoPath.lastIndexOf("/") + 1);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, VideoPlayerFragment.newInstance(videoTitle, videoPath,true))
                    .commit();
        } else {
            // Created on the main thread with no Looper argument, the handler runs handleMessage
            // on the UI thread, so views can be touched directly.
            messageHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    switch (msg.what) {
                        case SaveActivity.msgShowStopped:
                            showExportStoppedDialog();
                            break;
                        case SaveActivity.msgExportProgress:
                            updateExportProgress(msg.arg1);
                            break;
                    }
                }
            };

            UnifiedNativeAdView adView = findViewById(R.id.ad_view);
            // The size check keeps Random.nextInt from being called with 0, which would throw.
            int size = AdManager.getInstance().getNativeAds().size();
            if (MyApplication.adsEnabled && size > 0) {
                MediaUtils.populateNativeAd(AdManager.getInstance().getNativeAd(new Random().nextInt(size)), adView);
            }
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(this::onToolbarBack);
            progressBar = findViewById(R.id.line_progress);
            if (showStopButton) {
                findViewById(R.id.btn_stop).setOnClickListener(this::onStopButtonClicked);
            } else {
                findViewById(R.id.btn_stop).setVisibility(View.GONE);
            }
            // The export is started or reattached only on first creation. A recreated activity
            // therefore never starts a second encode, and takes back what the first one knew.
            if (savedInstanceState != null) {
                // Only the fields written in onSaveInstanceState come back; ratio, frame,
                // background and blur are needed only to start the service and are not restored.
                draftId = savedInstanceState.getInt("draft_id");
                hasWatermark = savedInstanceState.getBoolean("has_watermark");
                videoTitle = savedInstanceState.getString("video_title");
                outputPath = savedInstanceState.getString("video_path");
                blendPath = savedInstanceState.getString("video_blend_path");
            } else {
                // With no saved state but a running service, the screen reattaches: the draft id
                // comes from the service's static field and the path from the preference that
                // startExportFromIntent writes. hasWatermark and blendPath keep their defaults,
                // false and null.
                if (MediaUtils.isExportServiceRunning(this)) {
                    draftId = ExportSlideshowService.draftId;
                    outputPath = PreferenceStore.getStringOrNull(this, "pref_video_export_path");
                    // The preference is null after stopExport, leaving the title unset.
                    if (outputPath != null)
                        videoTitle = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                } else {
                    // Neither saved state nor a running service, so a new export begins.
                    startExportFromIntent(getIntent());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("draft_id", draftId);
        outState.putBoolean("has_watermark", hasWatermark);
        outState.putString("video_title", videoTitle);
        outState.putString("video_path", outputPath);
        outState.putString("video_blend_path", blendPath);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handler stops messages from reaching a destroyed activity.
        messageHandler = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;
        // Coming back to the foreground removes the completion notification, since the player is
        // shown here instead.
        notificationManager.cancel(notificationId);
    }

    @Override
    public void onStop() {
        // While false, progress is not drawn and completion is reported through a notification.
        isVisible = false;
        super.onStop();
    }

    private void onToolbarBack(View view) {
        onBackPressed();
    }

    private void onStopButtonClicked(View view) {
        showStopExportDialog();
    }

    private void onGoBackClicked(DialogInterface dialogInterface, int i) {
        goToPreview();
    }

    private void onStopExportConfirmed(DialogInterface dialogInterface, int i) {
        stopExport();
    }

    //////////dialog rate//////////

    @SuppressLint("SetTextI18n")
    private void showRateAppDialog() {
        // The dialog shows only when RateHelper allows it.
        if (RateHelper.shouldShowRateDialog()) {
            // The layout and string resources for this dialog carry the lib_ prefix used by the
            // rate library.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            View wrapView = View.inflate(this, R.layout.lib_core_dialog_rate_app, null);
            alertDialogBuilder.setView(wrapView);

            TextView msgRate = wrapView.findViewById(R.id.dialog_rating_message);
            // The message is built from three strings joined by single spaces.
            msgRate.setText(getString(R.string.lib_rate_dialog_message_1) + " " + getString(R.string.lib_rate_dialog_message_2) + " " + getString(R.string.lib_rate_dialog_message_3));

            Dialog dialog = alertDialogBuilder.create();
            ImageView rateIcon = wrapView.findViewById(R.id.ic_rate_app);
            ImageView starOne = wrapView.findViewById(R.id.star_1);
            ImageView starTwo = wrapView.findViewById(R.id.star_2);
            ImageView starThree = wrapView.findViewById(R.id.star_3);
            ImageView starFour = wrapView.findViewById(R.id.star_4);
            ImageView starFive = wrapView.findViewById(R.id.star_5);
            // One to three stars fill the tapped stars, store false under the rate key and close
            // the dialog without opening the rate page; four and five stars also open that page.
            starOne.setOnClickListener(view -> rateWithOneStar(starOne, dialog, view));
            starTwo.setOnClickListener(view -> onRatedTwoStars(starOne, starTwo, dialog, view));
            starThree.setOnClickListener(view -> rateWithThreeStars(starOne, starTwo, starThree, dialog, view));
            // Four stars go through FourStarClickListener, which is given this activity, the first
            // four stars, the icon and the dialog.
            starFour.setOnClickListener(new FourStarClickListener(this, starOne, starTwo, starThree, starFour, rateIcon, dialog));
            starFive.setOnClickListener(view -> rateWithFiveStars(starOne, starTwo, starThree, starFour, starFive, rateIcon, dialog, view));

            wrapView.findViewById(R.id.btn_remind_later).setOnClickListener(view -> {
                dialog.cancel();
            });
            dialog.show();
        }
    }

    private void rateWithOneStar(ImageView starOne, Dialog dialog, View view) {
        starOne.setImageResource(R.drawable.lib_rate_star_fill);
        // Every choice stores false under "android_rate_is_agree_show_dialog"; whether that hides
        // the dialog later is up to RateHelper.
        saveRatePreference(false);
        dialog.cancel();
    }

    private void onRatedTwoStars(ImageView starOne, ImageView starTwo, Dialog dialog, View view) {
        starOne.setImageResource(R.drawable.lib_rate_star_fill);
        starTwo.setImageResource(R.drawable.lib_rate_star_fill);
        saveRatePreference(false);
        dialog.cancel();
    }

    private void rateWithThreeStars(ImageView starOne, ImageView starTwo, ImageView starThree, Dialog dialog, View view) {
        starOne.setImageResource(R.drawable.lib_rate_star_fill);
        starTwo.setImageResource(R.drawable.lib_rate_star_fill);
        starThree.setImageResource(R.drawable.lib_rate_star_fill);
        saveRatePreference(false);
        dialog.cancel();
    }

    private void rateWithFiveStars(ImageView starOne, ImageView starTwo, ImageView starThree, ImageView starFour, ImageView starFive, ImageView rate, Dialog dialog, View view) {
        starOne.setImageResource(R.drawable.lib_rate_star_fill);
        starTwo.setImageResource(R.drawable.lib_rate_star_fill);
        starThree.setImageResource(R.drawable.lib_rate_star_fill);
        starFour.setImageResource(R.drawable.lib_rate_star_fill);
        starFive.setImageResource(R.drawable.lib_rate_star_fill);
        // Five stars show the third rate icon, four stars the second.
        rate.setImageResource(R.drawable.lib_rate_icon_3);
        // The 500 ms delay leaves the filled stars and icon on screen before the dialog closes and
        // the rate page opens; the toast appears at once.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            closeRateDialog(dialog);
        }, 500);
        Toast.makeText(this, getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as the five-star path but fills four stars and shows the second icon.
     */
    public void onRateFourStars(ImageView starOne, ImageView starTwo, ImageView starThree, ImageView starFour, ImageView rate, Dialog dialog, View view) {
        starOne.setImageResource(R.drawable.lib_rate_star_fill);
        starTwo.setImageResource(R.drawable.lib_rate_star_fill);
        starThree.setImageResource(R.drawable.lib_rate_star_fill);
        starFour.setImageResource(R.drawable.lib_rate_star_fill);
        rate.setImageResource(R.drawable.lib_rate_icon_2);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            closeRateDialog(dialog);
        }, 500);
        Toast.makeText(this, getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared end of the four and five star paths: close the dialog, store the flag, open the rate
     * page.
     */
    private void closeRateDialog(Dialog dialog) {
        dialog.cancel();
        saveRatePreference(false);
        DialogHelper.openRatePage(this);
    }

    private void saveRatePreference(boolean value) {
        // Mode 0 is MODE_PRIVATE; the file and key names must match those RateHelper reads.
        SharedPreferences preferences = getSharedPreferences("android_rate_pref_file", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("android_rate_is_agree_show_dialog", value);
        editor.apply();
    }

    //////////share app//////////

    @SuppressLint("SetTextI18n")
    private void showShareAppDialog() {
        // Once any share button has been used, the flag is set and later calls skip straight to
        // showInterstitialAd.
        if (PreferenceStore.getBooleanValue(this, "pref_had_share_app", false)) {
            showInterstitialAd();
        } else {
            View wrapView = LayoutInflater.from(this).inflate(R.layout.dialog_share_app, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(wrapView);
            AlertDialog dialog = builder.create();
            TextView msg = wrapView.findViewById(R.id.msg_share_app);
            // The offer text is two strings joined by a space.
            msg.setText(getString(R.string.offer_sharing_1) + " " + getString(R.string.offer_sharing_2));
            wrapView.findViewById(R.id.btn_share_fb).setOnClickListener(view -> shareToFacebook(dialog, view));
            wrapView.findViewById(R.id.btn_share_insta).setOnClickListener(view -> shareToInstagram(dialog, view));
            wrapView.findViewById(R.id.btn_share_twitter).setOnClickListener(view -> shareToTwitter(dialog, view));
            wrapView.findViewById(R.id.btn_share_whatsapp).setOnClickListener(view -> shareToWhatsapp(dialog, view));
            dialog.show();
        }
    }

    /**
     * Each share button targets one app package, launches the chooser, then dismisses the dialog.
     */
    private void shareToFacebook(AlertDialog dialog, View view) {
        shareVideoToApp(this, "com.facebook.katana");
        dialog.dismiss();
    }

    private void shareToTwitter(AlertDialog dialog, View view) {
        shareVideoToApp(this, "com.twitter.android");
        dialog.dismiss();
    }

    private void shareToInstagram(AlertDialog dialog, View view) {
        shareVideoToApp(this, "com.instagram.android");
        dialog.dismiss();
    }

    private void shareToWhatsapp(AlertDialog dialog, View view) {
        shareVideoToApp(this, "com.whatsapp");
        dialog.dismiss();
    }

    /**
     * Builds a plain-text SEND intent limited to the given package and wraps it in a chooser
     * titled with the app name. The shared flag is saved only after startActivity returns, so a
     * launch that throws leaves it unset.
     */
    private void shareVideoToApp(Context context, String packageShare) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(packageShare);
        intent.setType("text/plain");
        String shareText = "Great slideshow application https://play.google.com/store/apps/details?id=" + getPackageName();
        intent.putExtra("android.intent.extra.TEXT", shareText);
        context.startActivity(Intent.createChooser(intent, getString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        PreferenceStore.saveBoolean(this, "pref_had_share_app", true);
    }

    //////////end dialog share app//////////

    private void showInterstitialAd() {
        // Acts only when this screen is visible and ads are enabled, then calls
        // MediaUtils.updateBadgeCount.
        if (isVisible && MyApplication.adsEnabled) {
            MediaUtils.updateBadgeCount(this);
        }
    }

    public void stopExport() {
        // After completion there is nothing to stop, so the user is only told the video was saved.
        if (exportDone) {
            Toast.makeText(this, R.string.msg_video_exported_success, Toast.LENGTH_SHORT).show();
        } else {
            // Clearing the saved path means a later onCreate that reattaches finds no path.
            PreferenceStore.saveString(this, "pref_video_export_path", null);
            Intent stopServiceIntent = new Intent(this, ExportSlideshowService.class);
            // The stop request goes to the same service as the start, distinguished only by the
            // action string.
            stopServiceIntent.setAction("com.mivitro.ACTION_STOP_ENCODE");
            startService(stopServiceIntent);
            if (blendPath != null) {
                AnalyticsTracker.logEvent("video_frame_stop_export");
            } else {
                AnalyticsTracker.logEvent("slideshow_stop_export");
            }
            // Returns to the preview right away without waiting for the service to confirm.
            goToPreview();
        }
    }

    private void showStopExportDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        // Not cancelable, so only Stop or Cancel closes it; it is kept in stopDialog so completion
        // or a stop notice can dismiss it.
        buider.setTitle(R.string.stop_export)
                .setMessage(R.string.msg_stop_export).setCancelable(false)
                .setPositiveButton(R.string.stop, (dialogInterface, i) -> onStopExportConfirmed(dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, null);
        stopDialog = buider.create();
        if (stopDialog.getWindow() != null)
            stopDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        stopDialog.show();
    }

    private void updateExportProgress(int progress) {
        // While hidden, the bar is left as is; the next message after onStart brings it up to
        // date.
        if (isVisible) {
            progressBar.setProgress(progress);
        }
        if (progress >= 100) {
            if (blendPath != null) {
                AnalyticsTracker.logEvent("video_frame_export_done");
            } else {
                AnalyticsTracker.logEvent("slideshow_export_done");
            }
            // Encoding is over, so the screen may turn off again.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            exportDone = true;
            if (stopDialog != null && stopDialog.isShowing())
                stopDialog.dismiss();
            // When visible, the player replaces the screen with a fade and a normal commit; when
            // hidden, a notification is posted and commitAllowingStateLoss is used, because after
            // onStop the state may already be saved and commit would throw.
            if (isVisible) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.main_layout, VideoPlayerFragment.newInstance(videoTitle, outputPath, true))
                        .commit();
            } else {
                // Channels exist only from API 26; creating one again with the same id does not
                // add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.app_name), importance);
                    notificationChannel.enableLights(false);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // The same thumbnail is used as large icon and big picture; it can be null if no
                // frame can be read.
                Bitmap icon = ThumbnailUtils.createVideoThumbnail(outputPath, MediaStore.Images.Thumbnails.MINI_KIND);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setLargeIcon(icon)
                        .setContentText(getString(R.string.msg_export_video_success))
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon))
                        .setAutoCancel(true);
                // Before API 26, priority and sound are set on the notification itself; from 26
                // the channel's high importance governs them.
                if (Build.VERSION.SDK_INT < 26) {
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    notificationBuilder
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                // Tapping reopens this activity with "open_video", so onCreate takes the
                // player-only branch.
                Intent resultIntent = new Intent(this, SaveActivity.class);
                resultIntent.putExtra("open_video", outputPath);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extra with the newest path.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationManager.notify(notificationId, notificationBuilder.build());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, VideoPlayerFragment.newInstance(videoTitle, outputPath, true))
                        .commitAllowingStateLoss();
            }
            PreferenceStore.incrementExportDoneCount(this);
            // Current time in ms mod 2 is 0 or 1, e.g. ...1234 gives 0 and the ad path, ...1235
            // gives 1 and the rate dialog, so each comes up about half the time.
            int random = (int) (System.currentTimeMillis() % 2);
            if (random != 1) {
                showInterstitialAd();
            } else {
                showRateAppDialog();
            }
            if (blendPath != null) {
                AnalyticsTracker.logEvent("video_frame_video_exported_preview");
            } else {
                AnalyticsTracker.logEvent("slideshow_video_exported_preview");
            }
        }
    }

    private void showExportStoppedDialog() {
        // Closes an open stop confirmation so two dialogs do not stack.
        if (stopDialog != null && stopDialog.isShowing()) {
            stopDialog.dismiss();
        }
        // Not cancelable; only Go back leaves it, by going to the preview.
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.msg_stopped_video).setCancelable(false)
                .setPositiveButton(R.string.go_back, (dialogInterface, i) -> onGoBackClicked(dialogInterface, i)).show();
    }

    /**
     * Hands the draft id and watermark flag to PreviewActivity with auto_play off, then finishes
     * so this screen leaves the back stack.
     */
    private void goToPreview() {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("draft_id", draftId);
        intent.putExtra("has_watermark", hasWatermark);
        intent.putExtra("auto_play", false);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public void startExportFromIntent(Intent intent) {
        // Defaults when an extra is missing: draft 0, ratio 0, resolution 720, frame 0, watermark
        // true, blur 25, preview width 1080, no background or blend path.
        draftId = intent.getIntExtra("draft_id", 0);
        videoRatio = intent.getIntExtra("video_ratio", 0);
        int videoResolution = intent.getIntExtra("video_resolution", 720);
        frameResId = intent.getIntExtra("frame_res_id", 0);
        hasWatermark = intent.getBooleanExtra("has_watermark", true);
        backgroundImagePath = intent.getStringExtra("background_image_path");
        radiusBlur = intent.getIntExtra("radius_blur", 25);
        int videoWidth = intent.getIntExtra("preview_video_width", 1080);
        blendPath = intent.getStringExtra("video_blend_path");

        Intent startServiceIntent = new Intent(this, ExportSlideshowService.class);
        // Turns ratio and resolution into the pixel width and height passed to the service.
        VideoSize videoSize = new VideoSize(videoRatio, videoResolution);
        videoTitle = MediaUtils.generateOutputFileName(this);
        // The path is the output folder, a separator, the generated title and ".mp4", e.g. "/out"
        // and "clip" give "/out/clip.mp4"; the title kept here has no extension, unlike the one
        // taken from a path in onCreate.
        outputPath = PreferenceStore.getOutputPath(this) + File.separator + videoTitle + ".mp4";
        // Saved before the service starts so a recreated screen can find the path while the
        // service runs.
        PreferenceStore.saveString(this, "pref_video_export_path", outputPath);

        startServiceIntent.putExtra("draft_id", draftId);
        startServiceIntent.putExtra("video_ratio", videoRatio);
        startServiceIntent.putExtra("video_title", videoTitle);
        startServiceIntent.putExtra("video_path", outputPath);
        startServiceIntent.putExtra("video_width", videoSize.width);
        startServiceIntent.putExtra("video_height", videoSize.height);
        startServiceIntent.putExtra("frame_res_id", frameResId);
        startServiceIntent.putExtra("has_watermark", hasWatermark);
        startServiceIntent.putExtra("background_image_path", backgroundImagePath);
        startServiceIntent.putExtra("radius_blur", radiusBlur);
        startServiceIntent.putExtra("preview_video_width", videoWidth);
        startServiceIntent.putExtra("video_blend_path", blendPath);
        // This action asks the service to start encoding; stopExport sends the stop action to the
        // same service.
        startServiceIntent.setAction("com.mivitro.ACTION_START_ENCODE");
        startService(startServiceIntent);
        if (blendPath != null) {
            AnalyticsTracker.logEvent("video_frame_start_export");
        } else {
            AnalyticsTracker.logEvent("slideshow_start_export");
        }
    }
}
