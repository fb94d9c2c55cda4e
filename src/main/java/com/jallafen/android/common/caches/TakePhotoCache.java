/*
 * Shared holder for one photo bitmap and the path it was loaded from. getBitMap(path) decodes the
 * file at the device's display density and reuses the held bitmap while the path is unchanged.
 * setBitMap installs a bitmap directly without setting a path.
 */
package com.jallafen.android.common.caches;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.CameraUtils;
import com.jallafen.android.common.utils.FileUtils;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;

public class TakePhotoCache{

	private static TakePhotoCache cache;
	private Bitmap mBitMap;
	private String photoPath;
	
	public static TakePhotoCache getSharedInstance() {
		if (cache == null) {
			cache = new TakePhotoCache();
		}
		return cache;
	}
	
	public void setBitMap(Bitmap bitMap){
		this.mBitMap = bitMap;
	}
	
	public Bitmap getBitMap(String path){
		// Reloads when there is no bitmap or when the recorded path differs. If a bitmap was set
		// with setBitMap and no path is recorded yet, that bitmap is returned for any path.
		if ((mBitMap == null || (photoPath != null && !photoPath.equals(path)))){
			// The new path is recorded before opening, so it stays recorded even if the open
			// fails.
			photoPath = path;
			Resources resources = Application.getInstance().getResources();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Set the density to the resources density for sampling.
			opts.inDensity=resources.getDisplayMetrics().densityDpi;
			opts.inScreenDensity = resources.getDisplayMetrics().densityDpi;
			opts.inTargetDensity = resources.getDisplayMetrics().densityDpi;
			opts.inPurgeable = true;
			
			// Get a descriptor for the file to decode from.
			RandomAccessFile file = null;
			FileDescriptor fd = null;
			try {
				file = new RandomAccessFile(path,"r");
				fd = file.getFD();
			} catch (Throwable e) {
				e.printStackTrace();
				FileUtils.closeQuietly(file);
				mBitMap = null;
				// A file that cannot be opened clears the held bitmap and returns null.
				return null;
			}
			
			mBitMap = BitmapFactory.decodeFileDescriptor(fd,null,opts);
			// opts now carries the size from the first decode. The screen width is passed for both
			// the width and the height bound before the second decode.
			opts.inSampleSize = CameraUtils.calculateInSampleSize(opts, resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().widthPixels);
			mBitMap = BitmapFactory.decodeFileDescriptor(fd,null,opts);
			FileUtils.closeQuietly(file);
		}
    	
    	return mBitMap;
	}

	public Bitmap getBitMap(){
		return mBitMap;
	}
	
	public String getPhotoPath() {
		return photoPath;
	}

}
