/*
 * Shows the folders and files under a storage root so the user can browse into folders, select
 * entries to compress or delete, and unpack archives. init picks the root from the intent and
 * checks storage permission, and getPermissionCallback builds the adapter from files() and wires
 * the buttons once access is granted. mCurrentFile is the folder on screen, and mPositions
 * remembers the clicked rows so onBack can scroll back. Compress and unpack store their target in
 * adCheckModels or path, show a video ad, and adCloseCallBack then runs the pending action.
 * Unpacking runs on the single-thread mExecutor and posts its result back through tv_home_folder.
 */
package com.aldenex.removal.elf.ui.second

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.hzy.libp7zip.P7ZipApi
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.HomeFileAdapter
import com.aldenex.removal.elf.model.Acfinish
import com.aldenex.removal.elf.model.HomeFileModel
import com.aldenex.removal.elf.util.Command
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.util.ThisUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.android.synthetic.main.activity_folder_all.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * 选择要压缩的本地文件，可浏览目录、删除文件或解压压缩包
 */
class AllFolderActivity : AdActivity() {
    /**
     * Only read by onBack, which reports the back press as handled without moving whenever this is
     * true.
     */
    private var isChecked = false
    /**
     * The folder currently listed; getPermissionCallback first sets it to rootPath, and item
     * clicks and onBack change it.
     */
    private lateinit var mCurrentFile: File
    /**
     * A single thread, so unpacks run one at a time in the order they were submitted.
     */
    private var mExecutor: ExecutorService? = null
    var savepath =""
    /**
     * The top of navigation: onBack stops here and isEmpty hides the go-up button here. Both
     * compare it by exact string equality with File.absolutePath.
     */
    var rootPath: String? = ThisUtils.absolutePath
    private var isfirst =true
    private val mCurrentDialogStyle = R.style.QMUI_Dialog
    /**
     * The fields are zero-padded, so string order equals date order for sort 3. Files changed on
     * the same day compare equal.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    /**
     * A stack of row positions, pushed when a folder row is clicked and popped by onBack to scroll
     * back to that row.
     */
    private val mPositions = LinkedList<Int>()
    // 1：按名称，2：按类型，3：按时间
    private var sort = 1
    var model  = HomeFileModel()
    /**
     * The archive waiting for the ad to close; empty means no unpack is pending.
     */
    var path = ""

    /**
     * A copy of the selection made when 压缩 is tapped. adCloseCallBack uses it ahead of any pending
     * path and then clears it.
     */
    var adCheckModels: MutableList<HomeFileModel> = mutableListOf()

    /**
     * Created only in getPermissionCallback, so the compress button checks isInitialized before
     * reading it.
     */
    lateinit var adapter: HomeFileAdapter


    /**
     * The intent's "flag" extra picks the root: 0 and 1 use ThisUtils.absolutePath, and any other
     * value reads the "path" extra. Listing starts at once if either storage permission is
     * granted; otherwise the empty view offers 去授权.
     */
    override fun init() {

        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择压缩文件")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener{ onBackPressed()}
        when(intent.getIntExtra("flag",0)){
            0->{
                rootPath = ThisUtils.absolutePath
            }
            1->{
                rootPath = ThisUtils.absolutePath

            }else->{
            rootPath = intent.getStringExtra("path")
            }

        }


        findViewById<TextView>(R.id.tv_home_folder).text = rootPath
        mExecutor = Executors.newSingleThreadExecutor()
        if(!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)&&!XXPermissions.isGranted(this, Permission.WRITE_EXTERNAL_STORAGE)){
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(false,"未授予访问存储权限，无法访问本地文件","","去授权"){
                QMUIDialog.MessageDialogBuilder(this)
                    .setTitle("使用该功能需要以下权限：")
                    .setMessage("存储权限/照片权限说明:用于在获取文件场景中读取和写入相册和文件内容")
                    .addAction("取消", QMUIDialogAction.ActionListener { dialog, index ->
                        run {
                            dialog.dismiss()
                        }
                    })
                    .addAction(0, "授权", QMUIDialogAction.ACTION_PROP_NEGATIVE,
                        QMUIDialogAction.ActionListener { dialog, index ->
                            run {
                                // Only MANAGE_EXTERNAL_STORAGE is requested here. On success the
                                // empty view switches to loading and the folder is listed.
                                MyPermissionsUtils.requestPermissionsTurn( this, object :MyPermissionsUtils.HavePermissionListener{
                                    override fun havePermission() {
                                        findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(true,"正在加载...",null,null,null)
                                        getPermissionCallback()

                                    }
                                }, Permission.MANAGE_EXTERNAL_STORAGE)

                                // The dialog closes as soon as the request starts, without waiting
                                // for the result.
                                dialog.dismiss()
                            }
                        })
                    .show()
            }

        } else {
            getPermissionCallback()
        }

        // Unlike iv_home_file_compress, this button calls compress directly, with no ad first.
        qib_sys.setOnClickListener{
            // Nothing is listed, so nothing can be chosen, until storage access is granted.
            val selected=if (::adapter.isInitialized) adapter.checkModels else null
            if(selected.isNullOrEmpty()){
                Toast.makeText(this,"请先选择",Toast.LENGTH_SHORT).show()
            }else{
                compress(selected)
            }
        }
        showSecondPageAd_TwoBanner(bannerView,bannerView2)
    }

    /** Opens FormatZipActivity with the selected entries (下一步, and 压缩 once the ad closes). */
    private fun compress(selected: List<HomeFileModel>) {
        // Paths are joined with "' '": selecting /a/x and /a/y gives "/a/x' '/a/y". A single entry
        // gives just its path.
        var srcPath = ""
        for(item in selected) {
            srcPath = if (TextUtils.isEmpty(srcPath)) {
                item.folderPath
            } else {
                srcPath + "' '" + item.folderPath
            }
        }

        // The save folder comes only from the first selected entry: /a/x.txt gives
        // "/a/x" through getFileNameNoEx (7z creates the missing folder).
        startActivity<FormatZipActivity>("path" to srcPath, "size" to selected.size,"savepath" to ThisUtils.getFileNameNoEx(selected[0].folderPath))
    }

    /** Runs what 压缩 or 是 (unpack) left for after the ad, then forgets it. */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted so the pending action runs after the ad's own close handling finishes.
        tv_home_folder.post {
            // If both a selection and an archive are pending, only the compress runs, and path is
            // kept for the next close.
            if (adCheckModels.isNotEmpty()) {
                compress(adCheckModels)
                adCheckModels.clear()
            } else if (path.isNotEmpty()) {
                val src = path
                // Cleared before the work starts, so a repeated close callback does not unpack the
                // same archive twice.
                path = ""
                showLoading("正在解压...")
                // Into a folder named after the archive, beside it: /a/b.zip gives /a/b.
                mExecutor?.submit {
                    // executeCommand blocks the executor thread. A return of 0 counts as success,
                    // and any other value shows 解压失败.
                    val ret = P7ZipApi.executeCommand(Command.getExtractCmd(src, ThisUtils.getFileNameNoEx(src)))
                    // Back on the UI thread, because the loading view, the toast and the adapter
                    // are all touched here.
                    tv_home_folder.post {
                        hideLoading()
                        Toast.makeText(mActivity, if (ret == 0) "解压成功" else "解压失败", Toast.LENGTH_SHORT).show()
                        // Relists mCurrentFile, so the new folder appears if the user is still in
                        // the archive's folder.
                        adapter.setList(files())
                        isEmpty()
                    }
                }
            }
        }
    }

    /**
     * Can run from init, from the permission grant, or from turnSystemPermissionBack. Each call
     * resets the listing to rootPath with a fresh adapter and listeners.
     */
    fun getPermissionCallback(){
        mCurrentFile = File(rootPath)
        adapter = HomeFileAdapter(files())
        adapter.setListener(object : HomeFileAdapter.Listener {
            override fun onItemClick(model: HomeFileModel, position: Int) {
                // Flag 0 marks a folder in getItemModel; the tapped row's position is pushed so
                // onBack can return to it.
                if (model.flag == 0) {
                    mPositions.addLast(position)
                    tv_home_folder.text = "返回上一级\n" + model.folderPath
                    mCurrentFile = model.file
                    adapter.setList(files())
                    // Clears checks after the new listing, so entries from the folder just left
                    // are not carried into a compress or delete.
                    adapter.setunCheck()

                    if (adapter.itemCount > 0) {
                        recycler_home.scrollToPosition(0)
                    }
                    isEmpty()
                }else{
                    // Files go to openFile, which acts only on flag 1.
                    openFile(model)
                }
            }

            override fun onItemLongClick(model: HomeFileModel, position: Int) {
            }
        })

        recycler_home.layoutManager = LinearLayoutManager(mActivity)
        recycler_home.adapter = adapter
        isEmpty()

        initClickListener()

    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        // On returning from system settings, only MANAGE_EXTERNAL_STORAGE is checked before
        // listing.
        if(XXPermissions.isGranted(mActivity, Permission.MANAGE_EXTERNAL_STORAGE)){
            findViewById<QMUIEmptyView>(R.id.empty_picker_media).show(true,"正在加载",null,null,null)
            getPermissionCallback()

        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_folder_all

    }

    /**
     * Any posted Acfinish event closes this screen on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acClose(event: Acfinish) {
        finish()
    }

    /**
     * Returns an empty list if mCurrentFile is missing, is not a folder, or list() returns null.
     * Names starting with "." and the exact name "Android" are skipped.
     */
    private fun files(): List<HomeFileModel> {
        val list: MutableList<HomeFileModel> = ArrayList()
        if (mCurrentFile.exists()) {
            if (mCurrentFile.isDirectory) {
                val files = mCurrentFile.list() ?: return list
                for (file in files) {
                    if (file.startsWith(".")) continue
                    if ("Android" == file) continue
                    val itemFile = File("${mCurrentFile.absolutePath}/$file")
                    // Drops entries that vanish between list() and this check.
                    if (!itemFile.exists()) continue
                    list.add(getItemModel(file, itemFile))
                }
            }
        }
        return sort(list)

    }

    /**
     * Folders get flag 0, the folder icon and a count such as "3项" from list(), with hidden
     * entries included; an unreadable folder shows "0项". Files take their flag and icon from
     * setFlagAndIcon.
     */
    private fun getItemModel(fileName: String, itemFile: File): HomeFileModel {
        val model = HomeFileModel()
        model.fileName = fileName
        model.file = itemFile
        model.folderPath = model.file.absolutePath
        model.time = simpleDateFormat.format(model.file.lastModified())
        if (model.file.isFile) {
            model.setFlagAndIcon()
        } else {
            model.count = (model.file.list()?.size ?: 0).toString() + "项"
            model.flag = 0
            model.icon = R.mipmap.ic_wjj
        }

        return model
    }

    /**
     * Sorts the given list in place and returns the same list. sort stays 1 in this class, so the
     * order is by lower-cased name in the default locale.
     */
    private fun sort(models: MutableList<HomeFileModel>): List<HomeFileModel> {
        Collections.sort(models, object : Comparator<HomeFileModel> {
            override fun compare(model1: HomeFileModel, model2: HomeFileModel): Int {

                val cmp = when (sort) {
                    2 -> model1.flag.compareTo(model2.flag)
                    3 -> model1.time.compareTo(model2.time)
                    else -> model1.fileName.toLowerCase(Locale.getDefault())
                        .compareTo(model2.fileName.toLowerCase(Locale.getDefault()))
                }

                // Maps the difference to -1, 0 or 1: "b" against "a" gives 1. Collections.sort is
                // stable, so ties keep list() order.
                return when {
                    cmp > 0 -> 1
                    cmp < 0 -> -1
                    else -> 0
                }
            }
        })
        return models
    }



    /**
     * Hides the empty view when rows exist. At the root it only says 空文件夹, because onBack cannot
     * go higher there; elsewhere it adds a button that calls onBack.
     */
    fun isEmpty() {
        if (adapter.itemCount > 0) {
            empty_picker_media.hide()
        } else if (mCurrentFile.absolutePath == rootPath) {
            empty_picker_media.show("空文件夹", null)
        } else {
            empty_picker_media.show(false,"空文件夹", null, "返回上级目录") { onBack() }
        }
    }

    /**
     * Shared by the compress, move and delete buttons. With nothing checked, each one shows the
     * same toast and stops.
     */
    private val opListener = View.OnClickListener { v ->
        val checkModels = adapter.checkModels
        if (checkModels.size==0) {
            Toast.makeText(mActivity, "您还未选择文件或文件夹！", Toast.LENGTH_LONG).show()
            return@OnClickListener
        }
        if (v == iv_home_file_compress) {
            adCheckModels.clear()
            // Copied because the adapter's selection may change before the ad closes.
            adCheckModels.addAll(checkModels)
            showVideoAd()
        } else if (v == iv_home_file_delete) {
            deleteFileOrDirDialog(QMUIDialogAction.ActionListener { dlg: QMUIDialog, _: Int ->
                dlg.dismiss()
                showLoading("正在删除...")
                var deleted = true
                // Runs on the UI thread and stops at the first failure. With three selected and
                // the second failing, the first is gone from disk and list, while the second and
                // third stay.
                for (model in checkModels) {
                    deleted = if (model.file.isFile) {
                        FileUtils.delFile(model.file.absolutePath)
                    } else {
                        FileUtils.deleteDirectory(model.file.absolutePath)
                    }
                    if (!deleted) break
                    adapter.remove(model)
                    isEmpty()
                }
                // Deleted entries must not stay selected for a later compress.
                adapter.setunCheck()
                if (deleted) {
                    Toast.makeText(mActivity, "删除成功！", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(mActivity, "删除失败（部分或全部）！", Toast.LENGTH_LONG).show()
                }
                hideLoading()
            })
        }
    }

    private fun initClickListener() {
        // Tapping the folder header goes up one level, the same as onBack.
        tv_home_folder.setOnClickListener { onBack() }
        iv_home_file_compress.setOnClickListener(opListener)
        iv_home_file_move.setOnClickListener(opListener)
        iv_home_file_delete.setOnClickListener(opListener)
    }

    fun deleteFileOrDirDialog(listener: QMUIDialogAction.ActionListener?) {
        QMUIDialog.MessageDialogBuilder(mActivity)
            .setMessage("确定删除选中文件或文件夹（包含文件夹里的内容）吗？")
            .addAction("取消") { dlg, _ -> dlg.dismiss() }
            .addAction("确定", listener)
            .show()
    }

    /**
     * Only flag 1 entries are handled, through unZip. An exception there is caught and shown as a
     * tip.
     */
    private fun openFile(model: HomeFileModel){
        if(model.file.exists()){
            try {
                when(model.flag){//文件类型判断
                    1->{
                        unZip(model)
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
                showNormalTip(tv_home_folder,"未找到能打开当前文件的程序！")
            }

        }


    }
    /**
     * Only asks for confirmation. 是 stores the path and shows the ad, and adCloseCallBack does the
     * unpacking.
     */
    private fun unZip(model: HomeFileModel){

        QMUIDialog.MessageDialogBuilder(mActivity)
            .setMessage("是否需要解压此文件？")
            .addAction("否") { dlg, _ -> dlg.dismiss() }
            .addAction("是"){dlg,_ ->
                this@AllFolderActivity.model=model
                dlg.dismiss()
                path= model.folderPath
                showVideoAd()
            }
            .show()
    }

    /**
     * Returns true when it moved up a level, or when isChecked is set. At rootPath it returns
     * false, so the caller can handle the back press itself.
     */
    fun onBack(): Boolean {
        if (isChecked) return true
        val oldPath = mCurrentFile.absolutePath
        if (oldPath != rootPath) {
            // The parent is cut at the last "/": "/a/b/c" gives "/a/b". At the root the header
            // shows the plain path; elsewhere it is prefixed with 返回上一级.
            val newIndex = oldPath.lastIndexOf("/")
            val parentPath = oldPath.substring(0, newIndex)
            if (parentPath == rootPath) {
                tv_home_folder.text = rootPath
            } else {
                tv_home_folder.text = "返回上一级\n$parentPath"
            }
            mCurrentFile = File(parentPath)
            adapter.setList(files())
            isEmpty()
            // The check keeps the pop from failing on an empty stack when the folder was not
            // entered by a click.
            if (mPositions.size > 0) {
                recycler_home.scrollToPosition(mPositions.last)
                mPositions.removeLast()
            }
            return true
        }
        return false
    }

    /** An unpack already running finishes; the thread then ends. */
    override fun onDestroy() {
        super.onDestroy()
        mExecutor?.shutdown()
    }

    private interface ModifyListener {
        fun onSure(builder: QMUIDialog, input: String)
    }

}
