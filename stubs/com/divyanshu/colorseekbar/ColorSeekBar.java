// Stand-in for com.divyanshu.colorseekbar.ColorSeekBar (colour slider library, not served): a
// horizontal hue strip that reports the colour under the finger while it is dragged.
package com.divyanshu.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int argb);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        // Only View reads the attributes here; the library styles its bar from its own XML
        // attributes, and those are ignored in this stub.
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** The colour at x: hue from 0 at the left edge to 360 at the right. */
    private int colorAt(float x) {
        float fraction = getWidth() == 0 ? 0 : Math.max(0, Math.min(1, x / getWidth()));
        return Color.HSVToColor(new float[]{fraction * 360, 1, 1});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 60, 1, 1});
        }
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onColorChangeListener(colorAt(event.getX()));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
