/*
 * Shows a list of image results in a RecyclerView grid. Each row inflates the photo item layout
 * and loads the item's thumbnailUrl into its ImageView through ImageLoader. Taps go to the public
 * listener along with the row's bound data. updatePhotos swaps the whole list and redraws every
 * row.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenroza.app.datamodel.BingImageData;
import com.rove.travel.app.R;

import java.util.List;

public final class BingPhotoAdapter extends RecyclerView.Adapter {
    /**
     * Optional: when it is null, taps on a photo do nothing.
     */
    public OnPhotoClickListener listener;
    private Context context;
    private List<BingImageData> photos;

    public BingPhotoAdapter(Context context, List<BingImageData> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public final int getItemCount() {
        return this.photos.size();
    }

    /**
     * Keeps the given list reference rather than a copy, then signals a full data change so every
     * visible row rebinds.
     */
    public final void updatePhotos(List<BingImageData> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so the item root's layout params are applied.
        return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_photo_view, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int myPosition) {
        PhotoViewHolder tempHolder = (PhotoViewHolder) holder;
        // The bound item is stored on the holder so that a later tap reports the data of the
        // position this holder currently shows, even after it has been recycled.
        tempHolder.data = photos.get(myPosition);
        ImageLoader.loadImage(tempHolder.photoView.getContext(), tempHolder.data.thumbnailUrl, tempHolder.photoView);
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(BingImageData photoData);
    }

    final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoView;
        BingImageData data;

        public PhotoViewHolder(View view) {
            super(view);
            this.photoView = (ImageView) view.findViewById(R.id.photo_view);
            this.photoView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // A null listener makes the tap a no-op; otherwise the listener receives the data of
            // this row's most recent bind.
            if (listener != null)
                listener.onPhotoClick(data);
        }
    }
}
