/*
 * Holds process-wide state for the app: two bitmap LRU caches, two single-thread executors, and
 * public fields for pending thumbnails, photo paths, mood text and camera settings. The caches and
 * executors are built only in onCreate, so the getters return null before the framework calls it.
 */
package com.zenvetec.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;

import com.zenvetec.camera.CameraUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IApplication extends Application {
	private LruCache<String, Bitmap> browseCache;
	private LruCache<String, Bitmap> showCellCache;

	private final HashMap<String, SoftReference<Bitmap>> mRefCache = new HashMap<String, SoftReference<Bitmap>>();
	
	public ExecutorService releaseExecutor;
	public ExecutorService deleteExecutor;
	
	public List<Bitmap> thumbnails = null;
	public List<String> photos = null;
	public String mood = null;
	public int moodVisibility = View.GONE;

	public boolean hasUnsavedData = false;
	
	public Bitmap thumbnail = null;
	public String feedback = null;
	
	public int camera_direction = Camera.CameraInfo.CAMERA_FACING_BACK;
	public int flashState = CameraUtils.FLASH_STATE_AUTO;
	
	@Override
	public void onCreate() {
		super.onCreate();
		releaseExecutor = Executors.newSingleThreadExecutor();
		deleteExecutor = Executors.newSingleThreadExecutor();
		
	    // Both cache limits are fractions of the heap ceiling in bytes. For a 64 MB heap, the
	    // browse cache holds 8 MB and the show-cell cache holds 4 MB.
	    int maxMemory = (int) Runtime.getRuntime().maxMemory();
	    
		browseCache = new LruCache<String, Bitmap>(maxMemory/8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				Log.v("IApplication", "cache size " + this.maxSize());  //cachesize
				Log.v("IApplication", "value size " + value.getByteCount());
				// Entries are weighed by their pixel bytes, so the byte limit above applies to
				// bitmap memory.
				return value.getByteCount();
			}
			
			// Bitmaps leaving the browse cache are recycled right away
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
					Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				Log.v("IApplication", "GC_EXPLICIT 2remove " + key + " size " +  oldValue.getByteCount());
				// This runs on eviction, on remove() and on put() replacing a key, so no caller
				// may keep drawing a bitmap once it leaves this cache.
				oldValue.recycle();
			}
		};
		// This cache has no entryRemoved override, so bitmaps it drops are left to garbage
		// collection rather than recycled.
		showCellCache = new LruCache<String, Bitmap>(maxMemory/16) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				Log.v("IApplication", "cache size " + this.maxSize());  //cachesize
				Log.v("IApplication", "value size " + value.getByteCount());
				return value.getByteCount();
			}
		};
	}
	
	public LruCache<String, Bitmap> getShowCellCache() { return showCellCache; }
	public LruCache<String, Bitmap> getBrowseCache() { return browseCache; }
	
	/**
	 * Resets only the three pending-content fields; hasUnsavedData, thumbnail, feedback and
	 * moodVisibility keep their values.
	 */
	public void clearUnsavedData() {
		thumbnails = null;
		photos = null;
		mood = null;
		
	}
	
}
