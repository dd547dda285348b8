/*
 * Shows files by name, size, modification time and type icon, with a selection image drawn from
 * the inherited checked position. That position starts at -1, so no file is checked and
 * getCheckData returns null until updateCheckPosition is called.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.FileBean;
import com.aldenex.removal.elf.util.FileUtils;

import java.util.List;

public class ChoiceAdapter extends BaseCheckPositionAdapter<FileBean, BaseViewHolder> {

    public ChoiceAdapter(List<FileBean> data) {
        super(R.layout.item_choice, data);
        baseCheckPosition = -1;
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        helper.setText(R.id.tv_name, FileUtils.getFileName(item.getPath()));
        helper.setText(R.id.tv_size, item.getSize());
        helper.setText(R.id.tv_time, FileUtils.getModifiedTime(item.getPath()));
        helper.setImageResource(R.id.iv_icon, FileUtils.getFileIconByPath(item.getPath()));
        ImageView checkView = helper.getView(R.id.check);
        // getItemPosition finds this item's row index, so only the row equal to baseCheckPosition
        // gets the selected image.
        if (baseCheckPosition == getItemPosition(item)) {
            checkView.setImageResource(R.mipmap.pdf_sel);
        } else {
            checkView.setImageResource(R.mipmap.pdf_nor);
        }
    }
}
