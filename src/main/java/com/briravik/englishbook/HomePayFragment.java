/*
 * Fetches the online book catalogue from a web service and shows it as a list in which each row
 * opens DownloadActivity. onCreateView creates the adapter, a Volley queue and a default cover
 * bitmap, then sends the catalogue request at once. The refresh button shows a progress dialog and
 * sends the same request again. The success callback gives the parsed book list to the adapter.
 * Both callbacks close the dialog and hide the loading bar, and the failure layout is shown only
 * on error. Each row's cover is requested through RequestManager from a URL built from the book's
 * file name, with the default bitmap as fallback.
 */
package com.briravik.englishbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.briravik.english.book.R;
import com.spread.volley.RequestManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HomePayFragment extends Fragment {
	private static final String TAG = "HomePayFragment";
	private ListView mListView;
	/**
	 * Created once and kept across refreshes; each successful response replaces its list.
	 */
	private MyAdapter adapter;
	private RequestQueue mQueue;
	private LinearLayout load_fail_layout;
	private ProgressBar loadingProgressBar;
	private Button refreshButton;
	/**
	 * Decoded once from the cover_txt resource and shared by every row.
	 */
	private Bitmap mDefaultBitmap;
	/**
	 * Holds the most recent dialog. It is only created by a refresh press and stays null until
	 * then.
	 */
	private ProgressDialog mpDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_home_online, container,
				false);
		mListView = (ListView) mView.findViewById(R.id.book_list);
		load_fail_layout = (LinearLayout) mView
				.findViewById(R.id.load_fail_layout);
		loadingProgressBar = (ProgressBar) mView
				.findViewById(R.id.loading_pb);
		// The adapter and queue must exist before initGsonRequest, because the request and its
		// callbacks use them.
		adapter = new MyAdapter(getActivity());
		mQueue = Volley.newRequestQueue(getActivity());
		// The resource's raw image bytes are decoded straight from a stream, which is closed
		// afterwards.
		InputStream is = this.getResources().openRawResource(R.drawable.cover_txt);
		mDefaultBitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The first load shows no dialog; only the layout's loading bar is visible, and both
		// callbacks hide it.
		initGsonRequest();

		refreshButton = (Button) mView.findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog("数据加载中");
				// Each press adds a new request, so pressing again before a response arrives sends
				// another.
				initGsonRequest();
			}
		});
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The queue made with this view stops with it, so its threads do not pile up.
		mQueue.stop();
	}

	private Bitmap getSdcardBitmap(String path) {
		Bitmap mBitmap = null;
		File mFile = new File(path);
		if (mFile.exists()) {
			mBitmap = BitmapFactory.decodeFile(path);
		}
		return mBitmap;
	}

	private void initGsonRequest() {
		// The listener receives the response as an OnlineBookRequest, and its book list feeds the
		// adapter.
		GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>(
				"http://www.bookstore.example:8080/englishbook/paybook2.php",
				OnlineBook.OnlineBookRequest.class,
				new Response.Listener<OnlineBook.OnlineBookRequest>() {
					@Override
					public void onResponse(OnlineBook.OnlineBookRequest response) {
						// A null response leaves any earlier list in place but still clears the
						// failure layout and the loading indicators.
						if (response != null) {
							adapter.setList(response.book);
							// Setting the adapter here attaches it only after setList has given it
							// a list.
							mListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						closeProgressDialog();
						load_fail_layout.setVisibility(View.GONE);
						loadingProgressBar.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the failure layout with the refresh button appears, and rows
						// from an earlier success stay in the list.
						load_fail_layout.setVisibility(View.VISIBLE);
						closeProgressDialog();
						loadingProgressBar.setVisibility(View.GONE);
						Log.e(TAG, error.toString());
					}
				});
		mQueue.add(gsonRequest);
	}

	class ViewHolder {
		ImageView mImg;
		TextView textViewBookName;
		TextView textViewBookClass;
		RelativeLayout item_layout;
		TextView textViewBookPrice;
	}

	private void showProgressDialog(String msg) {
		mpDialog = new ProgressDialog(this.getActivity());
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(msg);
		mpDialog.setIndeterminate(false);
		// The user can dismiss the dialog, and the request carries on regardless.
		mpDialog.setCancelable(true);
		mpDialog.show();
	}

	private void closeProgressDialog() {
		// Guards the case where no refresh has happened yet and no dialog was ever created.
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}

	public class MyAdapter extends BaseAdapter {
		private ArrayList<OnlineBook> mList;
		private Context mcontext;
		private LayoutInflater mInflater;
		private Bitmap mBitmap;

		public MyAdapter(Context mContext) {
			this.mcontext = mContext;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setList(ArrayList<OnlineBook> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			// Reads mList without a null check, which holds because the adapter is attached only
			// after setList.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = mInflater.inflate(
						R.layout.fragment_home_online_item, null);
				holder.mImg = (ImageView) contentView
						.findViewById(R.id.book_imageview);
				holder.textViewBookName = (TextView) contentView
						.findViewById(R.id.book_name_text);
				holder.textViewBookClass = (TextView) contentView
						.findViewById(R.id.book_class_text);
				holder.textViewBookPrice = (TextView) contentView
						.findViewById(R.id.book_price_text);
				holder.item_layout = (RelativeLayout) contentView
						.findViewById(R.id.online_book_item);

				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			// Rows are rebound on reuse, so the text, the click handler and the image request are
			// all set again here.
			OnlineBook mOnlineBook = mList.get(position);

			setClick(contentView, holder, position);

			holder.textViewBookName.setText(getResources().getString(
					R.string.book_name)
					+ mOnlineBook.getBook_name());
			holder.textViewBookClass.setText(getResources().getString(
					R.string.book_class)
					+ mOnlineBook.getBook_class());
			holder.textViewBookPrice.setText(getResources().getString(
					R.string.book_price)
					+ String.valueOf(mOnlineBook.getBook_price()));

			String imageUrl = mOnlineBook.getBook_file();
			Log.e(TAG, imageUrl);
			// For example, book_file "b12" gives the URL images/b12.jpg on the same server.
			imageUrl = "http://www.bookstore.example:8080/englishbook/images/"
					+ imageUrl + ".jpg";
			// The default bitmap is passed as both fallbacks for this row's ImageView.
			RequestManager.loadImage(imageUrl,
					RequestManager.getImageListenerForImageView(holder.mImg,
							mDefaultBitmap, mDefaultBitmap));
			return contentView;
		}

		private void setClick(View contentView, ViewHolder holder,
				int position) {
			// Held final so the click handler keeps this row's book.
			final OnlineBook mOnlineBook = mList.get(position);
			holder.item_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// OnlineBook is Serializable, so the record travels in the Intent under the
					// key "onlineBook".
					intent.putExtra("onlineBook", mOnlineBook);
					intent.setClass(getActivity(), DownloadActivity.class);
					startActivity(intent);
				}
			});
		}
	}
}
