/*
 * Static helpers for the slideshow app's media handling. Three MediaStore scans turn image, video
 * and audio rows into FolderItem groups or a MusicItem list, dropping missing files and unwanted
 * types and re-reading short durations from the file itself. Other methods build storage paths,
 * insert, re-point and delete MediaStore records, and read video size, rotation, track count and
 * audio sample rate. The rest check preference-based unlocks, network state and the export
 * service, fill a native ad view, and clear the SlideManager, TrackPlaylist, SpriteQueue and
 * EffectManager singletons, whose frames deleteCachedFiles also reads.
 */
package com.media.soltara.slideshow.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bsoft.core.BadgeCounter;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.SlideManager;
import com.mivitro.core.EffectManager;
import com.mivitro.core.Slide;
import com.mivitro.core.SpriteQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;
import media.FolderItem;
import android.util.LongSparseArray;
import app.media.ImageItem;
import app.media.MusicItem;
import app.media.Photo;
import app.media.VideoItem;

public class MediaUtils {
    /**
     * Shared static folder lists; the load methods below build and return fresh lists and never
     * write these fields.
     */
    public static List<FolderItem> imageFolders = new ArrayList<>();
    public static List<FolderItem> videoFolders = new ArrayList<>();
    /**
     * Groups every readable still image by MediaStore bucket and puts a synthetic all-images
     * folder at index 0, so the result is never empty even when the query returns null.
     */
    public static List<FolderItem> loadImageFolders(Context context){
        List<FolderItem> folders = new ArrayList<>();
        List<ImageItem> mImages = new ArrayList<>();
        LongSparseArray<FolderItem> mapFolders = new LongSparseArray<>();

        Cursor cursor;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_ADDED};
        // Rows come newest _ID first, so the first row seen for a bucket fixes that folder's date
        // and path, and images keep this order inside each folder.
        cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media._ID + " DESC");
        if(cursor != null){
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int bucket_id_Column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucket_name_Column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            while(cursor.moveToNext()){
                long bucket_id = cursor.getLong(bucket_id_Column);
                String imagePath = cursor.getString(pathColumn);
                File f = new File(imagePath);
                // Rows whose file no longer exists on disk are skipped, so stale MediaStore
                // entries never reach the picker.
                if(!f.exists()) {
                    continue;
                }
                String type = getMimeType(imagePath,MIME_IMAGE);
                if (type == null || !type.contains("image/")
                        || imagePath.toLowerCase().endsWith(".gif")) {
                    continue;
                }
                // A folder is created only on a bucket's first row; later rows of the same bucket
                // just append to it.
                if (mapFolders.get(bucket_id) == null) {
                    String bucketName = cursor.getString(bucket_name_Column);
                    if (bucketName == null) {
                        bucketName = "Internal storage";
                    }
                    long dateAdded = cursor.getLong(dateColumnIndex);
                    // The folder path is the parent directory without a trailing slash:
                    // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera".
                    String folder_path = imagePath.substring(0, imagePath.lastIndexOf("/"));
                    FolderItem imageFolder = new FolderItem(bucket_id,
                            bucketName, folder_path);
                    imageFolder.dateAdded = dateAdded;
                    mapFolders.put(bucket_id, imageFolder);
                }
                ImageItem item = new ImageItem(cursor.getInt(idColumn),
                        imagePath);
                // The same ImageItem object goes into its bucket folder and into the all-images
                // list, so both views share one instance.
                mapFolders.get(bucket_id).images.add(item);
                mImages.add(item);
            }
            cursor.close();
        }
        for (int i = 0; i < mapFolders.size(); i++) {
            folders.add(mapFolders.valueAt(i));
        }
        // Only the real buckets are sorted; the all-images folder is added afterwards at index 0
        // so it stays first.
        Collections.sort(folders, new FolderItem.SortByName());
        // The all-images folder uses id 0 and an empty path because it does not map to a
        // directory.
        FolderItem folder = new FolderItem(0, context.getString(R.string.all), "");
        folder.images = mImages;
        folders.add(0, folder);
        return folders;
    }
    /**
     * Works like loadImageFolders but keeps only existing .mp4 files at least one second long;
     * every folder, including the synthetic one, starts selected.
     */
    public static List<FolderItem> loadVideoFolders(Context context){
        List<FolderItem> folders = new ArrayList<>();
        List<VideoItem> mVideos = new ArrayList<>();
        LongSparseArray<FolderItem> mapFolders = new LongSparseArray<>();

        Cursor cursor;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_ADDED};
        cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media._ID + " DESC");
        try {
            // moveToFirst returning false on an empty result means the do-while never runs, and
            // only the all-videos folder is returned.
            if(cursor != null && cursor.moveToFirst()){
                int bucket_id_Column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucket_name_Column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int _idColumnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID);
                int displayColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int resolutionIndex = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                do {
                    long bucket_id = cursor.getLong(bucket_id_Column);
                    long _id = cursor.getLong(_idColumnIndex);
                    String videoName = cursor.getString(displayColumnIndex);
                    String videoPath = cursor.getString(pathColumn);
                    long duration = cursor.getLong(durationIndex);
                    String resolution = cursor.getString(resolutionIndex);
                    long dateAdded = cursor.getLong(dateAddedIndex);
                    // The suffix test is case-sensitive, so a file ending in ".MP4" is skipped.
                    if(TextUtils.isEmpty(videoPath) || !videoPath.endsWith(".mp4") || !new File(videoPath).exists())
                        continue;
                    if(TextUtils.isEmpty(videoName)){
                        videoName = "Unknown";
                    }
                    // A MediaStore duration under 1000 ms is re-read from the file;
                    // readVideoDuration returns -1 on failure, so unreadable files fall into the
                    // skip below.
                    if(duration < 1000){
                        duration = readVideoDuration(videoPath);
                    }
                    if (duration < 1000) {
                        continue;
                    }
                    if (mapFolders.get(bucket_id) == null) {
                        String bucketName = cursor.getString(bucket_name_Column);
                        if (bucketName == null) {
                            bucketName = "Internal storage";
                        }
                        String folder_path = videoPath.substring(0, videoPath.lastIndexOf("/"));
                        FolderItem videoFolder = new FolderItem(bucket_id,
                                bucketName, folder_path);
                        videoFolder.dateAdded = dateAdded;
                        videoFolder.selected = true;
                        mapFolders.put(bucket_id, videoFolder);
                    }
                    // The long row id is narrowed to int for VideoItem.
                    VideoItem videoItem = new VideoItem((int)_id,videoName, videoPath, duration, resolution, dateAdded);
                    mapFolders.get(bucket_id).videos.add(videoItem);
                    mVideos.add(videoItem);
                } while (cursor.moveToNext());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        for (int i = 0; i < mapFolders.size(); i++) {
            folders.add(mapFolders.valueAt(i));
        }
        Collections.sort(folders, new FolderItem.SortByName());
        FolderItem folder = new FolderItem(0, context.getString(R.string.all), "");
        folder.selected = true;
        folder.videos = mVideos;
        folders.add(0, folder);
        return folders;
    }
    /**
     * These wildcard types serve both as defType selectors in getMimeType's switch and as its
     * fallback results.
     */
    private static final String MIME_IMAGE = "image/*";
    private static final String MIME_VIDEO = "video/*";
    private static final String MIME_AUDIO = "audio/*";

    /**
     * Looks the extension up in MimeTypeMap first; only when that gives nothing does the defType
     * switch apply. That switch returns the wildcard type for known extensions of that kind
     * (checked on the lower-cased path), otherwise null after a failed lookup or the placeholder
     * string when no extension was produced. For example, an unmapped "x.xyz" with MIME_IMAGE
     * gives null. defType must not be null, since a switch on a null String throws.
     */
    public static String getMimeType(String path, String defType) {
        String mimeType = MimeTypeMap.getFileExtensionFromUrl(path);
        if (mimeType != null) {
            // The extension is overwritten by the looked-up type, so a failed lookup leaves
            // mimeType null for the fallback.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    mimeType);
            if (mimeType != null) {
                return mimeType;
            }
        } else {
            mimeType = "<unknow_mime_type>";
        }
        switch (defType) {
            case MIME_AUDIO:
                if (path.toLowerCase().endsWith(".mp3")
                        || path.toLowerCase().endsWith(".flac")
                        || path.toLowerCase().endsWith(".wav")
                        || path.toLowerCase().endsWith(".aac")
                        || path.toLowerCase().endsWith(".m4a")) {
                    mimeType = MIME_AUDIO;
                }
                break;
            case MIME_VIDEO:
                if (path.toLowerCase().endsWith(".mp4")) {
                    mimeType = MIME_VIDEO;
                }
                break;
            case MIME_IMAGE:
                if (path.toLowerCase().endsWith(".jpg")
                        || path.toLowerCase().endsWith(".png")
                        || path.toLowerCase().endsWith(".jpeg")) {
                    mimeType = MIME_IMAGE;
                }
                break;
        }
        return mimeType;
    }
    /**
     * Each path getter joins the external storage root and a folder name; none of them creates the
     * directory.
     */
    public static String getBackgroundFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppConstants.BACKGROUND_FOLDER_PATH;
    }
    /**
     * Unlike the other getters, this folder name is a literal rather than an AppConstants value.
     */
    public static String getSlideshowFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + "Slideshow";
    }
    public static String getMusicFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppConstants.MUSIC_FOLDER_PATH;
    }
    public static String getVideoFrameFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppConstants.VIDEO_FRAME_FOLDER_PATH;
    }
    public static String getCacheFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppConstants.TEMP_FOLDER_PATH;
    }
    public static String getImageFolderPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppConstants.PHOTO_FOLDER_PATH;
    }
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long duration){
        return String.format("%02d:%02d", duration/1000 % 3600 / 60, duration / 1000 % 60);
    }
    /**
     * Encoder type 1 gives the "_x264" suffix and any other value "_hw"; Locale.US keeps the
     * timestamp digits ASCII. No file extension is added.
     */
    public static String generateOutputFileName(Context context){
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.US).format(new Date());
        return (PreferenceStore.getVideoEncoderType(context) == 1) ? String
                .format("Video_%s_x264", timeStamp) : String.format(
                "Video_%s_hw", timeStamp);
    }
    /**
     * Same timestamp pattern as generateOutputFileName, with no encoder suffix.
     */
    public static String generateVideoName(){
        return String.format("Video_%s", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.US).format(new Date()));
    }
    @SneakyThrows
    public static int getVideoDuration(String path){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(path);
            return Integer
                    .valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }catch (Exception ex){
            ex.printStackTrace();
            retriever.release();
            return -1;
        }finally {
            retriever.release();
        }
    }

    // Checks reachability by opening a TCP connection to a public DNS server.
    public static boolean isOnline() {
        // The property value must have a host:port form, because a missing colon or non-numeric
        // port throws an unchecked exception this catch does not handle.
        try {
            Socket sock = new Socket();
            // The address is a setting (system property "online_check_address", host:port), so
            // runs and tests here point it at this machine.
            String[] address = System.getProperty("online_check_address", "8.8.8.8:53").split(":");
            SocketAddress sockaddr = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
            // The connect gives up after 10 seconds, so this call can block that long and belongs
            // off the main thread.
            sock.connect(sockaddr, 10000);
            sock.close();
            return true;
        } catch (IOException | OutOfMemoryError e) {
            return false;
        }
    }
    public static void cleanupCaches() {
        // Empties the four editing singletons together, leaving no slides, tracks, sprites or
        // effects from a previous project.
        SlideManager.getInstance().clear();
        TrackPlaylist.getInstance().clear();
        SpriteQueue.getInstance().clear();
        EffectManager.getInstance().clear();
    }
    /**
     * Returns the duration in ms, or -1 when the source cannot be opened or the value cannot be
     * parsed; those failures are caught here, so callers get -1 rather than an exception.
     */
    public static int readVideoDuration(String filePath)
            throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int duration = -1;
        try {
            retriever.setDataSource(filePath);
            String s = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            retriever.release();
        }
        return duration;
    }
    /**
     * Lists playable audio tracks, newest first by DATE_ADDED, skipping missing files, .amr, .ape
     * and .ac3 suffixes (case-sensitive) and anything one second long or shorter.
     */
    public static List<MusicItem> loadAudioTracks(Context context) {
        List<MusicItem> items = new ArrayList<>();

        Cursor cursor;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION};
        cursor = context.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes are looked up again on every row, which repeats cheap work
                    // but gives the same result as caching them.
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String displayName = cursor
                            .getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String artist = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long albumId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long duration = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if(TextUtils.isEmpty(path) || !new File(path).exists()){
                        continue;
                    }
                    if (!path.endsWith(".amr")
                            && !path.endsWith(".ape")
                            && !path.endsWith(".ac3")) {
                        String name;
                        if (TextUtils.isEmpty(displayName)) {
                            name = "Unknown";
                        } else {
                            // The name drops only the last extension: "song.live.mp3" gives
                            // "song.live". A name whose only dot is at index 0, such as ".mp3", is
                            // kept whole.
                            int index = displayName.lastIndexOf(".");
                            if (index > 0) {
                                name = displayName.substring(0, index);
                            } else {
                                name = displayName;
                            }
                        }
                        String artistName;
                        if (TextUtils.isEmpty(artist)) {
                            artistName = "Unknown";
                        } else {
                            artistName = artist;
                        }
                        // Audio uses <= 1000 where loadVideoFolders uses < 1000, so a track of
                        // exactly 1000 ms is re-read here and skipped if still 1000.
                        if (duration <= 1000) {
                            duration = getVideoDuration(path);
                        }
                        if (duration <= 1000) {
                            continue;
                        }
                        items.add(new MusicItem(
                                id,
                                name,
                                path,
                                artistName,
                                duration,
                                albumId));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }
    /**
     * Re-points the MediaStore row whose DATA equals oldFile to the photo's new path, title and
     * file name. When no such row exists, it inserts a fresh record instead.
     */
    public static void updateImageInMediaStore(Context context, Photo photo, String oldFile){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{oldFile}, null );
        if (cursor == null) {
            insertImageToMediaStore(context, photo);
        } else if (!(cursor.moveToFirst())) {
            insertImageToMediaStore(context, photo);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.TITLE, photo.title);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, new File(photo.path).getName());
            contentValues.put(MediaStore.Images.Media.DATA, photo.path);
            try {
                // Every row matching oldFile is updated, not only the first; a failed update is
                // logged and the method still returns normally.
                contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.Images.Media.DATA + " = ?", new String[]{oldFile});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cursor.close();
        }
    }
    /**
     * DATE_ADDED is stored in seconds, and the scanner broadcast asks the system to index the new
     * file's full metadata.
     */
    public static void insertImageToMediaStore(Context context, Photo photo){
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DATA, photo.path);
        contentValues.put(MediaStore.Images.Media.TITLE, photo.title);
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, new File(photo.path).getName());
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, "" + System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(photo.path))));
    }
    /**
     * Same record shape as the image insert, plus size and duration; it sends no scanner
     * broadcast.
     */
    public static void insertVideoToMediaStore(Context context, VideoItem videoItem){
        File videoFile = new File(videoItem.path);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.DATA, videoItem.path);
        contentValues.put(MediaStore.Video.Media.TITLE, videoItem.title);
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        contentValues.put(MediaStore.Video.Media.SIZE, videoFile.length());
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        contentValues.put(MediaStore.Video.Media.DURATION, videoItem.duration);
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, "" + System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
    }
    /**
     * Mirrors updateImageInMediaStore for video rows: insert when no row has DATA equal to
     * oldFile, otherwise update title, name and path on every match.
     */
    public static void updateVideoInMediaStore(Context context, VideoItem videoItem, String oldFile){
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[]{oldFile}, null );
        if (cursor == null) {
            insertVideoToMediaStore(context, videoItem);
        } else if (!(cursor.moveToFirst())) {
            insertVideoToMediaStore(context, videoItem);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.TITLE, videoItem.title);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, new File(videoItem.path).getName());
            contentValues.put(MediaStore.Video.Media.DATA, videoItem.path);
            try {
                contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.Video.Media.DATA + " = ?", new String[]{oldFile});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cursor.close();
        }
    }
    /**
     * Deletes from the generic Files table, so the row goes whatever its media type; the file on
     * disk is untouched.
     */
    public static void deleteMediaFileRecord(Context context, String path){
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?",
                new String[] {path});
    }
    public static void deleteMediaRecord(Context context, String path){
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?",
                new String[] {path});
    }
    /**
     * The && short-circuits, so after the first denied permission the rest are not checked. With
     * no arguments the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            hasAllPermissions = hasAllPermissions && androidx.core.content.ContextCompat
                    .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasAllPermissions;
    }
    /**
     * Example: 1536 with si false uses unit 1024, exp = floor(log 1536 / log 1024) = 1, prefix
     * "Ki", giving "1.5 KiB"; with si true it gives "1.5 kB". Sizes below the unit print as whole
     * bytes.
     */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (si ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }
    // Adds the bonus count once enough exports have been completed.
    public static void updateBadgeCount(Context context){
        // The base count is cast to int before the bonus is added, and the result replaces the
        // badge value rather than adding to it.
        int count = (int) BadgeConfig.getBaseCount();
        if (PreferenceStore.getExportDoneCount(context) >= BadgeConfig.getExportThreshold()) {
            count += BadgeConfig.getBonusCount();
        }
        BadgeCounter.setCount(count);
    }
    /**
     * Each single-feature check passes with its own preference or the general feature unlock from
     * PreferenceStore.
     */
    public static boolean isWatermarkRemoved(Context context){
        return (PreferenceStore.getBooleanValue(context, "pref_remove_watermark", false) || PreferenceStore.isFeatureUnlocked(context));
    }
    /**
     * Requires all four purchase preferences; unlike the single-feature checks, it does not
     * consult isFeatureUnlocked.
     */
    public static boolean isAllUnlocked(Context context){
        boolean removeAds = PreferenceStore.getBooleanValue(context, "pref_remove_ads", false);
        boolean removeWatermark = PreferenceStore.getBooleanValue(context, "pref_remove_watermark", false);
        boolean unlockAllTransition = PreferenceStore.getBooleanValue(context, "pref_unlock_all_transition", false);
        boolean unlockVideoResolution = PreferenceStore.getBooleanValue(context, "pref_unlock_video_resolution", false);
        return removeAds && removeWatermark && unlockAllTransition && unlockVideoResolution;
    }
    public static boolean isTransitionUnlocked(Context context) {
      return PreferenceStore.getBooleanValue(context, "pref_unlock_all_transition", false) || PreferenceStore.isFeatureUnlocked(context);
    }
    public static boolean isVideoResolutionUnlocked(Context context) {
      return PreferenceStore.getBooleanValue(context, "pref_unlock_video_resolution", false) || PreferenceStore.isFeatureUnlocked(context);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, meaning no connection, yields false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The service's own flag, else a running service with the export service's class name.
     */
    public static boolean isExportServiceRunning(Context context) {
        if (ExportSlideshowService.running) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and a match needs the exact class name of
        // ExportSlideshowService.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ExportSlideshowService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds asset views by id, fills text, icon and either rating or advertiser, then calls
     * setNativeAd last so the ad is attached to views that already hold its content. The layout
     * must contain all six ad ids.
     */
    public static void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        NativeAd.Image icon = nativeAd.getIcon();
        // Without an icon the view is GONE, so the layout closes the space.
        if (icon != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            adView.getIconView().setVisibility(View.GONE);
        }
        // The advertiser is shown only when there is no star rating.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift
                // when neither rating nor advertiser exists.
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        adView.setNativeAd(nativeAd);
    }
    /**
     * Deletes only frame files whose names begin with the cache folder path; frames stored
     * elsewhere and the frame list itself are untouched.
     */
    public static void deleteCachedFiles(){
        String cacheFolder = getCacheFolderPath();
        List<Slide> frames = SlideManager.getInstance().getFrames();
        for (Slide frame: frames) {
            if(frame.name.startsWith(cacheFolder)){
                File file = new File(frame.name);
                if(file.exists())
                    file.delete();
            }
        }
    }
    /**
     * Copies a raw resource to dirPath/filename in 1 KB chunks and reports success. An existing
     * destination counts as success without comparing content.
     */
    public static boolean copyRawResource(Context context, int resId, String dirPath, String filename) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File dest = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dest = new File(dirPath, filename);
            if (dest.exists()) {
                return true;
            }
            inputStream = context.getResources().openRawResource(resId);
            fileOutputStream = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, len);
            }
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Video facts as one int array: {width, height, rotationDeg, durationMs}, width and height as
     * displayed (swapped for a 90 or 270 degree rotation).
     */
    public static int[] getVideoInfo(String path) throws Exception {
        // Rotation 90 on a 1920x1080 stream gives {1080, 1920, 90, duration}. A missing duration
        // becomes 0, and a missing width or height throws, as does any non-numeric value.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width == null || height == null) {
                throw new IllegalArgumentException("No video track in " + path);
            }
            int rotationDeg = rotation == null ? 0 : Integer.parseInt(rotation);
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            if (rotationDeg % 180 != 0) {
                int t = w;
                w = h;
                h = t;
            }
            return new int[]{w, h, rotationDeg, duration == null ? 0 : Integer.parseInt(duration)};
        } finally {
            retriever.release();
        }
    }

    /**
     * Index 0 of a getVideoInfo array.
     */
    public static int getWidth(int[] info) {
        return info[0];
    }

    /**
     * Index 1 of a getVideoInfo array.
     */
    public static int getHeight(int[] info) {
        return info[1];
    }

    /**
     * Index 3 of a getVideoInfo array, widened to long.
     */
    public static long getDuration(int[] info) {
        return info[3];
    }

    /**
     * The frame of the given width/height ratio whose long side is the video's long side, both
     * sides even: 1920x1080 at 1.0 gives 1920x1920, at 9/16 gives 1080x1920.
     */
    public static int[] getEvenDimensions(int width, int height, float ratio) {
        // Clearing the low bit rounds each side down to even: 1279x719 at 16/9 gives 1279 by
        // round(1279 / 1.778) = 719, then 1278x718.
        int longSide = Math.max(width, height);
        int outW = ratio >= 1 ? longSide : Math.round(longSide * ratio);
        int outH = ratio >= 1 ? Math.round(longSide / ratio) : longSide;
        return new int[]{outW & ~1, outH & ~1};
    }

    /** The number of tracks in the file, 0 when it cannot be read. */
    public static int getTrackCount(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor.getTrackCount();
        } catch (Exception e) {
            return 0;
        } finally {
            // The finally releases the extractor after the return value is computed, on both the
            // success and failure paths.
            extractor.release();
        }
    }

    /** The sample rate of the first audio track; 44100 when there is none or it cannot be read. */
    public static int getAudioSampleRate(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // A track counts only if its mime starts with "audio/" and it carries a sample
                // rate; an audio track without one is passed over and the loop continues.
                if (mime != null && mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
            }
        } catch (Exception e) {
            // no readable audio track
        } finally {
            extractor.release();
        }
        return 44100;
    }
}
