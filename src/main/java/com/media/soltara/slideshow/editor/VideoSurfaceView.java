/*
 * Wraps GLSurfaceView with a GLES 2 context and an inner renderer built on VideoGlRenderer, and
 * forwards the view's calls to it. Seek, resume, pause, release and volume are posted to the GL
 * thread with queueEvent. Setters and getters call the renderer directly on the caller's thread.
 * The frame source chosen in setVideoSource is handed to the renderer when the surface is created
 * and again on every drawn frame.
 */
package com.media.soltara.slideshow.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.mivitro.core.SpriteAnimation;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import render.DefaultFrameSource;
import render.FrameSource;

/**
 * Each view keeps its own frameSource and instance, which only its own renderer reads.
 */
@SuppressLint("ViewConstructor")
public class VideoSurfaceView extends GLSurfaceView {

    private static final String TAG = "VideoSurfaceView";
    // Written on the UI thread and read on the GL thread.
    private volatile FrameSource frameSource;
    /**
     * Set to this in both constructors and passed to the renderer together with the frame source.
     */
    private VideoSurfaceView instance;

    private Context context;
    private VideoRenderer renderer;
    private OnVideoStateListener stateListener;

    public interface ReleaseCallback {
        void onReleaseComplete();
    }

    /**
     * setEGLContextClientVersion must come before setRenderer, because GLSurfaceView rejects it
     * once the renderer thread has started.
     */
    public VideoSurfaceView(Context context) {
        super(context);
        this.context = context;
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer(this.context);
        setRenderer(renderer);
        instance = this;
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer(this.context);
        setRenderer(renderer);
        instance = this;
    }

    /**
     * A null source falls back to DefaultFrameSource. The listener handed on is whatever was set
     * before this call, so setOnVideoStateListener must run first to reach the renderer.
     */
    public void setVideoSource(String path, FrameSource frameSrc) {
        if (frameSrc == null) {
            frameSource = new DefaultFrameSource();
        } else {
            frameSource = frameSrc;
        }
        renderer.prepare(path);
        renderer.setPlaybackListener(stateListener);
    }

    public interface OnVideoStateListener {
        void onPlayStarted();

        void onPlayStopped();

        void onPlayError();

        void onPlayCompleted();
    }

    public void setOnVideoStateListener(OnVideoStateListener listener) {
        stateListener = listener;
    }

    /**
     * Only calls refreshEffects on the renderer, on the caller's thread.
     */
    public void play() {
        renderer.refreshEffects();
    }

    /**
     * The value is passed to renderer.seekTo on the GL thread.
     */
    public void queueEffect(int value) {
        queueEvent(() -> applyEffect(value));
    }

    public long getCurrentPosition() {
        return renderer.getCurrentPosition();
    }

    public long getDuration() {
        return renderer.getDuration();
    }

    public void setVideoResolution(int[] resolution) {
        renderer.setRotationInfo(resolution);
    }

    public int getPreviewWidth() {
        // Before the GL surface exists the view's own width is the width stickers are placed in.
        return renderer.getBaseWidth() > 0 ? renderer.getBaseWidth() : getWidth();
    }

    @Override
    public void onResume() {
        // The resume is queued before super.onResume, and queued events run once the GL thread is
        // running.
        queueEvent(() -> resumeRendering());
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only queues renderer.pause on the GL thread.
        queueEvent(() -> pauseRendering());
    }

    public boolean isPlaying() {
        return renderer.isPlaying();
    }

    /**
     * The callback runs on the GL thread right after the renderer releases, and a null callback is
     * allowed.
     */
    public void release(ReleaseCallback callback) {
        queueEvent(() -> releaseRenderer(callback));
    }

    public void setVolume(float volume) {
        queueEvent(() -> applyVolume(volume));
    }

    public void setEffect(String[] colorValues) {
        renderer.setColorValues(colorValues);
    }

    public void setEffect(int blurIndex) {
        renderer.setBlurIndex(blurIndex);
    }

    public void setShaderFilter(String shaderFilterSource) {
        renderer.setFilterSource(shaderFilterSource);
    }

    public SpriteAnimation getLayerInfo(int position) {
        return renderer.getOverlay(position);
    }

    public void clearRenderer() {
        renderer.refreshOverlays();
    }

    /**
     * The private helpers below run only from queued events, so they execute on the GL thread.
     */
    private void applyEffect(int value) {
        renderer.seekTo(value);
    }
    
    private void resumeRendering() {
        renderer.resume();
    }

    private void pauseRendering() {
        renderer.pause();
    }

    private void releaseRenderer(ReleaseCallback callback) {
        renderer.release();
        if (callback != null) {
            callback.onReleaseComplete();
        }
    }

    private void applyVolume(float volume) {
        renderer.setVolume(volume);
    }

    //Video Renderer
    private class VideoRenderer extends VideoGlRenderer implements Renderer {

        public VideoRenderer(Context context) {
            super(context);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Reads the view's source and view at the moment the surface is created, which may
            // happen again after the EGL context is lost.
            super.init(frameSource, instance);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            super.setSize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // frameSource is volatile, so each frame draws with the source most recently set from
            // the UI thread.
            super.draw(frameSource, instance);
        }

        /**
         * Exposes the inherited baseWidth. getPreviewWidth treats zero or less as not yet known.
         */
        public int getBaseWidth() {
            return baseWidth;
        }
    }
}
