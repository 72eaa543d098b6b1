/*
 * Robolectric tests of the book detail screen. A row tapped on a home tab starts DownloadActivity,
 * and the test builds that activity from the captured intent. Each step taps buy or download and
 * waits for a toast. The test then checks the progress bar, the files under DATABASE_PATH, the
 * shelf rows read through the same provider URI and server balances through Stand.userPhp. One
 * test follows a free book onto the shelf and into the reader; the other buys a paid one.
 */
package com.briravik.englishbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.briravik.english.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Before
    public void setUp() throws Exception {
        Stand.up();
    }

    /** Taps a row of a home tab and opens the detail screen with the intent it starts. */
    static DownloadActivity detail(MainActivity home, int tab, int row) throws Exception {
        // Robolectric does not launch the started activity itself, so the intent is read from the
        // shadow and built here.
        Stand.list(home, tab).getChildAt(row).findViewById(R.id.online_book_item).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    static void tap(DownloadActivity detail, int button, String toast) throws InterruptedException {
        ShadowToast.reset();
        detail.findViewById(button).performClick();
        Stand.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Uses the same provider URI and selection as addToShelf, so a count of 1 shows that no
     * duplicate row was added.
     */
    static int shelved(String file) {
        Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books"),
                null, "book_file=?", new String[]{file}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void freeBookDownloadsOntoTheShelfAndOpensAtPageOne() throws Exception {
        ActivityController<MainActivity> home = HomeTest.start();
        DownloadActivity detail = detail(home.get(), 1, 0);
        // Waiting on the user name makes sure loadUser's reply has arrived before any button is
        // tapped.
        Stand.waitUntil(() -> "未登入".equals(HomeTest.text(detail, R.id.download_user_name_textview)));
        assertEquals("书名：灯塔看守人The Lighthouse Keeper", HomeTest.text(detail, R.id.book_name));
        assertEquals("价格：0.0", HomeTest.text(detail, R.id.book_price));
        // A price of 0.0 makes buy show a toast only; nothing is posted.
        tap(detail, R.id.book_buy, "免费书籍，直接下载即可！");

        tap(detail, R.id.book_download, "下载完成！");
        // 100 is the last value published by the cover's 90..100 range.
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.down_pb)).getProgress());
        File folder = new File(MainActivity.DATABASE_PATH, "b1");
        // The saved text must match the file under stubs/data/books byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/books/b1.txt").toPath()),
                Files.readAllBytes(new File(folder, "b1.txt").toPath()));
        assertTrue(new File(folder, "b1.jpg").isFile());
        // A second download writes the files again but still leaves just one shelf row.
        tap(detail, R.id.book_download, "下载完成！");
        assertEquals(1, shelved("b1"));

        home.pause().resume();
        ListView shelf = (ListView) home.get().findViewById(R.id.book_list);
        // Two rows are expected, and the downloaded book is the second one, at index 1.
        Stand.waitUntil(() -> shelf.getChildCount() == 2);
        assertEquals("书名：灯塔看守人The Lighthouse Keeper", HomeTest.text(shelf.getChildAt(1), R.id.book_name_text));
        ContentActivity reader = ReaderTest.open(home.get(), 1);
        // book_read of 1 makes the reader open at page 1.
        assertTrue(ReaderTest.page(reader, R.id.content_tv2).startsWith("1/"));
        assertTrue(ReaderTest.page(reader, R.id.content_tv1).startsWith("The Lighthouse Keeper"));
    }

    @Test
    public void paidBookDownloadsOnlyOnceBoughtWithEnoughBalance() throws Exception {
        DownloadActivity detail = detail(HomeTest.launch(), 3, 0);
        assertEquals("价格：3.0", HomeTest.text(detail, R.id.book_price));
        // Without a purchase, the text request gets 403 and nothing is saved, as the check after
        // buy confirms.
        tap(detail, R.id.book_download, "请先购买此书！");
        tap(detail, R.id.book_buy, "未登入请登入后购买！");
        assertFalse(new File(MainActivity.DATABASE_PATH, "b2/b2.txt").exists());

        assertEquals("registerSuccess", Stand.userPhp("cmd=register&username=buyer&password=pw&email=b@c.cn"));
        // Stores a login directly, without going through the login screen.
        UserActivity.saveLoginInfo(detail, "buyer", "pw");
        // A balance of 0 is below the price of 3.0.
        tap(detail, R.id.book_buy, "余额不足，请先充值！");
        assertEquals("updateMoneySuccess", Stand.userPhp("cmd=updateMoney&username=buyer&password=pw&money=5"));
        // A successful buy starts the download, so the last toast comes from the download; the
        // purchase toast is checked separately.
        tap(detail, R.id.book_buy, "下载完成！");
        assertTrue(ShadowToast.showedToast("购买成功！"));
        // 5 minus the price of 3 leaves 2.0.
        Stand.waitUntil(() -> "余额：2.0".equals(HomeTest.text(detail, R.id.download_user_money_textview)));
        assertEquals("用户：buyer", HomeTest.text(detail, R.id.download_user_name_textview));
        assertTrue(new File(MainActivity.DATABASE_PATH, "b2/b2.txt").isFile());
        assertEquals(1, shelved("b2"));

        // bought once: it downloads again, and buying again takes nothing
        tap(detail, R.id.book_download, "下载完成！");
        tap(detail, R.id.book_buy, "下载完成！");
        assertTrue(Stand.userPhp("cmd=getUser&username=buyer&password=pw").contains("\"money\":2.0"));
    }
}
