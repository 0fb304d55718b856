/*
 * Keeps a slideshow app's records in an SQLite file on external storage: exported videos, saved
 * photos, and editing drafts with their effects, music and stickers. Callers get one shared helper
 * from getInstance, which first creates the database directory so the file can be opened there.
 * Each public method opens the database, wraps its work in a transaction, and turns rows into
 * model objects through a private read method for each table. Effects, music and stickers point to
 * a draft through a draft_id column, and deleteDraft removes a draft together with all three kinds
 * of child rows. Errors are caught and logged, so callers get -1, null or a possibly partial list
 * instead of an exception.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The name passed to SQLiteOpenHelper is an absolute path, so the database file lives under the
 * external storage root instead of the app's own database folder.
 */
public class SlideshowDatabase extends SQLiteOpenHelper {

    private final static boolean debugFlag = false;


    /**
     * Column that holds a sticker's label, as written by insertSticker and read back by
     * readSticker.
     */
    private static final String fileNameColumn = "file_name";

    /**
     * Tag passed with every error message this class sends to LogUtils.
     */
    private static final String logTag = "DatabaseHelper";
    private static final String createdAtColumn = "createdAt";
    /**
     * File name of the database inside slideshowDirPath.
     */
    private static final String slideshowName = "slideshow";
    /**
     * Drafts schema at the current version, including exported, video_blend_path and
     * frame_anim_position, which is why onUpgrade adds those columns only when drafts already
     * existed. These instance fields can use static constants declared further down because static
     * fields are set before any instance is built.
     */
    private String createDraftsSql = "CREATE TABLE " + draftsTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + videoRatioColumn + " INTEGER," + durationColumn + " LONG,"
            + framePositionColumn + " INTEGER," + backgroundColumn + " TEXT," + radiusBlurColumn + " INTEGER,"
            + imagePreviewColumn + " TEXT," + createdAtColumn + " LONG," + exportedColumn + " INTEGER DEFAULT 0," + videoBlendPathColumn + " TEXT," + frameAnimPositionColumn + " INTEGER)";


    /**
     * Sticker kind; readSticker treats 1 as a text sticker and reads color and font only in that
     * case.
     */
    private static final String typeColumn = "type";

    private static final String textColorColumn = "text_color";
    private static final String titleColumn = "title";
    private static final String pathColumn = "path";
    private static final String resolutionColumn = "resolution";
    private static final String startTimeColumn = "start_time";
    private static final String endTimeColumn = "end_time";
    private static final String matrixColumn = "matrix";
    private static final String transitionIdColumn = "transition_id";
    private static final String frameAnimPositionColumn = "frame_anim_position";

    /**
     * Table names; effects, musics and stickers rows belong to a drafts row through draft_id.
     */
    private static final String videosTable = "videos";
    private static final String photosTable = "photos";
    private static final String draftsTable = "drafts";
    private static final String effectsTable = "effects";
    private static final String musicsTable = "musics";
    private static final String stickersTable = "stickers";

    private static final String textFontColumn = "text_font";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so a schema change
     * needs both a new upgrade step there and a matching change to the CREATE string.
     */
    private static final int databaseVersion = 8;

    /**
     * Directory relative to the external storage root, shared by the constructor and getInstance;
     * the file ends up at <root>/Slideshow/.db/slideshow, so both uses must stay in step.
     */
    private static final String slideshowDirPath = "Slideshow" + File.separator + ".db";
    /**
     * Videos schema; this table existed at version 1, so onUpgrade never creates it.
     */
    private String createVideosSql = "CREATE TABLE " + videosTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + titleColumn + " TEXT," + pathColumn + " TEXT," + durationColumn
            + " LONG," + resolutionColumn + " TEXT," + createdAtColumn + " LONG)";

    private static final String videoRatioColumn = "video_ratio";
    private static final String durationColumn = "duration";
    private static final String framePositionColumn = "frame_position";
    private static final String backgroundColumn = "background";
    private static final String radiusBlurColumn = "radius_blur";
    private static final String imagePreviewColumn = "image_preview";
    private static final String exportedColumn = "exported";

    private static final String filterColumn = "filter";
    private static final String draftIdColumn = "draft_id";
    private static final String idColumn = "id";
    private static final String imagePathColumn = "image_path";
    private static final String videoBlendPathColumn = "video_blend_path";
    /**
     * Shared helper, set by getInstance and cleared by resetInstance or by the list and draft
     * readers after the database fails to open, so the next getInstance builds a new helper.
     */
    private static SlideshowDatabase instance = null;
    /**
     * Photos schema, created by onCreate on new installs and by the "< 7" upgrade step on older
     * files.
     */
    private String createPhotosSql = "CREATE TABLE " + photosTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + titleColumn + " TEXT," + pathColumn + " PATH," + createdAtColumn + " LONG)";
    /**
     * Effects schema; each row ties an image path, transition id, duration and filter to one
     * draft.
     */
    private String createEffectsSql = "CREATE TABLE " + effectsTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + draftIdColumn + " INTEGER," + transitionIdColumn + " INTEGER," + imagePathColumn
            + " TEXT," + durationColumn + " LONG," + filterColumn + " INTEGER" + ")";
    /**
     * Music schema; start_time and end_time hold the clip range copied from Music.
     */
    private String createMusicsSql = "CREATE TABLE " + musicsTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + draftIdColumn + " INTEGER,"
            + titleColumn + " TEXT," + pathColumn + " TEXT," + startTimeColumn + " LONG,"
            + endTimeColumn + " LONG" + ")";
    /**
     * Stickers schema; type, text_color and text_font default to 0, so rows from versions 4 and 5
     * read as type 0 after the columns are added.
     */
    private String createStickersSql = "CREATE TABLE " + stickersTable + "(" + idColumn
            + " INTEGER PRIMARY KEY," + draftIdColumn + " INTEGER," + fileNameColumn + " TEXT,"
            + matrixColumn + " TEXT," + startTimeColumn + " LONG,"
            + endTimeColumn + " LONG," + typeColumn + " INTEGER DEFAULT 0," + textColorColumn + " INTEGER DEFAULT 0," + textFontColumn + " INTEGER DEFAULT 0" + ")";

    /**
     * Builds the full file path from the storage root; the directory must already exist for the
     * open to succeed, which getInstance ensures and a direct call to this constructor does not.
     */
    public SlideshowDatabase(Context context) {
        super(context,
                Environment.getExternalStorageDirectory() + File.separator + slideshowDirPath
                        + File.separator + slideshowName, null, databaseVersion);
    }


    /**
     * Only drops the cached reference without closing it; holders of the old helper keep using it,
     * and the next getInstance creates a fresh one.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            instance = null;
        }
    }


    /**
     * Synchronized so two threads cannot build two helpers at once.
     */
    public static synchronized SlideshowDatabase getInstance(Context context) {
        // The directory is checked and created on every call, before any helper opens the file,
        // because SQLite does not create missing parent directories.
        File path = new File(
                Environment.getExternalStorageDirectory() + File.separator + slideshowDirPath);
        if (!path.exists()) {
            path.mkdirs();
        }
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity.
            instance = new SlideshowDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only when the file does not exist yet and creates all six tables at the current schema,
     * so none of the onUpgrade steps apply to a fresh file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing CREATE is caught and printed, and the tables after it in this sequence are not
        // created.
        try {
            db.execSQL(createVideosSql);
            db.execSQL(createDraftsSql);
            db.execSQL(createEffectsSql);
            db.execSQL(createMusicsSql);
            db.execSQL(createStickersSql);
            db.execSQL(createPhotosSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }


    /**
     * Steps are cumulative and run in ascending order, each moving the schema up one version. For
     * example, upgrading from 6 runs only the "< 7" and "< 8" blocks, and upgrading from 5 runs
     * "4 to 5", "< 7" and "< 8".
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One try covers every step, so an exception stops the remaining steps, and because it is
        // caught here the open still goes ahead.
        try {
            // A version 1 file has only the videos table; these three tables are created here
            // already at their latest shape.
            if (oldVersion < 2) {
                db.execSQL(createDraftsSql);
                db.execSQL(createEffectsSql);
                db.execSQL(createMusicsSql);
            }
            // Tables created in the "< 2" step above already have the later columns of effects and
            // drafts, so adding those again would fail as duplicate columns.
            if (oldVersion >= 2 && oldVersion < 3) {
                String upgradeQuery = "ALTER TABLE " + effectsTable + " ADD " + filterColumn
                        + " INTEGER";
                db.execSQL(upgradeQuery);
            }

            // Stickers first appear at version 4, created here with all of their current columns.
            if (oldVersion < 4) {
                db.execSQL(createStickersSql);
            }

            // The exported flag is added for drafts tables made at versions 2 to 4; those made by
            // the "< 2" step already have it.
            if (oldVersion >= 2 && oldVersion < 5) {
                String upgradeQuery = "ALTER TABLE " + draftsTable + " ADD " + exportedColumn
                        + " INTEGER DEFAULT 0";
                db.execSQL(upgradeQuery);
            }

            // Versions 4 and 5 have the stickers table without these three columns. For oldVersion
            // below 4 the stickers table was just created above with them, and adding them again
            // would fail as duplicate columns.
            if (oldVersion >= 4 && oldVersion < 6) {
                String upgradeQuery = "ALTER TABLE " + stickersTable + " ADD " + typeColumn
                        + " INTEGER DEFAULT 0";
                db.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + stickersTable + " ADD " + textColorColumn
                        + " INTEGER DEFAULT 0";
                db.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + stickersTable + " ADD " + textFontColumn
                        + " INTEGER DEFAULT 0";
                db.execSQL(upgradeQuery);
            }

            // The ALTER runs only when drafts existed before this upgrade, but photos is new at
            // version 7 and is created for every older file.
            if (oldVersion < 7) {
                String upgradeQuery = "ALTER TABLE " + draftsTable + " ADD " + videoBlendPathColumn
                        + " TEXT";
                if (oldVersion >= 2) db.execSQL(upgradeQuery);

                db.execSQL(createPhotosSql);
            }

            // Same guard as the other drafts ALTERs: a file that started below 2 already got this
            // column from createDraftsSql.
            if (oldVersion >= 2 && oldVersion < 8) {
                String upgradeQuery = "ALTER TABLE " + draftsTable + " ADD " + frameAnimPositionColumn
                        + " INTEGER DEFAULT 0";
                db.execSQL(upgradeQuery);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insertVideo(Context context, VideoItem video) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        long ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(titleColumn, video.title);
            values.put(pathColumn, video.path);
            values.put(durationColumn, video.duration);
            values.put(resolutionColumn, video.resolution);
            values.put(createdAtColumn, video.createdAt);
            ret = db.insert(videosTable, null, values);
            // The media store call comes after success is marked, so if it throws the exception is
            // logged but the row still commits and the row id is still returned.
            db.setTransactionSuccessful();
            com.media.soltara.slideshow.util.MediaUtils.insertVideoToMediaStore(context, video);
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add video to database");
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Looks up one video by primary key. When no row matches, reading the empty cursor throws; the
     * error is logged and null is returned.
     */
    public VideoItem getVideo(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        VideoItem video = null;
        try {

            Cursor cursor = db.query(videosTable, null, idColumn + "=?", new String[] {String.valueOf(id)}, null, null, null);
            if (cursor != null) {

                // The result of moveToFirst is not checked; readVideo relies on the cursor being
                // on a row.
                cursor.moveToFirst();

                video = readVideo(cursor);


                cursor.close();
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to get video from database");

        } finally {
            db.endTransaction();

        }

        return video;
    }

    /**
     * Returns videos newest id first and removes rows whose file no longer exists on disk, inside
     * the same transaction as the read.
     */
    public List<VideoItem> getAllVideos() {
        List<VideoItem> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                // id DESC puts the most recently inserted rows first, since ids grow with each
                // insert.
                Cursor c = db.query(videosTable, null, null, null, null, null,
                        idColumn + " DESC");

                // With no rows the method returns at once; the finally block still ends the
                // transaction, and nothing was written.
                if (c.moveToFirst()) {
                    do {
                        VideoItem video = readVideo(c);

                        // A stale row is deleted while the cursor is still open; the deletes
                        // commit only if the whole loop finishes and success is marked.
                        if (new File(video.path).exists()) {
                            list.add(video);
                        } else {
                            db.delete(videosTable, idColumn + " = ?",
                                    new String[]{String.valueOf(video.id)});
                        }
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                // Marking success here commits any stale-row deletes made in the loop.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get all videos from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // Reached when the database cannot be opened; the helper is closed and the singleton
            // cleared so that getInstance reopens it.
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }

    /**
     * Same as getAllVideos but with a row limit. The limit applies before missing files are
     * filtered out, so with limit 5 and two of the newest five files gone, three items come back
     * and the two rows are deleted.
     */
    public List<VideoItem> getRecentVideos(int limit) {
        List<VideoItem> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(videosTable, null, null, null, null, null,
                        idColumn + " DESC", String.valueOf(limit));

                if (c.moveToFirst()) {
                    do {
                        VideoItem video = readVideo(c);

                        if (new File(video.path).exists()) {
                            list.add(video);
                        } else {
                            db.delete(videosTable, idColumn + " = ?",
                                    new String[]{String.valueOf(video.id)});
                        }
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get all videos from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }


    // updating command
    public int updateVideo(Context context, VideoItem video, String oldPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(titleColumn, video.title);
            values.put(pathColumn, video.path);
            ret = db.update(videosTable, values, idColumn + "=?",
                    new String[]{String.valueOf(video.id)});
            db.setTransactionSuccessful();
            // oldPath lets the media store find the entry that was registered under the previous
            // path.
            com.media.soltara.slideshow.util.MediaUtils.updateVideoInMediaStore(context, video, oldPath);
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to update video from database");
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    // deleting command
    public int deleteVideo(Context context, VideoItem video) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ret = db.delete(videosTable, idColumn + "=?",
                    new String[]{String.valueOf(video.id)});
            db.setTransactionSuccessful();
            com.media.soltara.slideshow.util.MediaUtils.deleteMediaFileRecord(context, video.path);
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to delete video from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Columns are looked up by name, so the order of columns in the query result does not matter;
     * the cursor must sit on a row.
     */
    private VideoItem readVideo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        String title = cursor.getString(cursor.getColumnIndex(titleColumn));
        String path = cursor.getString(cursor.getColumnIndex(pathColumn));
        long duration = cursor.getLong(cursor.getColumnIndex(durationColumn));
        String resolution = cursor.getString(cursor.getColumnIndex(resolutionColumn));
        long createdAt = cursor.getLong(cursor.getColumnIndex(createdAtColumn));

        return new VideoItem(id, title, path, duration, resolution, createdAt);

    }


    /**
     * Same flow as insertVideo for the photos table, registering the file as an image in the media
     * store.
     */
    public long insertPhoto(Context context, Photo photo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        long ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(titleColumn, photo.title);
            values.put(pathColumn, photo.path);
            values.put(createdAtColumn, photo.createdAt);
            ret = db.insert(photosTable, null, values);
            db.setTransactionSuccessful();
            com.media.soltara.slideshow.util.MediaUtils.insertImageToMediaStore(context, photo);
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add photo to database");
        } finally {
            db.endTransaction();

        }
        return ret;
    }


    /**
     * Photo counterpart of getAllVideos: newest id first, with rows for missing files deleted in
     * the same transaction.
     */
    public List<Photo> getAllPhotos() {
        List<Photo> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(photosTable, null, null, null, null, null,
                        idColumn + " DESC");

                if (c.moveToFirst()) {
                    do {
                        Photo photo = readPhoto(c);

                        // Existence is checked for every row, so a large table means one file
                        // system check per photo.
                        if (new File(photo.path).exists()) {
                            list.add(photo);
                        } else {
                            db.delete(photosTable, idColumn + " = ?",
                                    new String[]{String.valueOf(photo.id)});
                        }
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get all photos from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }


    // updating command
    public int updatePhoto(Context context, Photo photo, String oldPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(titleColumn, photo.title);
            values.put(pathColumn, photo.path);
            ret = db.update(photosTable, values, idColumn + "=?",
                    new String[]{String.valueOf(photo.id)});
            db.setTransactionSuccessful();
            com.media.soltara.slideshow.util.MediaUtils.updateImageInMediaStore(context, photo, oldPath);
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to update photo from database");
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    // deleting command
    public int deletePhoto(Context context, Photo photo) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ret = db.delete(photosTable, idColumn + "=?",
                    new String[]{String.valueOf(photo.id)});
            db.setTransactionSuccessful();
            com.media.soltara.slideshow.util.MediaUtils.deleteMediaRecord(context, photo.path);
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to delete photo from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Reads the four photo columns by name from the current row.
     */
    private Photo readPhoto(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        String title = cursor.getString(cursor.getColumnIndex(titleColumn));
        String path = cursor.getString(cursor.getColumnIndex(pathColumn));
        long createdAt = cursor.getLong(cursor.getColumnIndex(createdAtColumn));

        return new Photo(id, title, path, createdAt);

    }

    /**
     * Returns the new draft id, which callers pass as draft_id when storing effects, music and
     * stickers. Exported is not set here, so the column default makes each new draft unexported.
     */
    public long insertDraft(Draft item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put(videoRatioColumn, item.videoRatio);
            values.put(durationColumn, item.duration);
            values.put(framePositionColumn, item.framePosition);
            values.put(backgroundColumn, item.background);
            values.put(radiusBlurColumn, item.radiusBlur);
            values.put(imagePreviewColumn, item.imagePreview);
            values.put(createdAtColumn, item.createdAt);
            values.put(videoBlendPathColumn, item.videoBlendPath);
            values.put(frameAnimPositionColumn, item.frameAnimPosition);
            long ret = db.insert(draftsTable, null, values);
            db.setTransactionSuccessful();

            // Returning inside the try still runs the finally block, which commits because success
            // was marked.
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add draft to database");
        } finally {
            db.endTransaction();

        }
        return -1;
    }

    /**
     * Reads every drafts column; exported is stored as an integer and becomes true only when it
     * equals 1.
     */
    private Draft readDraft(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        int videoRatio = cursor.getInt(cursor.getColumnIndex(videoRatioColumn));
        long duration = cursor.getLong(cursor.getColumnIndex(durationColumn));
        int framePosition = cursor.getInt(cursor.getColumnIndex(framePositionColumn));
        String background = cursor.getString(cursor.getColumnIndex(backgroundColumn));
        int radiusBlur = cursor.getInt(cursor.getColumnIndex(radiusBlurColumn));
        String imagePreview = cursor.getString(cursor.getColumnIndex(imagePreviewColumn));
        long createdAt = cursor.getLong(cursor.getColumnIndex(createdAtColumn));
        int exported = cursor.getInt(cursor.getColumnIndex(exportedColumn));
        String videoBlendPath = cursor.getString(cursor.getColumnIndex(videoBlendPathColumn));
        int frameAnimPosition = cursor.getInt(cursor.getColumnIndex(frameAnimPositionColumn));
        // The exported == 1 test turns the stored 0 or 1 into the boolean the Draft constructor
        // takes.
        return new Draft(id, videoRatio, duration, framePosition, background, radiusBlur, imagePreview, createdAt, exported == 1, videoBlendPath, frameAnimPosition);

    }

    /**
     * Rewrites every field except id and exported, so saving an exported draft keeps it marked
     * exported. Returns rows changed, 0 for an unknown id, or -1 on failure.
     */
    public int updateDraft(Draft draft) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(videoRatioColumn, draft.videoRatio);
            values.put(durationColumn, draft.duration);
            values.put(framePositionColumn, draft.framePosition);
            values.put(backgroundColumn, draft.background);
            values.put(radiusBlurColumn, draft.radiusBlur);
            values.put(imagePreviewColumn, draft.imagePreview);
            values.put(createdAtColumn, draft.createdAt);
            values.put(videoBlendPathColumn, draft.videoBlendPath);
            values.put(frameAnimPositionColumn, draft.frameAnimPosition);
            ret = db.update(draftsTable, values, idColumn + "=?",
                    new String[]{String.valueOf(draft.id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to update draft from database");
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Sets exported to 1 for one draft; this is the only method here that changes the flag after
     * insert.
     */
    public int markDraftExported(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ContentValues values = new ContentValues();
            values.put(exportedColumn, 1);
            ret = db.update(draftsTable, values, idColumn + "=?",
                    new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to update draft from database");
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Returns the draft with this id or null when none matches or reading fails; id is the primary
     * key, so at most one row comes back and the ordering has no effect.
     */
    public Draft getDraft(int id) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(draftsTable, null, idColumn + "=?", new String[] {String.valueOf(id)}, null, null,
                        createdAtColumn + " DESC");

                if (c.moveToFirst()) {
                    Draft draft = readDraft(c);

                    // The cursor is closed only on the found path; when no row matches, control
                    // falls through to the null return.
                    c.close();

                    db.setTransactionSuccessful();
                    return draft;
                }
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get draft from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return null;

    }

    /**
     * Returns drafts whose flag matches the argument, 1 for true and 0 for false, newest createdAt
     * first. Unlike videos and photos, no file check is made on these rows.
     */
    public List<Draft> getDrafts(boolean exported) {
        List<Draft> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(draftsTable, null, exportedColumn + "=?", new String[] {String.valueOf(exported ? 1 : 0)}, null, null,
                        createdAtColumn + " DESC");

                if (c.moveToFirst()) {
                    do {
                        Draft draft = readDraft(c);
                        list.add(draft);
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to all drafts from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }

    /**
     * Removes a draft's cached effect images from disk, then the draft row and all its effects,
     * music and sticker rows in one transaction. Returns the number of draft rows deleted (1 or
     * 0), or -1 on failure.
     */
    public int deleteDraft(int draftId) {
        // getEffectsForDraft already skips effects whose image is missing, which is fine here
        // because those files have nothing left to delete.
        List<Effect> effects = getEffectsForDraft(draftId);
        String tmpFolder = com.media.soltara.slideshow.util.MediaUtils.getCacheFolderPath();
        // delete draft effects
        for (Effect effect : effects) {
            // Only images under the cache folder are removed; for example, with a cache folder of
            // /x/cache, an effect at /x/cache/img1.jpg is deleted while one at /x/DCIM/a.jpg is
            // left alone.
            if (effect.imagePath.startsWith(tmpFolder)) {
                File file = new File(effect.imagePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // The files are deleted before this transaction starts, so if the row deletes fail the
        // images are already gone.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {
            // One argument array serves all four deletes because each where clause has a single
            // placeholder.
            String[] idValueArray = new String[] {String.valueOf(draftId)};
            ret = db.delete(draftsTable, idColumn + "=?",
                    idValueArray);
            db.delete(effectsTable, draftIdColumn + "=?", idValueArray);
            db.delete(musicsTable, draftIdColumn + "=?", idValueArray);
            db.delete(stickersTable, draftIdColumn + "=?", idValueArray);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Stores one effect row for a draft and returns its id, or -1 on failure.
     */
    public long insertEffect(Effect effect) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put(draftIdColumn, effect.draftId);
            values.put(transitionIdColumn, effect.transitionId);
            values.put(imagePathColumn, effect.imagePath);
            values.put(durationColumn, effect.duration);
            values.put(filterColumn, effect.filter);
            long ret = db.insert(effectsTable, null, values);
            db.setTransactionSuccessful();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add effect to database");
        } finally {
            db.endTransaction();

        }
        return -1;
    }

    /**
     * Removes every effect row of a draft and returns how many were removed, or -1 on failure; no
     * image files are touched.
     */
    public int deleteEffectsForDraft(int draftId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ret = db.delete(effectsTable, draftIdColumn + "=?", new String[] {String.valueOf(draftId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to delete effect from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Returns a draft's effects in the order SQLite gives them, since no ordering is requested.
     * Rows whose image file is missing are left out of the list but stay in the table.
     */
    public List<Effect> getEffectsForDraft(int draftId) {
        List<Effect> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(effectsTable, null, draftIdColumn + "=?", new String[] {String.valueOf(draftId)}, null,
                        null, null);

                if (c.moveToFirst()) {
                    do {
                        Effect effect = readEffect(c);
                        // Unlike the video and photo readers, a missing file only drops the item
                        // from the result; the row is not deleted.
                        if (new File(effect.imagePath).exists()) {
                            list.add(effect);
                        }
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get all effects from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }

    /**
     * Reads an effects row by column name; the Effect constructor takes transitionId before
     * imagePath, an order different from the reads above.
     */
    private Effect readEffect(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        int draftId = cursor.getInt(cursor.getColumnIndex(draftIdColumn));
        String imagePath = cursor.getString(cursor.getColumnIndex(imagePathColumn));
        int transitionId = cursor.getInt(cursor.getColumnIndex(transitionIdColumn));
        long duration = cursor.getLong(cursor.getColumnIndex(durationColumn));
        int filter = cursor.getInt(cursor.getColumnIndex(filterColumn));
        return new Effect(id, draftId, transitionId, imagePath, duration, filter);

    }

    /**
     * Stores one music row for a draft and returns its id, or -1 on failure.
     */
    public long insertMusic(Music music) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put(draftIdColumn, music.draftId);
            values.put(titleColumn, music.title);
            values.put(pathColumn, music.path);
            values.put(startTimeColumn, music.startTime);
            values.put(endTimeColumn, music.endTime);
            long ret = db.insert(musicsTable, null, values);
            db.setTransactionSuccessful();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add music to database");
        } finally {
            db.endTransaction();

        }
        return -1;
    }

    /**
     * Removes every music row of a draft and returns the count, or -1 on failure.
     */
    public int deleteMusicForDraft(int draftId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ret = db.delete(musicsTable, draftIdColumn + "=?", new String[] {String.valueOf(draftId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to delete music from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Returns a draft's music rows whose audio file still exists; rows for missing files stay in
     * the table.
     */
    public List<Music> getMusicForDraft(int draftId) {
        List<Music> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(musicsTable, null, draftIdColumn + "=?", new String[] {String.valueOf(draftId)}, null, null,
                        null);

                if (c.moveToFirst()) {
                    do {
                        Music music = readMusic(c);
                        if (new File(music.path).exists()) {
                            list.add(music);
                        }
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to get all music from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }

    /**
     * Reads a musics row by column name; draftId is the last argument of the Music constructor.
     */
    private Music readMusic(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(idColumn));
        int draftId = cursor.getInt(cursor.getColumnIndex(draftIdColumn));
        String title = cursor.getString(cursor.getColumnIndex(titleColumn));
        String path = cursor.getString(cursor.getColumnIndex(pathColumn));
        long startTime = cursor.getLong(cursor.getColumnIndex(startTimeColumn));
        long endTime = cursor.getLong(cursor.getColumnIndex(endTimeColumn));
        return new Music(id, title, path, startTime, endTime, draftId);

    }

    /**
     * Stores one sticker for a draft; the label goes into the file_name column and the matrix is
     * saved as the text from matrixToString, which readSticker passes back to the ClipInfo
     * constructor.
     */
    public long insertSticker(ClipInfo sticker) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put(draftIdColumn, sticker.draftId);
            values.put(fileNameColumn, sticker.label);
            values.put(matrixColumn, sticker.matrixToString());
            values.put(startTimeColumn, sticker.startTimeMs);
            values.put(endTimeColumn, sticker.endTimeMs);
            // Type, color and font are written for every sticker, so non-text stickers store
            // whatever values those fields hold.
            values.put(typeColumn, sticker.type);
            values.put(textColorColumn, sticker.textColor);
            values.put(textFontColumn, sticker.textFont);
            long ret = db.insert(stickersTable, null, values);
            db.setTransactionSuccessful();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to add sticker to database");
        } finally {
            db.endTransaction();

        }
        return -1;
    }

    /**
     * Removes every sticker row of a draft and returns the count, or -1 on failure.
     */
    public int deleteStickersForDraft(int draftId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        int ret = -1;

        try {

            ret = db.delete(stickersTable, draftIdColumn + "=?", new String[] {String.valueOf(draftId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            com.media.soltara.slideshow.util.LogUtils.logInfo(logTag, "Error while trying to delete sticker from database");
        } finally {
            db.endTransaction();
        }
        return ret;

    }

    /**
     * Returns all sticker rows of a draft, with no file check and no requested ordering.
     */
    public List<ClipInfo> getStickersForDraft(int draftId) {
        List<ClipInfo> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor c = db.query(stickersTable, null, draftIdColumn + "=?", new String[] {String.valueOf(draftId)}, null,
                        null, null);

                if (c.moveToFirst()) {
                    do {
                        ClipInfo effect = readSticker(c);
                        list.add(effect);
                    } while (c.moveToNext());
                } else {
                    return list;
                }
                c.close();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                com.media.soltara.slideshow.util.LogUtils.logInfo(logTag,
                        "Error while trying to get all stickers from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return list;

    }

    /**
     * Builds a ClipInfo from a stickers row. The row id is not read, so the returned item carries
     * only the draft id and the stored values.
     */
    private ClipInfo readSticker(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int draftId = cursor.getInt(cursor.getColumnIndex(draftIdColumn));
        String fileName = cursor.getString(cursor.getColumnIndex(fileNameColumn));
        String matrixString = cursor.getString(cursor.getColumnIndex(matrixColumn));
        long startTime = cursor.getLong(cursor.getColumnIndex(startTimeColumn));
        long endTime = cursor.getLong(cursor.getColumnIndex(endTimeColumn));
        int type = cursor.getInt(cursor.getColumnIndex(typeColumn));
        ClipInfo item = new ClipInfo(draftId, fileName, matrixString, startTime, endTime, type);
        // Other types keep whatever text color and font ClipInfo sets by default, even though the
        // row has values for them.
        if (type == 1) {//text sticker
            item.textColor = cursor.getInt(cursor.getColumnIndex(textColorColumn));
            item.textFont = cursor.getInt(cursor.getColumnIndex(textFontColumn));
        }
        return item;
    }


}
