/*
 * Runs the app as a walkthrough rather than a check: it builds the server from the sample file,
 * clicks through the intro to login, opens the feed that the intro started and prints each
 * screen's visible texts. It asserts nothing, so only errors or the timeout in Screen.waitFor can
 * fail it. The server is stopped in finally so that a failed step does not leave it running.
 */
package tw.com.garrazo.fff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import graphserver.GraphServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app the way its host does: IntroActivity, the launcher, then the feed, with the Graph
 * replacement serving stubs/graphserver/sample.json. Prints what each screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GraphServer graph = GraphServer.start(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/graphserver/sample.json")), StandardCharsets.UTF_8)));
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            print("Intro, page 1", intro);
            // Two clicks on next reach the third page, where login is visible.
            intro.findViewById(R.id.next).performClick();
            intro.findViewById(R.id.next).performClick();
            print("Intro, page 3", intro);
            intro.findViewById(R.id.login).performClick();
            PreviewActivity feed = Robolectric.buildActivity(PreviewActivity.class,
                    shadowOf(intro).getNextStartedActivity()).setup().get();
            Screen.waitFor(() -> feed.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
            print("News feed", feed);
        } finally {
            graph.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " ==");
        for (String text : Screen.texts(activity))
            System.out.println("  " + text);
    }
}
