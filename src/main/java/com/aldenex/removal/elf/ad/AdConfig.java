/*
 * Keeps ad slot ids in the private SharedPreferences file "ad_config", so they survive restarts.
 * The ad switches live only in static fields, which return to their initial values on each process
 * start. Setters write with apply(), so a new value is visible to the getters at once while the
 * disk write finishes in the background. Slot getters return an empty string until a value is set.
 */
package com.aldenex.removal.elf.ad;

import android.content.SharedPreferences;

import com.aldenex.removal.elf.App;
import com.aldenex.removal.elf.R;

/**
 * 广告开关与广告位配置。应用 id 和各广告位 id 由 SplashActivity 按后台配置写入，保存在
 * SharedPreferences 中，下次启动仍在（应用 id 未配置时为 "1"）。
 */
public class AdConfig {
    /** 友盟 AppKey */
    public static final String UmengId = "UMENG_APPKEY";

    /**
     * When true, AdManager makes no video or express ad request, and showVideoAd runs its
     * follow-up at once.
     */
    public static boolean adDisable = false;
    /** 后台的广告模式 */
    public static int vacation = 0;
    public static boolean isShowSplashAd = true;

    private static SharedPreferences sp() {
        return App.getContext().getSharedPreferences("ad_config", 0);
    }

    private static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static String getAdAppId() {
        return sp().getString("appId", "1");
    }

    public static void setAdAppId(String id) {
        put("appId", id);
    }

    public static String getSplashCodeId() {
        return sp().getString("splash", "");
    }

    public static void setSplashCodeId(String id) {
        put("splash", id);
    }

    public static String getVideoCodeId() {
        return sp().getString("video", "");
    }

    public static void setVideoCodeId(String id) {
        put("video", id);
    }

    public static String getDialogCodeId() {
        return sp().getString("dialog", "");
    }

    public static void setDialogCodeId(String id) {
        put("dialog", id);
    }

    public static String getBannerCodeId() {
        return sp().getString("banner", "");
    }

    public static void setBannerCodeId(String id) {
        put("banner", id);
    }

    public static String getFeedCodeId() {
        return sp().getString("feed", "");
    }

    public static void setFeedCodeId(String id) {
        put("feed", id);
    }

    /** 当前渠道包是否为华为渠道 */
    public static boolean isHuawei() {
        // Compares against the channel string resource built into the package, so the answer is
        // fixed for each build.
        return "huawei".equals(App.getContext().getString(R.string.channel));
    }
}
