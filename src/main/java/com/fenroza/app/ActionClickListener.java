/*
 * Carries out the ActionConfig bound to a clicked in-app view. A "dismiss" action closes the
 * dialog. A "redirect" action closes the dialog and then does one of two things: it starts a named
 * activity class with the additional info attached as string extras, or, when no activity name is
 * given, it fires a VIEW or SEND intent on a deep-link URI. Both actions report the screen name
 * through ApxController.trackInAppShown after acting. Any exception along the way is logged
 * through ApxController.logError and does not escape the click handler.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

import java.util.Iterator;

public final class ActionClickListener implements View.OnClickListener {
  private Dialog dialog;
  private ActionConfig config;
  private String screenName;
  
  public ActionClickListener(Dialog dialog, ActionConfig config, String screenName) {
    this.dialog = dialog;
    this.config = config;
    this.screenName = screenName;
  }
  
  @Override
  public final void onClick(View v) {
    try {
      // An ActionConfig whose parse never completed, such as one built from a missing
      // action_config, makes the click do nothing.
      if (!config.parsed) {
        return;
      }
      // Action names other than these two match no case, so the click has no effect.
      switch (config.action) {
        case "dismiss": 
          dialog.dismiss();
          ApxController.getInstance().trackInAppShown(true, screenName);
          break;
        case "redirect": 
          dialog.dismiss();
          String activityName = config.activity;
          Intent intent;
          // A non-empty activity name takes precedence over any deep link in the same config.
          if (!activityName.isEmpty()) {
            // Class.forName throws ClassNotFoundException for an unknown name; the catch below
            // logs it after the dialog has already been dismissed.
            Class<?> activity = Class.forName(activityName);
            
            Context ctx = dialog.getContext();
            intent = new Intent(ctx, activity);
            
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            JSONObject extraBundle = config.additionalInfo;
            if (extraBundle != null) {
              if (extraBundle.length() > 0) {
                // each key is attached to the intent as a string extra
                Iterator<String> keys = extraBundle.keys();
                while (keys.hasNext()) {
                  String key = keys.next();
                  intent.putExtra(key, extraBundle.optString(key));
                }
              }
            }
          } else {
            String uri = config.deepLinkUri;
            String intentAction = config.deepLinkIntentAction;
            // Only VIEW and SEND are accepted and any other value throws. A config without
            // deep_link leaves the action null, which also throws in this switch and ends in the
            // catch.
            switch (intentAction) {
              case "android.intent.action.VIEW": 
                intent = new Intent("android.intent.action.VIEW");
                break;
              case "android.intent.action.SEND": 
                intent = new Intent("android.intent.action.SEND");
                break;
              default: 
                throw new Exception("Unknown Intent action: " + intentAction);
            }
            intent.setData(Uri.parse(uri));
          }
          
          dialog.getContext().startActivity(intent);
          
          ApxController.getInstance().trackInAppShown(true, screenName);
        }
    } catch (Exception e) {
      Logger.log("ActionHandler", "Error handling user event on apx view");
      ApxController.getInstance().logError("ON_CLICK", e);
    }
  }
}
