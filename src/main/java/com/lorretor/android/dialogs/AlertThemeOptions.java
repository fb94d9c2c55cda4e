package com.lorretor.android.dialogs;

/**
 * Look of the dialogs made by {@link DialogModule}.
 */
public class AlertThemeOptions {

	/** Theme resource of the alert dialogs; 0 uses the context's alert dialog theme. */
	public int theme = 0;
}
