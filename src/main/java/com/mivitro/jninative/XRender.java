/*
 * Java side of a native library that is loaded when the class initializes. Static native methods
 * drive FFmpeg video and audio encoding, shader retrieval and native buffer allocation. Once
 * initCallbacks registers an instance, native code calls its instance methods back. The transition
 * callbacks forward to a TransitionListener and turn its boolean into 1 or 0 for native code. PNG
 * frames pushed from native code are decoded into the static frames list, which getBitmap then
 * cycles through.
 */
package com.mivitro.jninative;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.mivitro.core.TransitionListener;
import com.mivitro.core.XSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/* instance of the class is passed to native code by initCallbacks() */
public class XRender implements SurfaceHolder.Callback {

    private static final String TAG = XRender.class.getSimpleName();

	/**
	 * Values passed to nativeSetRenderMode; a Java copy is also kept so getRenderMode needs no
	 * native call.
	 */
	public static final int MODE_ON_DEMAND = 1;
	public static final int MODE_CONTINUOUS = 0;

	/**
	 * Shared across all instances: jni_cb_png_data_received fills it, and getBitmap reads it in
	 * rotation.
	 */
	public static List<Bitmap> frames = null;
	private static int frameIndex;
	static {
		// Runs once when the class is loaded, before any native method here can be called.
		System.loadLibrary("native_xrender");
		frames = new ArrayList<>();
		frameIndex = 0;
	}
	
	public static native void setAudioEncoding(int audio_encoding);
	public static native int initFfmpeg(String path, int width, int height, int frame_rate, int audioRate, int audioBitRate, int audioCodec, int audioChannels);
	public static native int writeAudioFrame(String path, int _start, int _end, int _length, int _mode, int _effect_end);
	public static native int flushVideoFrame();
	public static native void releaseFfmpeg();
	public static native void cancelAudioData();
	public static native void flushAudioData (); // audio data flushing
	public static native int writeVideoFrame (ByteBuffer yuv420p);
	public static native ByteBuffer allocNativeBuffer (long size);
	public static native void freeNativeBuffer (ByteBuffer some_ref);
	public static native int setX264Preset (String preset);
	public static native void initCallbacks (XRender renderer); // init callbacks
    public static native void glNativeTexParameteri (); // for OpenGL
    public static native void	glNativeDrawFinal(int texture); // final drawing
	public static native int init (Context context);
	public static native String[] getStringShader ();
	public static native int registerApp (String appId, String SignKey);
	public static native byte[] glDrawFrameEffect ();
	public static native String[] getShaderList (int width);
	public static native String[] getVideoEditorBlurShaderList (int width);
	public static native int getTotalTrackCount (String path);
	public static native String getDefaultFragmentShader ();
    public static native String getDefaultVertexShader ();
    public static native String getVideoEditorShader ();
	public static native float[] getFloatArray();

	private int renderMode = MODE_CONTINUOUS;
	private TransitionListener transitionListener = null;
	private XSurfaceView surfaceView = null;
	
	public XRender(TransitionListener listener, XSurfaceView surfaceView){
		transitionListener = listener;
		this.surfaceView = surfaceView;
	}
	
	public XRender(TransitionListener listener){
		transitionListener = listener;
	}
	
	/**
	 * Needs the two-argument constructor; with the one-argument constructor, surfaceView stays
	 * null.
	 */
	public void addHolderCallback() {
		surfaceView.getHolder().addCallback(this);
	}
	
	/**
	 * Round-robin read: with three frames, successive calls return frames 0, 1, 2, 0 and so on; an
	 * empty list makes get throw IndexOutOfBoundsException.
	 */
	public static Bitmap getBitmap () {
		Bitmap bmp = frames.get(frameIndex);
		frameIndex++;
		if(frameIndex >= frames.size()){
			frameIndex = 0;
		}
		return bmp;
	}
	public static int writeAudioFrameMs(final String _path, final long _start, final long _end, final long _length, int _mode, int _effect_end) {
		// Each value is divided by 1000 with truncation and then cast to int, so 2,500,999 becomes
		// 2500.
		int start = (int) (_start/1000);
		int end = (int) (_end/1000);
		int length = (int) (_length/1000);
		Log.d(TAG, String.format("_start = %d, _end = %d, _length = %d", start,end,length));
		return writeAudioFrame(_path, start, end, length, _mode, _effect_end);
	}
	
	public int  getRenderMode ( ) {
		return renderMode;
	}

	public void setRenderMode(int mode) {
		renderMode = mode;
		// The Java field is updated first, so getRenderMode reports the requested mode.
		nativeSetRenderMode(mode);
	}

    public void jni_cb_png_data_received (final byte [] byte_data, int size, int frameNumber) {
        // Each arriving frame resets the read position, so getBitmap starts again from the first
        // frame.
        frameIndex = 0;
        Log.d(TAG, String.format("jni_cb_png_data_received frameNum = %d, with size = %d", frameNumber, size ));
        // Decodes the first size bytes, then copies the result into a mutable ARGB_8888 bitmap;
        // decodeByteArray returns null for undecodable data.
        Bitmap bmp =  BitmapFactory.decodeByteArray(byte_data, 0, size).copy(Bitmap.Config.ARGB_8888, true);
        frames.add(bmp);
    }

	/** Called from native code. */
	public int native_cb_apply_transition() {
		boolean ready = false;
		
		if(transitionListener != null) {
			ready = transitionListener.isTransitionReady();
			if (ready) {
				transitionListener.onTransitionStart();
			} 
		}
		// Native code expects an int: 1 means the transition has started, and 0 means it is not
		// ready or no listener is set.
		return ready ? 1 : 0;
	}
	
	/** Called from native code. */
	public int native_cb_apply_transition_done() {
		
		if(transitionListener != null) {
			// The boolean from onTransitionDone is not passed on; this callback returns 0 in every
			// case.
			transitionListener.onTransitionDone();
		}
		return 0;
	}
	
	/** Called from native code. */
	public void native_cb_setup_gl() {
		Log.d(TAG, "native_cb_setup_gl");
		if(transitionListener != null) {
			transitionListener.onGlSetup();
		}
	}

	/**
	 * Registered only through addHolderCallback; the surface lifecycle events do nothing here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public native void nativeSetSurface(Surface surface);
	public native void nativeSetSurface2();

	/**
	 * Notifies the renderer about the new size of the surface
	 */
	public native void nativeSetSize(int width, int height);

	/**
	 * Changes the render mode
	 */
	public native void nativeSetRenderMode(int mode);

	public native void nativeOnStart();

	/**
	 * Resumes rendering after it has been paused
	 */
	public native void nativeOnResume();

	public native void nativeOnPause();
	public native void nativeOnPause2();
	
	public native void nativeOnStop();

}
