/*
 * Edits the time range, in whole seconds, during which a sticker is shown within a clip of
 * maxDuration seconds. newInstance turns millisecond inputs into seconds and stores them with a
 * DurationChangeListener, and setupViews loads them into a RangeSeekBar and three time labels.
 * Dragging the bar or pressing the four step buttons updates selectedStart and selectedEnd and
 * reports each non-empty range in milliseconds through onDurationChanged, while apply sends
 * onDurationApplied and leaves. A sticker picked through StickerFragment is added to
 * PreviewActivity with the current range.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.media.soltara.slideshow.view.RangeSeekBar;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.StickerPicker;

public class StickerDurationFragment extends BaseFragment implements View.OnClickListener, StickerPicker.Callback {
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * Clip length in seconds: the upper bound of the seek bar and of the end value.
     */
    private int maxDuration;

    private TextView startTimeText, endTimeText, durationText;
    /**
     * Selected range in seconds. It is multiplied by 1000 wherever it leaves this class, so 3 and
     * 8 are sent as 3000 and 8000.
     */
    private int selectedStart, selectedEnd;
    private boolean soundOn;
    private DurationChangeListener listener;
    private boolean hideControls;

    /**
     * A zero-length range is refused with a toast and the screen stays open. Otherwise the range
     * goes out once through onDurationApplied, and the fragment leaves through super.goBack, which
     * bypasses this class's goBack and its onSoundToggled call.
     */
    private void applyDuration(View view) {
        if (selectedEnd - selectedStart == 0) {
            Toast.makeText(requireContext(), R.string.msg_sticker_duration_equal_0, Toast.LENGTH_SHORT).show();
            return;
        }
        listener.onDurationApplied(selectedStart * 1000, selectedEnd * 1000, soundOn);
        if (requireActivity() instanceof PreviewActivity) {
            ((PreviewActivity) requireActivity()).showDurationLayout();
        }
        super.goBack();
    }

    /**
     * Integer division drops the remainder, so 4500 ms becomes 4 seconds. endMillis is first
     * capped at totalDuration: an end of 12000 with a total of 10000 gives selectedEnd 10.
     * startMillis is not capped.
     */
    public static StickerDurationFragment newInstance(long totalDuration, long startMillis, long endMillis, boolean soundOn, boolean hideControls, DurationChangeListener listener) {
        StickerDurationFragment fragment = new StickerDurationFragment();
        fragment.maxDuration = (int) (totalDuration / 1000);
        fragment.selectedStart = (int) (startMillis / 1000);
        if (endMillis > totalDuration) {
            endMillis = totalDuration;
        }
        fragment.selectedEnd = (int) (endMillis / 1000);
        fragment.soundOn = soundOn;
        fragment.hideControls = hideControls;
        fragment.listener = listener;

        return fragment;
    }

    /**
     * StickerFragment goes onto the back stack over layout_edit_preview and returns the chosen
     * image through onImageSelected.
     */
    private void openEditFragment(View view) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_edit_preview, StickerFragment.newInstance(this::onImageSelected))
                .addToBackStack(null).commit();
    }

    /**
     * time is in seconds and whole hours are dropped: 3725 gives 3725 % 3600 = 125, then 125 / 60
     * = 2 and 125 % 60 = 5, so "02:05".
     */
    private String formatTime(long time) {
        long secStart = (time % 3600) / 60;
        long secLeft = (time % 3600) % 60;
        return String.format("%02d:%02d", secStart, secLeft);
    }

    private void cancelEdit(View view) {
        listener.onSoundToggled(!soundOn);
        goBack();
    }

    /**
     * The early return skips callbacks with unchanged values, which are frequent because the bar
     * reports while dragging. The labels update even for a zero-length range, but the listener is
     * called only when start and end differ.
     */
    private void onRangeChanged(RangeSeekBar rangeSeekBar, Integer start, Integer end) {
        if (selectedStart == start && selectedEnd == end) {
            return;
        }
        selectedStart = start;
        selectedEnd = end;
        startTimeText.setText(formatTime(selectedStart));
        endTimeText.setText(formatTime(selectedEnd));
        durationText.setText(formatTime(selectedEnd - selectedStart));
        if (end - start == 0) {
            Toast.makeText(requireContext(), R.string.msg_sticker_duration_equal_0, Toast.LENGTH_SHORT).show();
            return;
        }
        listener.onDurationChanged(selectedStart * 1000, selectedEnd * 1000, this.soundOn);
    }

    /**
     * Keeps the top and bottom bars visible (hideControls false) and uses the given sound state.
     */
    public static StickerDurationFragment newInstanceWithSound(long totalDuration, long startMillis, long endMillis, boolean soundOn, DurationChangeListener listener) {
        return StickerDurationFragment.newInstance(totalDuration, startMillis, endMillis, soundOn, false, listener);
    }

    /**
     * Same as newInstanceWithSound with sound off.
     */
    public static StickerDurationFragment newInstanceMuted(long totalDuration, long startMillis, long endMillis, DurationChangeListener listener) {
        return StickerDurationFragment.newInstanceWithSound(totalDuration, startMillis, endMillis, false, listener);
    }

    @Override
    protected void setupViews(View view) {
        // The top and bottom layouts are set to GONE, so they take no space.
        if (hideControls) {
            view.findViewById(R.id.layout_top).setVisibility(View.GONE);
            view.findViewById(R.id.layout_bottom).setVisibility(View.GONE);
        }
        rangeSeekBar = view.findViewById(R.id.ranger_seek_bar);
        rangeSeekBar.setNotifyWhileDragging(true);

        rangeSeekBar.setOnRangeSeekBarChangeListener(this::onRangeChanged);

        startTimeText = view.findViewById(R.id.start_time);
        endTimeText = view.findViewById(R.id.end_time);
        durationText = view.findViewById(R.id.text_duration_sticker);
        // The seek bar spans 0 to maxDuration seconds, and the selected values are the seconds
        // stored by newInstance.
        rangeSeekBar.setRangeValues(0, this.maxDuration);
        rangeSeekBar.setSelectedMinValue(selectedStart);
        rangeSeekBar.setSelectedMaxValue(selectedEnd);
        startTimeText.setText(formatTime(selectedStart));
        endTimeText.setText(formatTime(selectedEnd));
        durationText.setText(formatTime(selectedEnd - selectedStart));
        view.findViewById(R.id.btn_apply).setOnClickListener(this::applyDuration);
        view.findViewById(R.id.btn_change).setOnClickListener(this::openEditFragment);
        view.findViewById(R.id.btn_minus_start).setOnClickListener(this);
        view.findViewById(R.id.btn_minus_end).setOnClickListener(this);
        view.findViewById(R.id.btn_plus_start).setOnClickListener(this);
        view.findViewById(R.id.btn_plus_end).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::cancelEdit);
    }

    /**
     * Each exit through this method reports onSoundToggled with the inverse of soundOn and asks
     * PreviewActivity to show its duration layout before the parent handles navigation.
     */
    @Override
    protected void goBack() {
        listener.onSoundToggled(!this.soundOn);
        if (requireActivity() instanceof PreviewActivity) {
            ((PreviewActivity) requireActivity()).showDurationLayout();
        }
        super.goBack();
    }

    /**
     * Each of the four buttons moves one end of the range by one second, clamped so that 0 <=
     * start <= end <= maxDuration holds. With start 5 and end 5, a step that would push the start
     * past the end leaves it at 5, so the toast shows and no change is reported.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_minus_start:
                selectedStart = selectedStart - 1;
                if (selectedStart < 0) {
                    selectedStart = 0;
                }
                this.rangeSeekBar.setSelectedMinValue(selectedStart);
                startTimeText.setText(formatTime(selectedStart));
                break;
            case R.id.btn_minus_end:
                selectedEnd = selectedEnd + 1;
                if (selectedEnd > maxDuration) {
                    selectedEnd = maxDuration;
                }
                this.rangeSeekBar.setSelectedMaxValue(selectedEnd);
                endTimeText.setText(formatTime(selectedEnd));
                break;
            case R.id.btn_plus_start:
                selectedStart = selectedStart + 1;
                if (selectedStart > selectedEnd) {
                    selectedStart = selectedEnd;
                }
                this.rangeSeekBar.setSelectedMinValue(selectedStart);
                startTimeText.setText(formatTime(selectedStart));
                break;
            case R.id.btn_plus_end:
                selectedEnd = selectedEnd - 1;
                if (selectedEnd < selectedStart) {
                    selectedEnd = selectedStart;
                }
                this.rangeSeekBar.setSelectedMaxValue(selectedEnd);
                endTimeText.setText(formatTime(selectedEnd));
                break;
            default:
                break;
        }
        // Any other view id also reaches this point, so the duration label is refreshed and the
        // listener may be called without a change.
        durationText.setText(formatTime(selectedEnd - selectedStart));
        if (selectedEnd - selectedStart == 0) {
            Toast.makeText(requireContext(), R.string.msg_sticker_duration_equal_0, Toast.LENGTH_SHORT).show();
            return;
        }
        listener.onDurationChanged(selectedStart * 1000, selectedEnd * 1000, soundOn);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_sticker,
                container,
                false);
    }

    /**
     * The new image sticker gets the current range in milliseconds; outside PreviewActivity the
     * selection is dropped.
     */
    @Override
    public void onImageSelected(String path) {
        if (requireActivity() instanceof PreviewActivity) {
            ((PreviewActivity) requireActivity()).addImageSticker(path, selectedStart * 1000, selectedEnd * 1000, soundOn);
        }
    }

    /**
     * Takes milliseconds and truncates them to seconds as newInstance does, but does not clamp to
     * maxDuration and does not call the listener. It writes to the views, so setupViews must have
     * run first.
     */
    public void setRange(long start, long end) {
        selectedStart = (int) (start / 1000);
        selectedEnd = (int) (end / 1000);
        this.rangeSeekBar.setSelectedMinValue(selectedStart);
        this.rangeSeekBar.setSelectedMaxValue(selectedEnd);
        startTimeText.setText(formatTime(selectedStart));
        endTimeText.setText(formatTime(selectedEnd));
        durationText.setText(formatTime(selectedEnd - selectedStart));
    }

    /**
     * All times are in milliseconds. onDurationChanged fires for live edits, onDurationApplied
     * fires once on apply, and onSoundToggled fires from goBack and from cancel.
     */
    public interface DurationChangeListener {
        void onDurationChanged(long start, long end, boolean soundOn);

        void onSoundToggled(boolean soundOn);

        void onDurationApplied(long start, long end, boolean soundOn);
    }
}
