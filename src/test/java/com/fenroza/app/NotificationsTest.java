package com.fenroza.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.ImageView;

import com.fenroza.app.features.tabscreen.TabScreenActivity;
import com.fenroza.server.LocalServers;
import com.fenroza.server.RestServer;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The notifications tab shows the picture of a post a notification is about. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    @Test
    public void aNotificationShowsItsPostsPicture() throws Exception {
        RestServer server = LocalServers.start();
        String me = TestUsers.signIn("Ana").get("id").getAsString();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JsonObject upload = new JsonObject();
        upload.addProperty("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        String image = System.getProperty(LocalServers.SETTING) + "/app/uploads/" + server.store.insert("uploads", upload).get("id").getAsString() + ".jpg";
        server.store.insert("notifications", TestUsers.json("{user_id:'" + me + "',key:'n1',type:'COMMENT_ON_POST',text:'Bo commented on your post',"
                + "is_read:false,created:'2024-01-01 10:00:00',from_user:{id:'7',first_name:'Bo',last_name:'K',profile_picture:'',is_online:false},"
                + "post:{id:'5',title:'',text:'',image:'" + image + "',preview_image:'',is_video:false,is_notification_on:true}}"));

        TabScreenActivity activity = Robolectric.buildActivity(TabScreenActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.tab_notifications).performClick();
        final NotificationsTab tab = HomeTest.page(activity, NotificationsTab.class);
        tab.refresh();
        final RecyclerView list = (RecyclerView) tab.findViewById(R.id.notification_listView);
        Waits.until(5000, false, () -> tab.notificationAdapter.items.size() == 1);
        Screens.assertRowDrawn(list, 1);
        // As the tab lays its list out on a phone.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        final ImageView thumbnail = (ImageView) list.findViewById(R.id.tumbnail_image_view);
        Waits.until(5000, true, () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }
}
