/*
 * Shows a two-page tab screen whose page 0 is a LikeMindedInterestFragment and whose other page is
 * a PollsFragment. The two fragments are cached in activity fields and shared by the pager
 * adapter, the page-change listener and the tab-click listener. Any of them creates a missing
 * fragment on demand, and instantiateItem replaces the cached one with whatever instance the
 * FragmentManager hands back. The static openTab holds the last selected page; the "open_tab"
 * extra can override it, and onCreate ends by moving the pager to it.
 */
package com.fenroza.app.features.improvenetwork;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.app.HideOnScrollFragment;
import com.fenroza.app.LikeMindedInterestFragment;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PollsFragment;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.custom.widgets.SlidingTabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import com.rove.travel.app.R;

public class ImproveNetworkActivity extends LocationHeaderActivity {

	SlidingTabLayout tabLayout;
	ViewPager viewPager;
	/**
	 * Static, so it outlives this activity instance: a later launch without the extra reopens
	 * whichever tab was selected last.
	 */
	public static int openTab = 0;
	private LikeMindedInterestFragment networkFragment;
	private PollsFragment pollFragment;
	private View filterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt would return 0 for a missing key, so checking get() first keeps an absent
			// extra from resetting the remembered tab.
			if (extras.get("open_tab") != null) {
				openTab = extras.getInt("open_tab");
			}
		}
		((TextView) findViewById(R.id.headerTextView)).setText("My Interests");
		filterView = findViewById(R.id.linearlayout_improve_match_filter_polls);
		this.tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		this.viewPager = (ViewPager) findViewById(R.id.tabs_screen_pager);
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		viewPager.getAdapter().notifyDataSetChanged();
		tabLayout.setCustomTabView(R.layout.tab_view_improve_nw, R.id.tab_text);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setBackgroundColor(getResources().getColor(R.color.follow_tabs_bg));
		tabLayout.setTabTitleTextColor(getResources().getColor(R.color.follow_tabs_text));
		tabLayout.setViewPager(viewPager);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.follow_tabs_indicator);
			}

			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.follow_tabs_divider);
			}
		});
		// Registered on the tab strip rather than the pager; on a page change it records the tab,
		// scrolls that page's fragment to the top and swaps the bottom views.
		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
						  int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				openTab = position;
				HideOnScrollFragment openFragment;
				if (position == 0) {
					// Falls back to a new instance when the adapter has not produced this page
					// yet.
					if (networkFragment == null) {
						networkFragment = new LikeMindedInterestFragment();
					}
					openFragment = networkFragment;
				} else {
					if (pollFragment == null) {
						pollFragment = new PollsFragment();
					}
					openFragment = pollFragment;
				}
				openFragment.scrollToTop();
				// Position 1 shows the poll filter bar and position 0 shows the footer, so every
				// other position hides both.
				filterView.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
				findViewById(R.id.footer_text_container).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			}
		});

		// A tab tap only scrolls the matching fragment to the top; openTab and the bottom views
		// are left to the page-change listener.
		tabLayout.setOnTabClickListener(new SlidingTabLayout.OnTabClickListener() {
			@Override
			public void onTabClick(int tabIndex) {
				HideOnScrollFragment openFragment;
				if (tabIndex == 0) {
					if (networkFragment == null) {
						networkFragment = new LikeMindedInterestFragment();
					}
					openFragment = networkFragment;
				} else {
					if (pollFragment == null) {
						pollFragment = new PollsFragment();
					}
					openFragment = pollFragment;
				}
				openFragment.scrollToTop();
			}
		});
		// Selects the remembered or requested tab once the adapter and both listeners are in
		// place.
		viewPager.setCurrentItem(openTab);
		this.refreshHeader();
	}

	class TabPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Evaluated when the adapter is constructed and uses the enclosing activity's resources,
		 * so the adapter can only be built once the activity has them, as in onCreate.
		 */
		String[] tabNames = getResources().getStringArray(R.array.follow_tab_names);

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabNames.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabNames[position];
		}

		@Override
		public Fragment getItem(int position) {
			// Only position 0 maps to the interests fragment; every other position gets the polls
			// fragment.
			if (position == 0) {
				if (networkFragment == null) {
					networkFragment = new LikeMindedInterestFragment();
				}
				return networkFragment;
			}
			if (pollFragment == null) {
				pollFragment = new PollsFragment();
			}
			return pollFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment the FragmentManager already holds for this slot
			// instead of calling getItem, e.g. after the activity is recreated; storing it keeps
			// the cached fields pointing at the fragment actually on screen.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				networkFragment = (LikeMindedInterestFragment) fragment;
			} else {
				pollFragment = (PollsFragment) fragment;
			}
			return fragment;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the side menu's "FOLLOW" entry as the current one whenever this screen comes to
		// the front.
		SidePaneActivity.selectedMenu = "FOLLOW";
	}
}
