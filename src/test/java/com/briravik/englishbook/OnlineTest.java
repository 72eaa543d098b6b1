/*
 * Robolectric tests of the online book lists. The home screen's free, good and paid tabs and
 * ClassActivity's five category tabs are filled from the stub server through Volley, and each test
 * waits with Stand.list until a tab has rows or shows its failure layout. rows waits for every
 * cover before reading a row's text. dispatchers counts Volley network threads, to check that
 * leaving tabs stops their request queues. The GsonRequest test calls parseNetworkResponse
 * directly, with no network.
 */
package com.briravik.englishbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.briravik.english.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    @Before
    public void setUp() throws Exception {
        Stand.up();
    }

    /** Each row's name, class and price, once every cover has come. */
    static List<String> rows(ListView list) throws InterruptedException {
        // Each row is read as name, class and price joined by spaces, but only after its cover
        // bitmap is 60 wide. A cover that never arrives makes waitUntil throw once its time runs
        // out.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView cover = (ImageView) row.findViewById(R.id.book_imageview);
            Stand.waitUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);
            rows.add(HomeTest.text(row, R.id.book_name_text) + " " + HomeTest.text(row, R.id.book_class_text)
                    + " " + HomeTest.text(row, R.id.book_price_text));
        }
        return rows;
    }

    @Test
    public void homeTabsListTheFreeGoodAndPaidBooks() throws Exception {
        MainActivity home = HomeTest.launch();
        List<String> free = rows(Stand.list(home, 1));
        assertEquals(3, free.size());
        assertTrue(free.contains("书名：灯塔看守人The Lighthouse Keeper 类别：畅销 价格：0.0"));
        for (String row : free)
            assertTrue(row, row.endsWith("价格：0.0"));
        List<String> good = rows(Stand.list(home, 2));
        assertEquals(3, good.size());
        assertTrue(good.contains("书名：冬日花园A Winter Garden 类别：名著 价格：3.0"));
        List<String> paid = rows(Stand.list(home, 3));
        assertEquals(2, paid.size());
        assertEquals("书名：海港来信Letters from the Harbour 类别：情感 价格：5.0", paid.get(1));
        // Takes the thread count once all online tabs have loaded. Moving to tab 0 and back to tab
        // 3 must not leave more threads than this, so a tab's queue stops when its page view goes.
        long threads = dispatchers();
        Stand.list(home, 0);
        Stand.list(home, 3);
        Stand.waitUntil(() -> dispatchers() <= threads);

        // a row opens the book's detail screen with the book
        Stand.list(home, 3).getChildAt(1).findViewById(R.id.online_book_item).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b4", ((OnlineBook) intent.getSerializableExtra("onlineBook")).getBook_file());
    }

    @Test
    public void categoryTabsListTheirOwnClass() throws Exception {
        // Each of the five tabs must hold exactly one book of its own class. The space after the
        // name in the check makes it match the whole class field, which is followed by the price.
        FragmentActivity classes = Robolectric.buildActivity(ClassActivity.class).setup().get();
        String[] names = {"畅销", "名著", "短篇", "情感", "其他"};
        for (int tab = 0; tab < names.length; tab++) {
            List<String> rows = rows(Stand.list(classes, tab));
            assertEquals(1, rows.size());
            assertTrue(rows.get(0), rows.get(0).contains("类别：" + names[tab] + " "));
        }
        // paging away and back starts no more threads: a tab's queue stops with its view
        long threads = dispatchers();
        Stand.list(classes, 0);
        Stand.list(classes, 4);
        Stand.waitUntil(() -> dispatchers() <= threads);
    }

    static long dispatchers() {
        // Counts live threads that are Volley NetworkDispatchers. Each started RequestQueue runs
        // its own dispatchers, so the count rises with every queue left running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void failedLoadShowsRefreshWhichReloads() throws Exception {
        // The server is down only while the activity is built and the first tab's load fails.
        // finally restarts it so that the refresh click can succeed.
        Stand.down();
        FragmentActivity classes;
        ListView list;
        try {
            classes = Robolectric.buildActivity(ClassActivity.class).setup().get();
            list = Stand.list(classes, 0);
        } finally {
            Stand.restart();
        }
        View tab = classes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertEquals(0, list.getChildCount());
        // A failed load leaves the list empty, hides the progress bar and shows the failure layout
        // with its refresh control.
        assertTrue(Stand.isShown(tab, R.id.load_fail_layout));
        assertFalse(Stand.isShown(tab, R.id.loading_pb));
        tab.findViewById(R.id.refresh).performClick();
        // Refresh reloads from the restarted server, and the failure layout is hidden again.
        Stand.waitUntil(() -> list.getChildCount() == 1);
        assertFalse(Stand.isShown(tab, R.id.load_fail_layout));
    }

    @Test
    public void replyThatIsNotJsonGoesToTheErrorListener() {
        // The listeners are null because only parsing is tested here.
        GsonRequest<OnlineBook.OnlineBookRequest> request = new GsonRequest<>("http://www.books.example:8080/englishbook/freebook.php",
                OnlineBook.OnlineBookRequest.class, null, null);
        Response<OnlineBook.OnlineBookRequest> bad = request.parseNetworkResponse(
                new NetworkResponse("<html>error</html>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);
        Response<OnlineBook.OnlineBookRequest> good = request.parseNetworkResponse(new NetworkResponse(
                "{\"state\":\"ok\",\"book\":[{\"book_file\":\"x\",\"book_price\":2}]}".getBytes(StandardCharsets.UTF_8)));
        // A JSON integer price of 2 is read into the float field as 2.0.
        assertEquals(2.0f, good.result.book.get(0).getBook_price(), 0);
    }
}
