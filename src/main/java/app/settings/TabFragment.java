/*
 * Hosts the settings tabs in a ViewPager linked to a TabLayout, with pages from an inner
 * FragmentStatePagerAdapter on the child fragment manager. When the engine settings report any
 * format there are three tabs, display mode, view settings and switch; otherwise the display mode
 * tab is dropped and the other two move down one position. getPageTitle and getItem must map
 * positions the same way so each title matches its page.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.dalvozo.library.Layouts;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class TabFragment extends Fragment {
    public static final String TAG = "c2";

    private TabLayout tabLayout;
    private ViewPager viewPager;

    public static TabFragment newInstance(Bundle args) {
        TabFragment fragment = new TabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = Layouts.tabSettings;
        View view = inflater.inflate(resId, container, false);

        // The child fragment manager keeps the page fragments scoped to this fragment rather than
        // the activity.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        viewPager = view.findViewById(ViewResourceIds.viewPager);
        viewPager.setAdapter(adapter);
        tabLayout = view.findViewById(ViewResourceIds.tabLayout);
        // setupWithViewPager builds the tabs from the adapter's count and page titles, so it must
        // follow setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Total pages including the optional display mode tab; getCount subtracts offset, giving 3
         * or 2.
         */
        private int pageCount = 3;
        // without display-mode support the first tab is dropped
        private final int offset = ReaderSettings.getInstance().getEngineSettingsOwner().hasAnyFormat() ? 0 : 1;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return (pageCount - offset);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With offset 1, position 0 is view settings and 1 is switch, and position 2 lies past
            // getCount so the pager never asks for it.
            switch (position) {
                case 0:
                    if (offset > 0) {
                        return getString(ResourceIdTable.tabViewSettings);
                    } else {
                        return getString(ResourceIdTable.tabDisplayMode);
                    }
                case 1:
                    if (offset > 0) {
                        return getString(ResourceIdTable.tabSwitch);
                    } else {
                        return getString(ResourceIdTable.tabViewSettings);
                    }
                case 2:
                    return getString(ResourceIdTable.tabSwitch);
                default:
                    break;
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (offset > 0) {
                        return ViewSettingsFragment.newInstance();
                    } else {
                        return DisplayModeFragment.newInstance();
                    }
                case 1:
                    if (offset > 0) {
                        return SwitchFragment.newInstance();
                    } else {
                        return ViewSettingsFragment.newInstance();
                    }
                case 2:
                    return SwitchFragment.newInstance();
                default:
                    break;
            }
            return null;
        }
    }
}
