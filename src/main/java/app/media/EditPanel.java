/*
 * Contains only a nested listener type, which passes the asset path of the chosen sticker.
 */
package app.media;

/**
 * Holds the callback of the photo editor's tool panel.
 */
public class EditPanel {
    public interface Listener {
        void onStickerAssetSelected(String assetPath);
    }
}
