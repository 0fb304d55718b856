/*
 * Renders the edited video preview with OpenGL ES 2.0. MediaPlayer decodes into a SurfaceTexture
 * bound to an external texture, and each draw latches the newest frame, paints a blurred cover
 * copy or a flat colour, then the fitted video, then a CPU canvas of sprites and effects uploaded
 * as one blended texture. Playback state is guarded by the object's monitor and the overlay copies
 * by the overlays list's own lock, while the look settings are volatile fields picked up at the
 * next draw. init must run before setSize and draw, since those use the SurfaceTexture and
 * textures it creates.
 */
package com.media.soltara.slideshow.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.mivitro.core.EffectManager;
import com.mivitro.core.MotionSticker;
import com.mivitro.core.SpriteAnimation;
import com.mivitro.core.SpriteRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import app.media.GlFilterShaders;
import render.FrameSource;

/**
 * Plays a video file with MediaPlayer into a SurfaceTexture and draws, in the ratio-shaped surface:
 * the background (a blurred, enlarged copy of the video, or a flat colour), the video fitted inside,
 * the colour filter over both, then the timed sprite stickers and the animated frame. Texts are not
 * drawn here; the sticker view over the preview shows them.
 *
 * init, setSize and draw run on the GL thread; seek, resume, pause, release and volume arrive there
 * through queueEvent and need no GL context; the look setters and the overlay list are called from
 * the UI thread and take effect at the next draw.
 */
public class VideoGlRenderer {

    public interface onExportFinish {
        void onProgress(int percent, boolean state);

        void finish();
    }

    /**
     * Shared by all three programs: the quad's position passes through unchanged, and the texture
     * coordinate is multiplied by texMatrix, which is the SurfaceTexture transform for the video
     * and FLIP_Y for the overlay.
     */
    private static final String VERTEX_SHADER = "attribute vec2 position;\n"
            + "attribute vec2 texCoord;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 uv;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(position, 0.0, 1.0);\n"
            + "  uv = (texMatrix * vec4(texCoord, 0.0, 1.0)).xy;\n"
            + "}\n";
    /**
     * The %s is replaced by the filter source, which has to define applyFilter taking and
     * returning a vec4, since main calls it.
     */
    private static final String VIDEO_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 uv;\n"
            + "uniform samplerExternalOES videoTexture;\n"
            + "%s\n"
            + "void main() { gl_FragColor = applyFilter(texture2D(videoTexture, uv)); }\n";
    /**
     * Averages a 7×7 grid of 49 samples spaced blurStep apart in texture units, then applies the
     * same filter as the video so the background matches it.
     */
    private static final String BLUR_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 uv;\n"
            + "uniform samplerExternalOES videoTexture;\n"
            + "uniform vec2 blurStep;\n"
            + "%s\n"
            + "void main() {\n"
            + "  vec4 sum = vec4(0.0);\n"
            + "  for (int x = -3; x <= 3; x++) {\n"
            + "    for (int y = -3; y <= 3; y++) {\n"
            + "      sum += texture2D(videoTexture, uv + vec2(float(x), float(y)) * blurStep);\n"
            + "    }\n"
            + "  }\n"
            + "  gl_FragColor = applyFilter(sum / 49.0);\n"
            + "}\n";
    private static final String OVERLAY_SHADER = "precision mediump float;\n"
            + "varying vec2 uv;\n"
            + "uniform sampler2D overlay;\n"
            + "void main() { gl_FragColor = texture2D(overlay, uv); }\n";
    /**
     * Column-major matrix that maps a coordinate (s, t) to (s, 1 − t). The overlay bitmap's top
     * row is uploaded at t = 0, so without this flip the overlay would appear upside down.
     */
    private static final float[] FLIP_Y = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    /**
     * Triangle-strip order is bottom-left, bottom-right, top-left, top-right, covering the whole
     * viewport; TEX_COORDS lists the matching corners of the texture.
     */
    private static final FloatBuffer QUAD = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX_COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

    protected final Context context;
    /** The surface width, which sticker matrices are expressed in. */
    protected int baseWidth;
    private int width;
    private int height;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared;
    /** Cleared only by pause: a seek after the end then plays on from the new spot. */
    private boolean playWhenReady;
    private float volume = 1f;
    private VideoSurfaceView.OnVideoStateListener listener;
    private int[] videoInfo;

    /**
     * Volatile because the UI thread writes these and the GL thread reads them without a lock.
     */
    private volatile int blurIndex = 2;
    private volatile float[] colorValues;
    private volatile String filterSource = GlFilterShaders.allShaders[0];
    /**
     * Starts true so the first draw builds the video and blur programs.
     */
    private volatile boolean programsDirty = true;
    private volatile boolean effectsDirty = true;
    private final List<SpriteAnimation> overlays = new ArrayList<>();
    /**
     * Touched only on the GL thread, inside drawOverlay, so unlike overlays it needs no lock.
     */
    private final List<MotionSticker> effects = new ArrayList<>();

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final float[] texMatrix = new float[16];
    private int videoTexture;
    private int overlayTexture;
    private int videoProgram;
    private int blurProgram;
    private int overlayProgram;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;

    public VideoGlRenderer(Context context) {
        this.context = context;
    }

    // ---- GL thread

    public void init(FrameSource source, VideoSurfaceView view) {
        // Texture 0 receives the video frames as an external OES texture; texture 1 takes the
        // overlay bitmap on every frame.
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        videoTexture = textures[0];
        overlayTexture = textures[1];
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        setTextureParameters(GLES20.GL_TEXTURE_2D, overlayTexture);
        surfaceTexture = new SurfaceTexture(videoTexture);
        // Locked because prepare may run at the same moment; whichever of the two comes second
        // attaches the player to the surface.
        synchronized (this) {
            surface = new Surface(surfaceTexture);
            if (player != null) {
                player.setSurface(surface);
            }
        }
        overlayProgram = program(OVERLAY_SHADER);
        // Marks the filter programs for rebuilding at the next draw, which reads the current
        // filter source.
        programsDirty = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        baseWidth = width;
        GLES20.glViewport(0, 0, width, height);
        // The overlay canvas matches the surface size, so it maps one-to-one onto the full-surface
        // quad; the effects are rescaled to the new size at the next draw.
        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        effectsDirty = true;
    }

    public void draw(FrameSource source, VideoSurfaceView view) {
        // Latches the newest decoded frame into videoTexture; its transform matrix then maps the
        // quad's texture coordinates into that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        if (programsDirty) {
            programsDirty = false;
            // Read once so both programs are built from the same source, even if a setter runs in
            // between.
            String filter = filterSource;
            videoProgram = program(String.format(VIDEO_SHADER, filter));
            blurProgram = program(String.format(BLUR_SHADER, filter));
        }
        // Read once so the null check and the three components all come from the same array.
        float[] rgb = colorValues;
        GLES20.glViewport(0, 0, width, height);
        // The clear fills the surface with the flat colour, or with black behind the blurred copy.
        GLES20.glClearColor(rgb == null ? 0 : rgb[0], rgb == null ? 0 : rgb[1], rgb == null ? 0 : rgb[2], 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (rgb == null) {
            int[] cover = videoRect(true);
            GLES20.glUseProgram(blurProgram);
            // For example, blurIndex 2 gives a step of 4.5. On a cover box 3413 pixels wide,
            // blurStep.x is then 4.5/3413 texture units, so the grid's samples reach ±13.5 screen
            // pixels around each point.
            float step = (blurIndex + 1) * 1.5f;
            GLES20.glUniform2f(GLES20.glGetUniformLocation(blurProgram, "blurStep"), step / cover[2], step / cover[3]);
            drawQuad(blurProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture, texMatrix, cover);
        }
        // Drawn after the background and inside the fitted box, so the background shows only
        // around it.
        drawQuad(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture, texMatrix, videoRect(false));
        // Sprites and effects are timed by the player's position, which is 0 before preparation.
        drawOverlay(getCurrentPosition());
    }

    private void drawOverlay(long positionMs) {
        overlayBitmap.eraseColor(0);
        synchronized (overlays) {
            for (SpriteAnimation sprite : overlays) {
                // A clip without a source bitmap gets a null sheet in refreshOverlays and is
                // skipped here.
                if (sprite.bitmap != null) {
                    sprite.draw(overlayCanvas, positionMs);
                }
            }
        }
        // Rebuilt only after setSize or refreshEffects, with every effect of EffectManager scaled
        // to the surface's size.
        if (effectsDirty) {
            effectsDirty = false;
            effects.clear();
            for (MotionSticker sticker : EffectManager.getInstance().getEffects()) {
                effects.add(sticker.scaledTo(width, height));
            }
        }
        for (MotionSticker sticker : effects) {
            sticker.draw(overlayCanvas, positionMs);
        }
        drawExtras(overlayCanvas, positionMs);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        // The whole canvas is uploaded on every frame, replacing the texture's contents.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE with ONE_MINUS_SRC_ALPHA blends colours that are already multiplied by alpha, as
        // Android bitmaps store them, so transparent overlay pixels leave the video untouched.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawQuad(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, FLIP_Y, new int[]{0, 0, width, height});
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /** What the export draws over the effects (texts, watermark); the preview draws nothing more. */
    protected void drawExtras(Canvas canvas, long positionMs) {
    }

    /** The surface the video frames go to, made by init. */
    protected synchronized Surface getVideoSurface() {
        return surface;
    }

    /** The video's box in the surface: fitted inside, or (cover) filling it. */
    private int[] videoRect(boolean cover) {
        float videoW = videoInfo != null && videoInfo[0] > 0 ? videoInfo[0] : width;
        float videoH = videoInfo != null && videoInfo[1] > 0 ? videoInfo[1] : height;
        float scale = cover ? Math.max(width / videoW, height / videoH) : Math.min(width / videoW, height / videoH);
        int w = Math.round(videoW * scale);
        int h = Math.round(videoH * scale);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    private static void drawQuad(int program, int target, int texture, float[] matrix, int[] viewport) {
        // The viewport makes the full-screen quad fill just this box, which can reach past the
        // surface edges.
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GLES20.glUseProgram(program);
        // Attribute and uniform locations are looked up on every call, so any program built on
        // VERTEX_SHADER works here.
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int program(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static void setTextureParameters(int target, int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static FloatBuffer floats(float... values) {
        // A direct buffer in native byte order, as glVertexAttribPointer reads it; the position is
        // reset to 0 so GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    // ---- playback

    public void setPlaybackListener(VideoSurfaceView.OnVideoStateListener listener) {
        this.listener = listener;
    }

    /**
     * Starts reading the file; once prepared it plays by itself and reports onPlayStarted, then
     * onPlayCompleted (playing). Any failure reports onPlayError on the main thread.
     */
    public synchronized void prepare(String path) {
        // Makes a new player on every call, and onPrepared ignores an older player's callback. If
        // init has not yet made the surface, init attaches it later.
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this::onPrepared);
            player.setOnCompletionListener(mp -> {
                if (listener != null) {
                    listener.onPlayStopped();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                reportError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setDataSource(path);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            reportError();
        }
    }

    private synchronized void onPrepared(MediaPlayer mp) {
        // Ignores a player that a later prepare has replaced or that release has cleared.
        if (mp != player) {
            return;
        }
        prepared = true;
        playWhenReady = true;
        // Applies a volume set before preparation, which setVolume could only store.
        mp.setVolume(volume, volume);
        mp.start();
        if (listener != null) {
            listener.onPlayStarted();
            listener.onPlayCompleted();
        }
    }

    private void reportError() {
        // Posted to the main thread because it is called from prepare's calling thread or from the
        // player's error callback.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onPlayError();
            }
        });
    }

    public synchronized void seekTo(int ms) {
        if (prepared) {
            // Does nothing before preparation, so an early seek is dropped rather than queued.
            player.seekTo(ms);
            if (playWhenReady) {
                player.start();
            }
        }
    }

    public synchronized void resume() {
        playWhenReady = true;
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public synchronized void release() {
        if (player != null) {
            // Nulling the player and clearing prepared make every later playback call a no-op
            // until the next prepare.
            player.release();
            player = null;
        }
        prepared = false;
    }

    public synchronized boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public synchronized long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public synchronized long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (prepared) {
            player.setVolume(volume, volume);
        }
    }

    /** The video facts of MediaUtils.getVideoInfo: {width, height, rotationDeg, durationMs}. */
    public void setRotationInfo(int[] videoInfo) {
        // Only the width and height are read here, by videoRect; null or non-positive values fall
        // back to the surface size.
        this.videoInfo = videoInfo;
    }

    // ---- look (UI thread)

    /** Blurred background at EffectAdapter's level (0, 2, 3, 4, 5). */
    public void setBlurIndex(int blurIndex) {
        this.blurIndex = blurIndex;
        // Clearing the colour switches draw back to the blurred background.
        colorValues = null;
    }

    /** Flat background colour as "0..1" strings for red, green and blue. */
    public void setColorValues(String[] rgb) {
        // Throws on a non-number or on fewer than three entries; once set, draw skips the blur
        // until setBlurIndex is called.
        colorValues = new float[]{Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2])};
    }

    /** A GlFilterShaders entry. */
    public void setFilterSource(String glsl) {
        filterSource = glsl;
        // Both programs are rebuilt with this source at the next draw.
        programsDirty = true;
    }

    /** The frame effects are taken again from EffectManager at the next frame. */
    public void refreshEffects() {
        effectsDirty = true;
    }

    /**
     * Takes the sticker clips of SpriteRegistry again. Each copy keeps the clip's matrix
     * (sticker-view pixels) and draws its frames at the overlay sticker's size.
     */
    public void refreshOverlays() {
        synchronized (overlays) {
            // For example, a clip with width 0, frameWidth 120, height 200, 4 columns and 2 rows
            // gets a sheet scaled to 480×400, so each frame is 120×200.
            overlays.clear();
            for (SpriteAnimation clip : SpriteRegistry.getInstance().getItems()) {
                int w = clip.width > 0 ? clip.width : clip.frameWidth;
                int h = clip.height > 0 ? clip.height : clip.frameHeight;
                Bitmap sheet = clip.bitmap == null ? null
                        : Bitmap.createScaledBitmap(clip.bitmap, w * clip.columns, h * clip.rows, true);
                SpriteAnimation copy = new SpriteAnimation(sheet, 0, 0, w, h, clip.columns, clip.rows, clip.fps);
                // The matrix is copied, so later edits to the clip don't move this copy.
                copy.matrix = new Matrix(clip.matrix);
                copy.startTime = clip.startTime;
                copy.endTime = clip.endTime;
                copy.visible = true;
                overlays.add(copy);
            }
        }
    }

    public SpriteAnimation getOverlay(int index) {
        synchronized (overlays) {
            // Returns the live copy, not a new one; an index outside the list throws.
            return overlays.get(index);
        }
    }
}
