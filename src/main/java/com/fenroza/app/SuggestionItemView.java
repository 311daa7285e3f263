/*
 * A clickable suggestion row that inflates the autosuggest card into itself and shows a fixed
 * search icon next to a name. Taps on the row, the icon or the name all call the abstract
 * onSuggestionClick with the current searchText. SuggestionAdapter fills in searchText, position
 * and the name's text when it binds the row.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.rove.travel.app.R;

public abstract class SuggestionItemView extends LinearLayout implements View.OnClickListener {
    public Integer position;
    TextView nameView;
    String searchText;
    private CircularImageView pictureView;

    public SuggestionItemView(Context context) {
        super(context);

        // With this view as root, the layout is attached to this LinearLayout and the call returns
        // the root, so itemView is this view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.cardview_autosuggest_people, this);
        nameView = (TextView) itemView.findViewById(R.id.user_name);
        pictureView = (CircularImageView) itemView.findViewById(R.id.user_picture);
        pictureView.setImageResource(R.drawable.header_search_grey);
        itemView.setOnClickListener(this);
        pictureView.setOnClickListener(this);
        nameView.setOnClickListener(this);
    }

    public abstract void onSuggestionClick(String searchText);

    public String getSearchText() {
        return searchText;
    }

    @Override
    public void onClick(View view) {
        // searchText is null until the binder has set it.
        onSuggestionClick(searchText);
    }
}
