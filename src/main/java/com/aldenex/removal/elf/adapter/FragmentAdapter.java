/*
 * Backs a classic ViewPager with a fixed list of fragments and optional tab titles. The list sets
 * the page count and supplies each page's fragment, and titles are used only when there is exactly
 * one per fragment.
 */
package com.aldenex.removal.elf.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.aldenex.removal.elf.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    /**
     * A null list becomes an empty one, so getCount returns 0 instead of throwing. This form
     * leaves titles null, so every page uses the default title.
     */
    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @Nullable ArrayList<BaseFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        if (fragments == null) this.fragments = new ArrayList<>();
    }

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @Nullable ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        if (fragments == null) this.fragments = new ArrayList<>();
        this.titles = titles;
    }


    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // With 3 fragments and 2 titles the sizes differ, so every page falls back to the
        // superclass title.
        return titles != null && titles.size() == fragments.size() ? titles.get(position) : super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
