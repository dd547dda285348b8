/*
 * Renders file rows with an icon or thumbnail, a time, an optional count line and a check icon,
 * and keeps the checked rows in checkModels. Row clicks and long clicks go to the Listener with
 * the row index, while taps on the check icon change the selection. In single mode each tap
 * replaces the selection and redraws the list. Otherwise the tap flips the icon level between 1
 * and 2 and adds or removes the item. setCheck, setunCheck and checkAll reset the selection and
 * redraw every row.
 */
package com.aldenex.removal.elf.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.HomeFileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * File list with a check icon on each row. It supports multi-select, or single-select when single
 * is true.
 */
public class HomeFileAdapter extends BaseQuickAdapter<HomeFileModel, BaseViewHolder> {

    private boolean isCheck;
    /**
     * Holds item references; contains and remove match entries through the model's equals.
     */
    private final ArrayList<HomeFileModel> checkModels = new ArrayList<>();
    private Listener listener;
    private boolean single = false;

    public HomeFileAdapter(List<HomeFileModel> data) {
        super(R.layout.item_home_file, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, HomeFileModel item) {
        helper.setText(R.id.tv_item_home_file_name, item.getFileName());
        helper.setText(R.id.tv_item_home_file_time, item.getTime());
        ImageView homeFileIcon = helper.getView(R.id.iv_item_home_file);
        // Rows with flag 9 get a centre-cropped Glide thumbnail of the file, with a placeholder
        // color while it loads. Every other flag uses the model's icon resource.
        if (item.getFlag() != 9) {
            homeFileIcon.setImageResource(item.getIcon());
        } else {
            Glide.with(getContext())
                    .load(item.getFile())
                    .placeholder(R.color.default_bg)
                    .apply(new RequestOptions().centerCrop())
                    .into(homeFileIcon);
        }
        TextView tvCount = helper.getView(R.id.tv_item_home_file_des);
        // The count view is set to GONE when the count text is null or empty, so it takes up no
        // space.
        if (TextUtils.isEmpty(item.getCount())) tvCount.setVisibility(View.GONE);
        else {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText(item.getCount());
        }
        ImageView icCheck = helper.getView(R.id.iv_item_home_file_check);
        icCheck.setVisibility(View.VISIBLE);
        // Level 2 is the checked state that the toggle below reads, and level 1 is unchecked.
        icCheck.setImageLevel(checkModels.contains(item)?2:1);
        // Handlers are set again on every bind because views are recycled, so each one captures
        // the item now shown.
        helper.getView(R.id.ll_item_home_file).setOnClickListener(v->{
            if (listener != null) {
                listener.onItemClick(item, getItemPosition(item));
            }
        });
        helper.getView(R.id.iv_item_home_file_check).setOnClickListener(v -> {
            // A single-mode tap always selects this item, even if it was already selected. The
            // full redraw clears the mark from whichever row held it.
            if (single){
                checkModels.clear();
                checkModels.add(item);
                notifyDataSetChanged();
                return;
            }
            if (listener != null) {
                // In multi mode a tap does nothing while no listener is set. The new level comes
                // from the current drawable level: 1 becomes 2 and adds the item, anything else
                // becomes 1 and removes it. Only this icon changes, so no redraw is needed.
                int level = icCheck.getDrawable().getLevel() == 1 ? 2 : 1;
                icCheck.setImageLevel(level);
                if (level == 2)
                    checkModels.add(item);
                else
                    checkModels.remove(item);
            }
        });
        helper.getView(R.id.ll_item_home_file).setOnLongClickListener(v -> {
            if (listener != null) listener.onItemLongClick(item, getItemPosition(item));
            // Consumed, so lifting the finger does not also click the row.
            return true;
        });

    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
        checkModels.clear();
        notifyDataSetChanged();
    }
    public void setunCheck() {
        checkModels.clear();
        notifyDataSetChanged();
    }

    /**
     * true copies every current item into the selection; false just empties it.
     */
    public void checkAll(boolean selectAll) {
        checkModels.clear();
        if (selectAll) checkModels.addAll(getData());
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so edits by callers change the selection directly.
     */
    public ArrayList<HomeFileModel> getCheckModels() {
        return checkModels;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public interface Listener {
        void onItemClick(HomeFileModel data, int position);
        void onItemLongClick(HomeFileModel data, int position);
    }
}
