/*
 * Saves a post's picture and its poster's profile picture to external storage, records the post in
 * the collection database, and reports progress through status-bar notifications and broadcasts.
 * handleDownloadIntent does the network and file work. It posts DOWNLOADING, SAVING and END
 * messages to a Handler built in onCreate, which shows or cancels one notification per post,
 * tagged by the post id under the fixed id 66666. copyStream sends DOWNLOAD_LOADING broadcasts as
 * blocks arrive, and DOWNLOAD_END closes each request with IS_DOWNLOADED set true or false.
 * onCreate must run before any intent is handled, because both the handler and the notification
 * manager are set there.
 */
package tw.com.garrazo.fff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends ConcurrentIntentService {

    /**
     * Values of msg.what that the handler built in onCreate switches on.
     */
    private final int DOWNLOADING = 1;
    private final int SAVING = 2;
    private final int END = 3;
    public static final String TAG = "tw.com.garrazo.fff.DownloadService";
    public static final String DOWNLOAD_LOADING = "Download.Loading";
    public static final String DOWNLOAD_END = "Download.End";
    /**
     * Boolean extra on DOWNLOAD_END. It is true once the post is in the database, and false when a
     * download failed.
     */
    public static final String IS_DOWNLOADED = "isDownloaded";

    private NotificationManager notificationManager;
    private Handler handler;
    
    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // No Looper is passed, so the handler is bound to the thread running onCreate, which for a
        // service is the main thread. Notifications are therefore built there from the worker's
        // messages.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == END) {
                    String fileName = (String) msg.obj;
                    // The tag and id match those used for SAVING and DOWNLOADING, so this removes
                    // that post's notification.
                    notificationManager.cancel(fileName, 66666);
                } else if (msg.what == SAVING) {
                    String fileName = (String) msg.obj;
                    @SuppressWarnings("deprecation")
                    Notification notification = new Notification();
                    notification.icon = R.anim.icon_status_anim;

                    Intent notificationIntent = new Intent(DownloadService.this, CollectionActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);

                    notification.setLatestEventInfo(DownloadService.this, fileName, DownloadService.this.getResources().getString(R.string.saving),
                            contentIntent);

                    DownloadService.this.notificationManager.notify(fileName, 66666, notification);
                } else if (msg.what == DOWNLOADING) {
                    Bundle bundle = msg.getData();
                    String whichPic = bundle.getString("whichPic");
                    int percent = bundle.getInt("loadingSize");
                    int maxSize = bundle.getInt("maxSize");
                    // Gives the share of bytes read so far as a percentage, truncated by integer
                    // division. For example, 51200 of 204800 gives 25.
                    percent = (percent * 100) / maxSize;
                    
                    // Keeps only the text after the last '/'. copyStream passes the post id, which
                    // contains no '/', so it is unchanged and the tag matches the one used by
                    // SAVING and END.
                    whichPic = whichPic.substring(whichPic.lastIndexOf("/") + 1);

                    @SuppressWarnings("deprecation")
                    Notification notification = new Notification();
                    notification.icon = R.anim.icon_status_anim;
                    notification.tickerText = DownloadService.this.getResources().getString(R.string.downloading);
                    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

                    Intent notificationIntent = new Intent(DownloadService.this, CollectionActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);
                    notification.setLatestEventInfo(DownloadService.this, whichPic, DownloadService.this.getResources().getString(R.string.finished)
                            + percent + "%", contentIntent);
                    // Posting with the same tag and id replaces this post's previous notification
                    // rather than adding a new one.
                    notificationManager.notify(whichPic, 66666, notification);
                }

            }
        };
    }

    @Override
    protected void handleDownloadIntent(final Intent intent) {
        // The caller puts the Post under the "post" extra. Its pictureLink is fetched first.
        final Post post = intent.getParcelableExtra("post");
        URL url;
        try {
            url = new URL(post.pictureLink);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            ucon.setUseCaches(true);
            ucon.setDoInput(true);
            ucon.connect();
            // Only a 200 response continues. Any other code ends the request with no END message
            // and no broadcast.
            if (ucon.getResponseCode() == 200) {
                File root = Environment.getExternalStorageDirectory();
                // 載入原圖
                String path = root.getPath() + "/fff/funs";
                File bmPath = new File(path);
                if (!bmPath.exists()) {
                    bmPath.mkdirs();
                }
                // The post id names the saved picture, so a post already on disk is not downloaded
                // again and no SAVING notice is shown.
                final String fileName = post.postId;
                File outPut = new File(path + "/" + fileName);
                if (!outPut.exists()) {
                    InputStream is = ucon.getInputStream();
                    // getContentLength returns -1 when the server sends no length. The value is
                    // passed unchanged to the progress reports.
                    int size = ucon.getContentLength();
                    @SuppressWarnings("deprecation")
                    Notification notification = new Notification();
                    notification.icon = R.drawable.icon_nav_download;
                    notification.tickerText = getResources().getString(R.string.downloading);
                    startForeground(0, notification);
                    FileOutputStream writeOut = new FileOutputStream(outPut);
                    // copyStream sends a DOWNLOADING message and a DOWNLOAD_LOADING broadcast for
                    // every block read. A copy that breaks off leaves no file, so a later request
                    // fetches the picture again.
                    try {
                        copyStream(fileName, size, is, writeOut);
                    } catch (IOException e) {
                        outPut.delete();
                        // Rethrown to the outer catch, which sends END and a DOWNLOAD_END with
                        // IS_DOWNLOADED false.
                        throw e;
                    } finally {
                        writeOut.close();
                        is.close();
                    }

                    Message msg = new Message();
                    msg.what = SAVING;
                    msg.obj = fileName;
                    handler.sendMessage(msg);
                }

                // 載入用戶頭像
                path = root.getPath() + "/fff/profiles";
                bmPath = new File(path);
                if (!bmPath.exists()) {
                    bmPath.mkdirs();
                }
                // Profile pictures are keyed by poster id, so one file serves every post from the
                // same person.
                outPut = new File(path + "/" + post.fromId);
                if (outPut.exists()) {
                    // The profile picture is already present, so the post is stored and the
                    // request ends as a success.
                    addToDb(post);

                    Message msg = new Message();
                    msg.what = END;
                    msg.obj = fileName;
                    handler.sendMessage(msg);

                    Intent intentProgress = new Intent();
                    intentProgress.setAction(DOWNLOAD_END);
                    intentProgress.putExtra("whichPic", post.pictureLink);
                    intentProgress.putExtra(IS_DOWNLOADED, true);
                    sendBroadcast(intentProgress);
                } else {
                    try {
                        // Connect and read limits of 30 seconds each stop a slow picture server
                        // from holding this request indefinitely.
                        HttpURLConnection conn = (HttpURLConnection) new URL("http://graph.facebook.com/" + post.fromId + "/picture").openConnection();
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);

                        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(outPut)) {
                            Utility.CopyStream(is, os);
                        }
                        addToDb(post);

                        Message msg = new Message();
                        msg.what = END;
                        msg.obj = fileName;
                        handler.sendMessage(msg);
                        Intent intentProgress = new Intent();
                        intentProgress.setAction(DOWNLOAD_END);
                        intentProgress.putExtra("whichPic", post.pictureLink);
                        intentProgress.putExtra(IS_DOWNLOADED, true);
                        sendBroadcast(intentProgress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A poster's picture that broke off is not kept, and the saving
                        // notification goes.
                        outPut.delete();
                        Message msg = new Message();
                        msg.what = END;
                        msg.obj = fileName;
                        handler.sendMessage(msg);
                        Intent intentProgress = new Intent();
                        intentProgress.setAction(DOWNLOAD_END);
                        intentProgress.putExtra("whichPic", post.pictureLink);
                        intentProgress.putExtra(IS_DOWNLOADED, false);
                        sendBroadcast(intentProgress);
                    }
                }
            }
            ucon.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A download that fails is reported, and its notification goes.
            Message msg = new Message();
            msg.what = END;
            // The fileName variable is out of scope here, so the post id, which has the same
            // value, tags the notification to cancel.
            msg.obj = post.postId;
            handler.sendMessage(msg);
            Intent intentProgress = new Intent();
            intentProgress.setAction(DOWNLOAD_END);
            intentProgress.putExtra("whichPic", post.pictureLink);
            intentProgress.putExtra(IS_DOWNLOADED, false);
            sendBroadcast(intentProgress);
        }

    }

    /**
     * Copies is to os in 1024-byte blocks and reports the running total against size as given. A
     * read or write that fails ends the copy with its exception, and the caller closes the streams.
     */
    public void copyStream(String pic, int size, InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        int allSize = 0;
        final Bundle bundle = new Bundle();
        bundle.putString("whichPic", pic);
        byte[] bytes = new byte[buffer_size];
        while (true) {
            int count = is.read(bytes, 0, buffer_size);
            allSize += count;
            // The check comes after the add, so the final -1 lowers allSize by one. The loop ends
            // before that total is reported.
            if (count == -1)
                break;
            bundle.putInt("maxSize", size);
            bundle.putInt("loadingSize", allSize);

            Message msg = new Message();
            msg.what = DOWNLOADING;
            // Each message takes its own copy, as the next block changes the bundle while the
            // main thread may still be reading it.
            msg.setData(new Bundle(bundle));
            handler.sendMessage(msg);
            Intent intent = new Intent();
            intent.setAction(DOWNLOAD_LOADING);
            intent.putExtra("whichPic", pic);
            intent.putExtra("maxSize", size);
            intent.putExtra("loadingSize", allSize);
            // These broadcasts carry the post id as whichPic, while DOWNLOAD_END carries the
            // picture link, so receivers must match the two differently.
            sendBroadcast(intent);

            os.write(bytes, 0, count);
        }
    }

    /**
     * Inserts the post only when getStory finds no row for its id, so saving the same post twice
     * keeps a single row. Album id, poster picture, comment count, position and type are not
     * stored. The cursor and the adapter are both closed on every call.
     */
    public void addToDb(Post post) {
        CollectionDbAdapter db = new CollectionDbAdapter(this);
        db.open();
        Cursor c = db.getStory(post.postId);
        if (!c.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put(DbConstants.PICURL, post.pictureLink);
            cv.put(DbConstants.LINK, post.link);
            cv.put(DbConstants.POST_ID, post.postId);
            cv.put(DbConstants.FROM_ID, post.fromId);
            cv.put(DbConstants.MESSAGE, post.message);
            cv.put(DbConstants.CREATED_TIME, post.createdTime);
            cv.put(DbConstants.STORY, post.story);
            cv.put(DbConstants.CAPTION, post.caption);
            cv.put(DbConstants.DESCRIPTION, post.description);
            cv.put(DbConstants.SOURCE, post.source);
            cv.put(DbConstants.TITLE, post.fromName);
            cv.put(DbConstants.VIDEOID, post.videoId);
            cv.put(DbConstants.TIME_SAVED, System.currentTimeMillis());
            db.insertStory(cv);
        }
        c.close();
        db.close();
    }

}
