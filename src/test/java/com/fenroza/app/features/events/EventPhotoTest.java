/*
 * Signs a host in, stores an event for them on the local REST server, and has Robolectric's
 * content resolver serve a 3000 x 2000 JPEG at a gallery URI. The test clicks the event screen's
 * add-photo button and answers the activity it started with that URI. It then waits until the
 * server's event_images collection holds one image, decodes its base64 data and checks the size.
 * Native graphics mode lets compress and decode work on real pixels at these sizes.
 */
package com.fenroza.app.features.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.fenroza.app.TestUsers;
import com.fenroza.app.Waits;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonParser;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Adding photos to an event's album from the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventPhotoTest {

    @Test
    public void aPhotoPickedFromTheGalleryReachesTheAlbumShrunk() throws Exception {
        RestServer server = LocalServers.start();
        String host = TestUsers.signIn("Ada").get("id").getAsString();
        String eventId = server.store.insert("events", JsonParser.parseString("{title:'Harbour walk',description:'',privacy:'PUBLIC',"
                + "start_time:'2030-01-01 10:00:00',end_time:'2030-01-01 12:00:00',location:'Park',host_id:'" + host + "'}")
                .getAsJsonObject()).get("id").getAsString();
        // A 3000 x 2000 photo in the gallery.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The photo is compressed once. The supplier below opens a new stream over the same bytes
        // each time, so the photo can be read more than once.
        Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));

        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_id", eventId)).setup().get();
        // The click waits until the button has a click listener, which it may lack right after
        // setup.
        Waits.until(5000, false, () -> screen.findViewById(R.id.event_photo_add_more).hasOnClickListeners());
        screen.findViewById(R.id.event_photo_add_more).performClick();
        // The result is delivered against the exact intent the screen started, as if the gallery
        // had returned the picked URI.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(photo));

        Waits.until(5000, false, () -> server.store.all("event_images").size() == 1);
        byte[] sent = Base64.decode(server.store.all("event_images").get(0).get("data").getAsString(), Base64.DEFAULT);
        Bitmap album = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // 750 x 500 is a quarter of each side of 3000 x 2000, which keeps the 3:2 ratio. Comparing
        // one "WxH" string shows both sides in a single failure message.
        assertEquals("750x500", album.getWidth() + "x" + album.getHeight());
    }
}
