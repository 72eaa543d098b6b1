/*
 * Robolectric tests of the home screen. Each test starts the stub server through Stand.up, then
 * builds MainActivity from the package's launcher intent and drives it through its views, its
 * dialogs and the BOOKS content provider. The shelf starts with one preinstalled book row, so
 * every count below is that row plus whatever a test inserts. Tests that stop the server or change
 * its version line restore both in finally blocks, because Stand.server is static. launch and text
 * are also used by OnlineTest and ReaderTest.
 */
package com.briravik.englishbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravik.english.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Collection URI of the book provider. The single-book form used later replaces books with
     * book/<id>.
     */
    private static final Uri BOOKS = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books");

    @Before
    public void setUp() throws Exception {
        Stand.up();
    }

    /**
     * Returns only the activity. Tests that must later pause or destroy it call start instead, so
     * they keep the controller.
     */
    static MainActivity launch() {
        return start().get();
    }

    /**
     * Builds the activity from the package manager's launcher intent, so it receives the same
     * Intent the system would give it. setup runs create, start, post-create, resume and visible
     * in that order.
     */
    static ActivityController<MainActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.briravik.english.book");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void launcherShowsFourTabsTheShelfAndTheBottomBar() throws Exception {
        MainActivity home = launch();
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) tabs.getChildAt(i)).getText().toString();
        // Titles are read in child order, so this also checks the order of the tabs.
        assertArrayEquals(new String[]{"本地", "免费", "精品", "付费"}, titles);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        Class<?>[] pages = {HomeLocalFragment.class, HomeFreeFragment.class, HomeGoodFragment.class, HomePayFragment.class};
        for (int i = 0; i < pages.length; i++) {
            // Clicking tab i must move the pager to page i. The page fragment is found by the tag
            // FragmentPagerAdapter gives it, android:switcher:<pager id>:<position>.
            tabs.getChildAt(i).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(pages[i], home.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
        }

        // the bundled book is copied where the preinstalled row points, and the shelf lists it
        byte[] bundled = Files.readAllBytes(new File("src/main/res/raw/txtbook.txt").toPath());
        // The copy must match the raw resource byte for byte, so any change made while copying
        // fails here.
        assertArrayEquals(bundled, Files.readAllBytes(new File(MainActivity.DATABASE_PATH, "txtbook.txt").toPath()));
        assertTrue(new File(MainActivity.DATABASE_PATH, "jpgbook.jpg").isFile());
        // Row 0 of the local tab is the preinstalled book.
        View row = Stand.list(home, 0).getChildAt(0);
        assertEquals("书名：简爱Jane Eyre", text(row, R.id.book_name_text));
        assertEquals("类别：名著", text(row, R.id.book_class_text));
        assertEquals("读到第几页：1", text(row, R.id.book_read_text));
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) row.findViewById(R.id.book_imageview)).getDrawable();
        // A width of 60 pins the size of the bitmap the row shows for jpgbook.jpg.
        assertEquals(60, cover.getBitmap().getWidth());

        int[] buttons = {R.id.imagebutton_feedback, R.id.imagebutton_search, R.id.imagebutton_me};
        Class<?>[] screens = {SuggestActivity.class, ClassActivity.class, UserActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // activity that this button started.
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The cast is unchecked, so id must name a TextView under parent or this throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndTheFolder() throws Exception {
        // Inserts a second book before launch and gives it a folder named after its book_file,
        // holding a text file. The shelf therefore shows two rows, and delete has a folder to
        // remove.
        ContentValues values = new ContentValues();
        values.put("book_name", "Old Book");
        values.put("book_class", "其他");
        values.put("book_file", "old");
        values.put("book_read", 2);
        RuntimeEnvironment.getApplication().getContentResolver().insert(BOOKS, values);
        File folder = new File(MainActivity.DATABASE_PATH, "old");
        folder.mkdirs();
        Files.write(new File(folder, "old.txt").toPath(), "text".getBytes());

        MainActivity home = launch();
        ListView list = Stand.list(home, 0);
        // The shelf loads off the main thread, so the test waits until both rows are bound.
        Stand.waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.book_deletet).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling must leave both the row and the folder in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With a condition that is always true, waitUntil only drains the main looper once, so any
        // work posted by the click has run before the checks.
        Stand.waitUntil(() -> true);
        assertEquals(2, list.getChildCount());
        assertTrue(folder.isDirectory());

        list.getChildAt(1).findViewById(R.id.book_deletet).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("书名：简爱Jane Eyre", text(list.getChildAt(0), R.id.book_name_text));
        assertFalse(folder.exists());
        // Asks the provider directly, so a row removed only from the adapter would still fail this
        // check.
        Cursor cursor = home.getContentResolver().query(BOOKS, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void updateDialogOnlyWhenTheServerNamesAnotherVersion() throws Exception {
        // Keeps the server's own version line for the finally block. The line is split on '&';
        // field 2 is the dialog message and field 3 is the download URL.
        String offered = Stand.server.version;
        try {
            // This line's version field is one the test expects the app to treat as its own, so no
            // update dialog may appear.
            Stand.server.version = "englishbook&1.0&same&http://www.update-server.example:8080/a.apk";
            launch();
            // The update check has no view to wait on, so the test sleeps in real time and then
            // drains the looper before asserting that there is no dialog.
            Thread.sleep(500);
            Stand.waitUntil(() -> true);
            assertNull(ShadowAlertDialog.getLatestDialog());

            Stand.server.version = offered;
            MainActivity home = launch();
            Stand.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The dialog shows field 2 of the line, and its positive button must start ACTION_VIEW
            // on field 3.
            assertEquals(offered.split("&")[2], shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Stand.waitUntil(() -> true);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(offered.split("&")[3], open.getDataString());

            // without the server the check fails quietly and the home screen stays
            Stand.down();
            // With the server stopped, the latest dialog must still be the one from the previous
            // launch. That proves no new dialog was made, and the activity must not be finishing.
            home = launch();
            Thread.sleep(500);
            Stand.waitUntil(() -> true);
            assertSame(dialog, ShadowAlertDialog.getLatestDialog());
            assertFalse(home.isFinishing());
        } finally {
            // Stand.down leaves server null, so a failure after it would leave later tests with no
            // server unless it is restarted here.
            if (Stand.server == null)
                Stand.restart();
            Stand.server.version = offered;
        }
    }

    @Test
    public void shelfLoadEndsQuietlyWhenTheUserLeavesFirst() throws Exception {
        // The paused executor holds every AsyncTask until runAll, so the test can destroy the
        // activity at chosen points of the shelf load. The test passes if nothing throws.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the user leaves before the shelf query starts
        ActivityController<MainActivity> home = start();
        // The activity is finished and destroyed before runAll, so the query only starts after the
        // activity is gone.
        home.get().finish();
        home.pause().stop().destroy();
        background.runAll();
        Stand.waitUntil(() -> true);
        // and before the rows it found are shown
        home = start();
        // This time the query runs first, and the activity is destroyed before the looper delivers
        // its result.
        background.runAll();
        home.get().finish();
        home.pause().stop().destroy();
        Stand.waitUntil(() -> true);
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesBooks() {
        // The preinstalled row is already present, so the collection holds two rows after one
        // insert.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("book_name", "Seven");
        values.put("book_file", "7");
        Uri added = resolver.insert(BOOKS, values);
        // The returned URI is the collection URI with the new id appended, for example
        // .../books/2.
        long id = Long.parseLong(added.getLastPathSegment());
        assertEquals(BOOKS + "/" + id, added.toString());

        Cursor all = resolver.query(BOOKS, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();
        // a single book is queried, changed and removed by its id
        Uri book = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/book/" + id);
        Cursor one = resolver.query(book, new String[]{"book_name", "book_read"}, null, null, null);
        assertTrue(one.moveToFirst());
        assertEquals("Seven", one.getString(0));
        // book_read was not given on insert, and it reads back as 0.
        assertEquals(0, one.getInt(1));
        one.close();

        values = new ContentValues();
        values.put("book_read", 4);
        // An update by item URI returns the number of rows it changed.
        assertEquals(1, resolver.update(book, values, null, null));
        Cursor read = resolver.query(BOOKS, new String[]{"book_read"}, "book_id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(read.moveToFirst());
        assertEquals(4, read.getInt(0));
        read.close();

        assertEquals(1, resolver.delete(book, null, null));
        // A second delete of the same id finds no row and returns 0.
        assertEquals(0, resolver.delete(book, null, null));
        Cursor left = resolver.query(BOOKS, new String[]{"book_file"}, null, null, null);
        assertTrue(left.moveToFirst());
        assertEquals("txtbook", left.getString(0));
        assertEquals(1, left.getCount());
        left.close();
        // getType on an item URI gives the single-item MIME type.
        assertEquals("vnd.android.cursor.item/book", resolver.getType(book));
    }
}
