package com.lorretor.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog builder with a text field. When the positive button is pressed the input is checked:
 * the InputCheckListener hears onSuccess for valid input and onFailure otherwise, then the
 * button's own listener runs.
 */
public class EditTextDialogBuilder extends AlertDialog.Builder {

	public interface ValidityChecker {
		boolean isValid(String input);
	}

	public interface InputCheckListener {
		void onFailure(String previousInput);

		void onSuccess(String validInput);
	}

	private final EditText mEditText;
	private ValidityChecker mValidityChecker;
	private InputCheckListener mInputCheckListener;

	/**
	 * A type that names only a variation (e.g. TYPE_TEXT_VARIATION_EMAIL_ADDRESS) is taken as a
	 * text variation. The text may be null.
	 */
	public EditTextDialogBuilder(Context context, int inputType, String text) {
		super(context);
		mEditText = new EditText(context);
		if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
			inputType |= InputType.TYPE_CLASS_TEXT;
		}
		mEditText.setInputType(inputType);
		mEditText.setText(text);
		setView(mEditText);
	}

	/** Without a checker every input is valid. */
	public EditTextDialogBuilder setValidityChecker(ValidityChecker checker) {
		mValidityChecker = checker;
		return this;
	}

	public EditTextDialogBuilder setInputCheckListener(InputCheckListener listener) {
		mInputCheckListener = listener;
		return this;
	}

	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		return super.setPositiveButton(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String input = mEditText.getText().toString();
				if (mInputCheckListener != null) {
					if (mValidityChecker == null || mValidityChecker.isValid(input)) {
						mInputCheckListener.onSuccess(input);
					}
					else {
						mInputCheckListener.onFailure(input);
					}
				}
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		});
	}

	@Override
	public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		return setPositiveButton(getContext().getText(textId), listener);
	}
}
