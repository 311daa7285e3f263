/*
 * Removes the public feed's tab intro header from its adapter when that header reports a close. It
 * holds both the fragment and the header instance it removes.
 */
package com.fenroza.app;

final class TabIntroDismissListener implements TabIntroHeader.CloseListener {

    final PublicFeedFragment fragment;
    final TabIntroHeader header;

    TabIntroDismissListener(PublicFeedFragment publicFeedFragment, TabIntroHeader tabIntroHeader) {
        this.fragment = publicFeedFragment;
        this.header = tabIntroHeader;
    }

    @Override
    public void onClose() {
        fragment.feedAdapter.removeHeaderView(header);
    }
}
