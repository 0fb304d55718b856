/*
 * Lets the user pick a background track from three tabbed lists, filter them with the toolbar
 * search, preview a track and trim a start and end range, then passes the choice to the hosting
 * activity and moves it to the top of the recent list. setupViews wires the views and creates the
 * MediaPlayer, so it must run before playMusic and the playback handlers. A track reaches the
 * player through playMusic, either from the list pages or from a file picked in onActivityResult.
 * playMusic resets the range through prepareRange before starting playback. The player, the
 * millisecond range fields and the hasError and playbackFinished flags are shared by all the
 * handlers, and onDestroy releases the player.
 */
package com.media.soltara.slideshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.BannerAdLoader;
import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaPathUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RecentMusicStore;
import com.media.soltara.slideshow.view.RangeSeekBar;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.MusicItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicSelectFragment extends BaseFragment implements View.OnClickListener {

    // region Parameters

    private SearchView searchView;
    private ViewPager viewPager;
    private View playingLayout;
    private TextView musicTitle;
    private ImageView playPauseButton;
    private RangeSeekBar<Integer> rangeSeekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView durationText;

    /**
     * The track being previewed, set only by playMusic and handed to the listener and the recent
     * list on selection.
     */
    private MusicItem currentMusic;
    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();
    /**
     * Polls every 500 ms while a preview is active; pausing does not cancel it, so it keeps
     * polling and resume needs no repost until the end is reached. Once the position reaches
     * endPosition it pauses, marks playback finished and stops rescheduling itself.
     */
    private Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.getCurrentPosition() >= endPosition) {
                pausePlayback();
                playbackFinished = true;
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Set once the range end is reached, so the next startPlayback seeks back to startPosition and
     * restarts the poll instead of resuming past the end.
     */
    private boolean playbackFinished = false;

    /**
     * The range stays within 0..totalDuration with start no later than end; the seek bar and the
     * clamps in onClick keep it there.
     */
    private int startPosition;// in millisecond
    private int endPosition;// in millisecond
    private int totalDuration;// in millisecond
    /**
     * Set when a track fails to prepare or reports a playback error; it blocks both playback and
     * selection until a later track starts cleanly.
     */
    private boolean hasError = false;

    /**
     * Matches the picker result in onActivityResult with the request made from the menu.
     */
    private static final int REQUEST_PICK_AUDIO = 1232;

    private class TabAdapter extends FragmentPagerAdapter {

        /**
         * Positions in pager order: recent is first (0), the built-in library is second and device
         * music is third.
         */
        static final int TAB_LIBRARY = 1;
        static final int TAB_RECENT = 0;
        static final int TAB_MY_MUSIC = 2;

        static final int TAB_COUNT = 3;

        TabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
        	// Any position outside the three tabs gets no title.
        	switch (position) {
	            case TAB_LIBRARY:
	                return getString(R.string.library);
	            case TAB_RECENT:
	                return getString(R.string.recent);
	            case TAB_MY_MUSIC:
	                return getString(R.string.my_music);
	        }

	        return null;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // Each tab is a list fragment of a different type; the pager asks for one only when
            // none exists under that position's tag.
            switch (position) {
				case TAB_LIBRARY:
					return MusicListFragment.newInstance(MusicListFragment.TYPE_BUILT_IN);
				case TAB_RECENT:
					return MusicListFragment.newInstance(MusicListFragment.TYPE_RECENT);
				case TAB_MY_MUSIC:
					return MusicListFragment.newInstance(MusicListFragment.TYPE_DEVICE);
			}

            return null;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }

    public interface OnMusicSelectedListener {

        void onMusicSelected(MusicItem musicItem, long startPosition, long endPosition);
    }

    public static MusicSelectFragment newInstance() {

        return new MusicSelectFragment();
    }

    void clearSearchFocus() {
        // Drops focus from the search box so the soft keyboard can close.
        searchView.clearFocus();
    }

    // region Lifecycle

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_music, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The folder is made before the .nomedia marker below.
        String folderPath = MediaUtils.getMusicFolderPath();

        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // A .nomedia file keeps the media scanner from indexing the music folder. The folder is
        // made first because createNewFile needs the parent to exist.
        File nomedia = new File(folderPath, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupViews(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_select_music);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        // The search box is the action view of the toolbar's search item; goBack, onResume,
        // playMusic and the page listener use it, so it must be found here first.
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both filter the current page, so the list narrows as each
                // key is typed.
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return true;
            }
        });
        // region Init Ad banner
        if (MyApplication.adsEnabled) {
            // The banner loads only when ads are switched on application-wide.
            BannerAdLoader.with(
            		requireActivity(),
                    rootView.findViewById(R.id.layout_ad_banner))
                    .setAdUnitId(
                            getString(R.string.ad_banner_id))
                    .load();
        }

        // endregion

        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Collapsing the search box on a page change matches the filter reset below, so
                // the new page starts unfiltered.
                searchView.clearFocus();
                searchView.onActionViewCollapsed();
                // Reset filter back to empty when page changed
                MusicListFragment currentFragment = getPageFragment(currentTab);
                if (currentFragment != null) {
                    currentFragment.filterMusic("");
                }

                // Assigning inside the switch updates the tracked tab and logs an event for the
                // library and device tabs only.
                switch (currentTab = position) {
				case TabAdapter.TAB_LIBRARY:
					AnalyticsTracker.logEvent("select_music_online");
					break;
				case TabAdapter.TAB_MY_MUSIC:
					AnalyticsTracker.logEvent("select_music_local");
					break;
				case TabAdapter.TAB_RECENT:
				default:
					break;
				}
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With a limit of 2, all three pages stay alive, so getPageFragment can find the recent
        // page even when another tab is showing.
        viewPager.setOffscreenPageLimit(TabAdapter.TAB_COUNT - 1);
        tabLayout.setupWithViewPager(viewPager);
        // The pager opens on the recent tab (position 0) by default; with nothing recent it jumps
        // to the library instead.
        if (RecentMusicStore.isRecentEmpty(requireContext())) {
            viewPager.setCurrentItem(TabAdapter.TAB_LIBRARY);
        }


        playingLayout = rootView.findViewById(R.id.layout_music_playing);
        musicTitle = rootView.findViewById(R.id.music_title);
        playPauseButton = rootView.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this::togglePlayback);

        rangeSeekBar = rootView.findViewById(R.id.ranger_seek_bar);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this::onRangeChanged);
        startTimeText = rootView.findViewById(R.id.start_time);
        endTimeText = rootView.findViewById(R.id.end_time);
        durationText = rootView.findViewById(R.id.text_duration);
        rootView.findViewById(R.id.btn_select_music).setOnClickListener(this::onSelectMusicClick);

        rootView.findViewById(R.id.btn_minus_start).setOnClickListener(this);
        rootView.findViewById(R.id.btn_minus_end).setOnClickListener(this);
        rootView.findViewById(R.id.btn_plus_start).setOnClickListener(this);
        rootView.findViewById(R.id.btn_plus_end).setOnClickListener(this);

        // One player serves every preview; playMusic resets and reuses it rather than making a new
        // one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
    }

    @Override
    protected void goBack() {
        searchView.clearFocus();
        super.goBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.clearFocus();
    }

    @Override
    public void onStop() {
        // Pausing on stop keeps the preview silent while the fragment is hidden; the player itself
        // stays alive until onDestroy.
        pausePlayback();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The poll is removed first so it cannot query the player after release.
        handler.removeCallbacks(progressChecker);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        super.onDestroy();
    }
    // endregion

    private int currentTab = 0;

    /**
     * Finds a page by the tag FragmentPagerAdapter gives its fragments, built from the pager id
     * and the position; it returns null while that page has not been created.
     */
    private MusicListFragment getPageFragment(int tabPosition) {
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment musicFragment = fragmentManager
                .findFragmentByTag("android:switcher:"
                        + R.id.view_pager + ":" + tabPosition);
        if (musicFragment instanceof MusicListFragment) {
            return (MusicListFragment) musicFragment;
        }

        return null;
    }

    private void applySearchQuery(String value) {
        // The filter goes only to the visible page.
        MusicListFragment currentFragment = getPageFragment(viewPager.getCurrentItem());
        if (currentFragment != null) {
            currentFragment.filterMusic(value);
        }
    }

    // region Events Handler

    private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {
        hasError = true;
        Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
        // Returning false makes the player also call the completion listener, which resets the
        // button to the play icon.
        return false;
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_choose_file) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The picked file comes back through onActivityResult under REQUEST_PICK_AUDIO.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_music)), REQUEST_PICK_AUDIO);
        }

        // Returning false reports the menu item as not consumed, including after the picker has
        // been launched.
        return false;
    }

    private void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // The seek bar reports while dragging, so identical reports are skipped to avoid pausing
        // and seeking again for no change.
        if (startPosition == minValue && endPosition == maxValue) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        }

        startPosition = minValue;
        endPosition = maxValue;

        startTimeText.setText(MediaUtils.formatDuration(startPosition));
        endTimeText.setText(MediaUtils.formatDuration(endPosition));
        durationText.setText(MediaUtils.formatDuration(endPosition - startPosition));
        // The player moves to the new start so the next play begins at the trimmed range.
        mediaPlayer.seekTo(startPosition);

        if ((maxValue - minValue) == 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
        }
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    private void onSelectMusicClick(View view) {
        // A track that failed to play cannot be selected.
        if (hasError) {
            Toast.makeText(requireContext(), R.string.msg_music_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (endPosition - startPosition <= 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
            return;
        }

        ((OnMusicSelectedListener) requireActivity()).onMusicSelected(currentMusic, startPosition, endPosition);

        // The full length goes into the stored item, while the chosen range goes only to the
        // listener.
        currentMusic.duration = totalDuration;
        // Save to recent list, moving the selected music to the top
        MusicListFragment musicFragment = getPageFragment(TabAdapter.TAB_RECENT);
        if (musicFragment != null) {
            List<MusicItem> musicList = musicFragment.getMusicList();
            // Items are matched by path: with a recent list of A, B, C, picking B removes B and
            // inserts it at the head, giving B, A, C; a new track is just added at the head.
            for (MusicItem item : musicList) {
                if (item.path.equals(currentMusic.path)) {
                    musicList.remove(item);
                    break;
                }
            }
            musicList.add(0, currentMusic);
            // The recent list is saved only when its page exists; otherwise nothing is recorded.
            RecentMusicStore.saveRecent(requireContext(), musicList);
        }
        goBack();
    }

    void playMusic(MusicItem musicItem) {
        if (TextUtils.isEmpty(musicItem.path)) {
            return;
        }
        searchView.clearFocus();
        // Any earlier poll is cancelled so two pollers never run against the same player.
        handler.removeCallbacks(progressChecker);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playPauseButton.setImageResource(R.drawable.ic_play);
        }

        currentMusic = musicItem;

        if (playingLayout.getVisibility() != View.VISIBLE) {
            playingLayout.setVisibility(View.VISIBLE);
        }

        musicTitle.setText(musicItem.title);
        // The range is reset to the full track before the player is prepared, so the poll and the
        // seek bar use the new track's end.
        prepareRange(musicItem.path);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(musicItem.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The error listener is attached only after a successful start; prepare failures are
            // handled by the catch below instead.
            mediaPlayer.setOnErrorListener(this::onPlaybackError);
            hasError = false;
            playPauseButton.setImageResource(R.drawable.ic_pause);
            // The poll starts with playback and ends the preview once it reaches endPosition.
            handler.postDelayed(progressChecker, 500);
        } catch (Exception e) {
            hasError = true;
            Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_AUDIO) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // A result with no URI, or a URI with no path, is refused before any path lookup.
            if (data == null || data.getData() == null || data.getData().getPath() == null) {
                Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
                return;
            }

            String audioFilePath = null;
            try {
                audioFilePath = data.getData().getPath();
                // The URI's path is mapped through getRealPath first; an empty result falls back
                // to resolving the URI through the content resolver helper.
                if (!MediaPathUtils.getRealPath(audioFilePath).equals(""))
                    audioFilePath = MediaPathUtils.getRealPath(audioFilePath);
                else
                    audioFilePath = MediaPathUtils.getPathFromUri(requireContext(), data.getData());
            } catch (Exception e) {
                e.printStackTrace();
                audioFilePath = null;
            }
            try {
                // These container and codec extensions are refused by name before any metadata is
                // read; a null path from the resolver is refused the same way.
                if (audioFilePath == null || audioFilePath.endsWith(".ac3")
                        || audioFilePath.endsWith(".amr") || audioFilePath.endsWith(".ape")
                        || audioFilePath.endsWith(".mp4") || audioFilePath.endsWith(".avi")
                        || audioFilePath.endsWith(".flv") || audioFilePath.endsWith(".3gp") || audioFilePath.endsWith(".mkv")) {
                    Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
                    return;
                }

                //Get title and duration of audio file
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                int duration;
                String songTitle;
                try {
                    mmr.setDataSource(audioFilePath);
                    songTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (TextUtils.isEmpty(songTitle)) {
                        // With no title tag, the file name is used: "/sdcard/Music/song.mp3" gives
                        // "song.mp3".
                        songTitle = audioFilePath.substring(audioFilePath.lastIndexOf("/") + 1);
                    }
                    // A missing duration tag yields null, and Integer.valueOf then throws, which
                    // sends control to the fallback below.
                    duration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    mmr.release();
                    // The fallback title drops the extension, so the same path gives "song"; a
                    // name with no dot makes substring throw, which the outer catch reports as an
                    // unsupported file.
                    songTitle = audioFilePath.substring(audioFilePath.lastIndexOf("/") + 1, audioFilePath.lastIndexOf("."));
                    duration = 0;
                }
                playMusic(new MusicItem(-1L, songTitle, audioFilePath, duration));
            } catch (Exception e) {
                Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void togglePlayback(View v) {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    // endregion

    // region Utility methods

    private void prepareRange(String filePath) {
        // The track length comes from MediaUtils and sets both the seek bar bounds and the initial
        // full range.
        totalDuration = MediaUtils.getVideoDuration(filePath);
        rangeSeekBar.setRangeValues(0, totalDuration);
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(totalDuration);
        startPosition = 0;
        endPosition = totalDuration;

        startTimeText.setText("00:00");
        endTimeText.setText(MediaUtils.formatDuration(totalDuration));
        durationText.setText(MediaUtils.formatDuration(totalDuration));
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    private void startPlayback() {
        if (hasError) {
            Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
            return;
        }

        // A zero-length range never starts playback.
        if (endPosition - startPosition == 0) {
            return;
        }

        if (playbackFinished) {
            // After the end was reached, playback restarts from the range start and the stopped
            // poll is posted again; otherwise the poll is still running and the player simply
            // resumes.
            mediaPlayer.seekTo(startPosition);
            playbackFinished = false;
            mediaPlayer.start();
            handler.postDelayed(progressChecker, 500);
        } else {
            mediaPlayer.start();
        }

        playPauseButton.setImageResource(R.drawable.ic_pause);
    }
    // endregion

    // region Implementation Callback Interfaces

    @Override
    public void onClick(View view) {
        // Any trim step pauses the preview first, so playback never runs across a range that is
        // changing.
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        }
        switch (view.getId()) {
            case R.id.btn_minus_start:
                // Each button moves one edge by 1000 ms and is clamped: the start stays within
                // 0..endPosition and the end within startPosition..totalDuration.
                startPosition -= 1000;
                if (startPosition < 0) {
                    startPosition = 0;
                }
                rangeSeekBar.setSelectedMinValue(startPosition);
                startTimeText.setText(MediaUtils.formatDuration(startPosition));
                mediaPlayer.seekTo(startPosition);
                break;
            case R.id.btn_minus_end:
                // btn_minus_end moves the end one second later, capped at the track length.
                endPosition += 1000;
                if (endPosition > totalDuration) {
                    endPosition = totalDuration;
                }
                rangeSeekBar.setSelectedMaxValue(endPosition);
                endTimeText.setText(MediaUtils.formatDuration(endPosition));
                break;
            case R.id.btn_plus_start:
                startPosition += 1000;
                if (startPosition > endPosition) {
                    startPosition = endPosition;
                }
                rangeSeekBar.setSelectedMinValue(startPosition);
                startTimeText.setText(MediaUtils.formatDuration(startPosition));
                mediaPlayer.seekTo(startPosition);
                break;
            case R.id.btn_plus_end:
                // btn_plus_end moves the end one second earlier; with start 2000 and end 2500 it
                // would drop to 1500 and is clamped to 2000, leaving a zero-length range.
                endPosition -= 1000;
                if (endPosition < startPosition) {
                    endPosition = startPosition;
                }
                rangeSeekBar.setSelectedMaxValue(endPosition);
                endTimeText.setText(MediaUtils.formatDuration(endPosition));
                break;
        }
        durationText.setText(MediaUtils.formatDuration(endPosition - startPosition));
        // Every step, including end changes, seeks back to the start so a resumed preview plays
        // from the range start.
        mediaPlayer.seekTo(startPosition);
        if ((endPosition - startPosition) == 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
        }
    }
    // endregion
}
