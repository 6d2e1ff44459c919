/*
 * Checks IntroActivity's two launch paths, chosen by the KEY_IS_FIRST preference. On a first
 * launch next pages through three titles and login appears only on the last page; login clears the
 * flag and starts PreviewActivity with INIT. Once the flag is false the intro starts the feed
 * straight away. In both paths the intro finishes itself, so back does not return to it.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void firstLaunchShowsThreePagesThenLoginOpensTheFeed() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TextView title = intro.findViewById(R.id.introTitle);
        View next = intro.findViewById(R.id.next);
        View login = intro.findViewById(R.id.login);
        assertEquals(intro.getString(R.string.fun), title.getText().toString());
        assertEquals(View.GONE, login.getVisibility());

        next.performClick();
        assertEquals(intro.getString(R.string.collection), title.getText().toString());
        next.performClick();
        assertEquals(intro.getString(R.string.share), title.getText().toString());
        // On the last page next is INVISIBLE rather than GONE, so it keeps its space in the layout
        // while login appears.
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, login.getVisibility());

        login.performClick();
        // The read defaults to true, so false proves that login stored the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean(Consts.KEY_IS_FIRST, true));
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(PreviewActivity.INIT, false));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterLaunchOpensTheFeedAtOnce() {
        // Storing false beforehand skips the intro pages; commit makes the value visible before
        // the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Consts.KEY_IS_FIRST, false).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(PreviewActivity.INIT, false));
        assertTrue(intro.isFinishing());
    }
}
