/*
 * Shows the chat request list screen: a header with a request count, and the request list itself,
 * hosted as a ChatRequestListFragment in R.id.container. The count starts from the
 * "keyRequestCount" extra, or 0 if absent. Fragment callbacks then replace it once loaded or lower
 * it when requests change. Back returns to tab 3 of TabScreenActivity when the inherited
 * backToHome flag is set.
 */
package com.fenroza.app.features.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ChatRequestListFragment;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.app.service.GcmService;
import com.rove.travel.app.R;

public class ChatRequestListActivty extends LocationHeaderActivity{

    TextView requestCountView;
    int requestCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_request_list);
		GcmService.cancelPushNotif(this);
        requestCount = getIntent().getIntExtra("keyRequestCount", 0);
        requestCountView = (TextView) findViewById(R.id.request_count);
        requestCountView.setText(String.valueOf(requestCount));

        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of adding a second copy.
        ChatRequestListFragment requestFragment = (ChatRequestListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        boolean restored = requestFragment != null;
        if (!restored)
            requestFragment = new ChatRequestListFragment();
        // Set on both paths so a reused fragment reports to this activity's count view.
        requestFragment.countListener = new ChatRequestListFragment.ChatRequestCountListener() {
            @Override
            public final void onRequestsChanged() {
                // Keeps the count from going negative: 1 becomes 0, and later changes leave it at
                // 0.
                if (requestCount > 0)
                    // Decrement request count
                    requestCountView.setText(String.valueOf(--requestCount));
            }

            @Override
            public final void onRequestCountLoaded(int requestCount) {
                // The parameter shadows the field, so the outer instance is named to store it.
                ChatRequestListActivty.this.requestCount = requestCount;
                requestCountView.setText(String.valueOf(ChatRequestListActivty.this.requestCount));
            }
        };
        if (!restored)
            getSupportFragmentManager().beginTransaction().add(R.id.container, requestFragment).commit();
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backToHome) {
            Intent intent = new Intent(this, TabScreenActivity.class);
            intent.putExtra("keyWhichTab", 3);
            startActivity(intent);
        }
        // Runs whether or not the tab screen was started.
        finish();
    }
}
