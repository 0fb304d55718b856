// Stand-in for the sticker library's sticker base under its scrambled name (com.xiaopo.flying.sticker,
// not served): the type StickerView stores and returns.
package com.xiaopo.flying.sticker;

public abstract class EKNEHCNR extends Sticker {
}
