/*
 * Offers five format actions (video, audio, PDF, zip and image), each gated behind an ad. onClick
 * only stores the tapped view's id in clickId and calls showVideoAd. The action itself happens
 * later in fragmentAdClose, which reads and then clears that id. Media actions go through the
 * pickerMedia launcher registered in onAttach, whose result callback dispatches on the request
 * code set at launch, while PDF and zip open list screens directly.
 */
package com.aldenex.removal.elf.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;

import butterknife.BindView;
import butterknife.OnClick;

import com.aldenex.removal.elf.ad.AdFragment;
import com.aldenex.removal.elf.model.PickerMediaParameter;
import com.aldenex.removal.elf.ui.second.AllDocActivity;
import com.aldenex.removal.elf.ui.second.AllFolderActivity;
import com.aldenex.removal.elf.ui.second.FormatAudioActivity;
import com.aldenex.removal.elf.ui.second.FormatImageActivity;
import com.aldenex.removal.elf.ui.second.FormatVideoActivity;
import com.aldenex.removal.elf.view.PickerMediaContract;

import universal.watermark.removal.elf.R;

/**
 * @describe desc:版权格式化主界面
 */
public class FormatFragment extends AdFragment {

    @BindView(R.id.fl_feed)
    FrameLayout flFeed;

    private ActivityResultLauncher<PickerMediaParameter> pickerMedia;

    private int clickId = View.NO_ID;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered in onAttach because AndroidX requires result launchers to be registered
        // before the fragment is started. The callback ignores results that are not picks, and the
        // codes 0, 1 and 2 here must match the requestCode values passed in fragmentAdClose.
        pickerMedia = registerForActivityResult(new PickerMediaContract(), result -> {
            if (result.isPicker()) {
                switch (result.getRequestCode()) {
                    case 0:
                        // Audio passes only the first picked item, matching the single-select
                        // audio launch.
                        FormatAudioActivity.Companion.show(mContext, result.getResultData().get(0));
                        break;
                    case 1:
                        FormatVideoActivity.Companion.show(mActivity, result.getResultData());
                        break;
                    case 2:
                        FormatImageActivity.Companion.show(mActivity, result.getResultData());
                        break;
                }
            }
        });
    }

    @Override
    protected void init() {
        showFeedAd(flFeed);
    }

    @Override
    protected int getLayoutId() {
        return com.aldenex.removal.elf.R.layout.fragment_format;
    }

    @OnClick({com.aldenex.removal.elf.R.id.video, com.aldenex.removal.elf.R.id.audio,
            com.aldenex.removal.elf.R.id.pdf, com.aldenex.removal.elf.R.id.zip,
            com.aldenex.removal.elf.R.id.image})
    public void onClick(View view) {
        // Kept in a field because the chosen action runs in fragmentAdClose, not here.
        clickId = view.getId();
        showVideoAd();
    }

    @Override
    protected void fragmentAdClose() {
        // Posting to flFeed defers the work to the main thread's queue instead of running it
        // inside the ad callback.
        flFeed.post(() -> {
            if (clickId != View.NO_ID) {
                switch (clickId) {
                    case com.aldenex.removal.elf.R.id.video:
                        // Video allows up to 9 picks and image up to 8, and both results reach
                        // their screens as lists.
                        pickerMedia.launch(new PickerMediaParameter().video().max(9).requestCode(1));
                        break;
                    case com.aldenex.removal.elf.R.id.audio:
                        pickerMedia.launch(new PickerMediaParameter().audio().requestCode(0));
                        break;
                    case com.aldenex.removal.elf.R.id.pdf:
                        startActivity(new Intent(mActivity, AllDocActivity.class));
                        break;
                    case com.aldenex.removal.elf.R.id.zip:
                        startActivity(new Intent(mActivity, AllFolderActivity.class));
                        break;
                    case com.aldenex.removal.elf.R.id.image:
                        pickerMedia.launch(new PickerMediaParameter().picture().max(8).requestCode(2));
                        break;
                }
            }
            // Reset even for unmatched ids, so a later fragmentAdClose without a new click starts
            // nothing.
            clickId = View.NO_ID;
        });
    }

}
