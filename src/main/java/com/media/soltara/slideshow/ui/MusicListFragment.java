/*
 * Shows one list of music tracks, picked by the music_type argument given to newInstance, in a
 * RecyclerView backed by MusicAdapter. onViewCreated registers downloadReceiver, builds the
 * adapter over musicList and starts LoadMusicTask, which either checks each built-in file name
 * against the Downloads and music folders or loads recent or device tracks, then fills musicList
 * on the main thread. A download tap first checks connectivity off the main thread, then
 * startDownload enqueues a DownloadManager request and records its id in pendingDownloads, which
 * downloadReceiver reads back when the system reports completion. Item taps and scrolling are
 * passed to the MusicSelectFragment found in main_layout.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RecentMusicStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.MusicAdapter;
import app.media.MusicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists music of one kind chosen by the "music_type" argument (device, built-in or recent).
 * Built-in tracks that are not yet stored locally are fetched with DownloadManager, and
 * downloadReceiver reports when each one finishes.
 */
public class MusicListFragment extends Fragment
        implements MusicAdapter.ItemListener {

    /**
     * The three list kinds stored under music_type. Any value other than 1 or 2 falls to the
     * device branch of LoadMusicTask, and a bundle without the key reads as 0.
     */
    static final int TYPE_RECENT = 2;
    static final int TYPE_DEVICE = 0;
    static final int TYPE_BUILT_IN = 1;

    private ProgressBar progressBar;
    /**
     * Shared list behind the adapter. LoadMusicTask fills it, click handlers index into it by
     * position and downloadReceiver searches it by item id.
     */
    private List<MusicItem> musicList;
    private MusicAdapter adapter;
    private int musicType;

    /**
     * Maps each id returned by enqueue to the item it fetches, so the completion broadcast, which
     * carries only the id, can find its track. Broadcasts for ids not in this map are ignored.
     */
    private final LongSparseArray<MusicItem> pendingDownloads = new LongSparseArray<>();

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so completions that arrive
     * while no view exists are not seen here; LoadMusicTask picks those files up from the
     * Downloads folder on its next run.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the intent has no id; the map lookup then decides whether
            // this fragment started the download.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            MusicItem downloadedItem = pendingDownloads.get(downloadId);
            if (downloadedItem == null) return;
            // A failed or cancelled download sends the same broadcast. Its track stays online, so
            // it can be downloaded again.
            Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                    .query(new DownloadManager.Query().setFilterById(downloadId));
            // Success needs both a row for the id and a STATUS_SUCCESSFUL status; an empty cursor
            // counts as a failure.
            boolean successful = cursor.moveToFirst() && cursor.getInt(
                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            if (!successful) {
                downloadedItem.downloading = false;
                // Clearing downloading lets the row be redrawn and lets onDownloadClick start a
                // new attempt, since it skips items still marked downloading.
                adapter.notifyDataSetChanged();
                return;
            }

            // The final path is always in the music folder, whichever branch runs below. On P and
            // older the download was written straight to this path by startDownload.
            downloadedItem.path = MediaUtils.getMusicFolderPath() +
                    File.separator +
                    downloadedItem.fileName;

            // Newer versions download into the public Downloads folder, so move the file into the music folder
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                File fDownloaded = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        downloadedItem.fileName
                );
                File fNewPath = new File(downloadedItem.path);
                // Any older copy at the target is removed before the move so the downloaded file
                // takes its place.
                if (fNewPath.exists()) {
                    fNewPath.delete();
                }
                fDownloaded.renameTo(fNewPath);
            }


            // Setting path, duration and online false gives the same shape of local item that
            // LoadMusicTask builds for files already on disk.
            downloadedItem.duration = MediaUtils.getVideoDuration(downloadedItem.path);
            downloadedItem.online = false;
            downloadedItem.downloading = false;

            // The loop stops at the first item with a matching id and redraws only that row; if no
            // item matches, nothing is redrawn.
            for (int i = 0; i < musicList.size(); i++) {
                if (musicList.get(i).id == downloadedItem.id) {
                    musicList.set(i, downloadedItem);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            Toast.makeText(requireContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Built-in track names. Entry i pairs with builtInUrls[i] and becomes item id i, so both
     * arrays must keep the same order and length.
     */
    private final String[] builtInFileNames = new String[]{
            "Christmas_happy_home.mp3",
            "Christmas_joy_1.mp3",
            "Christmas_Joy_2.mp3",
            "Christmas_Joy_3.mp3",
            "Christmas_Majesty.mp3",
            "Deck_the_halls_forever.mp3",
            "Hooray_for_christmas.mp3",
            "The_magic_of_christmas.mp3",
            "Touching_Moment.mp3",
            "Circus_Waltz_Silent_Film_Light.mp3",
            "Fluffing_a_Duck.mp3",
            "Joy_to_the_World_Instrumental.mp3",
            "Mr_Sunny_Face.mp3",
            "Safety_Net.mp3",
            "Toy_Piano.mp3",
            "Every_Step.mp3",
            "Friendly_Day.mp3",
            "Kissing_a_Cancer.mp3",
            "Natural.mp3",
            "She_s_Gone.mp3",
            "Summer_Love.mp3",
            "First_Love.mp3",
            "If_You_Close_Your_Eyes_I_m_Still_With_You.mp3",
            "Missing_My_Girl.mp3",
            "Spring_Forward.mp3"
    };

    /**
     * Source URLs, indexed in step with builtInFileNames; LoadMusicTask uses builtInUrls[i] only
     * for names found in neither folder.
     */
    private final String[] builtInUrls = new String[]{
            "http://api.audio-library.example/w_demo/audios/Chrismas/Christmas_happy_home.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Christmas_joy_1.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Christmas_Joy_2.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Christmas_Joy_3.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Christmas_Majesty.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Deck_the_halls_forever.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/Hooray_for_christmas.mp3",
            "http://api.audio-library.example/w_demo/audios/Chrismas/The_magic_of_christmas.mp3",
            "http://api.audio-library.example/w_demo/audios/Touching_Moment.mp3",
            "http://api.audio-library.example/w_demo/audios/Circus_Waltz_Silent_Film_Light.mp3",
            "http://api.audio-library.example/w_demo/audios/Fluffing_a_Duck.mp3",
            "http://api.audio-library.example/w_demo/audios/Joy_to_the_World_Instrumental.mp3",
            "http://api.audio-library.example/w_demo/audios/Mr_Sunny_Face.mp3",
            "http://api.audio-library.example/w_demo/audios/Safety_Net.mp3",
            "http://api.audio-library.example/w_demo/audios/Toy_Piano.mp3",
            "http://api.audio-library.example/w_demo/audios/Every_Step.mp3",
            "http://api.audio-library.example/w_demo/audios/Friendly_Day.mp3",
            "http://api.audio-library.example/w_demo/audios/Kissing_a_Cancer.mp3",
            "http://api.audio-library.example/w_demo/audios/Natural.mp3",
            "http://api.audio-library.example/w_demo/audios/She_s_Gone.mp3",
            "http://api.audio-library.example/w_demo/audios/Summer_Love.mp3",
            "http://api.audio-library.example/w_demo/audios/First_Love.mp3",
            "http://api.audio-library.example/w_demo/audios/If_You_Close_Your_Eyes_I_m_Still_With_You.mp3",
            "http://api.audio-library.example/w_demo/audios/Missing_My_Girl.mp3",
            "http://api.audio-library.example/w_demo/audios/Spring_Forward.mp3"
    };

    /**
     * The type goes into the argument bundle, which survives fragment re-creation, under the key
     * that onViewCreated reads back.
     */
    public static MusicListFragment newInstance(int type) {
        Bundle arguments = new Bundle();
        arguments.putInt("music_type", type);
        MusicListFragment fragment = new MusicListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The destination must match the path the receiver rebuilds from fileName. Above P this is the
     * public Downloads folder, and the receiver then moves the file. Otherwise it is the music
     * folder. An old file with the same name is deleted so the new download lands at exactly this
     * path.
     */
    private void startDownload(MusicItem item) {
        File f;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), item.fileName);
        } else {
            f = new File(MediaUtils.getMusicFolderPath(), item.fileName);
        }
        if (f.exists()) {
            f.delete();
        }
        // Wi-Fi or mobile data is allowed but roaming is not, and a system notification is shown
        // while the download runs.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url))
                .setTitle(getString(R.string.downloading))
                .setDescription(item.fileName)
                .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI |
                                DownloadManager.Request.NETWORK_MOBILE
                )
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(f))
                .setAllowedOverRoaming(false);
        long downloadId = ((DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Both this call and downloadReceiver run on the main thread, so the id is in the map
        // before its completion broadcast can be handled.
        pendingDownloads.put(downloadId, item);
    }

    /**
     * Playback is handed to the MusicSelectFragment in main_layout; with any other fragment there
     * the tap does nothing.
     */
    @Override
    public void onItemClick(int position) {
        Fragment f = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (f instanceof MusicSelectFragment) {
            ((MusicSelectFragment) f).playMusic(musicList.get(position));
        }
    }

    /**
     * Reads from the adapter, so it needs onViewCreated to have run; adapter is null before then.
     */
    List<MusicItem> getMusicList() {
        return adapter.getItems();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onDownloadClick(int position) {
        // The item is taken before the connectivity check so the later steps act on the track that
        // was tapped.
        MusicItem musicItem = musicList.get(position);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return MediaUtils.isOnline();
            }

            @Override
            protected void onPostExecute(Boolean online) {
                // The user may have left the screen while the check ran.
                if (!isAdded()) return;
                if (online) {
                    // Two quick taps can both pass the check, but their onPostExecute calls run
                    // one after another on the main thread, so only the first enqueues a download.
                    if (musicItem.downloading) return;
                    musicItem.downloading = true;
                    adapter.notifyItemChanged(position);
                    startDownload(musicItem);
                } else {
                    // Without a connection only the dialog is shown; the item keeps its state and
                    // can be tapped again.
                    NoInternetDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_list,
                container,
                false);
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws for a receiver that is not registered, so this must stay
        // paired with the registration in onViewCreated.
        requireContext().unregisterReceiver(downloadReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Receives every download completion on the device; pendingDownloads narrows them to this
        // fragment's own ids.
        requireContext().registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // getArguments() is null unless the fragment was made through newInstance or given
        // arguments another way.
        musicType = getArguments().getInt("music_type");

        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.text_no_music);

        musicList = new ArrayList<>();
        adapter = new MusicAdapter(requireContext(), musicList, this);

        RecyclerView rvMusics = view.findViewById(R.id.rv_musics);
        rvMusics.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvMusics.setAdapter(adapter);
        // Any scroll state change, including the start of a drag, asks MusicSelectFragment to
        // clear focus from its search field.
        rvMusics.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Fragment f = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (f instanceof MusicSelectFragment) {
                    ((MusicSelectFragment) f).clearSearchFocus();
                }
            }
        });

        // The thread pool keeps this load from queuing behind other AsyncTasks on the default
        // serial executor.
        new LoadMusicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View emptyView;

    /**
     * Does nothing before onViewCreated has created the adapter.
     */
    public void filterMusic(String query) {
        if (adapter != null) {
            adapter.filter(query);
        }
    }

    /**
     * Reads musicType and the built-in arrays in the background and touches views only in
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMusicTask extends AsyncTask<Void, Void, List<MusicItem>> {

        @Override
        protected List<MusicItem> doInBackground(Void... voids) {
            if (musicType == TYPE_BUILT_IN) {
                String musicFolderPath = MediaUtils.getMusicFolderPath();
                List<MusicItem> musicItems = new ArrayList<>();
                for (int i = 0; i < builtInFileNames.length; i++) {
                    String fileName = builtInFileNames[i];
                    File f = new File(musicFolderPath, fileName);
                    File fDownloaded = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName
                    );
                    // A file left in Downloads (for example, one that finished while this view was
                    // gone) is moved into the music folder first. Otherwise an existing local
                    // copy is used. If neither exists, the item stays online with its URL.
                    if (fDownloaded.exists()) {
                        fDownloaded.renameTo(f);
                        String localPath = musicFolderPath + File.separator + fileName;
                        musicItems.add(new MusicItem(i, fileName, localPath, MediaUtils.getVideoDuration(localPath)));
                        continue;
                    }
                    if (f.exists()) {
                        String localPath = musicFolderPath + File.separator + fileName;
                        musicItems.add(new MusicItem(i, fileName, localPath, MediaUtils.getVideoDuration(localPath)));
                        continue;
                    }
                    // Neither folder has the file, so the item keeps only its name and URL; its
                    // duration is read after a download completes.
                    musicItems.add(new MusicItem(i, fileName, builtInUrls[i]));
                }
                return musicItems;
            } else if (musicType == TYPE_RECENT) {
                // Recent and device lists come from RecentMusicStore and MediaUtils; only these
                // two branches use the context.
                return RecentMusicStore.loadRecent(requireContext());
            } else {
                return MediaUtils.loadAudioTracks(requireContext());
            }
        }

        @Override
        protected void onPostExecute(List<MusicItem> musicItems) {
            // Clearing first makes a second run replace the list instead of appending to it.
            musicList.clear();
            musicList.addAll(musicItems);
            adapter.addItems(musicItems);
            progressBar.setVisibility(View.GONE);
            // An empty result shows the empty-state text and requests no refresh.
            if (musicList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
