/*
 * Plays a slideshow of shader transitions with OpenGL ES. A BitmapPreloadThread fills a shared
 * vector of slides. Each renderFrame call uploads the first two loaded slides as the from and to
 * textures, an optional luma mask and a transparent base bitmap, then draws them with a fragment
 * shader built from the first slide's transition and filter. A wall-clock timer moves the progress
 * uniform from 0 to 1 within each slide and advances the slide index until the run ends. The usual
 * order is construct, then play or startLoading, then renderFrame each frame; pause and resume
 * shift the clock, and release stops the loader and frees the GL objects.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import com.mivitro.core.bmp.JniBitmapHolder;
import com.mivitro.jninative.XRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Vector;

import media.RenderFlags;
import app.media.Renderer;
import media.ShaderSources;
import app.media.TransitionStrings;

public class PlaybackEngine {

    private static final String TAG = PlaybackEngine.class.getSimpleName();

    /**
     * Single-element arrays because glGenTextures writes names into an int array; drawFrame uses
     * units 0 to 3 for from, to, luma and the base frame.
     */
    private final int[] lumaTexture = new int[1];
    protected final int[] toTexture = new int[1];
    protected final int[] fromTexture = new int[1];
    protected final int[] frameTexture = new int[1];


    /**
     * The slide list given at construction; its durations drive the timing and its first entry
     * picks the shader's filter.
     */
    protected List<Slide> frameList;

    protected Context context;
    protected float[] vertexCoords;

    protected boolean playing = false;

    /**
     * Filled by the loader thread; drawFrame uploads entry 0 as the outgoing image and entry 1 as
     * the incoming one.
     */
    private Vector<Slide> frames;

    /**
     * Options of the first slide, which supply the transition shader and decide whether a luma
     * mask texture is used.
     */
    private PageInfo transitionOptions;

    private int width, height;
    private int fragmentShader;
    private int vertexShader;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    private int program;
    private int progressLocation;

    /**
     * Fully transparent bitmap of the output size, uploaded to unit 3 on every drawFrame.
     */
    private Bitmap baseBitmap;

    private BitmapPreloadThread frameLoader;
    /**
     * startTime is the wall-clock start of the current slide; pauseTime lets resume shift it
     * forward past the pause.
     */
    private long startTime = 0, pauseTime;
    private boolean ended = false;
    private int currentIndex = 0;
    private long lastTime = 0;
    private float progress;
    private SlideshowEngine.PlaybackListener listener;


    private FloatBuffer vertexBuffer;

    /**
     * Time at the start of each slide during which progress stays 0.
     */
    private static final int HOLD_MS = 1000;

    /**
     * Time after the transition during which progress stays 1 before the next slide starts.
     */
    private static final int FADE_MS = 800;


    private static final int RGBA_FORMAT = GLES20.GL_RGBA;

    private static final int UNPACK_ROW_LENGTH = GLES30.GL_UNPACK_ROW_LENGTH;

    private static final int PACK_ROW_LENGTH = GLES30.GL_PACK_ROW_LENGTH;

    private static final int SHADER_LIMIT = 5000;

    private String backgroundPath = null;

    /**
     * Passed with backgroundPath to the loader when the loader is created.
     */
    private int blurRadius = 25;

    public boolean isPlaying() {
        return playing;
    }

    /**
     * slides must be non-empty with non-null options on the first slide. Runs GL calls, so the GL
     * context must be current on this thread.
     */
    public PlaybackEngine(Context context, List<Slide> slides, int w, int h) {
        this.context = context;
        this.progress = 0;

        vertexCoords = TransitionStrings.createVertexCoords();
        // The native call returns the vertex source at index 0 and the fragment template at index
        // 1.
        String[] shader = XRender.getStringShader();
        vertexShaderSource = shader[0];
        fragmentShaderSource = shader[1];

        frames = new Vector<>();
        frameList = slides;

        transitionOptions = slides.get(currentIndex).options;
        this.width = w;
        this.height = h;

        // initBitmaps needs width, height and transitionOptions, so it runs after they are set.
        initBitmaps();
    }

    public void startLoading(int startIndex) {
        progress = 0;
        // The loader is built only when none exists. Its ready callback sets startTime and
        // playing, so the clock starts when the loader signals readiness, not here.
        if (frameLoader == null) {
            frameLoader = new BitmapPreloadThread(context, frameList, frames);
            frameLoader.setSize(width, height);
            frameLoader.setIndex(startIndex);
            frameLoader.setSource(backgroundPath, blurRadius);
            frameLoader.setListener(new SlideshowPlayer.ReadyCallback() {
                @Override
                public void onReady() {
                    Log.d(TAG, "setOnPrepareBuffer");
                    startTime = System.currentTimeMillis();
                    playing = true;
                    if (listener != null)
                        listener.onReady();

                }
            });
        }

        frameLoader.start();
    }

    public void restart() {
        playing = false;
        // With no frames loaded, any running loader is stopped before the GL objects are rebuilt.
        if (frames.isEmpty())
            stopLoading();
        releaseProgram();
        ended = false;
        currentIndex = 0;
        transitionOptions = frameList.get(currentIndex).options;
        initBitmaps();

        // With no frames, play starts a fresh loader from slide 0, and its ready callback sets
        // playing.
        if (frames.isEmpty()) {
            play();
            return;
        }
        frames.get(currentIndex).options = transitionOptions;
        PageInfo options = frames.get(currentIndex).options;
        // The old luma holder is recycled before a new one replaces it.
        if (options.bitmapHolder != null) {
            options.bitmapHolder.recycle();
        }
        if (options.timed) {
            // For timed transitions the mask resource is decoded and scaled to the output size,
            // matching the luma texture that createTextures allocates.
            options.bitmapHolder = new JniBitmapHolder(BitmapFactory.decodeResource(context.getResources(), options.maskResId));

            options.bitmapHolder.resize(width, height, JniBitmapHolder.ScaleMethod.BilinearInterpolation);

        }


        progress = 0;

        // Restarting the clock makes renderFrame begin the HOLD_MS wait again.
        startTime = System.currentTimeMillis();
        playing = true;
        if (listener != null)
            listener.onReady();
    }

    /**
     * Handles and texture names are zeroed, so a repeated call deletes 0, which GL ignores.
     */
    public void releaseProgram() {
        GLES20.glDeleteShader(vertexShader);
        vertexShader = 0;
        GLES20.glDeleteShader(fragmentShader);
        fragmentShader = 0;
        GLES20.glDeleteProgram(program);
        program = 0;
        // initBitmaps makes new textures, so the old ones go with the program.
        GLES20.glDeleteTextures(1, fromTexture, 0);
        GLES20.glDeleteTextures(1, toTexture, 0);
        GLES20.glDeleteTextures(1, lumaTexture, 0);
        GLES20.glDeleteTextures(1, frameTexture, 0);
        fromTexture[0] = toTexture[0] = lumaTexture[0] = frameTexture[0] = 0;
        vertexBuffer = null;
        // baseBitmap is wrapped only so it can be recycled; initBitmaps allocates a new one.
        new JniBitmapHolder(baseBitmap).recycle();
    }

    protected void drawFrame() {
        // Draws to the default framebuffer, which is the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(progressLocation, progress);
        // Unless RenderFlags.skipRowLength is set, alignment 1 and a row length of width describe
        // tightly packed rows of the output width.
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        // Textures are re-uploaded from the bitmaps on every call; a missing frame leaves that
        // texture with its previous contents.
        if(frames.size() > 0){
            if(frames.get(0).bitmap.getBitmap() != null){
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frames.get(0).bitmap.getBitmap(), 0);
            }
        }


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toTexture[0]);
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        if(frames.size() > 1){
            if(frames.get(1).bitmap.getBitmap() != null){
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frames.get(1).bitmap.getBitmap(), 0);
            }
        }


        // The mask comes from the outgoing slide's options.bitmapHolder and is uploaded only for
        // timed transitions.
        if (transitionOptions.timed) {
            if (frames.size() > 0 && frames.get(0).options != null) {
                if(frames.get(0).bitmap.getBitmap() != null){
                    // bind luma texture
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lumaTexture[0]);
                    if (!RenderFlags.skipRowLength) {
                        GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
                    }
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frames.get(0).options.bitmapHolder.getBitmap(), 0);
                }

            }
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, baseBitmap, 0);

        // Six vertices form two triangles over the quad in vertexBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(PACK_ROW_LENGTH, width);
            TransitionStrings.resetPixelStore(width);
        }
    }


    public void play() {
        startLoading(0);
    }

    public boolean isEnded() {
        return ended;
    }

    public void setListener(SlideshowEngine.PlaybackListener listener) {
        this.listener = listener;
    }

    public void pause() {
        if (playing)
            pauseTime = System.currentTimeMillis();
        playing = false;
    }

    public void release() {
        stopLoading();
        releaseProgram();
    }

    public boolean renderFrame() {
        boolean b;
        // Synchronizes on the loader object, which must exist, so play or startLoading has to run
        // before the first call.
        synchronized (frameLoader) {
            // There is nothing to transition until two frames are loaded. The method then returns
            // false, and it draws frame 0 only once the run has ended.
            if (ended || frames.size() < 2) {
                b = false;
                if (frames.size() > 0) {
                    if (ended) {
                        // after the last slide, keep showing the first loaded frame
                        if (frames.get(0).bitmap.getBitmap() != null) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
                            if (!RenderFlags.skipRowLength) {
                                GLES20.glPixelStorei(UNPACK_ROW_LENGTH, width);
                            }
                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frames.get(0).bitmap.getBitmap(), 0);
                            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                            if (!RenderFlags.skipRowLength) {
                                GLES20.glPixelStorei(PACK_ROW_LENGTH, width);
                            }
                        }
                    }
                }
                return b;
            }
            if (progress >= 1)
                progress = 1;
            drawFrame();
            // While paused the frame is still drawn at the frozen progress, but the clock does not
            // advance.
            if (!playing) {
                b = false;
            } else {
                if (startTime == 0)
                    startTime = System.currentTimeMillis();
                long t = System.currentTimeMillis() - startTime;

                // progress stays 0 for HOLD_MS, runs to 1 over the transition, then holds for FADE_MS
                final int len = frameList.size();
                // Fallback transition time used when currentIndex is out of range.
                long duration = 3200;
                if (currentIndex<len) {
                    // Example: a 5 s slide gives 5000 - 800 - 1000 = 3200 ms of transition.
                    duration = (frameList.get(currentIndex).duration*1000L) - FADE_MS - HOLD_MS;
                }
                if (progress >= 1) {
                    progress = 1;
                } else {
                    // Example: with 3200 ms and t = 2600, progress = 1600 / 3200 = 0.5. Once
                    // progress reaches 1 it stays there until it is reset to 0.
                    progress = (t - HOLD_MS) / (float) duration;
                }
                if (t < HOLD_MS) {
                    progress = 0;
                }
                if (t - HOLD_MS > duration) {
                    progress = 1;
                    // After HOLD_MS + duration + FADE_MS, which is 5000 ms for a 5 s slide, the
                    // next slide starts with a fresh clock.
                    if (t > (duration + FADE_MS + HOLD_MS)) {
                        startTime = System.currentTimeMillis();
                        progress = 0;
                        currentIndex++;
                        // With n slides there are n - 1 transitions. For 3 slides, moving from 0
                        // to 1 returns true, and moving from 1 to 2 ends the run.
                        if (currentIndex >= frameList.size() - 1) {
                            resetState();
                            return false;
                        }
                        // true is returned only on the call that moves on to a slide that is not
                        // the last.
                        return true;

                    }
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Marks the run ended so renderFrame keeps drawing frame 0; the listener is notified through
     * onFinished.
     */
    private void resetState() {


        currentIndex = 0;

        progress = 0;
        playing = false;
        ended = true;
        lastTime = 0;
        if (listener != null)
            listener.onFinished();
    }

    public void stopLoading() {
        // Renderer.lock must be held for the wait below, which releases it and wakes at least
        // every 100 ms to recheck isAlive.
        synchronized (Renderer.lock) {
            if (frameLoader != null && frameLoader.isAlive()) {
                frameLoader.setListener(null);
                frameLoader.cancel();
                frameLoader.interrupt();
                try {
                    // The loader notifies once it has freed its frames; a loader that was already
                    // finishing ends without notifying.
                    while (frameLoader.isAlive()) {
                        Renderer.lock.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // Every frame bitmap, and the mask holder of each timed frame, is recycled whether or
            // not a loader was running. Nulling frameLoader makes startLoading build a new one.
            for (Slide frame : frames) {
                frame.bitmap.recycle();
                if (frame.options != null && frame.options.timed) {
                    frame.options.bitmapHolder.recycle();
                }
            }
            frames.clear();

            frameLoader = null;
        }
    }

    public void setBackground(String backgroundPath, int blurRadius) {


        this.backgroundPath = backgroundPath;

        this.blurRadius = blurRadius;
    }

    /**
     * Only records the size. Textures, baseBitmap and the ratio uniforms keep the old size until
     * initBitmaps runs again, as it does in restart.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        progress = 0;
    }

    /**
     * The program must be created and in use before bindAttributes, setUniforms and
     * createTextures, because glUniform calls apply to the current program.
     */
    protected void initBitmaps() {

        baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        baseBitmap.eraseColor(Color.argb(0, 0, 0, 0));


        uploadVertices();
        createProgram();
        GLES20.glUseProgram(program);
        bindAttributes();
        setUniforms();
        createTextures();
    }


    private void uploadVertices() {
        // Four bytes per float in a direct buffer with native byte order, because
        // glVertexAttribPointer reads the buffer from native memory.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);
    }

    private void bindAttributes() {
        int positionLocation = GLES20.glGetAttribLocation(program, "position");
        // Two floats per vertex; drawFrame draws 6 vertices, so vertexCoords needs at least 12
        // values.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }

    private void setUniforms() {
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
        GLES20.glUniform1f(progressLocation, 0f);
        // All three aspect uniforms get width / height; for example, 1280 x 720 gives about 1.78.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ratio"), width * 1f / height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "_fromR"), width * 1f / height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "_toR"), width * 1f / height);
    }

    private void createProgram() {
        vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader, vertexShaderSource);
        GLES20.glCompileShader(vertexShader);
        fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        // The template takes three %s values in order: the transition shader, the filter chosen by
        // the first slide's type, and the shared image source.
        String shader = String.format(fragmentShaderSource, transitionOptions.shader, ShaderSources.filters().get(frameList.get(0).type), ShaderSources.imageSource);
        GLES20.glShaderSource(fragmentShader,shader);



        GLES20.glCompileShader(fragmentShader);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
    }

    private void createTextures() {

        // Each texture is allocated empty at the output size, and its sampler is set to the unit
        // drawFrame uploads into: from 0, to 1, luma 2, frameX 3.
        GLES20.glGenTextures(1, fromTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fromTexture[0]);
        TransitionStrings.checkGlError();

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, RGBA_FORMAT, width, height, 0, RGBA_FORMAT, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "from"), 0);

        GLES20.glGenTextures(1, toTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toTexture[0]);
        TransitionStrings.checkGlError();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, RGBA_FORMAT, width, height, 0, RGBA_FORMAT, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "to"), 1);

        // The luma texture is created only for timed transitions, matching the check in drawFrame.
        if (transitionOptions.timed) {
            GLES20.glGenTextures(1, lumaTexture, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lumaTexture[0]);
            TransitionStrings.checkGlError();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, RGBA_FORMAT, width, height, 0, RGBA_FORMAT, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "luma"), 2);
        }
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        TransitionStrings.checkGlError();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, RGBA_FORMAT, width, height, 0, RGBA_FORMAT, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "frameX"), 3);
    }

    public void resume() {
        // Example: if playback is paused 2000 ms into a slide and resumed 500 ms later, startTime
        // moves forward 500 ms and t continues near 2000. No shift is made while already playing.
        if(!playing){
            startTime += System.currentTimeMillis() - pauseTime;
        }
        playing = true;
    }

    /**
     * Sets the flag directly without touching the clock, unlike pause and resume.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
