/*
 * Converts a list of images to JPEG or WebP and can also shrink them by quality, by scale, or to a
 * typed width and height. Images come in through the "paths" extra that show passes. The picker
 * can replace them, and single items can be removed. The adapter's data is the one list that
 * compression reads later. The radio group decides which of three option panels is visible. At
 * save time the checked radio button picks the ImageUtils.compress overload. The work runs on a
 * background thread and refreshes the media store for each output path. It then closes the
 * activity on the UI thread.
 */
package com.aldenex.removal.elf.ui.second

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.aldenex.removal.elf.App
import com.aldenex.removal.elf.R
import com.aldenex.removal.elf.ad.AdActivity
import com.aldenex.removal.elf.adapter.FormatImageAdapter
import com.aldenex.removal.elf.adapter.TypesAdapter
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.space.GridSpaceItemDecoration
import com.aldenex.removal.elf.util.FileUtils
import com.aldenex.removal.elf.util.ImageUtils
import com.aldenex.removal.elf.util.MediaUtils
import com.aldenex.removal.elf.util.MyPermissionsUtils
import com.aldenex.removal.elf.view.PickerMediaContract
import kotlin.concurrent.thread
import org.jetbrains.anko.startActivity

class FormatImageActivity : AdActivity() {

    /**
     * Registered in initPickerPicture and launched from the picker row. Its result replaces the
     * adapter's data.
     */
    private lateinit var pickerPicture: ActivityResultLauncher<PickerMediaParameter>
    private var mAdapter: FormatImageAdapter? = null
    /**
     * Defaults to JPEG to match the default type "jpeg". The type click listener keeps the two in
     * step.
     */
    private var mFormat = Bitmap.CompressFormat.JPEG
    /**
     * Used only as the extension of each output file name, so "jpeg" and "jpg" both encode as
     * JPEG.
     */
    var type = "jpeg"
    /**
     * Filled from the "paths" extra and used only to seed the adapter. Later picks and removals
     * change the adapter, not this list.
     */
    var list: ArrayList<MediaModel> = arrayListOf()
    /**
     * The type click listener reads the chosen string back from typesAdapter by position.
     */
    private var types = arrayListOf("jpeg", "jpg", "webp")
    private lateinit var typesAdapter: TypesAdapter
    private var popup: QMUIPopup? = null

    companion object {
        /**
         * Does nothing when context is null. The data goes under the "paths" key, which
         * initPickerPicture reads back.
         */
        fun show(context: Context?, data: List<MediaModel>) {
            if (context != null) {
                context.startActivity<FormatImageActivity>("paths" to data)
            }
        }
    }

    /**
     * initPickerPicture runs first, so pickerPicture is registered before the picker row's click
     * listener can launch it.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片格式转换")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton()
            .setOnClickListener { finish() }
        initPickerPicture()
        initCompression()
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_image_format
    }

    private fun initPickerPicture() {
        pickerPicture =
            registerForActivityResult(PickerMediaContract()) { result ->
                if (result.isPicker()) {
                    // A successful pick replaces the whole selection instead of adding to it, and
                    // the count label is then refreshed.
                    mAdapter?.setNewInstance(result.resultData)
                    updatePickerSize()
                }
            }
        mAdapter = FormatImageAdapter()
        // Only taps on iv_item2 reach the child listener, which removes that image and refreshes
        // the count.
        mAdapter?.addChildClickViewIds(R.id.iv_item2)
        mAdapter?.setOnItemChildClickListener { _, _, position ->
            mAdapter?.removeAt(position)
            updatePickerSize()
        }
        // The activity must be started with the "paths" extra, as show does, since the result is
        // cast to a non-null list.
        list = intent.getParcelableArrayListExtra<MediaModel>("paths") as ArrayList<MediaModel>
        mAdapter?.setNewInstance(list)

        val pictureRecycler = findViewById<RecyclerView>(R.id.recycler_picture)
        // Images are laid out in two rows that scroll sideways.
        pictureRecycler.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
        pictureRecycler.adapter = mAdapter
        (pictureRecycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        typesAdapter = TypesAdapter(types)
        // The chosen type sets both the encoding (mFormat) and the extension of the output files.
        typesAdapter.setOnItemClickListener { _, _, position ->
            type = typesAdapter.getItem(position)
            mFormat = if (type == "webp") Bitmap.CompressFormat.WEBP else Bitmap.CompressFormat.JPEG
            // Moves the checked mark to the tapped type.
            typesAdapter.updateCheckPosition(position)
            //点击文件类型
        }
        val typesRecycler = findViewById<RecyclerView>(R.id.recycler_transform)
        // Three columns, one per entry in types.
        typesRecycler.layoutManager = GridLayoutManager(mActivity, 3)
        findViewById<RecyclerView>(R.id.recycler_transform).addItemDecoration(
            GridSpaceItemDecoration(3, QMUIDisplayHelper.dp2px(mContext, 0), QMUIDisplayHelper.dp2px(mContext, 10))
        )
        typesRecycler.adapter = typesAdapter
    }

    private fun updatePickerSize() {
        // The label is blank when nothing is selected, for example after the last image is
        // removed.
        val size = mAdapter?.itemCount ?: 0
        findViewById<TextView>(R.id.tv_picker_size).text =
            if (size > 0) "已选择${size}张图片" else ""
    }

    private fun initCompression() {
        val rgType =  findViewById<RadioGroup>(R.id.rg_type)
        // Each option shows its own panel and hides the other two, so exactly one panel is visible
        // after a change.
        rgType.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_type1 -> {
                    findViewById<ConstraintLayout>(R.id.cl_type1).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.cl_type2).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_type3).visibility = View.GONE
                }
                R.id.rb_type2 -> {
                    findViewById<ConstraintLayout>(R.id.cl_type1).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_type2).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.cl_type3).visibility = View.GONE
                }
                R.id.rb_type3 -> {
                    findViewById<ConstraintLayout>(R.id.cl_type1).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_type2).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.cl_type3).visibility = View.VISIBLE
                }
            }
        }
        findViewById<SeekBar>(R.id.sb_quality).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label shows progress plus 10, so progress 0 shows 10. compression applies
                // the same offset when it reads sb_quality.
                findViewById<TextView>(R.id.tv_quality).text = (10 + progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        findViewById<SeekBar>(R.id.sb_proportion).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same offset as the quality bar, shown as a percent. For example, progress 90
                // shows 100%.
                findViewById<TextView>(R.id.tv_proportion).text = "${(10 + progress)}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        findViewById<LinearLayout>(R.id.ll_picker).setOnClickListener {
            // The picker is limited to pictures, at most 100 of them.
            pickerPicture.launch(PickerMediaParameter().picture().max(100))
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            // Save needs at least one image. Width and height are required only when the
            // width/height option is checked.
            if ((mAdapter?.itemCount ?: 0) > 0) {
                if (this.findViewById<RadioButton>(R.id.rb_type2).isChecked) {
                    val width = findViewById<EditText>(R.id.et_width)
                    if (width.text.toString().isEmpty()) {
                        showNormalTip(findViewById(R.id.topBar), "请输入压缩宽")
                        return@setOnClickListener
                    }
                    val height = findViewById<EditText>(R.id.et_height)
                    if (height.text.toString().isEmpty()) {
                        showNormalTip(findViewById(R.id.topBar), "请输入压缩高")
                        return@setOnClickListener
                    }
                }

                // compression is started only from the permission callback, never directly from
                // this click.
                MyPermissionsUtils.requestPermissionsTurn(
                    this,
                    {
                        compression()
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            } else {
                showNormalTip(findViewById(R.id.topBar), "请选择图片")
            }
        }
    }


    private fun compression() {
        showLoading("正在转换...")
        thread {
            // Width and height are read per image from the text fields and parsed as floats. The
            // earlier check made sure only that they were not empty.
            if (findViewById<RadioButton>(R.id.rb_type2).isChecked) {//按宽高压缩
                mAdapter?.data?.forEach {
                    val path = App.getContext().imgPath + "/" + FileUtils.getRandomFileName() + "." + type
                    ImageUtils.compress(it.path,
                        findViewById<EditText>(R.id.et_width).text.toString().toFloat(),
                        findViewById<EditText>(R.id.et_height).text.toString().toFloat(),
                        mFormat, path
                    )
                    MediaUtils.refreshSystemMedia(this, path)
                }
            } else {
                // Each mode changes only one value. Quality mode keeps scale at 1, and proportion
                // mode keeps quality at 90. For example, proportion progress 40 gives a scale of
                // 0.5 at quality 90.
                var scale = 1f
                var quality = 90
                if (findViewById<RadioButton>(R.id.rb_type1).isChecked) {
                    // For example, progress 40 gives a quality of 50.
                    quality = 10 + findViewById<SeekBar>(R.id.sb_quality).progress
                } else {
                    // the proportion shown to the user is progress + 10 percent
                    scale = (10 + findViewById<SeekBar>(R.id.sb_proportion).progress) / 100f
                }
                // Every image gets its own path from FileUtils.getRandomFileName plus the chosen
                // extension, and that path is refreshed in the media store.
                mAdapter?.data?.forEach {
                    val path = App.getContext().imgPath + "/" + FileUtils.getRandomFileName() + "." + type
                    ImageUtils.compress(it.path, scale, mFormat, quality, path)
                    MediaUtils.refreshSystemMedia(this, path)
                }
            }
            // Dialog and toast calls must run on the main thread. finish runs only after every
            // image has been processed.
            runOnUiThread {
                hideLoading()
                Toast.makeText(mContext, "转换完成", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }


}
