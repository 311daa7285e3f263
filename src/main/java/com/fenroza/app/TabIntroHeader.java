/*
 * Builds a dismissible intro banner for a tab, with an icon and message chosen by the tab and, for
 * Home, by the feed type. Callers set the feed type with setHomeTabFeedType before setup, because
 * setup reads it to choose the message and the close handler reads it again to choose which
 * preference to store. Closing writes a per-tab shown flag to AppPreferences, tells the
 * CloseListener so the host can remove the banner, and tracks a close event labelled with the tab.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.tabscreen.TabItemView;
import com.rove.travel.app.R;

import java.util.HashMap;

public final class TabIntroHeader extends FrameLayout {

    ImageView iconView;
    TextView messageView;
    /**
     * Any value other than LOCATION_CITY counts as the personal feed, including this default.
     */
    String feedType = "MY_FEED";

    public TabIntroHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tab_intro_header_bar, this);
        iconView = (ImageView) findViewById(R.id.icon);
        messageView = (TextView) findViewById(R.id.text_msg);
    }

    public void setHomeTabFeedType(String feedType) {
        this.feedType = feedType;
    }

    /**
     * A tab not listed in either switch keeps the layout's default icon and text, and closing its
     * banner stores no flag and tracks an empty type.
     */
    public void setup(final TabItemView.Tab tab, final CloseListener listener) {
        switch (tab) {
            case Home:
                if(feedType.equals("LOCATION_CITY")) {
                    iconView.setImageResource(R.drawable.tab_intro_icon_home);
                    messageView.setText(R.string.tab_intro_msg_home_public_feed);
                } else{
                    iconView.setImageResource(R.drawable.tab_intro_icon_home);
                    messageView.setText(R.string.tab_intro_msg_home_my_feed);
                }
                break;
            case Discover:
                iconView.setImageResource(R.drawable.tab_intro_icon_discover);
                messageView.setText(R.string.tab_intro_msg_discover);
                break;
            case Notification:
                iconView.setImageResource(R.drawable.tab_intro_icon_notification);
                messageView.setText(R.string.tab_intro_msg_notification);
                break;
            case Friends:
                iconView.setImageResource(R.drawable.tab_intro_icon_friends);
                messageView.setText(R.string.tab_intro_msg_friends);
                break;
        }
        findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared editor from AppPreferences. The commit below writes synchronously before
                // the listener runs.
                SharedPreferences.Editor editor = AppPreferences.editor;
                String tabName = "";
                switch (tab) {
                    case Home:
                        tabName = "Home";
                        if (feedType.equals("LOCATION_CITY")) {
                            editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_PUBLIC_FEED", true);
                        } else {
                            editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_HOME_MY_FEED", true);
                        }
                        break;
                    case Discover:
                        // Discover is reported as People in the tracked event.
                        tabName = "People";
                        editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_DISCOVER", true);
                        break;
                    case Notification:
                        tabName = "Notification";
                        editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_NOTIFICATION", true);
                        break;
                    case Friends:
                        tabName = "Friends";
                        editor.putBoolean("KEY_SHOWN_TAB_INTRO_HEADER_FRIENDS", true);
                        break;
                }
                editor.commit();
                // Called after the flag is saved, so a host that removes the header can rely on
                // the stored value. The listener must not be null.
                listener.onClose();

                HashMap<String, String> map = new HashMap<>();
                map.put("type", tabName);
                FenrozaApp.trackEvent("Close_Help_Message", map);
            }
        });
    }

    public interface CloseListener {
        void onClose();
    }
}
