/*
 * Extends CropView with setters for the left and right handle images and the highlight color, each
 * redrawing at once. With no handle image set, the base class draws plain bars in the highlight
 * color instead.
 */
package com.aldenex.removal.elf.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

/**
 * 列表行里的裁剪区间，可换滑块图片和颜色
 */
public class CropView1 extends CropView {

    /**
     * Adds no methods, so it accepts the same onUpdateTime callback as the base class.
     */
    public interface Listener extends CropView.Listener {
    }

    public CropView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropLeftResource(int resId) {
        mLeft = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setCropRightResource(int resId) {
        mRight = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setViewColor(int color) {
        mColor = color;
        invalidate();
    }
}
