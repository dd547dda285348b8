/*
 * Main screen built on AdActivity. init sets a fade transition, builds four bottom tabs, attaches
 * four fragments through a pager adapter in the same order so tab index i shows page i, shows ads,
 * then initializes IdealRecorder. Swiping between pages is turned off, so pages change only
 * through the tabs. The view fields are filled by MainActivity_ViewBinding before init is expected
 * to use them.
 */
package com.aldenex.removal.elf;

import android.graphics.Typeface;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.aldenex.removal.elf.ad.AdActivity;
import com.aldenex.removal.elf.ad.AdConfig;
import com.aldenex.removal.elf.ad.AdManager;
import com.aldenex.removal.elf.base.BaseFragment;
import com.aldenex.removal.elf.mine.MineFragment;
import com.aldenex.removal.elf.ui.AudioEditFragment;
import com.aldenex.removal.elf.ui.FormatFragment;
import com.aldenex.removal.elf.ui.VideoEditFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.oom.idealrecorder.IdealRecorder;

public class MainActivity extends AdActivity {

    /**
     * ButterKnife's generated binder assigns these fields directly, so they cannot be private.
     */
    @BindView(R.id.pager)
    QMUIViewPager viewPager;
    @BindView(R.id.tabs)
    QMUITabSegment tabSegment;
    /**
     * Resolved from the R class in the universal.watermark.removal.elf package, not the one the
     * other two bindings use.
     */
    @BindView(universal.watermark.removal.elf.R.id.bannerView)
    FrameLayout bannerView;
    /**
     * Pages in tab order; index 0 is format conversion, 1 video tools, 2 audio tools, 3 the
     * personal center.
     */
    private ArrayList<BaseFragment> mPages;
    private Map<String, Boolean> dialogMap = new HashMap<>();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void init() {
        //设置activity切换动画
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Tabs are added before initPages links the segment to the pager.
        initTabs();
        initPages();
        showDialogAd();
        IdealRecorder.init(this);
    }

    private void showDialogAd() {
        // When ads are disabled, neither the full-screen video ad nor the banner is shown.
        if (AdConfig.adDisable) {
            return;
        }
        // The full-screen video ad loads only when vacation is exactly 2; the banner below is
        // shown for every value as long as ads are enabled.
        if (AdConfig.vacation == 2) {
            AdManager.getInstance().setActivity(this).loadFullVideoAd(false);
        }
        showSecondPage_OneBanner(bannerView);
    }

    private void initTabs() {
        // One builder makes all four tabs: typeface, icon scale and text size set here carry over
        // to each tab, while each chain below replaces drawables and text before build.
        QMUITabBuilder tabBuilder = tabSegment.tabBuilder();
        tabBuilder.setTypeface(null, Typeface.DEFAULT_BOLD);
        // The same 12sp size is passed for normal and selected states, so selected text does not
        // grow.
        tabBuilder.setSelectedIconScale(1f).setTextSize(QMUIDisplayHelper.sp2px(this, 12),
                QMUIDisplayHelper.sp2px(this, 12)).setDynamicChangeIconColor(false);
        QMUITab tab1 = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab1_sel))
                .setText("格式转换").setDynamicChangeIconColor(false).skinChangeWithTintColor(false).build(MainActivity.this);
        QMUITab tab2 = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab2_sel))
                .setText("视频工具").setDynamicChangeIconColor(false).skinChangeWithTintColor(false).build(MainActivity.this);
        QMUITab tab3 = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab3_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab3_sel))
                .setText("音频工具").setDynamicChangeIconColor(false).skinChangeWithTintColor(false).build(MainActivity.this);
        // The fourth tab uses the tab5 icon resources.
        QMUITab tab4 = tabBuilder.setNormalDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_nor))
                .setSelectedDrawable(ContextCompat.getDrawable(this, R.mipmap.tab5_sel))
                .setText("个人中心").setDynamicChangeIconColor(false).skinChangeWithTintColor(false).build(MainActivity.this);
        tabSegment.addTab(tab1);
        tabSegment.addTab(tab2);
        tabSegment.addTab(tab3);
        tabSegment.addTab(tab4);
        // Redraws the segment after all four tabs are added.
        tabSegment.notifyDataChanged();
    }

    private void initPages() {
        mPages = new ArrayList<>();
        mPages.add(new FormatFragment());
        mPages.add(new VideoEditFragment());
        mPages.add(new AudioEditFragment());
        mPages.add(new MineFragment());
        // The adapter holds this same list, so its order decides which fragment each position
        // returns.
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), mPages));
        //设置是否可以滑动
        viewPager.setSwipeable(false);
        //和TabSegment关联起来
        tabSegment.setupWithViewPager(viewPager, false);
    }

    /**
     * Serves fragments created up front; getCount follows the list size, so an empty list gives a
     * pager with no pages.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        private List<BaseFragment> list;

        public PageAdapter(FragmentManager fm, List<BaseFragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; a position outside the list throws
            // IndexOutOfBoundsException.
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }

}
