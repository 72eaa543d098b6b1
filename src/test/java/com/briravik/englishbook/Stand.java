/*
 * Test helpers shared by the test classes. up starts a single static StubServer and sets the JVM's
 * proxy and trust-store properties so that the app's HTTP and HTTPS requests reach it. down and
 * restart stop it and recreate it on the ports recorded in those properties. list, isShown and
 * waitUntil let tests wait on the main looper for asynchronous loads, and screen prints visible
 * text for StartApp.
 */
package com.briravik.englishbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briravik.english.book.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Brings up the server stand-in, points the code's host names at it, and waits on the main looper. */
class Stand {
    /**
     * Null after down until restart or the next up sets it again.
     */
    static StubServer server;

    static StubServer up() throws Exception {
        // Only the first call creates a server and sets the properties; later calls return the
        // running one. Its ports are stored in the proxy properties, which restart reads back.
        if (server == null) {
            server = new StubServer(new File("stubs/data"), 0, 0);
            // HTTP goes through port(), HTTPS through tunnelPort(). The trust store file lets
            // HTTPS connections accept the certificate the server presents.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
            System.setProperty("javax.net.ssl.trustStore", "stubs/data/stubserver.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        }
        return server;
    }

    /** Stops the stand-in; restart() starts a new one on the same ports. */
    static void down() {
        server.stop();
        server = null;
    }

    static void restart() throws Exception {
        server = new StubServer(new File("stubs/data"), Integer.parseInt(System.getProperty("http.proxyPort")),
                Integer.parseInt(System.getProperty("https.proxyPort")));
    }

    /** Posts a form to the stand-in's user.php, as test set-up. */
    static String userPhp(String form) throws Exception {
        // Depends on the proxy and trust-store properties, so up must have run before this.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://api.example:8080/englishbook/user.php").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Opens a home tab, or a category tab, and waits for its list. */
    static ListView list(FragmentActivity activity, int tab) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // The pager creates the page fragment after setCurrentItem, so the test waits for it
        // before reading its view.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab) != null);
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
        ListView list = (ListView) page.findViewById(R.id.book_list);
        // Returns once the list has rows or the failure layout shows, and callers check which one
        // happened.
        waitUntil(() -> list.getChildCount() > 0 || isShown(page, R.id.load_fail_layout));
        return list;
    }

    static boolean isShown(View parent, int id) {
        return parent.findViewById(id) != null && parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds. Each advances the main looper's clock 25 ms and sleeps 25 ms so
        // background threads can progress, about 5 s of real time at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A last idle runs whatever the final round posted before the condition is checked once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The text of every shown TextView under view, one a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // pages of a pager that are off the screen are left out
                if (child.getRight() > view.getScrollX() && child.getLeft() < view.getScrollX() + view.getWidth())
                    out.append(screen(child));
            }
        return out.toString();
    }
}
