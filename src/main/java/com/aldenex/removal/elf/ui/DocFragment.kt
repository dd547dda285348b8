/*
 * Lists files of one category in a single-choice list and converts the chosen file's pages into
 * images saved to the gallery. initKotlinWidget wires the RecyclerView to the adapter and starts
 * loadwj, which fetches the files from FileManager on a worker thread and hands them to the
 * adapter on the UI thread. Tapping an item's check view records it in checkModel, and the save
 * button reads that shared field once the permission callback fires. Loading indicators bracket
 * both the listing and the conversion.
 */
package com.aldenex.removal.elf.ui

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdFragment
import com.aldenex.removal.elf.adapter.ChoiceAdapter
import com.aldenex.removal.elf.model.FileBean
import com.aldenex.removal.elf.util.FileManager
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.util.ToastUtils
import java.io.File
import kotlin.concurrent.thread

/**
 * pos picks the query in loadwj: 0 calls getFilesByType(0), and any other value is passed to
 * getFilesByTypejt(pos).
 */
class DocFragment(var pos:Int) : AdFragment() {
    var data:ArrayList<FileBean> = ArrayList()
    var adapter: ChoiceAdapter = ChoiceAdapter(ArrayList())
    /**
     * Stays null until an item's check view is tapped; while it is null, saving only shows a
     * toast.
     */
    var checkModel: FileBean? = null
    override fun initKotlinWidget() {
        // The layout manager and adapter are attached before loadwj starts, because loadwj's
        // UI-thread callback fills this same adapter.
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager=LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter=adapter
        loadwj()
        // Only clicks on the view with id check reach the child listener below.
        adapter.addChildClickViewIds(R.id.check)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // The listener's own adapter parameter shadows the field, so the fragment's
                // ChoiceAdapter is reached through this@DocFragment, both to read the item and to
                // move the check mark.
                checkModel=this@DocFragment.adapter.getItem(position)
                this@DocFragment.adapter.updateCheckPosition(position)

            }

        })

        requireView().findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Conversion starts only from havePermission, after MyPermissionsUtils reports that
            // the storage permission is held.
            MyPermissionsUtils.requestPermissionsTurn(
                requireActivity(),
                object : MyPermissionsUtils.HavePermissionListener {
                    override fun havePermission() {

                        if (checkModel != null) {
                            this@DocFragment.showLoading("正在转化")
                            // Conversion and gallery writes run off the main thread; loading is
                            // hidden only after both finish, back on the UI thread, unless the
                            // screen has gone by then.
                            thread {
                                // All pages are turned into bitmaps and kept in one list before
                                // any of them is written to the gallery.
                                val bitmaps: MutableList<Bitmap> =
                                    FileUtils.pdfToBitmap(
                                        File(checkModel!!.path)
                                    )
                                FileUtils.saveImageToGallery(
                                    mContext,
                                    bitmaps
                                )
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        this@DocFragment.hideLoading()
                                        ToastUtils.show("转化图片完成")
                                    }

                                })
                            }

                        } else {
                            ToastUtils.show("请选择文件")
                        }

                    }
                },
                "android.permission.MANAGE_EXTERNAL_STORAGE")
        }


    }
    private fun loadwj(){
        showLoading("加载中")
        // Files are listed on a worker thread; data is replaced as a whole and handed to the
        // adapter only on the UI thread, if the screen is still there.
        thread {
            if (pos!=0){
                // For example, pos 2 lists files through getFilesByTypejt(2), and the result is
                // cast to ArrayList.
                data= FileManager.getInstance(App.getContext()).getFilesByTypejt(pos) as ArrayList<FileBean>
            }else{
                data= FileManager.getInstance(App.getContext()).getFilesByType(0) as ArrayList<FileBean>
            }
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    adapter.setNewInstance(data)
                    // Setting the empty view along with the new list makes an empty result show
                    // the empty_view layout.
                    adapter.setEmptyView(R.layout.empty_view)
                    this@DocFragment.hideLoading()
                }

            })
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_doc
    }
}
