/*
 * Starts the ad SDK with the app id saved in AdConfig, then serves its manager to AdManager. The
 * id is read when init runs, so it must be stored before init is called. TTAdSdk.init runs before
 * TTAdSdk.start, which receives the callback.
 */
package com.aldenex.removal.elf.ad;

import com.aldenex.removal.elf.App;
import com.aldenex.removal.elf.R;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 穿山甲 SDK 的初始化与 TTAdManager 入口，应用 id 取自 AdConfig
 */
public class TTAdManagerHolder {

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(TTAdSdk.Callback callback) {
        TTAdSdk.init(App.getContext(), new TTAdConfig.Builder()
                .appId(AdConfig.getAdAppId())
                .appName(App.getContext().getString(R.string.app_name))
                .build());
        TTAdSdk.start(callback);
    }
}
