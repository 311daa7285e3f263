/*
 * Wraps a ViewPager whose adapter builds one ImageView per page from a private copy of the photo
 * list. Each page selection updates currentPosition and calls onPositionChanged. Selecting the
 * last page also calls onPagerEndReached. setPhotos replaces the list and jumps without animation
 * to the given page.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenroza.app.datamodel.EventAlbumPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * An event album one photo at a time, swiped sideways. It reports the photo shown, and asks for
 * more photos when the last one comes into view.
 */
public abstract class AlbumPhotoPager extends FrameLayout {
    public final ViewPager viewPager;
    public int currentPosition;
    /**
     * Refilled by setPhotos; the adapter counts and loads pages from this list, never from the
     * caller's.
     */
    private final List<EventAlbumPhoto> album = new ArrayList<>();
    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return album.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.loadImage(getContext(), album.get(position).uri, photo);
            container.addView(photo);
            return photo;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every live page be destroyed and rebuilt after
            // notifyDataSetChanged, so no page keeps a photo from the old list.
            return POSITION_NONE;
        }
    };

    public AlbumPhotoPager(Context context, List<EventAlbumPhoto> photos, int position) {
        super(context);
        setBackgroundColor(0xff000000);
        viewPager = new ViewPager(context);
        // ViewPager saves and restores its state under its id, and generateViewId gives one that
        // no other view in the process uses.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                currentPosition = page;
                onPositionChanged(page);
                // Checked on every selection, so swiping away from the last page and back to it
                // asks again.
                if (page == album.size() - 1) {
                    onPagerEndReached();
                }
            }
        });
        setPhotos(photos, position);
    }

    /** Shows photos, at position. */
    public void setPhotos(List<EventAlbumPhoto> photos, int position) {
        album.clear();
        album.addAll(photos);
        adapter.notifyDataSetChanged();
        // Set here as well as in the listener, so it holds position even if setCurrentItem reports
        // no page change.
        currentPosition = position;
        viewPager.setCurrentItem(position, false);
    }

    public abstract void onPositionChanged(int position);

    public abstract void onPagerEndReached();
}
