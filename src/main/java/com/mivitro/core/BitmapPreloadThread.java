/*
 * Background worker that walks the slide list from the current index and loads each slide's image
 * into a shared buffer capped at six entries. When a background path is set, each image is
 * composited over a blurred background that is loaded once per run. The ready callback fires once,
 * either when the buffer first reaches six or when the list ends sooner. setSource, setSize,
 * setIndex and setListener feed fields that run reads, so they belong before start. On cancel or
 * interrupt, every buffered native bitmap and the background are freed under
 * Renderer.RELEASE_LOCK, and one waiter on that lock is notified.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.mivitro.core.bmp.JniBitmapHolder;

import java.util.List;

import app.media.BitmapLoaderUtil;
import app.media.Renderer;

public class BitmapPreloadThread extends Thread {
	
	private static final String TAG = BitmapPreloadThread.class.getSimpleName();
	/**
	 * Static, so all instances share it: only one preload run proceeds at a time, and the
	 * full-buffer wait uses it as the monitor.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Reaching this size triggers the first onReady and pauses loading until the buffer shrinks.
	 */
	private static final int MAX_PRELOADED = 6;
	
	private Context context = null;
	
	private List<Slide> sourceItems;
	private List<Slide> buffer;
	/**
	 * Position in sourceItems of the next slide to try; it advances past both loaded and skipped
	 * slides.
	 */
	private int index = 0;
	/**
	 * Keeps the ready callback to one call per run, until setListener resets it.
	 */
	private boolean bufferFull = false;
	
	private int width;
	private int height;
	private JniBitmapHolder holder;
	private String path;
	
	private int blurRadius = 25;
	
	private SlideshowPlayer.ReadyCallback listener;
	
	/**
	 * volatile so that a cancel() from another thread is seen inside the loading loop.
	 */
	private volatile boolean cancelled = false;
	
	public BitmapPreloadThread(Context context, List<Slide> slides, List<Slide> buffer) {
		this.context = context;
		this.sourceItems = slides;
		this.buffer = buffer;
		
		index = 0;
		bufferFull = false;
	}
	
	public void setSource(String backgroundPath, int blurRadius) {
		this.path = backgroundPath;
		this.blurRadius = blurRadius;
	}
	
	public void setIndex(int start) {
		this.index = start;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public void run() {
		synchronized (LOCK) {			
			
			bufferFull = false;
			
			// With no background path there is no background, and the blur radius goes back to its
			// default of 25.
			if (TextUtils.isEmpty(path)) {
				holder = null;
				blurRadius = 25;
			} else {
				// Loaded once at the target size and reused for every slide in this run.
				holder = BitmapLoaderUtil.loadHolder(path, width, height);
			}
			
			while (index < sourceItems.size()) {
				
				// For example, with six buffered the thread waits; once a consumer removes one
				// (size 5), it loads the next slide.
				if (buffer.size() < MAX_PRELOADED) {
					
					Slide source = sourceItems.get(index);
					String name = source.name;			
										
					Slide slide = new Slide(name);
					
					if (holder == null) {
						slide.bitmap = BitmapLoaderUtil.loadSlideBitmap(context, name, width, height);
					} else {
						slide.bitmap = BitmapLoaderUtil.loadSlideBitmapWithBackground(context, name, 
								holder.getBitmap(), width, height, blurRadius);
					}
					
					if (slide.bitmap != null) {
						if (source.options.timed) {
							PageInfo o = source.options;
							// A fresh PageInfo is built for the buffered copy, so the mask holder
							// attached below hangs off the copy and not off the source slide.
							slide.options = new PageInfo(o.index, o.name,
									o.shader, o.maskResId, o.thumbResId, false);
							
							// The mask resource is decoded, then scaled to the slide size with
							// bilinear interpolation; on cancel it is freed together with the
							// slide.
							Bitmap b = BitmapFactory.decodeResource(
									context.getResources(),
									slide.options.maskResId); // int resId -> Bitmap
							slide.options.bitmapHolder = new JniBitmapHolder(b);
							slide.options.bitmapHolder.scaleBitmap(width,
									height, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
						}
						
						buffer.add(slide);

						if (buffer.size() == MAX_PRELOADED && !bufferFull) {
							if (listener != null) {
								listener.onReady();
							}
							bufferFull = true;
						}
					} else {
						// slide could not be loaded, skip it
						index++;
						continue;
					}
					
					index++;
					
					if (cancelled) {
						break;
					}
				} else {
					// buffer is full, wait until slides are consumed
					try {
						// The timed wait releases LOCK and rechecks cancellation at least once a
						// second, even with no notify.
						LOCK.wait(1000);
						if (cancelled) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						cancelled = true;
						break;
					}
				}
			}
			
			if (cancelled) {
				// Freeing under Renderer.RELEASE_LOCK keeps this from overlapping code that holds
				// that lock; the notify wakes one thread waiting on it.
				synchronized (Renderer.RELEASE_LOCK) {
					for (int i = 0; i < buffer.size(); i++) {
						Slide s = buffer.get(i);
						s.bitmap.freeBitmap();
						
						if (s.options != null && s.options.timed) {
							s.options.bitmapHolder.freeBitmap();
						}
					}
					
					if(holder != null) {
						holder.freeBitmap();
					}
					buffer.clear();
					
					Log.d(TAG, "thread interupted");
					Renderer.RELEASE_LOCK.notify();
				}
			} else {
				// Covers lists that run out before six slides load, so the listener still gets
				// exactly one onReady.
				if (!bufferFull && listener != null) {
					Log.d(TAG, "buffer done while");
					listener.onReady();
					bufferFull = true;
				}
				// The background is drawn into every slide by now, so it is freed here too.
				if (holder != null) {
					holder.freeBitmap();
				}
			}
			
		}
	}

	/**
	 * Resets bufferFull so that a newly set listener receives its own onReady.
	 */
	public void setListener(SlideshowPlayer.ReadyCallback listener) {
		this.listener = listener;
		this.bufferFull = false;
	}

}
