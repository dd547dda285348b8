/*
 * Lists media of one type from the media store and returns the checked items. The
 * PickerMediaParameter from the intent sets the title, the selection limit and the items checked
 * in advance. Confirming returns the checked models together with the request code. Media loads
 * only after storage access is granted, with the empty view showing progress and then either the
 * grid or a message.
 */
package com.aldenex.removal.elf.view

import android.Manifest
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.adapter.PickerMediaAdapter
import com.aldenex.removal.elf.base.BaseActivity
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils

/**
 * 媒体选择界面：按 PickerMediaParameter 列出媒体库中的图片、音频或视频，已选的预先勾上，
 * 最多选 max 个（再选时提示），“确定”把所选和请求码交回（见 PickerMediaContract）。
 */
class PickerMediaActivity : BaseActivity() {

    private lateinit var parameter: PickerMediaParameter
    private lateinit var adapter: PickerMediaAdapter

    override fun getContentViewId(): Int = R.layout.activity_picker_media

    override fun init() {
        // The screen must be started with this extra, as PickerMediaContract.createIntent does.
        parameter = intent.getParcelableExtra<PickerMediaParameter>(EXTRA_PARAMETER)!!
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle(
            when (parameter.type) {
                MediaModel.FLAG_AUDIO -> "选择音频"
                MediaModel.FLAG_VIDEO -> "选择视频"
                else -> "选择图片"
            }
        )
        // Leaving this way sets no result, so the contract reports isPicker = false.
        topBar.addLeftBackImageButton().setOnClickListener { onBackPressed() }

        // Starts empty. The loaded list replaces it.
        adapter = PickerMediaAdapter(mutableListOf(), parameter.max, parameter.pickerData)
        // The adapter's listener shows a tip naming the max.
        adapter.setListener { showNormalTip(topBar, "最多只能选择${parameter.max}个") }
        val recycler = findViewById<RecyclerView>(R.id.recycler_picker_media)
        recycler.layoutManager = GridLayoutManager(this, 4)
        recycler.adapter = adapter

        findViewById<Button>(R.id.btn_picker_confirm).setOnClickListener {
            // Confirming with nothing checked only shows a tip and keeps the screen open.
            if (adapter.checkModels.isEmpty()) {
                showNormalTip(topBar, "请先选择")
                return@setOnClickListener
            }
            // The request code comes back unchanged, so a caller with several launches can tell
            // them apart.
            setResult(
                RESULT_OK, Intent().putExtra(EXTRA_REQUEST_CODE, parameter.requestCode)
                    .putParcelableArrayListExtra(EXTRA_DATA, adapter.checkModels)
            )
            finish()
        }

        // Loading waits for the grant. If access is denied, only a toast appears and the grid
        // stays empty.
        MyPermissionsUtils.requestPermissionsTurn(this, {
            val emptyView = findViewById<QMUIEmptyView>(R.id.empty_picker_media)
            // show(true) displays the loading indicator until the callback arrives.
            emptyView.show(true)
            MediaUtils.loadMedia(this, parameter.type, object : MediaUtils.LoadMediaCallback {
                override fun callback(list: ArrayList<MediaModel>?) {
                    adapter.setNewInstance(list)
                    // An empty result replaces the loading indicator with a message.
                    if (list.isNullOrEmpty()) emptyView.show("没有找到文件", null) else emptyView.hide()
                }
            })
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /**
     * These keys are shared with PickerMediaContract, which writes the parameter and reads the
     * result.
     */
    companion object {
        const val EXTRA_PARAMETER = "parameter"
        const val EXTRA_REQUEST_CODE = "requestCode"
        const val EXTRA_DATA = "data"
    }
}
