/*
 * Runs the video export screen. It builds an output title and path, then sends the editor's
 * settings to ExportVideoService in a start-encode intent. It shows progress that arrives on the
 * public static messageHandler as MSG_PROGRESS, with the percent in arg1, or as MSG_STOPPED. At
 * 100 percent it replaces the screen with a VideoPlayerFragment for the new file. If the screen is
 * hidden, it also posts a notification whose tap reopens this activity with an "open_video" extra,
 * and that path goes straight to the player. Stopping goes through a confirmation dialog. After
 * completion, a coin flip on the clock picks either showInterstitialIfNeeded or a star-rating
 * dialog.
 */
package com.media.soltara.slideshow.editor;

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
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.bsoft.core.RateHelper;
import com.bsoft.core.NativeAdLoader;
import com.bsoft.core.DialogHelper;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.service.ExportVideoService;
import com.media.soltara.slideshow.ui.VideoPlayerFragment;
import com.media.soltara.slideshow.ui.BaseFragment;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;

/**
 * messageHandler is static, so it refers to the handler of whichever instance last ran onCreate
 * past the "open_video" check. onDestroy sets it back to null.
 */
@SuppressLint("HandlerLeak")
public class SaveVideoActivity extends AppCompatActivity {

	/**
	 * True between onStart and onStop. At completion it decides between updating the screen
	 * directly and posting a notification plus a state-loss-tolerant fragment commit.
	 */
	private boolean isActivityVisible;
	/**
	 * Kept so that a completion or stopped message can dismiss a stop prompt that is still open.
	 */
	private AlertDialog stopDialog;
	private CircleProgressBar progressBar;
	private String videoTitle;
	private String outputPath;
	private NotificationManager notificationManager;
	/**
	 * Comes from remote config and only controls the stop button. Back still opens the stop dialog
	 * while the export screen is showing.
	 */
	private boolean canStopExport;

	/**
	 * Created on the main thread in onCreate, so messages are handled there. A MSG_PROGRESS with
	 * arg1 of 100 or more runs the completion branch.
	 */
	public static Handler messageHandler;
	public static final int MSG_PROGRESS = 10;
	public static final int MSG_STOPPED = 11;

	/**
	 * The same id is used to post the completion notice and to cancel it in onStart, so coming
	 * back to the screen clears the notice.
	 */
	private static final int NOTIFICATION_ID = 123;
	private static final String CHANNEL_ID = "EditVideo";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Encoder type 0 gives a "_hw" suffix and any other value gives "_x264". For example, type
		// 1 with a generated name N gives the file N_x264.mp4 in the preference output folder.
		canStopExport = RemoteConfigHelper.hasStopExport();
		int encodingType = PreferenceStore.getLegacyVideoEncoderType(this);
		videoTitle = MediaUtils.generateVideoName();
		if (encodingType == 0) {
			videoTitle = videoTitle + "_hw";
		} else {
			videoTitle = videoTitle + "_x264";
		}
		outputPath = PreferenceStore.getOutputPath(this) + File.separator + videoTitle + ".mp4";
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A tap on the completion notification opens the finished video.
		String openVideo = getIntent().getStringExtra("open_video");
		if (openVideo != null) {
			// The title is the text after the last slash. A path with no slash gives lastIndexOf
			// -1, so the whole string is used. This path returns early and creates no handler, ad
			// or service.
			getSupportFragmentManager().beginTransaction().replace(R.id.main_layout,
					VideoPlayerFragment.newInstance(openVideo.substring(openVideo.lastIndexOf("/") + 1), openVideo, true))
					.commit();
			return;
		}
		// A recreated screen keeps the title and path of the export it started.
		if (savedInstanceState != null) {
			// Overwrites the freshly generated name, so the player opened at completion points at
			// the file the running export is writing.
			videoTitle = savedInstanceState.getString("video_title");
			outputPath = savedInstanceState.getString("video_output_path");
		}

		messageHandler = new Handler() {
			@Override
			public void handleMessage(@NonNull Message msg) {
				switch (msg.what) {
					case MSG_PROGRESS:
						onExportProgress(msg.arg1);
						break;

					case MSG_STOPPED:
						showStoppedDialog();
						break;
				}
			}
		};

		if (MyApplication.adsEnabled) {
			NativeAdLoader.Builder adBuilder = new NativeAdLoader.Builder(this);
            adBuilder.setContainer((FrameLayout) findViewById(R.id.layout_ad_native));
            adBuilder.setLayout(R.layout.layout_ad_native);
			adBuilder.setAdUnitId(getString(R.string.ad_native_id));
            adBuilder.build().load();
		}
		//init layout
		Toolbar mToolbar = findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.drawable.ic_back);
		mToolbar.setNavigationOnClickListener(this::onNavigationClicked);
		progressBar = findViewById(R.id.line_progress);

		// When stopping is disabled, the button is hidden rather than left without a listener.
		if (canStopExport) {
			findViewById(R.id.btn_stop).setOnClickListener(this::onStopClicked);
		} else {
			findViewById(R.id.btn_stop).setVisibility(View.GONE);
		}
		// Runs last, so that messageHandler and progressBar exist before the service can report
		// progress; only on first creation, so a recreated screen starts no second encode.
		if (savedInstanceState == null) {
			startExportService(getIntent());
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys that onCreate reads back after recreation.
		outState.putString("video_title", videoTitle);
		outState.putString("video_output_path", outputPath);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared playlist singleton and drops the static handler reference to this
		// activity.
		TrackPlaylist.getInstance().clear();
		messageHandler = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		isActivityVisible = true;
		// Any completion notice is removed as soon as the screen is visible again.
		notificationManager.cancel(NOTIFICATION_ID);
	}

	@Override
	public void onStop() {
		isActivityVisible = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// A BaseFragment in main_layout means the export screen has been replaced, so back simply
		// closes with a fade. Otherwise back asks whether to stop the export.
		Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_layout);
		if (fragment instanceof BaseFragment) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			showStopDialog();
		}
	}

	/**
	 * Copies the editor's extras with these fallbacks: width 0, scale 1.0, blur -1, filter
	 * position 0 and remove_watermark true. Missing arrays and strings pass through as null. The
	 * output path and title are the ones computed in onCreate.
	 */
	private void startExportService(Intent intent) {
		Intent serviceIntent = new Intent(this, ExportVideoService.class);
		serviceIntent.putExtra("video_output_path", outputPath);
		serviceIntent.putExtra("video_title", videoTitle);
		serviceIntent.putExtra("video_path", intent.getStringExtra("video_path"));
		serviceIntent.putExtra("preview_video_width", intent.getIntExtra("preview_video_width", 0));
		serviceIntent.putExtra("video_resolution", intent.getIntArrayExtra("video_resolution"));
		serviceIntent.putExtra("video_scale", intent.getFloatExtra("video_scale", 1.0f));
		serviceIntent.putExtra("video_blur_effect_id", intent.getIntExtra("video_blur_effect_id", -1));
		serviceIntent.putExtra("video_bg_color_values", intent.getStringArrayExtra("video_bg_color_values"));
		serviceIntent.putExtra("video_shader_filter_pos", intent.getIntExtra("video_shader_filter_pos", 0));
		serviceIntent.putExtra("remove_watermark", intent.getBooleanExtra("remove_watermark", true));
		serviceIntent.setAction("com.editor.ACTION_START_ENCODE");
		startService(serviceIntent);
		AnalyticsTracker.logEvent("video_editor_start_export");
	}

	/**
	 * Sends the stop action and finishes at once, without waiting for any reply from the service.
	 */
	private void stopExportService() {
		Intent intent = new Intent(this, ExportVideoService.class);
		intent.setAction("com.editor.ACTION_STOP_ENCODE");
		startService(intent);
		AnalyticsTracker.logEvent("video_editor_stop_export");
		//quit
		finish();
	}

	/**
	 * The bar is only touched while visible. The completion branch runs on any value of 100 or
	 * more.
	 */
	private void onExportProgress(int progress) {
		if (isActivityVisible) {
			progressBar.setProgress(progress);
		}
		if (progress >= 100) {
			AnalyticsTracker.logEvent("video_editor_export_done");
			// Once the file is done, the screen may turn off again.
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (stopDialog != null && stopDialog.isShowing()) {
				stopDialog.dismiss();
			}
			if (isActivityVisible) {
				getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
						.replace(R.id.main_layout, VideoPlayerFragment.newInstance(videoTitle, outputPath, true))
						.commit();
			} else {
				// Android O and later need the channel to exist before notify. Importance is set
				// on the channel instead of the builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String name = getString(R.string.app_name);
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
					notificationChannel.enableLights(false);
					notificationChannel.setLightColor(Color.BLUE);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					notificationManager.createNotificationChannel(notificationChannel);
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
				builder.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
							.setContentText(getString(R.string.msg_export_video_success))
							.setAutoCancel(true);
				// Before O there are no channels, so priority and sound go on the builder.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					builder.setPriority(Notification.PRIORITY_HIGH);
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				Intent intent = new Intent(this, SaveVideoActivity.class);
				intent.putExtra("open_video", outputPath);
				// Request code 0 with FLAG_UPDATE_CURRENT means a later notice replaces the
				// "open_video" extra of an earlier pending intent instead of adding a second one.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);

				Notification notification = builder.build();
				notificationManager.notify(NOTIFICATION_ID, notification);

				// The activity is stopped here and its state may already be saved. A plain commit
				// would throw IllegalStateException, so state loss is allowed.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.main_layout, VideoPlayerFragment.newInstance(videoTitle, outputPath, true))
						.commitAllowingStateLoss();
			}

			// Picks a branch from the parity of the clock in milliseconds. A time ending in 4
			// gives 0 and the interstitial path, and one ending in 7 gives 1 and the rating
			// dialog.
			int r = (int) (System.currentTimeMillis() % 2L);
			switch (r) {
				case 0:
					showInterstitialIfNeeded();
					break;

				case 1:
					showRateDialog();
					break;
			}
			AnalyticsTracker.logEvent("video_editor_video_exported_preview");
		}
	}

	private void onNavigationClicked(View v) {
		onBackPressed();
	}

	private void onStopClicked(View v) {
		showStopDialog();
	}

	/**
	 * Builds a new dialog on every call and overwrites stopDialog. It can't be dismissed by back
	 * or an outside tap. Cancel only closes it, and Stop sends the stop intent.
	 */
	private void showStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.stop_export);
        builder.setMessage(R.string.msg_stop_export);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.stop, this::onStopConfirmed);
        builder.setNegativeButton(android.R.string.cancel, null);
		stopDialog = builder.create();
		if (stopDialog.getWindow() != null) {
			stopDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
		}
		stopDialog.show();
	}

	private void onStopConfirmed(DialogInterface dialog, int which) {
		stopExportService();
	}

	/**
	 * Dismisses any open stop prompt first so that two dialogs don't stack. The only button
	 * finishes the activity.
	 */
	private void showStoppedDialog() {
		if (stopDialog != null && stopDialog.isShowing()) {
			stopDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_stopped_video);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.go_back, this::onExitConfirmed);
        builder.show();
	}

	@SuppressLint("SetTextI18n")
	private void showShareDialog() {
		// After one share has been recorded, the offer is skipped and the interstitial path runs
		// instead.
		if (PreferenceStore.getBooleanValue(SaveVideoActivity.this, "pref_had_share_app", false)) {
			showInterstitialIfNeeded();
			return;
		}
		View view = LayoutInflater.from(SaveVideoActivity.this).inflate(R.layout.dialog_share_app, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
		AlertDialog shareDialog = builder.create();

		((TextView) view.findViewById(R.id.msg_share_app))
				.setText(getString(R.string.offer_sharing_1)
						+ " " + getString(R.string.offer_sharing_2));
		// Each button shares to its own package and then closes the dialog.
		view.findViewById(R.id.btn_share_fb).setOnClickListener(v -> shareOnFacebook(shareDialog, v));
		view.findViewById(R.id.btn_share_insta).setOnClickListener(v -> shareOnInstagram(shareDialog, v));
		view.findViewById(R.id.btn_share_twitter).setOnClickListener(v -> shareOnTwitter(shareDialog, v));
		view.findViewById(R.id.btn_share_whatsapp).setOnClickListener(v -> shareOnWhatsApp(shareDialog, v));

		shareDialog.show();
	}

	private void shareOnFacebook(AlertDialog dialog, View v) {
		shareToApp(SaveVideoActivity.this, "com.facebook.katana");
		dialog.dismiss();
	}

	private void shareOnInstagram(AlertDialog shareDialog, View v) {
		shareToApp(SaveVideoActivity.this, "com.instagram.android");
		shareDialog.dismiss();
	}

	private void shareOnTwitter(AlertDialog shareDialog, View v) {
		shareToApp(SaveVideoActivity.this, "com.twitter.android");
		shareDialog.dismiss();
	}

	private void shareOnWhatsApp(AlertDialog shareDialog, View v) {
		shareToApp(SaveVideoActivity.this, "com.whatsapp");
		shareDialog.dismiss();
	}

	private void onExitConfirmed(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Sends a text ACTION_SEND limited to the given package and wrapped in a chooser. Both intents
	 * use NEW_TASK because the context passed in may not be an activity. The share flag is saved
	 * only after startActivity returns.
	 */
	private void shareToApp(Context context, String app) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setPackage(app);
		sendIntent.setType("text/plain");
		String msg = "Great slideshow application "
				+ "https://play.google.com/store/apps/details?id=" + getPackageName();
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		context.startActivity(Intent.createChooser(sendIntent,
				getString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		PreferenceStore.saveBoolean(SaveVideoActivity.this, "pref_had_share_app", true);
	}

	@SuppressLint("SetTextI18n")
	private void showRateDialog() {
		// Returns without showing anything when RateHelper says the dialog is not due.
		if (!RateHelper.shouldShowRateDialog()) {
			return;
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = View.inflate(this, R.layout.lib_core_dialog_rate_app, null);
        builder.setView(v);
		TextView descriptionText = v.findViewById(R.id.dialog_rating_message);

		descriptionText.setText(getString(R.string.lib_rate_dialog_message_1)
				+ " " + getString(R.string.lib_rate_dialog_message_2)
				+ " " +	getString(R.string.lib_rate_dialog_message_3));

		Dialog rateDialog = builder.create();
		ImageView ivAppIcon = v.findViewById(R.id.ic_rate_app);
		ImageView oneStar = v.findViewById(R.id.star_1);
		ImageView twoStar = v.findViewById(R.id.star_2);
		ImageView threeStar = v.findViewById(R.id.star_3);
		ImageView fourStar = v.findViewById(R.id.star_4);
		ImageView fiveStar = v.findViewById(R.id.star_5);

		// One to three stars fill up to the star tapped, save false and close at once. Four and
		// five stars also change the icon, show a toast and, after 500 ms, close, save false and
		// open the store through DialogHelper.rateApp.
		oneStar.setOnClickListener(view -> onOneStarSelected(oneStar, rateDialog, view));

		twoStar.setOnClickListener(view -> onTwoStarsSelected(oneStar, twoStar, rateDialog, view));

		threeStar.setOnClickListener(view -> onThreeStarsSelected(oneStar, twoStar, threeStar, rateDialog, view));

		// Four stars go through FourStarClickListener, which reaches the private handler by way
		// of applyFourStarRating.
		fourStar.setOnClickListener(new FourStarClickListener(this, oneStar, twoStar, threeStar, fourStar,
				ivAppIcon, rateDialog));

		fiveStar.setOnClickListener(view -> onFiveStarsSelected(oneStar, twoStar, threeStar, fourStar, fiveStar,
				ivAppIcon, rateDialog, view));

		// Remind later cancels without writing the preference, so the stored answer stays as it
		// was.
		v.findViewById(R.id.btn_remind_later).setOnClickListener(view -> rateDialog.cancel());

		rateDialog.show();
	}

	/**
	 * Every star handler passes false. Only the remind-later path leaves the stored flag
	 * untouched.
	 */
	private void saveRateDialogPref(boolean isAgreeShowDialog) {
		SharedPreferences prefs = getSharedPreferences("android_rate_pref_file", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("android_rate_is_agree_show_dialog", isAgreeShowDialog);
		editor.apply();
	}

	private void onOneStarSelected(ImageView oneStar, Dialog rateDialog, View view) {
		oneStar.setImageResource(R.drawable.lib_rate_star_fill);
		saveRateDialogPref(false);
		rateDialog.cancel();
	}

	private void onTwoStarsSelected(ImageView oneStar, ImageView twoStar, Dialog rateDialog, View view) {
		oneStar.setImageResource(R.drawable.lib_rate_star_fill);
		twoStar.setImageResource(R.drawable.lib_rate_star_fill);
		saveRateDialogPref(false);
		rateDialog.cancel();
	}

	private void onThreeStarsSelected(ImageView oneStar, ImageView twoStar, ImageView threeStar, Dialog rateDialog,
			View view) {
		oneStar.setImageResource(R.drawable.lib_rate_star_fill);
		twoStar.setImageResource(R.drawable.lib_rate_star_fill);
		threeStar.setImageResource(R.drawable.lib_rate_star_fill);
		saveRateDialogPref(false);
		rateDialog.cancel();
	}

	private void onFourStarsSelected(ImageView oneStar, ImageView twoStar, ImageView threeStar, ImageView fourStar,
			ImageView ivAppIcon, Dialog rateDialog, View view) {
		oneStar.setImageResource(R.drawable.lib_rate_star_fill);
		twoStar.setImageResource(R.drawable.lib_rate_star_fill);
		threeStar.setImageResource(R.drawable.lib_rate_star_fill);
		fourStar.setImageResource(R.drawable.lib_rate_star_fill);
		ivAppIcon.setImageResource(R.drawable.lib_rate_icon_2);
		// The Handler is made on the main thread, and the 500 ms delay lets the filled stars and
		// icon show before the dialog closes.
		new Handler().postDelayed(() -> {
			rateDialog.cancel();
			saveRateDialogPref(false);
			DialogHelper.rateApp(this);
		}, 500);
		Toast.makeText(this, getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
	}

	private void onFiveStarsSelected(ImageView oneStar, ImageView twoStar, ImageView threeStar, ImageView fourStar,
			ImageView fiveStar, ImageView ivAppIcon, Dialog rateDialog, View view) {
		oneStar.setImageResource(R.drawable.lib_rate_star_fill);
		twoStar.setImageResource(R.drawable.lib_rate_star_fill);
		threeStar.setImageResource(R.drawable.lib_rate_star_fill);
		fourStar.setImageResource(R.drawable.lib_rate_star_fill);
		fiveStar.setImageResource(R.drawable.lib_rate_star_fill);
		ivAppIcon.setImageResource(R.drawable.lib_rate_icon_3);
		// Does the same delayed close, save and store launch as the four-star path, through a
		// named method.
		new Handler().postDelayed(() -> finishRatingFromFiveStars(rateDialog), 500);
		Toast.makeText(this, getString(R.string.lib_rate_thanks_for_your_rating), Toast.LENGTH_SHORT).show();
	}

	private void finishRatingFromFiveStars(Dialog rateDialog) {
		rateDialog.cancel();
		saveRateDialogPref(false);
		DialogHelper.rateApp(this);
	}

	private void showInterstitialIfNeeded() {
		// Does nothing unless the screen is visible and ads are enabled. Otherwise it only calls
		// MediaUtils.updateBadgeCount.
		if (!isActivityVisible || !MyApplication.adsEnabled) {
			return;
		}
		MediaUtils.updateBadgeCount(this);
	}

	/**
	 * Public so that FourStarClickListener can trigger the four-star path from outside this
	 * class.
	 */
	public void applyFourStarRating(ImageView oneStar, ImageView twoStar, ImageView threeStar, ImageView fourStar,
			ImageView ivAppIcon, Dialog rateDialog, View view) {
		// Forwards its arguments unchanged to the private four-star handler.
		onFourStarsSelected(oneStar, twoStar, threeStar, fourStar, ivAppIcon, rateDialog, view);
	}
}
