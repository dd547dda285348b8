/*
 * Shows media cells with a thumbnail or audio icon, a checkbox and a duration label, and tracks
 * checked items up to maxCheckSize. The adapter registers itself as its own item click listener,
 * so each cell tap goes to onItemClick, which updates checkModels and redraws the affected rows.
 * The checkbox only mirrors that list on each bind.
 */
package com.aldenex.removal.elf.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class PickerMediaAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {

    private final int maxCheckSize;
    private final ArrayList<MediaModel> checkModels = new ArrayList<>();
    private Listener mListener;

    public PickerMediaAdapter(List<MediaModel> data, int maxCheckSize) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCheckSize = maxCheckSize;
    }

    /**
     * Copies the given items into the selection, so later picks do not edit the caller's list.
     */
    public PickerMediaAdapter(List<MediaModel> data, int maxCheckSize, ArrayList<MediaModel> checkModels) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);
        this.maxCheckSize = maxCheckSize;
        this.checkModels.clear();
        this.checkModels.addAll(checkModels);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 imageView = helper.getView(R.id.qiv2_item);
        // Audio shows a fixed icon centred without cropping; any other flag loads the item path
        // through Glide, cropped to fill.
        if (item.getFlag() == MediaModel.FLAG_AUDIO) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.icon_audio);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext())
                    .load(item.getPath())
                    .into(imageView);
        }
        CheckBox checkBox = helper.getView(R.id.cb_item);
        // The checked state is rebuilt from the selection on every bind, so recycled cells show
        // the right state.
        checkBox.clearFocus();
        checkBox.setChecked(checkModels.contains(item));
        TextView textView = helper.getView(R.id.tv_item);
        // An image has no duration.
        if (item.getFlag() == MediaModel.FLAG_IMAGE) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.getDuration());
        }
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Tapping a checked item unchecks it. For an unchecked item with a limit of 1 and one item
        // already picked, the old pick is swapped out. With any other limit, a tap at the limit
        // only calls maxPickerPrompt; for example, with a limit of 3 and 3 picked, a fourth tap
        // changes nothing. Below the limit the item is added.
        MediaModel item = getItem(position);
        if (checkModels.contains(item)) {
            checkModels.remove(item);
            notifyItemChanged(position);
        } else {
            if (maxCheckSize == 1 && checkModels.size() == maxCheckSize) {
                // The old row's index is looked up before clearing, so that row can be redrawn
                // without its check.
                int index = getItemPosition(checkModels.get(0));
                checkModels.clear();
                notifyItemChanged(index);
                checkModels.add(item);
                notifyItemChanged(position);
                return;
            }
            if (checkModels.size() == maxCheckSize) {
                if (mListener != null) {
                    mListener.maxPickerPrompt();
                }
            } else {
                checkModels.add(item);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public ArrayList<MediaModel> getCheckModels() {
        return checkModels;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        //达到最大可选个数
        void maxPickerPrompt();
    }
}
