/*
 * Gates the splash flow on privacy consent. If PrivacyDialog.showPrivacy returns false,
 * SplashActivity opens at once. Otherwise the listener decides: yes opens SplashActivity and no
 * just finishes.
 */
package com.aldenex.removal.elf.common;

import android.content.Intent;

import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.base.BaseActivity;
import com.aldenex.removal.elf.mine.PrivacyDialog;

public class StartActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_start;
    }

    @Override
    protected void init() {
        boolean isShow = PrivacyDialog.showPrivacy(StartActivity.this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onYesClick() {

                // Finishing after starting SplashActivity takes this screen off the back stack.
                startActivity(new Intent(mContext, SplashActivity.class));
                finish();

            }

            @Override
            public void onNoClick() {
                finish();
            }
        });
        if (!isShow) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }
}
