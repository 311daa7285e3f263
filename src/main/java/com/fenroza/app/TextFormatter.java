package com.fenroza.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Text rules the screens share: the server's HTML and urlized text to styled text, links found in
 * text, the chat room of two users, and a few device facts that go into reports.
 */
public final class TextFormatter {

    static final String CHAT_ROOMS_URL = "https://chat-db.example/rooms/";

    /** Settings screens where some makers let the user allow an app to start on its own. */
    static final ComponentName[] AUTO_START_SETTINGS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    };

    private TextFormatter() {
    }

    /** HTML to styled text; null gives empty text. */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Urlized server text (HTML whose line breaks are plain newlines) to styled text. */
    public static Spanned fromUrlizedText(String urlizedText) {
        return fromHtml(normalizeText(urlizedText));
    }

    /** Keeps the line breaks of urlized text when it is read as HTML: "a\nb" becomes "a<br/>b". */
    public static String normalizeText(String urlizedText) {
        return urlizedText == null ? "" : urlizedText.replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** HTML to its plain text: tags dropped, entities decoded. */
    public static String formatText(String html) {
        return fromHtml(html).toString().trim();
    }

    /**
     * A typed message to HTML that shows it as typed: "a < b\nc" becomes "a &lt; b<br/>c".
     */
    public static String formatMessage(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br/>");
    }

    /** The first web address in the text, or "" when there is none. */
    public static String extractUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    public static boolean containsUrl(String text) {
        return !extractUrl(text).isEmpty();
    }

    /** True when the whole text, spaces aside, is one web address. */
    public static boolean isLink(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The chat room of the signed-in user and another: both ids in numeric order joined by "_",
     * so each of the two gets the same room ("7_12" for 12 and 7).
     */
    public static String getRoomId(String otherUserId) {
        String userId = UserPreferences.getUserId();
        if (compareIds(userId, otherUserId) <= 0) {
            return userId + "_" + otherUserId;
        }
        return otherUserId + "_" + userId;
    }

    /** Drops the chat room's data, messages and presence, from the chat database. */
    public static void removeConversation(String conversationId) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(CHAT_ROOMS_URL + conversationId).removeValue();
    }

    static int compareIds(String first, String second) {
        try {
            return Long.compare(Long.parseLong(first), Long.parseLong(second));
        } catch (NumberFormatException e) {
            return String.valueOf(first).compareTo(String.valueOf(second));
        }
    }

    /** "WIFI", "MOBILE" (or the network's own type name), or "NONE" when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName().toUpperCase();
    }

    /** Writes an error report to a file in the cache's "logs" folder, which a FileProvider shares. */
    public static File createLogFile(Context context, String body) {
        File dir = new File(context.getCacheDir(), "logs");
        dir.mkdirs();
        File file = new File(dir, "error_log_" + System.currentTimeMillis() + ".txt");
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(String.valueOf(body).getBytes("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** The tab image that StoreTabImagesService saved for a suggestion, or null. */
    public static File findCachedImage(String suggestionId) {
        Context context = appContext();
        if (context == null) {
            return null;
        }
        File file = new File(new ContextWrapper(context).getDir("tabImageDir", Context.MODE_PRIVATE), suggestionId + ".jpg");
        return file.exists() ? file : null;
    }

    public static Bitmap getTabImage(String suggestionId) {
        File file = findCachedImage(suggestionId);
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static boolean isAutoStartSupported(Context context) {
        return autoStartIntent(context) != null;
    }

    public static void openAutoStartSettings(Context context) {
        Intent intent = autoStartIntent(context);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static Intent autoStartIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName component : AUTO_START_SETTINGS) {
            Intent intent = new Intent().setComponent(component);
            if (!packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                return intent;
            }
        }
        return null;
    }

    /** The running application, for the callers that hold no context. */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
