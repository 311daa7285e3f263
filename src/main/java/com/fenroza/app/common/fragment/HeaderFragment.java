package com.fenroza.app.common.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

/**
 * The header of the posting screens: who posts (picture and name) and from which city. The
 * activity's layout holds it as the fragment with id header; setupHeader shows changed values, such
 * as the city after a location update.
 */
public class HeaderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_header, container, false);
    }

    public void setupHeader() {
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.header_user_name)).setText(UserPreferences.getFullName());
        ((TextView) view.findViewById(R.id.header_city_name)).setText(
                UserPreferences.getSharedPreferences().getString("KEY_CITY_NAME", ""));
        Bitmap picture = UserPreferences.getProfileBitmap();
        if (picture != null) {
            ((ImageView) view.findViewById(R.id.header_user_picture)).setImageBitmap(picture);
        }
    }
}
