/*
 * Moves a bitmap in a straight line from startPoint toward endPoint, looping every durationMs
 * after startTime. The constructors fix the direction as an angle in degrees. scaledTo maps both
 * points from a 1280x720 frame to a target size and is the only place that sets distance and
 * speed. positionAt multiplies speed by the elapsed time in the loop, pointAtDistance turns that
 * into a point along the angle, and draw paints the bitmap with that point as its top-left corner.
 */
package com.mivitro.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class MotionSticker {
    public PointF startPoint;
    public PointF endPoint;
    public long durationMs;
    public Bitmap bitmap;
    public double angle;
    /**
     * Speed is in pixels per millisecond. It stays 0 unless scaledTo sets it, and at 0 positionAt
     * returns startPoint.
     */
    public double speed;
    public double distance;
    public long startTime;

    public int width;
    public int height;

    private Paint paint;

    public float alpha;

    public MotionSticker(Bitmap bitmap, PointF startPoint, PointF endPoint, long durationMs, int width, long startTime) {
        this(bitmap, startPoint, endPoint, durationMs, width, startTime, 1.0f);
    }

    public MotionSticker(Bitmap bitmap, PointF startPoint, PointF endPoint, long durationMs, int width, long startTime, float alpha) {
        this.alpha = alpha;
        paint = new Paint();
        // Example: alpha 0.5 gives 127.5, which the cast truncates to 127.
        paint.setAlpha((int) (255 * alpha));

        this.bitmap = bitmap;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.durationMs = durationMs;
        this.angle = Math.toDegrees(Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x));
        // atan2 returns -180..180 and this shifts the result to 0..360. For example, start (0,720)
        // to end (0,0) gives -90, which becomes 270.
        this.angle = angle < 0 ? angle + 360 : angle;
        this.width = width;
        // Keeps the bitmap's aspect ratio using integer division. For example, width 100 on a
        // 200x300 bitmap gives 150.
        this.height = width * bitmap.getHeight() / bitmap.getWidth();
        this.startTime = startTime;
    }

    public MotionSticker(Bitmap bitmap, PointF endPoint, long durationMs, int width, long startTime, float alpha) {
        this.alpha = alpha;
        paint = new Paint();
        paint.setAlpha((int) (255 * alpha));

        this.bitmap = bitmap;
        // Starts at y 720, the bottom edge of the reference frame, straight below endPoint, so the
        // sticker moves vertically.
        this.startPoint = new PointF(endPoint.x, 720);
        this.endPoint = endPoint;
        this.durationMs = durationMs;
        this.angle = Math.toDegrees(Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x));
        this.angle = angle < 0 ? angle + 360 : angle;
        this.width = width;
        this.height = width * bitmap.getHeight() / bitmap.getWidth();
        this.startTime = startTime;
    }

    public PointF pointAtDistance(double distance) {
        double angleInRadians = angle * (Math.PI / 180);
        // At 270 degrees, cos is about 0 and sin is -1, so a growing distance moves the point up.
        double deltaX = distance * (float) Math.cos(angleInRadians);
        double deltaY = distance * (float) Math.sin(angleInRadians);
        float x = startPoint.x + (float) deltaX;
        float y = startPoint.y + (float) deltaY;
        return new PointF(x, y);
    }

    public MotionSticker scaledTo(int toWidth, int toHeight) {
        MotionSticker ms = new MotionSticker(bitmap, new PointF(startPoint.x, startPoint.y), new PointF(endPoint.x, endPoint.y), durationMs, width, startTime, alpha);

        float scale = toWidth * 1.0f / 1280;
        float scaleY = toHeight * 1.0f / 720;

        ms.startPoint.x = startPoint.x * scale;
        ms.startPoint.y = startPoint.y * scaleY;
        ms.endPoint.x = endPoint.x * scale;
        ms.endPoint.y = endPoint.y * scaleY;
        // The direction changes too when the two factors differ.
        ms.angle = Math.toDegrees(Math.atan2(ms.endPoint.y - ms.startPoint.y, ms.endPoint.x - ms.startPoint.x));
        ms.angle = ms.angle < 0 ? ms.angle + 360 : ms.angle;

        ms.distance = Math.sqrt(Math.pow(ms.endPoint.x - ms.startPoint.x, 2) + Math.pow(ms.endPoint.y - ms.startPoint.y, 2));
        // Example: a distance of 500 over durationMs 1000 gives 0.5 pixels per millisecond.
        ms.speed = ms.distance / ms.durationMs;

        ms.width = (int) (ms.width * scale);
        // Height uses the horizontal factor too, so the sticker keeps its aspect ratio.
        ms.height = (int) (ms.height * scale);

        ms.bitmap = Bitmap.createScaledBitmap(ms.bitmap, ms.width, ms.height, false);

        return ms;
    }

    public void draw(Canvas canvas, long currentTime) {
        if (currentTime < startTime) return;

        PointF pos = positionAt(currentTime);
        canvas.drawBitmap(bitmap, pos.x, pos.y, paint);
    }

    public PointF positionAt(long currentTime) {
        // Returns the startPoint object itself, not a copy.
        if (currentTime < startTime) return startPoint;

        currentTime -= startTime;

        // durationMs must be nonzero. Example: 2250 ms after start with durationMs 1000 leaves
        // 250, and speed 0.5 then puts the sticker 125 pixels along its path.
        long timeInCycle = currentTime % durationMs;
        double currentDistance = speed * timeInCycle;

        return pointAtDistance(currentDistance);
    }
}
