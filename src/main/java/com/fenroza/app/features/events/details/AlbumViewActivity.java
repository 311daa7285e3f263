/*
 * Shows an event's photo album full screen, with a swipeable pager and a grid stacked in one
 * container and a toggle that brings one or the other to the front. It can be opened in two ways.
 * A notification launch passes one photo and an event id: the photo is shown at once, then the
 * event and the first album page are fetched and the photo is moved to its place in the album. Any
 * other launch passes the event, the photo list, the total and the start index in extras. Both
 * views read and update the shared photos, position and page fields, and load the next page when
 * their end is reached. The dots menu lets anyone report the shown photo, and lets the host or the
 * uploader remove it.
 */
package com.fenroza.app.features.events.details;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.AlbumGridView;
import com.fenroza.app.AlbumPhotoPager;
import com.fenroza.app.ApiClient;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.UserPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.datamodel.EventAlbumPhoto;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.ArrayList;
import java.util.List;

public class AlbumViewActivity extends LocationHeaderActivity implements View.OnClickListener {
    AlbumPhotoPager photoPager;
    AlbumGridView albumGrid;
    ImageView toggleButton;
    Event event;
    FrameLayout container;
    /**
     * Both views are built over this list, and every change to it is pushed back to them through
     * setPhotos and setAlbum. On a non-notification launch it is replaced by the extras list
     * before the views are built.
     */
    List<EventAlbumPhoto> photos = new ArrayList<>();
    /**
     * Index in photos of the photo shown in the pager. It is updated by the pager's
     * onPositionChanged, by a grid tap and after a removal.
     */
    int position;
    View bottomDots;
    TextView photoCount;
    /**
     * Last album page requested. Each end-reached loader increments it before requesting, so the
     * first extra load asks for page 2.
     */
    int page = 1;
    int totalPhotos;
    EventAlbumPhoto singlePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_view);
        final Bundle extras = getIntent().getExtras();
        // Both launch paths read all their data from the extras, so with none there is nothing to
        // show.
        if (extras == null) {
            finish();
            return;
        }
        Window w = getWindow();
        w.setBackgroundDrawable(null);
        // Below Jelly Bean the full-screen window flag is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        photoCount = (TextView) findViewById(R.id.photo_count);
        if (extras.getBoolean("launched_from_notification", false) || extras.getBoolean("launched_from_notification_card", false)) {
            final String eventId = extras.getString("eventId");
            singlePhoto = extras.getParcelable("singlePhotoObject");
            // The notification photo is shown alone at index 0 while the event and album load, so
            // the views have something to display right away.
            photos.add(singlePhoto);
            position = 0;
            buildAlbumViews();
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            ApiClient.getMainService().getEvent(eventId, new Callback() {
                @Override
                public void success(Object response, Response r) {
                    JsonElement apiResponse = (JsonElement) response;
                    if (ApiClient.checkStatusPass(apiResponse, r)) {
                        JsonObject json = apiResponse.getAsJsonObject();
                        JsonElement eventsElement = json.get("events");
                        JsonArray events = eventsElement == null || eventsElement.isJsonNull() ? null : eventsElement.getAsJsonArray();
                        if (events != null && events.size() > 0) {
                            event = new Event(events.get(0).getAsJsonObject());
                            // bindEventHeader reads event fields, so it runs only when the response
                            // holds an event. Otherwise event stays null and the end-reached
                            // loaders fetch nothing more.
                            bindEventHeader();
                        }
                        // page stays at 1 for this first album request. Every later request
                        // increments it first.
                        ApiClient.getMainService().getEventAlbum(eventId, page, new Callback() {
                            @Override
                            public void success(Object object, Response response) {
                                JsonElement apiResponse = (JsonElement) object;
                                JsonArray photosArray = apiResponse.getAsJsonObject().get("images").getAsJsonArray();
                                // Worked example: photos starts as [S] and page 1 returns [A, S',
                                // B], where S' has S's uri. A is appended, giving [S, A]. At i=1,
                                // S is removed and reinserted at 1, giving [A, S] with pos=1. B is
                                // appended, giving [A, S, B], so the pager opens on S at its album
                                // place. If S is not on the page, S stays first and pos stays at
                                // position.
                                int pos = position;
                                if (photosArray.size() > 0) {
                                    for (int i = 0; i < photosArray.size(); i++) {
                                        JsonObject photoObj = (JsonObject) photosArray.get(i);
                                        EventAlbumPhoto photo = new EventAlbumPhoto(photoObj);
                                        // Keep the photo opened from the notification at its place in the album
                                        if (singlePhoto != null && singlePhoto.uri.equals(photo.uri)) {
                                            photos.remove(singlePhoto);
                                            photos.add(i, singlePhoto);
                                            pos = i;
                                        } else {
                                            photos.add(photo);
                                        }
                                    }
                                    photoPager.setPhotos(photos, pos);
                                    albumGrid.setAlbum(photos);
                                }
                                // The count label shows the server's total, not how many photos
                                // have been loaded so far.
                                totalPhotos = apiResponse.getAsJsonObject().get("total").getAsInt();
                                photoCount.setText(totalPhotos + " photos");
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    Toast.makeText(AlbumViewActivity.this, "Could not load event", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            event = extras.getParcelable("event");
            photos = extras.getParcelableArrayList("album");
            totalPhotos = extras.getInt("total_photos");
            position = extras.getInt("position", 0);
            photoCount.setText(totalPhotos + " photos");
            bindEventHeader();
            buildAlbumViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.footer_back_button:
                finish();
                break;
            case R.id.toggle:
                toggleGrid();
                break;
            case R.id.bottom_dots:
                // A selected toggle means the grid is in front, and the menu opens only while the
                // pager is showing.
                if (!toggleButton.isSelected()) {
                    // The photo is captured when the menu opens, so remove and report act on that
                    // photo even if the pager moves afterwards.
                    final EventAlbumPhoto photo = photos.get(position);
                    Context wrapper = new ContextThemeWrapper(this, R.style.MenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, v);
                    popupMenu.inflate(R.menu.menu_album);
                    final ImageView dotsIcon = (ImageView) findViewById(R.id.bottom_dots);
                    dotsIcon.setImageResource(R.drawable.dots_pink);
                    Menu menu = popupMenu.getMenu();
                    MenuItem remove = menu.findItem(R.id.remove);
                    MenuItem report = menu.findItem(R.id.report);
                    remove.setVisible(false);
                    // Remove is shown only to the event host or to the user who uploaded the
                    // photo. Report is always shown.
                    if (UserPreferences.isCurrentUserId(event.host.id) ||  UserPreferences.isCurrentUserId(photo.uploadedBy.id)) {
                        remove.setVisible(true);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.remove:
                                    // The index is captured when the item is chosen, and the
                                    // success callback removes the photo at that index.
                                    final int removedIndex = position;
                                    ApiClient.getMainService().removeAlbumPhoto(photo.id, new Callback() {
                                        @Override
                                        public void success(Object o, Response response) {
                                            Toast.makeText(AlbumViewActivity.this, "Photo Removed", Toast.LENGTH_SHORT).show();
                                            photos.remove(removedIndex);
                                            if (photos.size() == 0) {
                                                finish();
                                                return;
                                            }
                                            // The pager moves back one photo, or stays at 0 when
                                            // the first photo was removed. Removing index 3 shows
                                            // the new index 2, and removing index 0 shows the new
                                            // index 0. An emptied list closes the screen.
                                            int index = removedIndex - 1 != -1 ? removedIndex - 1 : 0;
                                            position = index;
                                            photoPager.setPhotos(photos, position);
                                            albumGrid.setAlbum(photos);
                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {
                                        }
                                    });
                                    break;
                                case R.id.report:
                                    int pos = position;
                                    ApiClient.getMainService().reportAlbumPhoto(photo.id, new Callback() {
                                        @Override
                                        public void success(Object o, Response response) {
                                            Toast.makeText(AlbumViewActivity.this, "Photo reported", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void failure(RetrofitError retrofitError) {
                                            Toast.makeText(AlbumViewActivity.this, "Photo reported", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                            }
                            return false;
                        }
                    });
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

                        @Override
                        public void onDismiss(PopupMenu menu) {
                            // The dots icon turns pink while the menu is open and goes back to
                            // white on every dismissal, whether or not an item was chosen.
                            dotsIcon.setImageResource(R.drawable.dots_white);

                        }
                    });
                    popupMenu.show();
                }
                break;
        }
    }

    /**
     * Requires a non-null event. It also attaches the click listeners for the back button, the
     * toggle and the dots, so those controls respond only after this has run.
     */
    void bindEventHeader() {
        ((TextView) findViewById(R.id.event_title)).setText(event.title);
        ((TextView) findViewById(R.id.event_day))
                .setText(DateTimeUtils.eventStatusLabel(event.startTime, event.endTime));
        ((TextView) findViewById(R.id.event_time))
                .setText(DateTimeUtils.formatTimeOfDay(event.startTime));
        toggleButton = (ImageView) findViewById(R.id.toggle);
        // Unselected means pager mode, which matches the pager being added last and therefore
        // starting in front.
        toggleButton.setSelected(false);
        findViewById(R.id.footer_back_button).setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        bottomDots = findViewById(R.id.bottom_dots);
        bottomDots.setOnClickListener(this);
    }

    private void buildAlbumViews() {
        container = (FrameLayout) findViewById(R.id.fragment_container);
        albumGrid = new AlbumGridView(this, photos) {
            @Override
            public void onPhotoClicked(int pos) {
                // The tapped index becomes current, and the pager jumps only when it is showing
                // another photo. toggleGrid then flips the state back to pager mode.
                position = pos;
                container.bringChildToFront(photoPager);
                if (photoPager.currentPosition != position) {
                    photoPager.currentPosition = position;
                    photoPager.viewPager.setCurrentItem(photoPager.currentPosition);
                }
                toggleGrid();
            }

            @Override
            public void onGridEndReached() {
                // Without an event there is no id to page with, so nothing more is loaded and page
                // is left unchanged.
                if (event != null) {
                    page++;
                    ApiClient.getMainService().getEventAlbum(event.id, page, new Callback() {
                        @Override
                        public void success(Object object, Response response) {
                            JsonElement apiResponse = (JsonElement) object;
                            JsonArray photosArray = apiResponse.getAsJsonObject().get("images").getAsJsonArray();
                            int pos = position;
                            if (photosArray.size() > 0) {

                                for (int i = 0; i < photosArray.size(); i++) {
                                    JsonObject photoObj = (JsonObject) photosArray.get(i);
                                    EventAlbumPhoto photo = new EventAlbumPhoto(photoObj);
                                    // Keep the photo opened from the notification at its place in the album
                                    if (singlePhoto != null && singlePhoto.uri.equals(photo.uri)) {
                                        photos.remove(singlePhoto);
                                        pos = photos.size();
                                        photos.add(pos, singlePhoto);
                                    } else {
                                        photos.add(photo);
                                    }
                                }
                                photoPager.setPhotos(photos, pos);
                                albumGrid.setAlbum(photos);
                            }
                            // The total is refreshed from every page response.
                            totalPhotos = apiResponse.getAsJsonObject().get("total").getAsInt();
                            photoCount.setText(totalPhotos + " photos");
                            AlbumViewActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            AlbumViewActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        photoPager = new AlbumPhotoPager(this, photos, position) {
            @Override
            public void onPositionChanged(int pos) {
                position = pos;
            }

            @Override
            public void onPagerEndReached() {
                // Works like the grid's loader and shares the same page counter, so whichever view
                // reaches its end first requests the next page.
                if (event != null) {
                    page = page + 1;
                    ApiClient.getMainService().getEventAlbum(event.id, page, new Callback() {
                        @Override
                        public void success(Object object, Response response) {
                            JsonElement apiResponse = (JsonElement) object;
                            JsonArray photosArray = apiResponse.getAsJsonObject().get("images").getAsJsonArray();
                            int pos = position;
                            if (photosArray.size() > 0) {
                                for (int i = 0; i < photosArray.size(); i++) {
                                    JsonObject photoObj = (JsonObject) photosArray.get(i);
                                    EventAlbumPhoto photo = new EventAlbumPhoto(photoObj);
                                    // Keep the photo opened from the notification at its place in the album
                                    if (singlePhoto != null && singlePhoto.uri.equals(photo.uri)) {
                                        photos.remove(singlePhoto);
                                        pos = photos.size();
                                        photos.add(pos, singlePhoto);
                                    } else {
                                        photos.add(photo);
                                    }
                                }
                                photoPager.setPhotos(photos, pos);
                                albumGrid.setAlbum(photos);
                            }
                            totalPhotos = apiResponse.getAsJsonObject().get("total").getAsInt();
                            photoCount.setText(totalPhotos + " photos");
                            AlbumViewActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            AlbumViewActivity.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        // The pager is added after the grid, so it is drawn on top when the screen opens.
        container.addView(albumGrid);
        container.addView(photoPager);
    }

    private void toggleGrid() {
        // Each call flips the toggle's selected state, swaps its icon between pink (grid) and
        // white (pager) and brings the matching view to the front.
        boolean newIsSelected = !toggleButton.isSelected();
        toggleButton.setImageResource(
                newIsSelected ? R.drawable.grid_icon_pink : R.drawable.grid_icon_white);
        toggleButton.setSelected(newIsSelected);
        container.bringChildToFront(newIsSelected ? albumGrid : photoPager);
    }
}
