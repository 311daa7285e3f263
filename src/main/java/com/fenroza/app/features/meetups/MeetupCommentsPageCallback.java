/*
 * Handles the answer to one comment-page request for the meetup screen and writes straight into
 * the activity's fields. It stops the header spinner, sets the more-comments flag and the
 * newer-pages footer, then merges the page into the shared MeetupChatAdapter. Higher page numbers
 * (older comments, since page 1 is newest) go above what is shown and lower ones go below. It may
 * scroll to a requested comment, and on the first successful page it attaches the realtime
 * listeners that add other users' new comments. Last, it widens the activity's minPage..maxPage
 * range, from which the next load-more and load-newer requests are computed.
 */
package com.fenroza.app.features.meetups;

import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.MeetupChatAdapter;
import com.fenroza.app.MessageStatus;
import com.fenroza.app.UserPreferences;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class MeetupCommentsPageCallback implements Callback {
    final MeetupDetailsActivity activity;
    /**
     * True when the adapter's messages and pending messages must be cleared before this page is
     * merged; set for the first load and for load-latest.
     */
    final boolean reset;
    /**
     * Id of a comment to scroll to once its page is in; null for ordinary paging.
     */
    final String commentId;

    MeetupCommentsPageCallback(MeetupDetailsActivity meetupDetailsActivity, boolean reset, String commentId) {
        this.activity = meetupDetailsActivity;
        this.reset = reset;
        this.commentId = commentId;
    }

    @Override
    public final void success(Object obj, Response response) {
        JsonElement apiResponse = (JsonElement) obj;
        // The spinner stops before the status check, so it also stops when the server reports a
        // failed status.
        this.activity.header.setLoadingMore(false);
        JsonObject json = apiResponse.getAsJsonObject();
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            int page = json.get("page").getAsInt();
            // totalPages is worked out once, as numComments divided by 20 rounded up: 45 comments
            // give 45 / 20 = 2 with remainder 5, so 3 pages, while 40 give exactly 2. Zero
            // comments leave it at 0, so it is computed again on the next page.
            if (this.activity.totalPages == 0) {
                if (this.activity.numComments % 20 != 0) {
                    this.activity.totalPages = (this.activity.numComments / 20) + 1;
                } else {
                    this.activity.totalPages = this.activity.numComments / 20;
                }
            }
            if (json.get("has_next_page").getAsBoolean()) {
                this.activity.header.setHasMoreComments(true);
            } else {
                this.activity.header.setHasMoreComments(false);
            }
            // The footer offers newer pages, so it goes away once page 1 is reached. Example with
            // 3 pages, opened on page 3: the footer is added with load-next shown; loading page 2
            // (totalPages - 1) hides its latest option; loading page 1 removes the footer.
            if (page == 1 || this.activity.minPage == 1) {
                this.activity.commentAdapter.removeFooterView(this.activity.paginationHelper);
            } else {
                this.activity.commentAdapter.addFooterView(this.activity.paginationHelper);
                if (page == this.activity.totalPages - 1) {
                    this.activity.paginationHelper.setLatestHidden(true);
                } else {
                    this.activity.paginationHelper.showLoadNext();
                    this.activity.paginationHelper.setLatestHidden(false);
                }
            }
            JsonArray comments = json.getAsJsonArray("meetup_comments");
            // noComments turns true for an empty page and false for any page that holds comments.
            if (comments.size() == 0 && !this.activity.noComments) {
                this.activity.noComments = true;
            } else if (comments.size() > 0) {
                this.activity.noComments = false;
            }
            // Clearing happens before the merge. With the range reset to 0, page 1 is above
            // maxPage and takes the rebuild branch below with an empty list.
            if (this.reset) {
                MeetupChatAdapter adapter = this.activity.commentAdapter;
                adapter.messages.clear();
                adapter.pendingMessages.clear();
                adapter.notifyDataSetChanged();
            }
            // Page 1 is newest, so a page above maxPage holds older comments. The current messages
            // are copied aside, the list is replaced by the new page, and the copies are added
            // back after it, which puts the older comments on top.
            if (page > this.activity.maxPage) {
                MeetupChatAdapter adapter = this.activity.commentAdapter;
                ArrayList previous = new ArrayList();
                for (int i = 0; i < adapter.messages.size(); i++) {
                    previous.add(adapter.messages.get(i));
                }
                adapter.messages = new ArrayList();
                adapter.loadMessages(comments);
                for (MessageStatus message : (ArrayList<MessageStatus>) previous) {
                    adapter.addMessage(message);
                }
                adapter.notifyDataSetChanged();
            } else if (page < this.activity.minPage) {
                this.activity.commentAdapter.appendMessages(comments);
            }
            // Once any message is listed, the chat-disabled text in the header is hidden; nothing
            // here shows it again.
            if (this.activity.commentAdapter.messages.size() > 0) {
                this.activity.header.findViewById(R.id.textview_meetup_chat_disabled_message).setVisibility(View.GONE);
            }
            this.activity.header.setCommentsCount(this.activity.commentAdapter.getContentItemCount());
            // findPositionById gives a negative position when the comment is not among the loaded
            // messages, and then no scroll happens. The scroll is posted so it runs after this
            // callback, once the list has taken the data change.
            if (this.commentId != null) {
                final int position = this.activity.commentAdapter.findPositionById(this.commentId);
                if (position >= 0) {
                    this.activity.commentList.post(new Runnable() {
                        @Override
                        public final void run() {
                            activity.commentList.scrollToPosition(position);
                        }
                    });
                }
            } else if (this.activity.scrollToBottomPending) {
                // The flag is cleared before posting, so only one page answer triggers this
                // scroll.
                this.activity.scrollToBottomPending = false;
                this.activity.commentAdapter.getContentItemCount();
                this.activity.commentList.post(new ScrollToNewestComment(this));
            }
            // commentRef stays set after this, so only the first successful page attaches the
            // listeners and later pages add no duplicates. onDestroy detaches the child listener.
            if (this.activity.commentRef == null) {
                this.activity.commentRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example").child("meetup/" + this.activity.meetupId + "/comment");
                this.activity.commentRef.getRef();
                this.activity.commentChildListener = new ChildEventListener() {
                    @Override
                    public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        // The flag starts true. The first child-added event is dropped and flips
                        // it to false, so every later event goes on to the checks below.
                        if (activity.skipFirstComment) {
                            activity.skipFirstComment = !activity.skipFirstComment;
                            return;
                        }
                        // Events are ignored for null snapshots and until initialCommentsLoaded is
                        // true.
                        if (activity.initialCommentsLoaded && dataSnapshot != null) {
                            HashMap comment = (HashMap) dataSnapshot.getValue();
                            // The current user's own comments are skipped because the send button
                            // already added a local copy. created_by must be a map holding id, or
                            // the cast or toString throws before the try block.
                            if (comment != null && !UserPreferences.isCurrentUserId(((HashMap) comment.get("created_by")).get("id").toString()) && activity.commentAdapter != null) {
                                try {
                                    MeetupChatAdapter adapter;
                                    // With no content items there is no last message to compare
                                    // against, so the comment is added at once, the list scrolls
                                    // to the end and the unread count grows.
                                    if (activity.commentAdapter.getContentItemCount() == 0) {
                                        adapter = activity.commentAdapter;
                                        adapter.addMessageFromMap(comment);
                                        adapter.notifyDataSetChanged();
                                        activity.commentList.scrollToPosition(activity.commentAdapter.getContentItemCount());
                                        activity.unreadCount++;
                                        return;
                                    }
                                    // The comment is added unless both its text and its id equal
                                    // those of the last listed message, so an event that repeats
                                    // the newest item is not shown twice.
                                    MessageStatus lastMessage = (MessageStatus) activity.commentAdapter.getItem(activity.commentAdapter.getContentItemCount() - 1);
                                    if (!lastMessage.getMessage().equals(comment.get("text").toString())
                                            || !comment.get("id").toString().equals(lastMessage.getId())) {
                                        adapter = activity.commentAdapter;
                                        adapter.addMessageFromMap(comment);
                                        adapter.notifyDataSetChanged();
                                        activity.commentList.scrollToPosition(activity.commentAdapter.getContentItemCount());
                                        activity.unreadCount++;
                                    }
                                    return;
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    return;
                                }
                            }
                        }
                    }

                    @Override
                    public final void onChildRemoved(DataSnapshot dataSnapshot) {
                    }

                    @Override public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}
                    @Override public final void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}
                    @Override public final void onCancelled(DatabaseError databaseError) {}
                };
                // Both listeners watch the same comment path: the child listener adds single
                // comments, and CommentsLoadedListener receives value events for the whole path.
                this.activity.commentRef.addChildEventListener(this.activity.commentChildListener);
                this.activity.commentValueListener = new CommentsLoadedListener(this.activity);
                this.activity.commentRef.addValueEventListener(this.activity.commentValueListener);
            }
            // The loaded range is widened to include this page. Page 1 first gives min = max = 1,
            // and load-more then gives max = 2. A jump opened on page 3 gives min = max = 3, and
            // load-next (minPage - 1) then gives min = 2.
            if (this.activity.minPage == 0 && this.activity.maxPage == 0) {
                this.activity.maxPage = page;
                this.activity.minPage = page;
                return;
            } else if (page > this.activity.maxPage) {
                this.activity.maxPage = page;
                return;
            } else if (page < this.activity.minPage) {
                this.activity.minPage = page;
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        // A failed request only stops the spinner and logs the error. minPage and maxPage stay
        // unchanged, so the same page is requested again on the next try.
        this.activity.header.setLoadingMore(false);
        Crashlytics.logException(retrofitError);
    }
}
