// Stand-in for com.xiaopo.flying.sticker.TextSticker (sticker library, not served): a text laid out
// with a StaticLayout, sized to the text; colour, alignment, typeface, line spacing and a shadow
// effect.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final int padding;
    private String text = "";
    private int textColor = Color.BLACK;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float spacingAdd = 0f;
    private float spacingMult = 1f;
    private int effect;
    private int fontIndex;
    private StaticLayout layout;

    public TextSticker(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(24 * density);
        padding = (int) (8 * density);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        // The next draw lays the new text out.
        layout = null;
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    /** Remembers the index of the font in the caller's font list. */
    public void setFontIndex(int index) {
        fontIndex = index;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public float getLineSpacingExtra() {
        return spacingAdd;
    }

    public void setLineSpacing(float add, float mult) {
        spacingAdd = add;
        spacingMult = mult;
    }

    /** The text effect value (a shadow radius), as set by setTextEffect. */
    public int getTextEffect() {
        return effect;
    }

    public void setTextEffect(int value) {
        effect = value;
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    /** Lays the text out again after a change of text, font or spacing. */
    public void resizeText() {
        float width = 1;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, Layout.getDesiredWidth(line, paint));
        }
        layout = new StaticLayout(text, paint, (int) Math.ceil(width), alignment, spacingMult, spacingAdd, false);
    }

    private StaticLayout layout() {
        if (layout == null) {
            resizeText();
        }
        return layout;
    }

    @Override
    public int getWidth() {
        return layout().getWidth() + 2 * padding;
    }

    @Override
    public int getHeight() {
        return layout().getHeight() + 2 * padding;
    }

    @Override
    public void draw(Canvas canvas) {
        StaticLayout textLayout = layout();
        if (begin(canvas)) {
            paint.setColor(textColor);
            paint.setAlpha(Color.alpha(textColor) * alpha / 255);
            if (effect > 0) {
                paint.setShadowLayer(effect / 4f + 1, 0, 0, Color.BLACK);
            } else {
                paint.clearShadowLayer();
            }
            canvas.translate(padding, padding);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }
}
