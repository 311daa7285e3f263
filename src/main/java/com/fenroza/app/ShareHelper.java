/*
 * Sends share content to WhatsApp, Facebook or a general chooser. The two app-specific paths first
 * look up the target package in the PackageManager and show a short toast instead of sharing when
 * it is absent. The generic path starts a chooser only when some activity can handle the intent.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public final class ShareHelper {

    /**
     * Shares content to WhatsApp via ACTION_SEND.
     */
    public static void shareToWhatsApp(Context context, String shareText) {
        final PackageManager pm = context.getPackageManager();
        try {
            final Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");

            // Throws NameNotFoundException when the package is absent, which skips the share and
            // goes to the toast.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // setPackage limits the intent to that one app, so the chooser is built around a
            // single target.
            context.startActivity(Intent.createChooser(waIntent, "Share with"));
        } catch (final PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "WhatsApp is not Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Shares content to Facebook using ShareDialog.
     */
    public static void shareToFacebook(Context context, ShareDialog facebookShareDialog,
                                        String webTitle, String webDescription,
                                        String webUrl, String webImage) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(
                    "com.facebook.katana", PackageManager.GET_META_DATA);
            // With the app installed but ShareDialog unable to show link content, the method
            // returns without sharing and without a toast.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                // Uri.parse is applied to webUrl and webImage as they are given.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(webTitle)
                        .setContentDescription(webDescription)
                        .setContentUrl(Uri.parse(webUrl))
                        .setImageUrl(Uri.parse(webImage))
                        .setRef("Fenroza")
                        .build();
                facebookShareDialog.show(linkContent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "Facebook is not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a chooser for the given intent when it can be resolved.
     */
    public static void startShareChooser(Context context, Intent shareIntent, String chooserTitle) {
        // resolveActivity returning null means no installed app accepts the intent, and the
        // chooser is then skipped silently.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
        }
    }
}
