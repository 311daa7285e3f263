package com.fenroza.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Codec names as CodecInfo stores them: an alias is resolved to the name of the codec it stands
 * for (written for this project from CodecInfo, its only caller).
 */
final class CodecNames {

    private CodecNames() {
    }

    /**
     * Returns the canonical name of the codec called codecName, or codecName itself when no codec
     * of this device has that name or the platform (before API 29) knows no aliases.
     */
    static String resolve(String codecName) {
        if (codecName == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return codecName;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(codecName)) {
                return info.getCanonicalName();
            }
        }
        return codecName;
    }
}
