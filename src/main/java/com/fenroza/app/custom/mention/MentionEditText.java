/*
 * Edit field that detects '@' mentions as the user types, asks a callback for matching users and
 * shows them in a popup list. A picked user becomes a colored span carrying the user id. A
 * TextWatcher records each single-character insert or delete, and afterTextChanged then starts,
 * extends or ends the mention through the shared fields mentionStart, isMentioning and
 * mentionAllowed. The host answers onMentionQueryChanged by calling setUsers or addUsers, which
 * size and show the popup; a row click runs insertMention. Selection and deletion handling keep
 * the caret out of mention spans and remove a span's text as a whole.
 */
package com.fenroza.app.custom.mention;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.Mention;
import com.fenroza.app.MentionUserAdapter;
import com.fenroza.app.StyleableAttrs;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MentionEditText extends AppCompatEditText {

	public ListPopupWindow popupWindow;
	MentionUserAdapter userAdapter;
	private MentionDetectCallback mentionCallback;
	private AbsListView.OnScrollListener onListScrollListener;
	/**
	 * True from a typed '@' until the mention is applied or reset; while true, typed letters send
	 * queries.
	 */
	public boolean isMentioning = false;
	// used to track user input
	public int mentionStart = -1;
	private int mentionEnd = -1;
	// user count at the last popup update
	private int lastUserCount = 0;
	// check if mention detection is enabled
	private boolean mentionDetectEnabled = false;
	// used to skip selection change handling
	private boolean skipSelectionChange = true;
	// used to supress mention detection logic
	private boolean mentionAllowed = true;
	// used to show max mentions entries at a time in the popup list
	private int maxMentionsInList = 4;

	public MentionEditText(Context context) {
		super(context);
		init(null);
	}

	public MentionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	/**
	 * While the popup shows, a back press is consumed: the down event is tracked, and an up event
	 * that is tracked and not cancelled dismisses the popup, so back closes the list first.
	 */
	@Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow.isShowing()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state != null) state.startTracking(event, this);
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state != null) state.handleUpEvent(event);
				if (event.isTracking() && !event.isCanceled()) {
					popupWindow.dismiss();
					return true;
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override protected void onSelectionChanged(int start, int end) {
		super.onSelectionChanged(start, end);
		// nothing to do when the text is empty
		if (getText().length() == 0) return;
		if (mentionCallback == null || !mentionDetectEnabled) return;
		// A false flag means the change came from updateSpanSelection's own setSelection; that one
		// call is swallowed and the flag restored, so the method does not re-enter itself.
		if (!skipSelectionChange) {
			skipSelectionChange = true;
			return;
		}

		updateSpanSelection(start, end, false);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.AnimeListViewStyleable.MentionEditText);
			// Detection is on only when index 0 of the MentionEditText styleable is true;
			// setMentionDetectCallback later overrides this.
			mentionDetectEnabled = ta.getBoolean(0, false);
			ta.recycle();
		} else {
			mentionDetectEnabled = false;
		}
		addTextChangedListener(textWatcher);
		userAdapter = new MentionUserAdapter(getContext(), new ArrayList<>());
		popupWindow = new ListPopupWindow(getContext());
		popupWindow.setAnchorView(this);
		popupWindow.setAdapter(userAdapter);
		// A picked row replaces the typed '@query' with the user's name and marks it as a mention.
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				FenrozaApp.trackEvent("Tagged_a_person");
				User user = userAdapter.getUser(i);
				insertMention(user);
			}
		});

		Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.mention_list_back, null);

		popupWindow.setBackgroundDrawable(d);
		// On Lollipop and above, set the popup elevation and stop it from scrolling the anchor's parent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// The list popup holds its PopupWindow in the private field mPopup. The local
				// variable shadows the field, so this.popupWindow is the list popup.
				Field mPopup = popupWindow.getClass().getDeclaredField("mPopup");
				mPopup.setAccessible(true);
				PopupWindow popupWindow = (PopupWindow) mPopup.get(this.popupWindow);
				if (popupWindow != null) {
					popupWindow.setElevation(ViewUtils.dpToPx(getResources(), 4));
					Class<?> clazz = popupWindow.getClass();
					// The field is declared on PopupWindow itself, so the loop climbs from the
					// runtime class to it and stops setup if it is never reached.
					while (clazz != null && clazz != PopupWindow.class) {
						clazz = clazz.getSuperclass();
					}
					if (clazz == null) return;

					Field mAllowScrollingAnchorParent = clazz.getDeclaredField("mAllowScrollingAnchorParent");
					mAllowScrollingAnchorParent.setAccessible(true);
					mAllowScrollingAnchorParent.setBoolean(popupWindow, false);
				}
			} catch (Exception e) {
				// Any failure here is logged and not rethrown.
				Crashlytics.logException(e);
			}
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {
		// State carried from beforeTextChanged to afterTextChanged for one edit: the single
		// character added or removed, its index, whether it was removed, and whether several
		// characters changed at once.
		private char lastChar;
		private boolean isDeleting;
		private int changeDelta, changeIndex;
		private boolean multipleChanges;

		@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (!shouldTrack(s, start, count)) return;
			// Example: deleting the '@' at index 5 of "hello@" gives start 5, count 1 and after 0,
			// so changeDelta is -1, changeIndex 5 and lastChar '@'.
			changeDelta = after - count;

			try {
				if (changeDelta == -1) {
					isDeleting = true;
					changeIndex = start + count - 1;
					lastChar = s.charAt(changeIndex);
				} else if (changeDelta < -1) {
					multipleChanges = true;
				}
			} catch (IndexOutOfBoundsException e) {
				String msg = "beforeTextChanged() called with: text = [" + s + "], start = [" + start + "], before = [" + count +
						"], after = [" + after + "]" + e.getMessage();
				Crashlytics.logException(new IndexOutOfBoundsException(msg));
			}
		}

		@Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!shouldTrack(s, start, before)) return;
			// Example: typing '@' after "hello" gives start 5, before 0 and count 1, so
			// changeIndex is 5 and lastChar '@'.
			if (changeDelta == 0) changeDelta = count - before;
			try {
				if (changeDelta == 1) {
					isDeleting = false;
					changeIndex = start + count - 1;
					lastChar = s.charAt(changeIndex);
				} else if (changeDelta > 1) {
					multipleChanges = true;
				}
			} catch (IndexOutOfBoundsException e) {
				String msg = "onTextChanged() called with: text = [" + s + "], start = [" + start + "], before = [" + before +
						"], current = [" + count + "]" + e.getMessage();
				Crashlytics.logException(new IndexOutOfBoundsException(msg));
			}

		}

		@Override public final void afterTextChanged(Editable s) {
			if (mentionCallback == null || !mentionDetectEnabled) return;
			// Nothing to do until a single-character edit has been recorded.
			if (lastChar == 0) return;

			// Pastes, multi-character deletes and the text inserted by insertMention skip the
			// mention logic.
			if (mentionAllowed && !multipleChanges) {
				// An edit before the '@' invalidates the mention's offsets, so the mention is
				// dropped and the popup closed; with no mention, mentionStart is -1 and this never
				// fires.
				if (changeIndex < mentionStart) resetMention();

				if (isDeleting) {
					// Deleting into a mention span removes the rest of that span's text.
					updateSpanSelection(changeIndex, changeIndex, true);
					if (isMentioning) {
						// The query excludes the deleted letter: with "@jo" at 0, deleting 'o' at
						// 2 sends "@j". Deleting a non-letter, including the '@', ends the mention
						// without a span.
						if (Character.isLetter(lastChar)) dispatchMentionQuery(s, changeIndex - 1);
						else applyMention(null, false, changeIndex);
					}
				} else if (lastChar == '@') {
					mentionStart = changeIndex;
					isMentioning = true;
					mentionCallback.onMentionStarted();
				} else if (isMentioning) {
					// Each letter extends the query, which starts with the '@' itself; any other
					// character, such as a space, ends the mention.
					if (Character.isLetter(lastChar)) dispatchMentionQuery(s, changeIndex);
					else applyMention(null, false, changeIndex);
				}
			}

			// Reset for the next edit; mentionAllowed returns to true here once insertMention's
			// replace has passed through the watcher.
			mentionAllowed = true;
			changeDelta = 0;
			multipleChanges = false;
		}

		private boolean shouldTrack(CharSequence text, int start, int before) {
			if (mentionCallback == null || !mentionDetectEnabled) {
				return false;
			} else if (start == 0 && before == 0 && text.length() == 0) {
				return false;
			} else if (!mentionAllowed) {
				return false;
			}
			return true;
		}
	};

	void insertMention(final User user) {
		// Keeps the replace below out of the watcher so it is not read as typing.
		mentionAllowed = false;
		Editable mEditable = getText();
		String label = String.format("@%s ", user.firstName);
		// Example: mentionStart 6 and first name Ann give the label "@Ann " (5 chars), so
		// newMentionEnd is 10, the trailing space.
		int newMentionEnd = mentionStart + label.length() - 1;
		if (mentionStart >= 0) {
			int sEnd = getSelectionEnd();
			// Replaces from the '@' to the caret, that is the typed query, with the label.
			mEditable.replace(mentionStart, sEnd, label);
		}
		applyMention(user, true, newMentionEnd);
	}

	private void resetMention() {
		isMentioning = false;
		mentionStart = -1;
		mentionEnd = -1;
		lastUserCount = 0;
		popupWindow.dismiss();
	}

	private void dispatchMentionQuery(CharSequence text, int current) {
		// The query runs from the '@' through index current inclusive.
		CharSequence query = text.subSequence(mentionStart, current + 1);
		mentionCallback.onMentionQueryChanged(query);
	}

	private void applyMention(User user, boolean insert, int newMentionEnd) {
		Editable editable = getText();
		// newMentionEnd is the label's trailing space, so mentionEnd is the last name character
		// and the span end mentionEnd + 1 leaves the space out; with the example above the span is
		// 6 to 10 exclusive, "@Ann".
		mentionEnd = newMentionEnd - 1;
		if (insert) {
			try {
				String userName = editable.subSequence(mentionStart, mentionEnd + 1).toString();
				addMentionSpan(editable, mentionStart, mentionEnd + 1, user.id);
			} catch (IndexOutOfBoundsException e) {
				Crashlytics.logException(e);
			}
		}
		// Every apply, with or without a span, ends the mention and closes the popup.
		resetMention();
	}

	private void updatePopupHeight() {
		int count = userAdapter.getCount();
		// Above the row limit the popup gets a fixed height of maxMentionsInList rows of 44dp plus
		// 22dp (4 rows give 198dp). It has a 4dp bottom margin unless the limit is 3, and is
		// resized only when first crossing the limit or when hidden.
		if (count > maxMentionsInList && (lastUserCount < maxMentionsInList || !popupWindow.isShowing())) {
			int marginDp = 0;
			if (maxMentionsInList != 3) marginDp = 4;
			int rowHeight = 44;
			int extraHeight = 22;
			int height = maxMentionsInList * rowHeight + extraHeight;
			setPopupHeightAndMargin(ViewUtils.dpToPx(getResources(), height), marginDp);
		} else if (count > 0 && count <= maxMentionsInList && (count != lastUserCount || !popupWindow.isShowing())) {
			int rowHeight = 44;
			int height = ViewUtils.dpToPx(getResources(), rowHeight) * count;
			setPopupHeightAndMargin(height, 0);
		} else if (count == 0) {
			popupWindow.dismiss();
		}
		lastUserCount = count;
	}

	private void setPopupHeightAndMargin(int height, int marginDp) {
		// Shown first so getListView returns the list; shown again after setHeight so the new
		// height is applied.
		popupWindow.show();
		ListView listView = popupWindow.getListView();
		int margin = ViewUtils.dpToPx(getResources(), marginDp);
		// Expects FrameLayout.LayoutParams on the list; only the bottom margin changes.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listView.getLayoutParams();
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);

		if (height >= 0 || ListPopupWindow.WRAP_CONTENT == height || ListPopupWindow.MATCH_PARENT == height) {
			popupWindow.setHeight(height);
		} else {
			throw new IllegalArgumentException("Invalid height. Must be a positive value, MATCH_PARENT, or WRAP_CONTENT.");
		}
		popupWindow.show();
		// The scroll listener is attached each time the popup is sized, so a listener set later
		// takes effect on the next resize.
		listView.setOnScrollListener(onListScrollListener);
	}

	/**
	 * Checks if the selection touches a MentionEditTextSpan. If so, selection is fixed to the span itself,
	 * or the span's text is removed when deleting.
	 */
	private void updateSpanSelection(int selStart, int selEnd, boolean isDeleting) {
		final Editable editable = getText();
		MentionEditTextSpan[] mentionSpans = editable.getSpans(0, editable.length(), MentionEditTextSpan.class);
		for (MentionEditTextSpan span : mentionSpans) {
			// getEndOffset is the inclusive last index by the stored length, so the caret counts
			// as inside from the span start through its last character.
			boolean isSelStartInside = selStart >= editable.getSpanStart(span) && selStart <= span.getEndOffset(editable);
			boolean isSelEndInside = selEnd >= editable.getSpanStart(span) && selEnd <= span.getEndOffset(editable);
			if (isSelStartInside || isSelEndInside) {
				skipSelectionChange = false;
				if (selStart == selEnd) {
					// Example: backspace after "@Ann" at 6 deletes 'n' at 9. The span, exclusive
					// at both ends, now covers "@An", but its stored length still gives end offset
					// 9, so changeIndex 9 is inside and "@An" is removed.
					if (isDeleting) {
						final int sSpanStart = editable.getSpanStart(span);
						final int sSpanEnd = span.getEndOffset(editable);
						setSelection(getText().getSpanStart(span), getText().getSpanEnd(span));
						final int sStart = getText().getSpanStart(span);
						final int sEnd = getText().getSpanEnd(span);
						getText().replace(sStart, sEnd, "");
					} else {
						// A caret inside a span is moved to its end.
						setSelection(getText().getSpanEnd(span));
					}
				} else {
					int eSpanStart = editable.getSpanStart(span);
					int eSpanEnd = editable.getSpanEnd(span);
					// A range that starts inside a span is widened back to the span start; one
					// that ends inside is widened to the span end.
					if (selStart > eSpanStart && selStart <= eSpanEnd) {
						setSelection(eSpanStart, selEnd);
					} else if (selEnd >= eSpanStart && selEnd <= eSpanEnd) {
						setSelection(selStart, eSpanEnd);
					}
				}
			}
		}
	}

	private void addMentionSpan(final Editable editable, final int start, final int end, final String userId) {
		// Posted so the span is attached after the current edit and its watcher callbacks finish;
		// start and end are the offsets given at call time.
		post(new Runnable() {
			@Override public void run() {
				int mentionLength = end - start;
				Resources resources = getResources();
				int color;
				// getColor with a theme argument exists from API 23; older versions use the
				// one-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					color = resources.getColor(R.color.link_blue, null);
				} else {
					color = resources.getColor(R.color.link_blue);
				}
				MentionEditTextSpan span = new MentionEditTextSpan(userId, mentionLength, color);
				// Exclusive at both ends, so text typed right before or after the mention stays
				// outside the span.
				editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		});
	}

	//region public apis
	public int getMaxCount() {
		return maxMentionsInList;
	}

	public void setMaxMentionsDisplayInList(int maxMentionsInList) {
		this.maxMentionsInList = maxMentionsInList;
	}

	public void setUsers(List<User> users) {
		// Swaps in the caller's list object; addUsers later appends into this same list, so it
		// must accept additions.
		userAdapter.users = users;
		userAdapter.notifyDataSetChanged();
		// Resizes, shows or dismisses the popup for the new count.
		updatePopupHeight();
	}

	public final void addUsers(List<User> users) {
		userAdapter.users.addAll(users);
		userAdapter.notifyDataSetChanged();
		updatePopupHeight();
	}

	public AbsListView.OnScrollListener getOnListScrollListener() {
		return onListScrollListener;
	}

	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		this.onListScrollListener = onListScrollListener;
	}

	/**
	 * Tells the listener which way the mention list scrolls: View.FOCUS_DOWN when later rows come
	 * into view, View.FOCUS_UP when earlier ones do.
	 */
	public void setOnListScrollListener(final OnListScrollListener listener) {
		setOnListScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstVisible;

			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// lastFirstVisible starts at 0, so the first scroll away from the top reports
				// FOCUS_DOWN; calls with an unchanged first row report nothing.
				if (firstVisibleItem != lastFirstVisible) {
					listener.onListScroll(firstVisibleItem > lastFirstVisible ? View.FOCUS_DOWN : View.FOCUS_UP);
					lastFirstVisible = firstVisibleItem;
				}
			}
		});
	}

	public interface OnListScrollListener {
		void onListScroll(int direction);
	}

	public ListPopupWindow getPopupWindow() {
		return popupWindow;
	}

	public final void mentionUser(final User user) {
		// Treats the text from index 0 to the caret as the query, so that whole range is replaced
		// by the user's label.
		mentionStart = 0;
		insertMention(user);
	}

	public final void insertMentionSpan(final String userId, int start, int mentionLength) {
		// Spans mentionLength characters from start, attached on the next message-queue pass like
		// a picked mention.
		addMentionSpan(getText(), start, start + mentionLength, userId);
	}

	public void setAnchorView(View anchor) {
		popupWindow.setAnchorView(anchor);
	}

	public void setMentionDetectCallback(MentionDetectCallback mentionCallback) {
		this.mentionCallback = mentionCallback;
		// A null callback turns detection off; a non-null one turns it on whatever the layout
		// attribute said.
		this.mentionDetectEnabled = mentionCallback != null;
	}

	public List<Mention> getMentions() {
		Editable editable = getText();
		MentionEditTextSpan[] editTextSpans = editable.getSpans(0, editable.length(), MentionEditTextSpan.class);
		List<Mention> mentions = new ArrayList<>(editTextSpans.length);
		for (MentionEditTextSpan span : editTextSpans) {
			int start = editable.getSpanStart(span);
			// The start is the span's current position; the length is the one stored when the span
			// was created.
			mentions.add(new Mention(span.userId, start, span.mentionLength, "USER"));
		}
		return mentions;
	}

	public static class MentionDetectCallback {
		/**
		 * Called when a mention has started.
		 */
		public void onMentionStarted() {

		}

		/**
		 * Called every time the user types a letter after the '@', with the text typed since the '@'.
		 */
		public void onMentionQueryChanged(CharSequence query) {
		}
	}

	/**
	 * Removes the stored comment and mention state for the given key.
	 */
	public static void clearMentionPrefs(SharedPreferences prefs, String postId) {
		// A null postId leaves the preferences untouched.
		if (postId == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("ARG_COMMENT_".concat(postId));
		editor.remove("ARG_CURSOR_POS_".concat(postId));
		editor.remove("ARG_MENTION_".concat(postId));
		editor.remove("ARG_IS_TYPING_MENTION_".concat(postId));
		editor.remove("ARG_MENTION_START_INDEX_".concat(postId));
		// commit writes synchronously before returning.
		editor.commit();
	}
}
