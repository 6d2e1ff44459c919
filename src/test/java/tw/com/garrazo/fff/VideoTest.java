/*
 * Plays feed and saved-collection videos through PreviewActivity and CollectionPreviewActivity,
 * with Robolectric's ShadowMediaPlayer as the player. playerHost registers the three playable URLs
 * and records each player the app creates, so a test reads the newest one from the end of players.
 * Each test serves a feed built by videoFeed, opens a screen and taps the play button through
 * play. It then checks which URL was loaded, the playback controls, or that a video with no
 * streams shows failToPlayVideo, restores the picture and starts no new player.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.fff.FeedTest.feedIntent;
import static tw.com.garrazo.fff.FeedTest.openFeed;
import static tw.com.garrazo.fff.FeedTest.press;
import static tw.com.garrazo.fff.FeedTest.shown;
import static tw.com.garrazo.fff.SettingsTest.label;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends FeedData {
    /**
     * The cat video's two stream URLs as the watch page lists them; the app plays them with
     * "&signature=" and the stream's sig appended, which is why playerHost registers the suffixed
     * forms.
     */
    static final String SD = "http://videos.example/cat-360.mp4", HD = "http://videos.example/cat-720.mp4";
    static final String FB = "http://video.fbcdn.example/dog.mp4";
    /**
     * Shadows of every MediaPlayer the app creates, in order of creation; the create listener in
     * playerHost fills it.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void playerHost() {
        // Each registered URL gets a 65000 ms duration, hence the 01:05 label, and no preparation
        // delay; any other URL, such as broken.mp4, has no media info.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String url : new String[] {SD + "&signature=S18", HD + "&signature=S22", FB})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /**
     * videoId picks both the thumbnail and the entry under "videos" that the watch page is built
     * from; "gone" has no entry, so its watch page offers no stream.
     */
    static JSONObject youTube(String id, String videoId, int minutesAgo) throws Exception {
        return new JSONObject().put("id", id).put("from", "300").put("type", "video").put("name", "Cat piano")
                .put("picture", "http://i.ytimg.example/" + videoId + ".jpg").put("created_time", ago(minutesAgo))
                .put("link", "http://www.youtube.com/watch?v=" + videoId).put("source", "http://www.youtube.com/v/" + videoId);
    }

    static JSONObject facebookVideo() throws Exception {
        return new JSONObject().put("id", "300_2").put("from", "300").put("type", "video").put("name", "Dog")
                .put("picture", "http://photos.example/dog.jpg").put("created_time", ago(10))
                .put("link", "http://www.facebook.com/video.php?v=9").put("source", FB);
    }

    /** A feed whose first post is the given video, with the cat's two streams on the watch page. */
    JSONObject videoFeed(JSONObject video) throws Exception {
        // Only "cat" gets streams: itag 18 at standard and itag 22 at high definition.
        JSONObject data = add(dataSet(), "posts", video);
        return data.put("videos", new JSONObject().put("cat", new JSONObject()
                .put("18", new JSONObject().put("url", SD).put("sig", "S18"))
                .put("22", new JSONObject().put("url", HD).put("sig", "S22"))));
    }

    /**
     * Fails unless the picture's play button is showing, then taps it and returns the player view
     * that the tests wait to see become visible.
     */
    static View play(Activity screen) {
        View playbtn = screen.findViewById(R.id.photoLayout).findViewById(R.id.playbtn);
        assertEquals(View.VISIBLE, playbtn.getVisibility());
        playbtn.performClick();
        return screen.findViewById(R.id.player);
    }

    @Test
    public void youTubeStreamIsChosenByItagAndPlayed() throws Exception {
        serve(videoFeed(youTube("300_1", "cat", 10)));
        PreviewActivity feed = openFeed(feedIntent());
        View player = play(feed);
        Screen.waitFor(() -> player.getVisibility() == View.VISIBLE);
        // Without the HD-first setting the itag 18 stream is chosen.
        assertEquals(DataSource.toDataSource(SD + "&signature=S18"), players.get(players.size() - 1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals("01:05", label(feed, R.id.curPlaybackDuration));

        ImageButton playBtn = feed.findViewById(R.id.playBtn);
        playBtn.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(players.size() - 1).getState());
        assertEquals(R.drawable.btn_play, shadowOf(playBtn.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = feed.findViewById(R.id.playbackProgress);
        // setProgress does not count as a touch, so the end of a drag is sent to the listener by
        // hand to make the app seek to 30 s.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        playBtn.performClick();
        Screen.waitFor(() -> label(feed, R.id.curPlaybackTime).equals("00:30"));

        // commit writes at once, so the screen opened next reads HD first and picks itag 22.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Consts.IS_HD_FIRST, true).commit();
        PreviewActivity hdFeed = openFeed(feedIntent());
        View hdPlayer = play(hdFeed);
        Screen.waitFor(() -> hdPlayer.getVisibility() == View.VISIBLE);
        assertEquals(DataSource.toDataSource(HD + "&signature=S22"), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void facebookVideoPlaysItsSource() throws Exception {
        serve(videoFeed(facebookVideo()));
        View player = play(openFeed(feedIntent()));
        Screen.waitFor(() -> player.getVisibility() == View.VISIBLE);
        assertEquals(DataSource.toDataSource(FB), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void hdFirstVideoWithoutStreamsSaysItFailedInsteadOfReplayingTheLastOne() throws Exception {
        JSONObject data = videoFeed(facebookVideo());
        // The YouTube post is the older one, so it comes second after the Facebook video.
        serve(add(data, "posts", youTube("300_1", "gone", 20)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Consts.IS_HD_FIRST, true).commit();
        PreviewActivity feed = openFeed(feedIntent());
        View player = play(feed);
        Screen.waitFor(() -> player.getVisibility() == View.VISIBLE);
        ShadowMediaPlayer last = players.get(players.size() - 1);

        press(feed, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Moving right shows the second post, counted as 2/2.
        Screen.waitFor(() -> shown(feed, R.id.albumCountPort).equals("2/2"));
        play(feed);
        Screen.waitFor(() -> ShadowToast.showedToast(feed.getString(R.string.failToPlayVideo)));
        // The failing video created no player and did not restart the one left from the first
        // video.
        assertEquals(last, players.get(players.size() - 1));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }

    @Test
    public void savedHdFirstVideoWithoutStreamsSaysItFailedInsteadOfReplayingTheLastOne() throws Exception {
        serve(videoFeed(youTube("300_1", "cat", 10)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Consts.IS_HD_FIRST, true).commit();
        CollectionTest.saved("300_1", "300", "Bob", "cat", 2000);
        CollectionTest.saved("300_2", "300", "Bob", "gone", 1000);
        CollectionPreviewActivity preview = CollectionTest.preview(0);
        View player = play(preview);
        Screen.waitFor(() -> player.getVisibility() == View.VISIBLE);
        ShadowMediaPlayer last = players.get(players.size() - 1);

        press(preview, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screen.waitFor(() -> shown(preview, R.id.albumCountPort).equals("2/2"));
        play(preview);
        Screen.waitFor(() -> ShadowToast.showedToast(preview.getString(R.string.failToPlayVideo)));
        // The first saved video's player still holds its HD stream, so nothing replaced it.
        assertEquals(DataSource.toDataSource(HD + "&signature=S22"), last.getDataSource());
    }

    @Test
    public void videoWithoutStreamsSaysItFailedAndShowsThePictureAgain() throws Exception {
        serve(videoFeed(youTube("300_1", "gone", 10)));
        PreviewActivity feed = openFeed(feedIntent());
        play(feed);
        Screen.waitFor(() -> ShadowToast.showedToast(feed.getString(R.string.failToPlayVideo)));
        // After the failure the picture and the play button come back, so the video can be tried
        // again.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.photoLayout).findViewById(R.id.picture).getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.photoLayout).findViewById(R.id.playbtn).getVisibility());
    }

    @Test
    public void savedVideoThatCannotBePlayedSaysSoAndBackLeaves() throws Exception {
        // This data set has a stream for "broken", but its URL has no media info in playerHost, so
        // playing it fails.
        serve(dataSet().put("videos", new JSONObject().put("broken", new JSONObject()
                .put("18", new JSONObject().put("url", "http://videos.example/broken.mp4").put("sig", "S")))));
        CollectionTest.saved("300_1", "300", "Bob", "broken", 1000);
        CollectionPreviewActivity preview = CollectionTest.preview(0);
        play(preview);
        Screen.waitFor(() -> ShadowToast.showedToast(preview.getString(R.string.failToPlayVideo)));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.photoLayout).findViewById(R.id.picture).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.photoLayout).findViewById(R.id.loading).getVisibility());
        // A full key press, down then up, must finish the preview.
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(preview.isFinishing());
    }
}
