/*
 * Profile page whose two text entries open the privacy policy and the user agreement through
 * PrivacyActivity.showRule.
 */
package com.aldenex.removal.elf.mine;

import com.aldenex.removal.elf.R;
import com.aldenex.removal.elf.base.BaseFragment;
import com.aldenex.removal.elf.common.PrivacyActivity;

/**
 * 个人中心：隐私政策和用户协议入口
 */
public class MineFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void init() {
        // requireView() works here because BaseFragment calls init from onViewCreated, after the
        // view exists.
        requireView().findViewById(R.id.tv_mine_policy).setOnClickListener(v -> PrivacyActivity.showRule(mContext, PrivacyActivity.ShowPolicy));
        requireView().findViewById(R.id.tv_mine_agreement).setOnClickListener(v -> PrivacyActivity.showRule(mContext, PrivacyActivity.ShowUserAgreement));
    }
}
