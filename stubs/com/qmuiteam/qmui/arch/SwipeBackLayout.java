// Stands in for QMUI arch's com.qmuiteam.qmui.arch.SwipeBackLayout (com.qmuiteam:arch is not served).
// The screens only look for it as the content root's first child to switch swipe-back off; nothing
// here wraps a screen in one or offers the gesture, so it is a plain FrameLayout.
package com.qmuiteam.qmui.arch;

import android.content.Context;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    public SwipeBackLayout(Context context) {
        super(context);
    }

    /** There is no swipe-back gesture to switch. */
    public void setEnableSwipeBack(boolean enable) {
    }
}
