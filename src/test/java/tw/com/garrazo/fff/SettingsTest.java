/*
 * Checks SettingActivity's controls against the default shared preferences and then shows their
 * effect elsewhere. The stored photo quality changes the link a feed download passes on,
 * contact-us builds a mail intent, and logout clears the Facebook session and leads to
 * LoginActivity. HomeActivity's buttons and the feed's home button and back key move between
 * screens. Dialog settings are answered through choose, and the feed parts reuse FeedData's server
 * and FeedTest's openFeed and shown.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.fff.FeedTest.feedIntent;
import static tw.com.garrazo.fff.FeedTest.openFeed;
import static tw.com.garrazo.fff.FeedTest.shown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends FeedData {

    static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a setting's dialog and taps one of its choices. */
    static void choose(SettingActivity settings, int button, int choice) {
        settings.findViewById(button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(choice).performClick();
    }

    static String startedScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachSettingIsStoredAndReadBack() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0", label(settings, R.id.version));
        // With no stored value the transition label shows a default of 3 seconds.
        assertEquals("3 seconds", label(settings, R.id.transition_length));

        SeekBar seekBar = settings.findViewById(R.id.setting_seekbar);
        // Progress 18 is stored as 20 seconds; onStopTrackingTouch is called by hand because
        // setProgress does not call that listener method.
        seekBar.setProgress(18);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(20, prefs.getInt(Consts.KEY_SLIDESHOW_SECONDS, 0));
        assertEquals("20 seconds", label(settings, R.id.transition_length));

        // Choice ids are shared between dialogs: the HD-first dialog is answered with
        // autoPlayVideoOnBtn and reads back On.
        choose(settings, R.id.isHdFirstBtn, R.id.autoPlayVideoOnBtn);
        assertTrue(prefs.getBoolean(Consts.IS_HD_FIRST, false));
        assertEquals("On", label(settings, R.id.isHdFirstLabel));

        choose(settings, R.id.autoPlayVideoBtn, R.id.autoPlayVideoOffBtn);
        assertFalse(prefs.getBoolean(Consts.KEY_IS_AUTO_PLAY_VIDEO, true));
        assertEquals("Off", label(settings, R.id.autoPlayVideoLabel));

        choose(settings, R.id.photoQualityBtn, R.id.photoQualityHighBtn);
        assertEquals(2, prefs.getInt(Consts.PHOTO_QUALITY, 0));
        assertEquals("High", label(settings, R.id.photoQualityLabel));
        // A fresh activity shows High and 20 seconds, so the labels are read from the stored
        // preferences rather than held in memory.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("High", label(again, R.id.photoQualityLabel));
        assertEquals("20 seconds", label(again, R.id.transition_length));

        serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Big")));
        // Quality is still 2 from above, so the download button starts a service whose post
        // carries the s2048x2048 link, the same rewrite that FbQueryFormatTest checks.
        openFeed(feedIntent()).findViewById(R.id.downloadBtn).performClick();
        Post post = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getParcelableExtra("post");
        assertEquals("http://photos.example/hphotos/s2048x2048/200_1_n.jpg", post.pictureLink);
    }

    @Test
    public void contactUsSendsAMailWithTheAppAndVersion() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.contactUsBtn).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject joins the app name and the version that the version label shows.
        assertEquals("FFF 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void logOutThenLogInLoadsTheFeedAgain() throws Exception {
        serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Welcome back")));
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0);
        // An old token is stored first so the logout can be seen removing it; the test waits for
        // the settings screen to finish before reading the session.
        session.edit().putString("access_token", "old").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logoutBtn).performClick();
        Screen.waitFor(settings::isFinishing);
        assertNull(session.getString("access_token", null));
        assertEquals(LoginActivity.class.getName(), startedScreen(settings));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login button starts a feed that signs in again and stores a new token.
        login.findViewById(R.id.login_facebook).performClick();
        PreviewActivity feed = openFeed(shadowOf(login).getNextStartedActivity());
        assertEquals("Welcome back", shown(feed, R.id.temp_post_message));
        assertNotNull(session.getString("access_token", null));
    }

    @Test
    public void homeOpensEachScreenAndTheFeedReturnsHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.newsBtn).performClick();
        assertEquals(PreviewActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.collectionBtn).performClick();
        assertEquals(CollectionActivity.class.getName(), startedScreen(home));
        home.findViewById(R.id.settingBtn).performClick();
        assertEquals(SettingActivity.class.getName(), startedScreen(home));

        serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Hi")));
        PreviewActivity feed = openFeed(feedIntent());
        feed.findViewById(R.id.homeBtn).performClick();
        assertEquals(HomeActivity.class.getName(), startedScreen(feed));
        PreviewActivity first = openFeed(feedIntent());
        // Back on a feed opened with INIT starts HomeActivity and finishes the feed instead of
        // only closing it.
        first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), startedScreen(first));
        assertTrue(first.isFinishing());
    }
}
