/*
 * Shows image items as a Glide thumbnail loaded from the item path, with the name and a line of
 * size and pixel dimensions. It keeps no selection state.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.MediaModel;

public class FormatImageAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public FormatImageAdapter() {
        super(R.layout.item_compress);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MediaModel item) {
        ImageView imgView=helper.getView(R.id.iv_item1);
        Glide.with(getContext())
                .load(item.getPath())
                .into(imgView);
        helper.setText(R.id.tv_item1,item.getName());
        // For example, a size text of 1.2MB with width 800 and height 600 gives "1.2MB，800*600",
        // joined by a full-width comma.
        helper.setText(R.id.tv_item2,item.getSize()+"，"+item.getWidth()+"*"+item.getHeight());
    }
}
