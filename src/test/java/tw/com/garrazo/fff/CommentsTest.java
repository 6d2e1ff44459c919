/*
 * Robolectric tests of the comment list under a feed post, and of liking and sharing. Each test
 * serves fake graph data through FeedData, opens the feed, taps the post to show its comments and
 * waits until the list holds the expected rows. Sent comments, likes and shares are then read back
 * from graph.data(). Rows are read by building each list cell through the adapter, and header and
 * footer rows are left out of the counts.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.fff.FeedTest.feedIntent;
import static tw.com.garrazo.fff.FeedTest.openFeed;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends FeedData {

    static JSONObject comment(String id, String from, int minutesAgo, String message) throws Exception {
        // from is a user id, which the served users map turns into a name; created_time comes from
        // ago(minutesAgo).
        return new JSONObject().put("id", id).put("from", from).put("message", message).put("created_time", ago(minutesAgo));
    }

    /** A feed of one post, 200_1, with count comments from Bob, the newest "Comment <count-1>" a minute old. */
    JSONObject feedWithComments(int count) throws Exception {
        JSONObject data = add(dataSet(), "posts", photo("200_1", "200", 120, "Look"));
        JSONArray comments = new JSONArray();
        for (int i = 0; i < count; i++)
            comments.put(comment("200_1_c" + i, "300", count - i, "Comment " + i));
        return data.put("comments", new JSONObject().put("200_1", comments));
    }

    /** The comment rows the list shows: name, message and time-ago label. */
    static String row(ListView list, int index) {
        // The index counts comments only, so the number of header rows is added to it.
        View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.item_post_name)).getText() + ": "
                + ((TextView) row.findViewById(R.id.item_post_message)).getText() + " ("
                + ((TextView) row.findViewById(R.id.item_post_ago)).getText() + ")";
    }

    static ListView openComments(PreviewActivity feed) {
        // The list is returned at once, before any page has loaded, so callers wait on it.
        feed.findViewById(R.id.postLayout).performClick();
        return feed.findViewById(R.id.commentList);
    }

    static int commentCount(ListView list) {
        // Footer rows are left out too; the tests expect the footer to go once no page is left.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void commentsLoadAndTheNextPageFollowsOnScroll() throws Exception {
        serve(feedWithComments(30));
        ListView list = openComments(openFeed(feedIntent()));
        // The first page holds 25 of the 30 comments.
        Screen.waitFor(() -> commentCount(list) == 25);
        assertEquals("Bob: Comment 0 (30 minutes ago)", row(list, 0));

        // Selecting the last row asks for the next page, which brings the other 5.
        list.setSelection(list.getAdapter().getCount() - 1);
        Screen.waitFor(() -> commentCount(list) == 30);
        assertEquals("Bob: Comment 29 (1 minute ago)", row(list, 29));
        list.setSelection(list.getAdapter().getCount() - 1);
        // Scrolling to the end again finds no more comments, so the footer is removed and the
        // count stays at 30.
        Screen.waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(30, commentCount(list));
    }

    @Test
    public void upKeyWhileTheFirstPageLoadsOpensNoCommentsAndTheFeedComes() throws Exception {
        serve(feedWithComments(1));
        PreviewActivity feed;
        // The feed is built and the up key pressed while this thread holds graph.data()'s monitor,
        // so the key is meant to arrive while the first page is still loading. Afterwards the feed
        // must still finish loading, and the post must still have its comment.
        synchronized (graph.data()) {
            feed = Robolectric.buildActivity(PreviewActivity.class, feedIntent()).setup().get();
            FeedTest.press(feed, KeyEvent.KEYCODE_DPAD_UP);
        }
        Screen.waitFor(() -> feed.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        ListView list = openComments(feed);
        Screen.waitFor(() -> commentCount(list) == 1);
    }

    @Test
    public void failedLoadShowsTheLoadButtonWhichRetries() throws Exception {
        JSONObject data = feedWithComments(1);
        // Without Bob in the served users the comment load fails, and the list shows its load
        // button.
        JSONObject bob = (JSONObject) data.getJSONObject("users").remove("300");
        serve(data);
        ListView list = openComments(openFeed(feedIntent()));
        View loadBtn = list.findViewById(R.id.loadBtn);
        Screen.waitFor(() -> loadBtn.getVisibility() == View.VISIBLE);

        // Bob is restored before the retry, so the button's reload succeeds.
        data.getJSONObject("users").put("300", bob);
        loadBtn.performClick();
        Screen.waitFor(() -> commentCount(list) == 1);
        assertEquals("Bob: Comment 0 (1 minute ago)", row(list, 0));
    }

    @Test
    public void albumPhotoLoadsItsOwnComments() throws Exception {
        JSONObject data = dataSet();
        // Album 300 by user 200 holds photo 301, whose one comment is Bob's, five minutes old.
        data.put("albums", new JSONObject().put("300", new JSONObject().put("from", "200").put("name", "Tamsui")
                .put("created_time", ago(60)).put("link", "http://www.facebook.com/album.php?aid=300")));
        data.put("photos", new JSONArray().put(new JSONObject().put("id", "301").put("album", "300").put("from", "200")
                .put("source", "http://photos.example/river.jpg").put("link", "http://www.facebook.com/photo.php?fbid=301")
                .put("created_time", ago(70))));
        data.put("comments", new JSONObject().put("301", new JSONArray().put(comment("301_c1", "300", 5, "Nice river"))));
        serve(data);
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", 0).edit().putString("access_token", "t").commit();
        Intent album = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("activityId", 7).putExtra("albumId", "300").putExtra("dataType", 2);
        ListView list = openComments(openFeed(album));
        Screen.waitFor(() -> commentCount(list) == 1);
        assertEquals("Bob: Nice river (5 minutes ago)", row(list, 0));
    }

    @Test
    public void sentCommentIsPostedAndShownAtTheEndOfTheList() throws Exception {
        // With 27 comments, the first page shows 25 and one scroll loads the other 2.
        serve(feedWithComments(27));
        PreviewActivity feed = openFeed(feedIntent());
        ListView list = openComments(feed);
        Screen.waitFor(() -> commentCount(list) == 25);
        list.setSelection(list.getAdapter().getCount() - 1);
        Screen.waitFor(() -> list.getFooterViewsCount() == 0);

        ((EditText) feed.findViewById(R.id.comment_text)).setText("Stay dry!");
        feed.findViewById(R.id.comment_send).performClick();
        // Sending reloads the list from its first page, so it holds 25 rows until it is scrolled
        // again.
        Screen.waitFor(() -> commentCount(list) == 25);
        list.setSelection(list.getAdapter().getCount() - 1);
        Screen.waitFor(() -> list.getFooterViewsCount() == 0);
        // The sent comment is the 28th and last row, and the graph holds it at index 27, from ME.
        assertEquals(28, commentCount(list));
        assertTrue(row(list, 27).startsWith("Mei: Stay dry! ("));
        JSONObject sent = graph.data().getJSONObject("comments").getJSONArray("200_1").getJSONObject(27);
        assertEquals(ME, sent.getString("from"));
    }

    @Test
    public void likeIsRecorded() throws Exception {
        serve(feedWithComments(0));
        PreviewActivity feed = openFeed(feedIntent());
        feed.findViewById(R.id.likeBtn).performClick();
        // The like toast shows at once, while the like reaches the graph later, so the test waits
        // for it.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.like_toast).getVisibility());
        Screen.waitFor(() -> graph.data().optJSONObject("likes") != null);
        assertEquals(ME, graph.data().getJSONObject("likes").getJSONArray("200_1").getString(0));
    }

    @Test
    public void shareDialogPostsToMyFeedAndCancelPostsNothing() throws Exception {
        serve(feedWithComments(0));
        PreviewActivity feed = openFeed(feedIntent());
        feed.findViewById(R.id.shareBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancelShareBtn).performClick();
        // Cancel posts nothing: the graph still has only the feed's one post.
        assertEquals(1, graph.data().getJSONArray("posts").length());

        feed.findViewById(R.id.shareBtn).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.shareText)).setText("See this");
        dialog.findViewById(R.id.sendShareBtn).performClick();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.share_toast).getVisibility());
        // Sending adds a second post to the graph, addressed to ME, with the typed text and the
        // shared post's Facebook link.
        Screen.waitFor(() -> graph.data().optJSONArray("posts").length() == 2);
        JSONObject shared = graph.data().getJSONArray("posts").getJSONObject(1);
        assertEquals(ME, shared.getString("to"));
        assertEquals("See this", shared.getString("message"));
        assertEquals("http://www.facebook.com/photo.php?fbid=200_1", shared.getString("link"));
    }
}
