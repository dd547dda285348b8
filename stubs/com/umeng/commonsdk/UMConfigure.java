// Plain stand-in for Umeng's UMConfigure (analytics set-up). The served com.umeng.umsdk:common AAR
// does not load under Robolectric: its classes carry no stack map frames and fail the JVM's
// verifier. Nothing is collected or sent.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
