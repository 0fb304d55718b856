/*
 * Plays a list of slides through an OpenGL ES transition shader. Each frame blends the first two
 * bitmaps in loadedFrames (the "from" and "to" slides) under a progress uniform, with an overlay
 * texture on top that holds stickers, animated effects and decoration art. A BitmapPreloadThread
 * fills loadedFrames in the background, and the render methods synchronize on that thread object,
 * consume the head of the list and notifyAll so it can load more. renderFrame times slides by
 * counting frames at fps for export, while drawPlaybackFrame uses the wall clock for preview. Both
 * advance currentIndex, free the used bitmaps and call onFinished on the last slide. setup() must
 * run on the GL thread before drawing, startPlayback must run before either render path, and
 * release and stop free the resources.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import com.mivitro.core.bmp.JniBitmapHolder;
import com.mivitro.jninative.XRender;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.media.BitmapLoaderUtil;
import media.RenderFlags;
import media.RenderLock;
import media.ShaderSources;
import app.media.TransitionStrings;

/**
 * Holds the GL objects and both playback clocks for one renderer. width, height and hasVideo must
 * be set before setup(), because the texture sizes, the fragment shader source and the ratio
 * uniforms are all derived from them.
 */
public abstract class TransitionRenderer {

    private static final String TAG = TransitionRenderer.class.getSimpleName();

    /**
     * Row-length pixel-store parameters from GLES30. Setting them to width tells GL that each
     * pixel row is exactly width pixels long when uploading and reading back during export.
     */
    private static final int UNPACK_ROW_LENGTH = GLES30.GL_UNPACK_ROW_LENGTH;
    private static final int PACK_ROW_LENGTH = GLES30.GL_PACK_ROW_LENGTH;
    public static final int NO_FLAGS = 0;
    private static final int FORMAT_RGBA = GLES20.GL_RGBA;

    protected static final int DEFAULT_DURATION_MS = 5000;
    private static final int MS_PER_SECOND = 1000;
    /**
     * Hold time in ms at the end of each slide after the transition reaches 1. Together with the
     * one-second lead-in it leaves a ramp of duration*1000 - 1800 ms: a 5 s slide holds progress 0
     * for 1000 ms, ramps over 3200 ms, then holds 1 for 800 ms.
     */
    protected static final int TRANSITION_OVERLAP_MS = 800;
    protected Context context;

    /**
     * Transition amount fed to the shader's progress uniform, from 0 for the from-slide up to 1
     * for the to-slide. Both render paths clamp it to 1 and reset it to 0 on each slide change.
     */
    protected float progress;
    /**
     * Single-element arrays so glGenTextures can write the names. They are bound to units 0
     * (from), 1 (to), 2 (luma), 3 (overlay) and 4 (external video).
     */
    protected final int[] toTexture = new int[1];
    protected final int[] fromTexture = new int[1];
    private final int[] lumaTexture = new int[1];
    protected final int[] frameTexture = new int[1];
    protected final int[] videoTexture = new int[1];
    protected boolean hasVideo = false;
    protected int program;
    protected int height;
    protected int width;
    protected int progressLocation;

    /**
     * Wall-clock ms at which the current slide began in preview mode. Zero means the clock has not
     * started yet, and the next playing frame starts it.
     */
    protected long startTime = 0;
    protected long lastFrameTime;
    protected boolean finished = false;
    protected int currentIndex = 0;
    /**
     * Part of the current slide's elapsed ms already added into positionMs, so each update adds
     * only the new difference.
     */
    protected long pausedElapsed = 0;
    protected long positionMs = 0;
    protected boolean playing = false;
    protected boolean drawDecoration = true;

    /**
     * Set to true each time either render path consumes a slide.
     */
    protected boolean advanced = false;
    protected int fps = 30;
    private List<MotionSticker> overlays;
    private Bitmap overlayBitmap;
    private Bitmap decorationBitmap;
    private int decorationId = 0;
    private int vertexShader;
    private int fragmentShader;
    protected BitmapPreloadThread renderThread;
    protected List<Slide> segments;
    protected PageInfo currentSegment;
    protected float[] vertices;
    private final String vertexShaderSource;
    private final String fragmentShaderTemplate;
    private FloatBuffer vertexBuffer;
    /**
     * Shared with the loader thread and guarded by the renderThread monitor. Index 0 is the slide
     * being shown and index 1 is the next one; render methods remove and free the head when a
     * slide ends.
     */
    protected Vector<Slide> loadedFrames;
    protected SlideshowEngine.PlaybackListener listener;
    private String backgroundPath = null;
    private int blurRadius = 25;
    /**
     * Width the sticker matrices are laid out for. Visible stickers are scaled by
     * width/sourceWidth, for example 720/1080 ≈ 0.667 for a 720-wide output.
     */
    private int sourceWidth = 1080;
    /**
     * Lets createTextures generate texture names only on the first call. Later calls reallocate
     * storage on the same names, and release(true) clears the flag.
     */
    boolean texturesCreated = false;
    /**
     * Makes onPageChanged fire only once per slide. It is reset when the slide advances and again
     * in setup.
     */
    protected boolean nextRequested;
    /**
     * Offset in ms into the current slide to resume from. onReady applies it and then clears it.
     */
    protected long pendingTimeOffset;
    /**
     * Export counters: frameCounter counts frames into the current slide, lastFrame is the frame
     * index used for sticker visibility, stepped in 200 ms chunks, and renderedFrames is the total
     * number of frames drawn.
     */
    private long frameCounter = 0;
    private long lastFrame = 0;
    private long renderedFrames = 0;

    /**
     * currentSegment stays null when the slide list is empty. createProgram and createTextures
     * dereference it, so setup needs at least one slide.
     */
    public TransitionRenderer(Context context) {
        this.context = context;
        this.progress = 0.0f;
        this.vertices = TransitionStrings.quadVertices();
        // Element 0 is the vertex shader source and element 1 is a fragment template with three
        // format placeholders, which createProgram fills in.
        String[] stringShader = XRender.getStringShader();
        vertexShaderSource = stringShader[0];
        fragmentShaderTemplate = stringShader[1];
        this.loadedFrames = new Vector<>();
        this.segments = SlideManager.getInstance().getFrames();
        this.currentIndex = 0;
        if (!segments.isEmpty()) {
            this.currentSegment = segments.get(currentIndex).options;
        }
    }

    /**
     * glUniform calls apply to the program in use, so this must follow glUseProgram, as it does in
     * setup. A 1080x1920 output sets ratio, _fromR and _toR all to 0.5625.
     */
    private void setUniforms() {
        progressLocation = GLES20.glGetUniformLocation(this.program, "progress");
        GLES20.glUniform1f(progressLocation, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(this.program, "ratio"), (width * 1.0f) / (height * 1.0f));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(this.program, "_fromR"), (width * 1.0f) / (height * 1.0f));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(this.program, "_toR"), (width * 1.0f) / (height * 1.0f));
    }

    /**
     * Only acts while overlayBitmap is null. Later calls do nothing until releaseBitmaps clears
     * it. It scales each effect to the output size, renders the decoration layer, and seeds the
     * overlay with that layer.
     */
    private void buildOverlays() {
        if (overlayBitmap == null) {
            overlays = new ArrayList<MotionSticker>();
            for (MotionSticker sticker : EffectManager.getInstance().getEffects()) {
                overlays.add(sticker.scaledTo(width, height));
            }
            drawDecorations();
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawBitmap(decorationBitmap, 0, 0, null);
        }
    }

    /**
     * Gives each sampler uniform its unit and allocates width×height RGBA storage with no pixel
     * data, so drawToTexture can upload into it later. The luma unit is set up only when the
     * current slide is timed. The video unit uses the external OES target and gets no storage
     * allocation here.
     */
    private void createTextures() {

        if (!texturesCreated) {
            GLES20.glGenTextures(1, fromTexture, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
        // params
        TransitionStrings.setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, FORMAT_RGBA, width, height, 0, FORMAT_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "from"), 0);

        if (!texturesCreated) {
            GLES20.glGenTextures(1, toTexture, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toTexture[0]);
        // params
        TransitionStrings.setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, FORMAT_RGBA, width, height, 0, FORMAT_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "to"), 1);

        if (currentSegment.timed) {
            if (!texturesCreated) {
                GLES20.glGenTextures(1, lumaTexture, 0);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lumaTexture[0]);
            TransitionStrings.setTextureParameters();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, FORMAT_RGBA, width, height, 0, FORMAT_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "luma"), 2);
        }

        if (!texturesCreated) {
            GLES20.glGenTextures(1, frameTexture, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        // params
        TransitionStrings.setTextureParameters();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, FORMAT_RGBA, width, height, 0, FORMAT_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "frameX"), 3);

        if (hasVideo) {
            if (!texturesCreated) {
                GLES20.glGenTextures(1, videoTexture, 0);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture[0]);
            // params
            TransitionStrings.setTextureParameters();
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "videoTexture"), 4);
        }

        texturesCreated = true;
    }

    /**
     * Renders the decoration layer once into a transparent bitmap. Each positive entry field is
     * loaded at a size that fits one edge, and bottom and right images are aligned to the far
     * edge: a 200-pixel-tall bottom image on a 1920-tall canvas is drawn at y = 1720.
     */
    private void drawDecorations() {
        decorationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decorationBitmap.eraseColor(Color.argb(0, 0, 0, 0)); // transparent
        Canvas canvas = new Canvas(decorationBitmap);

        // Check for a decoration id
        if (decorationId != 0) {
            LayoutEntry entry = LayoutEntry.getEntries().get(decorationId);

            // Try and load each decoration
            if (entry.stride > 0) { // id > 0
                canvas.drawBitmap(BitmapLoaderUtil.loadScaledToSize(context,
                        entry.stride, width, height), 0, 0, null);
            }
            if (entry.offsetX > 0) {  // id -> top
                canvas.drawBitmap(BitmapLoaderUtil.loadScaledToWidth(context,
                        entry.offsetX, width), 0, 0, null);
            }
            if (entry.sizeY > 0) { // id -> bottom
                Bitmap bitmap = BitmapLoaderUtil.loadScaledToWidth(context,
                        entry.sizeY, width);
                canvas.drawBitmap(bitmap, 0, canvas.getHeight() - bitmap.getHeight(), null);
            }
            if (entry.sizeX > 0) { // id -> left
                canvas.drawBitmap(BitmapLoaderUtil.loadScaledToHeight(context,
                        entry.sizeX, height), 0, 0, null);
            }
            if (entry.sizeZ > 0) { // id -> right
                Bitmap bitmap = BitmapLoaderUtil.loadScaledToHeight(context,
                        entry.sizeZ, height);
                canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth(), 0, null);
            }
        }

        // Draw logo
        if (drawDecoration) {
            int id = R.drawable.logo;
            // Picks the drawable for the output height. 1440 and 2160 share one, while 720 and any
            // unlisted height keep the default.
            switch (height) {
                case 480:
                    id = R.drawable.logo_480;
                    break;
                case 720:
                    break;
                case 1080:
                    id = R.drawable.logo_1080;
                    break;
                case 1440:
                case 2160:
                    id = R.drawable.logo_1440;
                    break;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // Places the bitmap so its lower-right corner meets the canvas corner.
            canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth(), canvas.getHeight() - bitmap.getHeight(), null);
        }
    }

    /**
     * Updates sticker visibility and redraws the overlay only when some sticker appears or
     * disappears. In export mode visibility is tested against lastFrame in frames, and in preview
     * mode against positionMs in ms. This path draws only stickers and decoration, not the
     * animated effects.
     */
    private void drawFrames(boolean writeVideo) {
        boolean needUpdate = false;

        List<StickerTiming> items = SpriteQueue.getInstance().getItems();
        if (writeVideo) {
            for (StickerTiming timing : items) {
                // Converts ms to a frame index: a sticker starting at 1500 ms at 30 fps starts on
                // frame 45.
                int startFrame = (int) (timing.startTime / 1000f * fps);
                int endFrame = (int) (timing.endTime / 1000f * fps);
                // shown marks a sticker as currently drawn. The overlay is redrawn only when
                // some sticker appears or disappears.
                if (startFrame <= lastFrame && endFrame >= lastFrame) {
                    if (!timing.shown) {
                        needUpdate = true;
                        timing.shown = true;
                        float ratio = 1.0f * width / sourceWidth;
                        timing.sticker.setAlpha(255);
                        // The scale is applied to the sticker's own matrix each time it becomes
                        // visible in export mode.
                        timing.sticker.getMatrix().postScale(ratio, ratio);
                    }
                } else {
                    if (timing.shown) {
                        timing.shown = false;
                        needUpdate = true;
                    }
                }
            }
        } else {
            for (StickerTiming timing : items) {
                if (timing.startTime <= positionMs &&
                        timing.endTime >= positionMs) {
                    if (!timing.shown) {
                        needUpdate = true;
                        timing.shown = true;
                        timing.sticker.setAlpha(255);
                    }
                } else {
                    if (timing.shown) {
                        timing.shown = false;
                        needUpdate = true;
                    }
                }
            }
        }

        if (needUpdate) {
            // Redraws from scratch so hidden stickers disappear, with the decoration layer drawn
            // last, on top.
            overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));
            Canvas canvas = new Canvas(overlayBitmap);

            // Draw frames
            for (StickerTiming timing : items) {
                if (timing.shown) {
                    timing.sticker.draw(canvas);
                }
            }

            // Draw decorations
            canvas.drawBitmap(decorationBitmap, 0, 0, null);
        }
    }

    /**
     * Setting finished makes both render paths only redraw the first loaded bitmap from now on.
     * The overlay and decoration bitmaps are freed, so renderOverlay does nothing until
     * buildOverlays runs again.
     */
    private void onFinished() {
        // Finished
        this.currentIndex = 0;
        this.progress = 0;
        this.playing = false;
        this.finished = true;
        positionMs = 0;
        if (listener != null) {
            listener.onFinished();
        }

        // Release recycled bitmaps
        releaseBitmaps();
    }

    /**
     * Compiles the vertex and fragment shaders and links them into the program.
     */
    private void createProgram() {
        // Builds the program from the shared vertex source and a fragment source assembled from
        // the template.
        this.vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(this.vertexShader, this.vertexShaderSource);
        GLES20.glCompileShader(this.vertexShader);

        this.fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (hasVideo) {
            // The template takes three arguments: the transition shader, the colour filter for the
            // segment type, and the video or image sampling source. The shader is fixed for the
            // segment that is current when setup runs.
            GLES20.glShaderSource(this.fragmentShader, String.format(this.fragmentShaderTemplate,
                    currentSegment.shader,
                    ShaderSources.filters().get(segments.get(currentIndex).type),
                    ShaderSources.videoSource));
        } else {
            // Same as above, but the third placeholder gets the image sampling source.
            GLES20.glShaderSource(this.fragmentShader, String.format(this.fragmentShaderTemplate,
                    currentSegment.shader,
                    ShaderSources.filters().get(segments.get(currentIndex).type),
                    ShaderSources.imageSource));
        }

        GLES20.glCompileShader(this.fragmentShader);

        // Both shaders are attached before linking, and release() deletes all three objects.
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, this.vertexShader);
        GLES20.glAttachShader(this.program, this.fragmentShader);
        GLES20.glLinkProgram(this.program);
    }

    /**
     * Synchronized with refreshOverlays so the overlays list is not cleared while it is being
     * iterated. Each call clears the overlay and redraws every layer: stickers (export mode only),
     * effects at time ms, then decoration. In preview mode stickers are not drawn here.
     */
    private synchronized void renderOverlay(long ms, boolean writeVideo) {
        if (overlayBitmap == null) return;
        // Because the bitmap is wiped on every call, every layer below has to be drawn again each
        // frame.
        overlayBitmap.eraseColor(Color.argb(0, 0, 0, 0));
        if (overlayBitmap == null) return;
        Canvas canvas = new Canvas(overlayBitmap);
        boolean needUpdate = false;

        if (writeVideo) {
            List<StickerTiming> items = SpriteQueue.getInstance().getItems();
            for (StickerTiming timing : items) {
                int startFrame = (int) (timing.startTime / 1000f * fps);
                int endFrame = (int) (timing.endTime / 1000f * fps);
                if (startFrame <= lastFrame && endFrame >= lastFrame) {
                    if (!timing.shown) {
                        timing.shown = true;
                        float ratio = 1.0f * width / sourceWidth;
                        timing.sticker.setAlpha(255);
                        timing.sticker.getMatrix().postScale(ratio, ratio);
                    }
                    // Set for every visible sticker, not only on changes, because the canvas was
                    // erased above and visible stickers must be drawn again.
                    needUpdate = true;
                } else {
                    if (timing.shown) {
                        timing.shown = false;
                        needUpdate = true;
                    }
                }
            }

            if (needUpdate) {
                // Draw frames
                for (StickerTiming timing : items) {
                    if (timing.shown) {
                        timing.sticker.draw(canvas);
                    }
                }
            }
        }

        // Draw overlays
        for (MotionSticker sticker : overlays) {
            // ms drives each effect's animation, in export time or in playback position.
            sticker.draw(canvas, ms);
        }

        // Draw decorations
        if (decorationBitmap != null) {
            canvas.drawBitmap(decorationBitmap, 0, 0, null);
        }
    }

    /**
     * glVertexAttribPointer reads a direct buffer in native byte order, with 4 bytes per float.
     * The position is rewound so GL reads from the first vertex.
     */
    private void createVertexBuffer() {
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    private void bindPositionAttribute() {
        int positionLocation = GLES20.glGetAttribLocation(this.program, "position");
        // Two floats per vertex. Since draws use 6 vertices (two triangles), vertices must hold at
        // least 12 floats.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }

    /**
     * Only copied to the loader when startPlayback creates it, so later changes reach only a new
     * loader built after stop().
     */
    public void setSource(String backgroundPath, int blurRadius) {
        this.backgroundPath = backgroundPath;
        this.blurRadius = blurRadius;
    }

    public void setListener(SlideshowEngine.PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Returns renderFrame's code: 1 drawn, 0 finished, -1 nothing to draw, -2 export write failed.
     */
    public int drawFrame(boolean writeVideo) {
        return renderFrame(writeVideo);
    }

    public long getPositionMs() {
        return positionMs;
    }

    /**
     * Takes effect only while overlayBitmap is null, that is before the overlay is first built or
     * after releaseBitmaps. It also needs width and height to be set.
     */
    public void setDecoration(int decorationId) {
        this.decorationId = decorationId;
        buildOverlays();
    }

    public void setDrawDecoration(boolean drawDecoration) {
        this.drawDecoration = drawDecoration;
    }

    /**
     * Draws one blended frame into the default framebuffer. It uploads slide 0 into from and slide
     * 1 into to, the luma bitmap when the slide is timed, and the overlay, then binds the video
     * texture. In export mode it uses tight unpack alignment and row lengths of width, then passes
     * the frame to writeVideoFrame, whose result is returned. renderFrame treats 0 as success.
     */
    protected int drawToTexture(boolean video) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(this.program);
        GLES20.glUniform1f(progressLocation, progress);
        if (video) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        }


        // From
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
        if (video) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        // Each upload is guarded by the list size, so a missing slide leaves that texture's
        // previous contents in place.
        if (loadedFrames.size() > 0) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadedFrames.get(0).bitmap.getBitmap(), 0);
        }

        // To
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toTexture[0]);
        if (video) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        if (loadedFrames.size() > 1) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadedFrames.get(1).bitmap.getBitmap(), 0);
        }

        // Mask
        if (currentSegment.timed && loadedFrames.size() > 0) {
            if (loadedFrames.get(0).options != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lumaTexture[0]);
                if (video) {
                    GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
                }
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadedFrames.get(0).options.bitmapHolder.getBitmap(), 0);
            }
        }

        // Overlay
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        if (video) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        if (overlayBitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);
        }

        // Video
        if (hasVideo) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture[0]);
        }

        // Six vertices make the full-screen quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        if (video) {
            GLES20.glPixelStorei(PACK_ROW_LENGTH, width);
        }

        int frameAvailable = 0;
        if (video) {
            frameAvailable = XRender.writeVideoFrame(null);
        }

        if (video) {
            TransitionStrings.finishFrame(width);
        }

        return frameAvailable;
    }

    /**
     * The loader is created once and reused. Calling start() on a Thread that has already started
     * throws IllegalThreadStateException, so stop() must null it before playback starts again.
     */
    public void startPlayback(int index, SlideshowPlayer.ReadyCallback readyCallback) {
        if (renderThread == null) {
            renderThread = new BitmapPreloadThread(context, segments, loadedFrames);
            renderThread.setSize(width, height);
            renderThread.setIndex(index);
            renderThread.setSource(backgroundPath, blurRadius);
            renderThread.setListener(readyCallback);
        }
        renderThread.start();
    }

    /**
     * Needs buildOverlays to have run first so overlays exists. It is synchronized with
     * renderOverlay so a frame in progress never sees a half-filled list.
     */
    public synchronized void refreshOverlays() {
        overlays.clear();
        for (MotionSticker sticker : EffectManager.getInstance().getEffects()) {
            overlays.add(sticker.scaledTo(width, height));
        }
    }

    /**
     * Export path that times slides by frame count. It synchronizes on renderThread, so
     * startPlayback must have created the loader. It returns -1 while finished or while fewer than
     * two slides are loaded, and -2 once writing a frame fails. Only frames that were written
     * advance the slide clock.
     */
    public int renderFrame(boolean writeVideo) {
        synchronized (renderThread) {
            // Render frame
            if (finished || loadedFrames.size() < 2) {
                if (loadedFrames.size() > 0) {
                    // After playback ends, it keeps redrawing the first loaded bitmap alone,
                    // without the transition program's other inputs.
                    if (finished) {
                        // first frame
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
                        if (writeVideo) {
                            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
                        }
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadedFrames.get(0).bitmap.getBitmap(), 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        if (writeVideo) {
                            GLES20.glPixelStorei(PACK_ROW_LENGTH, width);
                        }
                    }
                }
                return -1;
            }

            if (progress >= 1.0f) {
                progress = 1.0f;
            }

            int frameAvailable = drawToTexture(writeVideo);

            if (!writeVideo || frameAvailable == 0) {
                // Only frames drawn count towards the segment's time.
                frameCounter++;
                renderedFrames++;
                // Steps lastFrame in chunks of fps*0.2 frames (6 at 30 fps), so sticker visibility
                // changes at 200 ms granularity.
                if (renderedFrames - lastFrame >= fps * 0.2) {
                    lastFrame = (long) (lastFrame + fps * 0.2);
                }

                // draw frames and stickers
                renderOverlay(renderedFrames * 1000 / fps, true);

                // calculate frame required
                int duration = (int) (segments.get(currentIndex).duration * fps);
                // At 30 fps: transition = 30*1800/1000 = 54, frameOffsetMax = 96 and frameBegin =
                // 30. Progress is 0 before frame 30, ramps to 1 by frame 126 and holds there, and
                // the slide advances at frame 150.
                int transition = (int) (fps * (TRANSITION_OVERLAP_MS + MS_PER_SECOND) / (float) MS_PER_SECOND);
                int frameOffsetMax = duration - transition;
                float frameBegin = fps * MS_PER_SECOND / (float) MS_PER_SECOND;

                // calculate transition progress
                if (progress >= 1.0f) {
                    progress = 1.0f;
                } else {
                    progress = (frameCounter - frameBegin) / frameOffsetMax;
                }

                if (frameCounter < frameBegin) {
                    progress = 0;
                }
                if (frameCounter - frameBegin >= frameOffsetMax) {
                    progress = 1.0f;

                    // go to next page
                    if (frameCounter >= duration) {
                        frameCounter = 0;

                        // Free current bitmap from memory
                        Slide used = loadedFrames.remove(0);
                        used.bitmap.freeBitmap();
                        if (used.options != null && used.options.timed) {
                            if (used.options.bitmapHolder != null) {
                                used.options.bitmapHolder.freeBitmap();
                            }
                        }
                        renderThread.notifyAll(); // Make waiting thread load another frame
                        progress = 0;

                        // Playback has just advanced
                        advanced = true;
                        currentIndex++;
                        // With 4 slides, the transitions run 0→1, 1→2 and 2→3. When the index
                        // reaches 3 (size-1), playback finishes, so the last slide is shown only
                        // as the to-side at progress 1.
                        if (currentIndex < segments.size() - 1) {
                            return 1;
                        } else {
                            onFinished();
                            return 0;
                        }
                    }
                }
                return 1;
            }
            // writing the video frame failed
            finished = true;
        }
    	// Reached only when export writing returned a nonzero value, after finished has been set.
    	return -2;
    }

    /**
     * Renders bitmaps.
     *
     * @return true if a page has just finished
     */
    public boolean drawPlaybackFrame() {
        // Nothing can be drawn before startPlayback has created the loader.
        if (renderThread == null) {
            return false;
        }
        synchronized (renderThread) {

            // Render frame
            if (finished || loadedFrames.size() < 2) {
                if (loadedFrames.size() > 0) {
                    if (finished) {
                        // first frame
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
                        // Preview uses the global flag rather than an export mode to decide
                        // whether to set row lengths.
                        if (!RenderFlags.skipRowLength) {
                            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
                        }
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, loadedFrames.get(0).bitmap.getBitmap(), 0);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                        if (!RenderFlags.skipRowLength) {
                            GLES20.glPixelStorei(PACK_ROW_LENGTH, width);
                        }
                    }
                }
                return false;
            }

            if (progress >= 1.0f) {
                progress = 1.0f;
            }

            drawToTexture(false);

            if (playing) {
                // onReady normally sets startTime. This covers a playing frame that arrives with
                // the clock still unset.
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                int size = segments.size();

                // Current position in ms: the folded-in position plus the elapsed time not yet
                // added into it.
                long updateFromProgress = positionMs + elapsed - pausedElapsed;

                // draw frames and stickers
                renderOverlay(updateFromProgress, false);

                // Adds elapsed time into positionMs at most every 200 ms, so onProgress fires
                // about five times a second. For example, elapsed 650 with pausedElapsed 400 adds
                // 250 and sets pausedElapsed to 650.
                if (elapsed - pausedElapsed >= 200) {
                    positionMs += elapsed - pausedElapsed;
                    if (listener != null) {
                        listener.onProgress(positionMs);
                    }
                    pausedElapsed = elapsed;
                }

                // Default ramp length for a 5 s slide (5000 - 800 - 1000), used only when
                // currentIndex is past the list.
                long duration = 3200;
                if (currentIndex < size) {
                    long durationSeconds = segments.get(currentIndex).duration;
                    duration = (durationSeconds * MS_PER_SECOND - TRANSITION_OVERLAP_MS - MS_PER_SECOND); // = end delay
                }

                // calculate transition progress
                if (progress >= 1.0f) {
                    progress = 1.0f;
                } else {
                    // For a 5 s slide the ramp is 3200 ms, so elapsed 2600 gives (2600-1000)/3200
                    // = 0.5.
                    progress = ((float) (elapsed - MS_PER_SECOND)) / duration; // minus begin delay
                }

                if (elapsed < MS_PER_SECOND) {
                    progress = 0;
                }

                // Once the ramp is over, it tells the listener once about the coming page, unless
                // this is the last slide.
                if (elapsed - MS_PER_SECOND > duration) {
                    if (!nextRequested && listener != null && currentIndex < size - 1) {
                        nextRequested = true;
                        listener.onPageChanged(currentIndex + 1);
                    }
                    progress = 1.0f;
                }

                // go to next page
                if (elapsed > duration + TRANSITION_OVERLAP_MS + MS_PER_SECOND) {
                    nextRequested = false;
                    // Free current bitmap from memory
                    Slide used = loadedFrames.remove(0);
                    used.bitmap.freeBitmap();
                    if (used.options != null && used.options.timed) {
                        if (used.options.bitmapHolder != null) {
                            used.options.bitmapHolder.freeBitmap();
                        }
                    }
                    renderThread.notifyAll(); // Make waiting thread load another frame

                    // Adds the not-yet-reported remainder of the slide into positionMs, then
                    // restarts the clock for the next slide.
                    positionMs += System.currentTimeMillis() - startTime - pausedElapsed;
                    if (listener != null) {
                        listener.onProgress(positionMs);
                    }
                    startTime = System.currentTimeMillis();
                    pausedElapsed = 0;
                    progress = 0;

                    // Playback has just advanced
                    advanced = true;
                    currentIndex++;
                    if (currentIndex < segments.size() - 1) {
                        return true;
                    } else {
                        // Finishing falls through to return false, so callers see no page change
                        // on the last slide.
                        onFinished();
                    }
                }
            } else {
                // While paused, effects are drawn at the frozen position and the progress uniform
                // stays unchanged.
                renderOverlay(positionMs, false);
            }
        }
        return false;
    }

    public void setSourceWidth(int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    /**
     * Starts loading from slide 0 with the built-in ready callback.
     */
    public void start() {
        startPlayback(0);
    }

    public void startPlayback(int index) {
        progress = 0;
        if (renderThread == null) {
            renderThread = new BitmapPreloadThread(context, segments, loadedFrames);
            renderThread.setSize(width, height);
            renderThread.setIndex(index);
            renderThread.setSource(backgroundPath, blurRadius);
            // When the loader reports ready, this resumes at pendingTimeOffset ms into
            // currentIndex. startTime is backdated by the offset, progress is seeded from it, and
            // pausedElapsed is set to the current elapsed time so the offset is not added into
            // positionMs twice. An offset of 1200 on a 5 s slide gives progress 1200/4200 ≈ 0.286.
            renderThread.setListener(new SlideshowPlayer.ReadyCallback() {
                @Override
                public void onReady() {
                    Log.d(TAG, "setOnPrepareBuffer");
                    if (segments.isEmpty()) {
                        // no data loaded not much we can do
                        return;
                    }
                    // Starts from SlideManager's value for the slides before currentIndex, then
                    // adds the offset in ms.
                    positionMs = SlideManager.getInstance().durationBefore(currentIndex);
                    positionMs += pendingTimeOffset;
                    startTime = System.currentTimeMillis() - pendingTimeOffset;
                    progress = (float) pendingTimeOffset /
                            (segments.get(currentIndex).duration * MS_PER_SECOND - TRANSITION_OVERLAP_MS);
                    pendingTimeOffset = 0;
                    pausedElapsed = System.currentTimeMillis() - startTime;
                    playing = true;
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            });
        }
        renderThread.start();
    }

    /**
     * Nulling both fields makes renderOverlay return early and lets buildOverlays create fresh
     * bitmaps.
     */
    void releaseBitmaps () {
        new JniBitmapHolder(overlayBitmap).freeBitmap();
        new JniBitmapHolder(decorationBitmap).freeBitmap();
        overlayBitmap = null;
        decorationBitmap = null;
    }

    public void startWithCallback(SlideshowPlayer.ReadyCallback callback) {
        startPlayback(0, callback);
    }

    /**
     * Needs a current GL context and width and height to be set. The program must be in use before
     * the attribute, uniform and sampler calls, which is why glUseProgram comes before them.
     */
    protected void setup() {
        buildOverlays();

        createVertexBuffer();

        createProgram();

        GLES20.glUseProgram(this.program);

        bindPositionAttribute();
        setUniforms();
        createTextures();

        nextRequested = false;
    }

    /**
     * Always deletes the shaders and the program. Textures and overlay bitmaps are freed only when
     * isFinished is true; otherwise texturesCreated stays true and the next setup reuses the same
     * texture names. The luma texture is deleted only if the current slide is timed.
     */
    public void release(boolean isFinished) {

        if (isFinished) {
            GLES20.glDeleteTextures(1, fromTexture, 0);
            GLES20.glDeleteTextures(1, toTexture, 0);
            if (currentSegment != null && currentSegment.timed) {
                GLES20.glDeleteTextures(1, lumaTexture, 0);
            }
            GLES20.glDeleteTextures(1, frameTexture, 0);
            if (hasVideo) {
                GLES20.glDeleteTextures(1, videoTexture, 0);
            }
            texturesCreated = false;

            releaseBitmaps();
        }

        GLES20.glDeleteShader(this.vertexShader);
        this.vertexShader = 0;

        GLES20.glDeleteShader(this.fragmentShader);
        this.fragmentShader = 0;

        GLES20.glDeleteProgram(this.program);
        this.program = 0;

        this.vertexBuffer = null;
    }

    /**
     * Under RenderLock.lock, this detaches the listener so no late onReady starts playback, asks
     * the loader to stop, and polls every 100 ms until it dies. It then frees any slides still
     * loaded and drops the loader so the next startPlayback builds a new one.
     */
    public void stop() {
        synchronized (RenderLock.lock) {
            if (renderThread != null && renderThread.isAlive()) {
                renderThread.setListener(null);
                renderThread.cancel();
                renderThread.interrupt();
                try {
                    // wait releases RenderLock.lock. The loader notifies once it has freed its
                    // frames; a loader that was already finishing ends without notifying.
                    while (renderThread.isAlive()) {
                        RenderLock.lock.wait(100);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, but the loaded frames below are still
                    // freed.
                    e.printStackTrace();
                }
            }
            // clear loaded frames (none are left when the loader freed them)
            for (Slide frame : loadedFrames) {
                frame.bitmap.freeBitmap();
                if (frame.options != null && frame.options.timed) {
                    frame.options.bitmapHolder.freeBitmap();
                }
            }
            loadedFrames.clear();

            renderThread = null;
        }
    }
}
