/*
 * Lists option strings with a check image and starts with the first option checked. The choice
 * changes through the inherited updateCheckPosition, which redraws both affected rows.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;

import java.util.List;

public class CompressVidAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {

    public CompressVidAdapter(List<String> data) {
        super(R.layout.item_compress_vid, data);
        baseCheckPosition = 0;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_item, item);
        ImageView checkView = helper.getView(R.id.check);
        // Both branches set an image, so a recycled row never keeps another row's mark.
        if (baseCheckPosition == getItemPosition(item)) {
            checkView.setImageResource(R.mipmap.ys_sel);
        } else {
            checkView.setImageResource(R.mipmap.ys_nor);
        }
    }
}
