/*
 * Fragment counterpart of AdActivity. The video gate runs against the host activity, because
 * AdManager needs an Activity to show a full-screen ad. showFeedAd loads the feed slot, not the
 * banner slot, into a container.
 */
package com.aldenex.removal.elf.ad;

import android.view.ViewGroup;

import com.aldenex.removal.elf.base.BaseFragment;

/**
 * 带广告的页面：showVideoAd() 之后由 fragmentAdClose() 执行被推迟的操作
 */
public abstract class AdFragment extends BaseFragment {

    protected void showVideoAd() {
        AdManager.getInstance().setActivity(mActivity).showVideoAd(this::fragmentAdClose);
    }

    /** 视频广告关闭、加载失败或不播时回调 */
    protected void fragmentAdClose() {
    }

    protected void showFeedAd(ViewGroup container) {
        AdManager.getInstance().loadExpressAd(container, false);
    }
}
