// Stands in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTNativeExpressAd (plain stand-in;
// no banner or feed ad is ever filled, so nothing implements it).
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeExpressAd {

    View getExpressAdView();

    void render();
}
