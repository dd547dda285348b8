/*
 * The agreed flag lives in the private SharedPreferences file "app" under "privacy_agreed". Only
 * the agree button writes it, so after a refusal the next showPrivacy call shows the dialog again.
 * The listener fires only from the two buttons.
 */
package com.aldenex.removal.elf.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.common.PrivacyActivity;

/**
 * 首次启动的隐私政策与用户协议确认弹窗；同意后记住，不再弹出
 */
public class PrivacyDialog {

    public interface OnClickBottomListener {
        void onYesClick();

        void onNoClick();
    }

    /**
     * @return 是否弹出了弹窗（已同意过则不弹，返回 false）
     */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences sp = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
        if (sp.getBoolean("privacy_agreed", false)) return false;

        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_privacy);
        // Not cancelable, so neither back nor an outside tap closes it; the user must press one of
        // the two buttons.
        dialog.setCancelable(false);
        dialog.findViewById(R.id.tv_policy).setOnClickListener(v -> PrivacyActivity.showRule(activity, PrivacyActivity.ShowPolicy));
        dialog.findViewById(R.id.tv_agreement).setOnClickListener(v -> PrivacyActivity.showRule(activity, PrivacyActivity.ShowUserAgreement));
        dialog.findViewById(R.id.tv_agree).setOnClickListener(v -> {
            // The flag is saved before the listener runs, so onYesClick already sees it set.
            sp.edit().putBoolean("privacy_agreed", true).apply();
            dialog.dismiss();
            listener.onYesClick();
        });
        dialog.findViewById(R.id.tv_disagree).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onNoClick();
        });
        dialog.show();
        return true;
    }
}
