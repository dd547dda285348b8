/*
 * Lists string options for a single choice and starts with the first option checked. The checked
 * row gets the selected background and every other row the normal one, so recycled rows never keep
 * a stale mark.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;

import java.util.List;

public class TypesAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {

    public TypesAdapter(List<String> data) {
        super(R.layout.item_types, data);
        baseCheckPosition = 0;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        TextView textView = helper.getView(R.id.tv_item);
        textView.setText(item);
        if (getItemPosition(item) == baseCheckPosition) {
            textView.setBackgroundResource(R.mipmap.tans_audio_check_sel);
        } else {
            textView.setBackgroundResource(R.mipmap.tans_audio_check_nor);
        }
    }

}
