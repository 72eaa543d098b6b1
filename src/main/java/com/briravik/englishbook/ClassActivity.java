/*
 * Hosts a ViewPager of five book-category fragments with a PagerSlidingTabStrip above it. initView
 * inflates the layout and gives the pager a MyAdapter built from the titles array. Only after the
 * adapter is in place does it bind the tab strip to the pager. MyAdapter creates each fragment the
 * first time its position is asked for and keeps it in an activity field, so later requests for
 * that position get the same instance. The back key simply finishes the activity.
 */
package com.briravik.englishbook;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.briravik.english.book.R;
import com.briravik.englishbook.widget.PagerSlidingTabStrip;

public class ClassActivity extends FragmentActivity {
    public static final String MAIN_URL = "https://www.bookserver.example:8080/";
    /**
     * These public constants are shared with other classes. DATABASE_PATH is computed once, when
     * the class loads, from the external storage root plus a fixed folder name.
     */
    public static final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/kessssenglishbook";
    private static final String TAG = "ClassActivity";
    /**
     * One title per pager page. Its length, five, is what getCount returns, and the title at index
     * i belongs to case i in getItem.
     */
    private String[] titles = new String[]{"畅销", "名著", "短篇", "情感", "其他"};
    private DisplayMetrics dm;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    /**
     * Fragments cached by MyAdapter.getItem, each created lazily and one per tab position.
     */
    private ClassFragmentA afrag;
    private ClassFragmentB bfrag;
    private ClassFragmentC cfrag;
    private ClassFragmentD dfrag;
    private ClassFragmentE efrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_class);
        dm = getResources().getDisplayMetrics();
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager.setAdapter(new MyAdapter(getSupportFragmentManager(), titles));
        tabs.setViewPager(pager);
    }

    /**
     * The back key finishes the activity and returns true so the event goes no further. All other
     * keys get the default handling.
     */
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Pager adapter whose page count and page titles come from the array passed in.
     * FragmentPagerAdapter calls getItem when it has no fragment yet for a position.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        String[] _titles;

        public MyAdapter(FragmentManager fm, String titles[]) {
            super(fm);
            this._titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return _titles[position];
        }

        @Override
        public int getCount() {
            return _titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 map to fragments A to E. Since getCount equals the title count, the
            // default branch returning null is reached only if titles grows past five entries
            // without a matching case.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (afrag == null) afrag = new ClassFragmentA();
                    fragment = afrag;
                    break;
                case 1:
                    if (bfrag == null) bfrag = new ClassFragmentB();
                    fragment = bfrag;
                    break;
                case 2:
                    if (cfrag == null) cfrag = new ClassFragmentC();
                    fragment = cfrag;
                    break;
                case 3:
                    if (dfrag == null) dfrag = new ClassFragmentD();
                    fragment = dfrag;
                    break;
                case 4:
                    if (efrag == null) efrag = new ClassFragmentE();
                    fragment = efrag;
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }
}
