// Stands in for QMUI arch's com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager (com.qmuiteam:arch is
// not served). It tracks activities for swipe-back, which these stand-ins do not offer, so init has
// nothing to set up.
package com.qmuiteam.qmui.arch;

import android.app.Application;

public class QMUISwipeBackActivityManager {

    public static void init(Application application) {
    }
}
