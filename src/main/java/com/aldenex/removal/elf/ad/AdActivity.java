/*
 * Base for screens that put a full-screen video ad in front of an action. showVideoAd hands this
 * activity and adCloseCallBack to AdManager. AdManager calls back when the ad closes or fails, or
 * at once when no ad is due. The static fields are process-wide, and AdManager reads and writes
 * them for every screen.
 */
package com.aldenex.removal.elf.ad;

import android.view.ViewGroup;

import com.aldenex.removal.elf.base.BaseActivity;

/**
 * 带广告的界面：showVideoAd() 之后由 adCloseCallBack() 执行被推迟的操作
 */
public abstract class AdActivity extends BaseActivity {
    /** 上次播放视频广告 / 插屏广告的时间（ms） */
    public static long lastWatchVideo = 0;
    public static long lastShowDialog = 0;
    /** 为 true 时 AdDelay 内只播一次视频广告 */
    public static boolean onlyOneVideo = true;
    /** 两次视频广告的最短间隔（ms），后台 adDelay（分钟）换算而来 */
    public static int AdDelay = 0;

    protected void showVideoAd() {
        AdManager.getInstance().setActivity(this).showVideoAd(this::adCloseCallBack);
    }

    /** 视频广告关闭、加载失败或不播时回调 */
    protected void adCloseCallBack() {
    }

    /**
     * Each container gets its own request for the banner slot. A container that gets no ad keeps
     * its current content.
     */
    protected void showSecondPageAd_TwoBanner(ViewGroup banner1, ViewGroup banner2) {
        showSecondPage_OneBanner(banner1);
        showSecondPage_OneBanner(banner2);
    }

    protected void showSecondPage_OneBanner(ViewGroup banner) {
        AdManager.getInstance().loadExpressAd(banner, true);
    }
}
