/*
 * Runs the launch sequence: fetch remote ad configuration into static fields of AdConfig and
 * AdActivity, then either start the ad SDK and show a full-screen splash ad or go straight to
 * MainActivity. init picks the request: initAdConfig when a usable app id and splash slot id are
 * already stored, otherwise queryAdMethod with a fixed key. Both retry on error through the shared
 * loadCount, then hand over to showMain. showMain waits 500 ms, initialises analytics and the ad
 * SDK unless ads are disabled, and loadSplashAd renders an ad into mSplashContainer. Load failure,
 * render failure, ad close, SDK failure and disabled ads each end in goToMainActivity.
 */
package com.aldenex.removal.elf.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.aldenex.removal.elf.MainActivity;
import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.ad.AdActivity;
import com.aldenex.removal.elf.ad.AdConfig;
import com.aldenex.removal.elf.ad.TTAdManagerHolder;
import com.aldenex.removal.elf.ad.UIUtils;
import com.aldenex.removal.elf.base.BaseActivity;
import com.aldenex.removal.elf.model.AdConfigModel;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.observers.ResourceObserver;

import java.util.Map;

import rxhttp.wrapper.param.RxHttp;

public class SplashActivity extends BaseActivity {

    /**
     * Attempt counter shared by queryAdMethod and initAdConfig, starting at 1. Each error
     * increments it until it exceeds 2: the counts go 1, 2, 3, so a request is tried three times.
     * After that, showMain proceeds with whatever configuration is already in place.
     */
    private int loadCount = 1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_splash;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content view is set, so the no-title
        // feature and the fullscreen flags are applied ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏
        super.onCreate(savedInstanceState);
    }


    /**
     * 开屏广告加载超时时间
     */
    private static final int AD_TIME_OUT = 5000;
    /**
     * Filled by SplashActivity_ViewBinding; made visible and handed to the ad only after a
     * successful render.
     */
    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;

    @Override
    protected void init() {
        // If the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance closes at once and
        // none of the configuration or ad steps run.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Resets shared static ad state in AdActivity before any configuration is fetched.
        AdActivity.lastWatchVideo = 0;
        AdActivity.lastShowDialog = 0;
        AdActivity.onlyOneVideo = true;

        // Example: a stored app id of "1", or an empty splash id, sends the flow to queryAdMethod
        // with its fixed key. Any other app id together with a non-empty splash id makes
        // initAdConfig query using that app id as the key.
        if (!"1".equals(AdConfig.getAdAppId()) && !TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
            Log.i("广告TAG", "开始InitAdConfig");
            initAdConfig();
        } else {
            queryAdMethod();
        }

    }

    /**
     * Initialises analytics with AdConfig.UmengId and the channel string resource, then records a
     * start_app event. It is called only from showMain, and only when ads are enabled.
     */
    private void initUmeng() {
        UMConfigure.init(this, AdConfig.UmengId, getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");

        /**
         * 设置页面收集模式
         */
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        MobclickAgent.onEvent(this, "start_app");
    }


    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 after super.finish removes the exit animation, so the switch to
        // MainActivity has no transition.
        overridePendingTransition(0, 0);
    }


    private void showMain() {
        Log.i("广告TAG", "showMain--" + AdConfig.adDisable);
        // An empty splash slot id forces ads off, whatever the fetched configuration said.
        if (TextUtils.isEmpty(AdConfig.getSplashCodeId())) AdConfig.adDisable = true;
        // new Handler() binds to the current thread's looper. Here that is the main thread,
        // because showMain is only called from observers delivered through RxLife.toMain.
        new Handler().postDelayed(() -> {
            if (!AdConfig.adDisable) {
                initUmeng();
                Log.i("广告TAG", "开始初始化");
                // Navigation from the SDK callbacks goes through runOnUiThread so the activity
                // switch happens on the UI thread.
                TTAdManagerHolder.init(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        Log.i("广告TAG", "初始化成功");
                        // When isShowSplashAd is false the splash ad is skipped, even though the
                        // SDK initialised successfully.
                        if (AdConfig.isShowSplashAd) loadSplashAd();
                        else runOnUiThread(() -> goToMainActivity());
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.i("广告TAG", "初始化失败");
                        // A failed SDK init marks ads disabled in the shared AdConfig before
                        // moving on.
                        AdConfig.adDisable = true;
                        runOnUiThread(() -> goToMainActivity());
                    }
                });
            } else {
                goToMainActivity();
            }
        }, 500);
    }

    /**
     * Fetches ad configuration with a fixed key and copies it into AdConfig; used when no usable
     * app id and splash id are stored yet.
     */
    private void queryAdMethod() {
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", "universal.watermark.removal.elf")
                .asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<AdConfigModel>() {
                    @Override
                    public void onNext(@NonNull AdConfigModel model) {
                        if (model.getCode() == 200) {
                            Map<String, String> map = model.getObj();
                            if (null != map) {
                                // Each ad slot id is read from its own fixed map key; a missing
                                // key passes null to the setter.
                                AdConfig.setAdAppId(map.get("appName"));
                                AdConfig.setSplashCodeId(map.get("huawei"));
                                AdConfig.setVideoCodeId(map.get("vivo"));
                                AdConfig.setDialogCodeId(map.get("xiaomi"));
                                AdConfig.setBannerCodeId(map.get("oppo"));
                                AdConfig.setFeedCodeId(map.get("three"));

                                // A closeAd of 1 disables ads. Other values leave adDisable
                                // unchanged here, unlike the null-map and non-200 paths, which
                                // assign it outright.
                                if (model.getCloseAd() == 1) {
                                    AdConfig.adDisable = true;
                                }
                                // vacation starts from the server value. An adMode of "1" to "5"
                                // overrides it with the same number; any other adMode, including a
                                // missing one, keeps the server value.
                                AdConfig.vacation = model.getVacation();
                                String adMode = map.get("adMode");
                                if ("1".equals(adMode)) AdConfig.vacation = 1;
                                else if ("2".equals(adMode)) AdConfig.vacation = 2;
                                else if ("3".equals(adMode)) AdConfig.vacation = 3;
                                else if ("4".equals(adMode)) AdConfig.vacation = 4;
                                else if ("5".equals(adMode)) AdConfig.vacation = 5;

                                String adDelay = map.get("adDelay");
                                if (!TextUtils.isEmpty(adDelay)) {
                                    try {
                                        // adDelay arrives in minutes and is stored in
                                        // milliseconds, e.g. "3" becomes 3*60*1000 = 180000. A
                                        // non-numeric value is printed and the previous AdDelay is
                                        // kept.
                                        AdActivity.AdDelay = Integer.parseInt(adDelay) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String key = map.get("zol");
                                // The splash ad is turned off only when isHuawei() is true and
                                // either the "zol" entry is non-empty or vacation is 3; every
                                // other case turns it on.
                                if (!TextUtils.isEmpty(key) || AdConfig.vacation == 3) {
                                    if (AdConfig.isHuawei()) AdConfig.isShowSplashAd = false;
                                    else AdConfig.isShowSplashAd = true;
                                } else {
                                    AdConfig.isShowSplashAd = true;
                                }

                            } else {
                                // With no map, or with a non-200 code, only adDisable is assigned,
                                // from closeAd; every other setting keeps its earlier value.
                                AdConfig.adDisable = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adDisable = model.getCloseAd() == 1;
                        }
                        // showMain runs once per delivered response, after all the fields above
                        // have been written.
                        showMain();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // After the third failed attempt (see loadCount), showMain continues with
                        // the current AdConfig values.
                        if (loadCount > 2) showMain();
                        else {
                            loadCount++;
                            queryAdMethod();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Same handling as queryAdMethod, but the stored app id is the query key. It can also disable
     * ads from the status and channel entries, and it does not reread the slot ids.
     */
    private void initAdConfig() {
        MobclickAgent.onEvent(this, "hou_tai", "Appid" + AdConfig.getAdAppId());
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", AdConfig.getAdAppId())
                .asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<AdConfigModel>() {
                    @Override
                    public void onNext(@NonNull AdConfigModel model) {
                        Log.i("广告TAG", "http--" + model.toString());
                        if (model.getCode() == 200) {
                            Map<String, String> map = model.getObj();
                            if (null != map) {
                                String status = map.get("status");
                                String appConfig = map.get(getString(R.string.channel));
                                // Ads are disabled when status is "0" and the entry named by the
                                // channel string equals "1.1", ignoring case; either condition
                                // alone leaves adDisable as it was.
                                if ("0".equals(status) && "1.1".equalsIgnoreCase(appConfig)) {
                                    AdConfig.adDisable = true;
                                }
                                if (model.getCloseAd() == 1) {
                                    AdConfig.adDisable = true;
                                }
                                AdConfig.vacation = model.getVacation();
                                String adMode = map.get("adMode");
                                if ("1".equals(adMode)) AdConfig.vacation = 1;
                                else if ("2".equals(adMode)) AdConfig.vacation = 2;
                                else if ("3".equals(adMode)) AdConfig.vacation = 3;
                                else if ("4".equals(adMode)) AdConfig.vacation = 4;
                                else if ("5".equals(adMode)) AdConfig.vacation = 5;

                                String adDelay = map.get("adDelay");
                                if (!TextUtils.isEmpty(adDelay)) {
                                    try {
                                        AdActivity.AdDelay = Integer.parseInt(adDelay) * 60 * 1000;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String key = map.get("zol");
                                if (!TextUtils.isEmpty(key) || AdConfig.vacation == 3) {
                                    if (AdConfig.isHuawei()) AdConfig.isShowSplashAd = false;
                                    else AdConfig.isShowSplashAd = true;
                                } else {
                                    AdConfig.isShowSplashAd = true;
                                }
                            } else {
                                AdConfig.adDisable = model.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.adDisable = model.getCloseAd() == 1;
                        }
                        showMain();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Shares loadCount with queryAdMethod. The two never both run, because
                        // init starts only one of them and each retries only itself.
                        if (loadCount > 2) showMain();
                        else {
                            loadCount++;
                            initAdConfig();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * 加载开屏广告
     */
    final void loadSplashAd() {
        // Builds an ad slot for the stored splash id, sized to the screen, and requests a splash
        // ad with the 5000 ms AD_TIME_OUT. The ad is displayed only in onSplashRenderSuccess.
        Log.i("广告TAG", "开始加载广告" + AdConfig.getSplashCodeId());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // The pixel sizes go to setImageAcceptedSize. For the express size, the width comes from
        // getScreenWidthDp and the height is converted from the pixel height.
        int realScreenWidth = UIUtils.getScreenWidthInPx(this);
        int realScreenHeight = UIUtils.getScreenHeight(this);

        // The express size takes dp, while the image size takes pixels.
        float widthDp = UIUtils.getScreenWidthDp(this);
        float heightDp = UIUtils.px2dip(this, realScreenHeight);

        Log.d("广告TAG", "loadSplashAd--" + widthDp + "--" + heightDp + "--" + realScreenWidth + "--" + realScreenHeight);
        //创建TTAdNative对象
        TTAdNative adNative = TTAdManagerHolder.get().createAdNative(this);

        //创建AdSlot对象，设置广告参数
        AdSlot adSlot;
        //个性化模板广告需要传入期望广告view的宽、高，单位dp，
        adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getSplashCodeId())
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setImageAcceptedSize(realScreenWidth, realScreenHeight)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();


        // Records the slot id and both requested sizes in one analytics event, so failed loads can
        // be matched to the sizes asked for.
        MobclickAgent.onEvent(this, "start_load_splash", "广告位:" + AdConfig.getSplashCodeId() + "_" + "模块渲染尺寸：" + widthDp + "*" + heightDp + "-Image尺寸" + realScreenWidth + "*" + realScreenHeight);

        //请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {

            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                // Load success only records an event; display and navigation wait for the render
                // or close callbacks.
                MobclickAgent.onEvent(SplashActivity.this, "splash_load_success", "交互类型：" + csjSplashAd.getInteractionType());
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                MobclickAgent.onEvent(SplashActivity.this, "splash_load_fail", AdConfig.getSplashCodeId() + "-" + csjAdError.getMsg());
                Log.d("广告TAG", "onSplashLoadFail--" + csjAdError.getCode() + "--" + csjAdError.getMsg());
                // A load failure skips the ad and opens the main screen.
                goToMainActivity();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                // A null ad returns without showing anything or navigating.
                if (csjSplashAd == null) {
                    return;
                }

                //展示广告，并且将广告需要依附的splashContainer设置进去
                mSplashContainer.setVisibility(View.VISIBLE);
                csjSplashAd.showSplashView(mSplashContainer);

                //设置SplashView的交互监听器
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        //广告展示
                        MobclickAgent.onEvent(SplashActivity.this, "render_success");
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        //广告被点击
                        MobclickAgent.onEvent(SplashActivity.this, "render_click");
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                        //广告关闭后跳转到主页面
                        MobclickAgent.onEvent(SplashActivity.this, "render_close", "关闭类型:" + closeType);
                        // Closing the ad, by any close type, continues to the main screen.
                        goToMainActivity();
                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                MobclickAgent.onEvent(SplashActivity.this, "render_fail", csjAdError.getCode() + ":" + csjAdError.getMsg());
                Log.d("广告TAG", "csjAdError-:" + csjAdError.getCode() + "---" + csjAdError.getMsg());
                // A render failure also falls through to the main screen.
                goToMainActivity();
            }

        }, AD_TIME_OUT);
    }

    /**
     * 跳转到主页面
     */
    final void goToMainActivity() {

        // Reached from several ad and SDK callbacks. Each call starts MainActivity and finishes
        // this screen.
        Log.d("广告TAG", "goToMainActivity-:");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Clearing the container drops the attached splash view before the activity finishes.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        //统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so that analytics measures time spent on this screen.
        MobclickAgent.onPause(this);
    }
}
