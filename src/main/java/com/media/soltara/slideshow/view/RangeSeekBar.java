/*
 * Draws a horizontal two-thumb range selector and turns touch positions into values. Values pass
 * through a 0..1 fraction: toFraction maps a value into the absolute range, toX maps a fraction to
 * pixels inset by the thumb radius, and fromFraction maps it back. setRangeValues must be called
 * first, because drawing and touch both do nothing while absoluteMin is null. On touch down the
 * nearer thumb is picked, and only that thumb moves until the gesture ends.
 */
package com.media.soltara.slideshow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range [min, max] inside the range set by setRangeValues.
 * The listener is called only for the user's drags, never by the setters.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels is 12dp, for example 36px at density 3; the line width and default
     * height also derive from it.
     */
    private final float thumbRadius;
    private T absoluteMin;
    private T absoluteMax;
    private T selectedMin;
    private T selectedMax;
    /**
     * When false, the listener fires only on ACTION_UP.
     */
    private boolean notifyWhileDragging = false;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        selectedMin = value;
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = value;
        invalidate();
    }

    /** Position 0..1 of a value; 0 when the range is empty or reversed (max < min). */
    private float toFraction(T value) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        if (span <= 0) {
            return 0f;
        }
        // Out-of-range values are clamped; for example, with range 0..100 a value of 150 gives 1.
        return (float) Math.max(0, Math.min(1, (value.doubleValue() - absoluteMin.doubleValue()) / span));
    }

    @SuppressWarnings("unchecked")
    private T fromFraction(float fraction) {
        double value = absoluteMin.doubleValue()
                + fraction * Math.max(0, absoluteMax.doubleValue() - absoluteMin.doubleValue());
        // The result is always an Integer rounded to the nearest whole number; for example, range
        // 0..10 at fraction 0.26 gives 2.6, which becomes 3.
        return (T) Integer.valueOf((int) Math.round(value));
    }

    private float toX(float fraction) {
        // The track runs from thumbRadius to width minus thumbRadius so end thumbs stay whole; for
        // example, width 300, radius 36 and fraction 0.5 give x = 150.
        return thumbRadius + fraction * (getWidth() - 2 * thumbRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is three thumb radii, and resolveSize lets the parent's spec limit or
        // override it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (thumbRadius * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (absoluteMin == null) {
            return;
        }
        float y = getHeight() / 2f;
        float minX = toX(toFraction(selectedMin));
        float maxX = toX(toFraction(selectedMax));
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(0), y, toX(1), y, paint);
        paint.setColor(Color.rgb(0xab, 0x36, 0xe1));
        canvas.drawLine(minX, y, maxX, y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is refused before a range is set, or when the width leaves no track between the
        // insets, which keeps the division below from using zero or a negative length.
        if (absoluteMin == null || getWidth() <= 2 * thumbRadius) {
            return false;
        }
        // This is the inverse of toX, clamped to 0..1, so a drag past either end pins the thumb
        // there.
        float fraction = Math.max(0, Math.min(1, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tie goes to the min thumb, which cannot pass the max thumb; so a rightward
                // drag from overlapping thumbs leaves both in place.
                draggingMin = Math.abs(fraction - toFraction(selectedMin)) <= Math.abs(fraction - toFraction(selectedMax));
                // Keeps a scrolling parent from intercepting the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(fraction);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(fraction);
                if (notifyWhileDragging) {
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(fraction);
                // Release always notifies, even when no move came before it.
                notifyListener();
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, are consumed without moving a thumb or
                // notifying.
                return true;
        }
    }

    /** The dragged thumb never passes the other one. */
    private void moveThumb(float fraction) {
        if (draggingMin) {
            // The target is capped at the max thumb's fraction; for example, with max at 0.4, a
            // drag to 0.7 sets min to max's value.
            selectedMin = fromFraction(Math.min(fraction, toFraction(selectedMax)));
        } else {
            selectedMax = fromFraction(Math.max(fraction, toFraction(selectedMin)));
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
        }
    }
}
