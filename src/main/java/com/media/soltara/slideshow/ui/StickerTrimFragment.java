/*
 * Lets the user pick a sticker from a horizontal list and trim its on-screen time to a
 * whole-second range of the video, then reports the result through StickerTrimListener.
 * newInstance must be used to create it, since it seeds the timeline length, the initial range,
 * the track and the listener that every later step reads. The range seek bar, the four step
 * buttons and the three time labels all edit and show the shared startSec and endSec fields. Apply
 * and cancel hand control back to the listener and pop this fragment off the back stack.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.editor.VideoEditorActivity;
import com.media.soltara.slideshow.view.RangeSeekBar;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.SpriteAnimation;
import com.mivitro.core.SpriteRegistry;

import app.media.StickerAdapter;

public class StickerTrimFragment extends Fragment implements StickerAdapter.StickerSelectListener, View.OnClickListener {
    /**
     * Adapter position of the sticker picked in this session, or -1 while none has been picked;
     * apply, cancel and sticker replacement branch on it.
     */
    private int selectedIndex = -1;
    /**
     * Passed to onStickerPicked as isChange: false only for the first pick when adding a new
     * sticker, true otherwise.
     */
    private boolean changed = false;

    /**
     * Callbacks to the host; trackIndex is the value given to newInstance, -1 or less meaning a
     * new sticker.
     */
    public interface StickerTrimListener {
        void onStickerPicked(String assetPath, boolean isChange);
        void onTrimApplied(SpriteAnimation sticker, int trackIndex, long startMs, long endMs, boolean isAdded);
        void onEditCancelled(int trackIndex, boolean isRemove);
    }

    private StickerAdapter stickerAdapter;
    private RangeSeekBar<Integer> rangeSeekBar;
    private TextView startTimeText, endTimeText, durationText;

    // totalDuration is in ms, startSec and endSec are in seconds
    private int  totalDuration, startSec, endSec;
    private StickerTrimListener listener;
    private int trackIndex;
    /**
     * True when editing an existing track, that is when trackIndex is zero or more.
     */
    private boolean isAdded = false;

    /**
     * Seek bar callback; with notify-while-dragging on it fires repeatedly during a drag, so
     * labels update only when a bound actually moved.
     */
    private void onRangeChanged(RangeSeekBar bar, Integer min, Integer max) {
        if (startSec != min || endSec != max) {
            startSec = min;
            endSec = max;
            startTimeText.setText(formatTime(startSec));
            endTimeText.setText(formatTime(endSec));
            durationText.setText(formatTime(endSec-startSec));
            Log.d("zzzzzzzzzz", "222222222 "+min + " - "+max);
            if(max-min==0){
                Toast.makeText(requireContext(),R.string.msg_sticker_duration_equal_0,Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Formats whole seconds as mm:ss, dropping full hours: 3725 gives 02:05.
     */
    private String formatTime(long totalSecs) {
        long minutes = (totalSecs % 3600) / 60;
        long seconds = totalSecs % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Values are stored straight into fields; the range is cut to whole seconds, with the end
     * clamped to the total first. For totalD 12500, startMs 2700 and endMs 15000 this gives
     * startSec 2 and endSec 12.
     */
    public static StickerTrimFragment newInstance(long totalD, long startMs, long endMs, int trackIndex, StickerTrimListener listener) {
        StickerTrimFragment f = new StickerTrimFragment();
        f.totalDuration = (int)(totalD);
        f.startSec = (int)(startMs / 1000);
        f.endSec   = (int)((endMs<=totalD? endMs:totalD) / 1000);
        f.listener = listener;
        f.trackIndex = trackIndex;
        if(trackIndex>=0){
            f.isAdded = true;
            f.changed = true;
        }
        return f;
    }
    private void onCancelClicked(View v) {
        exitEditor();
    }

    /**
     * Blocks apply when nothing is picked for a new sticker or the range is empty. An existing
     * track with no new pick keeps its registered sprite.
     */
    private void onApplyClicked(View v) {
        if(!isAdded && selectedIndex<0) {
            Toast.makeText(getContext(),R.string.msg_not_select_sticker, Toast.LENGTH_SHORT).show();
            return;
        }
        if(endSec-startSec==0){
            Toast.makeText(requireContext(),R.string.msg_sticker_duration_equal_0,Toast.LENGTH_SHORT).show();
            return;
        }
        SpriteAnimation spriteAnimation;
        if(isAdded){
            if(selectedIndex<0){
                spriteAnimation = SpriteRegistry.getInstance().get(trackIndex);
            }else {
                spriteAnimation = stickerAdapter.getSticker(selectedIndex);
            }
        }else {
            spriteAnimation = stickerAdapter.getSticker(selectedIndex);
        }
        // convert the end to ms, using the exact total when it sits on the last second
        if(endSec == totalDuration/1000){
            endSec = totalDuration;
        }else {
            endSec = endSec * 1000;
        }

        listener.onTrimApplied(spriteAnimation, trackIndex, startSec *1000, endSec, isAdded);
        requireActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Sends a cancel callback only if a sticker was picked (remove it when it was new) or an
     * existing track was being edited (keep it); otherwise it just restores the host and closes.
     */
    public void exitEditor() {
        ((VideoEditorActivity)requireActivity()).restoreMenuAndDuration();
        if(selectedIndex>=0) {
            listener.onEditCancelled(trackIndex, !isAdded);
        }else if(trackIndex >=0){
            listener.onEditCancelled(trackIndex, false);
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Records the pick before notifying so later apply or cancel see it; changed flips to true
     * after the first report.
     */
    @Override
    public void onStickerSelected(int position, String assetPath) {
        selectedIndex = position;
        listener.onStickerPicked(assetPath,changed);
        changed = true;
    }

    @Override
    public void onClick(View v) {
        // Each step moves one bound by one second and clamps it so 0 <= startSec <= endSec <=
        // totalDuration/1000, then syncs the seek bar and label.
        switch (v.getId()){
            case R.id.btn_minus_start:
                startSec--;
                if(startSec<0)startSec=0;
                rangeSeekBar.setSelectedMinValue(startSec);
                startTimeText.setText(formatTime(startSec));
                break;
            case R.id.btn_plus_start:
                startSec++;
                if(startSec>endSec)startSec = endSec;
                rangeSeekBar.setSelectedMinValue(startSec);
                startTimeText.setText(formatTime(startSec));
                break;
            case R.id.btn_minus_end:
                // Moves the end one second later, capped at the last whole second of the timeline.
                endSec++;
                if(endSec>totalDuration/1000)endSec = totalDuration/1000;
                rangeSeekBar.setSelectedMaxValue(endSec);
                endTimeText.setText(formatTime(endSec));
                break;
            case R.id.btn_plus_end:
                // Moves the end one second earlier, never before the start.
                endSec--;
                if(endSec<startSec)endSec=startSec;
                rangeSeekBar.setSelectedMaxValue(endSec);
                endTimeText.setText(formatTime(endSec));
                break;
        }
        // Shared by every case so the duration label and the zero-length warning follow any step.
        durationText.setText(formatTime(endSec-startSec));
        if(endSec-startSec==0){
            Toast.makeText(requireContext(),R.string.msg_sticker_duration_equal_0,Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_sticker,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound here, after newInstance has set the fields, so the initial values are
        // read from those fields.
        stickerAdapter = new StickerAdapter(getContext(),this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.HORIZONTAL,false));
        recyclerView.setAdapter(stickerAdapter);
        rangeSeekBar = view.findViewById(R.id.ranger_seek_bar);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this::onRangeChanged);
        startTimeText = view.findViewById(R.id.start_time);
        endTimeText = view.findViewById(R.id.end_time);
        durationText = view.findViewById(R.id.text_duration_sticker);
        // The seek bar works in whole seconds, from 0 to the timeline length truncated to seconds.
        rangeSeekBar.setRangeValues(0, totalDuration/1000);
        rangeSeekBar.setSelectedMinValue(startSec);
        rangeSeekBar.setSelectedMaxValue(endSec);
        startTimeText.setText(formatTime(startSec));
        endTimeText.setText(formatTime(endSec));
        durationText.setText(formatTime(endSec-startSec));

        view.findViewById(R.id.btn_apply).setOnClickListener(this::onApplyClicked);
        view.findViewById(R.id.btn_minus_start).setOnClickListener(this);
        view.findViewById(R.id.btn_minus_end).setOnClickListener(this);
        view.findViewById(R.id.btn_plus_start).setOnClickListener(this);
        view.findViewById(R.id.btn_plus_end).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
    }
}
