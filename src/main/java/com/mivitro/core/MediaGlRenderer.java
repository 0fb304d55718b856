/*
 * Renders a SlideshowEngine on a GLSurfaceView's GL thread. When a video path is set, it also
 * plays that video muted and looping through ExoPlayer into a SurfaceTexture that is bound to the
 * engine's video texture. Callers on other threads request seeks only by setting fields.
 * onDrawFrame applies those requests on the GL thread before it draws. The engine is created in
 * onSurfaceCreated using the current hasSource, size, background and listener, so those should be
 * set first. Most public methods dereference engine and so need the surface to exist already.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.media.MediaDataSourceFactory;
import app.media.UserAgentUtil;

public class MediaGlRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = MediaGlRenderer.class.getSimpleName();
    /**
     * seekPending and seekPosition hold a page jump requested by seekToSlide. The next onDrawFrame
     * consumes them.
     */
    private boolean seekPending = false;
    private int seekPosition = 0;
    private String backgroundPath;
    private int blurRadius = 25;
    private SimpleExoPlayer exoPlayer = null;
    private Context context;
    private String dataSourcePath;
    private int viewWidth, viewHeight;
    private SurfaceTexture surfaceTexture;
    /**
     * This is set from the SurfaceTexture callback and cleared on the GL thread right after
     * updateTexImage, so each new video frame is latched once.
     */
    private boolean frameAvailable = false;
    /**
     * While this is true, onDrawFrame keeps drawing but does not latch new video frames.
     */
    private boolean seekInProgress = false;
    /**
     * True whenever the last path given was non-empty. Every ExoPlayer call in this class is
     * guarded by it, apart from the texture swap in setVideoPath.
     */
    private boolean hasSource = false;

    private SlideshowEngine engine;
    private SlideshowEngine.PlaybackListener listener;
    /**
     * A value of -1 means no time seek is waiting. Any value of 0 or more is handed to the engine
     * on the next frame.
     */
    private long pendingSeekMs = -1;

    public MediaGlRenderer(Context ctx, int width, int height) {
        this.context = ctx;
        this.viewWidth = width;
        this.viewHeight = height;

    }

    /**
     * Creates the player only once and reuses it afterwards, then re-prepares it on each call.
     * Repeat mode 1 is REPEAT_MODE_ONE, and the source is also wrapped in a LoopingMediaSource.
     * Volume 0 mutes the video and speed stays at 1x. Exceptions are only logged, so if creation
     * fails exoPlayer can stay null.
     */
    private void initExoPlayer() {
        try {
            if (exoPlayer == null) {
                exoPlayer = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(
                        context,
                        new com.google.android.exoplayer2.DefaultRenderersFactory(context),
                        new DefaultTrackSelector(),
                        new com.google.android.exoplayer2.DefaultLoadControl()
                );
            }


            exoPlayer.setRepeatMode(1);

            exoPlayer.setVolume(0);
            exoPlayer.setPlaybackParameters(new PlaybackParameters(1));

            exoPlayer.prepare(new LoopingMediaSource(new ExtractorMediaSource.Factory(new MediaDataSourceFactory(context,
                    UserAgentUtil.getUserAgent(context, "Slideshow"))).createMediaSource(Uri.fromFile(new File(dataSourcePath)))));


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Expects exoPlayer to be non-null. Setting it back to null lets the next initExoPlayer build
     * a fresh instance.
     */
    private void releaseExoPlayer(){

        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
    }

    /**
     * The engine is built only once. Its listener and background are taken at that moment, so a
     * listener set after the first surface creation never reaches it. setBackground, by contrast,
     * forwards its values later.
     */
    private void initEngine(){
        if (engine==null) {
            engine = new SlideshowEngine(context, viewWidth, viewHeight, hasSource);
            engine.setSource(backgroundPath, blurRadius);
            engine.setListener(listener);

        }
        engine.start();
    }


    /**
     * Works out a fit-to-view scale and logs it as a shader line, but it always returns 0.0f. For
     * example, a 1920x1080 video (aspect 1.78) in a 1080x1920 view (aspect 0.5625) takes the first
     * branch, giving scaleY = 0.5625 / 1.78 ≈ 0.32 and scaleX = 1.
     */
    public static float computeScaleFactor(int videoWidth, int videoHeight,
                                           int viewWidth, int viewHeight) {
        float videoAspect = (float) videoWidth / videoHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (videoAspect > viewAspect) {
            scaleY = viewAspect / videoAspect;
        } else {
            scaleX = videoAspect / viewAspect;
        }
        String shaderSnippet = String.format("lowp vec4 ScaleFact = vec4(%.2f, %.2f, 0.0, 1.0);", scaleX, scaleY);
        Log.d(TAG, shaderSnippet);
        return 0.0f;
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public long getPosition() {
        return engine.getPositionMs();
    }

    /**
     * The page change is deferred to the GL thread through seekPending. The player jumps to the
     * summed duration of the pages before position, as SlideManager reports it.
     */
    public void seekToSlide(int position) {

        if (listener != null) {
            listener.onPageStart();
        }

        // The engine's page jump waits for the GL thread, but the video seeks at once, from the
        // caller's thread.
        seekPending = true;
        seekPosition = position;
        if (hasSource) {
            exoPlayer.seekTo(SlideManager.getInstance().durationBefore(position));
            seekInProgress = false;
        }

    }

    public void restart() {
        engine.restart();
    }

    public void pauseExoPlayer() {
        if (hasSource)
            exoPlayer.setPlayWhenReady(false);
    }

    public void setDataSourcePath(String path) {
        dataSourcePath = path;

        if (TextUtils.isEmpty(dataSourcePath)) {
            hasSource = false;
            return;
        } else {
            hasSource = true;
            initExoPlayer();
        }
    }

    /**
     * The video is paused both before and after the engine pauses.
     */
    public void pause() {

        if (hasSource)
            exoPlayer.setPlayWhenReady(false);
        engine.pause();
        if (hasSource)
            exoPlayer.setPlayWhenReady(false);
    }

    /**
     * The values are kept so that an engine created later by initEngine picks them up.
     */
    public void setBackground(String backgroundPath, int blurRadius) {
        this.backgroundPath = backgroundPath;
        this.blurRadius = blurRadius;
        if (engine != null) {
            engine.setSource(backgroundPath, blurRadius);

        }
    }

    public void start() {
        engine.setPlaying(true);

        if (hasSource) {
            try {
                exoPlayer.setPlayWhenReady(true);
            } catch (Exception e) {
                Log.e(TAG, "media player prepare failed");
            }
        }
    }

    /**
     * Afterwards hasSource is false and the engine's resources are released. Starting again needs
     * a new path and a new engine.
     */
    public void stopAll() {

        if (hasSource) {
            releaseExoPlayer();
            hasSource = false;
        }
        engine.stop();

        engine.releaseAll();
    }

    public boolean isSlideshowActive() {
        return !engine.isEnded();
    }


    /**
     * The video position wraps modulo SlideManager's totalDurationExceptLast. With a total of
     * 10000 ms, a seek to 12500 ms plays video from 2500 ms. A total of 0 makes the long modulo
     * throw ArithmeticException.
     */
    public void seekTo(long pos) {
        if (listener != null) {
            listener.onPageStart();
        }
        pendingSeekMs = pos;
        if (hasSource) {
            exoPlayer.seekTo(pos % SlideManager.getInstance().totalDurationExceptLast());
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Frames drawn before onSurfaceCreated has built the engine do nothing.
        if (engine == null) return;

        // for seek
        if (pendingSeekMs >= 0) {
            // A time seek is applied before a page seek when both are waiting.
            engine.seekTo(pendingSeekMs);
            pendingSeekMs = -1;
        }
        if (seekPending) {
            engine.goToPage(seekPosition);
            seekPending = false;
            // A frame that applies a page jump draws nothing. Drawing resumes on the next frame.
            return;
        }

        // Without video, or before the texture exists, only the slideshow is drawn. When
        // drawPlaybackFrame returns true, the current page is started again.
        if (!hasSource || surfaceTexture == null) {
            if (engine.drawPlaybackFrame()) {
                engine.startCurrentPage();
            }
            return;
        }


        // Locks on this renderer while the video frame is latched and the engine draws.
        synchronized (this) {
            try {
                if (!engine.isEnded()) {

                    if (frameAvailable && !seekInProgress) {
                        // updateTexImage has to run on the GL thread that owns the texture's
                        // context, which is why it happens here rather than in onFrameAvailable.
                        surfaceTexture.updateTexImage();
                        frameAvailable = false;
                    }
                }
                if (engine.drawPlaybackFrame()) {
                    engine.startCurrentPage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e(TAG, "onSurfaceChanged : " + width + ", height = " + height);
        GLES20.glViewport(0, 0, width, height);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eGLConfig) {
        Log.e(TAG, "onSurfaceCreated");
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        initEngine();
        if (hasSource) {
            // The texture can only be wrapped after initEngine has created engine.videoTexture.
            // The player's surface is set on the main looper rather than on the GL thread.
            surfaceTexture = new SurfaceTexture(engine.videoTexture[0]);
            surfaceTexture.setOnFrameAvailableListener(this);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    exoPlayer.setVideoSurface(new Surface(surfaceTexture));
                }
            });
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Also pushes the new size to the engine, which must already exist.
        engine.setSize(width, height);
    }

    public int getSlideCount() {
        // Counts the engine's segments.
        return engine.segments.size();
    }

    public void togglePlay() {
        // An ended show restarts at page 0, and any other show resumes. In both cases the video is
        // set to play.
        if (engine.isEnded()) {
            seekToSlide(0);
        }else {
            engine.resume();
        }


        if (hasSource)
            exoPlayer.setPlayWhenReady(true);

    }

    /**
     * Swaps the video at runtime. An empty path releases the texture and the player, so both must
     * already exist. A new path first tears down any existing player and texture, then builds a
     * fresh texture on engine.videoTexture[0] and attaches the player to it directly on the
     * caller's thread.
     */
    public void setVideoPath(String path) {
        dataSourcePath = path;

        if (TextUtils.isEmpty(dataSourcePath)) {
            hasSource = false;
            engine.hasVideo = false;
            surfaceTexture.release();
            surfaceTexture = null;
            releaseExoPlayer();
            return;
        } else {
            hasSource = true;

            if (exoPlayer != null) {
                surfaceTexture.release();
                surfaceTexture = null;
                releaseExoPlayer();
            }
            initExoPlayer();
            engine.hasVideo = true;

            if (surfaceTexture == null) {
                surfaceTexture = new SurfaceTexture(engine.videoTexture[0]);
                surfaceTexture.setOnFrameAvailableListener(this);
            }


            exoPlayer.setVideoSurface(new Surface(surfaceTexture));
        }
    }

    public void setListener(SlideshowEngine.PlaybackListener listener) {
        this.listener = listener;
    }
}
