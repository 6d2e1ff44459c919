/*
 * Drives PreviewActivity end to end against the Graph replacement from FeedData. Each test builds
 * a data set, serves it, opens the feed with the INIT extra, then presses keys, clicks views and
 * reads the current post's texts. openFeed, feedIntent, shown and press are reused by the settings
 * and slideshow tests. Every wait goes through Screen.waitFor, so the main looper runs while the
 * app's loads finish. The tests cover paging both ways, the end-of-feed toasts, reloading after an
 * error, new-post queries, a poster's wall, album browsing and signing in without a saved session.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends FeedData {

    /** Opens the feed as IntroActivity's login does, and waits for its first page. */
    static PreviewActivity openFeed(Intent intent) {
        PreviewActivity feed = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // The loading layout is hidden once the first page is shown; waiting on it keeps later
        // reads from seeing an empty post layout.
        Screen.waitFor(() -> feed.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        return feed;
    }

    static Intent feedIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra(PreviewActivity.INIT, true);
    }

    static String shown(Activity screen, int id) {
        // Looks the id up inside postLayout, the layout holding the current post, rather than in
        // the whole window.
        return ((TextView) screen.findViewById(R.id.postLayout).findViewById(id)).getText().toString();
    }

    @Test
    public void feedLoadsAndMovesNextAndPrev() throws Exception {
        JSONObject data = dataSet();
        add(data, "posts", photo("200_1", "200", 10, "First"));
        add(data, "posts", photo("300_1", "300", 20, "Second"));
        add(data, "posts", photo("200_2", "200", 30, "Third"));
        serve(data);
        PreviewActivity feed = openFeed(feedIntent());
        assertEquals("Alice", shown(feed, R.id.temp_post_name));
        // The counter reads position/total, here the first of the three posts served.
        assertEquals("1/3", shown(feed, R.id.albumCountPort));
        assertEquals("First", shown(feed, R.id.temp_post_message));

        press(feed, KeyEvent.KEYCODE_DPAD_RIGHT);
        // A move is not finished when onKeyDown returns, so the test waits for the counter before
        // reading the name and message.
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("2/3"));
        assertEquals("Bob", shown(feed, R.id.temp_post_name));
        assertEquals("Second", shown(feed, R.id.temp_post_message));

        press(feed, KeyEvent.KEYCODE_DPAD_LEFT);
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("1/3"));
        assertEquals("First", shown(feed, R.id.temp_post_message));
    }

    static void press(Activity screen, int keyCode) {
        // Calls onKeyDown directly with an ACTION_DOWN event for that key, without going through
        // view dispatch.
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static boolean toasted(int text) {
        // Only the latest toast is compared, so an earlier toast with this text is missed once
        // another one follows it.
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderPageIsAppendedTheHistoryJumpsAndTheEndIsReported() throws Exception {
        JSONObject data = dataSet();
        // Fifty-two posts an hour apart; waiting for 1/52 shows that posts past the first page
        // were appended without any key press, and moreFunsLoaded was toasted then.
        for (int i = 0; i < 52; i++)
            add(data, "posts", photo("200_" + i, "200", 60 * (i + 1), "Post " + i));
        serve(data);
        PreviewActivity feed = openFeed(feedIntent());
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("1/52"));
        assertTrue(toasted(R.string.moreFunsLoaded));

        Gallery history = feed.findViewById(R.id.history);
        // Clicking history position 51 jumps straight to the last post, 52/52; a slideshow click
        // there leaves the button in its stopped state.
        history.performItemClick(null, 51, 51);
        assertEquals("52/52", shown(feed, R.id.albumCountPort));
        assertEquals("Post 51", shown(feed, R.id.temp_post_message));
        feed.findViewById(R.id.slideshowBtn).performClick();
        assertTrue(SlideshowTest.stopped(feed));

        // Pressing right past the end toasts loadMoreFuns at once and noMoreFuns when the server
        // has nothing older, and the position stays at 52/52.
        press(feed, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(toasted(R.string.loadMoreFuns));
        Screen.waitFor(() -> toasted(R.string.noMoreFuns));
        assertEquals("52/52", shown(feed, R.id.albumCountPort));
    }

    @Test
    public void shortFeedReportsItsEnd() throws Exception {
        // With a single post the end is reported after the first load alone, without any key
        // press.
        serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Only")));
        PreviewActivity feed = openFeed(feedIntent());
        Screen.waitFor(() -> toasted(R.string.noMoreFuns));
        assertEquals("1/1", shown(feed, R.id.albumCountPort));
    }

    @Test
    public void newPostsSinceTheDataSourceWasMadeLoad() throws Exception {
        // data() returns the served JSON object, so posts added to it later are part of what the
        // server answers; the source is built while only Seen exists.
        JSONObject data = serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Seen"))).data();
        Facebook facebook = new Facebook("app");
        facebook.setAccessToken("token");
        FacebookDataSource source = new FacebookDataSource(RuntimeEnvironment.getApplication(), facebook);
        // Minus one minute dates New a minute in the future, so it is the only post the query
        // returns; Seen is left out.
        add(data, "posts", photo("200_2", "200", -1, "New"));
        source.queryCurrentNewStream();
        // The query answers with a broadcast rather than a return value, so the test waits for the
        // STREAM_QUERY_DONE intent and reads its POSTS extra.
        List<Intent> answers = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Screen.waitFor(() -> !answers.isEmpty());
        assertEquals(FacebookDataSource.STREAM_QUERY_DONE, answers.get(0).getAction());
        List<Post> posts = answers.get(0).getParcelableArrayListExtra(FacebookDataSource.POSTS);
        assertEquals(1, posts.size());
        assertEquals("New", posts.get(0).message);
    }

    @Test
    public void loadErrorShowsReloadWhichLoads() throws Exception {
        JSONObject data = dataSet();
        // Without a posts array the feed load fails; the activity is built here instead of through
        // openFeed, and the test waits for the reload button.
        data.remove("posts");
        serve(data);
        PreviewActivity feed = Robolectric.buildActivity(PreviewActivity.class, feedIntent()).setup().get();
        View reload = feed.findViewById(R.id.reloadBtn);
        Screen.waitFor(() -> reload.getVisibility() == View.VISIBLE);

        // Putting posts back into the same served object is enough for the reload click to load
        // them.
        data.put("posts", new JSONArray().put(photo("200_1", "200", 10, "Back again")));
        reload.performClick();
        Screen.waitFor(() -> feed.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals("Back again", shown(feed, R.id.temp_post_message));
    }

    @Test
    public void postersPictureOpensTheirWall() throws Exception {
        JSONObject data = dataSet();
        add(data, "posts", photo("200_1", "200", 10, "Alice's"));
        add(data, "posts", photo("300_1", "300", 20, "Bob's"));
        add(data, "posts", photo("300_2", "300", 30, "Bob's older"));
        serve(data);
        PreviewActivity feed = openFeed(feedIntent());
        press(feed, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screen.waitFor(() -> shown(feed, R.id.temp_post_name).equals("Bob"));

        // Clicking the poster's picture starts a feed activity whose uid extra is the poster's id,
        // and that wall holds only Bob's two posts.
        feed.findViewById(R.id.postLayout).findViewById(R.id.temp_profile_pic).performClick();
        Intent wallIntent = shadowOf(feed).getNextStartedActivity();
        assertEquals("300", wallIntent.getStringExtra("uid"));
        PreviewActivity wall = openFeed(wallIntent);
        assertEquals("1/2", shown(wall, R.id.albumCountPort));
        assertEquals("Bob's", shown(wall, R.id.temp_post_message));
    }

    @Test
    public void albumButtonOpensTheAlbumsPhotosAndItsEndAsksNoFeed() throws Exception {
        JSONObject data = dataSet();
        // The link's set=a.300.1.200 names album 300, so the photo layout shows the album button;
        // in the album view the album name Tamsui takes the poster's place and photo names are
        // shown as messages.
        JSONObject post = photo("200_1", "200", 10, "Trip")
                .put("link", "http://www.facebook.com/photo.php?fbid=301&set=a.300.1.200&type=1&relevant_count=2");
        add(data, "posts", post);
        add(data, "posts", photo("300_1", "300", 20, "Not in the album"));
        data.put("albums", new JSONObject().put("300", new JSONObject().put("from", "200").put("name", "Tamsui")
                .put("created_time", ago(60)).put("link", "http://www.facebook.com/album.php?aid=300")));
        data.put("photos", new JSONArray()
                .put(new JSONObject().put("id", "301").put("album", "300").put("from", "200").put("name", "River")
                        .put("source", "http://photos.example/river.jpg").put("link", "http://www.facebook.com/photo.php?fbid=301")
                        .put("created_time", ago(70)))
                .put(new JSONObject().put("id", "302").put("album", "300").put("from", "200").put("name", "Boats")
                        .put("source", "http://photos.example/boats.jpg").put("link", "http://www.facebook.com/photo.php?fbid=302")
                        .put("created_time", ago(65))));
        serve(data);
        PreviewActivity feed = openFeed(feedIntent());
        View albumBtn = feed.findViewById(R.id.photoLayout).findViewById(R.id.albumBtn);
        assertEquals(View.VISIBLE, albumBtn.getVisibility());

        albumBtn.performClick();
        PreviewActivity album = openFeed(shadowOf(feed).getNextStartedActivity());
        assertEquals("Tamsui", shown(album, R.id.temp_post_name));
        assertEquals("1/2", shown(album, R.id.albumCountPort));
        assertEquals("River", shown(album, R.id.temp_post_message));

        press(album, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screen.waitFor(() -> shown(album, R.id.albumCountPort).equals("2/2"));
        // A right press on the last album photo must not start a feed load; the sleep and idle
        // give any such load time to land before the counter is checked again.
        press(album, KeyEvent.KEYCODE_DPAD_RIGHT);
        Thread.sleep(500);
        Screen.waitFor(() -> true);
        assertEquals("2/2", shown(album, R.id.albumCountPort));
    }

    @Test
    public void withoutSessionTheFeedSignsInAndSavesTheToken() throws Exception {
        serve(add(dataSet(), "posts", photo("200_1", "200", 10, "Hello")));
        // The facebook-session file starts with no access_token, so a token present after the feed
        // loads shows the feed signed in by itself.
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0);
        assertNull(session.getString("access_token", null));
        PreviewActivity feed = openFeed(feedIntent());
        assertNotNull(session.getString("access_token", null));
        assertEquals("Hello", shown(feed, R.id.temp_post_message));
    }
}
