/*
 * Checks FbQueryFormat's link rewrites against fixed inputs and expected outputs: photo links
 * resized by the stored quality, album ids, YouTube ids, video thumbnails and paging cursors.
 * Robolectric is needed only because formatPhotoLink reads the default shared preferences through
 * a Context; the other methods take plain strings.
 */
package tw.com.garrazo.fff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FbQueryFormatTest {
    private final FbQueryFormat format = new FbQueryFormat();

    @Test
    public void photoLinkAsksForTheSizeOfThePhotoQuality() {
        Context context = RuntimeEnvironment.getApplication();
        String link = "http://sphotos.example/hphotos-snc7/274859_s.jpg";
        assertEquals("http://sphotos.example/hphotos-snc7/s720x720/274859_n.jpg", format.formatPhotoLink(context, link));
        // commit writes synchronously, so the very next call already sees quality 2 and inserts
        // s2048x2048 instead of the default s720x720; in both cases _s becomes _n.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(Consts.PHOTO_QUALITY, 2).commit();
        assertEquals("http://sphotos.example/hphotos-snc7/s2048x2048/274859_n.jpg", format.formatPhotoLink(context, link));
        assertEquals("http://i.ytimg.example/vi/abc/hq.jpg", format.formatPhotoLink(context, "http://i.ytimg.example/vi/abc/hq.jpg"));
    }

    @Test
    public void albumIdIsTheSecondPartOfTheSet() {
        // In set=a.300.1.200 the second dot-separated field, 300, is the album id; a link with no
        // set parameter gives null rather than an empty string.
        assertEquals("300", format.formatAlbumID("http://www.facebook.com/photo.php?fbid=1&set=a.300.1.200&type=1"));
        assertNull(format.formatAlbumID("http://www.facebook.com/photo.php?fbid=1"));
    }

    @Test
    public void youTubeIdFromEachLinkForm() {
        // Each YouTube form reduces to the bare id, with later parameters such as t=5 cut off,
        // wherever v sits among the parameters.
        assertEquals("abc", format.formatVideoLink("http://www.youtube.com/v/abc"));
        assertEquals("abc", format.formatVideoLink("http://www.youtube.com/watch?v=abc&t=5"));
        assertEquals("abc", format.formatVideoLink("http://www.youtube.com/watch?feature=player&ev=1&v=abc"));
        // Embed links and links from other sites come back whole, so a caller cannot assume the
        // result is an id.
        assertEquals("http://www.youtube.com/embed/abc", format.formatVideoLink("http://www.youtube.com/embed/abc"));
        assertEquals("xyz", format.formatVideoLink("http://youtu.be/xyz"));
        assertEquals("http://vimeo.example/1", format.formatVideoLink("http://vimeo.example/1"));
    }

    @Test
    public void videoThumbnailIsTakenOutOfTheSafeImageLink() {
        // The wrapper's url parameter is percent-decoded and mqdefault becomes hqdefault, whether
        // url is the last parameter or is followed by another.
        assertEquals("http://i2.ytimg.com/vi/W9D/hqdefault.jpg", format.formatVideoPhotoUrl(
                "https://fbexternal-a.akamaihd.net/safe_image.php?width=130&video=true&url=http%3A%2F%2Fi2.ytimg.com%2Fvi%2FW9D%2Fmqdefault.jpg"));
        assertEquals("http://i2.ytimg.com/vi/W9D/hqdefault.jpg", format.formatVideoPhotoUrl(
                "https://fbexternal-a.akamaihd.net/safe_image.php?video=true&url=http%3A%2F%2Fi2.ytimg.com%2Fvi%2FW9D%2Fmqdefault.jpg&v=2c16a"));
        assertEquals("http://i2.ytimg.com/vi/W9D/mqdefault.jpg", format.formatVideoPhotoUrl("http://i2.ytimg.com/vi/W9D/mqdefault.jpg"));
    }

    @Test
    public void pagingParameters() {
        // An until cursor keeps the parameters after it while a since cursor does not; album
        // paging also decodes %2C in the after cursor to a comma.
        assertEquals("123&limit=25", format.getPagingParam("http://graph.facebook.com/me/home?a=1&until=123&limit=25"));
        assertEquals("456", format.getPagingParam("http://graph.facebook.com/me/home?a=1&since=456&limit=25"));
        Map<String, String> params = format.getCommentPagingParam("http://graph.facebook.com/1/comments?limit=25&offset=25&__after_id=1_c9");
        assertEquals("25", params.get("offset"));
        assertEquals("1_c9", params.get("__after_id"));
        assertEquals("a,b", format.getAlbumPhotoPagingParam("http://graph.facebook.com/300/photos?after=a%2Cb&limit=25"));
    }
}
