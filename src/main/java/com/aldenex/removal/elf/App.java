/*
 * Application subclass that stores itself in a static field when created, so other code can reach
 * it through getContext, and sets up the permission, swipe-back, HTTP, database, analytics and
 * FFmpeg libraries in onCreate after MultiDex is installed in attachBaseContext. The path helpers
 * build a directory path, ask FileUtils.createFolder to create it, and return the path without
 * checking whether creation worked. Cache paths sit under the app cache directory; save paths sit
 * under a public shared-storage directory plus a subfolder named after the app_name string.
 */
package com.aldenex.removal.elf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.hjq.permissions.XXPermissions;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.umeng.commonsdk.UMConfigure;
import com.aldenex.removal.elf.ad.AdConfig;
import com.aldenex.removal.elf.util.FileUtils;
import com.aldenex.removal.elf.util.RxHttpManager;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import org.litepal.LitePal;

public class App extends Application {
    /**
     * Set in onCreate, so getContext returns null to anything that runs before the application is
     * created.
     */
    private static App context;

    public static App getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library setup below, so code those calls reach can already use
        // getContext.
        context = this;

        XXPermissions.setScopedStorage(true);
        QMUISwipeBackActivityManager.init(this);
        RxHttpManager.init(this);
        LitePal.initialize(this);
        UMConfigure.preInit(this, AdConfig.UmengId, getString(R.string.channel));
        RxFFmpegInvoke.getInstance().setDebug(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is in place before any library
        // initialization.
        MultiDex.install(this);
    }

    /**
     * 获取缓存目录路径
     **/
    public String getCachePath() {
        // getExternalCacheDir can return null when external storage is unavailable; the internal
        // cache directory is then used instead.
        File file = getExternalCacheDir();
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            file = getCacheDir();
            return file.getAbsolutePath();
        }
    }

    /**
     * 获取缓存临时文件夹路径
     **/
    public String getCacheTempPath(){
        // For example, with cache path /c the result is /c/temp.
        String path=getCachePath()+"/temp";
        FileUtils.createFolder(path);
        return path;
    }

    /**
     * 获取数据库路径
     **/
    public String getDatabasePath() {
        String path=getCachePath()+"/databases";
        // The value from createFolder is only printed; the path is returned either way.
        System.out.println(FileUtils.createFolder(path));
        return path;
    }
    /**
     * 获取图片保存路径
     **/
    public String getImgPath() {
        // For example, with app_name "Elf" this is the Pictures directory followed by /Elf; the
        // video, audio, download and document helpers below follow the same pattern with their own
        // public directories.
        String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/"+getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /**
     * 获取视频保存路径
     **/
    public String getVideoPath() {
        String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/"+getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /**
     * 获取音频保存路径
     **/
    public String getAudioPath() {
        String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/"+getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }


    /**
     * 获取下载保存路径
     **/
    public String getDownloadPath() {
        String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /**
     * 获取文档保存路径
     **/
    public String getDocumentsPath() {
        String path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()+"/"+getText(R.string.app_name);
        System.out.println(FileUtils.createFolder(path));
        return path;
    }

    /**
     * 获取系统截屏路径
     * @param type 1 使用DCIM目录，其他使用Pictures目录
     * */
    public String getSystemScreenshotPath(int type){
        String path="";
        // Only type 1 selects DCIM/Screenshots; any other value, including 0 or a negative,
        // selects Pictures/Screenshots.
        if(type==1){
            path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+ "/Screenshots";
        }else{
            path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ "/Screenshots";
        }
        System.out.println("getSystemScreenshotPath: "+path);
        FileUtils.createFolder(path);
        return path;
    }
    /**
     * 复制文本
     * */
    public void copyText(String text) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is the clip label; setting the primary clip replaces whatever the clipboard held
        // before.
        ClipData clipData = ClipData.newPlainText("text", text);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(clipData);
    }
}
