/*
 * Application subclass whose onCreate initialises ConnectivityHelper with the application once per
 * process, before activities and services are created.
 */
package com.elrerex.cleanbanditsongs;

import android.app.Application;

/**
 * The app's Application: hands the application context to the helpers that need one before any
 * screen or service runs.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityHelper.init(this);
    }
}
