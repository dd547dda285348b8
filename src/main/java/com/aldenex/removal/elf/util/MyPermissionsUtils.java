/*
 * Wraps an XXPermissions request in one static call. The listener runs only when every requested
 * permission is granted, and a denial shows a toast instead.
 */
package com.aldenex.removal.elf.util;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * 申请权限（存储权限经 XXPermissions，Android 11 起转到“所有文件访问”设置页），全部授予后回调 havePermission。
 */
public class MyPermissionsUtils {

    /** Java 接口，Java 的方法引用和 Kotlin 的 lambda 都能直接传入 */
    public interface HavePermissionListener {
        void havePermission();
    }

    public static void requestPermissionsTurn(Activity activity, HavePermissionListener listener, String... permissions) {
        XXPermissions.with(activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                // A partial grant arrives with all false and calls nothing.
                if (all) listener.havePermission();
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                // The same toast shows whether or not the user chose never to be asked again.
                Toast.makeText(activity, "未授予存储权限，无法继续", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
