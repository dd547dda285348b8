/*
 * Displays a list of drawable resource ids, one image per row, with no selection or click logic of
 * its own.
 */
package com.aldenex.removal.elf.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;

import java.util.List;

public class TabAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public TabAdapter(List<Integer> data) {
        super(R.layout.item_tab, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Integer item) {
        // Each item goes straight to setImageResource, so every entry must be a valid drawable id.
        helper.setImageResource(R.id.img, item);
    }

}
