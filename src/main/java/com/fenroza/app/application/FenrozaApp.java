package com.fenroza.app.application;

import android.app.Application;

public class FenrozaApp extends Application {
}
