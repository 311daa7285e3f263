/*
 * Switches the comment footer from its normal layout to its active layout once the user agrees to
 * the community rules.
 */
package com.fenroza.app.features.posts.details;

import android.view.View;

import com.fenroza.app.CommunityRulesDialog;
import com.rove.travel.app.R;

/**
 * Agreeing to the community rules shows the active footer and hides the normal one.
 */
final class RulesAgreedListener implements CommunityRulesDialog.CommunityRulesListener {
    final PostDetailActivity activity;

    RulesAgreedListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAgree() {
        // Both views are looked up again on each agree, from the activity's current content.
        View activeLayout = this.activity.findViewById(R.id.c_footer_active);
        View normalLayout = this.activity.findViewById(R.id.c_footer_normal);
        activeLayout.setVisibility(View.VISIBLE);
        // GONE, not INVISIBLE, so the normal footer also gives up its layout space.
        normalLayout.setVisibility(View.GONE);
    }
}
