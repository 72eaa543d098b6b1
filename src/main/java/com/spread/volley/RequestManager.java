/*
 * Lazily builds a single Volley queue and ImageLoader on AppData the first time an image is
 * requested, then keeps them for the life of the process. Loaded bitmaps go into an LruCache keyed
 * by URL and capped at an eighth of the VM's memory, which ImageLoader checks before going to the
 * network. getImageListenerForImageView gives a listener that writes each result into an
 * ImageView.
 */
package com.spread.volley;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.briravik.englishbook.AppData;

/**
 * One Volley queue for the whole app, with an ImageLoader that keeps loaded covers in memory.
 */
public class RequestManager {
	private static ImageLoader mImageLoader;

	/**
	 * synchronized, so two first calls from different threads cannot build two queues.
	 */
	private static synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			RequestQueue queue = Volley.newRequestQueue(AppData.getInstance());
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
					(int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Each bitmap is counted by its pixel bytes, so the cap bounds memory rather
					// than the number of images.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public static ImageLoader.ImageContainer loadImage(String url,
			ImageLoader.ImageListener listener) {
		return getImageLoader().get(url, listener);
	}

	/**
	 * Shows defaultImage while the image loads, the image once it is there, and errorImage if it
	 * cannot be loaded.
	 */
	public static ImageLoader.ImageListener getImageListenerForImageView(final ImageView view,
			final Bitmap defaultImage, final Bitmap errorImage) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// When the image is not cached, ImageLoader first calls here with a null bitmap,
				// and that is when the default image shows.
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else {
					view.setImageBitmap(defaultImage);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageBitmap(errorImage);
			}
		};
	}
}
