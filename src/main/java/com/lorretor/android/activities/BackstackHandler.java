package com.lorretor.android.activities;

/**
 * A screen the activity asks first when back is pressed.
 */
public interface BackstackHandler {
	/** True when the press was consumed here, so the activity does nothing more. */
	boolean onBackPressed();
}
