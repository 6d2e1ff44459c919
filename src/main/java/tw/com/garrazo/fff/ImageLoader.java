package tw.com.garrazo.fff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads http:// and file:// pictures off the main thread, scaled down to about size pixels, into
 * image views. The view shows the stub picture at once. Loaded pictures stay in a memory cache and
 * downloaded files in a file cache until clearCache.
 */
public class ImageLoader {
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are gone be collected. The value is the latest url asked for each
	 * view, and it decides whether a finished load may still be shown.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;
	private final int size;
	private final int stubId;

	public ImageLoader(Context context, int size) {
		this(context, size, R.drawable.default_portrait);
	}

	public ImageLoader(Context context, int size, int stubId) {
		this.size = size;
		this.stubId = stubId;
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// A null url is stored as the text "null", which a real url does not equal, so any load
		// still running for this view is not shown.
		imageViews.put(imageView, String.valueOf(url));
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			onLoaded(imageView, bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		if (url == null)
			return;
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				// A failed load caches nothing and leaves the stub showing, so the next
				// DisplayImage for that url tries again.
				if (loaded == null)
					return;
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					public void run() {
						// If the view was given another url meanwhile, this bitmap stays cached
						// but is not shown.
						if (url.equals(imageViews.get(imageView)))
							onLoaded(imageView, loaded);
					}
				});
			}
		});
	}

	/** Shows a loaded picture; runs on the main thread. */
	protected void onLoaded(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	private Bitmap load(String url) {
		try {
			File file;
			if (url.startsWith("file://")) {
				file = new File(new URL(url).getPath());
			} else {
				// A file already present under this name is decoded without a new request.
				file = new File(cacheDir, String.valueOf(url.hashCode()));
				if (!file.exists()) {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
						Utility.CopyStream(is, os);
					} catch (IOException e) {
						// A picture that broke off is not kept in the cache.
						file.delete();
						throw e;
					}
				}
			}
			return decode(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Decodes the file with the largest power-of-two sample that keeps both sides at size or more. */
	private Bitmap decode(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		// Example with size 200 and a 1000x800 file: the halved sides 500x400 and 250x200 both
		// stay at or above 200, so scale becomes 4. The next halving, 125x100, falls below, so the
		// picture decodes at 250x200.
		while (bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the folder can't be listed; then only the memory cache is
		// cleared.
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
