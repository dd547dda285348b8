/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by an int extra that
 * showRule puts on the launch intent. init sets the top bar title and starts one of two form POSTs
 * to the same endpoint. Each request runs through RxLife so its callbacks arrive on the main
 * thread. A 200 response loads a remote page, and any other code or an error loads a bundled asset
 * page. After every finished page load, two JavaScript functions in the page receive the company
 * name and app name from string resources.
 */
package com.aldenex.removal.elf.common;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;
import com.aldenex.removal.elf.base.BaseActivity;
import com.aldenex.removal.elf.model.ChannelIdConfig;
import com.aldenex.removal.elf.model.PolicyInfoModel;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.observers.ResourceObserver;

import rxhttp.wrapper.param.RxHttp;

import universal.watermark.removal.elf.R;

public class PrivacyActivity extends BaseActivity {

    /**
     * Injected by PrivacyActivity_ViewBinding through findRequiredViewAsType, so the layout must
     * contain this id as a WebView.
     */
    @BindView(com.aldenex.removal.elf.R.id.webView)
    WebView webView;

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;

    /**
     * Values for the "type" extra; init treats any value other than ShowPolicy as the user
     * agreement.
     */
    public static final int ShowPolicy = 0;
    public static final int ShowUserAgreement = 1;


    /**
     * Starts this activity carrying type under the "type" key that init reads back; pass
     * ShowPolicy or ShowUserAgreement.
     */
    public static void showRule(Context context, int type) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return com.aldenex.removal.elf.R.layout.activity_privacy;
    }

    @Override
    protected void init() {

        // A missing extra defaults to ShowPolicy, so launching without showRule shows the privacy
        // policy.
        int type = getIntent().getIntExtra("type", ShowPolicy);

        // JavaScript must be on for the evaluateJavascript calls in onPageFinished to run the
        // page's setCompany and textModify functions.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each finished load, including the local asset pages, so remote and
                // bundled pages both get the names. Each name is spliced inside single quotes into
                // the script text, and the returned values are ignored.
                webView.evaluateJavascript("setCompany('" + getString(com.aldenex.removal.elf.R.string.companyname) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                webView.evaluateJavascript("textModify('" + getString(com.aldenex.removal.elf.R.string.app_name) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
        // Only ShowPolicy selects the policy; for example type 1, or any other number, takes the
        // else branch and loads the user agreement.
        if (type == ShowPolicy) {
            topBar.setTitle("隐私政策");
            getPolicyInfo();
        } else {
            topBar.setTitle("用户协议");
            getUserRule();
        }

        // The back button only closes this activity.
        topBar.addLeftBackImageButton().setOnClickListener(view -> finish());

    }

    /**
     * Requests the address of the user agreement page; same flow as getPolicyInfo except for the
     * umengid sent and the fallback asset.
     */
    private void getUserRule() {
        showLoading("加载中...");
        // Sends umengid and the channel id as form fields. RxLife.toMain delivers the callbacks on
        // the main thread and ties the subscription to this activity, so the WebView is touched
        // from the UI thread.
        RxHttp.postForm("api/getPolicyInfo")
                .add("umengid", "universal.watermark.removal.elf.UserRule")
                .add("channelId", ChannelIdConfig.getValue())
                .asClass(PolicyInfoModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<PolicyInfoModel>() {
                    @Override
                    public void onNext(@NonNull PolicyInfoModel model) {
                        System.out.println("onNext: " + model);
                        hideLoading();
                        // On code 200 the page path from the response object is appended to a
                        // fixed base address; any other code shows the bundled agreement instead.
                        if (model.getCode() == 200) {
                            webView.loadUrl("https://policy.example/m/" + model.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/user_agreement.html");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A network or parsing failure also falls back to the bundled page, so a
                        // failed request still shows content after the loading dialog is hidden.
                        hideLoading();
                        System.out.println("onError: " + e.getMessage());
                        webView.loadUrl("file:///android_asset/user_agreement.html");
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();
                    }
                });
    }

    /**
     * Same flow as getUserRule, but sends the policy umengid and falls back to the privacy policy
     * asset.
     */
    private void getPolicyInfo() {
        showLoading("加载中...");
        RxHttp.postForm("api/getPolicyInfo")
                .add("umengid", "universal.watermark.removal.elf")
                .add("channelId", ChannelIdConfig.getValue())
                .asClass(PolicyInfoModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new ResourceObserver<PolicyInfoModel>() {
                    @Override
                    public void onNext(@NonNull PolicyInfoModel model) {
                        System.out.println("onNext: " + model);
                        hideLoading();
                        // A 200 code loads the server page; other codes, like errors, load
                        // privacy_policy.html from the app's assets.
                        if (model.getCode() == 200) {
                            webView.loadUrl("https://policy.example/m/" + model.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/privacy_policy.html");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        hideLoading();
                        System.out.println("onError: " + e.getMessage());
                        webView.loadUrl("file:///android_asset/privacy_policy.html");
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();
                    }
                });
    }

}
