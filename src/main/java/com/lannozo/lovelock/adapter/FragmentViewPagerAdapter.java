package com.lannozo.lovelock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lannozo.lovelock.fragment.viewpager.MyProfileFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen, in the order they were added. MainActivity adds them in the order of
 * the bottom navigation's items.
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * notifyDataSetChanged() asks every page for its position: the profile page then reloads the
     * stored details and photo, so it shows what the start-up has downloaded since it was made
     * (while it is on its activity, whose resources it reads).
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof MyProfileFragment && ((MyProfileFragment) object).isAdded()) {
            ((MyProfileFragment) object).update();
        }
        return super.getItemPosition(object);
    }
}
