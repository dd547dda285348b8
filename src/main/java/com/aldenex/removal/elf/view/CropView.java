/*
 * Draws a selectable range over a waveform drawable and turns handle drags into millisecond times.
 * The range is held as two x positions, mLeftX and mRightX, inset one handle width from each edge.
 * onTouchEvent moves the nearer handle, clamps it and reports both times. onDraw paints the
 * waveform, dims the parts outside the range and draws the border and handles. Touches are ignored
 * until setListener is called. refreshView needs the view's width, so it must run after layout.
 */
package com.aldenex.removal.elf.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * 音频裁剪区间：波形图两端各一个滑块，拖动时按所在位置占波形宽度的比例换算成毫秒回调
 */
public class CropView extends View {

    /**
     * Times are in ms, from 0 to the duration given to setListener.
     */
    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    /**
     * Protected so a subclass can swap the handle images and the color.
     */
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Drawable mMusic, mLeft, mRight;
    protected int mColor = Color.parseColor("#3C7CFC");
    // 滑块宽度，波形左右各让出一个滑块宽
    private final int mHandle;
    // 选中区间的左右边界（px）
    private float mLeftX, mRightX;
    /**
     * Total length in ms that the track width maps to.
     */
    private int mDuration;
    private Listener mListener;
    /**
     * Chosen on ACTION_DOWN and kept for every move in that gesture.
     */
    private boolean mDragLeft;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels, e.g. 36 px at density 3.
        mHandle = (int) (12 * getResources().getDisplayMetrics().density);
    }

    public void setCropMusicResource(int resId) {
        mMusic = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /**
     * Also resets the handles, so a new duration starts fully selected.
     */
    public void setListener(int duration, Listener listener) {
        mDuration = duration;
        mListener = listener;
        refreshView();
    }

    // 控件有尺寸后调用：滑块回到两端，即选中全部
    public void refreshView() {
        mLeftX = mHandle;
        mRightX = getWidth() - mHandle;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            // Returning false declines the gesture, so no later events of it arrive.
            return false;
        }
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // 拖动离按下位置近的滑块
            mDragLeft = Math.abs(x - mLeftX) <= Math.abs(x - mRightX);
            // Stops scrolling parents from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (mDragLeft) {
                // The left handle stays between the track start and one handle width before the
                // right handle. The right handle is clamped the same way, so the two never cross.
                mLeftX = Math.max(mHandle, Math.min(x, mRightX - mHandle));
            } else {
                mRightX = Math.min(getWidth() - mHandle, Math.max(x, mLeftX + mHandle));
            }
            invalidate();
            // Reports both ends on every move. ACTION_UP changes nothing.
            mListener.onUpdateTime(toTime(mLeftX), toTime(mRightX));
        }
        return true;
    }

    private int toTime(float x) {
        // With width 1000 and a 36 px handle the track is 928 px, so x=500 maps to 464/928 of a
        // 60000 ms duration, which is 30000. The handle positions at the inset edges give exactly
        // 0 and the duration.
        return (int) Math.round((double) (x - mHandle) / (getWidth() - 2 * mHandle) * mDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (mMusic != null) {
            // The waveform is inset one handle width on each side, matching the track that toTime
            // measures.
            mMusic.setBounds(mHandle, 0, w - mHandle, h);
            mMusic.draw(canvas);
        }
        // 未选中部分压暗
        mPaint.setColor(0x66000000);
        canvas.drawRect(mHandle, 0, mLeftX, h, mPaint);
        canvas.drawRect(mRightX, 0, w - mHandle, h, mPaint);
        // 选中区间上下边框与默认滑块
        mPaint.setColor(mColor);
        canvas.drawRect(mLeftX, 0, mRightX, mHandle / 4f, mPaint);
        canvas.drawRect(mLeftX, h - mHandle / 4f, mRightX, h, mPaint);
        // The left handle sits just outside the range on the left, and the right handle starts at
        // mRightX.
        drawHandle(canvas, mLeft, mLeftX - mHandle, h);
        drawHandle(canvas, mRight, mRightX, h);
    }

    private void drawHandle(Canvas canvas, Drawable d, float x, int h) {
        if (d == null) {
            // Without an image the handle is a filled bar in mColor, the paint color set in
            // onDraw.
            canvas.drawRect(x, 0, x + mHandle, h, mPaint);
        } else {
            d.setBounds((int) x, 0, (int) x + mHandle, h);
            d.draw(canvas);
        }
    }
}
