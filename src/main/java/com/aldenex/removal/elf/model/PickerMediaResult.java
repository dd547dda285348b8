/*
 * Immutable outcome of one picker session handed back to the caller. The list is stored as passed,
 * so the caller and the result share it.
 */
package com.aldenex.removal.elf.model;

import java.util.ArrayList;

/**
 * 选择器的结果：isPicker 为 false 表示用户没有选择就返回了（此时 resultData 为空）；
 * requestCode 原样带回启动时 PickerMediaParameter 给的值。
 */
public class PickerMediaResult {
    private final boolean picker;
    private final int requestCode;
    private final ArrayList<MediaModel> resultData;

    public PickerMediaResult(boolean picker, int requestCode, ArrayList<MediaModel> resultData) {
        this.picker = picker;
        this.requestCode = requestCode;
        this.resultData = resultData;
    }

    public boolean isPicker() {
        return picker;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }
}
