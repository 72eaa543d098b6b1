package com.briravik.englishbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start: brings up the server stand-in, starts the app through its launcher intent
 * and prints what the home screen shows. Run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Stand.up();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.briravik.english.book", MainActivity.class.getName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Activity home = app.get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            Stand.waitUntil(() -> true);
        }
        System.out.println("==== " + home.getTitle() + " ====");
        System.out.print(Stand.screen(home.getWindow().getDecorView()));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null)
            System.out.println("==== dialog ====\n" + Stand.screen(update.getWindow().getDecorView()));
    }
}
