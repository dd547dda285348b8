/*
 * Base for editing screens that take one or several video paths from the launching intent, loop a
 * preview, and save a result through a video editor callback. A subclass calls loadVideoPath or
 * loadVideoPaths and stops if it returns false, wires its top bar with initTopBar, and implements
 * doSave. The top bar's confirm button calls save, which requests storage permission with doSave
 * as the callback. The OnEditorListener factories hide progress UI, update the media store, show a
 * toast and may finish, with completion work moved to the UI thread.
 */
package com.aldenex.removal.elf.ui.second;

import VideoHandle.OnEditorListener;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.ad.AdActivity;
import com.aldenex.removal.elf.util.FileUtils;
import com.aldenex.removal.elf.util.MediaUtils;
import com.aldenex.removal.elf.util.MyPermissionsUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * @describe desc: 功能界面的基类界面
 */
public abstract class BaseFunActivity extends AdActivity {

    /**
     * Intent extra keys: VIDEO_PATH carries a single path string, and VIDEO_PATHS carries an
     * ArrayList of path strings.
     */
    protected static final String VIDEO_PATH = "videoPath";
    protected static final String VIDEO_PATHS = "videoPaths";

    protected String videoPath;
    protected ArrayList<String> videoPaths;
    protected ProgressDialog mProgressDialog;

    protected void initTopBar(QMUITopBarLayout topbar, String title) {
        topbar.setTitle(title);
        topbar.addLeftBackImageButton().setOnClickListener((v)->finish());
        topbar.addRightImageButton(R.mipmap.ic_complete,R.id.top_bar_right_text).setOnClickListener((v)->save());
    }

    protected boolean loadVideoPath() {
        videoPath = getIntent().getStringExtra(VIDEO_PATH);
        // Rejects a missing or empty extra and a path with no file on disk. The activity then
        // finishes, so callers must return early on false.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            Toast.makeText(mContext, "视频有误或不存在！",Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    protected boolean loadVideoPaths() {
        videoPaths = getIntent().getStringArrayListExtra(VIDEO_PATHS);
        // Unlike loadVideoPath, entries are not checked for existence; only a null or empty list
        // is rejected.
        if (videoPaths == null || videoPaths.isEmpty()) {
            Toast.makeText(mContext, "视频有误或不存在！",Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    protected void loadAd(FrameLayout flAdFather1, FrameLayout flAdFather2){
        showSecondPageAd_TwoBanner(flAdFather1,flAdFather2);
    }

    protected void playVideo(VideoView videoView, String videoPath) {
        videoView.setVideoPath(videoPath);
        // Seeking to 0 and starting again on completion makes the preview loop until the activity
        // leaves.
        videoView.setOnCompletionListener(mp -> {
            videoView.seekTo(0);
            videoView.start();
        });
        videoView.start();
    }

    protected OnEditorListener onEditorListener(final String savePath) {
        return new OnEditorListener() {
            @Override
            public void onSuccess() {
                System.out.println("onSuccess: ");
                // Editor callbacks may arrive off the main thread, so the dialog, toast and finish
                // calls run through runOnUiThread.
                runOnUiThread(() -> {
                    hideLoading();
                    MediaUtils.refreshSystemMedia(mContext, savePath);
                    showToast("保存成功~");
                    finish();
                });
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure: ");
                runOnUiThread(() -> {
                    hideLoading();
                    MediaUtils.deleteVideo(mContext, savePath);   //从手机相册中删除，且删除本地生成的临时文件
                    FileUtils.deleteFile(savePath);
                    showToast("处理失败，可能格式不支持或已处理过！");
                });
            }

            @Override
            public void onProgress(float v) {
                System.out.println("progress: " + v);
            }
        };
    }

    /**
     * 子类实现 doSave 即可
     */
    protected void save() {
        MyPermissionsUtils.requestPermissionsTurn(this,this::doSave,new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"});
    }

    protected abstract void doSave();

    protected void showProgressDialog() {
        showProgressDialog("处理中...");
    }

    protected void showProgressDialog(String msg) {
        // The message is applied only when the dialog is created. Because progressDialogDismiss
        // nulls the field, the next call after a dismissal builds a fresh dialog with the new
        // text.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // Not cancelable by the back button or an outside touch, so it stays until the editor
            // reports back.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(msg);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void progressDialogDismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }

    /**
     * isFinish decides whether success shows a toast and closes the screen. Of the listeners
     * varargs only the first is notified, and passing none is allowed.
     */
    protected OnEditorListener getOnEditorListener(final String savePath,boolean isFinish,final SaveListener... listeners) {
        return new OnEditorListener() {
            @Override
            public void onSuccess() {
                System.out.println("onSuccess: ");
                runOnUiThread(() -> {
                    progressDialogDismiss();
                    MediaUtils.refreshSystemMedia(mContext, savePath);
                    // The listener runs after the media refresh and before the screen may finish.
                    if (listeners != null && listeners.length > 0)
                        listeners[0].success();
                    if (isFinish) {
                        Toast.makeText(mContext, "保存成功~", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure: ");
                runOnUiThread(() -> {
                    progressDialogDismiss();
                    MediaUtils.refreshSystemMedia(mContext,savePath);
                    MediaUtils.refreshSystemMedia(mContext, savePath);
                    FileUtils.delFile(savePath);
                    Toast.makeText(getApplicationContext(), "保存失败！", Toast.LENGTH_SHORT).show();
                    if (listeners != null && listeners.length > 0)
                        listeners[0].failure();
                });
            }

            @Override
            public void onProgress(float v) {
                System.out.println("progress: " + v);
            }
        };
    }

    public interface SaveListener {
        void success();

        void failure();
    }
}
