/*
 * Starts a details lookup when a suggestion is tapped, running PlaceDetailsTask with the reference
 * of the prediction on that row, which relies on predictions being filled by an earlier
 * AutocompleteTask.
 */
package com.fenroza.app;

import android.view.View;
import android.widget.AdapterView;

public final class PlaceAutocompleterItemClickListener implements AdapterView.OnItemClickListener {
	final PlaceAutocompleter completer;

	public PlaceAutocompleterItemClickListener(PlaceAutocompleter completer) {
		this.completer = completer;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		position = adapter.getPositionForView(view);
		completer.new PlaceDetailsTask().execute(new String[] { completer.predictions.get(position).get("reference") });
	}

}
