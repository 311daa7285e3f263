/*
 * Feeds saved posts, held in a Gson JsonArray, to a RecyclerView as one FeedPostCardView per
 * entry, through BaseRecyclerAdapter's content-item hooks.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class SavedPostsAdapter extends BaseRecyclerAdapter {

     /**
      * Package-private so SavedPostsFragment can append each fetched page directly and then call
      * notifyDataSetChanged.
      */
     JsonArray items;
    private Context context;

    public SavedPostsAdapter(Context context, JsonArray posts) {
        this.context = context;
        this.items = posts;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        FeedPostCardView cardview = new FeedPostCardView(context, 2);
        cardview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHolder vh = new ViewHolder(cardview);
        return vh;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedPostCardView view = ((ViewHolder) holder).card;
        // position indexes items directly, and each element must be a JsonObject or this cast
        // throws.
        JsonObject item = (JsonObject) items.get(position);
        view.setPostData(item);
    }

    @Override
    protected int getContentItemViewType(int position) {
        // A single content view type, so any card can be recycled for any post.
        return 0;
    }

    @Override
    public int getContentItemCount() {
        return items.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        FeedPostCardView card;

        public ViewHolder(View v) {
            super(v);
            card = (FeedPostCardView) v;
        }

    }
}
