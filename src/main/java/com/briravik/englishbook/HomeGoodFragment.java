/*
 * Lists books from a server and lets the user open one for download. onCreateView inflates the
 * list layout, decodes a default cover, and sends a Volley GsonRequest whose parsed reply feeds
 * MyAdapter. The adapter shows each book's name, class and price with label prefixes, and loads
 * its cover by URL through RequestManager. A refresh button reissues the request under a spinner
 * dialog. The success and error listeners both close the dialog, hide the loading bar and toggle
 * the failure layout, and a row tap starts DownloadActivity with that book.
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

public class HomeGoodFragment extends Fragment {
    private static final String TAG = "HomeGoodFragment";

    /**
     * This queue belongs to the current view: it is built in onCreateView and stopped in
     * onDestroyView, and it carries only the book-list request.
     */
    private RequestQueue mQueue;
    private ListView mListView;
    private MyAdapter adapter;

    /**
     * Used by every row as the image shown while a cover loads and again if the load fails.
     */
    private Bitmap mDefaultBitmap;
    private LinearLayout load_fail_layout;
    private ProgressBar loadingProgressBar;
    private Button refreshButton;
    /**
     * Stays null until the refresh button is first tapped, which is why closeProgressDialog checks
     * it.
     */
    private ProgressDialog mpDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.fragment_home_online, container, false);
        mListView = (ListView)mView.findViewById(R.id.book_list);
        load_fail_layout=(LinearLayout)mView.findViewById(R.id.load_fail_layout);
        loadingProgressBar=(ProgressBar)mView.findViewById(R.id.loading_pb);
        adapter = new MyAdapter(getActivity());
        mQueue=Volley.newRequestQueue(getActivity());
        // The raw stream is closed right after decoding since the bitmap no longer needs it; an
        // IOException here is just printed.
        InputStream is = getResources().openRawResource(R.drawable.cover_txt);
		mDefaultBitmap= BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The initial fetch uses the layout's own progress bar rather than a dialog; one of the
        // listeners hides that bar.
        initGsonRequest();
        refreshButton = (Button)mView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Showing the dialog first means mpDialog is set by the time either listener tries
				// to close it.
				showProgressDialog("\u6570\u636e\u52a0\u8f7d\u4e2d");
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
     * Returns null if nothing exists at the path, or if decodeFile cannot decode it.
     */
    private Bitmap getSdcardBitmap(String path)
	{
		Bitmap mBitmap = null;
		File mFile = new File(path);
		if(mFile.exists()) { 
			mBitmap = BitmapFactory.decodeFile(path);
		}
		return mBitmap; 

	}
    /**
     * A fresh request is queued on every call; replies are parsed into
     * OnlineBook.OnlineBookRequest and handled by the two listeners.
     */
    private void initGsonRequest()
    {
        GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>("http://www.books.example:8080/englishbook/goodbook.php",
            OnlineBook.OnlineBookRequest.class, new Response.Listener<OnlineBook.OnlineBookRequest>() {

                @Override
                public void onResponse(OnlineBook.OnlineBookRequest response) 
                {
                    // If the parsed reply is null, the old rows stay, yet the indicators and
                    // dialog are still cleared.
                    if(response!=null){
                    	
                    	// Swapping in the new list, reattaching the adapter and notifying make the
                    	// ListView draw rows for the new books.
                    	adapter.setList(response.book);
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
                	// An error keeps the current rows and reveals the failure layout with its
                	// refresh button.
                	load_fail_layout.setVisibility(View.VISIBLE);
                    closeProgressDialog();
                    loadingProgressBar.setVisibility(View.GONE);
                    Log.e(TAG, error.toString());
                }
            });
        mQueue.add(gsonRequest);
    }
    private void showProgressDialog(String msg)
	{
		// A new dialog replaces the reference on each call, so only the newest dialog can be
		// dismissed later.
		mpDialog = new ProgressDialog(this.getActivity());   
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
		mpDialog.setMessage(msg);   
		mpDialog.setIndeterminate(false);   
		// Back can dismiss the spinner even while the request is still pending.
		mpDialog.setCancelable(true);   
		mpDialog.show();
	}
	private void closeProgressDialog()
	{
		if(mpDialog!=null){
			mpDialog.dismiss();
		}
	}
	/**
	 * mList comes only from setList, and getCount reads its size, so the list is set before
	 * setAdapter in onResponse.
	 */
	public class MyAdapter extends BaseAdapter 
	{
		private Context mcontext;
		private ArrayList<OnlineBook> mList;
		private Bitmap mBitmap;
		private LayoutInflater mInflater;
		public MyAdapter(Context mContext)
		{
			this.mcontext=mContext;
			this.mInflater = LayoutInflater.from(mContext);
		}
		public void setList(ArrayList<OnlineBook> list)
		{
			this.mList=list;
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
			return position;
		}
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// A null contentView means a fresh row, whose views are looked up once and kept in a
			// ViewHolder tag; a reused row takes its holder from the tag.
			ViewHolder holder = null; 
			if (contentView==null) {
				holder = new ViewHolder();
				contentView=mInflater.inflate(R.layout.fragment_home_online_item,null);
				holder.mImg=(ImageView)contentView.findViewById(R.id.book_imageview);
				holder.textViewBookName=(TextView)contentView.findViewById(R.id.book_name_text);
				holder.textViewBookClass=(TextView)contentView.findViewById(R.id.book_class_text);
				holder.textViewBookPrice=(TextView)contentView.findViewById(R.id.book_price_text);
				holder.item_layout=(RelativeLayout)contentView.findViewById(R.id.online_book_item);
				contentView.setTag(holder);
			}
			else{
				holder = (ViewHolder)contentView.getTag();
			}
			OnlineBook mOnlineBook=mList.get(position);
			// The listener is reassigned on every bind, so a recycled row opens the book at its
			// current position.
			setClick(contentView,holder,position);
			// Labels join a string resource with the book's field; for example, a price of 3 shows
			// as the price prefix followed by "3".
			holder.textViewBookName.setText(getResources().getString(R.string.book_name)+mOnlineBook.getBook_name());
			holder.textViewBookClass.setText(getResources().getString(R.string.book_class)+mOnlineBook.getBook_class());
			holder.textViewBookPrice.setText(getResources().getString(R.string.book_price)+String.valueOf(mOnlineBook.getBook_price()));
			String imageUrl=mOnlineBook.getBook_file();
			Log.e(TAG, imageUrl);
   		 	// The cover URL is the server's images path plus book_file plus .jpg; a book_file of
   		 	// xyz becomes xyz.jpg there.
   		 	imageUrl="http://www.books.example:8080/englishbook/images/"+imageUrl+".jpg";
   		 	
		    // The default bitmap fills both listener slots, covering the loading and failed states
		    // alike.
		    RequestManager.loadImage(imageUrl,
                    RequestManager.getImageListenerForImageView(holder.mImg, mDefaultBitmap,
                    		mDefaultBitmap));
			return contentView;
		}
		private void setClick(View contentView,ViewHolder holder, int position)
		{
			// Declared final so the click listener can hold on to the book of this row.
			final OnlineBook mOnlineBook=mList.get(position);
			holder.item_layout.setOnClickListener(new View.OnClickListener() {// 跳转到下载页

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The whole OnlineBook goes into the intent under "onlineBook", the key
					// DownloadActivity has to read.
					intent.putExtra("onlineBook", mOnlineBook);
                    intent.setClass(getActivity(), DownloadActivity.class);
                    startActivity(intent);
				}

			});
		}
	}
	/**
	 * Holds one row's child views, attached as its tag, so rebinding a row needs no new lookups.
	 */
	class ViewHolder
	{
		ImageView mImg;
		TextView textViewBookName;
		TextView textViewBookClass;
		TextView textViewBookPrice;
		RelativeLayout item_layout;
	}

}
