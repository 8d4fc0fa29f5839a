/*
 * Supplies the fragment for each page of MainActivity's pager. For each position it first gives
 * the fragment class a static title listener and its title string, then returns the page. Four
 * pages come from getInstance, while settings is built anew on each call. The context must
 * implement ToolbarTitleInterface or the casts throw ClassCastException. FragmentPagerAdapter
 * calls getItem only when it has to create a page's fragment.
 */
package com.galbeto.jalebi.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galbeto.jalebi.R;
import com.galbeto.jalebi.fragments.DiscoverFragment;
import com.galbeto.jalebi.fragments.HomeFragment;
import com.galbeto.jalebi.fragments.MatchesFragment;
import com.galbeto.jalebi.fragments.ProfileFragment;
import com.galbeto.jalebi.fragments.SettingsFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
 
    private Context context;
    private int tabCount;
 
    public TabPagerAdapter(Context context, FragmentManager manager, int tabCount){
        super(manager);
        this.context = context;
        this.tabCount = tabCount;
    }
 
    @Override
    public Fragment getItem(int position){
        // Positions outside 0 to 4 return null, so tabCount must not exceed 5.
        Fragment fragment = null;
        switch(position) {
            case 0:
                HomeFragment.setListener((ToolbarTitleInterface) context);
                HomeFragment.setTitle(context.getString(R.string.fragment_title_home));
                fragment = HomeFragment.getInstance();
                break;
            case 1:
                DiscoverFragment.setListener((ToolbarTitleInterface) context);
                DiscoverFragment.setTitle(context.getString(R.string.fragment_title_discover));
                fragment = DiscoverFragment.getInstance();
                break;
            case 2:
                MatchesFragment.setListener((ToolbarTitleInterface) context);
                MatchesFragment.setTitle(context.getString(R.string.fragment_title_matches));
                fragment = MatchesFragment.getInstance();
                break;
            case 3:
                ProfileFragment.setListener((ToolbarTitleInterface) context);
                ProfileFragment.setTitle(context.getString(R.string.fragment_title_profile));
                fragment = ProfileFragment.getInstance();
                break;
            case 4:
                SettingsFragment.setListener((ToolbarTitleInterface) context);
                SettingsFragment.setTitle(context.getString(R.string.fragment_title_settings));
                fragment = new SettingsFragment();
                break;
        }
        return fragment;

    }
 
    @Override
    public int getCount() {
        // Tab count passed in by MainActivity, which adds five tabs.
        return tabCount;
    }
}
