/*
 * Stores the application context in NetworkUtils at startup, ahead of any activity.
 */
package com.ralrorel.badbunny;

import android.app.Application;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
    }
}
