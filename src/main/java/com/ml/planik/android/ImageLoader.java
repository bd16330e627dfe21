package com.ml.planik.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads bitmaps off the main thread into ImageViews of a list, and keeps them in a memory cache
 * by key. A recycled row gets only the bitmap of the item it shows last.
 */
public class ImageLoader<K> {

	/**
	 * Makes the bitmap of one key; runs off the main thread.
	 */
	public interface LoadCallback<K> {
		Bitmap load(K key);

		/** Called on the main thread when load threw. */
		void onError(Exception e);
	}

	private final LruCache<K, Bitmap> cache;

	/**
	 * A cache of its own, one sixteenth of the heap.
	 */
	public ImageLoader() {
		this(new LruCache<K, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
			@Override
			protected int sizeOf(K key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		});
	}

	/**
	 * Shares a cache that others may clear entries of.
	 */
	public ImageLoader(LruCache<K, Bitmap> cache) {
		this.cache = cache;
	}

	/**
	 * Shows the bitmap of key in view: at once when cached, else once loaded. The id tells the
	 * view's item, so a load finishing after the view was reused is not shown.
	 */
	public void load(long id, K key, ImageView view, LoadCallback<K> callback) {
		view.setTag(id);
		Bitmap bitmap = cache.get(key);
		view.setImageBitmap(bitmap);
		if (bitmap == null) {
			new LoadTask<>(id, key, view, callback, cache).execute();
		}
	}

	public void clear() {
		cache.evictAll();
	}

	private static class LoadTask<K> extends AsyncTask<Void, Void, Bitmap> {
		private final long id;
		private final K key;
		private final ImageView view;
		private final LoadCallback<K> callback;
		private final LruCache<K, Bitmap> cache;
		private Exception error;

		LoadTask(long id, K key, ImageView view, LoadCallback<K> callback, LruCache<K, Bitmap> cache) {
			this.id = id;
			this.key = key;
			this.view = view;
			this.callback = callback;
			this.cache = cache;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				return callback.load(key);
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (error != null) {
				callback.onError(error);
			}
			if (bitmap != null) {
				cache.put(key, bitmap);
				if (Long.valueOf(id).equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	}
}
