/*
 * Caches bitmaps by URL string and fetches missing ones on two low-priority threads. A miss
 * returns null and queues a fetch that stores the bitmap and passes it to the callback; a hit
 * returns it with no callback.
 */
package com.obmetra.amberalert.image_loader;

import android.graphics.Bitmap;

import com.obmetra.amberalert.HttpUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader{
	
	ConcurrentHashMap<String, Bitmap> _imageCache = new ConcurrentHashMap<String, Bitmap>();
	
	ExecutorService _executor = Executors.newFixedThreadPool(2, new ThreadFactory(){
		@Override
		public Thread newThread(Runnable r) {
			Thread output = new Thread(r);
			output.setName(ImageLoader.class.getSimpleName() + ".backgroundThread");
			output.setPriority(Thread.MIN_PRIORITY);
			return output;
		}
	});
	
	/**
	 * Grab the image. This will return null to indicate that the url hasn't
	 * been loaded. It will then load it in the background and invoke the callback.
	 */
	public Bitmap getImageOrLoadAsync(final String strUrl
			, final ImageLoadCallback callback){
		Bitmap output = _imageCache.get(strUrl);
		if(output == null){
			_executor.submit(new Runnable(){
				@Override
				public void run() {
					// Checked again because an earlier queued task for the same URL may have
					// stored it already.
					Bitmap output = _imageCache.get(strUrl);
					if(output == null){
						output = HttpUtils.getImageBitmap(strUrl);
						_imageCache.put(strUrl, output);
					}
					// The callback runs on a pool thread, not the caller's thread.
					callback.notifyImageLoadDone(output);
				}
			});
		}
		return output;
	}

	/**
	 * Volatile so the double-checked lock in getSingleton publishes a fully built instance.
	 */
	static volatile ImageLoader g_singleton;
	public static ImageLoader getSingleton(){
		if(g_singleton == null){
			synchronized(ImageLoader.class){
				if(g_singleton == null){
					g_singleton = new ImageLoader();
				}
			}
		}
		return g_singleton;
	}
}
