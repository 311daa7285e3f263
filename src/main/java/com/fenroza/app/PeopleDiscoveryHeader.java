/*
 * Abstract list header that inflates the people discovery header layout and sends taps on either
 * its change text or its search text to onHeaderClicked, which a subclass must implement.
 * setSearchDetailsText runs the given string through TextFormatter.fromHtml before showing it in
 * the search text.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

public abstract class PeopleDiscoveryHeader extends LinearLayout {
	public PeopleDiscoveryHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_people_discovery_list_header, this);
		findViewById(R.id.textview_people_discovery_header_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onHeaderClicked();
			}
		});
		findViewById(R.id.textview_people_discovery_search_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onHeaderClicked();
			}
		});
	}

	public abstract void onHeaderClicked();

	public void setSearchDetailsText(String text)
	{
		((TextView) findViewById(R.id.textview_people_discovery_search_header)).setText(TextFormatter.fromHtml(text));
	}
}
