package com.lorretor.android.camera;

import android.media.ExifInterface;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;

/**
 * Base of the activities that take photos.
 */
public class CameraActivity extends FragmentActivity {

	/**
	 * Degrees the photo must be turned clockwise to stand upright, from its EXIF orientation: 0,
	 * 90, 180 or 270. 0 also when the file has no orientation or cannot be read.
	 */
	public static int getExifOrientation(String filePath) {
		int orientation;
		try {
			orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return 0;
		}
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}
}
