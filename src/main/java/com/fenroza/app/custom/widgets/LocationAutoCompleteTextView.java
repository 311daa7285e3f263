/*
 * Autocomplete text field that adds no behavior of its own beyond the two constructors; its
 * suggestions come from whatever adapter callers set on it.
 */
package com.fenroza.app.custom.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Place field whose suggestions come from PlaceAutocompleter's adapter.
 */
public class LocationAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public LocationAutoCompleteTextView(Context context) {
        super(context);
    }

    public LocationAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
