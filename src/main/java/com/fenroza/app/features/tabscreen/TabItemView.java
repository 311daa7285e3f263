/*
 * Shows one bottom-tab item: it inflates an icon, a label and an indicator dot, and renders them
 * from a Tab enum constant. setTab must run before setSelected, because setSelected reads the
 * tab's data. The selection flag is stored in the TabItemData held by the enum constant, so it is
 * shared by every view showing that tab. When selected, the item shows the active icon and a pink
 * label; otherwise it shows the inactive icon and a grey label.
 */
package com.fenroza.app.features.tabscreen;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rove.travel.app.R;

public class TabItemView extends FrameLayout {

    /**
     * Stays null until setTab is called, and setSelected dereferences it without a check.
     */
    private Tab tab;

    private ImageView iconView;

    private TextView labelView;

    private View dotView;

    public TabItemView(Context context) {
        super(context);
        inflateView(context);
    }

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public TabItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context);
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is written into the enum constant's shared data, so a later setTab on any view
        // picks its icon from this state.
        this.tab.item.selected = selected;
        this.iconView.setImageResource(selected ? this.tab.item.activeIconRes : this.tab.item.inactiveIconRes);
        this.labelView.setTextColor(Color.parseColor(selected ? "#ff4081" : "#b1b1b1"));
        // The base call runs after the icon and color update, so the view's own selected state
        // still changes.
        super.setSelected(selected);
    }

    private void inflateView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout here, so the findViewById calls
        // below can find its children.
        inflater.inflate(R.layout.tab_item_view, this);
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.labelView = (TextView) findViewById(R.id.label);
        this.dotView = findViewById(R.id.indicator_dot);
    }

    public void setTab(Tab tab) {
        this.tab = tab;
        TabItemData data = this.tab.item;
        // setTab picks the icon from the stored flag but leaves the label color as it is; only
        // setSelected sets the color.
        this.iconView.setImageResource(data.selected ? data.activeIconRes : data.inactiveIconRes);
        this.labelView.setText(data.label);
    }

    public final void setDotVisible(final boolean isVisible) {
        // GONE removes the dot from the layout instead of keeping its space.
        this.dotView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public Tab getTabItem() {
        return this.tab;
    }

    public static final class TabItemData {
        public String label;
        public int activeIconRes;
        public int inactiveIconRes;
        public boolean selected;

        public TabItemData(String label, int activeIconRes, int inactiveIconRes) {
            this.label = label;
            this.activeIconRes = activeIconRes;
            this.inactiveIconRes = inactiveIconRes;
            // Each tab starts unselected, so it shows its inactive icon until setSelected(true).
            this.selected = false;
        }
    }

    public enum Tab {
        /**
         * Each constant builds its TabItemData once, when the enum loads, and keeps that single
         * instance for the life of the process.
         */
        Home(new TabItemData("Home", R.drawable.menu_home_pink, R.drawable.left_menu_home_normal)),

        Discover(new TabItemData("Discover", R.drawable.menu_discover_pink, R.drawable.menu_discover_grey)),

        Notification(new TabItemData("Notifications", R.drawable.menu_notifications_pink, R.drawable.left_menu_notifications_normal)),

        Friends(new TabItemData("Friends", R.drawable.menu_people_pink, R.drawable.left_menu_people_normal));

        TabItemData item;

        Tab(TabItemData item) {
            this.item = item;
        }

    }
}
