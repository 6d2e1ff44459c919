/*
 * Sets up the shared fixture for the feed, settings and slideshow tests. The static builders
 * compose a JSON data set of three users and an empty posts array that tests fill with add, and
 * serve is then called once per test. JUnit's hooks wipe the fff folder in external storage before
 * each test and stop the server afterwards, including when the test fails.
 */
package tw.com.garrazo.fff;

import android.os.Environment;

import graphserver.GraphServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Base of the tests that need the Graph replacement: builds data sets and serves one. */
abstract class FeedData {
    static final String ME = "100";
    /**
     * Set by serve and read by stopGraph; it stays null in tests that never serve, which is why
     * the hook checks it.
     */
    GraphServer graph;

    /** Serves the data set to the app for this test. */
    GraphServer serve(JSONObject data) throws Exception {
        graph = GraphServer.start(data);
        return graph;
    }

    /** External storage outlives a test here: each test starts without saved pictures. */
    @Before
    public void clearSavedPictures() {
        delete(new File(Environment.getExternalStorageDirectory(), "fff"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing folder, so the recursion ends there
        // and delete is still attempted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    @After
    public void stopGraph() {
        if (graph != null) graph.stop();
    }

    /** Me (100, Mei), Alice (200) and Bob (300), and no posts yet. */
    static JSONObject dataSet() throws JSONException {
        JSONObject users = new JSONObject()
                .put(ME, new JSONObject().put("name", "Mei"))
                .put("200", new JSONObject().put("name", "Alice"))
                .put("300", new JSONObject().put("name", "Bob"));
        return new JSONObject().put("me", ME).put("users", users).put("posts", new JSONArray());
    }

    /** A photo post, minutesAgo old; its picture is http://photos.example/hphotos/<id>_s.jpg. */
    static JSONObject photo(String id, String from, int minutesAgo, String message) throws JSONException {
        return new JSONObject().put("id", id).put("from", from).put("type", "photo")
                .put("picture", "http://photos.example/hphotos/" + id + "_s.jpg")
                .put("link", "http://www.facebook.com/photo.php?fbid=" + id)
                .put("message", message).put("created_time", ago(minutesAgo));
    }

    static String ago(int minutes) {
        // The minutes are multiplied as a long so large ages cannot overflow int; a negative count
        // gives a time in the future, which FeedTest uses for a post newer than its data source.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    static JSONObject add(JSONObject data, String part, JSONObject item) throws JSONException {
        data.getJSONArray(part).put(item);
        return data;
    }
}
