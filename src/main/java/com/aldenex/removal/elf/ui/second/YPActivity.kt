/*
 * Lists device audio in a RecyclerView, lets the user tick several files, and sends the chosen
 * paths to FormatZipActivity. loadyp() shows a spinner, and MediaUtils.loadAudios fills the shared
 * adapter through a callback. The toolbar button later reads adapter.checkModels. Two banner slots
 * are filled through the base AdActivity, and an Acfinish event closes the screen.
 */
package com.aldenex.removal.elf.ui.second

import android.text.TextUtils
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.YpAdapter
import com.aldenex.removal.elf.model.Acfinish
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.ThisUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class YPActivity : AdActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_ypactivity
    }


    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择音频")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { onBackPressed() }
        findViewById<RecyclerView>(R.id.recycler_mine).layoutManager =
            LinearLayoutManager(mActivity)

        findViewById<RecyclerView>(R.id.recycler_mine).adapter = adapter
        // With a null or empty checkModels, only a toast is shown. Otherwise the paths are joined,
        // so a.mp3 and b.mp3 become a.mp3' 'b.mp3. The count and a save name derived from the
        // first selected path go along as extras.
        findViewById<QMUIAlphaImageButton>(R.id.qib_sys).setOnClickListener {
            adapter.checkModels?.takeIf { it.isNotEmpty() }?.let { models ->
                var path = ""
                for (model in models) {
                    if (TextUtils.isEmpty(path)) {
                        path = model.path
                    } else {
                        path = path + "' '" + model.path
                    }
                }
                startActivity<FormatZipActivity>(
                    "path" to path, "size" to models.size,
                    "savepath" to ThisUtils.getFileNameNoEx(models[0].path)
                )
            } ?: run {
                Toast.makeText(this, "请先选择", Toast.LENGTH_SHORT).show()
            }

        }
        loadyp()
        showSecondPageAd_TwoBanner(
            findViewById<FrameLayout>(R.id.bannerView),
            findViewById<FrameLayout>(R.id.bannerView2)
        )
    }

    /**
     * Runs on the main thread whenever an Acfinish event is posted and closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun acClose(event: Acfinish) {
        finish()
    }

    /**
     * Created empty at construction and filled by loadyp(); init() attaches this same instance to
     * the list.
     */
    var adapter = YpAdapter(mutableListOf())


    private fun loadyp() {
        showLoading("加载中")
        MediaUtils.loadAudios(this, object : MediaUtils.LoadMediaCallback {
            override fun callback(list: ArrayList<MediaModel>?) {
                adapter.setNewInstance(list)
                hideLoading()
            }
        })
    }


}
