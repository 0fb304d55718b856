/*
 * Shows a three-column grid of preset background pictures, lets the user download missing ones
 * through the system DownloadManager, and opens a blur preview for pictures already on disk.
 * onCreate makes sure the background folder and its .nomedia marker exist. onViewCreated registers
 * the completion receiver, builds the shared items list and adapter, then starts
 * LoadBackgroundsTask, which checks each preset on a worker thread and hands the list back to the
 * main thread. A download request first checks connectivity off the main thread, then
 * startDownload enqueues the file and records its id in pendingDownloads; the receiver later looks
 * the id up, settles the file into the background folder and redraws that grid cell.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.BannerAdLoader;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import common.BackgroundAdapter;
import common.BackgroundItem;

/**
 * Receives grid callbacks from BackgroundAdapter: openPreview for a tapped picture and
 * onDownloadRequested for a missing one.
 */
public class BackgroundSelectFragment extends Fragment implements BackgroundAdapter.OnItemActionListener {
    /**
     * Shared with the adapter, which is built around this same list in onViewCreated; it is filled
     * on the main thread in LoadBackgroundsTask.onPostExecute, and entries are updated in place as
     * downloads finish.
     */
    private List<BackgroundItem> items;
    private BackgroundAdapter adapter;
    /**
     * Keys are the ids returned by enqueue in startDownload; the receiver ignores any completion
     * whose id is not a key here.
     */
    private LongSparseArray<BackgroundItem> pendingDownloads = new LongSparseArray<>();

    /**
     * Runs on the main thread for completed downloads while the view exists; it is registered in
     * onViewCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the intent carries no id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (pendingDownloads.get(downloadId) != null) {
                BackgroundItem item = pendingDownloads.get(downloadId);
                item.downloading = false;
                // The final location is the app background folder at every API level, so previews
                // and later loads look in one place.
                item.path = MediaUtils.getBackgroundFolderPath() + File.separator + item.fileName;
                // Above API 28 the file lands in the public Downloads folder and is moved into the app folder
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    File oldFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), item.fileName);
                    File newFile = new File(item.path);
                    // A file already at the destination is removed first so it does not block the
                    // rename.
                    if(newFile.exists()) {
                        newFile.delete();
                    }
                    oldFile.renameTo(newFile);
                }
                // Success is decided by whether the file exists, not by the download status; when
                // the download or move failed, the path is cleared so the item shows as not
                // downloaded again.
                if (new File(item.path).exists()) {
                    Toast.makeText(requireContext(), R.string.download_completed, Toast.LENGTH_SHORT).show();
                } else {
                    item.path = null;
                    Toast.makeText(requireContext(), R.string.exo_download_failed, Toast.LENGTH_SHORT).show();
                }
                // Finds the grid cell by file name, which is distinct for each preset, and redraws
                // only that cell.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).fileName.equals(item.fileName)) {
                        items.set(i, item);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    };

    private void onBackClick(View view) {
        requireActivity().finish();
    }

    /**
     * Called only from onDownloadRequested after the connectivity check passed and
     * item.downloading was set.
     */
    private void startDownload(BackgroundItem item) {
        File target;
        // This must match where the receiver looks: the public Downloads folder above API 28, the
        // app background folder otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), item.fileName);
        } else {
            target = new File(MediaUtils.getBackgroundFolderPath(), item.fileName);
        }
        // A leftover file at the target is deleted so the finished download is the only file at
        // the name the receiver checks.
        if (target.exists()) {
            target.delete();
        }
        // Both mobile and Wi-Fi networks are allowed but not roaming; the visible notification
        // shows the file name as its description.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url))
                .setTitle(getString(R.string.downloading))
                .setDescription(item.fileName)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(target))
                .setAllowedOverRoaming(false);

        DownloadManager dm = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; completion arrives later through downloadReceiver, matched by
        // this id.
        long id = dm.enqueue(request);
        pendingDownloads.put(id, item);
    }

    /**
     * Stacks the slideshow picker in editor mode over this screen inside main_layout; add rather
     * than replace keeps this fragment and its list alive beneath it, and the back stack entry
     * lets back return here.
     */
    private void openAddBackground(View view) {
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, SlideshowSelectFragment.newInstance(SlideshowSelectFragment.TYPE_EDITOR, -1, false))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Opens the blur editor for a downloaded picture; if the file has disappeared since the list
     * was built, the item is reset to not downloaded and its cell redrawn instead.
     */
    @Override
    public void openPreview(int position) {
        String picturePath = items.get(position).path;
        if(new File(picturePath).exists()) {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.main_layout, BlurImageFragment.newInstance(picturePath))
                    .addToBackStack(null)
                    .commit();
        } else {
            items.get(position).path = null;
            adapter.notifyItemChanged(position);
            Toast.makeText(requireContext(), R.string.msg_picture_not_exist, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds one BackgroundItem per preset, pairing fileNames[i] with thumbnailRes[i] by index, so
     * both arrays must keep the same length and order (17 entries each).
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBackgroundsTask extends AsyncTask<Void, Void, List<BackgroundItem>> {
        private String[] fileNames = new String[]{
                "fractal_tangled_pattern_144125_1920x1080.jpg", "hydrangea_flowers_inflorescence_144118_1920x1080.jpg", "stairs_spiral_top_view_144104_1920x1080.jpg",
                "sea_sunset_landscape_144074_1920x1080.jpg", "europe_park_walls_hdr_73505_1920x1080.jpg", "hong_kong_china_skyscrapers_night_city_city_lights_119347_1920x1080.jpg",
                "couple_silhouettes_night_love_sky_119106_1920x1080.jpg", "kiss_couple_love_tenderness_120361_1920x1080.jpg", "paragliding_sky_flight_91710_1920x1080.jpg",
                "wall_brick_surface_texture_118493_1920x1080.jpg", "wood_surface_texture_boards_118443_1920x1080.jpg", "wall_bricks_texture_117134_1920x1080.jpg",
                "inscription_lighting_neon_118059_1920x1080.jpg", "note_motivation_text_words_119310_1920x1080.jpg", "key_daisies_inscription_dream_119219_1920x1080.jpg",
                "sea_beach_sand_101765_1920x1080.jpg", "mountains_snow_winter_127723_1920x1080.jpg",};

        private int[] thumbnailRes = new int[]{
                R.drawable.bg3, R.drawable.bg5, R.drawable.bg14,
                R.drawable.bg13, R.drawable.bg2, R.drawable.bg4,
                R.drawable.bg1, R.drawable.bg8, R.drawable.bg11,
                R.drawable.bg15, R.drawable.bg17, R.drawable.bg16,
                R.drawable.bg6, R.drawable.bg10, R.drawable.bg7,
                R.drawable.bg12, R.drawable.bg9
        };

        @Override
        protected void onPostExecute(List<BackgroundItem> newBackgrounds) {
            super.onPostExecute(newBackgrounds);
            items.addAll(newBackgrounds);
            adapter.notifyDataSetChanged();
        }

        /**
         * For each preset, a copy in the public Downloads folder is moved into the app background
         * folder and used; otherwise an existing copy in the background folder is used; otherwise
         * the item gets a null path, which marks it as not downloaded.
         */
        @Override
        protected List<BackgroundItem> doInBackground(Void... voids) {
            String backgroundFolder = MediaUtils.getBackgroundFolderPath();
            List<BackgroundItem> newBackgrounds = new ArrayList<>();
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                File dest = new File(backgroundFolder, fileName);
                File source = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                if (source.exists()) {
                    // The path is recorded whatever renameTo returns; openPreview checks the file
                    // again before using it.
                    source.renameTo(dest);
                    String path = backgroundFolder + File.separator + fileName;
                    newBackgrounds.add(new BackgroundItem(fileName, path, thumbnailRes[i]));
                } else if (dest.exists()) {
                    String path = backgroundFolder + File.separator + fileName;
                    newBackgrounds.add(new BackgroundItem(fileName, path, thumbnailRes[i]));
                } else {
                    newBackgrounds.add(new BackgroundItem(fileName, null, thumbnailRes[i]));
                }
            }
            // items is filled and the adapter notified in onPostExecute, on the main thread.
            return newBackgrounds;
        }
    }

    /**
     * Positions outside the list are ignored; the item is captured before the check so the
     * callback works on the same object.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onDownloadRequested(int position) {
        if (position >= 0 && position < items.size()) {
            BackgroundItem item = items.get(position);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPostExecute(Boolean online) {
                    // The user may have left the screen while the check ran.
                    if (!isAdded()) return;
                    if (online) {
                        // A second tap while a download is running does nothing; the receiver
                        // clears the flag when the download completes.
                        if (item.downloading) return;
                        item.downloading = true;
                        // Redraws the cell so it can show the downloading state before the file
                        // arrives.
                        adapter.notifyItemChanged(position);
                        startDownload(item);
                    } else {
                        NoInternetDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "dialog");
                    }
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return MediaUtils.isOnline();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }


    /**
     * Creates the background folder and an empty .nomedia file in it before the loader or any
     * download writes there; a failure to create the marker is only logged.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = MediaUtils.getBackgroundFolderPath();
        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        File nomedia = new File(folder, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_background, container, false);
    }

    @Override
    public void onDestroyView() {
        // Paired with registerReceiver in onViewCreated, so a view recreated from the back stack
        // registers again without a double registration.
        requireContext().unregisterReceiver(downloadReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered before the list is built, so it listens for every ACTION_DOWNLOAD_COMPLETE
        // broadcast from here on.
        requireContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        if (MyApplication.adsEnabled) {
            // The banner goes into the top or bottom container depending on the remote config
            // flag.
            FrameLayout bannerContainer = RemoteConfigHelper.isBannerAtTop() ? view.findViewById(R.id.layout_ad_banner_top) : view.findViewById(R.id.layout_ad_banner);

            BannerAdLoader.with(requireActivity(), bannerContainer)
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        // A fresh list and adapter are made each time the view is created, and the loader below
        // refills the list from disk.
        items = new ArrayList<>();
        adapter = new BackgroundAdapter(requireContext(), items, this);

        RecyclerView rvImages = view.findViewById(R.id.rv_images);
        rvImages.setLayoutManager(new GridLayoutManager(requireActivity(), 3));
        rvImages.setHasFixedSize(true);
        rvImages.setAdapter(adapter);

        view.findViewById(R.id.btn_add_background).setOnClickListener(this::openAddBackground);

        new LoadBackgroundsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
