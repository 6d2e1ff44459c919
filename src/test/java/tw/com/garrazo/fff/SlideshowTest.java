/*
 * Times the slideshow of the feed and of the saved collection. Starting it moves one post forward
 * each KEY_SLIDESHOW_SECONDS interval, and it stops by itself at the last post. stopped treats a
 * slideshow button drawn from icon_slideshow as the stopped state. threePosts serves three posts
 * around a chosen middle one and opens the feed.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.fff.FeedTest.feedIntent;
import static tw.com.garrazo.fff.FeedTest.openFeed;
import static tw.com.garrazo.fff.FeedTest.press;
import static tw.com.garrazo.fff.FeedTest.shown;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest extends FeedData {

    static void slideshowSeconds(int seconds) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Consts.KEY_SLIDESHOW_SECONDS, seconds).commit();
    }

    static boolean stopped(Activity screen) {
        ImageButton slideshowBtn = screen.findViewById(R.id.slideshowBtn);
        return shadowOf(slideshowBtn.getDrawable()).getCreatedFromResId() == R.drawable.icon_slideshow;
    }

    PreviewActivity threePosts(JSONObject second) throws Exception {
        JSONObject data = add(dataSet(), "posts", photo("200_1", "200", 10, "One"));
        add(data, "posts", second);
        serve(add(data, "posts", photo("200_3", "200", 30, "Three")));
        return openFeed(feedIntent());
    }

    @Test
    public void feedSlideshowWaitsTheDefaultThenTheSettingAndStopsAtTheEnd() throws Exception {
        PreviewActivity feed = threePosts(photo("200_2", "200", 20, "Two"));
        long start = System.currentTimeMillis();
        feed.findViewById(R.id.slideshowBtn).performClick();
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("2/3"));
        // With nothing stored the first step takes the default of about 3 seconds; checking for
        // 2800 ms leaves room for timing slack.
        assertTrue(System.currentTimeMillis() - start >= 2800);

        // The setting is changed while the slideshow runs; it must still reach 3/3, stop there,
        // and show the home button again.
        slideshowSeconds(2);
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("3/3"));
        Screen.waitFor(() -> stopped(feed));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.homeBtn).getVisibility());
    }

    @Test
    public void backKeyStopsTheSlideshow() throws Exception {
        slideshowSeconds(2);
        PreviewActivity feed = threePosts(photo("200_2", "200", 20, "Two"));
        feed.findViewById(R.id.slideshowBtn).performClick();
        press(feed, KeyEvent.KEYCODE_BACK);
        // Back stops the slideshow without leaving the feed; sleeping past the 2 second interval
        // and then idling shows that no step was left pending, as the counter stays at 1/3.
        assertTrue(stopped(feed));
        Thread.sleep(2600);
        Screen.waitFor(() -> true);
        assertEquals("1/3", shown(feed, R.id.albumCountPort));
    }

    @Test
    public void videoOnTheWayPlaysAndTheSlideshowGoesOnWhenItEnds() throws Exception {
        slideshowSeconds(2);
        // The player shadow knows the stream URL with the sig appended as signature and a 1000 ms
        // length, so the video can end during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://videos.example/cat.mp4&signature=S"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSONObject video = VideoTest.youTube("300_1", "cat", 20);
        PreviewActivity feed = threePosts(video);
        // The video's streams are added after serving, through the same data object, keyed by the
        // video id and then by 18.
        graph.data().put("videos", new JSONObject().put("cat", new JSONObject()
                .put("18", new JSONObject().put("url", "http://videos.example/cat.mp4").put("sig", "S"))));
        feed.findViewById(R.id.slideshowBtn).performClick();
        Screen.waitFor(() -> feed.findViewById(R.id.player).getVisibility() == View.VISIBLE);
        assertEquals("2/3", shown(feed, R.id.albumCountPort));
        // Idling the looper for 1.5 s takes the player past its 1 s length, after which the
        // slideshow moves on to 3/3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("3/3"));
    }

    @Test
    public void collectionSlideshowAdvancesAndStopsAtTheEnd() throws Exception {
        slideshowSeconds(2);
        // Two items are saved to the collection; a preview opened with isSlideShow true starts at
        // startIndex 0 and advances without any button press.
        CollectionTest.saved("200_1", "200", "Alice", null, 1000);
        CollectionTest.saved("300_1", "300", "Bob", null, 2000);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CollectionPreviewActivity.class)
                .putExtra("startIndex", 0).putExtra("isSlideShow", true);
        CollectionPreviewActivity preview = Robolectric.buildActivity(CollectionPreviewActivity.class, open).setup().get();
        assertEquals("1/2", shown(preview, R.id.albumCountPort));
        Screen.waitFor(() -> shown(preview, R.id.albumCountPort).equals("2/2"));
        Screen.waitFor(() -> stopped(preview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.setAsBtn).getVisibility());
    }
}
