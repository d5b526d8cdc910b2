/*
 * Hosts the viewer settings pages in a ViewPager with matching tabs, created through the child
 * fragment manager. SettingsPagerAdapter shows three pages (text, window, extra) when the book
 * session has any table, and two pages (window, extra) when it has none. getItem and getPageTitle
 * use the same position mapping, so each tab title matches its page.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class ViewerSettingsPagerFragment extends android.support.v4.app.Fragment
{
	public static final String TAG = "x";
	
	private ViewPager viewPager = null;
	private TabLayout tabLayout = null;

	public static ViewerSettingsPagerFragment newInstance(Bundle args)
	{
		ViewerSettingsPagerFragment fragment = new ViewerSettingsPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.mrsw_dialog_viewer_settings_pager, container, false);

		// The child fragment manager nests the page fragments under this fragment, so they are
		// kept and removed with it.
		SettingsPagerAdapter adapter = new SettingsPagerAdapter(getChildFragmentManager());
		viewPager = (ViewPager)view.findViewById(R.id.mrsw_view_viewpager);
		viewPager.setAdapter(adapter);
		tabLayout = (TabLayout)view.findViewById(R.id.mrsw_widget_tablayout);
		// Set up after the adapter is attached, so the tabs are built from the adapter's count and
		// titles.
		tabLayout.setupWithViewPager(viewPager);

		return view;
	}

	private class SettingsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
	{
		private int pageCount = 3;
		// テキスト設定のタブがない場合は1つずれる
		private final int tabOffset = LibraryManager.getInstance().getBookSession().hasAnyTable() ? 0 : 1;

		public SettingsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
					case 0:
						// When tabOffset is 1, position 0 is the window page; when it is 0,
						// position 0 is the text page.
						if (tabOffset > 0)
						{
							fragment = ViewerSettingsWindowFragment.newInstance();
						}
						else
						{
							fragment = ViewerSettingsTextFragment.newInstance();
						}
						break;
					case 1:
						if (tabOffset > 0)
						{
							fragment = ViewerSettingsExtraFragment.newInstance();
						}
						else
						{
							fragment = ViewerSettingsWindowFragment.newInstance();
						}
						break;
					// Only reached when tabOffset is 0, because the count is then 3; any position
					// outside the count returns null.
					case 2:
						fragment = ViewerSettingsExtraFragment.newInstance();
						break;
			}
			
			return fragment;
		}

		@Override
		public int getCount()
		{
			// Gives 3 - 0 = 3 pages when a table exists and 3 - 1 = 2 when none does.
			return (pageCount - tabOffset);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String title = "";

			// Each position here must map to the same page as in getItem, or a tab would show the
			// wrong title.
			switch (position)
			{
				case 0:
					if (tabOffset > 0)
					{
						title = getString(R.string.mrsw_viewer_settings_title_window);
					}
					else
					{
						title = getString(R.string.mrsw_viewer_settings_title_text);
					}
					break;
				case 1:
					if (tabOffset > 0)
					{
						title = getString(R.string.mrsw_viewer_settings_title_extra);
					}
					else
					{
						title = getString(R.string.mrsw_viewer_settings_title_window);
					}
					
					break;
				case 2:
					title = getString(R.string.mrsw_viewer_settings_title_extra);
					break;
			}
			
			return title;
		}
	}

}
