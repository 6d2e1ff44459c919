package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends FeedData {

    /** Opens the feed as IntroActivity's login does, and waits for its first page. */
    static PreviewActivity openFeed(Intent intent) {
        PreviewActivity feed = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        Screen.waitFor(() -> feed.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        return feed;
    }

    static Intent feedIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra(PreviewActivity.INIT, true);
    }

    static String shown(PreviewActivity feed, int id) {
        return ((TextView) feed.findViewById(R.id.postLayout).findViewById(id)).getText().toString();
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
        assertEquals("1/3", shown(feed, R.id.albumCountPort));
        assertEquals("First", shown(feed, R.id.temp_post_message));

        feed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("2/3"));
        assertEquals("Bob", shown(feed, R.id.temp_post_name));
        assertEquals("Second", shown(feed, R.id.temp_post_message));

        feed.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("1/3"));
        assertEquals("First", shown(feed, R.id.temp_post_message));
    }
}
