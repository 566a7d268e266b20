/*
 * Receives the bitmap once an asynchronous image load completes.
 */
package com.obmetra.amberalert.image_loader;

import android.graphics.Bitmap;

public interface ImageLoadCallback{
	public void notifyImageLoadDone(Bitmap bm);
}
