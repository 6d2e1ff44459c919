/*
 * Exercises Utility under Robolectric: setTimeAgo turning a timestamp into the largest whole unit
 * of elapsed time or, from four weeks on, a plain date; getErrorString capping what it reads; and
 * secondsToTime adding an hours field only from one hour.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /** A whole second, taken just after it began, so the formatted times lose no fraction of it. */
    private static long second;

    /**
     * Formats the instant that many seconds before the captured second, in the pattern setTimeAgo
     * parses; second is set only inside the first test, so this must run after that.
     */
    private static String ago(long seconds) {
        Context context = RuntimeEnvironment.getApplication();
        Date then = new Date(second - seconds * 1000);
        return Utility.setTimeAgo(context, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(then));
    }

    @Test
    public void timeAgoTakesTheLargestUnitAndADateFromFourWeeks() throws InterruptedException {
        // Waits until just past a whole second, e.g. at 400 ms into one it sleeps 600 ms, so the
        // checks below run while the clock still shows the second captured next.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        second = System.currentTimeMillis() / 1000 * 1000;
        assertEquals("30 seconds ago", ago(30));
        assertEquals("1 minute ago", ago(61));
        assertEquals("5 minutes ago", ago(5 * 60 + 10));
        assertEquals("1 hour ago", ago(3600 + 60));
        assertEquals("2 hours ago", ago(7200 + 60));
        assertEquals("1 day ago", ago(86400 + 60));
        assertEquals("6 days ago", ago(6 * 86400 + 60));
        assertEquals("1 week ago", ago(7 * 86400 + 60));
        // 27 days is 3 weeks and 6 days, and only whole weeks are shown.
        assertEquals("3 weeks ago", ago(27 * 86400));
        long fourWeeks = 28 * 86400 + 60;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - fourWeeks * 1000)), ago(fourWeeks));
        assertEquals("", Utility.setTimeAgo(RuntimeEnvironment.getApplication(), "yesterday"));
    }

    @Test
    public void errorStringReadsUpToItsBufferAndStops() throws Exception {
        // A daemon thread and a 10 second wait make a reader that never stops fail the test
        // instead of hanging the run; 300 KiB of input must give exactly 256 KiB.
        FutureTask<String> read = new FutureTask<>(() -> Utility.getErrorString(new ByteArrayInputStream(new byte[300 * 1024])));
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        assertEquals(256 * 1024, read.get(10, TimeUnit.SECONDS).length());
    }

    @Test
    public void secondsToTimeShowsHoursOnlyFromOneHour() {
        assertEquals("02:05", Utility.secondsToTime(125));
        assertEquals("01:02:05", Utility.secondsToTime(3725));
    }
}
