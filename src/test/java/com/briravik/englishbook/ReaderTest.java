/*
 * Robolectric tests of the reader. A shelf row is tapped on MainActivity, and the ContentActivity
 * intent it starts is built, set up and given window focus. Pages are turned by calling onFling
 * directly or by driving the seek bar's listener. page reads from the ViewFlipper's current page,
 * while control finds the reader's own buttons among the root's direct children, since every page
 * holds copies with the same ids. On back the page reached is stored in book_read and shown on the
 * shelf. Two tests cover TranslationActivity with and without the server.
 */
package com.briravik.englishbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briravik.english.book.R;
import com.translation.TranslationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Before
    public void setUp() throws Exception {
        Stand.up();
    }

    /** Taps shelf row and opens the reader as the system does, giving its window focus. */
    static ContentActivity open(Activity home, int row) throws Exception {
        // The shelf binds asynchronously, so the test waits until the list has more than row
        // children before clicking.
        Stand.waitUntil(() -> ((android.widget.ListView) home.findViewById(R.id.book_list)).getChildCount() > row);
        ((android.widget.ListView) home.findViewById(R.id.book_list)).getChildAt(row)
                .findViewById(R.id.local_book_item).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        // windowFocusChanged(true) comes after setup, in the order a shown window receives it.
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    static String page(Activity reader, int id) {
        ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.content_flipper);
        // Looks inside the flipper's current child rather than the whole window, because every
        // page has views with these ids.
        return ((TextView) flipper.getCurrentView().findViewById(id)).getText().toString();
    }

    static boolean fling(ContentActivity reader, float dx) {
        // Two events 50 ms apart, both at y 300. A negative dx is used as the next page and a
        // positive dx as the previous one, with x velocity dx*10. The result is onFling's, which
        // is false when no page turns at either end of the book.
        return reader.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0),
                MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200 + dx, 300, 0), dx * 10, 0);
    }

    /** The reader's own control: each page holds a copy of the whole layout under it. */
    static View control(Activity reader, int id) {
        // Only direct children of the root are searched, so the copies inside pages are never
        // returned.
        ViewGroup root = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; ; i++)
            if (root.getChildAt(i).getId() == id)
                return root.getChildAt(i);
    }

    static void seek(Activity reader, int page) {
        SeekBar seekBar = (SeekBar) control(reader, R.id.seekBar);
        // setProgress sets the 1-based page, so seek(reader, 3) shows 3/N. onStopTrackingTouch is
        // then called by hand, as at the end of a real drag.
        seekBar.setProgress(page);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void pagesFlingAndSeekWithinTheBookAndBackKeepsThePlace() throws Exception {
        ActivityController<MainActivity> home = HomeTest.start();
        ContentActivity reader = open(home.get(), 0);
        String first = page(reader, R.id.content_tv1);
        assertTrue(first.startsWith("Jane Eyre, Retold in Short"));
        // The second text reads page/total, for example 1/N on opening, and the book must span
        // more than one page.
        String[] number = page(reader, R.id.content_tv2).split("/");
        assertEquals("1", number[0]);
        int pages = Integer.parseInt(number[1]);
        assertTrue(pages > 1);

        assertTrue(fling(reader, -150));
        assertEquals("2/" + pages, page(reader, R.id.content_tv2));
        String second = page(reader, R.id.content_tv1);
        assertNotEquals(first, second);
        // The first 40 characters of page 2 must not appear on page 1, so the pages do not
        // overlap.
        assertFalse(first.contains(second.substring(0, 40)));
        assertTrue(fling(reader, 150));
        assertEquals("1/" + pages, page(reader, R.id.content_tv2));
        assertEquals(first, page(reader, R.id.content_tv1));
        // A previous-page fling on page 1 returns false and leaves the page unchanged.
        assertFalse(fling(reader, 150));
        assertEquals("1/" + pages, page(reader, R.id.content_tv2));

        seek(reader, pages);
        assertEquals(pages + "/" + pages, page(reader, R.id.content_tv2));
        // Seeking to the total lands on the last page, which holds the end of the book.
        assertTrue(page(reader, R.id.content_tv1).trim().endsWith("they were happy."));
        assertFalse(fling(reader, -150));
        assertEquals(pages + "/" + pages, page(reader, R.id.content_tv2));

        seek(reader, 3);
        assertEquals("3/" + pages, page(reader, R.id.content_tv2));
        // Back is sent as a key down and up pair. The reader must finish and write the page it is
        // on, 3, to book_read for the book whose file is txtbook.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        Cursor cursor = reader.getContentResolver().query(
                Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books"),
                new String[]{"book_read"}, "book_file=?", new String[]{"txtbook"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(3, cursor.getInt(0));
        cursor.close();

        // Pausing and resuming home must reload the shelf so the row shows page 3, and reopening
        // the book must start on page 3.
        home.pause().resume();
        Stand.waitUntil(() -> "读到第几页：3".equals(HomeTest.text(home.get(), R.id.book_read_text)));
        assertEquals("3/" + pages, page(open(home.get(), 0), R.id.content_tv2));
    }

    @Test
    public void aBookShorterThanOneScreenIsOnePage() throws Exception {
        // Added as shelf row 1: a two-line text far shorter than a screen, in a folder named after
        // book_file.
        ContentValues values = new ContentValues();
        values.put("book_name", "Note");
        values.put("book_file", "note");
        values.put("book_read", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books"), values);
        File folder = new File(MainActivity.DATABASE_PATH, "note");
        folder.mkdirs();
        Files.write(new File(folder, "note.txt").toPath(), "A short note.\nIt ends here.\n".getBytes());

        ContentActivity reader = open(HomeTest.launch(), 1);
        assertEquals("1/1", page(reader, R.id.content_tv2));
        // Each line break comes back as a space, so the two lines read as one line with a trailing
        // space.
        assertEquals("A short note. It ends here. ", page(reader, R.id.content_tv1));
        // With a single page, a next-page fling returns false.
        assertFalse(fling(reader, -150));
    }

    @Test
    public void translateShowsThePageAndItsTranslation() throws Exception {
        ContentActivity reader = open(HomeTest.launch(), 0);
        String[] translations = new String[2];
        for (int i = 0; i < 2; i++) {
            // The translate button must send the current page's text as the translate extra.
            // TranslationActivity, built from that intent, shows the text and, once fetched, its
            // translation.
            control(reader, R.id.translate_content_btn).performClick();
            Intent intent = shadowOf(reader).getNextStartedActivity();
            assertEquals(page(reader, R.id.content_tv1), intent.getStringExtra("translate"));
            TranslationActivity screen = Robolectric.buildActivity(TranslationActivity.class, intent).setup().get();
            TextView translation = (TextView) screen.findViewById(R.id.translate_content_text);
            Stand.waitUntil(() -> translation.getText().length() > 0);
            assertEquals(page(reader, R.id.content_tv1), HomeTest.text(screen, R.id.show_content));
            translations[i] = translation.getText().toString();
            // Moves to the next page, so the second pass translates different text.
            fling(reader, -150);
        }
        // words from the list are in Chinese, the others stay as they are
        assertTrue(translations[0], translations[0].startsWith("Jane Eyre, Retold 在 Short  章 一. 这 红色 房间"));
        assertTrue(translations[1].contains("她") && !translations[1].equals(translations[0]));
    }

    @Test
    public void translateSaysWhenTheServiceCannotBeReached() throws Exception {
        // With the server down, the request fails: a toast says so, the source text still shows
        // and the translation stays empty. finally restarts the server for later tests.
        Stand.down();
        try {
            Intent intent = new Intent().putExtra("translate", "The red room");
            TranslationActivity screen = Robolectric.buildActivity(TranslationActivity.class, intent).setup().get();
            Stand.waitUntil(() -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("The red room", HomeTest.text(screen, R.id.show_content));
            assertEquals("", HomeTest.text(screen, R.id.translate_content_text));
        } finally {
            Stand.restart();
        }
    }
}
