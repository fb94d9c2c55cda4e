/*
 * On the release of a tap over a URL span, reports the URL to the listener and lets ParseUrlUtils
 * open a matching screen through MainActivity's drawer layout module; otherwise it runs the span's
 * own click. Other events go to LinkMovementMethod. The listener hears onLinkDone once either way:
 * from ParseUrlUtils when a screen opened, or from here after the span click.
 */
package com.jallafen.android.common.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jallafen.android.common.activities.MainActivity;

/**
 * Link handling for text shown in MainActivity: a tapped link that names an app screen opens it
 * in the main container, any other link opens in the browser. The listener hears onLinkClick
 * first and onLinkDone when the link has been handled.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick(String url);

        void onLinkDone();
    }

    /**
     * One lazily created shared instance, so a listener set on it applies to every TextView that
     * uses it.
     */
    private static CustomLinkMovementMethod sInstance;
    private OnLinkClickListener mListener;

    public static CustomLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
        }
        return sInstance;
    }

    public void setLinkListener(OnLinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removes padding and adds scroll to turn the touch point into layout coordinates, so
            // the offset lookup finds the character under the finger.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                String url = links[0].getURL();
                if (mListener != null) {
                    mListener.onLinkClick(url);
                }
                // The cast requires the TextView's context to be MainActivity itself.
                if (!ParseUrlUtils.goToFragmentFromUrl(url, ((MainActivity) widget.getContext()).getDrawerLayoutModule(), mListener)) {
                    links[0].onClick(widget);
                    if (mListener != null) {
                        mListener.onLinkDone();
                    }
                }
                // The release is consumed so LinkMovementMethod does not also handle the link.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
