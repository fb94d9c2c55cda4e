/*
 * Drives TakePhotoActivity under Robolectric. The camera capture request is answered and the crop
 * request that follows is checked. A cancelled crop result must then finish the activity with no
 * bitmap left in the shared TakePhotoCache.
 */
package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.jallafen.android.common.caches.TakePhotoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {

    /**
     * The photo goes to AdjustPhotoActivity; an abandoned crop (back, or "delete") leaves no
     * bitmap for ProfileEditFragment to take.
     */
    @Test
    public void abandonedCropLeavesNoBitmap() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves in
        // Robolectric's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // setup() runs create, start and resume; by then the capture request has been started, as
        // startCrop expects.
        TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // AdjustPhotoActivity leaves the decoded photo in the cache whether or not it crops.
        shadowOf(take).receiveResult(startCrop(take), Activity.RESULT_CANCELED, null);
        assertTrue(take.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(take).getResultCode());
        // The 2x2 bitmap placed in startCrop must be gone.
        assertNull(TakePhotoCache.getSharedInstance().getBitMap());
    }

    /** The camera answers; returns the request to AdjustPhotoActivity, as it leaves the cache. */
    private static Intent startCrop(TakePhotoActivity take) {
        ShadowActivity.IntentForResult capture = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        shadowOf(take).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The next request after the camera's reply is the crop.
        Intent adjust = shadowOf(take).getNextStartedActivityForResult().intent;
        assertEquals(AdjustPhotoActivity.class.getName(), adjust.getComponent().getClassName());
        assertTrue(adjust.getStringExtra("photo").endsWith(".jpg"));
        // The default is true, so a missing extra fails just as a true one would.
        assertFalse(adjust.getBooleanExtra("isProgress", true));
        // Mimics the decoded photo that AdjustPhotoActivity leaves in the cache, so the test can
        // see it cleared.
        TakePhotoCache.getSharedInstance().setBitMap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        return adjust;
    }
}
