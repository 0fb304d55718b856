/*
 * Counts the flare folders of one type once, in the constructor, by probing assets in order, then
 * builds a FlareBase on each request. Folder numbers start at 1, while getFlare takes a 0-based
 * index.
 */
package com.soltara.filter.gpu;

import android.content.Context;

import com.soltara.editimage.customview.flares.FlareBase;
import com.soltara.editimage.customview.flares.FlareLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The flares of one type: the asset folders "filter/flare/&lt;type&gt;&lt;subPath&gt;/1/", "/2/", ...,
 * each holding a flareinfo.xml; they are counted up to the first missing one.
 */
public class FilterFlareLoader {
    private final Context context;
    private final String dir;
    private int count;

    public FilterFlareLoader(Context context, int type, String subPath) {
        this.context = context;
        this.dir = "filter/flare/" + type + subPath + "/";
        // Example: folders 1, 2 and 4 give a count of 2; folder 4 is never reached.
        while (exists(dir + (count + 1) + "/flareinfo.xml")) {
            count++;
        }
    }

    private boolean exists(String assetPath) {
        // The stream is only opened as a probe and closed at once; any IOException counts as
        // missing.
        try (InputStream in = context.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getCount() {
        return count;
    }

    public FlareBase getFlare(int index) {
        // Index 0 reads folder "1/"; each call makes a new FlareLoader and a new FlareBase.
        return new FlareLoader().load(context, dir + (index + 1) + "/");
    }
}
