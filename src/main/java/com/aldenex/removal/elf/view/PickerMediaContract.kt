/*
 * Connects callers to PickerMediaActivity through the Activity Result API. createIntent puts the
 * parameter in the intent, and parseResult turns whatever comes back into a PickerMediaResult.
 */
package com.aldenex.removal.elf.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.aldenex.removal.elf.model.MediaModel
import com.aldenex.removal.elf.model.PickerMediaParameter
import com.aldenex.removal.elf.model.PickerMediaResult

/**
 * 打开媒体选择界面（PickerMediaActivity）；选好返回 isPicker = true、所选文件和启动时的请求码，
 * 没选就返回的得到 isPicker = false 和空列表。
 */
class PickerMediaContract : ActivityResultContract<PickerMediaParameter, PickerMediaResult>() {

    /**
     * The parameter travels as a parcelable extra under the key the activity reads.
     */
    override fun createIntent(context: Context, input: PickerMediaParameter): Intent =
        Intent(context, PickerMediaActivity::class.java).putExtra(PickerMediaActivity.EXTRA_PARAMETER, input)

    /**
     * Only RESULT_OK with an intent counts as a pick. A missing request code becomes 0 and a
     * missing list becomes empty.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): PickerMediaResult =
        if (resultCode == Activity.RESULT_OK && intent != null) {
            PickerMediaResult(
                true, intent.getIntExtra(PickerMediaActivity.EXTRA_REQUEST_CODE, 0),
                intent.getParcelableArrayListExtra<MediaModel>(PickerMediaActivity.EXTRA_DATA) ?: arrayListOf()
            )
        } else {
            // Back, or any other result, yields isPicker = false with an empty list.
            PickerMediaResult(false, 0, arrayListOf())
        }
}
