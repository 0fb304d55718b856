// Stand-in for the sticker library's text sticker under its scrambled name
// (com.xiaopo.flying.sticker, not served); the video editor creates these.
package com.xiaopo.flying.sticker;

import android.content.Context;

public class TSNLTJAZ extends TextSticker {
    public TSNLTJAZ(Context context) {
        super(context);
    }
}
