/*
 * Marks a TouchImageView as not loaded before each request, and as loaded once ImageLoader's
 * onLoaded shows the real bitmap.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * ImageLoader for the full-screen pictures: the picture placeholder shows until the picture is
 * loaded, and the view's isLoaded then turns true.
 */
public class ScaledImageLoader extends ImageLoader {

	public ScaledImageLoader(Context context, int size) {
		super(context, size, R.drawable.icon_center_photo);
	}

	public void DisplayImage(String url, Activity activity, TouchImageView imageView) {
		// Cleared first, so a view reused from an earlier picture reports not loaded while the
		// placeholder shows.
		imageView.isLoaded = false;
		DisplayImage(url, imageView);
	}

	@Override
	protected void onLoaded(ImageView imageView, Bitmap bitmap) {
		super.onLoaded(imageView, bitmap);
		((TouchImageView) imageView).isLoaded = true;
	}
}
