/*
 * Starts an AutocompleteTask with the whole current text on every change, so each keystroke sends
 * its own request.
 */
package com.fenroza.app;

import android.text.Editable;
import android.text.TextWatcher;

public final class PlaceAutocompleterTextWatcher implements TextWatcher {
	final PlaceAutocompleter completer;

	// The class constructor
	public PlaceAutocompleterTextWatcher(PlaceAutocompleter completer) {
		this.completer = completer;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Each finished task replaces the adapter, so the last reply to arrive is what the view shows.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Start the AsyncTask to fetch a list of places
		this.completer.new AutocompleteTask().execute(new String[] { s.toString() });
	}
}
