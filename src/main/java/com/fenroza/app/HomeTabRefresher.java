package com.fenroza.app;

/**
 * Re-applies the pager adapter to the view pager and rebinds the tab strip.
 */
public final class HomeTabRefresher implements Runnable {

    final HomeTabView homeTab;

    public HomeTabRefresher(HomeTabView homeTabView) {
        homeTab = homeTabView;
    }

    @Override
    public void run() {
        // Requires pagerAdapter to be set, which setTabs does. The adapter is applied even if it
        // is already set.
        homeTab.viewPager.setAdapterForced(homeTab.pagerAdapter);

        homeTab.pagerAdapter.notifyDataSetChanged();
        if (homeTab.viewPager.getAdapter() != null) {
            homeTab.viewPager.getAdapter().notifyDataSetChanged();
        }

        homeTab.tabLayout.setViewPager(homeTab.viewPager);
    }
}
