/*
 * Shows the login screen. Its Facebook button opens PreviewActivity with the INIT extra set and
 * finishes this screen, so Back from the feed does not return here.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shown after log out: the Facebook button opens the feed, which signs in again.
 */
public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PreviewActivity.class);
				intent.putExtra(PreviewActivity.INIT, true);
				startActivity(intent);
				finish();
			}
		});
	}
}
