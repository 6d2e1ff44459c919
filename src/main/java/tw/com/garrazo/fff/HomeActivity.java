/*
 * Wires the three home buttons so that a tap on each starts its screen; nothing else runs here.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Dashboard: opens the news feed, the collection and the settings.
 */
public class HomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		open(R.id.newsBtn, PreviewActivity.class);
		open(R.id.collectionBtn, CollectionActivity.class);
		open(R.id.settingBtn, SettingActivity.class);
	}

	/**
	 * Sets a click listener on the view with the given id, which starts screen from this activity.
	 * The layout must contain that id, or findViewById returns null.
	 */
	private void open(int buttonId, final Class<? extends Activity> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, screen));
			}
		});
	}
}
