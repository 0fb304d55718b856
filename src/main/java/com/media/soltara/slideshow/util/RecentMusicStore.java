/*
 * Persists MusicItem entries as a JSON array of objects with id, title, path and duration, all
 * under one preference key. Loading parses the whole array and drops entries whose file is gone;
 * saving replaces the stored array. isRecentEmpty does a full load, so it reports empty when every
 * stored file has been deleted.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.MusicItem;

/**
 * The music the user chose lately, newest first, kept in the app preferences as a JSON array.
 */
public class RecentMusicStore {
    private static final String KEY_RECENT_MUSIC = "recent_music";

    public static boolean isRecentEmpty(Context context) {
        return loadRecent(context).isEmpty();
    }

    /**
     * Entries whose file no longer exists are left out.
     */
    public static List<MusicItem> loadRecent(Context context) {
        List<MusicItem> items = new ArrayList<>();
        try {
            // Empty or malformed stored text makes JSONArray throw, which returns an empty list. A
            // missing key in an entry stops the loop there, keeping only the entries read before
            // it.
            JSONArray array = new JSONArray(PreferenceStore.getStringOrEmpty(context, KEY_RECENT_MUSIC));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String path = o.getString("path");
                if (new File(path).exists()) {
                    items.add(new MusicItem(o.getLong("id"), o.getString("title"), path, o.getLong("duration")));
                }
            }
        } catch (JSONException e) {
            // Nothing stored yet.
        }
        return items;
    }

    public static void saveRecent(Context context, List<MusicItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (MusicItem item : items) {
                array.put(new JSONObject().put("id", item.id).put("title", item.title)
                        .put("path", item.path).put("duration", item.duration));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array is written even if serialization failed partway; it then holds only the items
        // put before the failure.
        PreferenceStore.saveString(context, KEY_RECENT_MUSIC, array.toString());
    }
}
