// Stand-in for the YouTube Android Player API's base activity, written for this project (see
// YouTubePlayerView).
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
