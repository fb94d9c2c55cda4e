package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * A frame holding an ImageView that loads its image from a URL or a resource through Picasso.
 * The setters only record the source and the options and return this view, so they chain; load()
 * starts the load. Source and options are kept for later loads, so a recycled cell only sets
 * what changes.
 */
public class StateImageView extends FrameLayout {

	/**
	 * Told when a load ends, on the main thread.
	 */
	public interface URLImageListener {
		void onImageLoaded(StateImageView imageView);

		void onImageFailed(StateImageView imageView);
	}

	private ImageView mImageView;
	private String mUrl;
	private int mResource;
	private int mWidth, mHeight;
	private int mPlaceHolder, mError;
	private Transformation mTransformation;
	private boolean mNoFade, mCenterCrop;
	private URLImageListener mListener;

	public StateImageView(Context context) {
		super(context);
		init(context);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mImageView = new ImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setURLImageListener(URLImageListener listener) {
		mListener = listener;
	}

	/** Loads from this URL from now on; a null or empty URL is no image. */
	public StateImageView setImage(String url) {
		mUrl = url;
		mResource = 0;
		return this;
	}

	/** Loads this drawable resource from now on. */
	public StateImageView setImage(int resId) {
		mResource = resId;
		mUrl = null;
		return this;
	}

	/** Size in pixels the image is scaled to; 0 for both keeps the image's own size. */
	public StateImageView resize(int width, int height) {
		mWidth = width;
		mHeight = height;
		return this;
	}

	public StateImageView setPlaceHolder(int resId) {
		mPlaceHolder = resId;
		return this;
	}

	public StateImageView setError(int resId) {
		mError = resId;
		return this;
	}

	/** Replaces the transformation applied to each loaded image. */
	public StateImageView transform(Transformation transformation) {
		mTransformation = transformation;
		return this;
	}

	public StateImageView noFade() {
		mNoFade = true;
		return this;
	}

	/** Crops the image to fill the resize size (without a size it has no effect). */
	public StateImageView setCenterCrop() {
		mCenterCrop = true;
		return this;
	}

	public StateImageView setScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
		return this;
	}

	/**
	 * Starts loading the source into the image view, showing the placeholder meanwhile and the
	 * error image on failure, then tells the listener. With no source the error image (or the
	 * placeholder) is shown and the load counts as failed.
	 */
	public void load() {
		Picasso picasso = Picasso.with(getContext());
		boolean hasUrl = mUrl != null && mUrl.length() > 0;
		if (!hasUrl && mResource == 0) {
			picasso.cancelRequest(mImageView);
			mImageView.setImageResource(mError != 0 ? mError : mPlaceHolder);
			if (mListener != null) {
				mListener.onImageFailed(this);
			}
			return;
		}
		RequestCreator request = hasUrl ? picasso.load(mUrl) : picasso.load(mResource);
		if (mWidth > 0 || mHeight > 0) {
			request.resize(mWidth, mHeight);
			if (mCenterCrop && mWidth > 0 && mHeight > 0) {
				request.centerCrop();
			}
		}
		if (mPlaceHolder != 0) {
			request.placeholder(mPlaceHolder);
		}
		if (mError != 0) {
			request.error(mError);
		}
		if (mTransformation != null) {
			request.transform(mTransformation);
		}
		if (mNoFade) {
			request.noFade();
		}
		request.into(mImageView, new Callback() {
			@Override
			public void onSuccess() {
				if (mListener != null) {
					mListener.onImageLoaded(StateImageView.this);
				}
			}

			@Override
			public void onError() {
				if (mListener != null) {
					mListener.onImageFailed(StateImageView.this);
				}
			}
		});
	}

	/**
	 * Shows the drawable at once instead of loading, cancelling a pending load. A bitmap is first
	 * scaled to the resize size and passed through the transformation.
	 */
	public void setImageDrawable(Drawable drawable) {
		Picasso.with(getContext()).cancelRequest(mImageView);
		if (drawable instanceof BitmapDrawable && ((mWidth > 0 && mHeight > 0) || mTransformation != null)) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (mWidth > 0 && mHeight > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
			}
			if (mTransformation != null) {
				if (bitmap == ((BitmapDrawable) drawable).getBitmap()) {
					bitmap = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
				}
				bitmap = mTransformation.transform(bitmap);
			}
			drawable = new BitmapDrawable(getResources(), bitmap);
		}
		mImageView.setImageDrawable(drawable);
	}
}
