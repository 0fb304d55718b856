package com.mivitro.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteAnimation {
    public Bitmap bitmap;

    public Rect srcRect;

    public RectF dstRect;

    public PointF position; // 绘制位置

    public int frameWidth, frameHeight; // 每帧宽高

    public int columns, rows; // 列数和行数

    public int frameCount;

    public float fps; // 帧率

    public boolean visible = false;

    public String title;
    public String path;

    public long startTime;
    public long endTime;

    public Matrix matrix;

    // Size of the overlay sticker, the box the matrix maps (video editor).
    public int width, height;

    public SpriteAnimation(Bitmap bitmap, float x, float y, int frameWidth, int frameHeight, int columns, int rows, float fps) {
        this.bitmap = bitmap;
        this.position = new PointF(x, y);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = columns;
        this.rows = rows;
        // Example: 4 columns by 3 rows gives 12 frames.
        this.frameCount = columns * rows;
        this.fps = fps;
        this.srcRect = new Rect(0, 0, frameWidth, frameHeight);
        this.dstRect = new RectF(position.x, position.y, position.x + frameWidth, position.y + frameHeight);
    }

    public SpriteAnimation(String title, String path, int frameWidth, int frameHeight, int columns, int rows, float fps) {
        this.title = title;
        this.path = path;
        this.position = new PointF(0, 0);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = columns;
        this.rows = rows;
        this.frameCount = columns * rows;
        this.fps = fps;
        this.srcRect = new Rect(0, 0, frameWidth, frameHeight);
        // This form leaves bitmap and matrix null; both must be assigned before draw or
        // scaledCopy.
        this.dstRect = new RectF(0, 0, frameWidth, frameHeight);
    }

    public SpriteAnimation scaledCopy(int width, int height, int videoWidth) {
        SpriteAnimation sa = new SpriteAnimation(bitmap, position.x, position.y, frameWidth, frameHeight, columns, rows, fps);

        sa.startTime = startTime;
        sa.endTime = endTime;

        // Example: width 1080 with videoWidth 1920 gives 0.5625. Frame sizes stay unscaled; the
        // scale reaches the output only through the matrix.
        float scale = width * 1.0f / videoWidth;

        sa.matrix = new Matrix(matrix);
        sa.matrix.postScale(scale, scale);

        sa.bitmap = Bitmap.createScaledBitmap(bitmap, sa.frameWidth * columns, sa.frameHeight * rows, false);

        sa.srcRect = new Rect(0, 0, sa.frameWidth, sa.frameHeight);
        sa.dstRect = new RectF(sa.position.x, sa.position.y, sa.position.x + sa.frameWidth, sa.position.y + sa.frameHeight);

        sa.visible = true;

        return sa;
    }

    /**
     * Draws only while visible and while timeMs lies within startTime..endTime, both ends
     * included.
     */
    public void draw(Canvas canvas, float timeMs) {
        if (!visible || timeMs < startTime || timeMs > endTime) return;

        // srcRect is moved only after the copy below, so each call draws the frame picked on the
        // previous call; the first call draws the frame at (0, 0).
        Bitmap b = Bitmap.createBitmap(this.frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

        Canvas temporaryCanvas = new Canvas(b);

        RectF dstRect = new RectF(0, 0, this.frameWidth, frameHeight);

        temporaryCanvas.drawBitmap(bitmap, srcRect, dstRect, null);

        canvas.drawBitmap(b, matrix, null);

        // Calculate the total duration of the sprite animation
        float totalDuration = frameCount / fps;  // in seconds

        // Calculate the current frame index based on the elapsed time since the start
        float elapsedTime = (timeMs - startTime) / 1000f;  // Convert to seconds
        // Example: 12 frames at 24 fps; 0.25 s elapsed gives frame 6.
        int frame = (int) (elapsedTime * fps) % frameCount;

        // Determine the current row and column of the frame
        int row = frame / columns;
        // Example: columns 3 and frame 5 give row 1 and col 2.
        int col = frame - columns * row;

        // Update the source rectangle for the current frame
        srcRect.left = col * frameWidth;
        // With the example above, left is 2 * frameWidth and top is 1 * frameHeight.
        srcRect.top = row * frameHeight;
        srcRect.right = srcRect.left + frameWidth;
        srcRect.bottom = srcRect.top + frameHeight;
    }
}
