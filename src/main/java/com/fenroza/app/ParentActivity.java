package com.fenroza.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: an AppCompatActivity of the support library.
 */
public class ParentActivity extends AppCompatActivity {
}
