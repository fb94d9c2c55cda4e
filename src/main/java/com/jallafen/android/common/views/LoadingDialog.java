/*
 * Modal loading dialog that ends by showing a result for a short while before it closes. show()
 * resets it to a spinner with the initial message and arms a timeout, which is 20 s unless
 * setTimeOut changed it. dismiss() marks success and shows the final message, while showError or
 * the timeout show an error text. In each of these cases mDismissRun closes the window
 * DISMISS_DELAY (2 s) later. The setters return this so they can be chained before show(), and the
 * isSuccess and isShown flags coordinate the posted runnables with the public calls.
 */
package com.jallafen.android.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class LoadingDialog extends Dialog {
	
	public static final long TIME_OUT = 20000L;
	public static final long DISMISS_DELAY = 2000L;

	@PIView private ProgressBar progressBar;
	@PIView private TextView message;
	@PIView private ImageView image;

	/**
	 * Bound to the looper of the thread that constructs the dialog, so both runnables run on that
	 * thread.
	 */
	private Handler mDismisser = new Handler();
	private String mFinalMessage = "";
	private long mTimeOut = TIME_OUT;
	private boolean isSuccess = false;
	private String mInitialMessage;
	private boolean isShown =false;
	/**
	 * Fires mTimeOut ms after show(); isSuccess, set by dismiss(), stops it from replacing the
	 * final message with the timeout text.
	 */
	private Runnable mDismiss = new Runnable(){

		@Override
		public void run() {
			if (!isSuccess) {
				progressBar.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				message.setText("Request took too long to complete");
	
				mDismisser.postDelayed(mDismissRun, DISMISS_DELAY);
			}
		}}; 
	private Runnable mDismissRun = new Runnable(){

		@Override
		public void run() {
			isShown =false;
			// Calls Dialog.dismiss directly because this class's own dismiss() only starts the
			// result display and posts this runnable.
			try {
				LoadingDialog.super.dismiss();
			} catch (Throwable e) {
				// ignore, the dialog may already be gone
			}
		}};
	
	public LoadingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(PowerInflater.inflate(this, context, R.layout.view_dialog_loading));
        setCancelable(false);
	}

	public LoadingDialog setMessage(String string) {
		mInitialMessage = string;
		message.setText(string);
		return this;
	}

	public LoadingDialog setFinalMessage(String string) {
		mFinalMessage = string;
		return this;
	}

	public LoadingDialog setImage(int iconResource) {
		image.setImageResource(iconResource);
		return this;
	}

	public LoadingDialog setTimeOut(long timeOut) {
		mTimeOut = timeOut;
		return this;
	}
	
	public void showError(String error) {
		if (!isSuccess) {
			progressBar.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			message.setText(error);

			mDismisser.postDelayed(mDismissRun, DISMISS_DELAY);
		}
	}

	@Override
	public void show() {
		super.show();
		// A show() while already shown closes the dialog instead, so two back-to-back calls act as
		// a toggle; super.show() has already run before this check.
		if (isShown) {
			dismissSuper();
			isShown =false;
			return;
		}
		isShown =true;
		isSuccess = false;
        setCancelable(false);
		progressBar.setVisibility(View.VISIBLE);
		image.setVisibility(View.GONE);
		// Copies the current window attributes and overrides only the size, giving a 250dp square
		// window.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(getWindow().getAttributes());
	    lp.width = DeviceInfo.dip(250, getContext());
	    lp.height = DeviceInfo.dip(250, getContext());
	    getWindow().setAttributes(lp);
		
		// Cancels runnables left from an earlier showing, so that showing's timeout or delayed
		// close cannot hit this one.
		mDismisser.removeCallbacks(mDismissRun);
		mDismisser.removeCallbacks(mDismiss);
		message.setText(mInitialMessage);
		mDismisser.postDelayed(mDismiss, mTimeOut);
	}

	@Override
	public void dismiss() {
		progressBar.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
		message.setText(mFinalMessage);
		
        // During the DISMISS_DELAY pause the user may close the result early.
        setCancelable(true);
		isSuccess = true;
		isShown =false;
		mDismisser.postDelayed(mDismissRun, DISMISS_DELAY);
	}
	
	public void dismissSuper() {
		super.dismiss();
		isShown =false;
	}
	
	

}
