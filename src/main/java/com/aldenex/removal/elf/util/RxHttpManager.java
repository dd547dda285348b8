/*
 * Configures RxHttp with a default OkHttp client and a base URL read from resources, which
 * relative request paths resolve against.
 */
package com.aldenex.removal.elf.util;

import android.content.Context;

import com.aldenex.removal.elf.R;

import okhttp3.OkHttpClient;
import rxhttp.RxHttpPlugins;

/**
 * RxHttp 初始化：OkHttp 客户端和服务器地址（字符串资源 config_server_url）
 */
public class RxHttpManager {

    public static void init(Context context) {
        RxHttpPlugins.init(new OkHttpClient());
        RxHttpPlugins.setBaseUrl(context.getString(R.string.config_server_url));
    }
}
