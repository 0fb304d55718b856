/*
 * Callbacks from the text options pane to the photo editor. Every method acts on the currently
 * selected text sticker, and the rotate, zoom and move methods change it by the step they are
 * given.
 */
package app.media;

import android.graphics.Typeface;

/**
 * What TextOptionsFragment asks of the photo editor for the selected text sticker.
 */
public interface EditorListener {
    void onTextEffectChanged(int progress);

    void updateText(String text);

    void setTextAlpha(int alpha);

    void setTextColor(int color);

    void setTextTypeface(Typeface typeface);

    void alignTextLeft();

    void alignTextCenter();

    void alignTextRight();

    void setTextLineSpacing(int value);

    void rotateTextLeft(int step);

    void rotateTextRight(int step);

    void zoomInText(int step);

    void zoomOutText(int step);

    void moveTextLeft(int step);

    void moveTextRight(int step);

    void moveTextUp(int step);

    void moveTextDown(int step);

    void syncTextAlpha();

    void syncTextOptions();
}
