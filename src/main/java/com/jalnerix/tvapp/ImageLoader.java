/*
 * Shows remote images in ImageViews. DisplayImage serves a bitmap from the static memory cache at
 * once; otherwise it shows a loading image and hands the url to a three-thread pool. The worker
 * decodes a file in the app cache directory, downloading it first if absent, keeps the bitmap in
 * memory and posts it to the main thread, where it is set only if the view still wants that url.
 */
package com.jalnerix.tvapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Loads images in the background into ImageViews, with a memory and a file cache
 */
public class ImageLoader {

	/**
	 * Shared by all loaders and never trimmed in this class, so each distinct url's bitmap stays
	 * in memory for the life of the process.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
	// The url each view wants now; a recycled row drops the image of its earlier url.
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the early return, so a pending download for this view's older url is
		// dropped when it arrives.
		imageViews.put(imageView, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(R.drawable.loading);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name comes from the url's hash, so the same url maps to the same file across
		// runs.
		File f = new File(cacheDir, "img" + url.hashCode());
		if (!f.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(20 * 1000);
				InputStream is = conn.getInputStream();
				FileOutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				// A partial file is removed, so a later call downloads again instead of decoding a
				// broken file.
				f.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(f.getPath());
	}
}
