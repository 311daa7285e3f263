// Stand-in for the Amplitude SDK, written for this project: there is no analytics service here
// (see AmplitudeClient).
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
