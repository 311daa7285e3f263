/*
 * Lists device image thumbnails from a MediaStore cursor. Each bound row moves the cursor to its
 * position, builds a content Uri from that row's _ID and loads it into the item's ImageView. A tap
 * reports that Uri to the listener. The cursor's lifetime follows attach and detach: a counter
 * closes the cursor when the adapter leaves its last RecyclerView, and a fresh query replaces a
 * closed cursor on the next attach.
 */
package com.fenroza.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rove.travel.app.R;

/**
 * Lists the image thumbnails found in the device's MediaStore.
 */
public final class MediaStoreAdapter extends RecyclerView.Adapter {
    Cursor cursor;
    public OnThumbnailClickListener listener;

    public MediaStoreAdapter(Context context) {
        // Queried on the calling thread. The cursor is held until the adapter is detached from its
        // last RecyclerView, and queried again if reattached. A null cursor yields an empty list.
        this.cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    /**
     * Number of RecyclerViews the adapter is currently attached to. The cursor is closed only when
     * this drops to zero or below.
     */
    private int attachedCount;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedCount++;
        // Only a closed cursor is queried again. A cursor that was null from the start stays null,
        // so the list stays empty.
        if (cursor != null && cursor.isClosed())
            cursor = recyclerView.getContext().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attachedCount--;
        // Closing leaves the field non-null, and the attach hook relies on that to notice the
        // closed cursor and query again.
        if (attachedCount <= 0 && cursor != null)
            cursor.close();
    }

    @Override
    public final int getItemCount() {
        if (cursor == null)
            return 0;
        return cursor.getCount();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflated with a null parent, so the item root's XML layout params are dropped and the
        // RecyclerView supplies default ones.
        return new ThumbnailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo_view, null));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailViewHolder tempHolder = (ThumbnailViewHolder) holder;
        Uri myUri = null;
        // moveToPosition is false for an out-of-range position. In that case the holder keeps
        // whatever Uri and image it showed before.
        if (cursor != null && cursor.moveToPosition(position)) {
            // The thumbnail's _ID is appended to the thumbnails content URI; for example, id 42
            // gives EXTERNAL_CONTENT_URI followed by "/42".
            long thumbnailId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            myUri = Uri.parse(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI + "/" + thumbnailId);
            myUri.toString();
        }

        if (myUri != null) {
            // Stored so the tap handler reports the Uri this row is showing.
            tempHolder.uri = myUri;
            ImageLoader.loadImageFromUri(tempHolder.thumbnailView.getContext(), myUri, tempHolder.thumbnailView);
        }
    }

    public interface OnThumbnailClickListener {
        void onThumbnailClick(Uri uri);
    }

    final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Uri uri;
        ImageView thumbnailView;

        public ThumbnailViewHolder(View view) {
            super(view);
            this.thumbnailView = (ImageView) view.findViewById(R.id.photo_view);
            this.thumbnailView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // Passes whatever Uri the holder last received, which is null if no bind ever set one.
            if (listener != null)
                listener.onThumbnailClick(uri);
        }
    }
}
