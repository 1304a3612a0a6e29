/*
 * Serves a fixed list of fragments to a view pager, taking each page title by position from a
 * built-in array.
 */
package com.lorbenor.play.music.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Titles are looked up by index, so the fragment order must match this array; with more than
     * seven fragments, getPageTitle throws for the extra pages.
     */
    private final String[] tabTitles = { "Album", "Track", "Artist","Genres","Playlist","Video" ,"Folder"};
    private List<? extends Fragment> fragments;

    public MainPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
