/*
 * Shows a list of books fetched from a server. When the view is built, a Volley GsonRequest parses
 * the reply into an OnlineBook.OnlineBookRequest, and its book list fills MyAdapter. Each row
 * shows the book's name, class and price after label prefixes from string resources, and loads a
 * cover image by URL through RequestManager, with a bundled bitmap as the fallback. The refresh
 * button shows a spinner dialog and sends the same request again; both listeners close that
 * dialog, hide the loading bar and show or hide the failure layout. Tapping a row starts
 * DownloadActivity with that row's book.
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

public class HomeFreeFragment extends Fragment {
    private static final String TAG = "HomeFreeFragment";

    /**
     * Created in onCreateView and stopped in onDestroyView, so each new view gets its own queue;
     * only list requests use it, while covers go through RequestManager.
     */
    private RequestQueue mQueue;
    private ListView mListView;
    private MyAdapter adapter;

    /**
     * Decoded once from the cover_txt resource, then given to every row's image listener as both
     * the placeholder and the error image.
     */
    private Bitmap mDefaultBitmap;
    private LinearLayout load_fail_layout;
    private ProgressBar loadingProgressBar;
    private Button refreshButton;
    /**
     * Set only by showProgressDialog, so it stays null until the first refresh tap;
     * closeProgressDialog checks for that.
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
        // Once the stream is decoded into a bitmap it is no longer needed, so it is closed at
        // once; a failed close is only printed.
        InputStream is = getResources().openRawResource(R.drawable.cover_txt);
		mDefaultBitmap= BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The first load shows no dialog; the layout's loading_pb bar is the indicator until a
        // listener hides it.
        initGsonRequest();
        refreshButton = (Button)mView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is shown before the request is queued, so the listener that closes it
				// finds mpDialog already set.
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
     * Gives null when no file exists at the path; otherwise it gives whatever decodeFile returns,
     * which is also null if the file can't be decoded.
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
     * Each call builds and queues a fresh request, so repeated refresh taps can leave several
     * replies in flight, each one resetting the list on arrival.
     */
    private void initGsonRequest()
    {
        GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>("http://www.books.example:8080/englishbook/freebook.php",
            OnlineBook.OnlineBookRequest.class, new Response.Listener<OnlineBook.OnlineBookRequest>() {

                @Override
                public void onResponse(OnlineBook.OnlineBookRequest response) 
                {
                    // A null parsed reply leaves the list as it was, but the dialog and indicators
                    // below are still cleared.
                    if(response!=null){
                    	
                    	// setList only stores the reference to response.book; setAdapter then
                    	// notifyDataSetChanged make the ListView rebuild its rows from it.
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
                	// On failure the list keeps whatever it showed before, and only the failure
                	// layout becomes visible.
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
		// Each call makes a new dialog and overwrites mpDialog, so closeProgressDialog dismisses
		// only the most recent one.
		mpDialog = new ProgressDialog(this.getActivity());   
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
		mpDialog.setMessage(msg);   
		mpDialog.setIndeterminate(false);   
		// Cancelable, so the user can dismiss it with back before any reply arrives.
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
	 * getCount and getItem read mList directly, so setList must run before the adapter is
	 * attached; onResponse keeps that order.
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
			// Rows are recycled: a new row inflates the item layout and stores its views in a
			// ViewHolder tag, and a reused row reads the holder back.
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
			// A recycled row gets a new click listener on each bind, so a tap opens the book now
			// shown and not the one the row held before.
			setClick(contentView,holder,position);
			// Each label is a resource prefix plus the field; the price goes through
			// String.valueOf, so a price of 12.5 appears as the prefix followed by "12.5".
			holder.textViewBookName.setText(getResources().getString(R.string.book_name)+mOnlineBook.getBook_name());
			holder.textViewBookClass.setText(getResources().getString(R.string.book_class)+mOnlineBook.getBook_class());
			holder.textViewBookPrice.setText(getResources().getString(R.string.book_price)+String.valueOf(mOnlineBook.getBook_price()));
			String imageUrl=mOnlineBook.getBook_file();
			Log.e(TAG, imageUrl);
   		 	// book_file is used as the image's base name: a value of abc yields the server's
   		 	// images path followed by abc.jpg.
   		 	imageUrl="http://www.books.example:8080/englishbook/images/"+imageUrl+".jpg";
   		 	
		    // The same default bitmap is passed twice, so a row shows the bundled cover both while
		    // loading and when the load fails.
		    RequestManager.loadImage(imageUrl,
                    RequestManager.getImageListenerForImageView(holder.mImg, mDefaultBitmap,
                    		mDefaultBitmap));
			return contentView;
		}
		private void setClick(View contentView,ViewHolder holder, int position)
		{
			// Made final so the anonymous listener can capture the book for this position.
			final OnlineBook mOnlineBook=mList.get(position);
			holder.item_layout.setOnClickListener(new View.OnClickListener() {// 跳转到下载页

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The book travels whole in the intent under the "onlineBook" key, which
					// DownloadActivity must read by that same name.
					intent.putExtra("onlineBook", mOnlineBook);
                    intent.setClass(getActivity(), DownloadActivity.class);
                    startActivity(intent);
				}

			});
		}
	}
	/**
	 * Caches one row's views in its tag so that rebinding skips findViewById.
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
