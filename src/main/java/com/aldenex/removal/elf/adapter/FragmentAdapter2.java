/*
 * Backs a ViewPager2 with a given list of fragments and can be hosted by either an activity or a
 * parent fragment. createFragment returns the list entry at each position, and the list size is
 * the page count. setupWithViewPager links a TabLayout; TabLayoutMediator.attach needs the pager
 * to already have its adapter, so call it after setting this one.
 */
package com.aldenex.removal.elf.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.aldenex.removal.elf.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter2 extends FragmentStateAdapter {

    /**
     * The caller's list is stored directly rather than copied.
     */
    private final ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;


    //androidx.fragment.app.FragmentActivity
    public FragmentAdapter2(@NonNull FragmentActivity fragmentActivity, @Nullable ArrayList<BaseFragment> fragments) {
        super(fragmentActivity);
        // A null list becomes empty, so getItemCount returns 0 instead of throwing.
        this.fragments = fragments == null ? new ArrayList<>() : fragments;
    }

    /**
     * The forms that take titles accept a null titles list; without titles the tabs get no text.
     */
    public FragmentAdapter2(@NonNull FragmentActivity fragmentActivity, @Nullable ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragmentActivity);
        this.fragments = fragments == null ? new ArrayList<>() : fragments;
        this.titles = titles;
    }


    //androidx.fragment.app.Fragment
    public FragmentAdapter2(@NonNull Fragment fragment, @Nullable ArrayList<BaseFragment> fragments) {
        super(fragment);
        this.fragments = fragments == null ? new ArrayList<>() : fragments;
    }

    public FragmentAdapter2(@NonNull Fragment fragment, @Nullable ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragment);
        this.fragments = fragments == null ? new ArrayList<>() : fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance itself; the pager obtains each page through this method.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void setupWithViewPager(TabLayout tabLayout, ViewPager2 viewPager2) {
        // The true argument turns on auto-refresh, so the tabs are rebuilt when the adapter's data
        // changes.
        new TabLayoutMediator(tabLayout, viewPager2, true, (tab, position) -> {
            // When titles are missing or their count differs from the fragment count, the tabs are
            // left without text.
            if (titles != null && titles.size() == fragments.size())
                tab.setText(titles.get(position));
        }).attach();
    }
}
