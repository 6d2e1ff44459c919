/*
 * Robolectric tests of saving posts into the collection and of the collection screens. The
 * download tests serve a fake feed through FeedData's serve, tap the feed's download button and
 * run the DownloadService that the tap starts. They then check the saved files under fff/funs and
 * fff/profiles, the database rows and the toast. The grid and preview tests seed posts with saved,
 * then drive taps and confirm dialogs and check what was removed. As the asserts show, a poster's
 * picture is kept only while some saved post still uses it.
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
import static tw.com.garrazo.fff.FeedTest.toasted;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends FeedData {
    /** A 1x1 PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /**
     * Post pictures go under funs and poster pictures under profiles, in the fff folder of
     * external storage; for example, file("funs", "200_1") is fff/funs/200_1.
     */
    static File file(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory(), "fff/" + folder + "/" + name);
    }

    /**
     * Reads every row through CollectionDbAdapter and counts them, closing the cursor and the
     * adapter before returning.
     */
    static int savedRows() {
        CollectionDbAdapter db = new CollectionDbAdapter(RuntimeEnvironment.getApplication());
        Cursor c = db.getAllStories();
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    /** Taps the feed's download button and runs the service the app starts, as the host would. */
    static void download(PreviewActivity feed) {
        feed.findViewById(R.id.downloadBtn).performClick();
        // Robolectric only records a started service, so the recorded Intent is taken here and
        // checked to name DownloadService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The service is created and given the same Intent, as the system would do. Callers then
        // wait for the toast instead of assuming the work is done.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    /**
     * Adds post 200_1 by user 200 and serves its picture as PNG. With posterPicture, the poster
     * also gets a served picture; without it, no picture url is set or served for the poster.
     */
    JSONObject feedWithPictures(boolean posterPicture) throws Exception {
        JSONObject data = add(dataSet(), "posts", photo("200_1", "200", 10, "Keep me"));
        JSONObject pictures = new JSONObject().put("http://photos.example/hphotos/200_1_s.jpg", PNG);
        if (posterPicture) {
            data.getJSONObject("users").getJSONObject("200").put("picture", "http://photos.example/alice.png");
            pictures.put("http://photos.example/alice.png", PNG);
        }
        return data.put("pictures", pictures);
    }

    @Test
    public void downloadSavesBothPicturesAndRecordsThePostOnce() throws Exception {
        serve(feedWithPictures(true));
        PreviewActivity feed = openFeed(feedIntent());
        download(feed);
        Screen.waitFor(() -> toasted(R.string.downloadSuccessfully));
        assertTrue(file("funs", "200_1").length() > 0);
        assertTrue(file("profiles", "200").length() > 0);
        assertEquals(1, savedRows());

        // A second download of the same post must still report success but add no second row.
        download(feed);
        Screen.waitFor(() -> savedRows() == 1 && toasted(R.string.downloadSuccessfully));
    }

    @Test
    public void downloadFailsWhenThePostersPictureIsMissing() throws Exception {
        serve(feedWithPictures(false));
        PreviewActivity feed = openFeed(feedIntent());
        download(feed);
        Screen.waitFor(() -> toasted(R.string.downloadFail));
        // The pause and an extra waitFor pass give the service time for any remaining work, so the
        // checks below see its final state.
        Thread.sleep(300);
        Screen.waitFor(() -> true);
        assertTrue(toasted(R.string.downloadFail));
        assertEquals(0, savedRows());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed download must leave no notification tagged 200_1 with id 66666.
        assertNull(shadowOf(notifications).getNotification("200_1", 66666));
    }

    /** Points the app's http traffic at a server whose every answer breaks off after 100 bytes. */
    static ServerSocket breakingOff() throws Exception {
        // Port 0 picks a free port, and only loopback is bound.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads the request headers up to the blank line that ends them, so the answer
                    // is not sent before the whole request has arrived.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) ;
                    // The chunked header announces a chunk of 0x400, that is 1024 bytes, but only
                    // 100 are written before try-with-resources closes the socket, so the client's
                    // read fails mid-body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                    socket.getOutputStream().write(new byte[100]);
                } catch (IOException e) {
                    // accept throws once the test closes the server, which ends this thread.
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test
    public void downloadThatBreaksOffKeepsNoPartOfAPictureAndSaysItFailed() throws Exception {
        serve(feedWithPictures(true));
        PreviewActivity feed = openFeed(feedIntent());
        // Waiting for noMoreFuns lets the feed's own requests finish before http traffic goes to
        // the breaking server.
        Screen.waitFor(() -> toasted(R.string.noMoreFuns));
        try (ServerSocket server = breakingOff()) {
            download(feed);
            Screen.waitFor(() -> toasted(R.string.downloadFail));
            // No partial post picture may remain after the failure.
            assertFalse(file("funs", "200_1").exists());

            // An empty post picture is put in place so that the second run is checked on the
            // poster's picture; resetting the toasts makes the next wait need a new failure toast.
            file("funs", "200_1").createNewFile();
            ShadowToast.reset();
            download(feed);
            Screen.waitFor(() -> toasted(R.string.downloadFail));
            assertFalse(file("profiles", "200").exists());
            // Neither run may record the post.
            assertEquals(0, savedRows());
        }
    }

    /** Saves a post as DownloadService does, with its picture and its poster's picture. */
    static void saved(String postId, String fromId, String fromName, String videoId, long timeSaved) throws Exception {
        // Both files get the same PNG bytes, decoded from base64.
        for (File f : new File[] {file("funs", postId), file("profiles", fromId)}) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(Base64.getDecoder().decode(PNG));
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(DbConstants.POST_ID, postId);
        cv.put(DbConstants.FROM_ID, fromId);
        cv.put(DbConstants.TITLE, fromName);
        cv.put(DbConstants.MESSAGE, "Saved " + postId);
        cv.put(DbConstants.CREATED_TIME, ago(60));
        // A video id gives a YouTube watch link, and the grid then shows the video mark; otherwise
        // the link is a Facebook photo link.
        cv.put(DbConstants.LINK, videoId == null ? "http://www.facebook.com/photo.php?fbid=" + postId : "http://www.youtube.com/watch?v=" + videoId);
        cv.put(DbConstants.VIDEOID, videoId);
        // A larger timeSaved comes earlier in both the grid and the preview.
        cv.put(DbConstants.TIME_SAVED, timeSaved);
        CollectionDbAdapter db = new CollectionDbAdapter(RuntimeEnvironment.getApplication());
        db.insertStory(cv);
        db.close();
    }

    /**
     * Taps the positive button of the latest AlertDialog, then gives one waitFor pass before the
     * caller checks the result.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> true);
    }

    /**
     * getView with no view to reuse builds a fresh cell, so the cell reflects the adapter's
     * current state. Returns "true" or "false": the checkbox's checked state, or else whether the
     * view is VISIBLE.
     */
    static String cell(GridView grid, int position, int id) {
        View cell = grid.getAdapter().getView(position, null, grid);
        View view = cell.findViewById(id);
        return view instanceof CheckBox ? String.valueOf(((CheckBox) view).isChecked()) : String.valueOf(view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void gridListsNewestFirstSelectsAllOrNoneAndDeletesWithFiles() throws Exception {
        // Saved at 1000, 2000 and 3000, so the grid order is 200_2, 300_1, 200_1; only 300_1 has a
        // video.
        saved("200_1", "200", "Alice", null, 1000);
        saved("300_1", "300", "Bob", "catpiano", 2000);
        saved("200_2", "200", "Alice", null, 3000);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        GridView grid = collection.findViewById(R.id.collectionGrid);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("false", cell(grid, 0, R.id.videoImg));
        assertEquals("true", cell(grid, 1, R.id.videoImg));

        collection.findViewById(R.id.manageBtn).performClick();
        assertEquals(View.VISIBLE, collection.findViewById(R.id.deleteTitle).getVisibility());
        // Select all toggles: the first tap checks every cell and the second clears them all.
        collection.findViewById(R.id.selectAllBtn).performClick();
        assertEquals("true", cell(grid, 2, R.id.delete_checkbox));
        collection.findViewById(R.id.selectAllBtn).performClick();
        assertEquals("false", cell(grid, 2, R.id.delete_checkbox));
        collection.findViewById(R.id.cancelBtn).performClick();
        assertEquals(View.GONE, collection.findViewById(R.id.deleteTitle).getVisibility());

        // A long click on position 1, post 300_1, marks it for deletion without the manage button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        assertEquals("true", cell(grid, 1, R.id.delete_checkbox));
        collection.findViewById(R.id.deleteBtn).performClick();
        confirm();
        assertEquals(2, grid.getAdapter().getCount());
        // Deleting Bob's only post removes its picture and Bob's profile picture; Alice's profile
        // picture stays for her two posts.
        assertFalse(file("funs", "300_1").exists());
        assertFalse(file("profiles", "300").exists());
        assertTrue(file("profiles", "200").exists());
    }

    @Test
    public void tapOpensThePreviewAtThatPostAndSlideshowInSlideshowMode() throws Exception {
        // The grid order is 300_1 then 200_1, so position 1 is Alice's post, shown as 2 of 2.
        saved("200_1", "200", "Alice", null, 1000);
        saved("300_1", "300", "Bob", null, 2000);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        GridView grid = collection.findViewById(R.id.collectionGrid);
        grid.performItemClick(null, 1, 1);
        Intent open = shadowOf(collection).getNextStartedActivity();
        CollectionPreviewActivity preview = Robolectric.buildActivity(CollectionPreviewActivity.class, open).setup().get();
        assertEquals("2/2", shown(preview, R.id.albumCountPort));
        assertEquals("Alice", shown(preview, R.id.temp_post_name));
        assertEquals("Saved 200_1", shown(preview, R.id.temp_post_message));

        collection.findViewById(R.id.slideshowBtn).performClick();
        open = shadowOf(collection).getNextStartedActivity();
        // The slideshow opens with isSlideShow set and startIndex 0.
        assertTrue(open.getBooleanExtra("isSlideShow", false));
        assertEquals(0, open.getIntExtra("startIndex", -1));
    }

    /**
     * Opens the collection preview directly at startIndex of the newest-first list.
     */
    static CollectionPreviewActivity preview(int startIndex) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CollectionPreviewActivity.class).putExtra("startIndex", startIndex);
        return Robolectric.buildActivity(CollectionPreviewActivity.class, open).setup().get();
    }

    @Test
    public void previewDeletesTheCurrentPostAndAPictureNoPostUses() throws Exception {
        saved("200_1", "200", "Alice", null, 1000);
        saved("300_1", "300", "Bob", null, 2000);
        saved("200_2", "200", "Alice", null, 3000);
        // Index 0 is the newest post, 200_2. Deleting it leaves 300_1 and 200_1, with Bob's post
        // shown first as 1 of 2.
        CollectionPreviewActivity preview = preview(0);
        preview.findViewById(R.id.deleteBtn).performClick();
        confirm();
        assertEquals("1/2", shown(preview, R.id.albumCountPort));
        assertEquals("Bob", shown(preview, R.id.temp_post_name));
        assertFalse(file("funs", "200_2").exists());
        // Alice's profile picture stays because 200_1 still uses it.
        assertTrue(file("profiles", "200").exists());

        preview.findViewById(R.id.deleteBtn).performClick();
        confirm();
        // Bob had only one post, so his profile picture goes with it.
        assertFalse(file("profiles", "300").exists());
        assertEquals("Alice", shown(preview, R.id.temp_post_name));

        preview.findViewById(R.id.deleteBtn).performClick();
        confirm();
        // Deleting the last post empties the table, removes Alice's profile picture and finishes
        // the preview.
        assertEquals(0, savedRows());
        assertFalse(file("profiles", "200").exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewSetsTheWallpaperAndOpensThePostersWall() throws Exception {
        saved("200_1", "200", "Alice", null, 1000);
        CollectionPreviewActivity preview = preview(0);
        preview.findViewById(R.id.setAsBtn).performClick();
        confirm();
        Context context = RuntimeEnvironment.getApplication();
        // Confirming Set as makes the shown picture the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // Tapping the poster's picture opens that user's feed, with the user id in the uid extra.
        preview.findViewById(R.id.postLayout).findViewById(R.id.temp_profile_pic).performClick();
        Intent wall = shadowOf(preview).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("200", wall.getStringExtra("uid"));
    }
}
