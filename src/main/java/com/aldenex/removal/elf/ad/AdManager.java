/*
 * A single process-wide AdManager loads ads through the SDK manager from TTAdManagerHolder and
 * reads slot ids from AdConfig. Callers set the target activity with setActivity, then call
 * showVideoAd. showVideoAd either runs the follow-up at once or loads a full-screen ad and runs it
 * on close or on a load error. Express ads go straight into a caller's ViewGroup and have no
 * follow-up.
 */
package com.aldenex.removal.elf.ad;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * 全屏视频广告（视频位 / 插屏位）和模板广告（banner / 信息流）的加载与展示
 */
public class AdManager {
    private static final AdManager instance = new AdManager();
    private Activity activity;

    public static AdManager getInstance() {
        return instance;
    }

    public AdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * 视频广告挡在用户操作前：广告关闭或加载失败后执行 onClose。广告关闭时，或开启
     * onlyOneVideo 且距上次看视频未满 AdDelay 时，立即执行。
     */
    public void showVideoAd(Runnable onClose) {
        // The test reads as adDisable || (onlyOneVideo && elapsed < AdDelay). With AdDelay 180000
        // and the last video 60000 ms ago, 60000 < 180000, so no ad loads. lastWatchVideo starts
        // at 0, so the first call in a process loads unless ads are disabled. With AdDelay 0 the
        // time test fails, so every call loads.
        if (AdConfig.adDisable || AdActivity.onlyOneVideo
                && System.currentTimeMillis() - AdActivity.lastWatchVideo < AdActivity.AdDelay) {
            onClose.run();
        } else {
            loadFullVideoAd(true, onClose);
        }
    }

    /**
     * video 为 true 用视频广告位，否则用插屏（弹窗）广告位
     */
    public void loadFullVideoAd(boolean video) {
        // The empty Runnable stands in for the follow-up, so the close and error paths have
        // something to run.
        loadFullVideoAd(video, () -> {
        });
    }

    private void loadFullVideoAd(boolean video, Runnable onClose) {
        // Captured at call time, so the ad is created and shown on this activity even if another
        // screen calls setActivity while the load is in flight.
        Activity act = activity;
        AdSlot slot = new AdSlot.Builder().setCodeId(video ? AdConfig.getVideoCodeId() : AdConfig.getDialogCodeId())
                .setAdLoadType(TTAdLoadType.LOAD).build();
        TTAdManagerHolder.get().createAdNative(act).loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                Log.d("广告TAG", "fullVideo onError--" + code + "--" + msg);
                // A failed load still runs the follow-up, so the user's action goes ahead without
                // an ad.
                onClose.run();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        // Times are recorded only when an ad actually shows, so a failed load does
                        // not start the AdDelay window.
                        if (video) AdActivity.lastWatchVideo = System.currentTimeMillis();
                        else AdActivity.lastShowDialog = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdClose() {
                        onClose.run();
                    }
                });
                ad.showFullScreenVideoAd(act);
            }

            @Override
            public void onFullScreenVideoCached() {
            }
        });
    }

    /**
     * 模板广告：banner 为 true 用 banner 广告位，否则用信息流广告位；无广告时 container 保持原样
     */
    public void loadExpressAd(ViewGroup container, boolean banner) {
        // With ads disabled, the container is left untouched and no request is made.
        if (AdConfig.adDisable) return;
        // The requested size is the screen width in dp, with a height of 0.
        AdSlot slot = new AdSlot.Builder().setCodeId(banner ? AdConfig.getBannerCodeId() : AdConfig.getFeedCodeId())
                .setExpressViewAcceptedSize(UIUtils.getScreenWidthDp(container.getContext()), 0)
                .setAdLoadType(TTAdLoadType.LOAD).build();
        TTAdNative.NativeExpressAdListener listener = new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                Log.d("广告TAG", "expressAd onError--" + code + "--" + msg);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result keeps whatever the container already shows. Otherwise its
                // children are replaced by the first ad's view, and that ad is then rendered.
                if (ads.isEmpty()) return;
                container.removeAllViews();
                container.addView(ads.get(0).getExpressAdView());
                ads.get(0).render();
            }
        };
        TTAdNative adNative = TTAdManagerHolder.get().createAdNative(container.getContext());
        if (banner) adNative.loadBannerExpressAd(slot, listener);
        else adNative.loadNativeExpressAd(slot, listener);
    }
}
