/*
 * A picker request is built by chaining setters on a new instance, e.g. new
 * PickerMediaParameter().video().max(3).requestCode(5), then parceled into an Intent. Defaults are
 * images, one item, request code 0 and an empty selection.
 */
package com.aldenex.removal.elf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开选择器的参数，链式设置：选哪类媒体（picture/audio/video，取值同 MediaModel 的 flag）、
 * 最多选几个（默认 1，选满后再点新的一项会替换它）、请求码（结果里原样带回）、已选中的项。
 * Parcelable，随 Intent 传给选择器界面。
 */
public class PickerMediaParameter implements Parcelable {
    private int type = MediaModel.FLAG_IMAGE;
    private int max = 1;
    private int requestCode;
    private ArrayList<MediaModel> pickerData = new ArrayList<>();

    public PickerMediaParameter() {
    }

    /**
     * Reads in the order writeToParcel writes: type, max, requestCode, then the list through
     * MediaModel.CREATOR.
     */
    protected PickerMediaParameter(Parcel in) {
        type = in.readInt();
        max = in.readInt();
        requestCode = in.readInt();
        pickerData = in.createTypedArrayList(MediaModel.CREATOR);
    }

    public static final Creator<PickerMediaParameter> CREATOR = new Creator<PickerMediaParameter>() {
        @Override
        public PickerMediaParameter createFromParcel(Parcel in) {
            return new PickerMediaParameter(in);
        }

        @Override
        public PickerMediaParameter[] newArray(int size) {
            return new PickerMediaParameter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(max);
        dest.writeInt(requestCode);
        dest.writeTypedList(pickerData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PickerMediaParameter picture() {
        type = MediaModel.FLAG_IMAGE;
        return this;
    }

    public PickerMediaParameter audio() {
        type = MediaModel.FLAG_AUDIO;
        return this;
    }

    public PickerMediaParameter video() {
        type = MediaModel.FLAG_VIDEO;
        return this;
    }

    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PickerMediaParameter pickerData(List<MediaModel> data) {
        // Copies the list, so later changes to the caller's list do not alter this selection. The
        // MediaModel objects themselves are shared, and data must not be null.
        pickerData = new ArrayList<>(data);
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMax() {
        return max;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }
}
