/*
 * Lists one category of online books fetched from a server. onCreateView inflates the layout,
 * creates a Volley queue and a default cover, and calls initGsonRequest. On success the reply
 * fills MyAdapter, which is then attached to the list view; on error the failure layout appears.
 * MyAdapter binds each OnlineBook into a recycled row through a ViewHolder, loads its cover with
 * RequestManager and opens DownloadActivity on tap. Pressing refresh shows a spinner dialog and
 * sends the request again; either listener then closes the dialog.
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

public class ClassFragmentD extends Fragment{
	
	private static final String TAG = "ClassFragmentD";

	/**
	 * A new queue is made in every onCreateView and stopped in onDestroyView, tying its life to
	 * the fragment's view.
	 */
	private RequestQueue mQueue;
	
	private ListView mListView;
	/**
	 * Attached to the list view only inside the success listener, after setList, so the list view
	 * never counts rows before a list is stored.
	 */
	private MyAdapter adapter;
	
	private LinearLayout load_fail_layout;  //加载失败的界面
	private ProgressBar loadingProgressBar;  //加载等待界面
	private Button refreshButton; //重新加载按钮
	
	/**
	 * Null until refresh is first tapped; the initial load shows the layout's progress bar instead
	 * of a dialog.
	 */
	private ProgressDialog mpDialog;
	
	/**
	 * Read once per view from a bundled resource and reused by every row as its fallback cover.
	 */
	private Bitmap mDefaultBitmap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mView = inflater.inflate(R.layout.fragment_home_online, container, false);
		
		mListView = (ListView) mView.findViewById(R.id.book_list);
		
		load_fail_layout = (LinearLayout) mView.findViewById(R.id.load_fail_layout);
		loadingProgressBar = (ProgressBar) mView.findViewById(R.id.loading_pb);
		
		adapter = new MyAdapter(getActivity());
		
		mQueue = Volley.newRequestQueue(getActivity());
		
		// The stream is closed after decoding; if closing fails the error is only printed, because
		// the bitmap already exists.
		InputStream is = getResources().openRawResource(R.drawable.cover_txt);
		mDefaultBitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Loading begins as soon as the view exists, and the progress bar remains visible until a
		// listener hides it.
		initGsonRequest();
		
		refreshButton = (Button) mView.findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap stores a new dialog in mpDialog; the next listener to run dismisses the
				// dialog held there at that time.
				showProgressDialog("数据加载中");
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
	
    /**
     * setList swaps in the rows without notifying, so the caller must call notifyDataSetChanged
     * afterwards.
     */
    public class MyAdapter extends BaseAdapter{

    	private ArrayList<OnlineBook> mList;
		private LayoutInflater mInflater;
		private Context mcontext;
		private Bitmap mBitmap;
    	
    	public MyAdapter(Context mContext){
    		mcontext = mContext;
    		mInflater = LayoutInflater.from(mContext);
    	}
    	
    	/**
    	 * Keeps a reference to the given list rather than a copy.
    	 */
    	public void setList(ArrayList<OnlineBook> list){
    		mList = list;
    	}
    	
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it names a slot, not a book, and changes meaning
			// when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = mInflater.inflate(R.layout.fragment_home_online_item, null);
				holder.mImg = (ImageView)contentView.findViewById(R.id.book_imageview);
				holder.textViewBookName = (TextView) contentView.findViewById(R.id.book_name_text);
				holder.textViewBookClass = (TextView) contentView.findViewById(R.id.book_class_text);
				holder.textViewBookPrice = (TextView) contentView.findViewById(R.id.book_price_text);
				holder.item_layout = (RelativeLayout) contentView.findViewById(R.id.online_book_item);
				contentView.setTag(holder);
			}else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			OnlineBook mOnlineBook = mList.get(position);
			
			// The click listener is replaced on each bind; otherwise a recycled row would still
			// open its previous book.
			setClick(contentView, holder, position);
			holder.textViewBookName.setText(getResources().getString(R.string.book_name) + mOnlineBook.getBook_name());
			holder.textViewBookClass.setText(getResources().getString(R.string.book_class) + mOnlineBook.getBook_class());
			holder.textViewBookPrice.setText(getResources().getString(R.string.book_price) + String.valueOf(mOnlineBook.getBook_price()));
			
			// The cover image is named after the book file on the server
			String imageUrl = mOnlineBook.getBook_file();
			Log.e(TAG, imageUrl);
			// For example, a book file value of unit1 makes the request ask for unit1.jpg in the
			// server's images folder.
			imageUrl = "http://www.bookserver.example:8080/englishbook/images/" + imageUrl+ ".jpg";
			// The same default cover fills both bitmap arguments, so the row shows it in either
			// case the listener handles.
			RequestManager.loadImage(imageUrl, RequestManager.getImageListenerForImageView(holder.mImg, mDefaultBitmap, mDefaultBitmap));
			return contentView;
		}
		private void setClick(View contentView, ViewHolder holder, int position){
			// Final so the anonymous listener can capture the book bound at this moment.
			final OnlineBook mOnlineBook = mList.get(position);
			
			holder.item_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The book travels under the key onlineBook; this extra requires OnlineBook to
					// be Serializable or Parcelable.
					intent.putExtra("onlineBook", mOnlineBook);
					intent.setClass(getActivity(), DownloadActivity.class);
					startActivity(intent);
				}
			});
		}
    }
    
    /**
     * Gives null if no file is at the path; otherwise it gives decodeFile's result.
     */
    private Bitmap getSdcardBitmap(String path){
		Bitmap mBitmap = null;
		File mFile = new File(path);
		if (mFile.exists()) {
			mBitmap = BitmapFactory.decodeFile(path);
		}
		return mBitmap;
    }
    
    private void initGsonRequest(){
    	
    	// Requests this category's books and maps the reply onto OnlineBook.OnlineBookRequest; its
    	// book field feeds the adapter.
    	GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>(
                "http://www.bookserver.example:8080/englishbook/bookclass4.php",
                OnlineBook.OnlineBookRequest.class,
                new Response.Listener<OnlineBook.OnlineBookRequest>() {
                    @Override
                    public void onResponse(OnlineBook.OnlineBookRequest response) {
                    	 // With a null response the earlier list remains, though the loading views
                    	 // are still hidden afterwards.
                    	 if (response != null) {  
                    	     adapter.setList(response.book);
                    	     mListView.setAdapter(adapter);
                    	     adapter.notifyDataSetChanged();
                    	 }
                    	 // The failure layout is hidden too, so success after a failed try
                    	 // replaces the error screen with the list.
                    	 closeProgressDialog();
                    	 load_fail_layout.setVisibility(View.GONE);
                 		 loadingProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// Rows already on screen stay in place on failure; the failure layout is
                    	// shown in addition to them.
                    	load_fail_layout.setVisibility(View.VISIBLE);
                    	closeProgressDialog();
                    	
                        loadingProgressBar.setVisibility(View.GONE);
                        Log.e(TAG, error.toString());
                    }
                });
    	// Volley calls both listeners on the main thread by default, so they may update views
    	// directly.
    	mQueue.add(gsonRequest);

    }
    private void showProgressDialog(String msg){
   		
   		// Cancelable, so back can close the dialog; the request keeps running regardless.
   		mpDialog = new ProgressDialog(getActivity());
   		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   		mpDialog.setMessage(msg);
   		mpDialog.setIndeterminate(false);
   		mpDialog.setCancelable(true);
   		mpDialog.show();
   	}
   	
   	/**
   	 * Guards the first load, when no dialog exists yet.
   	 */
   	private void closeProgressDialog(){
   		if (mpDialog != null) {
			mpDialog.dismiss();
		}
   	}
   	
    /**
     * A row's views are found once at inflation and stored in its tag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
    	 ImageView mImg;
    	 TextView textViewBookName;
    	 TextView textViewBookClass;
    	 TextView textViewBookPrice;
    	 RelativeLayout item_layout;
    }
}
