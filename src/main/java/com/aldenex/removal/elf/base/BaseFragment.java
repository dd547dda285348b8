/*
 * Base for every fragment. onAttach stores the context and the host activity. onCreateView
 * inflates getLayoutId and binds ButterKnife. onViewCreated runs the init hooks, and onDestroyView
 * unbinds. Loading dialogs go through the host, which must therefore be a BaseActivity.
 */
package com.aldenex.removal.elf.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qmuiteam.qmui.arch.QMUIFragment;

/**
 * 所有页面的基类：视图创建后绑定 ButterKnife，再调用 init()（Java 页面）和 initKotlinWidget()（Kotlin 页面）。
 * 加载框使用宿主界面（BaseActivity）的。
 */
public abstract class BaseFragment extends QMUIFragment {

    public Context mContext;
    public Activity mActivity;

    private Unbinder mUnbinder;

    protected abstract int getLayoutId();

    protected void init() {
    }

    /** Kotlin 页面在此初始化，此时 requireView() 和 kotlinx synthetic 视图可用 */
    protected void initKotlinWidget() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = requireActivity();
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(mContext).inflate(getLayoutId(), null);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super, so requireView() already returns this view inside both hooks.
        init();
        initKotlinWidget();
    }

    @Override
    public void onDestroyView() {
        // Unbinds before super, so ButterKnife drops its view references as this view goes away.
        // The next onCreateView binds again.
        mUnbinder.unbind();
        super.onDestroyView();
    }

    /**
     * The cast throws ClassCastException if the host is not a BaseActivity.
     */
    public void showLoading(String msg) {
        ((BaseActivity) mActivity).showLoading(msg);
    }

    public void hideLoading() {
        ((BaseActivity) mActivity).hideLoading();
    }
}
