/*
 * Shows the books stored on the device as a list and reads them again each time the fragment
 * resumes. onResume starts SearchDataTask, which queries the book content provider on a worker
 * thread. Back on the main thread, the task turns each cursor row into a LocalBook and gives the
 * list to a new MyAdapter. MyAdapter draws each row with a cover read from files under
 * MainActivity.DATABASE_PATH and opens ContentActivity when a row is tapped. After a confirmed
 * delete it removes the provider row and the book's file or folder, then starts another query to
 * refresh the list.
 */
package com.briravik.englishbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briravik.english.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeLocalFragment extends Fragment {
	private static final String TAG = "HomeLocalFragment";
	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_home_local, container,
				false);
		mListView = (ListView) mView.findViewById(R.id.book_list);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes the list match the provider each time the fragment
		// returns to the front. doInBackground never reads the argument 100.
		new SearchDataTask().execute(100);
	}

	/**
	 * Returns null when nothing exists at the path or when BitmapFactory cannot decode the file,
	 * and callers then fall back to a bundled cover.
	 */
	private Bitmap getSdcardBitmap(String path) {
		Bitmap mBitmap = null;
		File mFile = new File(path);
		if (mFile.exists()) {
			mBitmap = BitmapFactory.decodeFile(path);
		}
		return mBitmap;
	}

	public class SearchDataTask extends AsyncTask<Integer, Integer, Cursor> {

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// No cursor comes when the provider cannot be queried or the fragment has left its
			// activity, and the list is left as it is.
			if (result == null)
				return;
			List<LocalBook> mList = new ArrayList<LocalBook>();
			while (result.moveToNext()) {
				// These column names must match the ones the provider returns for the books URI.
				int bookId = result.getInt(result
						.getColumnIndex("book_id"));
				String bookName = result.getString(result
						.getColumnIndex("book_name"));
				String bookClass = result.getString(result
						.getColumnIndex("book_class"));
				String bookFile = result.getString(result
						.getColumnIndex("book_file"));
				int bookRead = result.getInt(result
						.getColumnIndex("book_read"));
				int bookLoad = result.getInt(result
						.getColumnIndex("book_load"));
				LocalBook mLocalBook = new LocalBook();
				mLocalBook.setBook_id(bookId);
				mLocalBook.setBook_name(bookName);
				mLocalBook.setBook_class(bookClass);
				mLocalBook.setBook_file(bookFile);
				mLocalBook.setBook_read(bookRead);
				mLocalBook.setBook_load(bookLoad);
				Log.i(TAG, mLocalBook.toString());
				mList.add(mLocalBook);
			}
			// The cursor is closed before the activity check, so it is released even when the list
			// that was built gets dropped.
			result.close();
			// The task can finish after the fragment has left its activity, and without one there
			// is no context to build the adapter.
			if (getActivity() == null)
				return;
			// Each load builds a new adapter that replaces the previous one, so there are never
			// stale rows to merge.
			MyAdapter adapter = new MyAdapter(getActivity());
			adapter.setList(mList);
			mListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Runs on the worker thread, where the fragment may already be detached before the
			// query starts.
			FragmentActivity activity = getActivity();
			if (activity == null)
				return null;
			ContentResolver mContentResolver = activity
					.getContentResolver();
			Uri uri = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/books");
			// The null projection, selection and sort order ask for every column of every row in
			// the provider's default order; a null result is handled in onPostExecute.
			return mContentResolver.query(uri, null, null, null, null);
		}
	}

	/**
	 * setList must be called before the adapter is attached, because getCount reads the list
	 * without a null check.
	 */
	public class MyAdapter extends BaseAdapter {
		List<LocalBook> list = null;
		Context mcontext;
		LayoutInflater mInflater;
		/**
		 * mBitmap and mLocalBook are overwritten on every getView call and only hold the row
		 * currently being drawn.
		 */
		Bitmap mBitmap;
		LocalBook mLocalBook;

		public MyAdapter(Context mContext) {
			this.mcontext = mContext;
			mInflater = LayoutInflater.from(mContext);
		}

		public void setList(List<LocalBook> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the list position, not book_id.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row view already carries its ViewHolder in its tag, so the findViewById
			// lookups run only once for each inflated view.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = mInflater.inflate(
						R.layout.fragment_home_local_item, null);
				holder.mImg = (ImageView) contentView
						.findViewById(R.id.book_imageview);
				holder.textViewBookName = (TextView) contentView
						.findViewById(R.id.book_name_text);
				holder.textViewBookClass = (TextView) contentView
						.findViewById(R.id.book_class_text);
				holder.textViewBookRead = (TextView) contentView
						.findViewById(R.id.book_read_text);
				holder.itemLayout = (RelativeLayout) contentView
						.findViewById(R.id.local_book_item);
				holder.deleteButton = (Button) contentView
						.findViewById(R.id.book_deletet);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			mLocalBook = list.get(position);

			// Listeners are set on every bind because a recycled view would otherwise keep the
			// handlers of the book it showed before.
			setClick(contentView,holder,position);

			// Plain text books share one cover; other books keep their cover in their own folder
			if(mLocalBook.getBook_file().equals("txtbook")){
				mBitmap = getSdcardBitmap(MainActivity.DATABASE_PATH + "/"	+ "jpgbook.jpg");
			}else{
				// For example, book_file "novel1" reads its cover from
				// DATABASE_PATH/novel1/novel1.jpg.
				mBitmap = getSdcardBitmap(MainActivity.DATABASE_PATH + "/"	+ mLocalBook.getBook_file() + "/" + mLocalBook.getBook_file() + ".jpg");
			}
			if (mBitmap != null) {
				holder.mImg.setImageBitmap(mBitmap);
			}else{
				// Setting the fallback explicitly also keeps a recycled view from showing the
				// previous book's cover.
				holder.mImg.setImageResource(R.drawable.cover_txt);
			}
			// Each label is a string resource prefix followed by the book's value.
			holder.textViewBookName.setText(getResources().getString(
					R.string.book_name)
					+ mLocalBook.getBook_name());
			holder.textViewBookClass.setText(getResources().getString(
					R.string.book_class)
					+ mLocalBook.getBook_class());
			holder.textViewBookRead.setText(getResources().getString(
					R.string.book_read)
					+ String.valueOf(mLocalBook.getBook_read()));
			return contentView;
		}

		private void setClick(View contentView, ViewHolder holder,
				int position) {
			// The book is held in a final local so both click handlers act on this row's book, not
			// on whatever mLocalBook holds later.
			final LocalBook mLocalBook = list.get(position);
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// LocalBook is Serializable, so the whole record travels in the Intent under
					// the key "readBook".
					intent.putExtra("readBook", mLocalBook);
					intent.setClass(getActivity(), ContentActivity.class);
					startActivity(intent);
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing is removed until the user confirms, and the cancel button does
					// nothing.
					Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage("确认删除吗？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The provider row is addressed by book id, and the files are
									// found by book_file under DATABASE_PATH.
									ContentResolver mContentResolver = getActivity()
											.getContentResolver();
									Uri uri = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/book/"
											+ mLocalBook.getBook_id());
									mContentResolver.delete(uri, null, null);
									File bookFile = new File(MainActivity.DATABASE_PATH +"/"+ mLocalBook.getBook_file());
									delete(bookFile);
									// The reload comes last so that the new query no longer
									// returns the deleted row.
									new SearchDataTask().execute(100);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
					dialog.show();
				}

				// Removes a file, or a directory together with everything inside it
				public void delete(File file) {
					// Children are deleted first because File.delete cannot remove a directory
					// that is not empty. If listFiles returns null, the directory is deleted
					// directly. A path that is neither a file nor a directory is skipped.
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						File[] childFiles = file.listFiles();
						if (childFiles == null || childFiles.length == 0) {
							file.delete();
							return;
						}
						for (int i = 0; i < childFiles.length; i++) {
							delete(childFiles[i]);
						}
						file.delete();
					}
				}
			});
		}
	}

	/**
	 * Caches a row's subviews and is stored in the row view's tag.
	 */
	class ViewHolder {
		ImageView mImg;
		TextView textViewBookName;
		TextView textViewBookClass;
		RelativeLayout itemLayout;
		TextView textViewBookRead;
		Button deleteButton;
	}
}
