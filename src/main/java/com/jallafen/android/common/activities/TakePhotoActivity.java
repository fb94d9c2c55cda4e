package com.jallafen.android.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.jallafen.android.common.caches.TakePhotoCache;
import com.lorretor.android.camera.CameraActivity;

import java.io.File;

/**
 * Takes a photo with the device's camera app, then has AdjustPhotoActivity crop it square. On
 * RESULT_OK the crop is in TakePhotoCache (bitmap and photo path); otherwise the cache holds no
 * bitmap.
 */
public class TakePhotoActivity extends CameraActivity {

    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_ADJUST = 2;
    private static final String STATE_PHOTO_PATH = "photoPath";
    /** Authority of the FileProvider (manifest) through which the camera app writes the photo. */
    private static final String FILE_PROVIDER_AUTHORITY = "com.jallafen.android.common.photos";

    private String photoPath;

    public static Intent getCameraIntent(Context context) {
        return new Intent(context, TakePhotoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            return;
        }

        // A bitmap left from an earlier photo would otherwise be taken for this one.
        TakePhotoCache.getSharedInstance().setBitMap(null);

        File dir = new File(getCacheDir(), "photos");
        dir.mkdirs();
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        photoPath = photo.getAbsolutePath();

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photo));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (capture.resolveActivity(getPackageManager()) == null) {
            finishCancelled();
            return;
        }
        startActivityForResult(capture, REQUEST_CAPTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            Intent adjust = new Intent(this, AdjustPhotoActivity.class);
            adjust.putExtra("photo", photoPath);
            adjust.putExtra("isProgress", false);
            startActivityForResult(adjust, REQUEST_ADJUST);
        } else if (requestCode == REQUEST_ADJUST && resultCode == RESULT_OK) {
            // AdjustPhotoActivity wrote the crop over the photo and left it in TakePhotoCache.
            setResult(RESULT_OK);
            finish();
        } else {
            finishCancelled();
        }
    }

    private void finishCancelled() {
        // ProfileEditFragment takes whatever bitmap the cache holds, such as the uncropped photo
        // AdjustPhotoActivity decoded before it was left.
        TakePhotoCache.getSharedInstance().setBitMap(null);
        setResult(RESULT_CANCELED);
        finish();
    }
}
