/*
 * Compresses the source path passed in the intent into an archive through P7ZipApi. It can
 * compress with or without a password, and a grid of six formats picks the archive type. The save
 * button and the grid clicks both record a choice and then show a video ad; adCloseCallBack later
 * reads clickTypePos and issetpass to decide what to do. If clickTypePos is -1, it builds a
 * compress command and runs it on a single worker thread. When the command succeeds, the result is
 * saved as a ChangeModel, an Acfinish event is posted and the screen closes.
 */
package com.aldenex.removal.elf.ui.second

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager

import com.chad.library.adapter.base.listener.OnItemClickListener
import com.hzy.libp7zip.P7ZipApi
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.ZipTypesAdapter
import com.aldenex.removal.elf.model.Acfinish
import com.aldenex.removal.elf.model.ChangeModel
import com.aldenex.removal.elf.space.GridSpaceItemDecoration
import com.aldenex.removal.elf.util.Command
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.ThisUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_zip_format.*

import org.greenrobot.eventbus.EventBus

class FormatZipActivity : AdActivity() {


    /**
     * This value becomes the file extension. It starts in lowercase, but picking an item from the
     * grid replaces it with that item's uppercase label, such as "7Z".
     */
    var type: String? = "zip"
    var savepath: String? = ThisUtils.savepath
    /**
     * Shown as a file count in tv_yxwjlb; it falls back to 1 when the intent has no "size" extra.
     */
    var size: Int = 1

    var path: String = ""
    var name: String? = FileUtils.getRandomFileName()


    override fun getContentViewId(): Int {
        return R.layout.activity_zip_format
    }


    private var mExecutor: ExecutorService? = null

    private var clickType: String? = null
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // The branch is posted to tv_bsz, so it runs on the main thread, where the views it
        // touches live.
        findViewById<TextView>(R.id.tv_bsz).post(Runnable {
            // A pending grid click takes priority and turns off password mode. Compression only
            // starts when clickTypePos is -1, which the save button sets before showing the ad.
            if (!TextUtils.isEmpty(clickType) && clickTypePos != -1) {
                type = clickType
                zipTypesAdapter.updateCheckPosition(clickTypePos)
                issetpass = false
                ivysjmf!!.setImageResource(R.mipmap.pdf_sel)
                ivysszmm!!.setImageResource(R.mipmap.pdf_nor)
            }else if(issetpass){
                type?.let { onCompressFilewithpass(path, savepath!!, it,inpupass.text.toString()) }
            }else{
                type?.let { onCompressFile(path, savepath!!, it) }
            }
        })
    }

    override fun init() {

        topBar.setTitle("压缩文件转换")
        topBar.addLeftBackImageButton().setOnClickListener { this.finish() }

        path = intent.getStringExtra("path").toString()




        savepath = intent.getStringExtra("savepath").toString()
        tv_yswjccwz.text = savepath

        tv_ysmc.setText(name)

        size = intent.getIntExtra("size", 1)

        // With a single worker thread, compress commands run one at a time, in the order they were
        // submitted.
        mExecutor = Executors.newSingleThreadExecutor()

        tv_yxwjlb.text = "" + size + "个"



        recycler_transform.setLayoutManager(GridLayoutManager(mActivity, 3))
        recycler_transform!!.addItemDecoration(
            GridSpaceItemDecoration(
                3,
                QMUIDisplayHelper.dp2px(mContext, 9),
                QMUIDisplayHelper.dp2px(mContext, 10)
            )
        )
        // The grid uses the adapter already built in the init block, which runs at construction,
        // before init() is called.
        recycler_transform.adapter = zipTypesAdapter
        // Besides marking the item as checked, a click stores the label and its position.
        // adCloseCallBack uses these to apply the choice again when the ad closes.
        zipTypesAdapter.setOnItemClickListener(OnItemClickListener { adapter, view, i ->
            clickType = zipTypesAdapter.getItem(i)
            clickTypePos = i
            type = clickType
            zipTypesAdapter.updateCheckPosition(i)
        })

        // The icon and the tv_bsz text do the same thing: they turn off password mode and swap the
        // two icons.
        findViewById<ImageView>(R.id.ivysjmf).setOnClickListener {
            issetpass = false
            ivysjmf!!.setImageResource(R.mipmap.pdf_sel)
            ivysszmm!!.setImageResource(R.mipmap.pdf_nor)
        }
        findViewById<TextView>(R.id.tv_bsz).setOnClickListener {
            issetpass = false
            ivysjmf!!.setImageResource(R.mipmap.pdf_sel)
            ivysszmm!!.setImageResource(R.mipmap.pdf_nor)
        }
        findViewById<ImageView>(R.id.ivysszmm).setOnClickListener {
            issetpass = true
            ivysjmf!!.setImageResource(R.mipmap.pdf_nor)
            ivysszmm!!.setImageResource(R.mipmap.pdf_sel)
            // Turning on password mode moves the grid check and the type back to ZIP (position 0).
            zipTypesAdapter.updateCheckPosition(0)
            type = zipTypesAdapter.getItem(0)
        }
        // This label does the same thing as the ivysszmm icon.
        findViewById<TextView>(R.id.tvszmm).setOnClickListener {
            issetpass = true
            ivysjmf!!.setImageResource(R.mipmap.pdf_nor)
            ivysszmm!!.setImageResource(R.mipmap.pdf_sel)
            zipTypesAdapter.updateCheckPosition(0)
            type = zipTypesAdapter.getItem(0)
        }
        findViewById<QMUIAlphaImageButton>(R.id.passsee).setOnClickListener {
            isshowpass = isshowpass.not()
            if(isshowpass){
                // The visible-password variation shows the typed characters; the branch below
                // hides them again.
                inpupass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                passsee.setImageResource(R.mipmap.ares)
            }else{
                inpupass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                passsee.setImageResource(R.mipmap.areu)
            }
        }
        // In password mode, an empty password field stops here with a toast and no ad is shown.
        // Otherwise clickTypePos is reset so that adCloseCallBack compresses instead of applying a
        // grid choice.
        qib_save.setOnClickListener {
            if (issetpass) {
                if (TextUtils.isEmpty(inpupass.text.toString())) {
                    Toast.makeText(this,"请先输入密码",Toast.LENGTH_SHORT).show()
                } else {
                    clickTypePos = -1
                    showVideoAd()
                }
            } else {
                clickTypePos = -1
                showVideoAd()
            }
        }
        // The result is registered during init(), as the Activity Result API requires. A RESULT_OK
        // reply replaces savepath with its "path" extra.
        val selectSavePath = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                savepath = data?.getStringExtra("path")
                tv_yswjccwz.text = savepath
            }
        }
        tv_yswjccwz.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                SelectActivity::class.java
            )
            selectSavePath.launch(intent)
        })
    }


    var zipTypesAdapter: ZipTypesAdapter
    private var clickTypePos: Int = -1
    /**
     * Index 0 must stay "ZIP", because both password toggles select position 0.
     */
    init {
        val types = ArrayList<String>()
        types.add("ZIP")
        types.add("TAR")
        types.add("7Z")
        types.add("XZ")
        types.add("BZIP2")
        types.add("GZIP")
        zipTypesAdapter =ZipTypesAdapter(types)
    }
    var issetpass = false
    var isshowpass = false
    private fun onCompressFile(path: String, savepath: String, type: String) {
            showLoading("压缩中")
        val compressCmd =
            Command.getCompressCmd(path, savepath + "/" + tv_ysmc.text.toString() + "." + type, type)
        runCommand(compressCmd)
    }

    private fun onCompressFilewithpass(path: String, savepath: String, type: String,password:String) {
        showLoading("压缩中")
        val compressCmd =
            Command.getCompressCmd(path, savepath + "/" + tv_ysmc.text.toString() + "." + type, type,password)
        runCommand(compressCmd)
    }

    private fun runCommand(cmd: String) {
        mExecutor?.submit(Runnable {
            // This runs on the executor thread; any return value other than 0 counts as failure.
            val ret = P7ZipApi.executeCommand(cmd);
            // The result goes back to the main thread, because the toasts, the tv_ysmc text and
            // finish() all need it.
            topBar.post {
                if (ret != 0) {

                    Toast.makeText(this,"压缩文件中有不支持压缩文件",Toast.LENGTH_SHORT).show()
                } else {

                    Toast.makeText(this,"压缩成功",Toast.LENGTH_SHORT).show()

                    val changeModel = ChangeModel()
                    changeModel.ys = 1
                    // The path is rebuilt from tv_ysmc, savepath and type as they are when the
                    // command finishes, not as they were when it was submitted.
                    changeModel.path = savepath + "/" + tv_ysmc.text.toString() + "." + type
                    changeModel.date = FileUtils.getCurrentTime()
                    changeModel.name = tv_ysmc.text.toString()

                    changeModel.save()

                    // Other screens that subscribe to Acfinish can close themselves when
                    // compression succeeds.
                    EventBus.getDefault().post(Acfinish())

                    finish()
                }
                // The loading view is hidden in both branches, including after finish() has been
                // called.
                hideLoading()
            }
        })
    }

    /** A compress already running finishes; the thread then ends. */
    override fun onDestroy() {
        super.onDestroy()
        mExecutor?.shutdown()
    }
}
