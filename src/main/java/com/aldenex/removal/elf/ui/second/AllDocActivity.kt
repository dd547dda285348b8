/*
 * Shows local documents in six tabs, each a DocFragment given its own integer argument, once
 * storage access is available. init sets up the top bar. If a storage permission is already
 * granted, it builds the pager at once. Otherwise an empty view's button opens an explanation
 * dialog, and that dialog's grant action requests permission, with a callback that builds the
 * pager. initPagers attaches the adapter and the tabs and hides the empty view, so both paths end
 * there.
 */
package com.aldenex.removal.elf.ui.second

import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.ui.DocFragment
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.aldenex.removal.elf.util.MyPermissionsUtils

class AllDocActivity : AdActivity()  {
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("文档选择")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }
        // Either permission is enough, so a device holding only the older write permission skips
        // the prompt.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE") || XXPermissions.isGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
            initPagers()
        }else{
            // Here the loading flag is false, and the button opens an explanation dialog rather
            // than asking for permission directly.
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(false,"未授予访问存储权限，无法访问本地文档","", "去授权"
            ) {

                QMUIDialog.MessageDialogBuilder(this)
                    .setTitle("使用该功能需要以下权限：")
                    .setMessage("""存储权限/照片权限说明:用于在获取本地文档场景中读取和写入相册和文件内容""")
                    .addAction("取消") { dialog, _ -> dialog.dismiss() }
                    .addAction(
                        0, "授权", QMUIDialogAction.ACTION_PROP_NEGATIVE
                    ) { dialog, _ ->
                        MyPermissionsUtils.requestPermissionsTurn(
                            this@AllDocActivity, object : MyPermissionsUtils.HavePermissionListener {
                                override fun havePermission() {
                                    // A loading state covers the gap until initPagers hides the
                                    // empty view.
                                    findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(
                                        true,
                                        "正在加载...",
                                        null,
                                        null,
                                        null
                                    )
                                    initPagers()
                                }
                            },
                            "android.permission.MANAGE_EXTERNAL_STORAGE",
                        )
                        // The dialog closes right after the request is made, without waiting for
                        // its result.
                        dialog.dismiss()
                    }
                    .show()
            }
        }
        // Banners load on both branches, whether or not the pager is built.
        showSecondPageAd_TwoBanner(findViewById<FrameLayout>(R.id.bannerView), findViewById<FrameLayout>(R.id.bannerView2))

    }

    fun initPagers() {
        findViewById<ViewPager>(R.id.contentViewPager).adapter =
            object : QMUIFragmentPagerAdapter(supportFragmentManager) {
                // Tab position maps to the DocFragment argument: 0 gets 6, 1 gets 3, 2 gets 4, 3
                // gets 5, 4 gets 0, and 5 falls to else with 7. Keep this in step with
                // getPageTitle.
                override fun createFragment(position: Int): QMUIFragment {
                    return when (position) {
                        0 -> DocFragment(6)
                        1 -> DocFragment(3)
                        2 -> DocFragment(4)
                        3 -> DocFragment(5)
                        4 -> DocFragment(0)
                        else -> DocFragment(7)
                    }
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return when (position) {
                        0 -> "全部"
                        1 -> "Word"
                        2 -> "Excel"
                        3 -> "PPT"
                        4 -> "PDF"
                        else -> "TXT"
                    }
                }

                // With six pages, the else branches above are reached only by position 5, the TXT
                // tab.
                override fun getCount(): Int {
                    return 6
                }

            }
        // The tabs are bound after the adapter is set, so they read their titles and count from
        // it.
        findViewById<QMUITabSegment>(R.id.tabSegment).setupWithViewPager(findViewById<ViewPager>(R.id.contentViewPager))
        // The tabs replace the grant prompt or its loading state.
        findViewById<QMUIEmptyView>(R.id.empty_picker_media).hide()
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_doc_all
    }


}
