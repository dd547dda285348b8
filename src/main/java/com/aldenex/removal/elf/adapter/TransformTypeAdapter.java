/*
 * Lists conversion type options with the first one checked, giving the checked row the selected
 * background and the others the normal one. The no-argument constructor takes its list from
 * ThisUtils.getTransformType, while the other accepts any list.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.TransformTypeModel;
import com.aldenex.removal.elf.util.ThisUtils;

import java.util.List;

public class TransformTypeAdapter extends BaseCheckPositionAdapter<TransformTypeModel, BaseViewHolder> {

    public TransformTypeAdapter() {
        this(ThisUtils.getTransformType());
    }

    public TransformTypeAdapter(List<TransformTypeModel> data) {
        super(R.layout.item_transform_type, data);
        baseCheckPosition = 0;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, TransformTypeModel item) {
        TextView textView = helper.getView(R.id.tv_item);
        // The label text comes from each model's getType.
        textView.setText(item.getType());
        if (getItemPosition(item) == baseCheckPosition) {
            textView.setBackgroundResource(R.mipmap.tans_audio_check_sel);
        } else {
            textView.setBackgroundResource(R.mipmap.tans_audio_check_nor);
        }
    }

}
