/*
 * Sets up the home screen. On every start it copies two bundled sample files into DATABASE_PATH if
 * they are missing, builds four tabs whose titles and fragments share one index, links the tab
 * strip to the pager and wires three bottom buttons to other screens. Meanwhile UpdateTask reads
 * the newest version off the main thread. When that version differs from the installed
 * versionName, a dialog offers to open its download link.
 */
package com.briravik.englishbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.briravik.english.book.R;
import com.briravik.englishbook.widget.PagerSlidingTabStrip;
import com.melvolia.UpdateInfo;
import com.melvolia.UpdateInfoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The home screen: the local shelf and the free, good and paid online lists as tabs, and a bottom
 * bar to feedback, the categories and the user's account.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * DownloadActivity also saves books under this same folder, so local files and downloads share
	 * one root.
	 */
	public static final String DATABASE_PATH = ClassActivity.DATABASE_PATH;
	private static final String TAG = "MainActivity";
	/**
	 * The order here must match getItem's cases: index 0 is local, 1 free, 2 good and 3 paid.
	 */
	private String[] titles = new String[]{"本地", "免费", "精品", "付费"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs on every start, but a file is copied only when it is missing.
		copyBook(R.raw.txtbook, "txtbook.txt");
		copyBook(R.raw.jpgbook, "jpgbook.jpg");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyAdapter(getSupportFragmentManager()));
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
		findViewById(R.id.imagebutton_feedback).setOnClickListener(this);
		findViewById(R.id.imagebutton_search).setOnClickListener(this);
		findViewById(R.id.imagebutton_me).setOnClickListener(this);
		new UpdateTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagebutton_feedback:
			startActivity(new Intent(this, SuggestActivity.class));
			break;
		case R.id.imagebutton_search:
			startActivity(new Intent(this, ClassActivity.class));
			break;
		case R.id.imagebutton_me:
			startActivity(new Intent(this, UserActivity.class));
			break;
		}
	}

	/**
	 * Copies a bundled file to DATABASE_PATH unless it is there already, so that the book row
	 * DbHelper preinstalls can be read.
	 */
	private void copyBook(int resId, String name) {
		File file = new File(DATABASE_PATH, name);
		// Any existing file is kept as it is, whatever its content.
		if (file.exists())
			return;
		file.getParentFile().mkdirs();
		try {
			InputStream in = getResources().openRawResource(resId);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "copy " + name, e);
		}
	}

	/**
	 * Reads the newest version off the main thread and offers it when it is not this one's.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
		@Override
		protected UpdateInfo doInBackground(Void... params) {
			try {
				// Any exception, network failures included, yields null, and then no dialog is
				// shown.
				return new UpdateInfoService(MainActivity.this).getUpdateInfo();
			} catch (Exception e) {
				Log.e(TAG, "update check", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final UpdateInfo info) {
			String versionName;
			try {
				// If the installed package info cannot be read, no dialog is offered.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				return;
			}
			// The versions are compared as plain strings, so any difference, older or newer,
			// offers the update; isFinishing stops a dialog from opening on a closing screen.
			if (info == null || info.getVersion().equals(versionName) || isFinishing())
				return;
			new AlertDialog.Builder(MainActivity.this).setTitle("发现新版本 " + info.getVersion())
					.setMessage(info.getDescription())
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The link opens in whatever app handles ACTION_VIEW for it.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// default covers position 3; getCount keeps every position below 4.
			switch (position) {
			case 0:
				return new HomeLocalFragment();
			case 1:
				return new HomeFreeFragment();
			case 2:
				return new HomeGoodFragment();
			default:
				return new HomePayFragment();
			}
		}
	}
}
