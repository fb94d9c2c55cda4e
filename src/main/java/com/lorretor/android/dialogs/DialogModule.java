package com.lorretor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

/**
 * Makes and shows alert dialogs: messages with one button and questions with two or three.
 * A null listener lets its button only dismiss the dialog; a null button text leaves the
 * button out.
 */
public class DialogModule {

	private static AlertThemeOptions sThemeOptions = new AlertThemeOptions();

	private final Context mContext;

	public DialogModule(Context context) {
		mContext = context;
	}

	/**
	 * The options apply to every dialog made afterwards.
	 */
	public static void setGlobalThemeOptions(AlertThemeOptions options) {
		sThemeOptions = options;
	}

	/**
	 * Shows a message with one button.
	 */
	public static AlertDialog makeDialog(Context context, String message, String title, String buttonText, OnClickListener listener) {
		return show(context, message, title, buttonText, null, null, listener, null, null);
	}

	/** A message with an OK button and no title. */
	public AlertDialog makeDialog(String message, OnClickListener listener) {
		return makeDialog(message, null, listener);
	}

	/** A message with an OK button. */
	public AlertDialog makeDialog(String message, String title, OnClickListener listener) {
		return makeDialog(message, title, mContext.getString(android.R.string.ok), listener);
	}

	public AlertDialog makeDialog(String message, String title, String buttonText, OnClickListener listener) {
		return makeDialog(mContext, message, title, buttonText, listener);
	}

	/** A question whose two buttons share the listener, which tells them apart by which. */
	public AlertDialog makeQuestion(String message, String yes, String no, OnClickListener listener) {
		return makeQuestion(message, null, yes, no, listener, listener);
	}

	public AlertDialog makeQuestion(String message, String title, String yes, String no, OnClickListener listener) {
		return makeQuestion(message, title, yes, no, listener, listener);
	}

	public AlertDialog makeQuestion(String message, String yes, String no, OnClickListener yesListener, OnClickListener noListener) {
		return makeQuestion(message, null, yes, no, yesListener, noListener);
	}

	public AlertDialog makeQuestion(String message, String title, String yes, String no, OnClickListener yesListener, OnClickListener noListener) {
		return show(mContext, message, title, yes, no, null, yesListener, noListener, null);
	}

	/** A question with three buttons sharing the listener, which tells them apart by which. */
	public AlertDialog makeQuestion(String message, String title, String yes, String no, String cancel, OnClickListener listener) {
		return show(mContext, message, title, yes, no, cancel, listener, listener, listener);
	}

	public AlertDialog makeQuestion(String message, String title, String yes, String no, String cancel,
									OnClickListener yesListener, OnClickListener noListener, OnClickListener cancelListener) {
		return show(mContext, message, title, yes, no, cancel, yesListener, noListener, cancelListener);
	}

	/**
	 * yes is the positive button, no the negative and cancel the neutral one.
	 */
	private static AlertDialog show(Context context, String message, String title, String yes, String no, String cancel,
									OnClickListener yesListener, OnClickListener noListener, OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, sThemeOptions.theme).setMessage(message);
		if (title != null) {
			builder.setTitle(title);
		}
		if (yes != null) {
			builder.setPositiveButton(yes, yesListener);
		}
		if (no != null) {
			builder.setNegativeButton(no, noListener);
		}
		if (cancel != null) {
			builder.setNeutralButton(cancel, cancelListener);
		}
		return builder.show();
	}
}
