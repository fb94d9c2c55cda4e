package com.lorretor.android.widget;

import android.graphics.Canvas;
import android.view.View;

/**
 * The overlay the PressState views draw over themselves while pressed (unless the press state is
 * disabled) or highlighted.
 */
class PressState {

	static final int PRESSED_COLOR = 0x33000000;
	static final int HIGHLIGHT_COLOR = 0x22000000;

	static void drawOverlay(View view, Canvas canvas, boolean disabled, boolean highlighted) {
		if (view.isPressed() && !disabled) {
			canvas.drawColor(PRESSED_COLOR);
		}
		else if (highlighted) {
			canvas.drawColor(HIGHLIGHT_COLOR);
		}
	}
}
