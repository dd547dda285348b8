// Stands in for XXPermissions' com.hjq.permissions.XXPermissions (not served): answers from Android's
// permission state and asks for what is missing through the activity's result registry. All-files
// access (MANAGE_EXTERNAL_STORAGE) is Environment.isExternalStorageManager (the app op) and its settings page
// from Android 11 on, and the two storage permissions before that.
package com.hjq.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class XXPermissions {
    private static int requestCount;
    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    /** context: the activity that asks. */
    public static XXPermissions with(Context context) {
        return new XXPermissions((ComponentActivity) context);
    }

    /** Nothing to switch: the checks above already follow scoped storage. */
    public static void setScopedStorage(boolean scopedStorage) {
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            if (!granted(context, p)) return false;
        }
        return true;
    }

    private static boolean granted(Context context, String permission) {
        // The primary storage's answer; the no-argument form asks for the first volume by list.
        if (allFilesAccess(permission)) return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            return isGranted(context, Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean allFilesAccess(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Answers at once when everything is granted; otherwise after the system's dialog or settings page. */
    public void request(OnPermissionCallback callback) {
        List<String> ask = new ArrayList<>();
        boolean settings = false;
        for (String p : permissions) {
            if (granted(activity, p)) continue;
            if (allFilesAccess(p)) settings = true;
            else if (Permission.MANAGE_EXTERNAL_STORAGE.equals(p)) {
                ask.add(Permission.READ_EXTERNAL_STORAGE);
                ask.add(Permission.WRITE_EXTERNAL_STORAGE);
            } else ask.add(p);
        }
        if (ask.isEmpty() && !settings) {
            report(callback);
            return;
        }
        if (settings) {
            launch(new ActivityResultContracts.StartActivityForResult(), new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName())), callback);
        } else {
            launch(new ActivityResultContracts.RequestMultiplePermissions(), ask.toArray(new String[0]), callback);
        }
    }

    /** A one-shot registration: the result only triggers a fresh look at the permission state. */
    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, OnPermissionCallback callback) {
        AtomicReference<ActivityResultLauncher<I>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register("XXPermissions#" + requestCount++, contract, result -> {
            launcher.get().unregister();
            report(callback);
        }));
        launcher.get().launch(input);
    }

    private void report(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = true;
        for (String p : permissions) {
            if (granted(activity, p)) granted.add(p);
            else {
                denied.add(p);
                never &= !allFilesAccess(p) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) callback.onDenied(denied, never);
    }
}
