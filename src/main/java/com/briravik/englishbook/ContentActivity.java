/*
 * Reads a GBK-encoded book file page by page. openbook, called from onCreate, maps the whole file
 * into memory and puts up to its first 3000 bytes into a hidden TextView. Once the window has
 * focus and that text is laid out, the number of characters filling one screen becomes a fixed
 * byte length per page. getPageRead then slices each page from the mapped bytes, shifting its
 * edges so runs of ASCII letters are not split, and addView renders it into the ViewFlipper.
 * Flings and the seek bar change currentPage, the translate button passes the current page to a
 * translation screen, and the back key stores currentPage through a content provider; paging needs
 * openbook and then getStrRead to have set mbb, pageLength and pageCount first.
 */
package com.briravik.englishbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.appx.BDInterstitialAd;
import com.briravik.english.book.R;
import com.translation.TranslationActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Of the gesture callbacks only onFling acts; the others do nothing or report the event as
 * unhandled.
 */
public class ContentActivity extends Activity implements
		GestureDetector.OnGestureListener {
	private ViewFlipper flipper;
	// 创建一个手势识别器
	private GestureDetector detector;
	private TextView tv1;
	private final String dataPath = MainActivity.DATABASE_PATH;
	private final String TAG = "Content";
	private String path = "";
	private int currentPage = 1; // 当前读取到的页
	private Animation[] animations = new Animation[4]; // gesture动画集合
	final int FLIP_DISTANCE = 2; // 滑动距离
	private Layout layout;
	private String content;
	private int lineCount; // tv1一共有多少行
	private String strRead; // 当前页面文章
	private SeekBar seekBar;
	/**
	 * Byte length of the open file; getPageRead uses it to shorten the last page.
	 */
	private long lLen;
	private String bookname;
	private LocalBook mLocalBook;
	/**
	 * Number of pages, the file length divided by pageLength and rounded up; 0 until getStrRead
	 * runs.
	 */
	private int pageCount;
	/**
	 * Bytes per page, taken from the character count of the first measured screen; 0 until
	 * getStrRead runs.
	 */
	private int pageLength;
	private Button translateButton;
	public static int mDisplayLine;// 计算tv1一页行数
	/**
	 * Read-only mapping of the whole book; each page is copied out of it on demand.
	 */
	private MappedByteBuffer mbb;
	private int measureCount = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//锁定屏幕竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_content);
		Intent intent = getIntent();
		mLocalBook = (LocalBook) this.getIntent().getSerializableExtra(
				"readBook");
		bookname = intent.getStringExtra("val");
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setVisibility(View.VISIBLE);
		tv1 = (TextView) findViewById(R.id.content_tv1);
		tv1.setVisibility(View.INVISIBLE);
		// 翻译
		translateButton = (Button) findViewById(R.id.translate_content_btn);
		translateButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Pages are numbered from 1 on screen but from 0 in getPageRead, hence currentPage
				// - 1.
				intent.putExtra("translate", getPageRead(currentPage - 1));
				intent.setClass(ContentActivity.this, TranslationActivity.class);
				startActivity(intent);
			}
		});
		// 创建gesture动画
		animations[0] = AnimationUtils.loadAnimation(this, R.anim.left_in);
		animations[1] = AnimationUtils.loadAnimation(this, R.anim.left_out);
		animations[2] = AnimationUtils.loadAnimation(this, R.anim.right_in);
		animations[3] = AnimationUtils.loadAnimation(this, R.anim.right_out);
		//初始化detector
		detector = new GestureDetector(this);
		
		flipper = (ViewFlipper) findViewById(R.id.content_flipper);
		// A book whose file name is txtbook lies directly in the data directory; any other book
		// lies in a folder named after its file.
		if (mLocalBook.getBook_file().equals("txtbook"))
			path = dataPath + "/" + mLocalBook.getBook_file() + ".txt";
		else
			path = dataPath + "/" + mLocalBook.getBook_file() + "/"
					+ mLocalBook.getBook_file() + ".txt";
		if (path != "") {
			// A missing file shows a notice and closes the reader instead of opening it.
			if (new File(path).exists())
				openbook(path, 0);
			else {
				Toast.makeText(getApplicationContext(), "本书已经被删除无法阅读！",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			Toast.makeText(getApplicationContext(), "本书已经被删除无法阅读！",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// Temporary maximum; getStrRead replaces it with pageCount once pages are measured.
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek bar progress is the page number, with 0 treated as page 1; only
				// releasing the thumb redraws the page.
				currentPage = seekBar.getProgress();
				if (currentPage == 0)
					currentPage = 1;
				flipper.removeAllViews();
				flipper.addView(addView(getPageRead(currentPage - 1),
						currentPage));
				flipper.setInAnimation(animations[0]);
				flipper.setOutAnimation(animations[1]);
				flipper.showNext();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				currentPage = seekBar.getProgress();
				if (currentPage == 0)
					currentPage = 1;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also runs when code calls setProgress, so currentPage follows every
				// progress change.
				currentPage = seekBar.getProgress();
				if (currentPage == 0)
					currentPage = 1;
			}
		});
		//baidu appx ad 插屏广告
		appxInterstitialAdView = new BDInterstitialAd(
				ContentActivity.this, "YOUR_APPX_APP_KEY",
				"YOUR_APPX_AD_PLACEMENT_ID");
		appxInterstitialAdView
				.setAdListener(new BDInterstitialAd.InterstitialAdListener() {

					@Override
					public void onAdvertisementViewWillStartNewIntent() {
						Log.e(TAG, "leave");
					}

					@Override
					public void onAdvertisementViewDidShow() {
						Log.e(TAG, "on show");
					}

					@Override
					public void onAdvertisementViewDidHide() {
						Log.e(TAG, "on hide");
					}

					@Override
					public void onAdvertisementViewDidClick() {
						Log.e(TAG, "on click");
					}

					@Override
					public void onAdvertisementDataDidLoadSuccess() {
						Log.e(TAG, "load success");
					}

					@Override
					public void onAdvertisementDataDidLoadFailure() {
						Log.e(TAG, "load failure");
					}
				});
		// 加载插屏广告数据
		appxInterstitialAdView.loadAd();
	}

	/**
	 * 重载该方法，方法是当窗口获得焦点时调用
	 * 
	 * @param hasFocus  焦点状态
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// measureCount比较器防止每次当前活动再次获取焦点时重新加载
		if (currentPage == 1 && measureCount == 0) {
			measureCount++;
			// getLayout()用于获取textView中要显示文本的布局
			layout = tv1.getLayout();
			/* 设置屏幕显示行数 */
			this.initInfo();
			// 定义读取文本行数
			strRead = getStrRead();
			// Once pageLength and pageCount are known, reading resumes at the page stored in the
			// book passed by the intent.
			currentPage = mLocalBook.getBook_read();
			seekBar.setProgress(currentPage);
			flipper.removeAllViews();
			flipper.addView(addView(getPageRead(currentPage - 1), currentPage));
		}
	}

	/**
	 * Only the first 3000 bytes (or fewer for a short file) are decoded into tv1, enough to
	 * measure one screen. The whole file stays mapped in mbb for paging. On an I/O error the
	 * reader says so and closes; this returns "" and tv1 is left unchanged.
	 */
	public String openbook(String strFilePath, int page) {
		int count = 3000;
		try {
			File file = new File(strFilePath);
			lLen = file.length();
			// count is the smaller of the file length and 3000, so a 1200-byte file copies all
			// 1200 bytes.
			count = (int) ((lLen < count) ? lLen : count);
			FileChannel fc = new RandomAccessFile(file, "r").getChannel();
			mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, lLen);
			// The mapping stays valid once the file is closed.
			fc.close();
			byte[] dst = new byte[count];
			for (int i = 0; i < count; i++) {
				if (i >= 0 && i <= count) {
					dst[i] = mbb.get(i);
				}
			}
			content = new String(dst, 0, dst.length, "GBK");
			// 添加文字显示
			tv1.setText(content);
			return content;
		} catch (
		FileNotFoundException e) {
			e.printStackTrace();

		} catch (
		IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), "本书无法阅读！", Toast.LENGTH_SHORT).show();
		finish();
		return "";
	}

	/**
	 * Returns page number page, counted from 0, by copying pageLength bytes from offset pageLength
	 * * page. For example, with pageLength 500, page 2 covers bytes 1000 to 1499; on the last page
	 * i shrinks to the bytes left, which is 100 when lLen is 1100.
	 */
	public String getPageRead(int page) {
		String pageContent = null;
		int i = pageLength;
		int intStart = pageLength * page;
		if (pageLength > lLen - intStart)
			i = (int) (lLen - intStart);
		int intEnd = pageLength * page + i;
		// Except on the last page, the end moves back over ASCII letters (A to Z, a to z) so a
		// word at the boundary is left for the next page; if bytes 1497 to 1500 are letters, i
		// drops by 4 to 496.
		if (page < pageCount - 1) {
			for (; mbb.get(intEnd) >= 65 && mbb.get(intEnd) <= 90
					|| mbb.get(intEnd) >= 97 && mbb.get(intEnd) <= 122; intEnd--) {
				i--;
			}
		}
		// Except on the first page, the start moves back over letters while i grows by the same
		// amount, so the end stays put and a word cut at the boundary is read from its first
		// letter.
		if (page > 0) {
			for (; mbb.get(intStart) >= 65 && mbb.get(intStart) <= 90
					|| mbb.get(intStart) >= 97 && mbb.get(intStart) <= 122; intStart--) {
				i++;
			}
		}
		byte[] dst = new byte[i];
		for (int j = 0; j < i; j++) {
			if (j >= 0 && j <= i && j + intStart < lLen) {
				dst[j] = mbb.get(j + intStart);
			}
		}
		try {
			pageContent = new String(dst, 0, dst.length, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Line breaks become spaces, so the page is one run of text that the page TextView wraps
		// itself.
		pageContent = pageContent.replaceAll("\r", " ");
		pageContent = pageContent.replaceAll("\n", " ");
		Log.d(TAG, "PageContent:" + pageContent);
		return pageContent;
	}

	/**
	 * mDisplayLine is the number of whole lines fitting tv1's height, less 2; for height 1200 and
	 * line height 50 that is 24 - 2 = 22. lineCount counts the wrapped lines of the sample text.
	 */
	private void initInfo() {
		/* 取得TextView中的一些参数 */
		int lineHeight = tv1.getLineHeight();// 获得文本一行的高度
		/*
		 * 要获得文本一页显示多少次信息，可以用TextView的宽高除以文本一行高的方法获得
		 * 但是TextView高度是填充布局的，所以直接除不准确（会超过屏幕一点点），要做一些调整，在此是减2
		 */
		int height = tv1.getHeight();
		lineCount = tv1.getLineCount();// 该TextView一共有多少行
		mDisplayLine = (int) Math.floor((double) height / lineHeight) - 2;// 获得所给屏幕内能放下多少行文本
	}

	/**
	 * 根据当前页码和屏幕所能放下的文本行数，从tv1中截取一页内容，并据此计算每页长度和总页数
	 * 
	 * @return 返回当前页内容
	 */
	private String getStrRead() {
		// 定义读取文本起始行
		int start_line = 0;
		int end_line = 0;
		// getStrRead is called only once, from onWindowFocusChanged, with currentPage 1 while
		// pageCount is still 0, so the else branch measures the first screen.
		if (currentPage == pageCount) {
			int lastCount = lineCount - mDisplayLine * (pageCount - 1);
			start_line = mDisplayLine * (currentPage - 1);
			end_line = start_line + lastCount - 1;
			int start_pos = layout.getLineStart(start_line);
			int end_pos = layout.getLineEnd(end_line);
			if (tv1.getText() != null)
				strRead = ((String) tv1.getText()).substring(start_pos, end_pos);
			else
				strRead = "";
		} else {
			// 一页显示的起始行
			start_line = mDisplayLine * (currentPage - 1);
			// A book shorter than one screen ends at its last line.
			end_line = Math.min(start_line + mDisplayLine, lineCount) - 1;
			int start_pos = layout.getLineStart(start_line);
			int end_pos = layout.getLineEnd(end_line);
			if (tv1.getText() != null)
				strRead = ((String) tv1.getText()).substring(start_pos, end_pos);
			else
				strRead = "";
		}
		// The character count of the measured screen becomes the byte length of every page. For
		// example, with lLen 12100 and pageLength 500, pageCount is 12100/500 rounded up = 25, and
		// 12000 bytes make 24 pages, so no page starts at the end of the file. An empty book has
		// one empty page.
		pageLength = strRead.toCharArray().length;
		pageCount = pageLength == 0 ? 1 : (int) ((lLen + pageLength - 1) / pageLength);
		seekBar.setMax(pageCount);
		seekBar.setProgress(currentPage);
		Log.d(TAG, "pageLength: " + pageLength + " byte");
		return strRead;
	}

	/**
	 * Builds a center-cropped image view from a drawable resource.
	 */
	private View addImageView(int resId) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(resId);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	private View addView(String str, int page) {
		// Each page gets a fresh copy of the activity layout; content_tv1 gets the text and
		// content_tv2 a counter such as "3/25".
		View child = LayoutInflater.from(this).inflate(R.layout.activity_content, null);
		TextView content_tv1 = (TextView) child.findViewById(R.id.content_tv1);
		TextView content_tv2 = (TextView) child.findViewById(R.id.content_tv2);
		content_tv1.setText(str);
		content_tv2.setText(String.valueOf(page)+"/"+pageCount);
		return child;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward swipe longer than 2 pixels goes forward and a rightward one goes back; true
		// is returned only when the page actually changed.
		if (e1.getX() - e2.getX() > FLIP_DISTANCE) {
			if (currentPage < pageCount) {
				currentPage++;
				seekBar.setProgress(currentPage);
				flipper.removeAllViews();
				flipper.addView(addView(getPageRead(currentPage - 1),
						currentPage));
				flipper.setInAnimation(animations[0]);
				flipper.setOutAnimation(animations[1]);
				flipper.showNext();
				//每第5页显示一次广告
				if (appxInterstitialAdView.isLoaded()&&currentPage%5==0) {
					appxInterstitialAdView.showAd();
   
					} else {
						Log.i(TAG, "AppX Interstitial Ad is not ready");
						appxInterstitialAdView.loadAd();
					}
				return true;
			}
		} else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {
			if (currentPage > 1) {
				currentPage--;
				seekBar.setProgress(currentPage);
				flipper.removeAllViews();
				flipper.addView(addView(getPageRead(currentPage - 1),
						currentPage));
				flipper.setInAnimation(animations[2]);
				flipper.setOutAnimation(animations[3]);
				flipper.showNext();
				if (appxInterstitialAdView.isLoaded()&&currentPage%5==0) {
					appxInterstitialAdView.showAd();

					} else {
						Log.i(TAG, "AppX Interstitial Ad is not ready");
						appxInterstitialAdView.loadAd();
					}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 把当前Activity收集到的触摸事件交给手势识别器来分析
		boolean result = false;
		try {
			// An exception from the detector is swallowed, and the event is reported as unhandled.
			result = detector.onTouchEvent(event);
		} catch (Exception e) {

		}

		return result;
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// On back, currentPage is written to the book_read column of this book's row through the
		// content provider before the default back handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			ContentResolver mContentResolver = getContentResolver();  
	        Uri uri = Uri.parse("content://com.briravik.loader.manager.BookContentProvider/book/"+mLocalBook.getBook_id());    // 定义URI
	        ContentValues values = new ContentValues();  
	        values.put("book_read", currentPage);                //将数据放入values容器器内  
	        mContentResolver.update(uri, values, null,null);  //调用ContentResolver_update方法修改数据
		 }
		return super.onKeyDown(keyCode, event); 
	}
	private BDInterstitialAd appxInterstitialAdView;// 代码API方式添加插屏广告
	/**
	 * Decodes the whole file as GBK off the main thread and puts the result in tv1.
	 */
	public class ReadTextTask extends AsyncTask<String, Integer, String> {

		public ReadTextTask() {
			super();
		}

		@Override
		protected String doInBackground(String... params) {
			File file = new File(params[0]);
			long lLen = file.length();
			int iLen = (int) lLen;
			FileChannel fc;
			MappedByteBuffer mbb = null;
			try {
				fc = new RandomAccessFile(file, "r").getChannel();
				mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, lLen);
				fc.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			byte[] dst = new byte[iLen];
			// get(dst) copies all iLen bytes and returns the mapped buffer itself, whose position
			// is then iLen; flip sets the limit there and the position to 0, so decode reads the
			// whole file.
			ByteBuffer bb = mbb.get(dst);
			Charset cs = Charset.forName("GBK");
			bb.flip();
			CharBuffer cb = cs.decode(bb);
			return cb.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			tv1.setText(result);
		}
	}
}
