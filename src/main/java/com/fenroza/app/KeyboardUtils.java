/*
 * Hides the soft keyboard for whichever view holds focus in the given context, which must be an
 * Activity or the cast fails; when no view has focus, nothing happens.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

	public static void hideKeyboard(Context context) {
		final Activity activity = (Activity) context;
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		final View focusedView = activity.getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
}
