/*
 * Holds the LineFlareGroup of one flare, given through setFlare.
 */
package app.media;

import com.soltara.editimage.customview.flares.LineFlareGroup;

/**
 * One flare of a FlareType.
 */
public class FilterItem {
    private LineFlareGroup flare;

    public void setFlare(LineFlareGroup flare) {
        this.flare = flare;
    }
}
