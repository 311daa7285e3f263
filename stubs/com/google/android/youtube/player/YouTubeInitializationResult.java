// Stand-in for the YouTube Android Player API's initialization result, written for this project
// (see YouTubePlayerView).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED
}
