/*
 * Builds one TextView for each page title, each with zero width and weight 1, so the tabs share
 * the row evenly. Tapping a tab sets the pager's current item. A page-change listener then colors
 * the tab of the page shown and resets the rest, and setViewPager applies that coloring once for
 * the current page at the end.
 */
package com.briravik.englishbook.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs above a ViewPager: one tab for each of the adapter's page titles. Tapping a tab
 * shows its page, and the tab of the page shown is highlighted.
 */
public class PagerSlidingTabStrip extends LinearLayout {
	private static final int SELECTED_COLOR = Color.parseColor("#7F33B5E5");
	private static final int NORMAL_COLOR = Color.parseColor("#F7F7F8");

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(final ViewPager pager) {
		// Clears the old tabs, so calling setViewPager again does not duplicate them.
		removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(Color.BLACK);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// setOnPageChangeListener holds a single listener, so this replaces any set on the pager
		// before.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Without this call, no tab is colored until the first page change.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// A position outside 0..count-1 leaves every tab in NORMAL_COLOR.
			getChildAt(i).setBackgroundColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}
}
