/*
 * Lists track names with a play/pause icon and a second "use" icon, and tracks two separate row
 * indexes where -1 means none. A tap on play is reported to the listener, which then calls
 * updatePlayPosition. The use mark is toggled inside the adapter and read back with
 * getUsePosition. Both updates redraw only the old and new rows.
 */
package com.aldenex.removal.elf.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.aldenex.removal.elf.R;

import java.util.List;

public class MusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    //正在播放的位置
    private int playPosition = -1;
    //已设置为音乐的位置
    private int usePosition = -1;
    private Listener mListener;

    public MusicAdapter(List<String> data) {
        super(R.layout.item_music2, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        ImageView ivItem1 = helper.getView(R.id.iv_item1);
        int position = getItemPosition(item);
        if (position == playPosition) {
            ivItem1.setImageResource(R.mipmap.audio_icon_pause);
        } else {
            ivItem1.setImageResource(R.mipmap.audio_icon_play);
        }
        helper.setText(R.id.tv_item, item);
        ImageView ivItem2 = helper.getView(R.id.iv_item2);
        if (position == usePosition) {
            ivItem2.setImageResource(R.mipmap.icon_user_t);
        } else {
            ivItem2.setImageResource(R.mipmap.icon_user);
        }


        // Without a listener the icons get no click handlers, so neither playback nor the use mark
        // can be changed from a row.
        if (mListener != null) {
            // playPosition is read at click time, so the listener gets the currently playing row
            // with the tapped one. For example, it receives (item, 3, 5) when row 3 is playing and
            // row 5 is tapped.
            ivItem1.setOnClickListener(v -> mListener.onPlay(item, playPosition, position));
            ivItem2.setOnClickListener(v -> {
                // Tapping the marked row clears the mark; tapping any other row moves the mark
                // there.
                if (usePosition == position) {
                    updateUsePosition(-1);
                } else {
                    updateUsePosition(position);
                }
            });
        }
    }

    /**
     * Passing -1 marks no row. The -1 checks skip redrawing a row that does not exist.
     */
    public void updatePlayPosition(int position) {
        int pos = playPosition;
        playPosition = position;
        if (pos != -1) notifyItemChanged(pos);
        if (playPosition != -1) notifyItemChanged(playPosition);
    }

    private void updateUsePosition(int position) {
        int pos = usePosition;
        usePosition = position;
        if (pos != -1) notifyItemChanged(pos);
        if (usePosition != -1) notifyItemChanged(usePosition);
    }

    public int getUsePosition() {
        return usePosition;
    }

    public MusicAdapter setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {

        //播放
        void onPlay(String item, int playPosition, int position);
    }
}
