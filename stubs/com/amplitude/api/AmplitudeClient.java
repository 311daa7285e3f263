// Stand-in for the Amplitude SDK's client, written for this project: initializing and foreground
// tracking are accepted and nothing is sent.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

public class AmplitudeClient {
    AmplitudeClient() {
    }

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }
}
