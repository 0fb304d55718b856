/*
 * Shows the video export settings and lets the user change each one through a picker dialog.
 * setupViews loads the value arrays from resources, reads the stored settings into fields and
 * labels, and routes taps through onClick to one dialog per row. Each list picker follows the same
 * order: opening it copies the current field into a pending field, and picking an item changes
 * only that pending value. The OK button then copies the pending value back, updates the label and
 * writes it to PreferenceStore. For users without premium, bitrate, frame-rate and transition
 * values at or above a per-setting threshold are locked, and picking one opens the premium screen.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.core.BannerAdLoader;
import com.bsoft.core.DialogHelper;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.AppConstants;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.jninative.XRender;

import java.util.ArrayList;
import java.util.List;

import common.PremiumItem;

/**
 * Acts as its own click listener, so a single switch in onClick handles every settings row.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private TextView encoderText, videoBitrateText, frameRateText, presetText, audioBitrateText;
    private TextView transitionDurationText;

    /**
     * Committed values. They match what was read or last confirmed, and they decide which item
     * each picker marks as checked.
     */
    private String preset;
    private int transitionDuration, videoBitrate, frameRate;
    private int audioBitrate;
    /**
     * Read once in setupViews; the pickers use it to decide which items to lock.
     */
    private boolean premium;

    /**
     * Filled in setupViews and indexed in step with the matching label arrays in the pickers, so
     * each label array must be at least as long as its value array.
     */
    private int[] videoBitrateValues;
    private int[] transitionDurationValues;
    private int[] frameRateValues;
    private int[] audioBitrateValues;

    /**
     * Hold a choice made in an open picker. They reach the committed fields only through the OK
     * handlers, so closing a picker any other way leaves the settings unchanged.
     */
    private int pendingVideoBitrate;
    private String pendingPreset;
    private int pendingTransitionDuration;
    private int pendingAudioBitrate;
    private int pendingFrameRate;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    protected void setupViews(View layoutView) {
        videoBitrateValues = getResources().getIntArray(R.array.video_bitrate_values);

        transitionDurationValues = getResources().getIntArray(R.array.transition_duration_values);
        frameRateValues = getResources().getIntArray(R.array.video_framerate_values);
        audioBitrateValues = getResources().getIntArray(R.array.audio_bitrates_value);

        premium = PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false);

        boolean adsRemoved = PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false);
        // Only the stored remove-ads flag decides whether the banner loads here; remote config
        // only picks its position.
        if (!adsRemoved) {
            FrameLayout adLayout = layoutView.findViewById(RemoteConfigHelper.isBannerAtTop() ?
                    R.id.layout_ad_banner_top : R.id.layout_ad_banner);
            BannerAdLoader.create(requireActivity(), adLayout)
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        Toolbar toolbar = layoutView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        encoderText = layoutView.findViewById(R.id.text_video_encoder);
        videoBitrateText = layoutView.findViewById(R.id.text_video_bitrate);
        frameRateText = layoutView.findViewById(R.id.text_video_frame_rate);
        transitionDurationText = layoutView.findViewById(R.id.text_transition_duration);
        audioBitrateText = layoutView.findViewById(R.id.text_audio_bitrate);
        presetText = layoutView.findViewById(R.id.text_video_preset);

        TextView outputText = layoutView.findViewById(R.id.text_output_path);
        outputText.setText(MediaUtils.getSlideshowFolderPath());

        videoBitrate = PreferenceStore.getVideoBitrate(requireContext());
        int encoderType = PreferenceStore.getVideoEncoderType(requireContext());
        // For the x264 encoder the bitrate is stored in tenths of Mbps
        if (encoderType == 1) {
            // Example: a stored 25 shows as 2.5 Mbps and a stored 30 as 3 Mbps. The hardware
            // branch shows the stored number unchanged.
            if (videoBitrate % 10 == 0)
                videoBitrateText.setText((videoBitrate / 10) + " Mbps");
            else
                videoBitrateText.setText(String.format("%.01f Mbps", (float) videoBitrate / 10f));
        } else {
            videoBitrateText.setText(videoBitrate + " Mbps");
        }

        frameRate = PreferenceStore.getVideoFrameRate(requireContext());
        frameRateText.setText(frameRate + " FPS");

        preset = PreferenceStore.getVideoPreset(requireActivity(), RemoteConfigHelper.getDefaultVideoPreset());
        presetText.setText(preset);

        transitionDuration = PreferenceStore.getTransitionDuration(requireContext());
        transitionDurationText.setText(transitionDuration + "s");

        audioBitrate = PreferenceStore.getAudioBitrate(requireContext());
        // Stored values under 96 are shown as the app default instead. The substitute lives only
        // in the field and is saved only if the audio picker is later confirmed.
        if (audioBitrate < 96) {
            audioBitrate = AppConstants.AUDIO_BITRATE_KBPS;
        }
        audioBitrateText.setText(audioBitrate + " kbps");


        // Reads the same encoder type as above. 0 shows as Hardware and any other value shows as
        // x264.
        int type = PreferenceStore.getVideoEncoderType(requireContext());
        if (type == 0)
            encoderText.setText("Hardware");
        else
            encoderText.setText("x264");

        layoutView.findViewById(R.id.video_bitrate).setOnClickListener(this);
        layoutView.findViewById(R.id.transition_duration).setOnClickListener(this);
        layoutView.findViewById(R.id.video_frame_rate).setOnClickListener(this);
        layoutView.findViewById(R.id.audio_bitrate).setOnClickListener(this);
        layoutView.findViewById(R.id.video_encoder).setOnClickListener(this);
        layoutView.findViewById(R.id.video_preset).setOnClickListener(this);
        layoutView.findViewById(R.id.feedback).setOnClickListener(this);
        layoutView.findViewById(R.id.share_app).setOnClickListener(this);

        AnalyticsTracker.logEvent("on_screen_settings");
    }

    private void onBackClicked(View view) {
        goBack();
    }

    @Override
    public void onClick(View v) {
        // Each layout row id maps to its dialog; ids with no case fall through and do nothing.
        switch (v.getId()) {
            case R.id.video_encoder:
                showEncoderDialog();
                break;
            case R.id.video_bitrate:
                showVideoBitrateDialog();
                break;
            case R.id.video_frame_rate:
                showFrameRateDialog();
                break;
            case R.id.transition_duration:
                showTransitionDialog();
                break;
            case R.id.audio_bitrate:
                showAudioBitrateDialog();
                break;
            case R.id.video_preset:
                showPresetDialog();
                break;
            case R.id.feedback:
                showFeedbackDialog();
                break;
            case R.id.share_app:
                DialogHelper.shareApp(requireContext(), getString(R.string.app_name));
                break;
            default:
                break;
        }

    }

    private void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                requireActivity());
        // The positive button opens the rating flow through onRateConfirmed; cancel only closes
        // the dialog.
        builder.setTitle(R.string.feedback)
                .setMessage(getString(R.string.msg_feedback_1) + " " +
                        getString(R.string.msg_feedback_2) + " " + getString(R.string.msg_feedback_3))
                .setPositiveButton(R.string.feedback, this::onRateConfirmed)
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void onRateConfirmed(DialogInterface dialog, int which) {
        DialogHelper.rateApp(requireContext(), requireContext().getPackageName());
    }


    private void showPresetDialog() {
        List<PremiumItem> choices = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.video_presets);
        // Set before the list is built, so pressing OK without picking anything keeps the current
        // preset.
        pendingPreset = preset;
        for (String label : labels) {
            // Matching ignores case, so a stored preset in another case still shows as checked. If
            // nothing matches, no item starts checked.
            boolean checked = preset.equalsIgnoreCase(label);
            // Presets carry value 0 and are never locked, even for users without premium.
            choices.add(new PremiumItem(label, 0, checked));
        }
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.video_preset)
                .setItems(choices, which -> onPresetPicked(choices, which))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onPresetConfirmed(dialog, which))
                .build()
                .show();
    }

    private void onPresetPicked(List<PremiumItem> choices, int which) {
        // Presets are tracked by label, unlike the other pickers, which track the item value.
        pendingPreset = choices.get(which).label;
    }

    private void onPresetConfirmed(DialogInterface dialog, int which) {
        preset = pendingPreset;
        presetText.setText(preset);
        PreferenceStore.setVideoPreset(requireContext(), preset);
        // The preset is also pushed straight to the native renderer in lower case, while the
        // stored and shown value keep the label's case.
        XRender.setX264Preset(pendingPreset.toLowerCase());
    }


    @SuppressLint("SetTextI18n")
    private void showAudioBitrateDialog() {
        List<PremiumItem> choices = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.audio_bitrates);

        for (int i = 0; i < audioBitrateValues.length; i++) {
            // If the current bitrate is not in the array, no item starts checked, but OK without a
            // pick still saves that current value.
            boolean checked = audioBitrate == audioBitrateValues[i];
            choices.add(new PremiumItem(labels[i], audioBitrateValues[i], checked));
        }
        pendingAudioBitrate = audioBitrate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.audio_bitrate)
                .setItems(choices, which -> onAudioBitratePicked(choices, which))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onAudioBitrateConfirmed(dialog, which))
                .build()
                .show();
    }

    private void onAudioBitratePicked(List<PremiumItem> choices, int which) {
        pendingAudioBitrate = choices.get(which).value;
    }

    @SuppressLint("SetTextI18n")
    private void onAudioBitrateConfirmed(DialogInterface dialog, int which) {
        // Saving here is also what stores the default that setupViews may have substituted for a
        // low stored bitrate.
        audioBitrate = pendingAudioBitrate;
        audioBitrateText.setText(audioBitrate + " kbps");
        PreferenceStore.setAudioBitrate(requireContext(), audioBitrate);
    }


    @SuppressLint("SetTextI18n")
    private void showTransitionDialog() {
        List<PremiumItem> choices = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.transition_durations);

        for (int i = 0; i < transitionDurationValues.length; i++) {
            boolean checked = transitionDuration == transitionDurationValues[i];
            PremiumItem item = new PremiumItem(labels[i], transitionDurationValues[i], checked);
            // Without premium, durations of 11 or more are locked. The chained assignment sets
            // both flags to true.
            if (!premium && transitionDurationValues[i] >= 11)
                item.locked = item.dismissOnClick = true;
            choices.add(item);
        }
        pendingTransitionDuration = transitionDuration;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.transition_duration)
                .setItems(choices, which -> onTransitionPicked(choices, which))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onTransitionConfirmed(dialog, which))
                .build()
                .show();
    }

    private void onTransitionPicked(List<PremiumItem> choices, int which) {
        // A locked pick leaves the pending value alone, so pressing OK afterwards saves the
        // duration that was chosen before.
        if (!choices.get(which).locked) pendingTransitionDuration = choices.get(which).value;
        PremiumItem item = choices.get(which);
        // Picking a locked choice leads to the premium screen
        if (item.locked)
            openPremiumScreen();
    }

    @SuppressLint("SetTextI18n")
    private void onTransitionConfirmed(DialogInterface dialog, int which) {
        transitionDuration = pendingTransitionDuration;
        transitionDurationText.setText(transitionDuration + "s");
        PreferenceStore.setTransitionDuration(requireContext(), transitionDuration);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void showEncoderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Video encoder");
        int encoderType = PreferenceStore.getVideoEncoderType(requireContext());

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_video_encoder, null);
        RadioButton radioX264 = dialogView.findViewById(R.id.radio_x264);

        RadioButton radioHardware = dialogView.findViewById(R.id.radio_hardware);

        // Stored type 0 checks the hardware button; any other value checks x264.
        if (encoderType == 0)
            radioHardware.setChecked(true);
        else
            radioX264.setChecked(true);

        // Tapping either row sets both buttons by hand, so only the tapped one is checked
        // afterwards.
        dialogView.findViewById(R.id.encoder_x264).setOnClickListener(view -> {
            radioX264.setChecked(true);
            radioHardware.setChecked(false);
        });

        dialogView.findViewById(R.id.encoder_hardware).setOnClickListener(view -> {
            radioX264.setChecked(false);
            radioHardware.setChecked(true);
        });

        builder.setView(dialogView);
        // OK reads the hardware button at the moment it is pressed; cancel leaves both encoder and
        // bitrate untouched.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onEncoderConfirmed(radioHardware, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void onEncoderConfirmed(RadioButton radioHardware, DialogInterface dialog, int which) {
        // Any confirm, even with the same encoder, resets the bitrate to
        // AppConstants.DEFAULT_BITRATE and saves it. The label then shows that number as Mbps for
        // hardware, or divided by ten for x264.
        videoBitrate = AppConstants.DEFAULT_BITRATE;
        PreferenceStore.setVideoBitrate(requireContext(), videoBitrate);
        if (radioHardware.isChecked()) {
            PreferenceStore.setVideoEncoderType(requireContext(), 0);
            encoderText.setText("Hardware");
            videoBitrateText.setText(videoBitrate + " Mbps");
        } else {
            PreferenceStore.setVideoEncoderType(requireContext(), 1);
            encoderText.setText("x264");
            if (videoBitrate % 10 == 0)
                videoBitrateText.setText(videoBitrate / 10 + " Mbps");
            else
                videoBitrateText.setText(String.format("%.01f Mbps", (float) videoBitrate / 10f));
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void showVideoBitrateDialog() {

        List<PremiumItem> choices = new ArrayList<>();
        // The encoder type only picks the label set; the values come from one array either way.
        int type = PreferenceStore.getVideoEncoderType(requireContext());
        String[] labels;
        if (type == 1) {
            labels = getResources().getStringArray(R.array.video_bitrates_x264);
        } else {
            labels = getResources().getStringArray(R.array.video_bitrates);
        }

        for (int i = 0; i < videoBitrateValues.length; i++) {
            boolean checked = videoBitrate == videoBitrateValues[i];
            PremiumItem item = new PremiumItem(labels[i], videoBitrateValues[i], checked);
            // Without premium, bitrate values of 110 or more are locked.
            if (!premium && videoBitrateValues[i] >= 110)
                item.locked = item.dismissOnClick = true;
            choices.add(item);
        }
        // Starting pending at the committed value makes OK without a pick, or after a locked pick,
        // save the bitrate unchanged.
        pendingVideoBitrate = videoBitrate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.video_bitrate)
                .setItems(choices, which -> onVideoBitratePicked(choices, which))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onVideoBitrateConfirmed(type, dialog, which))
                .build()
                .show();
    }

    private void onVideoBitratePicked(List<PremiumItem> choices, int which) {
        // As with durations, a locked pick keeps the earlier pending value and opens the premium
        // screen instead.
        if (!choices.get(which).locked) pendingVideoBitrate = choices.get(which).value;
        PremiumItem item = choices.get(which);
        if (item.locked)
            openPremiumScreen();
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void onVideoBitrateConfirmed(int type, DialogInterface dialog, int which) {
        videoBitrate = pendingVideoBitrate;
        // Example for x264: a value of 45 shows as 4.5 Mbps, and 50 shows as 5 Mbps.
        if (type == 1) {
            if (videoBitrate % 10 == 0)
                videoBitrateText.setText((videoBitrate / 10) + " Mbps");
            else
                videoBitrateText.setText(String.format("%.01f Mbps", (float) videoBitrate / 10f));
        } else {
            videoBitrateText.setText(videoBitrate + " Mbps");
        }
        PreferenceStore.setVideoBitrate(requireContext(), videoBitrate);
    }

    @SuppressLint("SetTextI18n")
    private void showFrameRateDialog() {
        List<PremiumItem> choices = new ArrayList<>();
        String[] labels = getResources().getStringArray(R.array.video_framerates);

        for (int i = 0; i < frameRateValues.length; i++) {
            boolean checked = frameRate == frameRateValues[i];
            PremiumItem item = new PremiumItem(labels[i], frameRateValues[i], checked);
            // Without premium, frame-rate values of 70 or more are locked.
            if (!premium && frameRateValues[i] >= 70)
                item.locked = item.dismissOnClick = true;
            choices.add(item);
        }
        pendingFrameRate = frameRate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.video_frame_rate)
                .setItems(choices, which -> onFrameRatePicked(choices, which))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onFrameRateConfirmed(dialog, which))
                .build()
                .show();
    }

    private void onFrameRatePicked(List<PremiumItem> choices, int which) {
        // A locked pick keeps the earlier pending frame rate and opens the premium screen instead.
        if (!choices.get(which).locked) pendingFrameRate = choices.get(which).value;
        PremiumItem item = choices.get(which);
        if (item.locked)
            openPremiumScreen();
    }

    @SuppressLint("SetTextI18n")
    private void onFrameRateConfirmed(DialogInterface dialog, int which) {
        frameRate = pendingFrameRate;
        frameRateText.setText(frameRate + " FPS");
        PreferenceStore.setVideoFrameRate(requireContext(), frameRate);
    }

    /**
     * Replaces the main container with PremiumFragment and adds the change to the back stack, so
     * pressing back undoes the replace.
     */
    private void openPremiumScreen() {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_layout, PremiumFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }
}
