// Stand-in for com.xiaopo.flying.sticker.StickerView (sticker library, not served): a FrameLayout that
// draws its children, then its stickers, then the border and corner icons of the selected one. A tap
// selects a sticker, a drag moves it, icons run their events, removal keeps later indices in order.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerTouchedDown(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        /** A sticker was tapped and is now selected. */
        void onStickerClicked(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerFlipped(Sticker sticker, int direction);

        /** A sticker was removed from this index; later ones have moved down. */
        void onStickerDeleted(Sticker sticker, int index);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final List<BitmapStickerIcon> icons = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix downMatrix = new Matrix();
    private final float iconRadius;
    private final float touchSlop;
    private Sticker selected;
    private Sticker touched;
    private BitmapStickerIcon touchedIcon;
    private float downX;
    private float downY;
    private boolean showBorder = true;
    private boolean locked;
    private boolean constrained;
    private boolean canMultiSelect = true;
    private OnStickerOperationListener operationListener;

    public StickerView(Context context) {
        this(context, null);
    }

    /**
     * The view starts with no corner icons, unlike the library, whose constructor installs default
     * delete, zoom and flip icons.
     */
    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        touchSlop = 8 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    /** Adds a sticker at the centre (shrunk to half the view if larger) and selects it. */
    public void addSticker(Sticker sticker) {
        // The library scales a sticker to half the view even when this enlarges it, waits for
        // layout before placing it, and calls onStickerAdded. Here the scale is capped at 1, a
        // view not yet laid out leaves an identity matrix, and no listener is told.
        Matrix matrix = sticker.getMatrix();
        matrix.reset();
        if (getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min(1f, Math.min(getWidth() / 2f / sticker.getWidth(), getHeight() / 2f / sticker.getHeight()));
            matrix.postScale(scale, scale);
            matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2, (getHeight() - sticker.getHeight() * scale) / 2);
        }
        stickers.add(sticker);
        selected = sticker;
        invalidate();
    }

    /** Puts a sticker in place of the selected one, keeping its index and matrix. */
    public void replace(Sticker sticker) {
        // The library's replace also copies the old sticker's flip state to the new one; here only
        // the matrix is copied.
        int index = stickers.indexOf(selected);
        if (index < 0) {
            return;
        }
        sticker.setMatrix(selected.getMatrix());
        stickers.set(index, sticker);
        selected = sticker;
        invalidate();
    }

    /** Removes the selected sticker. */
    public void removeCurrentSticker() {
        if (selected != null) {
            remove(selected);
        }
    }

    void remove(Sticker sticker) {
        int index = stickers.indexOf(sticker);
        if (index < 0) {
            return;
        }
        stickers.remove(index);
        if (selected == sticker) {
            selected = null;
        }
        if (operationListener != null) {
            operationListener.onStickerDeleted(sticker, index);
        }
        invalidate();
    }

    /** Removes every sticker. */
    public void removeAllStickers() {
        stickers.clear();
        selected = null;
        invalidate();
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getSelectedSticker() {
        return selected;
    }

    public void setSelectedSticker(Sticker sticker) {
        selected = sticker;
        invalidate();
    }

    public int getSelectedStickerPosition() {
        return stickers.indexOf(selected);
    }

    /** Shows or hides the border and icons of the selected sticker. */
    public void setShowBorderAndIcons(boolean show) {
        showBorder = show;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setIcons(List<? extends BitmapStickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }

    /** While false, touches reach only the selected sticker. */
    public void setCanMultiSelect(boolean canMultiSelect) {
        this.canMultiSelect = canMultiSelect;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        operationListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
        if (!showBorder || selected == null) {
            return;
        }
        float[] c = selected.corners();
        canvas.drawLines(new float[]{c[0], c[1], c[2], c[3], c[2], c[3], c[6], c[7],
                c[6], c[7], c[4], c[5], c[4], c[5], c[0], c[1]}, borderPaint);
        for (BitmapStickerIcon icon : icons) {
            int x = (int) c[icon.gravity * 2];
            int y = (int) c[icon.gravity * 2 + 1];
            int r = (int) iconRadius;
            icon.drawable.setBounds(x - r, y - r, x + r, y + r);
            icon.drawable.draw(canvas);
        }
    }

    private BitmapStickerIcon iconAt(float x, float y) {
        if (!showBorder || selected == null) {
            return null;
        }
        float[] c = selected.corners();
        for (BitmapStickerIcon icon : icons) {
            if (Math.hypot(x - c[icon.gravity * 2], y - c[icon.gravity * 2 + 1]) <= iconRadius) {
                return icon;
            }
        }
        return null;
    }

    private Sticker stickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            if ((canMultiSelect || sticker == selected) && sticker.getAlpha() > 0 && sticker.contains(x, y)) {
                return sticker;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !locked && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (iconAt(event.getX(), event.getY()) != null || stickerAt(event.getX(), event.getY()) != null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // This stub never calls onStickerTouchedDown, onStickerDragFinished or
        // onStickerDoubleTapped, and it ignores a second pointer, where the library zooms and
        // rotates with two fingers.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIcon = iconAt(x, y);
                touched = touchedIcon == null ? stickerAt(x, y) : null;
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionDown(this, event);
                } else if (touched != null) {
                    selected = touched;
                    downMatrix.set(touched.getMatrix());
                    downX = x;
                    downY = y;
                    invalidate();
                }
                return touchedIcon != null || touched != null;
            case MotionEvent.ACTION_MOVE:
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionMove(this, event);
                } else if (touched != null) {
                    touched.getMatrix().set(downMatrix);
                    touched.getMatrix().postTranslate(x - downX, y - downY);
                    if (constrained) {
                        PointF centre = touched.getMappedCenterPoint();
                        touched.getMatrix().postTranslate(
                                Math.max(0, Math.min(getWidth(), centre.x)) - centre.x,
                                Math.max(0, Math.min(getHeight(), centre.y)) - centre.y);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchedIcon != null && touchedIcon.iconEvent != null) {
                    touchedIcon.iconEvent.onActionUp(this, event);
                } else if (touched != null && Math.hypot(x - downX, y - downY) < touchSlop) {
                    if (operationListener != null) {
                        operationListener.onStickerClicked(touched);
                    }
                }
                touchedIcon = null;
                touched = null;
                return true;
            default:
                return true;
        }
    }
}
