/*
 * Holds the slide list, size, background and listener until onSurfaceCreated builds the
 * PlaybackEngine from them, then drives the engine from onDrawFrame. requestAdvance and
 * onDrawFrame share pendingAdvance: a request only raises the flag, and the next frame runs a
 * restart in place of renderFrame.
 */
package com.mivitro.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer whose GL callbacks create and drive a PlaybackEngine. Only onSurfaceCreated creates the
 * engine; before that togglePlay, pause, release and isEnded do nothing, and the other
 * public methods except setListener, setBackground and requestAdvance need it created.
 */
public class SlideshowRenderer implements GLSurfaceView.Renderer {

    private final static String logTag =  SlideshowRenderer.class.getSimpleName();

    private Context context;

    private List<Slide> items;

    private int width, height;

    private PlaybackEngine player;

    /**
     * These values reach the engine only when ensurePlayer creates it, so calling setBackground
     * afterwards does not change an existing engine.
     */
    private String backgroundPath = null;
    private int blurRadius = 25;

    private boolean pendingAdvance = false;

    /**
     * Like the background, the listener is handed to the engine only when the engine is created.
     */
    private SlideshowEngine.PlaybackListener listener;

    public SlideshowRenderer(Context context, List<Slide> items, int width, int height) {
        this.context = context;
        this.items = items;
        this.width = width;
        this.height = height;
    }

    public void setListener(SlideshowEngine.PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * An ended engine is advanced through the pending restart; otherwise playback resumes.
     */
    public void togglePlay() {
        if (player == null) return;
        if (player.isEnded()) {
            requestAdvance();
        } else {
            player.resume();
        }
    }

    /**
     * Creates the engine only once, but calls play on every call.
     */
    public void ensurePlayer() {
        if (player == null) {
            player = new PlaybackEngine(context, items, width, height);
            player.setBackground(backgroundPath, blurRadius);
            player.setListener(listener);
        }

        player.play();
    }

    public void startPlaying() {
        player.setPlaying(true);
    }

    /**
     * The engine must already exist, because player is used here without a null check.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        player.resize(width, height);
    }

    public void pause() {
        if (player == null) return;
        player.pause();
    }

    public void setBackground(String backgroundPath, int blurRadius) {
        this.backgroundPath = backgroundPath;
        this.blurRadius = blurRadius;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release() {
        if (player == null) return;
        player.release();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (player == null) return;

        // On a requested advance, this frame calls restart instead of renderFrame; the flag is
        // cleared after restart returns.
        if (pendingAdvance) {
            player.restart();
            pendingAdvance = false;
        }
        else player.renderFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.e(logTag, "onSurfaceChanged");

        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.e(logTag, "onSurfaceCreated");

        GLES20.glClearColor(0, 0, 0, 1);

        ensurePlayer();
    }

    /**
     * The listener hears onPageStart at once, before the restart runs on the next frame.
     */
    public void requestAdvance() {
        if (listener != null) listener.onPageStart();

        pendingAdvance = true;
    }

    public boolean isEnded() {
        // Returns false before onSurfaceCreated has created the engine.
        return player != null && player.isEnded();
    }


}
