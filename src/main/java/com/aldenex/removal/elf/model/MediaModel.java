/*
 * Immutable record of one media file, written to and read from a Parcel so it can travel in
 * Intents and inside PickerMediaParameter. Identity is the path alone: equals and hashCode ignore
 * the name, size, duration, dimensions and flag.
 */
package com.aldenex.removal.elf.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 媒体库中的一个文件（图片、音频或视频）。
 * Parcelable for Intent extras. Two models are equal when they name the same path.
 */
public class MediaModel implements Parcelable {
    public static final int FLAG_IMAGE = 0;
    public static final int FLAG_AUDIO = 1;
    public static final int FLAG_VIDEO = 2;

    private final String path;
    private final String name;
    // size: readable text such as "1.2MB"; duration: "HH:mm:ss" (empty for images)
    private final String size;
    private final String duration;
    private final int width;
    private final int height;
    // 0 图片 1 音频 2 视频
    private final int flag;

    public MediaModel(String path, String name, String size, String duration, int width, int height, int flag) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.flag = flag;
    }

    protected MediaModel(Parcel in) {
        // Reads in exactly the order writeToParcel writes: path, name, size, duration, width,
        // height, flag. Changing one side without the other scrambles every field.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Android finds this field by its name, CREATOR, when unparceling, including inside
     * createTypedArrayList.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(flag);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // A model with a null path equals nothing, not even itself, and hashes to 0. Equal models
        // share a non-null path and so share a hash.
        return o instanceof MediaModel && path != null && path.equals(((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFlag() {
        return flag;
    }
}
