/*
 * Shows a captured photo for panning and zooming under a square frame the width of the screen,
 * then either saves the framed square or discards the photo. The photo path and progress flag
 * arrive as intent extras, and the bitmap comes from the shared TakePhotoCache. The outcome goes
 * back through the result code and that same cache: the cropped bitmap with RESULT_OK, or null
 * with RESULT_CANCELED.
 */
package com.jallafen.android.common.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.views.AdjustableImageView;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdjustPhotoActivity extends FragmentActivity {

    @PIArg(argName = "photo")
    private String              photoPath = null;

    @PIView
    private AdjustableImageView photo     = null;

    @PIView
    private LinearLayout        takePhotoFrame;

    @PIView
    private TypefacedEditText   captionInput;

    @PIView
    private FrameLayout         useThisPhoto;

    @PIArg
    private boolean             isProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are loaded before the layout is inflated, ahead of the setup methods that
        // read photoPath and isProgress.
        Bundler.loadBundle(this, getIntent().getExtras());
        setContentView(PowerInflater.inflate(this, this, R.layout.activity_adjust_photo));
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.adjust_photo));
    }

    @PIMethod
    private void setupPhoto(AdjustableImageView photo) {
        // Zoom is capped at 4 and the minimum scale is 1. A null or empty path leaves the view
        // without an image.
        photo.setMaxZoom(4);
        photo.setMinScale(1f);
        if (StringUtils.stringNotNullOrEmpty(photoPath)) {
            photo.setImageBitmap(TakePhotoCache.getSharedInstance().getBitMap(photoPath));
        }
    }

    @PIMethod(id = R.id.takePhotoFrame)
    private void setupTakePhotoFrame(LinearLayout takePhotoFrame) {
        android.view.ViewGroup.LayoutParams lp = takePhotoFrame.getLayoutParams();
        // Setting the height to the screen width makes the frame square, matching the square the
        // done handler crops.
        lp.height = getResources().getDisplayMetrics().widthPixels;
    }

    @PIMethod
    private void setupCaptionInput(TypefacedEditText captionInput) {
        // The caption field's visibility follows the isProgress extra.
        ViewUtils.setViewVisibilityWithCondition(isProgress, captionInput);
    }

    @PIMenuMethod
    private void onMenuItemClickDelete() {
        // Clearing the cached bitmap leaves the caller no photo, alongside RESULT_CANCELED.
        TakePhotoCache.getSharedInstance().setBitMap(null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {

        // Renders the photo container, with its current pan and zoom, into a bitmap to crop from.
        useThisPhoto.setDrawingCacheEnabled(true);
        useThisPhoto.buildDrawingCache();

        // Crops a screen-wide square starting at the frame's top. On a 1080-pixel-wide screen with
        // the frame at y 200, that covers x 0-1079 and y 200-1279.
        Bitmap croppedBmp = Bitmap.createBitmap(useThisPhoto.getDrawingCache(),
                0,
                takePhotoFrame.getTop(),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().widthPixels);

        File f = new File(photoPath);

        // The old file at photoPath is deleted and recreated, then filled with the crop as a JPEG
        // at quality 100.
        f.delete();

        try {
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            croppedBmp.compress(CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            // write the bytes in file
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even if the write fails. An IOException
                // is only printed, and the crop is still cached and reported as RESULT_OK.
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        TakePhotoCache.getSharedInstance().setBitMap(croppedBmp);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops Done and Delete from being added twice when the menu is rebuilt.
        // PowerMenu is then given the menu to connect these items' clicks.
        menu.clear();
        menu.add(Menu.NONE,
                R.id.done,
                Menu.NONE,
                getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE,
                R.id.delete,
                Menu.NONE,
                getString(R.string.delete_photo)).setIcon(R.drawable.ic_delete_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        PowerMenu.setOnMenuItemClicks(this, this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PowerInflater.nullOutViews(this);
    }
}
