/*
 * Shows the stories saved in the local collection database one at a time, full screen, with
 * swiping, a slideshow, video playback, a sliding comment panel, setting a story as wallpaper and
 * deleting it. dbToPosts copies cursor rows into posts, and moveTo, next and prev rebuild the
 * pages in photoLayout around curIndex, with child 0 as the shown page once a move settles and the
 * others as its neighbours. Background work reports to the main thread only through handler
 * messages: the slideshow worker in run, the YouTube URL lookup and PlaybackThread. These paths
 * share state such as curIndex, current, isPlaying and isSlideShowMode, and next and prev stop any
 * video before animating. Saved files are read from fff/funs and fff/profiles on external storage,
 * named by post id and poster id.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.millennialmedia.android.MMAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Implements the gesture listener so the detector built in onCreate reports flings, taps and long
 * presses here, and Runnable so the activity itself is the body of each slideshow worker thread.
 */
public class CollectionPreviewActivity extends Activity implements GestureDetector.OnGestureListener, Runnable {
	/**
	 * Keys of the launching Intent's extras; the same keys are written when this screen launches
	 * PreviewActivity for a poster's wall or an album.
	 */
	private static final String ALBUM_ID = "albumId";
	private static final String DATA_TYPE = "dataType";
	private static final String UID = "uid";
	private static final String ALBUM_UNTIL = "albumUntil";
	private static final String ACTIVITY_ID = "activityId";

	/**
	 * Package-visible keys, so other classes of the package can set the slideshow flag, the start
	 * index and whether Back should return to HomeActivity.
	 */
	static final String IS_SLIDESHOW = "isSlideShow";
	static final String INIT = "init";
	static final String START_INDEX = "startIndex";

	/**
	 * Codes for handler messages. Background threads send them and handleMessage runs them on the
	 * main thread, so each code must stay distinct.
	 */
	private static final int MSG_WHAT_STOP_SLIDESHOW = 7;
	private static final int MSG_WHAT_FEED = 1;
	private static final int MSG_WHAT_NEXT_POST = 6;
	private static final int MSG_WHAT_NO_COMMENTS = 3;
	private static final int MSG_WHAT_COMMENTS = 2;
	private static final int MSG_WHAT_PLAY_VIDEO_NO_URL = 9;
	private static final int MSG_WHAT_PREPARE_PLAY_VIDEO = 8;
	private static final int MSG_WHAT_SET_VIDEO_TIME = 5;
	private static final int MSG_WHAT_PLAY_VIDEO = 4;

	private static final int DATA_TYPE_FEED = 1;
	private static final int DATA_TYPE_ALBUM = 2;

	/**
	 * Duration in milliseconds of both the slide up and the slide down of the comment panel.
	 */
	private static final int COMMENT_ANIM_DURATION = 500;

	/**
	 * Shared by every instance of this screen. It is seeded with a random value when no id was
	 * given and incremented before each PreviewActivity launch, so each launched screen receives a
	 * fresh id.
	 */
	static int NEW_ACTIVITY_ID = 0;

	private GoogleAnalyticsTracker tracker;

	private Facebook mFacebook = new Facebook(Consts.APP_ID);

	private int activityId;
	private int screenWidth;
	private int screenHeight;
	private int headerHeight;
	/**
	 * Visibility of controlLayout as last set by taps and keys. Its default 0 equals View.VISIBLE,
	 * so the overlay starts shown; dispatchTouchEvent enables zooming only while it is GONE.
	 */
	private int controlLayoutVisibility;
	/**
	 * Index into posts of the shown post. Counters display it plus one, so index 2 of 5 posts
	 * reads "3/5".
	 */
	private int curIndex;
	private int dataType;

	private Handler handler;
	/**
	 * current is the page shown, child 0 of photoLayout after a move settles; next is the page
	 * being slid in, and toBeRemoved is the neighbour on the far side that is dropped once the
	 * move ends.
	 */
	private View current;
	private View next;
	private View toBeRemoved;

	private String uid;
	private String albumId;
	private String albumUntil;

	private RelativeLayout loadingLayout;

	private FrameLayout root;
	private FrameLayout photoLayout;
	private RelativeLayout storyLayout;
	private LinearLayout controlLayout;
	private RelativeLayout controlBtnLayout;
	private LinearLayout controlBtnMargin;
	private LinearLayout player;
	private TextView curPlaybackTime;
	private TextView curPlaybackDuration;
	private SeekBar playbackProgress;
	private ImageButton playBtn;

	private ImageButton slideshowBtn;
	private LinearLayout postLayout;
	private LinearLayout postTopLayout;
	private LinearLayout tempPostTopLayout;
	private ImageView profilePic;
	private ImageView tempProfilePic;
	private TextView shareToast;
	private TextView likeToast;
	private TextView postName;
	private TextView tempPostName;
	private TextView postMessage;
	private TextView tempPostMessage;
	private TextView albumCountPort;
	private TextView albumCountLand;
	private TextView tempAlbumCountPort;
	private TextView tempAlbumCountLand;
	private TextView postCommentCountPort;
	private TextView postCommentCountLand;
	private TextView tempPostCommentCountPort;
	private TextView tempPostCommentCountLand;
	private TextView postTimePort;
	private TextView postTimeLand;
	private TextView tempPostTimePort;
	private TextView tempPostTimeLand;

	private LinearLayout header;
	private ListView commentList;
	private CommentListAdapter commentListAdapter;
	private EditText commentText;
	private Button commentSend;
	private ImageButton closeCommentBtn;

	private LinearLayout commentInputLayout;

	private MediaPlayer mediaPlayer;
	private PlaybackThread playbackThread;

	private LinearLayout postAndComment;
	private ImageButton deleteBtn;
	private ImageButton historyBtn;
	private ImageButton setAsBtn;

	/**
	 * Minimum horizontal travel of a fling that changes the page, set in onCreate from
	 * Utility.px2dip of 80.
	 */
	int SWIPE_MIN_DISTANCE;

	private Gallery history;
	private HistoryAdapter historyAdapter;
	private LinearLayout historyLayout;
	/**
	 * The same list object is handed to HistoryAdapter, so removals made in delete show in the
	 * gallery after notifyDataSetChanged.
	 */
	private ArrayList<Post> posts = new ArrayList<Post>();
	/**
	 * Shared with CommentListAdapter; cleared whenever the page changes or the comment panel
	 * opens.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private ImageLoader imageLoader;
	private ScaledImageLoader scaledImageLoader;

	/**
	 * True from the start of the slide-in animation until the posted relayout runs; onFling
	 * ignores flings meanwhile, so a second move can't start on half-built pages.
	 */
	private boolean isMoving = false;
	private boolean isOpen = false;
	private boolean isZooming = false;

	private GestureDetector detector;

	private String currentPhotosPostId;

	private String videoName;
	private String videoId;
	private String videoLink;
	private String videoSource;

	/**
	 * Playback state in milliseconds. PlaybackThread updates lastPlaybackTime every half second,
	 * and onPrepared seeks to it when it is nonzero; swipes and play buttons reset both to 0.
	 */
	private String lastPlaybackUrl;
	private int lastPlaybackTime;
	private int lastPlaybackDuration;

	/**
	 * Read in the slideshow worker's loop and in the relayout after next(), so clearing it stops
	 * the slideshow at the worker's next 200 ms check.
	 */
	private boolean isSlideShowMode;
	private MMAdView ad;

	private SurfaceHolder surfaceHolder;
	private CollectionDbAdapter dbAdapter;
	private Cursor cursor;
	/**
	 * Taken from the INIT extra; when true, a Back press with nothing left to dismiss goes to
	 * HomeActivity instead of the default handling.
	 */
	private boolean init;

	/**
	 * slideshowThread is non-null while a worker runs, and run() clears it at its end;
	 * isSlideShowThreadRunning lets other code end the current worker without leaving slideshow
	 * mode.
	 */
	private Thread slideshowThread;
	private boolean isSlideShowThreadRunning;
	private boolean isPlaying;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on so slideshows and videos are not cut off by the screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.preview_collection);

		init = getIntent().getBooleanExtra(INIT, false);

		activityId = getIntent().getIntExtra(ACTIVITY_ID, -1);
		isSlideShowMode = getIntent().getBooleanExtra(IS_SLIDESHOW, false);

		// The id drawn below, from 0 to 999, is also stored in NEW_ACTIVITY_ID, so screens
		// launched from here get ids above it.
		if (activityId == -1) {
			// no activity ID given: show the local collection, so we need to set an activity ID
			activityId = NEW_ACTIVITY_ID = new Random().nextInt(1000);
			dataType = DATA_TYPE_FEED;
			// The start index must be below the number of saved posts, because moveTo in initData
			// reads posts.get(curIndex) for any nonempty list.
			curIndex = getIntent().getIntExtra(START_INDEX, 0);
		} else {
			// we have activity ID, let get DATA_TYPE

			dataType = getIntent().getIntExtra(DATA_TYPE, DATA_TYPE_FEED);
			// With an id, the data type decides which of uid or albumId is kept; the other is
			// nulled, and the profile picture tap tests both.
			if (dataType==DATA_TYPE_FEED) {
				uid = getIntent().getStringExtra(UID);
				albumId=null;
			} else if (dataType==DATA_TYPE_ALBUM) {
				albumId = getIntent().getStringExtra(ALBUM_ID);
				albumUntil = getIntent().getStringExtra(ALBUM_UNTIL);
				uid = null;
			}
		}

		SWIPE_MIN_DISTANCE = Utility.px2dip(CollectionPreviewActivity.this, 80);
		detector = new GestureDetector(this);

		// initView must come before initData, because initData's setFeed and moveTo write into the
		// views and loaders created there. So must the handler, as the slideshow thread that
		// initData may start posts to it at once.
		initView();

		// Created on the main thread, so every message and posted Runnable runs there, which is
		// why background threads change views only through this handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_WHAT_STOP_SLIDESHOW:
						setSlideshowMode(false);
						break;
					// arg1 is the position in milliseconds; the label gets whole seconds, so 65400
					// ms is passed as 65, while the seek bar keeps milliseconds.
					case MSG_WHAT_SET_VIDEO_TIME:
						int time = msg.arg1;
						curPlaybackTime.setText(Utility.secondsToTime(time / 1000));
						playbackProgress.setProgress(time);
						break;
					case MSG_WHAT_PLAY_VIDEO:
						String url = (String) msg.obj;
						playVideo(url);
						break;
					// Swaps the page's picture and play button for the video surface and a
					// spinner, and shows the saved time and duration, both 0 when playback starts
					// from the beginning.
					case MSG_WHAT_PREPARE_PLAY_VIDEO:
						final ImageButton playbtn = (ImageButton) current.findViewById(R.id.playbtn);
						playbtn.setVisibility(View.GONE);
						final ImageView picture = (ImageView) current.findViewById(R.id.picture);
						picture.setVisibility(View.GONE);
						final ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
						loading.setVisibility(View.VISIBLE);
						final SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
						videoSurface.setVisibility(View.VISIBLE);

						curPlaybackTime.setText(Utility.secondsToTime(lastPlaybackTime / 1000));
						curPlaybackDuration.setText(Utility.secondsToTime(lastPlaybackDuration / 1000));
						playbackProgress.setProgress(lastPlaybackTime);

						break;

					// Undoes the swap made for MSG_WHAT_PREPARE_PLAY_VIDEO; no video plays.
					case MSG_WHAT_PLAY_VIDEO_NO_URL:
						Toast.makeText(CollectionPreviewActivity.this, R.string.failToPlayVideo, Toast.LENGTH_LONG)
								.show();
						isPlaying = false;
						final ImageButton playbtn2 = (ImageButton) current.findViewById(R.id.playbtn);
						playbtn2.setVisibility(View.VISIBLE);
						final ImageView picture2 = (ImageView) current.findViewById(R.id.picture);
						picture2.setVisibility(View.VISIBLE);
						final SurfaceView videoSurface2 = (SurfaceView) current.findViewById(R.id.videoSurface);
						videoSurface2.setVisibility(View.GONE);
						final ProgressBar loading2 = (ProgressBar) current.findViewById(R.id.loading);
						loading2.setVisibility(View.GONE);

						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Fail to play " + posts.get(curIndex).link,
								curIndex);
						break;

					// Builds the first pages if none exist and hides the loading overlay.
					case MSG_WHAT_FEED:
						setFeed();
						loadingLayout.setVisibility(View.GONE);
						break;

					// Sent by the slideshow worker once the interval has passed on a post that has
					// a successor.
					case MSG_WHAT_NEXT_POST:

						next();

						break;

					default:
						break;
				}
			}
		};

		Utility.restore(mFacebook, this);
		initData(isSlideShowMode);

		// The tracker is assigned only after initData, but the handler cases and listeners that
		// use it run on the main thread after onCreate returns, so they see it set.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(Consts.GOOGLE_ANALYTICS_UA, 60, this);
		tracker.trackPageView(getClass().getName());
	}

	/**
	 * Finds the views, creates the image loaders, wires every button and list listener, then
	 * applies the orientation layout through restoreState, which needs the views found here.
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// The loaders are sized by the shorter screen edge, so a 480 x 800 display gives 480 in
		// either orientation.
		int smallEdge = 0;
		if (screenWidth < screenHeight) {
			smallEdge = screenWidth;
		} else {
			smallEdge = screenHeight;
		}

		imageLoader = new ImageLoader(this, smallEdge);
		scaledImageLoader = new ScaledImageLoader(this, smallEdge);

		root = (FrameLayout) findViewById(R.id.root);
		loadingLayout = (RelativeLayout) root.findViewById(R.id.loadingLayout);
		photoLayout = (FrameLayout) root.findViewById(R.id.photoLayout);
		storyLayout = (RelativeLayout) root.findViewById(R.id.storyLayout);

		controlLayout = (LinearLayout) root.findViewById(R.id.controlLayout);
		controlLayout.setVisibility(controlLayoutVisibility);
		controlBtnLayout = (RelativeLayout) controlLayout.findViewById(R.id.controlBtnLayout);

		controlBtnMargin = (LinearLayout) controlLayout.findViewById(R.id.controlBtnMargin);

		player = (LinearLayout) controlLayout.findViewById(R.id.player);
		playBtn = (ImageButton) player.findViewById(R.id.playBtn);
		curPlaybackTime = (TextView) player.findViewById(R.id.curPlaybackTime);
		playbackProgress = (SeekBar) player.findViewById(R.id.playbackProgress);
		curPlaybackDuration = (TextView) player.findViewById(R.id.curPlaybackDuration);

		if (lastPlaybackDuration != 0) {
			playbackProgress.setMax(lastPlaybackDuration);
			playbackProgress.setProgress(lastPlaybackTime);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the button row's visibility saved by onLongPress and onDestroy, defaulting to
		// visible.
		controlBtnLayout.setVisibility(settings.getInt(Consts.CONTROL_VISIBILITY, View.VISIBLE));

		ad = (MMAdView) controlLayout.findViewById(R.id.ad);

		// The ad is hidden when a request fails and shown again when one returns.
		ad.setListener(new MMAdView.MMAdListener() {

			@Override
			public void MMAdClickedToOverlay(MMAdView arg0) {
			}

			@Override
			public void MMAdFailed(MMAdView arg0) {
				ad.setVisibility(View.GONE);
			}

			@Override
			public void MMAdOverlayLaunched(MMAdView arg0) {
			}

			@Override
			public void MMAdRequestIsCaching(MMAdView arg0) {
			}

			@Override
			public void MMAdReturned(MMAdView arg0) {
				ad.setVisibility(View.VISIBLE);
			}

			@Override
			public void MMAdCachingCompleted(MMAdView arg0, boolean arg1) {
			}
		});

		postLayout = (LinearLayout) controlLayout.findViewById(R.id.postLayout);

		postLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guarded because openComment and the tracking both read posts.get(curIndex),
				// which throws on an empty list.
				if (!(posts.size() <= 0)) {
					openComment();
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
							"Open comment " + posts.get(curIndex).postId, curIndex);
				}
			}
		});

		historyLayout = (LinearLayout) controlLayout.findViewById(R.id.historyLayout);
		history = (Gallery) controlLayout.findViewById(R.id.history);
		historyAdapter = new HistoryAdapter(this, posts, 60);
		history.setAdapter(historyAdapter);
		// Jumping rebuilds the pages around the tapped position, then stops any video and restores
		// the ad and player bar state.
		history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				moveTo(pos);
				hidePlaybackControl();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_ITEM_CLICK, "Jump to " + posts.get(curIndex).fromId, pos);
			}
		});

		likeToast = (TextView) controlLayout.findViewById(R.id.like_toast);
		shareToast = (TextView) controlLayout.findViewById(R.id.share_toast);

		slideshowBtn = (ImageButton) controlLayout.findViewById(R.id.slideshowBtn);
		slideshowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View arg0) {
				// The flag is flipped before setSlideshowMode, which clears it again when no later
				// post exists, so at the last post the button stays in its idle state.
				isSlideShowMode = !isSlideShowMode;
				setSlideshowMode(isSlideShowMode);
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Slideshow", isSlideShowMode ? 1 : 0);
			}
		});

		historyBtn = (ImageButton) controlLayout.findViewById(R.id.historyBtn);
		// Switches the bottom strip between the post summary and the history gallery. While the
		// gallery shows, the slideshow, wallpaper and delete buttons are hidden, onFling swallows
		// flings, and arrow and enter keys fall to the default handling.
		historyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View arg0) {
				if (postLayout.getVisibility() == View.VISIBLE) {
					historyLayout.setVisibility(View.VISIBLE);
					postLayout.setVisibility(View.INVISIBLE);
					history.setSelection(curIndex);
					slideshowBtn.setVisibility(View.INVISIBLE);
					setAsBtn.setVisibility(View.INVISIBLE);
					deleteBtn.setVisibility(View.INVISIBLE);
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "History", 1);
				} else {
					historyLayout.setVisibility(View.GONE);
					postLayout.setVisibility(View.VISIBLE);
					slideshowBtn.setVisibility(View.VISIBLE);
					setAsBtn.setVisibility(View.VISIBLE);
					deleteBtn.setVisibility(View.VISIBLE);
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "History", 0);
				}
			}
		});

		setAsBtn = (ImageButton) controlLayout.findViewById(R.id.setAsBtn);
		// Asks for confirmation, then feeds the saved file fff/funs/<postId> on external storage
		// to WallpaperManager; this is the same file that dbToPosts points pictureLink at.
		setAsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CollectionPreviewActivity.this);
				builder.setTitle(R.string.setAsWallpaper);
				builder.setMessage(R.string.setAsWallpaperConfirm);
				builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Post post = posts.get(curIndex);
						WallpaperManager myWallpaperManager = WallpaperManager
								.getInstance(getApplicationContext());

						File sd = Environment.getExternalStorageDirectory();
						String path = sd.getPath() + "/fff/funs";
						String fileName = post.postId;
						File pathFile = new File(path + "/" + fileName);
						try {
							// try-with-resources closes the stream after setStream returns or
							// throws; a missing file or a read error is only logged, and the
							// dialog still closes.
							try (FileInputStream wallpaper = new FileInputStream(pathFile)) {
								myWallpaperManager.setStream(wallpaper);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						dialog.dismiss();
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Set wallpaper "
								+ posts.get(curIndex).fromId, curIndex);
					}

				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Canel setting wallpaper "
								+ posts.get(curIndex).fromId, curIndex);
					}
				});
				builder.create().show();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Start setting wallpaper "
						+ posts.get(curIndex).fromId, curIndex);
			}

		});

		deleteBtn = (ImageButton) controlLayout.findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View arg0) {
				delete();
			}

		});

		// set proper layout size
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				screenHeight * 2);
		// storyLayout is twice the screen height so that postAndComment, one screen tall and
		// pushed down by screenHeight - headerHeight while closed, still fits inside it; on an 800
		// px screen with a 165 px header it spans 635 to 1435 px, within 1600.
		storyLayout.setLayoutParams(layout);

		postAndComment = (LinearLayout) storyLayout.findViewById(R.id.postAndComment);

		// The post view is added as the list's header so the post text scrolls with the comments;
		// tapping it closes the panel.
		header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.post, null);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeComment();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
						"Close comment by story " + posts.get(curIndex).postId, curIndex);
			}

		});

		commentList = (ListView) storyLayout.findViewById(R.id.commentList);
		commentList.addHeaderView(header);

		commentListAdapter = new CommentListAdapter(this, comments, 56);
		commentList.setAdapter(commentListAdapter);

		closeCommentBtn = (ImageButton) storyLayout.findViewById(R.id.min_btn);
		closeCommentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View arg0) {
				closeComment();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
						"Close comment by button " + posts.get(curIndex).postId, curIndex);
			}
		});

		commentInputLayout = (LinearLayout) storyLayout.findViewById(R.id.commentInputLayout);
		commentInputLayout.setVisibility(View.GONE);

		// Set post

		postTopLayout = (LinearLayout) header.findViewById(R.id.postTopLayout);

		// The header and postLayout contain the same view ids, so each post detail exists twice:
		// the temp* views in the bottom strip shown while the panel is closed, and these in the
		// panel header. setPhotoInfo writes both sets.
		postName = (TextView) header.findViewById(R.id.temp_post_name);

		albumCountPort = (TextView) header.findViewById(R.id.albumCountPort);
		albumCountLand = (TextView) header.findViewById(R.id.albumCountLand);
		postCommentCountPort = (TextView) header.findViewById(R.id.commentCountPort);
		postCommentCountLand = (TextView) header.findViewById(R.id.commentCountLand);
		postTimePort = (TextView) header.findViewById(R.id.timePort);
		postTimeLand = (TextView) header.findViewById(R.id.timeLand);
		postMessage = (TextView) header.findViewById(R.id.temp_post_message);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postMessage.getLayoutParams();
		// A 6 dp gap under the message, converted with the display density, so density 1.5 gives 9
		// px.
		params.bottomMargin = (int) (6 * dm.density);
		postMessage.setLayoutParams(params);
		postMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		profilePic = (ImageView) header.findViewById(R.id.temp_profile_pic);

		// set temp post
		tempPostTopLayout = (LinearLayout) postLayout.findViewById(R.id.postTopLayout);
		tempPostName = (TextView) postLayout.findViewById(R.id.temp_post_name);
		tempAlbumCountPort = (TextView) postLayout.findViewById(R.id.albumCountPort);
		tempAlbumCountLand = (TextView) postLayout.findViewById(R.id.albumCountLand);
		tempPostCommentCountPort = (TextView) postLayout.findViewById(R.id.commentCountPort);
		tempPostCommentCountLand = (TextView) postLayout.findViewById(R.id.commentCountLand);
		tempPostTimePort = (TextView) postLayout.findViewById(R.id.timePort);
		tempPostTimeLand = (TextView) postLayout.findViewById(R.id.timeLand);
		tempPostMessage = (TextView) postLayout.findViewById(R.id.temp_post_message);
		// The strip shows at most two lines of the message; the panel header shows it in full.
		tempPostMessage.setLines(2);
		tempProfilePic = (ImageView) postLayout.findViewById(R.id.temp_profile_pic);

		// Tapping the poster's picture opens that poster's feed in PreviewActivity, but not in
		// album mode and not when this screen already shows that poster's feed; for the local
		// collection uid is null, so any poster opens.
		tempProfilePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!(posts.size() <= 0)) {
					String newUid = posts.get(curIndex).fromId;
					if ((uid == null || !uid.equals(newUid)) && albumId == null) {
						Intent intent = new Intent(CollectionPreviewActivity.this, PreviewActivity.class);
						// Pre-incrementing gives the launched screen a new id, so it takes the
						// branch in onCreate that reads DATA_TYPE and UID.
						intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
						intent.putExtra(UID, posts.get(curIndex).fromId);
						intent.putExtra(DATA_TYPE, DATA_TYPE_FEED);
						startActivity(intent);
						System.gc();
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
								"Launch post wall " + posts.get(curIndex).fromId, curIndex);
					}
				}
			}
		});

		commentText = (EditText) storyLayout.findViewById(R.id.comment_text);

		commentSend = (Button) storyLayout.findViewById(R.id.comment_send);

		// Run last, since restoreState changes layout params of views found above and sets
		// headerHeight, which the comment panel's animations use.
		int orientation = getResources().getConfiguration().orientation;
		restoreState(orientation);
	}

	/**
	 * Opens the collection database and keeps the cursor open until onDestroy, copies all stories
	 * into posts, then builds the pages and the start position; the slideshow starts last so its
	 * worker sees the final curIndex.
	 */
	private void initData(boolean enableSlideShowMode) {
		dbAdapter = new CollectionDbAdapter(this);
		dbAdapter.open();
		cursor = dbAdapter.getAllStories();
		dbToPosts();
		setFeed();
		// moveTo clears the pages setFeed just added and rebuilds them around curIndex, which may
		// come from the START_INDEX extra.
		moveTo(curIndex);
		isSlideShowMode = enableSlideShowMode;
		setSlideshowMode(isSlideShowMode);
	}

	@Override
	public void onResume() {
		super.onResume();
		root.requestLayout();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops the cached bitmaps while the screen is hidden; pages load their images again
		// through the loaders when shown.
		scaledImageLoader.clearCache();
		historyAdapter.imageLoader.clearCache();
		imageLoader.clearCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		tracker.dispatch();
		tracker.stopSession();

		// Clearing the thread's player makes its loop condition false at its next check, before
		// mediaPlayer is released below.
		if (playbackThread != null) {
			playbackThread.isRunning = false;
			playbackThread.player = null;
		}
		playbackThread = null;

		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Persists the button row visibility so the next launch's initView restores it.
		settings.edit().putInt(Consts.CONTROL_VISIBILITY, controlBtnLayout.getVisibility()).commit();

		if (cursor != null) {
			cursor.close();
		}
		cursor = null;

		if (dbAdapter != null) {
			dbAdapter.close();
		}
		dbAdapter = null;

		// Clears the slideshow flags, so a running worker leaves its loop at its next 200 ms
		// check.
		setSlideshowMode(false);
		scaledImageLoader.clearCache();
		scaledImageLoader = null;
		historyAdapter.imageLoader.clearCache();
		historyAdapter.imageLoader = null;
		imageLoader.clearCache();
		imageLoader = null;

		System.gc();
	}

	/**
	 * Confirms, then removes the shown story from posts, the database and the saved picture file.
	 * With one story the screen closes; on the last of several it moves to the previous index;
	 * otherwise it stays at the same index, which now holds the following story. With 5 stories,
	 * deleting index 4 shows index 3, and deleting index 2 shows the story formerly at 3.
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CollectionPreviewActivity.this);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.deleteFunConfirm);
		// Captured when the dialog is built, so the branch is chosen by the count before removal.
		final int size = posts.size();

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (size == 1) {
					Post post = posts.get(curIndex);
					String postId = post.postId;
					String fromId = post.fromId;
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
							"Delete the only fun " + posts.get(curIndex).fromId, size);
					posts.remove(curIndex);
					dbAdapter.removeStory(postId);

					File sd = Environment.getExternalStorageDirectory();
					String path = sd.getPath() + "/fff/funs";
					File pathFile = new File(path + "/" + postId);
					pathFile.delete();

					// The poster's saved profile picture is deleted only when no saved story of that
					// poster remains after the story row is removed.
					Cursor fromStories = dbAdapter.getStoriesByFromId(fromId);
					int fromCount = fromStories.getCount();
					fromStories.close();
					if (fromCount == 0) {
						// delete profile picture
						path = sd.getPath() + "/fff/profiles";
						File profileIconFile = new File(path + "/" + fromId);
						profileIconFile.delete();
					}

					historyAdapter.notifyDataSetChanged();

					// With nothing left to show, the screen closes.
					finish();
				} else if (curIndex == size - 1) {
					Post post = posts.get(curIndex);
					String postId = post.postId;
					String fromId = post.fromId;
					posts.remove(curIndex);
					dbAdapter.removeStory(postId);

					File sd = Environment.getExternalStorageDirectory();
					String path = sd.getPath() + "/fff/funs";
					File pathFile = new File(path + "/" + postId);
					pathFile.delete();

					Cursor fromStories = dbAdapter.getStoriesByFromId(fromId);
					int fromCount = fromStories.getCount();
					fromStories.close();
					if (fromCount == 0) {
						// delete profile picture
						path = sd.getPath() + "/fff/profiles";
						File profileIconFile = new File(path + "/" + fromId);
						profileIconFile.delete();
					}

					// The removed story was the last, so the previous one, now last, is shown.
					moveTo(curIndex - 1);

					historyAdapter.notifyDataSetChanged();
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
							"Delete the last fun " + posts.get(curIndex).fromId, size);

				} else if (size > 0) {
					Post post = posts.get(curIndex);
					String postId = post.postId;
					String fromId = post.fromId;
					posts.remove(curIndex);
					dbAdapter.removeStory(postId);

					File sd = Environment.getExternalStorageDirectory();
					String path = sd.getPath() + "/fff/funs";
					File pathFile = new File(path + "/" + postId);
					pathFile.delete();

					Cursor fromStories = dbAdapter.getStoriesByFromId(fromId);
					int fromCount = fromStories.getCount();
					fromStories.close();
					if (fromCount == 0) {
						// delete profile picture
						path = sd.getPath() + "/fff/profiles";
						File profileIconFile = new File(path + "/" + fromId);
						profileIconFile.delete();
					}

					// The following story moved into curIndex after the removal, so rebuilding at
					// the same index shows it.
					moveTo(curIndex);

					historyAdapter.notifyDataSetChanged();
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Delete fun " + posts.get(curIndex).fromId,
							size);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK,
						"Cancel deleting " + posts.get(curIndex).fromId, size);
			}
		});
		builder.create().show();

	}

	/**
	 * Copies every cursor row into a Post, in cursor order; an empty cursor leaves posts empty.
	 * Picture and poster URIs point at files named by post id and poster id under fff/funs and
	 * fff/profiles on external storage.
	 */
	private void dbToPosts() {
		if (cursor.moveToFirst()) {
			do {
				File sd = Environment.getExternalStorageDirectory();
				String path = sd.getPath() + "/fff/funs";

				Post post = new Post();

				post.postId = cursor.getString(cursor.getColumnIndex(DbConstants.POST_ID));
				post.pictureLink = cursor.getString(cursor.getColumnIndex(DbConstants.PICURL));

				File pathFile = new File(path + "/" + post.postId);
				// The database URL is replaced by the local file's URI, so pages load the saved
				// copy.
				post.pictureLink = Uri.fromFile(pathFile).toString();

				post.link = cursor.getString(cursor.getColumnIndex(DbConstants.LINK));
				post.fromName = cursor.getString(cursor.getColumnIndex(DbConstants.TITLE));
				post.message = cursor.getString(cursor.getColumnIndex(DbConstants.MESSAGE));
				post.story = cursor.getString(cursor.getColumnIndex(DbConstants.STORY));
				post.caption = cursor.getString(cursor.getColumnIndex(DbConstants.CAPTION));
				post.createdTime = cursor.getString(cursor.getColumnIndex(DbConstants.CREATED_TIME));
				post.description = cursor.getString(cursor.getColumnIndex(DbConstants.DESCRIPTION));
				post.albumId = cursor.getString(cursor.getColumnIndex(DbConstants.ALBUMID));
				// videoTitle is read from the VIDEOID column, the same one as videoId below, so
				// the videoName test in checkVideo and setPhotoInfo passes exactly when a video id
				// is stored.
				post.videoTitle = cursor.getString(cursor.getColumnIndex(DbConstants.VIDEOID));
				post.fromId = cursor.getString(cursor.getColumnIndex(DbConstants.FROM_ID));

				path = sd.getPath() + "/fff/profiles";
				post.posterPic = Uri.fromFile(new File(path + "/" + post.fromId)).toString();

				post.videoId = cursor.getString(cursor.getColumnIndex(DbConstants.VIDEOID));
				post.source = cursor.getString(cursor.getColumnIndex(DbConstants.SOURCE));

				posts.add(post);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Slideshow worker for one slide. It waits interval milliseconds, checking every 200 ms, then
	 * posts either "next post" or, on the last post, "stop slideshow", and ends. With the default
	 * of 3 seconds it advances after 15 checks. Clearing isSlideShowMode or
	 * isSlideShowThreadRunning ends the wait at the next check.
	 */
	@Override
	public void run() {
		// "slideshow_seconds" defaults to the 3 seconds SettingActivity shows, giving 3000 ms.
		final int interval = (PreferenceManager.getDefaultSharedPreferences(this).getInt(Consts.KEY_SLIDESHOW_SECONDS, Consts.DEFAULT_SLIDESHOW_SECONDS) * 1000);
		// Milliseconds waited so far on this slide.
		int current = 0;

		// If the shown post is a video and auto-play is on, checkVideo starts it and this worker
		// ends at once; the video's completion listener then advances the slideshow.
		boolean isVideoPlaying = checkVideo(curIndex, true);
		if (!isVideoPlaying) {
			while (isSlideShowMode && isSlideShowThreadRunning) {
				try {
					Thread.sleep(200);
					current += 200;
					if (current >= interval) {
						if (curIndex + 1 < posts.size()) {
							// Checks the same post again: if the user started its video during the
							// wait, isPlaying makes this true and the slide is not advanced.
							if (!checkVideo(curIndex, true)) {
								handler.sendEmptyMessage(MSG_WHAT_NEXT_POST);
							}
						} else {
							handler.sendEmptyMessage(MSG_WHAT_STOP_SLIDESHOW);
						}
						break;
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
		}

		// Clearing the field lets setSlideshowMode create the next worker, which the relayout
		// after next() does for the following slide.
		slideshowThread = null;
	}

	/**
	 * Starts the timer thread only when a post exists after the current one. For example, with 3
	 * posts at index 2 the else branch runs, and isSlideShowMode is cleared there, as the button
	 * shows. At most one thread runs, because a new one is created only while the field is null.
	 */
	private void setSlideshowMode(boolean isEnabled) {
		isSlideShowMode = isEnabled;
		if (isEnabled && (curIndex < posts.size() - 1)) {
			slideshowBtn.setImageResource(R.drawable.icon_slideshow_pause);
			// While the slideshow runs only its own button stays, so wallpaper, delete and history
			// can't act on a moving index.
			historyBtn.setVisibility(View.INVISIBLE);
			setAsBtn.setVisibility(View.INVISIBLE);
			deleteBtn.setVisibility(View.INVISIBLE);
			if (slideshowThread == null) {

				slideshowThread = new Thread(this);
				isSlideShowThreadRunning = true;
				slideshowThread.start();
			}

		} else {
			slideshowBtn.setImageResource(R.drawable.icon_slideshow);
			historyBtn.setVisibility(View.VISIBLE);
			setAsBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.VISIBLE);
			isSlideShowMode = false;
			// The worker sees this at its next check and ends without sending a message.
			isSlideShowThreadRunning = false;
		}
	}

	/**
	 * Fits the video into the display while keeping its aspect ratio, and needs a prepared
	 * mediaPlayer. A 640 x 360 video on an 800 x 480 display gives 800 x 450, and on 480 x 800 it
	 * gives 480 x 270. A 360 x 640 video on 480 x 800 is vertical and gets 450 x 800.
	 */
	private void setVideoSize() {

		SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);

		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight = mediaPlayer.getVideoHeight();
		int videoScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int videoScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

		float videoRatio1 = videoHeight / videoWidth;
		float videoRatio2 = videoWidth / videoHeight;
		int paramHeight = (int) (videoScreenWidth * videoRatio1);
		int paramWidth = (int) (videoScreenHeight * videoRatio2);

		ViewGroup.LayoutParams surfaceParams = videoSurface.getLayoutParams();
		if (videoWidth >= videoHeight) {// circumstance: horizontal
			surfaceParams.width = videoScreenWidth;
			if (paramHeight > videoScreenHeight) {
				surfaceParams.height = videoScreenHeight;
			} else {
				surfaceParams.height = paramHeight;
			}
		} else {// circumstance: vertical
			surfaceParams.width = paramWidth;
			surfaceParams.height = videoScreenHeight;
		}

		videoSurface.setLayoutParams(surfaceParams);
	}

	/**
	 * Tells whether the post at index is a playable video, and with willBePlay set also starts
	 * preparing it. With willBePlay set and auto-play off it returns false at once; while a video
	 * plays it returns true without looking at the post. Otherwise it copies the post's video
	 * fields into the shared video* fields and sets post.type: a link containing "youtube" or
	 * "youtu.be" together with a video id is YouTube, else a source containing "fbcdn" is a
	 * Facebook video.
	 */
	private boolean checkVideo(int index, boolean willBePlay) {
		boolean result = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (willBePlay && !settings.getBoolean(Consts.KEY_IS_AUTO_PLAY_VIDEO, true)) {
			result = false;
		} else if (isPlaying) {
			result = true;
		} else {
			Post post = posts.get(index);
			videoName = post.videoTitle;
			videoLink = post.link;
			videoId = post.videoId;
			videoSource = post.source;

			if (videoName != null) {
				if (videoLink != null && videoId != null
						&& (videoLink.contains("youtube") || videoLink.contains("youtu.be") || videoLink
								.startsWith("http://www.youtube.com/v/"))) {
					post.type = Post.TYPE_VIDEO_YOUTUBE;
					if (willBePlay) {
						preparePlayVideo(videoId, post.type);
					}
					result = true;
				} else if (videoSource != null && videoSource.contains("fbcdn")) {
					post.type = Post.TYPE_VIDEO_FACEBOOK;
					if (willBePlay) {
						preparePlayVideo(videoSource, post.type);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Adds the first pages only when photoLayout is empty: two, one for a single story, none for
	 * an empty list. The first becomes current, with its details and a "1/N" counter.
	 */
	private void setFeed() {
		int initSize = 2;

		if (photoLayout.getChildCount() == 0) {
			int feedSize = posts.size();
			if (feedSize < 2) {
				initSize = feedSize;
			}

			for (int i = 0; i < initSize; i++) {
				photoLayout.addView(createImageViewByURL(posts.get(i).pictureLink));
				if (i == 0) {
					current = photoLayout.getChildAt(0);
					photoLayout.getChildAt(i).setVisibility(View.VISIBLE);
					setPhotoInfo(0, current);
					albumCountPort.setText("1/" + posts.size());
					tempAlbumCountPort.setText("1/" + posts.size());
					albumCountLand.setText("1/" + posts.size());
					tempAlbumCountLand.setText("1/" + posts.size());
				}
			}
		}

		// Refreshes the history gallery whether or not pages were added.
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the post at index into both sets of detail views, records its video fields, and wires
	 * the play or album button on the given page view. The shown message falls back to the story
	 * text when the post has none.
	 */
	private void setPhotoInfo(int index, View view) {

		final Post post = posts.get(index);
		currentPhotosPostId = post.postId;

		videoName = post.videoTitle;
		videoLink = post.link;
		videoId = post.videoId;
		videoSource = post.source;

		String message = post.message;
		String story = post.story;
		String profileUrl = post.posterPic;

		tempPostName.setText(post.fromName);
		tempPostCommentCountPort.setText("" + post.picCommentCount);
		tempPostCommentCountLand.setText("" + post.picCommentCount);
		tempPostTimePort.setText(Utility.setTimeAgo(CollectionPreviewActivity.this, post.createdTime));
		tempPostTimeLand.setText(Utility.setTimeAgo(CollectionPreviewActivity.this, post.createdTime));
		imageLoader.DisplayImage(profileUrl, tempProfilePic);

		postName.setText(post.fromName);
		postCommentCountPort.setText("" + post.picCommentCount);
		postCommentCountLand.setText("" + post.picCommentCount);
		postTimePort.setText(Utility.setTimeAgo(CollectionPreviewActivity.this, post.createdTime));
		postTimeLand.setText(Utility.setTimeAgo(CollectionPreviewActivity.this, post.createdTime));
		imageLoader.DisplayImage(profileUrl, profilePic);

		if (videoName != null) {
			if (videoLink != null && videoId != null
					&& (videoLink.contains("youtube") || videoLink.contains("youtu.be") || videoLink
							.startsWith("http://www.youtube.com/v/"))) {
				post.type = Post.TYPE_VIDEO_YOUTUBE;
				// Each page has its own play button, so the listener captures this post and
				// restarts playback from 0.
				final ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
				playbtn.setVisibility(View.VISIBLE);
				playbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						lastPlaybackTime = 0;
						lastPlaybackDuration = 0;
						preparePlayVideo(videoId, post.type);
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Play YouTube "
								+ posts.get(curIndex).link, curIndex);
					}
				});
			} else if (videoSource != null && videoSource.contains("fbcdn")) {
				post.type = Post.TYPE_VIDEO_FACEBOOK;
				final ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
				playbtn.setVisibility(View.VISIBLE);
				playbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// This button ignores taps while the history gallery is open.
						if (historyLayout.getVisibility() != View.VISIBLE) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoSource, post.type);
							tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Play Facebook video "
									+ posts.get(curIndex).link, curIndex);
						}
					}
				});
			}
		}

		if (message != null) {
			tempPostMessage.setText(message);
			postMessage.setText(message);
		} else {
			tempPostMessage.setText(story);
			postMessage.setText(story);
		}

		// Looks for relevant_count in the link's query string. A value above 1 together with an
		// albumId turns the post into an album, replacing any video type. For example,
		// "?relevant_count=3" gives an album and "?relevant_count=1" does not. Parsing stops at
		// the first relevant_count parameter. A parameter without "=" is read as its whole text. A
		// link that is not a valid URL throws, and the exception is only logged.
		if (videoLink != null) {

			try {
				URL url = new URL(videoLink);
				String query = url.getQuery();

				if (query != null) {
					String[] params = query.split("&");
					for (String param : params) {
						String name = param.split("=")[0];
						String value = param.substring(param.indexOf("=") + 1);
						if (name.equals("relevant_count")) {
							// A value that isn't a number makes parseInt throw into the catch
							// below, leaving the video type set above.
							if (Integer.parseInt(value) > 1 && post.albumId != null) {
								post.type = Post.TYPE_ALBUM;
								final ImageButton albumBtn = (ImageButton) view.findViewById(R.id.albumBtn);
								albumBtn.setVisibility(View.VISIBLE);
								albumBtn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {

										if (historyLayout.getVisibility() != View.VISIBLE) {
											Intent intent = new Intent(CollectionPreviewActivity.this,
													PreviewActivity.class);
											intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
											// The album id is read at tap time from the shown
											// post, and the post's creation time is passed under
											// ALBUM_UNTIL.
											String albumId = posts.get(curIndex).albumId;
											intent.putExtra(ALBUM_ID, albumId);
											intent.putExtra(ALBUM_UNTIL, post.createdTime);
											intent.putExtra(DATA_TYPE, DATA_TYPE_ALBUM);
											startActivity(intent);
											tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Open album "
													+ albumId, curIndex);
											System.gc();
										}
									}
								});
							}
							return;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Discards every page and rebuilds around pos: child 0 is the shown post, then the previous
	 * and then the following post when they exist. With 5 posts, pos 2 gives pages 2, 1, 3; pos 0
	 * gives 0, 1; pos 4 gives 4, 3. An empty list leaves photoLayout empty and the counters
	 * unchanged. next() and prev() rely on this order.
	 */
	private void moveTo(int pos) {
		curIndex = pos;
		int dataSize = posts.size();

		photoLayout.removeAllViews();

		if (dataSize > 0) {
			if (curIndex == 0) {
				current = createImageViewByURL(posts.get(curIndex).pictureLink);
				current.setVisibility(View.VISIBLE);
				setPhotoInfo(curIndex, current);
				photoLayout.addView(current);
				if (dataSize >= 2) {
					photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
				}
			} else {
				current = createImageViewByURL(posts.get(curIndex).pictureLink);
				current.setVisibility(View.VISIBLE);
				setPhotoInfo(curIndex, current);
				photoLayout.addView(current);
				photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
				if (dataSize >= 3) {
					if (curIndex < dataSize - 1) {
						photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
					}
				}
			}
			// Fits the shown picture to the screen and turns zooming off.
			resetImage(current);
			albumCountPort.setText((curIndex + 1) + "/" + posts.size());
			tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
			albumCountLand.setText((curIndex + 1) + "/" + posts.size());
			tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
		}
	}

	/**
	 * Slides to the following post, stopping any video first. At index 0 the second page is the
	 * target. In the middle, child 2 is slid in and the previous page, child 1, is dropped
	 * afterwards. At the last post nothing moves and only the attempt is tracked. Index, details
	 * and buttons change when the slide-in starts; the pages are rebuilt in a Runnable posted when
	 * it ends.
	 */
	private void next() {

		boolean isOK = false;
		int dataSize = posts.size();
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.change_out_page);
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);

		if (curIndex == 0 && dataSize >= 2) {
			current = photoLayout.getChildAt(0);
			next = photoLayout.getChildAt(1);
			resetImage(next);
			// At index 0 there is no previous page to drop.
			toBeRemoved = null;
			isOK = true;
		} else if (curIndex == dataSize - 1) {
			tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the next "
					+ posts.get(curIndex).postId, curIndex);
		} else if (dataSize >= 3) {
			current = photoLayout.getChildAt(0);
			toBeRemoved = photoLayout.getChildAt(1);
			// Adds the following page when only two pages are held, so child 2 exists.
			if (photoLayout.getChildCount() < 3) {
				photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
			}
			next = photoLayout.getChildAt(2);
			resetImage(next);
			isOK = true;
		}

		// Captured so the listener compares with the count at the start of the move.
		final int max_size = dataSize;
		if (isOK) {
			isPlaying = false;
			hidePlaybackControl();
			inAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Moving the index at the start lets the strip and buttons show the new post
					// while its page slides in.
					if (curIndex + 1 <= max_size - 1) {
						curIndex++;
						setPhotoInfo(curIndex, next);
						resetPlayAlbumButtons(next, curIndex);
					}
					isMoving = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					current.setVisibility(View.GONE);
					current.setAnimation(null);
					if (curIndex + 1 <= max_size - 1) {

						// Posted so views are removed and added after the animation callback
						// returns rather than during it.
						handler.post(new Runnable() {
							@Override
							public void run() {

								if (toBeRemoved != null) {
									photoLayout.removeView(toBeRemoved);
								}

								photoLayout.removeView(current);
								toBeRemoved = null;
								// With the old page gone, the new one is child 0, and fresh pages
								// for the previous and following posts are appended. From index 0
								// of 3 posts, pages 0, 1 become 1, 0, 2.
								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								current = photoLayout.getChildAt(0);

								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								// The page may not have its scaled image yet, so the image is
								// requested again.
								if (!picture.isLoaded) {
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink,
											CollectionPreviewActivity.this, picture);
								}

								if (isSlideShowMode) {
									// hide album button on slide show mode
									ImageButton albumBtn = (ImageButton) current.findViewById(R.id.albumBtn);
									albumBtn.setVisibility(View.GONE);
								}

								isMoving = false;
								// The previous worker has ended, so this starts a worker for the
								// new slide while slideshow mode is on.
								setSlideshowMode(isSlideShowMode);
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the next "
										+ posts.get(curIndex).fromId, curIndex);
							}
						});
					} else {
						// The last post was reached: only its page and its predecessor are kept,
						// so from index 1 of 3, pages 1, 0, 2 become 2, 1, and the slideshow ends
						// with a toast.
						handler.post(new Runnable() {
							@Override
							public void run() {
								photoLayout.removeView(toBeRemoved);
								photoLayout.removeView(current);
								toBeRemoved = null;

								current = photoLayout.getChildAt(0);
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded) {
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink,
											CollectionPreviewActivity.this, picture);
								}

								if (isSlideShowMode) {
									// hide album button on slide show mode
									ImageButton albumBtn = (ImageButton) current.findViewById(R.id.albumBtn);
									albumBtn.setVisibility(View.GONE);
								}

								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));

								isMoving = false;
								setSlideshowMode(false);
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								Toast.makeText(CollectionPreviewActivity.this, R.string.noMoreFuns, Toast.LENGTH_LONG)
										.show();

								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the last "
										+ posts.get(curIndex).fromId, curIndex);
							}
						});
					}
				}

			});
			// The old post's comments are dropped at once.
			comments.clear();
			commentListAdapter.notifyDataSetChanged();
			current.startAnimation(outAnimation);
			if (next != null) {
				next.startAnimation(inAnimation);
				next.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Mirror of next() toward the start, and it always ends the slideshow. At the last post, child
	 * 1, the previous page, is slid in; in the middle child 1 is slid in, and child 2, the
	 * following page, is hidden at once and removed afterwards. At index 0 nothing moves.
	 */
	private void prev() {

		boolean isOK = false;
		int dataSize = posts.size();
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.change_out_page);
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		// At the last post there is no following page, so nothing is dropped.
		if (curIndex == dataSize - 1 && dataSize >= 2) {
			current = photoLayout.getChildAt(0);
			next = photoLayout.getChildAt(1);
			resetImage(next);
			toBeRemoved = null;
			isOK = true;
		} else if (curIndex == 0) {
			tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the prev " + posts.get(curIndex).fromId,
					curIndex);
		} else if (dataSize >= 3) {
			current = photoLayout.getChildAt(0);
			next = photoLayout.getChildAt(1);
			// Child 2 exists only when the shown post has a successor.
			if (photoLayout.getChildAt(2) != null) {
				toBeRemoved = photoLayout.getChildAt(2);
				toBeRemoved.setVisibility(View.GONE);
			}
			resetImage(next);
			isOK = true;
		}

		if (isOK) {
			isPlaying = false;
			hidePlaybackControl();
			setSlideshowMode(false);
			inAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (curIndex - 1 >= 0) {
						curIndex--;
						setPhotoInfo(curIndex, next);
						resetPlayAlbumButtons(next, curIndex);
					}
					isMoving = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					current.setVisibility(View.GONE);
					current.setAnimation(null);
					if (curIndex - 1 >= 0) {
						// Pages become the new post, its predecessor and its successor; from the
						// last of 3 posts, pages 2, 1 become 1, 0, 2.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (toBeRemoved != null) {
									photoLayout.removeView(toBeRemoved);
								}
								photoLayout.removeView(current);
								toBeRemoved = null;
								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								current = photoLayout.getChildAt(0);

								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded) {
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink,
											CollectionPreviewActivity.this, picture);
								}

								isMoving = false;
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the prev "
										+ posts.get(curIndex).fromId, curIndex);
							}
						});
					} else {
						// Index 0 was reached: only it and its successor remain, so from index 1
						// of 3, pages 1, 0, 2 become 0, 1.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (toBeRemoved != null) {
									photoLayout.removeView(toBeRemoved);
								}
								photoLayout.removeView(current);
								toBeRemoved = null;
								current = photoLayout.getChildAt(0);
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded) {
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink,
											CollectionPreviewActivity.this, picture);
								}
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								isMoving = false;

								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the first "
										+ posts.get(curIndex).fromId, curIndex);
							}
						});
					}
				}

			});
			comments.clear();
			commentListAdapter.notifyDataSetChanged();
			current.startAnimation(outAnimation);
			next.startAnimation(inAnimation);
			next.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the prepare message first so the page shows the spinner while the URL is found. A
	 * YouTube URL is resolved on a new thread, which sends either the play message with the URL or
	 * the no-URL message; a Facebook source already is a URL and is sent at once.
	 */
	private void preparePlayVideo(final String videoUrl, final int type) {
		// Send play message
		handler.sendEmptyMessage(MSG_WHAT_PREPARE_PLAY_VIDEO);

		if (type == Post.TYPE_VIDEO_YOUTUBE) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					isPlaying = true;
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(CollectionPreviewActivity.this);
					// With the HD preference on, the formats "37", "22" and "18" are tried in that
					// order from the map; otherwise only "18" is asked for. A null result on
					// either route leads to the no-URL message.
					if (settings.getBoolean(Consts.IS_HD_FIRST, false)) {
						lastPlaybackUrl = null;
						// try the stream formats in order of preference
						Map<String, String> urlMap = YouTubeVideoURLFinder.getUrlMap(videoId);
						String url = urlMap.get("37");
						if (url != null) {
							lastPlaybackUrl = url;
						} else {
							url = urlMap.get("22");
							if (url != null) {
								lastPlaybackUrl = url;
							} else {
								url = urlMap.get("18");
								if (url != null) {
									lastPlaybackUrl = url;
								}
							}
						}
					} else {
						lastPlaybackUrl = YouTubeVideoURLFinder.findYouTubeSourceUrl("18", videoId);
					}

					if (lastPlaybackUrl != null) {
						Message msg = new Message();
						msg.what = MSG_WHAT_PLAY_VIDEO;
						msg.obj = lastPlaybackUrl;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
					}
				}
			});

			t.start();

		} else if (type == Post.TYPE_VIDEO_FACEBOOK) {
			if (videoUrl != null) {
				isPlaying = true;
				Message msg = new Message();
				msg.what = MSG_WHAT_PLAY_VIDEO;
				lastPlaybackUrl = videoUrl;
				msg.obj = lastPlaybackUrl;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Reuses the player through reset() when one exists, so only one MediaPlayer is held at a
	 * time. A source that can't be set or prepared is reported as one without a URL.
	 */
	private void playVideo(String videoUrl) {

		// reset() returns an existing player to its idle state so setDataSource can be called
		// again.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		} else {
			mediaPlayer = new MediaPlayer();
		}

		SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
		FrameLayout videoContainer = (FrameLayout) current.findViewById(R.id.videoContainer);
		// When the overlay is visible and the picture isn't zoomable, or no page exists, touches
		// aren't consumed and reach the activity's gesture handling; otherwise the video container
		// takes them.
		videoContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				if (controlLayoutVisibility == View.VISIBLE) {
					if (current != null) {
						TouchImageView imageView = (TouchImageView) current.findViewById(R.id.picture);
						if (!imageView.isZoomable) {
							result = false;
						}
					} else {
						result = false;
					}
				}

				return result;
			}

		});

		surfaceHolder = videoSurface.getHolder();
		mediaPlayer.setDisplay(surfaceHolder);
		playBtn.setImageResource(R.drawable.btn_play);

		try {
			mediaPlayer.setDataSource(videoUrl);
			// The prepared callback arrives later through the main thread's message loop, so
			// setting the listener right after prepareAsync still catches it.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					setVideoSize();
					// Resumes at the saved position when there is one; the play buttons and swipes
					// set it to 0 before starting.
					if (lastPlaybackTime != 0) {
						mediaPlayer.seekTo(lastPlaybackTime);
					}
					lastPlaybackDuration = mediaPlayer.getDuration();
					curPlaybackDuration.setText(Utility.secondsToTime(lastPlaybackDuration / 1000));
					playbackProgress.setMax(lastPlaybackDuration);
					playBtn.setImageResource(R.drawable.btn_pause);

					playBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.pause();
								playBtn.setImageResource(R.drawable.btn_play);
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY,
										"Pause play " + posts.get(curIndex).link, curIndex);
							} else {
								mediaPlayer.start();
								playBtn.setImageResource(R.drawable.btn_pause);
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY,
										"Resume play " + posts.get(curIndex).link, curIndex);
							}
						}
					});

					playbackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (mediaPlayer != null) {
								mediaPlayer.seekTo(seekBar.getProgress());
								tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY,
										"Seek to " + posts.get(curIndex).link, seekBar.getProgress());
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && mediaPlayer != null) {
								curPlaybackTime.setText(Utility.secondsToTime(progress / 1000));
							}
						}
					});

					final ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
					loading.setVisibility(View.GONE);

					// The user may have moved on by the time preparation ends; if the shown post
					// isn't a video and nothing is marked playing, the player is released instead
					// of started.
					if (checkVideo(curIndex, false)) {
						player.setVisibility(View.VISIBLE);
						ad.setVisibility(View.GONE);
						mediaPlayer.start();
						isPlaying = true;
						// A previous poller is told to stop before a new one takes this player.
						if (playbackThread != null)
							playbackThread.isRunning = false;
						playbackThread = new PlaybackThread();
						playbackThread.player = mediaPlayer;
						playbackThread.start();
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Play video " + posts.get(curIndex).link,
								curIndex);
					} else {
						isPlaying = false;
						mediaPlayer.release();
						mediaPlayer = null;
						if (playbackThread != null) {
							playbackThread.isRunning = false;
							playbackThread.player = null;
						}
						playbackThread = null;
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playBtn.setImageResource(R.drawable.btn_play);

					// In slideshow mode the end of a video resets the saved position and moves on
					// to the next post, or at the last post ends the slideshow.
					if (isSlideShowMode) {
						lastPlaybackTime = 0;
						lastPlaybackDuration = 0;
						isPlaying = false;
						if (curIndex + 1 < posts.size()) {
							next();
						} else {
							setSlideshowMode(false);
						}

					}
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Complete playing video "
							+ posts.get(curIndex).link, curIndex);
				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
		} catch (Exception ex) {
			ex.printStackTrace();
			handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
		}
	}

	/**
	 * Polls the player every 500 ms while isRunning is set and player is non-null; clearing either
	 * stops it. On each tick while playing, it reattaches the display to the shown page's surface,
	 * saves the position in lastPlaybackTime and sends it for the time label and seek bar.
	 * Exceptions are logged and polling goes on.
	 */
	class PlaybackThread extends Thread {
		boolean isRunning = true;

		private MediaPlayer player;

		@Override
		public void run() {

			while (isRunning && player != null) {
				try {
					Thread.sleep(500);
					if (player != null && player.isPlaying()) {
						SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
						surfaceHolder = videoSurface.getHolder();
						player.setDisplay(surfaceHolder);

						lastPlaybackTime = player.getCurrentPosition();
						Message msg = new Message();
						msg.what = MSG_WHAT_SET_VIDEO_TIME;
						msg.arg1 = lastPlaybackTime;
						handler.sendMessage(msg);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}

	}

	/**
	 * Slides postAndComment up by screenHeight - headerHeight over COMMENT_ANIM_DURATION, then
	 * sets zero margins at the end, since a translate animation moves only the drawing and not the
	 * layout. An 800 px screen with a 165 px header slides 635 px. Opening ends the slideshow and
	 * hides the bottom strip.
	 */
	private void openComment() {
		if (!isOpen) {
			final int paddingHeight = screenHeight - headerHeight;
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, -paddingHeight);
			animation.setDuration(COMMENT_ANIM_DURATION);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					commentList.setBackgroundColor(Color.BLACK);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					params.height = screenHeight;
					postAndComment.clearAnimation();
					postAndComment.setLayoutParams(params);
				}
			});

			comments.clear();
			currentPhotosPostId = posts.get(curIndex).postId;
			storyLayout.setVisibility(View.VISIBLE);
			commentText.setVisibility(View.VISIBLE);
			postLayout.setVisibility(View.INVISIBLE);
			postAndComment.startAnimation(animation);
			isOpen = true;
			setSlideshowMode(false);
		}
	}

	/**
	 * Reverse of openComment: slides down by the same amount, then restores the closed margins
	 * that restoreState also uses and hides the panel. isOpen is cleared when the slide starts,
	 * not when it ends.
	 */
	public void closeComment() {
		if (isOpen) {
			final int paddingHeight = screenHeight - (headerHeight);
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, paddingHeight);
			Animation alphaAnimation = new AlphaAnimation(1.0f, 0f);
			alphaAnimation.setDuration(COMMENT_ANIM_DURATION);
			animation.setDuration(COMMENT_ANIM_DURATION);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
					params.setMargins(0, paddingHeight, 0, -paddingHeight);
					params.height = screenHeight;

					postAndComment.setLayoutParams(params);
					postAndComment.clearAnimation();
					commentText.setVisibility(View.INVISIBLE);
					storyLayout.setVisibility(View.GONE);
					postLayout.setVisibility(View.VISIBLE);
				}

			});
			postAndComment.startAnimation(animation);
			isOpen = false;
		}
	}

	/**
	 * Collects the data-source and download actions into one filter and registers the receiver
	 * with the Context, where it stays registered until it is unregistered.
	 */
	private void registerReceiver(BroadcastReceiver broadcastReceiver) {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FacebookDataSource.NEW_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.NEW_NONE);
		intentFilter.addAction(FacebookDataSource.ALBUM_PHOTO_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.ALBUM_PHOTO_COMMENTS_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.ALBUM_PHOTO_COMMENTS_NONE);
		intentFilter.addAction(FacebookDataSource.ALBUM_INFO_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.COMMENTS_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.COMMENTS_NONE);
		intentFilter.addAction(FacebookDataSource.STREAM_QUERY_DONE);
		intentFilter.addAction(FacebookDataSource.STREAM_NONE);
		intentFilter.addAction(FacebookDataSource.USER_INFO_DONE);
		// error
		intentFilter.addAction(FacebookDataSource.STREAM_ERROR);
		intentFilter.addAction(FacebookDataSource.FACEBOOK_ERROR);
		intentFilter.addAction(FacebookDataSource.COMMENTS_ERROR);
		intentFilter.addAction(FacebookDataSource.ALBUM_PHOTO_COMMENTS_ERROR);
		// download
		intentFilter.addAction(DownloadService.DOWNLOAD_END);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands activity results to the Facebook object so an authorization flow can complete.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed reach the gesture detector here.
		return detector.onTouchEvent(event);
	}

	/**
	 * With the overlay shown, zooming is turned off and events go straight to the views. With it
	 * hidden the picture becomes zoomable; while it reports zooming the detector is skipped, so a
	 * pinch can't count as a fling, and otherwise the detector sees each event before the views
	 * do.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (controlLayoutVisibility != View.GONE) {
			if (current != null) {
				TouchImageView imageView = (TouchImageView) current.findViewById(R.id.picture);
				imageView.setZoomable(false);
			}
			isZooming = false;
			return super.dispatchTouchEvent(event);
		} else if (current != null) {
			TouchImageView imageView = (TouchImageView) current.findViewById(R.id.picture);
			int type = posts.get(curIndex).type;
			imageView.setZoomable(controlLayoutVisibility == View.GONE);
			if (imageView.isZooming()) {
				isZooming = true;
			} else {
				isZooming = false;
				detector.onTouchEvent(event);
			}
			return super.dispatchTouchEvent(event);
		} else {
			isZooming = false;
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * A fling counts when its horizontal travel exceeds SWIPE_MIN_DISTANCE and no move is running.
	 * A leftward fling (negative vX) goes to the next post and ends only the current slideshow
	 * worker, so the relayout after next() starts a new one; a rightward fling goes back and ends
	 * slideshow mode. While the history gallery shows, flings are swallowed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		boolean result = false;
		int distance = (int) Math.abs(e1.getX() - e2.getX());

		// result = true and finish the event handling
		if (historyLayout.getVisibility() == View.VISIBLE) {
			result = true;
		} else if (distance > SWIPE_MIN_DISTANCE && !isMoving && vX < 0) {
			isSlideShowThreadRunning = false;
			lastPlaybackTime = 0;
			lastPlaybackDuration = 0;
			next();
		} else if (distance > SWIPE_MIN_DISTANCE && !isMoving && curIndex - 1 >= 0 && vX > 0) {
			setSlideshowMode(false);
			lastPlaybackTime = 0;
			lastPlaybackDuration = 0;
			prev();
		}

		return result;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		// Toggles the button row: with the overlay and buttons shown the buttons are hidden,
		// otherwise both the overlay and the buttons are shown. Ignored while zooming or while the
		// gallery is open.
		if (!isZooming && historyLayout.getVisibility() == View.GONE) {
			if (controlLayoutVisibility != View.GONE && controlBtnLayout.getVisibility() == View.VISIBLE) {
				controlBtnLayout.setVisibility(View.INVISIBLE);
			} else {
				controlLayoutVisibility = View.VISIBLE;
				controlLayout.setVisibility(controlLayoutVisibility);
				controlBtnLayout.setVisibility(View.VISIBLE);
			}
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			settings.edit().putInt(Consts.CONTROL_VISIBILITY, controlBtnLayout.getVisibility()).commit();
		}
		if (controlBtnLayout.getVisibility() == View.VISIBLE) {
			tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Switch control", 1);
		} else {
			tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Switch control", 0);
		}

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		// Flips the overlay using controlLayout's actual visibility, then updates the page's album
		// and play buttons.
		if (!isZooming) {
			if (historyLayout.getVisibility() == View.GONE) {
				controlLayoutVisibility = controlLayout.getVisibility();
				if (controlLayoutVisibility == View.GONE) {
					controlLayoutVisibility = View.VISIBLE;
				} else {
					controlLayoutVisibility = View.GONE;
				}
				resetPlayAlbumButtons(current, curIndex);
				controlLayout.setVisibility(controlLayoutVisibility);
			}
			if (controlLayoutVisibility == View.VISIBLE) {
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Fullscreen", 1);
			} else {
				tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Fullscreen", 0);
			}
		}
		return false;
	}

	/**
	 * Hides the album button when the overlay is hidden or a slideshow runs, and otherwise shows
	 * it for album posts. The play button is shown for video posts that aren't playing; this
	 * method never hides it.
	 */
	private void resetPlayAlbumButtons(View view, int index) {
		if (view != null) {
			ImageButton albumBtn = (ImageButton) view.findViewById(R.id.albumBtn);
			ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
			int type = posts.get(index).type;
			if (controlLayoutVisibility == View.GONE || isSlideShowMode) {
				albumBtn.setVisibility(View.GONE);
			} else {
				if (type == Post.TYPE_ALBUM) {
					albumBtn.setVisibility(View.VISIBLE);
				} else if ((type == Post.TYPE_VIDEO_FACEBOOK || type == Post.TYPE_VIDEO_YOUTUBE)
						&& (!isPlaying)) {
					playbtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				// Back closes one layer at a time, in order: comment panel, video, zoom, history
				// gallery. Closing any of these also ends the slideshow and consumes the key.
				if (isPlaying || isOpen || isSlideShowMode || postLayout.getVisibility() != View.VISIBLE || isZooming) {

					if (isOpen) {
						closeComment();
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_KEY_DOWN,
								"Close comment " + posts.get(curIndex).postId, curIndex);
					} else if (isPlaying) {
						// hidePlaybackControl releases the player but leaves the page as it is, so
						// the picture and play button are restored here.
						hidePlaybackControl();
						final ImageButton playbtn = (ImageButton) current.findViewById(R.id.playbtn);
						playbtn.setVisibility(View.VISIBLE);
						final ImageView picture = (ImageView) current.findViewById(R.id.picture);
						picture.setVisibility(View.VISIBLE);
						final SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
						videoSurface.setVisibility(View.GONE);
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_KEY_DOWN,
								"Stop play " + posts.get(curIndex).link, mediaPlayer != null? mediaPlayer.getCurrentPosition() : -1);
					} else if (isZooming) {
						resetImage(current);
						isZooming = false;
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_KEY_DOWN,
								"Stop zooming " + posts.get(curIndex).postId, curIndex);
					} else if (postLayout.getVisibility() != View.VISIBLE) {
						historyLayout.setVisibility(View.GONE);
						postLayout.setVisibility(View.VISIBLE);
						slideshowBtn.setVisibility(View.VISIBLE);
						setAsBtn.setVisibility(View.VISIBLE);
						deleteBtn.setVisibility(View.VISIBLE);
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "History", 0);
					}

					setSlideshowMode(false);
					return true;
				} else if (init) {
					Intent intent = new Intent(this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return true;
				} else {

					return super.onKeyDown(keyCode, event);
				}

			case KeyEvent.KEYCODE_MEDIA_STOP:
				if (isPlaying) {
					hidePlaybackControl();
					final ImageButton playbtn = (ImageButton) current.findViewById(R.id.playbtn);
					playbtn.setVisibility(View.VISIBLE);
					final ImageView picture = (ImageView) current.findViewById(R.id.picture);
					picture.setVisibility(View.VISIBLE);
					final SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
					videoSurface.setVisibility(View.GONE);
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_KEY_DOWN,
							"Stop play " + posts.get(curIndex).link, mediaPlayer != null? mediaPlayer.getCurrentPosition() : -1);
				}
				isSlideShowMode = false;
				setSlideshowMode(isSlideShowMode);
				break;
				
			case KeyEvent.KEYCODE_DEL:
				delete();
				break;

			// Up shows the overlay when hidden and opens the comment panel when it is already
			// shown; down hides the overlay unless the panel is open.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (historyLayout.getVisibility() == View.GONE) {
					controlLayoutVisibility = controlLayout.getVisibility();
					if (controlLayoutVisibility == View.GONE) {
						controlLayoutVisibility = View.VISIBLE;

						resetPlayAlbumButtons(current, curIndex);
						controlLayout.setVisibility(controlLayoutVisibility);
					} else {
						openComment();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (!isOpen && historyLayout.getVisibility() == View.GONE) {
					controlLayoutVisibility = controlLayout.getVisibility();
					if (controlLayoutVisibility == View.VISIBLE) {
						controlLayoutVisibility = View.GONE;
						resetPlayAlbumButtons(current, curIndex);
						controlLayout.setVisibility(controlLayoutVisibility);
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (historyLayout.getVisibility() == View.GONE) {
					if (!isOpen) {
						prev();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (historyLayout.getVisibility() == View.GONE) {
					if (!isOpen) {
						next();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Enter acts on the type that setPhotoInfo or checkVideo set on the shown post,
				// using the video fields that setPhotoInfo stored for it.
				if (historyLayout.getVisibility() == View.GONE) {
					if (!isOpen && (posts.size() > 0)) {
						Post post = posts.get(curIndex);

						if (post.type == Post.TYPE_VIDEO_YOUTUBE) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoId, post.type);
							tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY,
									"Play YouTube " + posts.get(curIndex).link, curIndex);
						} else if (post.type == Post.TYPE_VIDEO_FACEBOOK) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoSource, post.type);
							tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY,
									"Play Facebook video " + posts.get(curIndex).link, curIndex);
						} else if (post.type == Post.TYPE_ALBUM) {
							Intent intent = new Intent(this, PreviewActivity.class);
							intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
							String albumId = posts.get(curIndex).albumId;
							intent.putExtra(ALBUM_ID, albumId);
							intent.putExtra(ALBUM_UNTIL, post.createdTime);
							intent.putExtra(DATA_TYPE, DATA_TYPE_ALBUM);
							startActivity(intent);
							tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_CLICK, "Open album " + albumId, curIndex);
							System.gc();
						}
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				break;
			// Play resumes a paused video; with no video it starts the slideshow unless one runs
			// already or the gallery is open.
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (mediaPlayer != null && isPlaying) {
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						playBtn.setImageResource(R.drawable.btn_pause);
						tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Resume play "
								+ posts.get(curIndex).link, curIndex);
					}
				} else {
					// start the slideshow
					if (isSlideShowMode || historyLayout.getVisibility() != View.GONE) {
						break;
					}
					isSlideShowMode = true;
					setSlideshowMode(isSlideShowMode);

				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playBtn.setImageResource(R.drawable.btn_play);
					tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_PLAY, "Pause play "
							+ posts.get(curIndex).link, curIndex);
				}
				break;
			default:
				break;
		}

		// Keys handled above still fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the poller, releases the player and hides the player bar, then shows the ad in
	 * portrait only.
	 */
	private void hidePlaybackControl() {
		isPlaying = false;
		if (current != null) {
			final ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
			loading.setVisibility(View.GONE);
		}
		if (playbackThread != null) {
			playbackThread.isRunning = false;
			playbackThread.player = null;
		}
		playbackThread = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ad.setVisibility(View.VISIBLE);
		} else {
			ad.setVisibility(View.GONE);
		}
		player.setVisibility(View.GONE);
	}

	/**
	 * Inflates a page that stays GONE until it is made current. The picture loads through
	 * scaledImageLoader, and the surface uses the push-buffer type that older platform versions
	 * need for video output. Each call replaces the surfaceHolder field.
	 */
	private View createImageViewByURL(String url) {
		FrameLayout picFrame = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.photos, null);

		TouchImageView vi = (TouchImageView) picFrame.findViewById(R.id.picture);
		picFrame.setVisibility(View.GONE);

		vi.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		scaledImageLoader.DisplayImage(url, this, vi);

		SurfaceView videoSurface = (SurfaceView) picFrame.findViewById(R.id.videoSurface);
		surfaceHolder = videoSurface.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder arg0) {}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
		});

		return picFrame;
	}

	/**
	 * Handles rotation in place: remeasures the screen, resizes storyLayout, reapplies the
	 * orientation layout and refits the shown picture.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				screenHeight * 2);
		storyLayout.setLayoutParams(layout);

		restoreState(newConfig.orientation);

		resetImage(current);
		isZooming = false;
		tracker.trackEvent(Tracker.CATEGORY_COLLECTION_PREVIEW, Tracker.ACTION_ON_ROTATE, "Change orientation", newConfig.orientation);
	}

	/**
	 * Builds a fit-centre matrix from the smaller of the two scale factors, with the spare space
	 * split evenly on the other axis. A 1000 x 500 picture on a 480 x 800 display gets scale 0.48
	 * and a vertical offset of (800 - 240) / 2 = 280. The view's drawable must be set; a null view
	 * is skipped.
	 */
	private void resetImage(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (view != null) {
			TouchImageView imageView = (TouchImageView) view.findViewById(R.id.picture);
			Drawable d = imageView.getDrawable();
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();

			Matrix matrix = new Matrix();
			float sx = (float) dm.widthPixels / (float) width;
			float sy = (float) dm.heightPixels / (float) height;

			float s = 0;
			if (sx >= sy) {
				s = sy;
			} else {
				s = sx;
			}

			if (sx <= sy) {
				float t = (dm.heightPixels - height * s) / 2;
				// Values are in row order: scale x, skew, translate x, skew, scale y, translate y,
				// then the perspective row.
				matrix.setValues(new float[] { s, 0, 0, 0, s, t, 0, 0, 1 });
			} else {
				float t = (dm.widthPixels - width * s) / 2;
				matrix.setValues(new float[] { s, 0, t, 0, s, 0, 0, 0, 1 });
			}

			imageView.setZoomable(false);
			imageView.setInitMatrix(matrix);
			imageView.setImageMatrix(matrix);
			imageView.postInvalidate();
		}

	}

	/**
	 * Sets headerHeight to 110 dp in portrait or 80 dp otherwise, with button margins of 24 or 8
	 * dp, and hides the top row, counters and times in both sets of post views. It then places
	 * postAndComment either open at the top or closed, with only headerHeight showing at the
	 * bottom. At density 2 in portrait on a 1280 px screen, the header is 220 px and the closed
	 * top margin is 1060 px.
	 */
	@SuppressWarnings("deprecation")
	private void restoreState(int orientation) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerHeight = (int) (110 * dm.density);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBtnMargin.getLayoutParams();
			params.topMargin = (int) (24 * dm.density);
			params.bottomMargin = (int) (24 * dm.density);
			controlBtnMargin.setLayoutParams(params);

			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) slideshowBtn.getLayoutParams();
			params1.topMargin = (int) (24 * dm.density);
			params1.bottomMargin = (int) (24 * dm.density);
			slideshowBtn.setLayoutParams(params1);

			postTopLayout.setVisibility(View.GONE);
			albumCountPort.setVisibility(View.GONE);
			albumCountLand.setVisibility(View.GONE);
			postCommentCountPort.setVisibility(View.GONE);
			postCommentCountLand.setVisibility(View.GONE);
			postTimePort.setVisibility(View.GONE);
			postTimeLand.setVisibility(View.GONE);

			tempPostTopLayout.setVisibility(View.GONE);
			tempAlbumCountPort.setVisibility(View.GONE);
			tempAlbumCountLand.setVisibility(View.GONE);
			tempPostCommentCountPort.setVisibility(View.GONE);
			tempPostCommentCountLand.setVisibility(View.GONE);
			tempPostTimePort.setVisibility(View.GONE);
			tempPostTimeLand.setVisibility(View.GONE);

			// In portrait the ad shows unless a video plays; landscape always hides it.
			if (!isPlaying) {
				ad.setVisibility(View.VISIBLE);
			}

		} else {
			headerHeight = (int) (80 * dm.density);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBtnMargin.getLayoutParams();
			params.topMargin = (int) (8 * dm.density);
			params.bottomMargin = (int) (8 * dm.density);
			controlBtnMargin.setLayoutParams(params);

			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) slideshowBtn.getLayoutParams();
			params1.topMargin = (int) (8 * dm.density);
			params1.bottomMargin = (int) (8 * dm.density);
			slideshowBtn.setLayoutParams(params1);

			postTopLayout.setVisibility(View.GONE);
			albumCountPort.setVisibility(View.GONE);
			albumCountLand.setVisibility(View.GONE);
			postCommentCountPort.setVisibility(View.GONE);
			postCommentCountLand.setVisibility(View.GONE);
			postTimePort.setVisibility(View.GONE);
			postTimeLand.setVisibility(View.GONE);

			tempPostTopLayout.setVisibility(View.GONE);
			tempAlbumCountPort.setVisibility(View.GONE);
			tempAlbumCountLand.setVisibility(View.GONE);
			tempPostCommentCountPort.setVisibility(View.GONE);
			tempPostCommentCountLand.setVisibility(View.GONE);
			tempPostTimePort.setVisibility(View.GONE);
			tempPostTimeLand.setVisibility(View.GONE);

			ad.setVisibility(View.GONE);
		}

		// Refits the video surface to the new screen shape while a video plays.
		if (isPlaying) {
			setVideoSize();
		}

		if (isOpen) {
			storyLayout.setVisibility(View.VISIBLE);
			postLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			params.height = screenHeight;
			postAndComment.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams paramsPost = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
			paramsPost.height = screenHeight;
			paramsPost.setMargins(0, screenHeight - headerHeight, 0, -(screenHeight - headerHeight));
			postAndComment.setLayoutParams(paramsPost);
		}
	}

}
