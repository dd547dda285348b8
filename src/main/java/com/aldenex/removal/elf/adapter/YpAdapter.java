/*
 * Lists media items with name, duration and modification time, plus a check icon whose taps toggle
 * the item in checkModels. It has no click listener or single mode, and callers read the selection
 * through getCheckModels.
 */
package com.aldenex.removal.elf.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.MediaModel;
import com.aldenex.removal.elf.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class YpAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    private final ArrayList<MediaModel> checkModels = new ArrayList<>();

    public YpAdapter(List<MediaModel> data) {
        super(R.layout.item_yp, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MediaModel item) {
        helper.setText(R.id.tv_name, item.getName());
        // The size field shows the item's duration text, not a file size.
        helper.setText(R.id.tv_size, item.getDuration());
        helper.setText(R.id.tv_time, FileUtils.getModifiedTime(item.getPath()));
        ImageView icCheck = helper.getView(R.id.iv_item_home_file_check);
        icCheck.setVisibility(View.VISIBLE);
        // The level is set from membership on every bind, so a recycled row shows the correct
        // state.
        icCheck.setImageLevel(checkModels.contains(item) ? 2 : 1);
        helper.getView(R.id.iv_item_home_file_check).setOnClickListener(v -> {
            // Level 1 becomes 2 and adds the item; any other level becomes 1 and removes it. Only
            // this icon changes, so no redraw is triggered.
            int level = icCheck.getDrawable().getLevel() == 1 ? 2 : 1;
            icCheck.setImageLevel(level);
            if (level == 2) checkModels.add(item);
            else checkModels.remove(item);
        });
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<MediaModel> getCheckModels() {
        return checkModels;
    }
}
