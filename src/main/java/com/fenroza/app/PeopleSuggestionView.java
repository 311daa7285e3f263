/*
 * A row showing one suggested user's picture and name. Tapping the row or the picture opens the
 * signed-in user's own account screen when the row's userId is theirs. Otherwise it opens that
 * user's profile, with the id passed as "argUserID".
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

public final class PeopleSuggestionView extends LinearLayout implements View.OnClickListener{

    CircularImageView pictureView;

    TextView nameText;
    /**
     * Set by the caller after construction, as PeopleAdapter does for each row. onClick reads it
     * at tap time, so a recycled row opens whoever it was last bound to.
     */
    String userId;
    private Context context;

    public PeopleSuggestionView(Context context){
        super(context);
        this.context = context;
        View topView = LayoutInflater.from(context).inflate(R.layout.cardview_autosuggest_people, this);
        nameText = (TextView) topView.findViewById(R.id.user_name);
        pictureView = (CircularImageView) topView.findViewById(R.id.user_picture);

        topView.setOnClickListener(this);
        pictureView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (UserPreferences.isCurrentUserId(userId)) {
            Intent intent = new Intent(context, UserAccountActivity.class);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("argUserID", userId);
            context.startActivity(intent);
        }
    }
}
