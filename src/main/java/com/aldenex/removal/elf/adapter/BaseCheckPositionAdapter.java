/*
 * Single-choice base for the list adapters: it keeps one checked row index, which subclasses
 * compare with each row in convert to draw the mark. Callers move it with updateCheckPosition and
 * read it back as an index or an item. Subclasses may set the starting index in their
 * constructors; otherwise it stays 0.
 */
package com.aldenex.removal.elf.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseCheckPositionAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {

    protected int baseCheckPosition;

    public BaseCheckPositionAdapter(int layoutResId) {
        super(layoutResId);
    }

    public BaseCheckPositionAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * Returns false and redraws nothing when the position is unchanged or past the last row.
     * Otherwise it redraws both the old and new rows, so the old one loses its mark. For example,
     * moving from 2 to 5 with 6 items refreshes rows 2 and 5.
     */
    public boolean updateCheckPosition(int position) {
        if (baseCheckPosition == position) return false;
        if (position > getItemCount() - 1) return false;
        int cacheBaseCheckPosition = baseCheckPosition;
        baseCheckPosition = position;
        notifyItemChanged(cacheBaseCheckPosition);
        notifyItemChanged(baseCheckPosition);
        return true;
    }

    public int getBaseCheckPosition() {
        return baseCheckPosition;
    }

    /**
     * Returns null while the index is -1 (nothing checked) or outside the current data.
     */
    public T getCheckData() {
        if (baseCheckPosition < 0 || baseCheckPosition >= getItemCount()) {
            return null;
        }
        return getItem(baseCheckPosition);
    }

    /**
     * Replaces the item in the checked row, and does nothing while the index is negative.
     */
    public void updateCheckData(T checkData) {
        if (baseCheckPosition >= 0) setData(baseCheckPosition, checkData);
    }
}
