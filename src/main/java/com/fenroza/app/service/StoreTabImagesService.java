/*
 * Downloads the tab image of each suggestion passed in the "preferenceList" extra and writes it
 * into the app-private directory "tabImageDir" as the suggestion id plus ".jpg". Each download
 * sits in its own try, so one failing URL is printed and the loop moves on. Afterwards it looks up
 * every topic in OnboardingState.pendingTopics through TextFormatter.findCachedImage and sets
 * KEY_ARE_TAB_IMAGES_SYNCED only when no lookup returns null.
 */
package com.fenroza.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.datamodel.SuggestionToMeet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StoreTabImagesService extends IntentService{

    public StoreTabImagesService() {
        super("StoreTabImagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and there is no list to read in that case.
        if (intent == null){
            return;
        }
        Bitmap bitmap = null;
        List<SuggestionToMeet> newLIst = new ArrayList<>();
        ArrayList<SuggestionToMeet> preferenceList = intent.getParcelableArrayListExtra("preferenceList");
        for (SuggestionToMeet suggestionToMeet : preferenceList) {
            try {
                // openStream blocks, which is acceptable here because onHandleIntent runs on a
                // worker thread.
                InputStream in = new URL(suggestionToMeet.tabImageUrl).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    // Closing in finally frees the connection stream even when decoding throws.
                    in.close();
                }
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // getDir creates the directory when it does not yet exist, so the first run needs
                // no setup.
                File tabImageDir = cw.getDir("tabImageDir", Context.MODE_PRIVATE);
                // Image file for this suggestion inside tabImageDir
                File mypath = new File(tabImageDir, suggestionToMeet.id + ".jpg");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mypath);
                    // A stream that did not decode leaves bitmap null; the call then throws, and
                    // the exception is printed by the catch below.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // Starts true and any missing image turns it false: with three pending topics and one
        // image missing, the flag is not written; with pendingTopics null, it is written.
        boolean areTabImagesSynced = true;

        JsonArray allTopics = OnboardingState.pendingTopics;
        if (allTopics != null) {
            for (int i = 0; i < allTopics.size(); i++) {
                // Each JSON element is wrapped in a SuggestionToMeet only to obtain its id for the
                // cache lookup.
                File imageFile = TextFormatter.findCachedImage(new SuggestionToMeet((JsonObject) allTopics.get(i)).id);
                if (imageFile == null){
                    areTabImagesSynced = false;
                }
            }
        }

        if (areTabImagesSynced) {
            // Only true is ever written, so a later run that finds missing images leaves an
            // earlier true unchanged.
            UserPreferences.editor.putBoolean("KEY_ARE_TAB_IMAGES_SYNCED", true).commit();
        }
    }
}
