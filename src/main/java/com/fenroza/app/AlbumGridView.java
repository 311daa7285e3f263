/*
 * Keeps its own copy of the photos and feeds it to a BaseAdapter that builds one square cell per
 * photo. Taps and scrolls that reach the last row go to two abstract hooks for a subclass to
 * answer. setAlbum swaps the copy and refreshes the grid, and the new item count re-arms the end
 * check.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenroza.app.datamodel.EventAlbumPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * An event album as a grid of square thumbnails. A tap reports the photo's position; scrolling to
 * the last row asks once per album size for more photos.
 */
public abstract class AlbumGridView extends GridView {
    /**
     * Filled with addAll, so a later change to the caller's list does not reach the grid until
     * setAlbum is called.
     */
    private final List<EventAlbumPhoto> album = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return album.size();
        }

        @Override
        public Object getItem(int position) {
            return album.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView thumbnail = (ImageView) convertView;
            // A recycled cell keeps its size, and only a new one is sized to a third of the screen
            // width; for example, 1080 px gives 360 px squares that fill the three columns.
            if (thumbnail == null) {
                int size = getResources().getDisplayMetrics().widthPixels / 3;
                thumbnail = new ImageView(getContext());
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            // Loaded on every bind, because a recycled cell may still show another photo.
            ImageLoader.loadImage(getContext(), album.get(position).uri, thumbnail);
            return thumbnail;
        }
    };
    /**
     * totalItemCount when the grid last asked for more photos; -1 means it has not asked yet.
     */
    private int askedAt = -1;

    public AlbumGridView(Context context, List<EventAlbumPhoto> photos) {
        super(context);
        setNumColumns(3);
        setBackgroundColor(0xff000000);
        album.addAll(photos);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhotoClicked(position);
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 30 photos it asks once when cell 29 is visible, and asks again only after
                // the count changes, for example to 60. An empty grid never asks.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && askedAt != totalItemCount) {
                    askedAt = totalItemCount;
                    onGridEndReached();
                }
            }
        });
    }

    public void setAlbum(List<EventAlbumPhoto> photos) {
        album.clear();
        album.addAll(photos);
        adapter.notifyDataSetChanged();
    }

    public abstract void onPhotoClicked(int position);

    public abstract void onGridEndReached();
}
