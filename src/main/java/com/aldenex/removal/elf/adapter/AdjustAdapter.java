/*
 * Lists plain strings and gives the row at the inherited checked position a fixed highlight color.
 * The constructor leaves the checked position unset, so it starts at the int field's default of 0.
 */
package com.aldenex.removal.elf.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;

import java.util.List;

public class AdjustAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {

    public AdjustAdapter(List<String> data) {
        super(R.layout.item_adjust, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        TextView textView=helper.getView(R.id.tv_item);
        textView.setText(item);
        if (getItemPosition(item)==baseCheckPosition){
            textView.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }else {
            // Rows are recycled, so the background must be reset here or a reused view would keep
            // an old highlight.
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
