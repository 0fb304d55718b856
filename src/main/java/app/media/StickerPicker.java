/*
 * Declares only the nested callback type and holds no state or behaviour.
 */
package app.media;

/**
 * Holder of the callback through which a sticker picker hands back the chosen image.
 */
public class StickerPicker {
    public interface Callback {
        void onImageSelected(String path);
    }
}
