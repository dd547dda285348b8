/*
 * Common base for every screen. onCreate sets the layout, binds ButterKnife views, registers with
 * EventBus only if the subclass has a public @Subscribe method, then calls init. onDestroy undoes
 * each of these steps. The class also tracks one pending request to a system settings page and
 * calls turnSystemPermissionBack when it returns. It owns at most one loading dialog at a time.
 */
package com.aldenex.removal.elf.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * 所有界面的基类：设置布局后绑定 ButterKnife 视图再调用 init()，提供加载框、Toast 和提示。
 * 带 @Subscribe 方法的子类自动注册 EventBus。
 */
public abstract class BaseActivity extends AppCompatActivity {

    // public：VolumeCallback 等非子类也会读取
    public Context mContext;
    public Activity mActivity;

    private Unbinder mUnbinder;
    private QMUITipDialog mLoadingDialog;
    /** 跳转系统设置页时的请求码，返回时回调 turnSystemPermissionBack */
    private int mSettingsRequest = -1;

    protected abstract int getContentViewId();

    protected abstract void init();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        setContentView(getContentViewId());
        // Binding needs the layout to be set already, so it follows setContentView.
        mUnbinder = ButterKnife.bind(this);
        // EventBus refuses to register an object that has no @Subscribe methods, so the public
        // methods, inherited ones included, are scanned first. The break keeps it to a single
        // register, since registering twice throws.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                EventBus.getDefault().register(this);
                break;
            }
        }
        // init runs last, so subclasses see bound views and an active subscription.
        init();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        hideLoading();
        // The check matches the conditional register in onCreate.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        mUnbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // 例如“所有文件访问”授权页
        if (intent.getAction() != null && intent.getAction().startsWith("android.settings.")) mSettingsRequest = requestCode;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == mSettingsRequest) {
            // Reset before the callback, so a later result that reuses this code is not taken for
            // a settings return.
            mSettingsRequest = -1;
            turnSystemPermissionBack();
        }
    }

    /**
     * 从系统设置页返回后调用，子类按需重新检查权限
     */
    protected void turnSystemPermissionBack() {
    }

    /** 可按返回键取消的加载框 */
    public void showLoading(String msg) {
        showLoading(msg, true);
    }

    /** 不可取消的加载框 */
    public void showLoadingC(String msg) {
        showLoading(msg, false);
    }

    private void showLoading(String msg, boolean cancelable) {
        // Dismisses any dialog still open, so only one exists and no reference to an old one is
        // lost.
        hideLoading();
        mLoadingDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(msg).create(cancelable);
        mLoadingDialog.show();
    }

    public void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showNormalTip(View view, String msg) {
        showTip(view, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showErrorTip(View view, String msg) {
        showTip(view, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    /** 提示框显示 1.5 秒，由 view 的消息队列关闭（界面已销毁时窗口已随之移除） */
    private void showTip(View view, String msg, int iconType) {
        QMUITipDialog tip = new QMUITipDialog.Builder(this).setIconType(iconType).setTipWord(msg).create();
        tip.show();
        view.postDelayed(() -> {
            if (!isDestroyed()) tip.dismiss();
        }, 1500);
    }
}
