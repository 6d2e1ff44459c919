/*
 * Shows a three-page introduction on first launch and then hands over to PreviewActivity. The
 * KEY_IS_FIRST preference decides which path runs. While it is true, the pages are set up: Next
 * steps through them and Login appears on the last page. Once it is false, the activity starts
 * PreviewActivity with init set and finishes at once. Tapping Login stores false so later launches
 * skip the pages. On both paths an analytics session is opened for this screen and closed in
 * onDestroy.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class IntroActivity extends Activity {

    private TextView title, info;
    private ImageView introImg, pageImg;
    private Button login, next;
    /**
     * The page currently shown, from 1 to 3. Next only acts on pages 1 and 2, and it is hidden
     * when page 3 is reached.
     */
    private int page = 1;
    private GoogleAnalyticsTracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.intro);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getBoolean(Consts.KEY_IS_FIRST, Consts.KEY_IS_FIRST_DEFAULT)) {
            title = (TextView) findViewById(R.id.introTitle);
            info = (TextView) findViewById(R.id.introInfo);
            introImg = (ImageView) findViewById(R.id.introImg);
            pageImg = (ImageView) findViewById(R.id.page);
            next = (Button) findViewById(R.id.next);

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (page == 1) {
                        introImg.setImageResource(R.drawable.intro_2);
                        pageImg.setImageResource(R.drawable.page_2);
                        title.setText(R.string.collection);
                        info.setText(R.string.collectionDesc);
                        page++;
                    } else if (page == 2) {
                        introImg.setImageResource(R.drawable.intro_3);
                        pageImg.setImageResource(R.drawable.page_3);
                        title.setText(R.string.share);
                        info.setText(R.string.shareDesc);
                        next.setVisibility(View.INVISIBLE);
                        login.setVisibility(View.VISIBLE);
                        page++;
                    }
                }
            });
            
            // Assigned after Next's listener is set but before any tap can reach it, so the
            // listener's use of login on page 2 finds it set.
            login = (Button) findViewById(R.id.login);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(Consts.KEY_IS_FIRST, false);
                    // commit writes synchronously, so the flag is stored before this activity
                    // finishes.
                    editor.commit();
                    Intent intent = new Intent(IntroActivity.this, PreviewActivity.class);
                    intent.putExtra("init", true);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            Intent intent = new Intent(IntroActivity.this, PreviewActivity.class);
            intent.putExtra("init", true);
            startActivity(intent);
            finish();
        }
        
        //GoogleAnalytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(Consts.GOOGLE_ANALYTICS_UA, this);
        tracker.trackPageView(getClass().getName());
    }
    
    @Override
    protected void onDestroy() {
            super.onDestroy();
            tracker.dispatch();
            tracker.stopSession();
    }
}
