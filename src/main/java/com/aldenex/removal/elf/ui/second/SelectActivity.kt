/*
 * Lets the user pick a folder by browsing subfolders of external storage, never going above its
 * root. open() is the single place that changes current, the label and the list, so every tap goes
 * through it. The confirm button returns whatever folder is current.
 */
package com.aldenex.removal.elf.ui.second

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.base.BaseActivity
import com.aldenex.removal.elf.util.ThisUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.io.File
import kotlinx.android.synthetic.main.activity_select.*

/**
 * 选择压缩文件的保存位置：点文件夹进入，点路径返回上一级，按钮以 RESULT_OK 返回当前文件夹（extra "path"）
 */
class SelectActivity : BaseActivity() {
    // Read once when the activity is built, so every comparison below uses the same root string.
    private val root = ThisUtils.absolutePath
    private var current = File(root)
    private val adapter = object : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_home_file) {
        override fun convert(holder: BaseViewHolder, item: File) {
            holder.setText(R.id.tv_item_home_file_name, item.name)
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_select
    }

    override fun init() {
        topBar.setTitle("选择保存位置")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        recycler_folder.layoutManager = LinearLayoutManager(mActivity)
        recycler_folder.adapter = adapter
        adapter.setOnItemClickListener { _, _, i -> open(adapter.getItem(i)) }
        // At the root a tap on the label does nothing, which keeps browsing inside root.
        tv_folder.setOnClickListener { if (current.absolutePath != root) open(current.parentFile!!) }
        btn_confirm.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("path", current.absolutePath))
            finish()
        }
        open(current)
    }

    private fun open(folder: File) {
        current = folder
        // At the root the label shows only the path. Below it, the label adds a line hinting that
        // a tap goes back.
        tv_folder.text = if (folder.absolutePath == root) root else "返回上一级\n" + folder.absolutePath
        // Plain files and folders whose names start with a dot are left out. The sort ignores
        // case, so "Music", "alarms" and "DCIM" list as alarms, DCIM, Music.
        adapter.setList(folder.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }?.sortedBy { it.name.lowercase() })
    }
}
