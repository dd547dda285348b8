// Stands in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTFullScreenVideoAd (plain stand-in;
// no video ad is ever filled, so nothing implements it).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTFullScreenVideoAd {

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdClose();
    }
}
