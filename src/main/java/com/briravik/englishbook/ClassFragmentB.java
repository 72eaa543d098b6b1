/*
 * Lists the online books of the second category and lets the user retry a failed load. When the
 * view is built it creates a Volley queue, decodes a default cover and requests the list
 * immediately; the refresh button repeats the request behind a progress dialog. A successful
 * response fills MyAdapter and attaches it to the ListView, while a failed one reveals the fail
 * layout. Either way the progress bar is hidden and any dialog is closed. Rows show name, class
 * and price with a cover loaded from a URL derived from the book's file name, and a tap starts
 * DownloadActivity with that book.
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

public class ClassFragmentB extends Fragment {
    private static final String TAG = "ClassFragmentB";
    /**
     * Made anew in onCreateView and stopped in onDestroyView, tying pending list requests to the
     * life of the view.
     */
    private RequestQueue mQueue;
    private ListView mListView;
    private MyAdapter adapter;
    /**
     * One decoded cover per view, given as both bitmap arguments when each row's image is
     * requested.
     */
    private Bitmap mDefaultBitmap;
    private LinearLayout load_fail_layout;
    private ProgressBar loadingProgressBar;
    /**
     * Null until the refresh button is first clicked, hence the null check in closeProgressDialog;
     * every click stores a fresh dialog here.
     */
    private ProgressDialog mpDialog;
    private Button refreshButton;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_home_online, container, false);
        mListView = (ListView) mView.findViewById(R.id.book_list);
        load_fail_layout = (LinearLayout) mView.findViewById(R.id.load_fail_layout);
        loadingProgressBar = (ProgressBar) mView.findViewById(R.id.loading_pb);
        // Created empty; mListView gets it only once a response has arrived.
        adapter = new MyAdapter(getActivity());
        mQueue = Volley.newRequestQueue(getActivity());
        InputStream is = this.getResources().openRawResource(R.drawable.cover_txt);
        mDefaultBitmap = BitmapFactory.decodeStream(is);
        // Closing the raw stream happens after decoding, so an IOException here is printed and
        // otherwise ignored.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The initial request goes out while the view is still being set up, with no dialog; the
        // progress bar in the layout is hidden by whichever callback runs.
        initGsonRequest();
        refreshButton = (Button) mView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog("数据加载中");
                initGsonRequest();
            }
        });
        return mView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The queue made with this view stops with it, so its threads do not pile up.
        mQueue.stop();
    }

    /**
     * Yields null if path names no existing file, and otherwise the result of
     * BitmapFactory.decodeFile, which is null when the file cannot be decoded.
     */
    private Bitmap getSdcardBitmap(String path) {
        Bitmap mBitmap = null;
        File mFile = new File(path);
        if (mFile.exists()) {
            mBitmap = BitmapFactory.decodeFile(path);
        }
        return mBitmap;
    }

    /**
     * Adds a single request for the second category to mQueue. The listener receives an
     * OnlineBook.OnlineBookRequest and updates the views set up in onCreateView.
     */
    private void initGsonRequest() {
        String url = "http://www.bookserver.example:8080/englishbook/bookclass2.php";

        GsonRequest<OnlineBook.OnlineBookRequest> gsonRequest = new GsonRequest<OnlineBook.OnlineBookRequest>(url, OnlineBook.OnlineBookRequest.class,
                new Response.Listener<OnlineBook.OnlineBookRequest>() {

                    @Override
                    public void onResponse(OnlineBook.OnlineBookRequest response) {
                        // When the response is null, the previous list stays, yet the dialog, the
                        // fail layout and the progress bar are still cleared.
                        if (response != null) {
                            // The list is handed over before setAdapter, because the ListView
                            // calls getCount as soon as the adapter is attached, and getCount
                            // reads mList.
                            adapter.setList(response.book);
                            mListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        closeProgressDialog();
                        // A success after an earlier failure removes the fail layout that failure
                        // had shown.
                        load_fail_layout.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // An error leaves any list from a previous success on screen, adds the fail layout
                // and removes the spinner and dialog.
                load_fail_layout.setVisibility(View.VISIBLE);
                closeProgressDialog();
                loadingProgressBar.setVisibility(View.GONE);
                Log.e(TAG, error.toString());
            }
        });
        mQueue.add(gsonRequest);
    }

    private void showProgressDialog(String msg) {
        mpDialog = new ProgressDialog(getActivity());
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(msg);
        mpDialog.setIndeterminate(false);
        // The user may cancel the dialog before the response closes it.
        mpDialog.setCancelable(true);
        mpDialog.show();
    }

    private void closeProgressDialog() {
        if (mpDialog != null)
            mpDialog.dismiss();
    }

    /**
     * Turns mList entries into rows. Because getCount, getItem and getView all read mList, it must
     * be set before the ListView uses the adapter.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mcontext;
        private Bitmap mBitmap;
        private ArrayList<OnlineBook> mList;

        public MyAdapter(Context mContext) {
            this.mcontext = mContext;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Keeps the caller's list object, not a copy; callers follow a new list with
         * notifyDataSetChanged.
         */
        public void setList(ArrayList<OnlineBook> list) {
            this.mList = list;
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
            // Row ids equal positions and so change meaning whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // A row and its ViewHolder are inflated only when there is no recycled view; otherwise
            // the holder comes back from the view's tag.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = mInflater.inflate(R.layout.fragment_home_online_item, null);
                holder.mImg = (ImageView) contentView.findViewById(R.id.book_imageview);
                holder.textViewBookName = (TextView) contentView.findViewById(R.id.book_name_text);
                holder.textViewBookClass = (TextView) contentView.findViewById(R.id.book_class_text);
                holder.textViewBookPrice = (TextView) contentView.findViewById(R.id.book_price_text);
                holder.item_layout = (RelativeLayout) contentView.findViewById(R.id.online_book_item);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            final OnlineBook mOnlineBook = mList.get(position);
            // Rebinding the click listener on every call keeps a recycled row pointed at the book
            // for its current position.
            setClick(contentView, holder, position);
            // Labels join a string resource prefix with the book's field, with the price turned to
            // text by String.valueOf.
            holder.textViewBookName.setText(getResources().getString(R.string.book_name) + mOnlineBook.getBook_name());
            holder.textViewBookClass.setText(getResources().getString(R.string.book_class) + mOnlineBook.getBook_class());
            holder.textViewBookPrice.setText(getResources().getString(R.string.book_price) + String.valueOf(mOnlineBook.getBook_price()));
            String imageUrl = mOnlineBook.getBook_file();
            Log.e(TAG, imageUrl);
            // A book_file of cover1, for example, yields the images path followed by cover1.jpg.
            imageUrl = "http://www.bookserver.example:8080/englishbook/images/" + imageUrl + ".jpg";
            RequestManager.loadImage(imageUrl,
                    RequestManager.getImageListenerForImageView(
                            holder.mImg, mDefaultBitmap, mDefaultBitmap));
            return contentView;
        }

        /**
         * The OnlineBook is read once into a final local, so a tap opens the book shown at bind
         * time even if setList later swaps the list.
         */
        private void setClick(View contentView, ViewHolder holder, int position) {
            final OnlineBook mOnlineBook = mList.get(position);
            holder.item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Since putExtra takes this object, OnlineBook must be Serializable or
                    // Parcelable, and the receiver must read it under the key onlineBook.
                    intent.putExtra("onlineBook", mOnlineBook);
                    intent.setClass(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
        }


    }

    /**
     * Caches one row's child views so recycled rows skip findViewById; it is attached as the row's
     * tag.
     */
    class ViewHolder {
        ImageView mImg;
        TextView textViewBookName;
        TextView textViewBookClass;
        TextView textViewBookPrice;
        RelativeLayout item_layout;
    }
}
