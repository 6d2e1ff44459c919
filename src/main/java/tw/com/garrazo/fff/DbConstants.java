/*
 * Names the columns that DownloadService.addToDb writes through CollectionDbAdapter. Because it
 * extends BaseColumns, it also carries the standard _ID and _COUNT names.
 */
package tw.com.garrazo.fff;

import android.provider.BaseColumns;

public interface DbConstants extends BaseColumns {
    static final String UID = "uid"; // 使用此key取出資料的使用者編號 :
    static final String PICURL = "picUrl";
    static final String LINK = "link";
    static final String POSTER_PIC = "posterPic";
    static final String POST_ID = "postId";
    static final String FROM_ID = "fromId";
    static final String MESSAGE = "message";
    static final String CREATED_TIME = "createdTime";
    static final String STORY = "story";
    static final String CAPTION = "caption";
    static final String DESCRIPTION = "description";
    static final String SOURCE = "source";
    /**
     * DownloadService.addToDb stores the poster's name, Post.fromName, under this column.
     */
    static final String TITLE = "title";
    static final String VIDEOID = "videoId";
    static final String ALBUMID = "albumId";
    /**
     * Set by addToDb to System.currentTimeMillis() when the row is inserted.
     */
    static final String TIME_SAVED = "timeSaved";
    static final String PHOTOID = "photoId";
    static final String NAME = "name";
    static final String ALBUMNAME = "albumName";

}
