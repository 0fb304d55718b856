/*
 * Draws a picture-in-picture composite of four bitmaps, each placed by its own Matrix, and lets
 * the user drag, pinch-scale and twist the inner image. drawLayers paints the blurred background
 * first. In an offscreen layer it then clips the image to the shape bitmap, and last it draws the
 * mask image on top. Touch handling changes only matrixImage, rebuilding it on each move from
 * savedMatrix, the snapshot taken when a gesture starts. Callers supply layers through the
 * setters, and reset() clears gesture state and hands the layout objects to PipLayoutUtils.
 */
package com.me.hoavt.photo.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.BitmapUtils;
import app.media.DebugLog;
import app.media.PipLayoutUtils;
import app.media.PipSettings;

public class PIPView extends View {
    private static final String tag = PIPView.class.getSimpleName();
    /**
     * bitmap layers drawn by this view
     */
    private Bitmap bitmapBackgroundBlured;
    private Bitmap bitmapMaskShape;
    private Bitmap bitmapImage;
    /**
     * Drawn after the offscreen layer is restored, so the shape never clips it.
     */
    private Bitmap bitmapMaskImage;

    public PIPView(@NonNull Context context) {
        super(context);
        // Must be set before initViewRect, which reads it to get the screen size.
        this.context = context;
        initViewRect();
    }

    public PIPView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViewRect();
    }

    public PIPView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViewRect();

    }

    /*
     * those are matrixes that are used to transform each layer
     */

    private Matrix matrixBackgroundBlured = new Matrix(), matrixMaskShape = new Matrix(),
            matrixMaskImage = new Matrix(), matrixImage = new Matrix();
    public Context context = null;
    private PipSettings pipSettings = null;
    /**
     * Square whose side is the screen width; it bounds the offscreen layer in drawLayers.
     */
    private RectF viewRect = null;
    /*
     * those are paint used for Canvas to draw bitmap layers
     */
    private Paint basePaint = null, xferPaint = null;
    /**
     * Gestures start and move only while the first pointer is inside this area. It begins as a
     * copy of viewRect, and setTouchRect swaps in the caller's own object.
     */
    private RectF touchRect = null;

    /*
     * those variables are used to handle touch on screen and scale, drag, rotate on the image layer
     */

    private Matrix savedMatrix = new Matrix();
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    private int touchMode = MODE_NONE;
    // for drag
    private PointF downPoint = new PointF();
    // for zoom
    private PointF midPoint = new PointF();
    /**
     * Divisor of the zoom scale; zoom mode is entered only when this is above 10.
     */
    private float initialDistance = 1f;
    private float baseRotation = 0f, currentRotation = 0f;

    /**
     * For example, a 1080-pixel-wide screen gives viewRect (0, 0, 1080, 1080); touchRect is a
     * separate copy of it.
     */
    private void initViewRect() {
        initPaints();
        int s [] = PipLayoutUtils.getScreenSize(context);
        int screenWidth = s[0];
        viewRect = new RectF(0, 0, screenWidth, screenWidth);
        touchRect = new RectF(viewRect);
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0; e.g. pointer 0
     * at (200, 100) and pointer 1 at (100, 100) give 0. Callers invoke it only with two or more
     * pointers down.
     */
    private float calculateRotation(final MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
    /**
     * Returns 0 unless exactly two pointers are down, so a third finger falls below the 10-pixel
     * thresholds; e.g. (0, 0) and (30, 40) give 50.
     */
    protected float calculateDistance(MotionEvent motionEvent){
        float val=0f;
        if(motionEvent.getPointerCount()==2) {
            val = (float) Math.sqrt((motionEvent.getX(0) - motionEvent.getX(1)) * (motionEvent.getX(0) - motionEvent.getX(1))
                    + (motionEvent.getY(0) - motionEvent.getY(1)) * (motionEvent.getY(0) - motionEvent.getY(1)));
        }
        return val;
    }

    /**
     * For example, (100, 200) and (300, 400) give (200, 300), which becomes the pivot for scaling.
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Only the first pointer is tested.
     */
    private boolean isInTouchRect(MotionEvent event) {
        Point touchPoint = new Point((int) event.getX(0), (int)  event.getY(0));
        return touchRect.contains(touchPoint.x, touchPoint.y);
    }

    /**
     * If BitmapUtils.isValid rejects any one of the four, drawLayers draws nothing.
     */
    private boolean hasAllBitmaps() {
        return  BitmapUtils.isValid(bitmapBackgroundBlured) &&
                BitmapUtils.isValid(bitmapMaskShape) &&
                BitmapUtils.isValid(bitmapMaskImage) &&
                BitmapUtils.isValid(bitmapImage);
    }

    private void drawLayers(Canvas canvas) {
        if (hasAllBitmaps()) {
            DebugLog.log(tag, "start draw.");
            canvas.drawBitmap(bitmapBackgroundBlured, matrixBackgroundBlured, basePaint);
            // separate layer so the image is clipped by the shape only
            int saveCount = canvas.saveLayer(viewRect, null, Canvas.ALL_SAVE_FLAG);
            // draw shape
            canvas.drawBitmap(bitmapMaskShape, matrixMaskShape, basePaint);
            // draw original image to SRCIN with shape
            canvas.drawBitmap(bitmapImage, matrixImage, xferPaint);
            // restore previous layer
            canvas.restoreToCount(saveCount);
            // draw mask image on top
            canvas.drawBitmap(bitmapMaskImage, matrixMaskImage, basePaint);
        }
    }

    private void initPaints() {
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        basePaint.setColor(Color.WHITE);
        xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public Bitmap getBitmapBackgroundBlured() {
        return bitmapBackgroundBlured;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public Bitmap getBitmapMaskImage() {
        return bitmapMaskImage;
    }

    public Bitmap getBitmapMaskShape() {
        return bitmapMaskShape;
    }

    /**
     * The matrix getters return the live objects onDraw uses, not copies.
     */
    public Matrix getMatrixBackgroundBlured() {
        return matrixBackgroundBlured;
    }

    public Matrix getMatrixImage() {
        return matrixImage;
    }

    public Matrix getMatrixMaskImage() {
        return matrixMaskImage;
    }

    public Matrix getMatrixMaskShape() {
        return matrixMaskShape;
    }

    public RectF getViewRect() {
        return viewRect;
    }

    /*
     * Override View to custom drawing and ability to handle touch from screen
     */

    @Override
    protected void onDraw(Canvas canvas) {
        drawLayers(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // An exact spec such as 1080 is used as is; under an AT_MOST limit, the
        // padding-plus-minimum width is used when it fits.
        int w = View.resolveSizeAndState(minw, widthMeasureSpec, 1);
        DebugLog.log(tag, "resolveSizeAndState w=" + w + "_h=" + w);
        // Height is set to the resolved width, so the view is square, e.g. 1080 by 1080 for an
        // exact 1080 width.
        setMeasuredDimension(w, w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (isInTouchRect(motionEvent)) {
                    savedMatrix.set(matrixImage);
                    downPoint.set(motionEvent.getX(), motionEvent.getY());
                    touchMode = MODE_DRAG;
                    invalidate();
                } else {
                    // Returning false on ACTION_DOWN declines the gesture, so this view gets none
                    // of its later events.
                    return false;
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Zoom starts only if the fingers are more than 10 pixels apart; otherwise the
                // mode is unchanged. savedMatrix is taken again so zooming starts from where the
                // drag left the image.
                if ((initialDistance = calculateDistance(motionEvent)) > 10f) {
                    savedMatrix.set(matrixImage);
                    setMidPoint(midPoint,motionEvent);
                    touchMode = MODE_ZOOM;
                }

                baseRotation = calculateRotation(motionEvent);
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Lifting any pointer ends the gesture, and a finger still down moves nothing
                // until a new down event sets a mode.
                touchMode = MODE_NONE;
            }
            break;

            // Moves with the first pointer outside touchRect are consumed but change nothing.
            case MotionEvent.ACTION_MOVE: {

                // pointer is in main rect
                if (isInTouchRect(motionEvent)) {
                    if (touchMode == MODE_DRAG) {
                        // For example, a finger that went down at (100, 100) and is now at (130,
                        // 90) moves the snapshot by (30, -10).
                        matrixImage.set(savedMatrix);
                        float offsetX = motionEvent.getX() - downPoint.x;
                        float offsetY = motionEvent.getY() - downPoint.y;
                        matrixImage.postTranslate(offsetX, offsetY);
                    } else if (touchMode == MODE_ZOOM) {
                        float currentDistance = calculateDistance(motionEvent);
                        if (currentDistance > 10f) // between two finger not near
                        {
                            matrixImage.set(savedMatrix);
                            // For example, fingers 200 pixels apart at the start and 300 apart now
                            // give a scale of 1.5.
                            float scale = currentDistance / initialDistance;
                            matrixImage.postScale(scale, scale, midPoint.x, midPoint.y);
                        }

                        // Close fingers leave the matrix as it was, so no rotation is added to it.
                        if (currentDistance > 10f && bitmapImage != null && motionEvent.getPointerCount() == 2) { // 2 pointer; scale,zoom,rotate
                            // matrixImage was just reset and scaled, so this is the total turn
                            // since the second finger went down; e.g. a base of 10 degrees and 40
                            // now rotate by 30.
                            currentRotation = calculateRotation(motionEvent);
                            final float rotationDelta = currentRotation - baseRotation;
                            DebugLog.log(tag, "rotation value=" + rotationDelta);
                            float values[] = new float[9];
                            matrixImage.getValues(values);
                            float translate_x = values[Matrix.MTRANS_X];
                            float translate_y = values[Matrix.MTRANS_Y];
                            float scale_x = values[Matrix.MSCALE_X];
                            DebugLog.log(tag, "bitmap: w=" + bitmapImage.getWidth() + "_h=" + bitmapImage.getHeight());
                            // The pivot is the translation plus half the bitmap size, halved as an
                            // int, times MSCALE_X on both axes; e.g. an 800x600 bitmap with
                            // translation (50, 100) and scale 1.5 gives (650, 550).
                            float center_x = translate_x + bitmapImage.getWidth()/2*scale_x;
                            float center_y = translate_y + bitmapImage.getHeight()/2*scale_x;
                            matrixImage.postRotate(rotationDelta, center_x, center_y);

                        }
                    }

                    invalidate();
                } else return true;

            }
            break;
        }
        return true;
    }

    /*
     * Set bitmaps to each layer
     */

    public void setBitmapBackgroundBlured(Bitmap bitmapBackgroundBlured) {
        // The previous bitmap goes to BitmapUtils.recycle before the new one is stored, and no
        // redraw is requested.
        this.bitmapBackgroundBlured = BitmapUtils.recycle(this.bitmapBackgroundBlured);
        this.bitmapBackgroundBlured = bitmapBackgroundBlured;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = BitmapUtils.recycle(this.bitmapImage);
        this.bitmapImage = bitmapImage;
    }

    public void setBitmapMaskImage(Bitmap bitmapMaskImage) {
        this.bitmapMaskImage = BitmapUtils.recycle(this.bitmapMaskImage);
        this.bitmapMaskImage = bitmapMaskImage;
    }

    public void setBitmapMaskShape(Bitmap bitmapMaskShape) {
        this.bitmapMaskShape = BitmapUtils.recycle(this.bitmapMaskShape);
        this.bitmapMaskShape = bitmapMaskShape;
    }

    public void setMatrixBackgroundBlured(Matrix matrixBackgroundBlured) {
        this.matrixBackgroundBlured = matrixBackgroundBlured;
    }

    /**
     * The caller's Matrix is kept, not copied, so gestures change that object directly.
     */
    public void setMatrixImage(Matrix matrixImage) {
        this.matrixImage = matrixImage;
    }

    public void setMatrixMaskImage(Matrix matrixMaskImage) {
        this.matrixMaskImage = matrixMaskImage;
    }

    public void setMatrixMaskShape(Matrix matrixMaskShape) {
        this.matrixMaskShape = matrixMaskShape;
    }

    public void setTouchRect(RectF touchRect) {
        this.touchRect = touchRect;
    }

    /**
     * The bitmap fields keep their references after recycleAll, so whether onDraw still draws
     * depends on BitmapUtils.isValid; no redraw is requested.
     */
    public void reset() {
        touchMode = MODE_NONE;
        initialDistance = 1f;
        baseRotation = 0f;
        currentRotation = 0f;
        BitmapUtils.recycleAll(bitmapBackgroundBlured,
                bitmapImage,
                bitmapMaskImage,
                bitmapMaskShape);

        PipLayoutUtils.resetLayout(matrixBackgroundBlured,
                matrixImage,
                matrixMaskImage,
                matrixMaskShape,
                pipSettings,
                viewRect,
                basePaint, xferPaint, touchRect, savedMatrix, downPoint, midPoint);
    }


}
