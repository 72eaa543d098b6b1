/*
 * Shows the book passed in the intent with its cover, and fetches the signed-in user's name and
 * balance by a POST to the user service. The buy button posts buyBook; on success, or when the
 * book was already bought, it reloads the balance and starts the same DownloadTask as the download
 * button. DownloadTask saves the text and then the cover under DATABASE_PATH/<book_file>/. It
 * moves the progress bar from 0 to 90 for the text and from 90 to 100 for the cover, and shelves
 * the book through the content provider only when both requests return 200.
 */
package com.briravik.englishbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.briravik.english.book.R;
import com.spread.volley.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Shows an online book with the signed-in user's balance, buys it when it is paid, and downloads
 * its text and cover into DATABASE_PATH/<book_file>/ and onto the local shelf.
 */
public class DownloadActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DownloadActivity";
	/**
	 * Every user command (getUser, buyBook) is posted to this one endpoint; the cmd form field
	 * chooses the action.
	 */
	private static final String USER_URL = "https://api.example:8080/englishbook/user.php";
	private OnlineBook mOnlineBook;
	private TextView userNameText;
	private TextView userMoneyText;
	private ProgressBar downProgressBar;
	/**
	 * Owned by this activity and kept apart from RequestManager's shared queue; it is stopped in
	 * onDestroy, which halts its dispatch threads.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		// The caller must put a Serializable OnlineBook under "onlineBook"; every field shown and
		// the file name used for downloads come from it.
		mOnlineBook = (OnlineBook) getIntent().getSerializableExtra("onlineBook");
		userNameText = (TextView) findViewById(R.id.download_user_name_textview);
		userMoneyText = (TextView) findViewById(R.id.download_user_money_textview);
		downProgressBar = (ProgressBar) findViewById(R.id.down_pb);
		((TextView) findViewById(R.id.book_name)).setText(getString(R.string.book_name) + mOnlineBook.getBook_name());
		((TextView) findViewById(R.id.book_class)).setText(getString(R.string.book_class) + mOnlineBook.getBook_class());
		((TextView) findViewById(R.id.book_price)).setText(getString(R.string.book_price) + String.valueOf(mOnlineBook.getBook_price()));
		// The same bundled cover is shown while the online one loads and again if it fails.
		Bitmap mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_txt);
		// Covers are named <book_file>.jpg under images/; for example, file b1 loads
		// englishbook/images/b1.jpg, kept in memory by the shared loader.
		RequestManager.loadImage(ClassActivity.MAIN_URL + "englishbook/images/" + mOnlineBook.getBook_file() + ".jpg",
				RequestManager.getImageListenerForImageView((ImageView) findViewById(R.id.book_image),
						mDefaultBitmap, mDefaultBitmap));
		findViewById(R.id.book_download).setOnClickListener(this);
		findViewById(R.id.book_buy).setOnClickListener(this);
		mQueue = Volley.newRequestQueue(getApplicationContext());
		// Fills in the name and balance once on start; buy() calls it again after a purchase so
		// the new balance shows.
		loadUser();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.book_download:
			// A new task on each tap, since an AsyncTask instance can run only once.
			new DownloadTask().execute();
			break;
		case R.id.book_buy:
			buy();
			break;
		}
	}

	private void loadUser() {
		// The stored login becomes the POST body, with cmd added to it.
		Map<String, String> params = UserActivity.getLoginInfo(this);
		params.put("cmd", "getUser");
		post(params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// getUserFail is the one reply treated as not signed in; any other reply is parsed
				// as JSON.
				if ("getUserFail".equals(response)) {
					userNameText.setText("未登入");
					userMoneyText.setText("余额：0");
				} else {
					// fastjson maps the reply onto User.UserRequest, and only the first user in
					// its list is shown.
					User user = JSON.parseObject(response, User.UserRequest.class).userList.get(0);
					userNameText.setText("用户：" + user.user_name);
					userMoneyText.setText("余额：" + String.valueOf(user.money));
				}
			}
		});
	}

	/**
	 * A paid book is bought with the signed-in user's balance; the server takes the price off it,
	 * and the download follows.
	 */
	private void buy() {
		Map<String, String> params = UserActivity.getLoginInfo(this);
		// A price of zero or less counts as free: nothing is posted, and the user is told to
		// download directly.
		if (mOnlineBook.getBook_price() <= 0) {
			Toast.makeText(this, "免费书籍，直接下载即可！", Toast.LENGTH_SHORT).show();
		} else if ("".equals(params.get("username"))) {
			Toast.makeText(this, "未登入请登入后购买！", Toast.LENGTH_SHORT).show();
		} else {
			params.put("cmd", "buyBook");
			params.put("book_file", mOnlineBook.getBook_file());
			post(params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// bought means the server already holds this purchase; it is handled like a
					// new sale, so the balance is reloaded and the download starts.
					if ("buySuccess".equals(response) || "bought".equals(response)) {
						Toast.makeText(DownloadActivity.this, "购买成功！", Toast.LENGTH_SHORT).show();
						loadUser();
						new DownloadTask().execute();
					} else if ("moneyNotEnough".equals(response)) {
						Toast.makeText(DownloadActivity.this, "余额不足，请先充值！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(DownloadActivity.this, "购买失败！", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Posts params as form fields to USER_URL on mQueue; the listener gets the raw reply string on
	 * the main thread, and any network error shows one shared toast instead.
	 */
	private void post(final Map<String, String> params, Response.Listener<String> listener) {
		mQueue.add(new StringRequest(Request.Method.POST, USER_URL, listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(DownloadActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley reads this map when it builds the body, so the map must not change after
				// post() is called.
				return params;
			}
		});
	}

	/**
	 * Puts the book on the shelf at page 1, unless a row for its file is there already.
	 */
	private void addToShelf() {
		// Called on the main thread from onPostExecute, after both files are saved.
		ContentResolver mContentResolver = getContentResolver();
		Uri uri = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books");
		Cursor cursor = mContentResolver.query(uri, null, "book_file=?",
				new String[]{mOnlineBook.getBook_file()}, null);
		// The check is by book_file alone, so downloading the same book again never adds a second
		// row.
		boolean onShelf = cursor.getCount() > 0;
		cursor.close();
		if (!onShelf) {
			ContentValues values = new ContentValues();
			values.put("book_name", mOnlineBook.getBook_name());
			values.put("book_class", mOnlineBook.getBook_class());
			values.put("book_file", mOnlineBook.getBook_file());
			values.put("book_read", 1);
			mContentResolver.insert(uri, values);
		}
	}

	/**
	 * Fetches the text (sent for a paid book only to a user who bought it) and then the cover.
	 * The result is the HTTP status, or -1 when the server cannot be reached.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// The stored login goes into the query string so the server can refuse, with 403, the
			// text of a paid book the user has not bought.
			Map<String, String> login = UserActivity.getLoginInfo(DownloadActivity.this);
			String file = mOnlineBook.getBook_file();
			File dir = new File(MainActivity.DATABASE_PATH, file);
			try {
				// For example, file b2 and user buyer fetch
				// englishbook/books/b2.txt?username=buyer&password=pw into
				// DATABASE_PATH/b2/b2.txt, with progress running from 0 to 90.
				int code = save(ClassActivity.MAIN_URL + "englishbook/books/" + file + ".txt?username="
						+ URLEncoder.encode(login.get("username"), "UTF-8") + "&password="
						+ URLEncoder.encode(login.get("password"), "UTF-8"), new File(dir, file + ".txt"), 0, 90);
				// The cover is fetched only when the text returned 200; otherwise the text's code,
				// such as 403, is the result.
				if (code == HttpURLConnection.HTTP_OK)
					code = save(ClassActivity.MAIN_URL + "englishbook/images/" + file + ".jpg",
							new File(dir, file + ".jpg"), 90, 100);
				return code;
			} catch (IOException e) {
				Log.e(TAG, "download " + file, e);
				return -1;
			}
		}

		/**
		 * Streams url into file and maps the bytes read onto the progress range from..to; a reply
		 * other than 200 returns its code before any folder or file is made.
		 */
		private int save(String url, File file, int from, int to) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				return code;
			// This is -1 when the server sends no length; then only the final value to is
			// published.
			int length = conn.getContentLength();
			// Creates DATABASE_PATH/<book_file>/ the first time a book is downloaded.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int done = 0;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				if (length > 0)
					publishProgress(from + (to - from) * done / length);
			}
			out.close();
			in.close();
			// Makes sure the bar reaches to, even when the length was unknown or the last step
			// rounded down.
			publishProgress(to);
			return code;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, so the view can be updated here.
			downProgressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer code) {
			// 200 here means both the text and the cover were saved.
			if (code == HttpURLConnection.HTTP_OK) {
				addToShelf();
				Toast.makeText(DownloadActivity.this, "下载完成！", Toast.LENGTH_SHORT).show();
			} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				Toast.makeText(DownloadActivity.this, "请先购买此书！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DownloadActivity.this, "下载失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
