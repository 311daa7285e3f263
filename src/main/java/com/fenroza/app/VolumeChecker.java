package com.fenroza.app;

import android.content.Context;
import android.media.AudioManager;

import com.crashlytics.android.Crashlytics;

public final class VolumeChecker {

    /**
     * Returns true if the current stream volume is on (greater than zero).
     * Also persists the mute state to AppPreferences.
     */
    public static boolean isVolumeOn(Context context) {
        // Only STREAM_MUSIC is checked. A volume of 0 counts as off, and the result is stored in
        // KEY_MUTE_FLAG.
        boolean isEnabled = true;
        try {
            final AudioManager am = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
            isEnabled = am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
            if (isEnabled) {
                AppPreferences.editor.putBoolean("KEY_MUTE_FLAG", false).commit();
            } else {
                AppPreferences.editor.putBoolean("KEY_MUTE_FLAG", true).commit();
            }
        } catch (final Exception e) {
            // On any exception, the error goes to Crashlytics and the result falls back to the
            // inverse of the stored KEY_MUTE_FLAG, and counts as on if no flag is stored.
            Crashlytics.logException( e );
            isEnabled = !AppPreferences.getPreferences().getBoolean( "KEY_MUTE_FLAG", false );
        }
        return isEnabled;
    }
}
