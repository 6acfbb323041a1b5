/*
 * Help screen with one tab per applicable help topic, shown in a ViewPager. The inner adapter
 * builds its list of tab titles once when created: "basic" is always first, and the others are
 * added according to ReaderSettings flags. getItem maps each title back to a HelpPageFragment type
 * by comparing it with the same resource strings. The TabLayout is then bound to the pager to show
 * those titles.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class HelpTabsFragment extends Fragment
{
	private class HelpTabsAdapter extends FragmentStatePagerAdapter
	{
		private List<String> titles;

		public HelpTabsAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);

			titles = new ArrayList<String>();

			// Because later tabs depend on flags, positions vary; with only isPaginated and
			// isTwoPage true the list is [basic, tts, crop], and position 2 maps to type 5.
			titles.add(getString(ResourceIdTable.helpTabBasic));

			ReaderSettings readerSettings = ReaderSettings.getInstance();
			if (readerSettings.isFullScreen()) {
				titles.add(getString(ResourceIdTable.helpTabEdit));
			}
			if (readerSettings.isPaginated()) {
				titles.add(getString(ResourceIdTable.helpTabTts));
			}
			if (readerSettings.hasNotes()) {
				titles.add(getString(ResourceIdTable.helpTabTweet));
			}
			if (readerSettings.isTwoPage()) {
				titles.add(getString(ResourceIdTable.helpTabCrop));
			}
		}

		@Override
		public int getCount()
		{
			return titles.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles.get(position);
		}

		@Override
		public Fragment getItem(int position)
		{
			String title = titles.get(position);
			// Titles are matched by text rather than position because positions shift with the
			// flags; a title matching none of the resource strings stays type 1.
			int type = 1;

			if (title.equals(getString(ResourceIdTable.helpTabEdit))) {
				type = 2;
			}
			if (title.equals(getString(ResourceIdTable.helpTabTts))) {
				type = 3;
			}
			if (title.equals(getString(ResourceIdTable.helpTabTweet))) {
				type = 4;
			}
			if (title.equals(getString(ResourceIdTable.helpTabCrop))) {
				type = 5;
			}

			return HelpPageFragment.newInstance(type);
		}
	}

	public static final String TAG = "e";

	public static HelpTabsFragment newInstance()
	{
		return new HelpTabsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutResourceIds.helpTabs, group, false);

		ViewPager pager = view.findViewById(ViewResourceIds.viewPager);
		pager.setAdapter(new HelpTabsAdapter(getChildFragmentManager()));
		// A limit of 5 pages on each side covers all five possible tabs, so no help page is
		// destroyed while switching tabs.
		pager.setOffscreenPageLimit(5);
		
		TabLayout tabLayout = view.findViewById(ViewResourceIds.tabLayout);
		// Raises the tab bar above overlapping siblings in drawing order.
		tabLayout.bringToFront();
		tabLayout.setupWithViewPager(pager);
		
		return view;
	}
}
