/*
 * Lists a JsonArray of college objects, each needing name and id, with status optional. Every
 * getView sets a fresh click listener that captures that position's college, so a recycled row
 * never acts on the college it showed before. A tap writes the college into UserPreferences and
 * then finishes the activity.
 */
package com.fenroza.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

/**
 * The colleges a search found, one name a row. A tap keeps the college under college_id,
 * college_name and college_status, where the college screen reads it when it resumes, and closes
 * the search.
 */
public class CollegeSearchAdapter extends BaseAdapter {

    final Activity activity;
    /**
     * A new array is shown only once notifyDataSetChanged is called.
     */
    public JsonArray items;

    public CollegeSearchAdapter(Activity activity, JsonArray items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_college_search_item, parent, false);
        }
        final JsonObject college = items.get(position).getAsJsonObject();
        ((TextView) convertView.findViewById(R.id.college_name)).setText(college.get("name").getAsString());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserPreferences.editor.putString("college_id", college.get("id").getAsString());
                UserPreferences.editor.putString("college_name", college.get("name").getAsString());
                // A college without status stores an empty string, which overwrites any earlier
                // status.
                UserPreferences.editor.putString("college_status",
                        college.has("status") ? college.get("status").getAsString() : "");
                // commit writes synchronously before finish, so the values are stored by the time
                // the screen beneath resumes.
                UserPreferences.editor.commit();
                activity.finish();
            }
        });
        return convertView;
    }
}
