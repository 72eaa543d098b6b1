/*
 * Stores the Application object in a static field on creation; getInstance returns it, or null
 * before onCreate runs.
 */
package com.briravik.englishbook;

import android.app.Application;

public class AppData extends Application {

    private static AppData sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static AppData getInstance() {
        return sContext;
    }
}
