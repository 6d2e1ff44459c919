/*
 * Shows news-feed posts, a friend's wall or an album's photos one at a time as a full-screen
 * swipeable pager, with comments, video playback, a slideshow and like, share and download
 * actions. onCreate reads the launch extras, logs in through the Facebook SDK when needed and asks
 * FacebookDataSource for data. Results come back as broadcasts to DataReceiver, which appends to
 * posts and hands UI work to the main-thread handler. photoLayout holds at most three inflated
 * page frames around curIndex, with child 0 the page shown; next(), prev() and moveTo() rebuild
 * that window. Worker threads (slideshow, playback ticker, video URL lookup, login) reach the UI
 * only through handler messages, and activityId tags every request so each screen instance ignores
 * broadcasts meant for another.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;
import com.millennialmedia.android.MMAdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The Runnable side is the slideshow timer: setSlideshowMode passes this object to a new Thread,
 * so run() below runs off the main thread. The OnGestureListener side receives taps, flings and
 * long presses that the GestureDetector built in onCreate passes on.
 */
public class PreviewActivity extends Activity implements OnGestureListener, Runnable {
	private static final String DATA_TYPE = "dataType";
	private static final String ALBUM_UNTIL = "albumUntil";
	private static final String ALBUM_ID = "albumId";
	private static final String UID = "uid";
	/**
	 * Boolean extra naming an entry-screen launch; package-visible so other screens can set it on
	 * the intent that opens this one.
	 */
	static final String INIT = "init";
	private static final String ACTIVITY_ID = "activityId";
	/**
	 * Shared across all instances: seeded with a random 0..999 by the entry screen, then
	 * pre-incremented for every wall or album screen opened from here, so each live instance gets
	 * its own id to match broadcasts against.
	 */
	static int NEW_ACTIVITY_ID = 0;
	
	/**
	 * Message codes for handler; background threads and DataReceiver send these so that all view
	 * changes run on the main thread.
	 */
	private static final int MSG_WHAT_FEED = 1;
	private static final int MSG_WHAT_COMMENTS = 2;
	private static final int MSG_WHAT_NO_COMMENTS = 3;
	private static final int MSG_WHAT_PLAY_VIDEO = 4;
	private static final int MSG_WHAT_SET_VIDEO_TIME = 5;
	private static final int MSG_WHAT_NEXT_POST = 6;
	private static final int MSG_WHAT_STOP_SLIDESHOW = 7;
	private static final int MSG_WHAT_PREPARE_PLAY_VIDEO = 8;
	private static final int MSG_WHAT_PLAY_VIDEO_NO_URL = 9;
	
	/**
	 * Id that FacebookDataSource echoes back in its broadcasts; -1 when the launching intent
	 * carried no id and the screen is not the entry screen.
	 */
	private int activityId;
	private static final int DATA_TYPE_FEED = 1;
	private static final int DATA_TYPE_ALBUM = 2;
	
	private static final int COMMENT_ANIM_DURATION = 500;
	
	private boolean init;/* Set when launched as the entry screen; the back key then opens HomeActivity */
	
	private FrameLayout root;
	private RelativeLayout loadingLayout;
	private MMAdView loadingAd;
	private FrameLayout photoLayout;
	/**
	 * current is the visible page frame (photoLayout child 0 once a move settles), next is the
	 * frame being animated in, and toBeRemoved is the neighbour on the far side that next() or
	 * prev() discards after the animation.
	 */
	private View current;
	private View next;
	private View toBeRemoved;
	private GoogleAnalyticsTracker tracker;
	
	private LinearLayout player;
	private ImageButton playBtn;
	private TextView curPlaybackTime;
	private TextView curPlaybackDuration;
	private SeekBar playbackProgress;
	private RelativeLayout controlBtnLayout;
	private LinearLayout controlBtnMargin;
	private LinearLayout postLayout;/* Containing creator's picture, picture index, post time, and post message */
	private LinearLayout historyLayout;
	private Gallery history;
	private ImageButton homeBtn;
	private ImageButton slideshowBtn;
	private ImageButton historyBtn;
	private ImageButton likeBtn;
	private ImageButton shareBtn;
	private ImageButton downloadBtn;
	private RelativeLayout storyLayout;
	private LinearLayout postAndComment;
	private LinearLayout header;
	private LinearLayout more;
	private ListView commentList;
	private ImageButton closeCommentBtn;

	private TextView likeToast;
	private TextView shareToast;
	private TextView downloadToast;
	
	private HistoryAdapter historyAdapter;
	private CommentListAdapter commentListAdapter;
	
	private LinearLayout postTopLayout;
	private TextView postName;
	private TextView albumCountPort;
	private TextView postCommentCountPort;
	private TextView postTimePort;
	private TextView albumCountLand;
	private TextView postCommentCountLand;
	private TextView postTimeLand;
	private TextView postMessage;
	private ImageView profilePic;
	
	private LinearLayout tempPostTopLayout;
	private TextView tempPostName;
	private TextView tempAlbumCountPort;
	private TextView tempPostCommentCountPort;
	private TextView tempPostTimePort;
	private TextView tempAlbumCountLand;
	private TextView tempPostCommentCountLand;
	private TextView tempPostTimeLand;
	private TextView tempPostMessage;
	private ImageView tempProfilePic;
	
	private MMAdView ad;
	
	private EditText commentText;
	private Button commentSend;
	
	/**
	 * One SDK session object per screen; Utility.restore in onCreate loads the saved token into it
	 * and authorize() refreshes it when missing or invalid.
	 */
	private Facebook mFacebook = new Facebook(Consts.APP_ID);
	private String TAG = "TAG";
	
	private FacebookDataSource dataSource;
	private Thread authenticateThread;

	/**
	 * Posts grow only by appending whole batches in DataReceiver; curIndex indexes into this list
	 * and also drives the history gallery through historyAdapter, which shares the same list.
	 */
	private ArrayList<Post> posts = new ArrayList<Post>();
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private int curIndex;
	
	private Handler handler;
	/**
	 * Minimum horizontal fling distance before onFling turns a swipe into a page change.
	 */
	int SWIPE_MIN_DISTANCE;
	private GestureDetector detector;
	/**
	 * True from the start of a page slide until the posted rebuild runs; onFling and the d-pad
	 * keys refuse to move while it is set, so two slides cannot overlap.
	 */
	private boolean isMoving = false;
	private boolean isOpen = false;
	private boolean isZooming = false;
	private Dialog newDialog;
	/**
	 * isNoMoreFun becomes true after a STREAM_NONE broadcast and stops further feed requests;
	 * isWaitingNextFeed is true while a feed page is in flight so next() does not request it
	 * twice.
	 */
	private boolean isNoMoreFun;
	private boolean isWaitingNextFeed;

	private DataReceiver dataReceiver;
	private int screenWidth, screenHeight;
	private String uid;
	private ImageLoader imageLoader;
	private ScaledImageLoader scaledImageLoader;
	
	private int dataType;
	private String albumId;
	private String userName;
	private String userPic;
	private String albumName;
	private String currentPhotosPostId;
	private String albumUntil;
	/**
	 * Both flags gate the comment list's scroll-to-end paging: a new page is requested only when
	 * isNoComments is false and isLoadingComments is false.
	 */
	private boolean isLoadingComments;
	private boolean isNoComments = true;

	private String videoName;
	private String videoLink;
	private String videoId;
	private String videoSource;
	
	/**
	 * Starts at 0, which is View.VISIBLE, so the control overlay is shown on a fresh screen; tap,
	 * d-pad and long-press handlers flip it between VISIBLE and GONE.
	 */
	private int controlLayoutVisibility;
	private LinearLayout controlLayout;
	/**
	 * Playback position and duration in milliseconds; kept so a prepared player can seek back to
	 * the saved position and the seek bar can be restored when views are rebuilt.
	 */
	private int lastPlaybackTime;
	private String lastPlaybackUrl;
	private SurfaceHolder surfaceHolder;
	private boolean isPlaying;
	private MediaPlayer mediaPlayer;
	private PlaybackThread playbackThread;
	private int lastPlaybackDuration;
	private boolean isSlideShowThreadRunning;
	private boolean isSlideShowMode;
	private Thread slideshowThread;
	private int headerHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen stays on so a slideshow or video is not interrupted by the display timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.preview);
		
		// An init launch always shows the signed-in user's news feed and starts a new id sequence;
		// other launches carry dataType plus either a uid (friend's wall) or an albumId and
		// albumUntil (album).
		init = getIntent().getBooleanExtra(INIT, false);
		activityId = getIntent().getIntExtra(ACTIVITY_ID, -1);
		
		if (init) {
			// Example: a random 412 becomes this screen's id, and the first wall opened from it
			// gets 413 via ++NEW_ACTIVITY_ID.
			activityId = NEW_ACTIVITY_ID = new Random().nextInt(1000);
			dataType = DATA_TYPE_FEED;
		} else {
			dataType = getIntent().getIntExtra(DATA_TYPE, DATA_TYPE_FEED);
			
			if (dataType == DATA_TYPE_FEED) {
				uid = getIntent().getStringExtra(UID);				
				albumId = null;
			} else if (dataType == DATA_TYPE_ALBUM) {
				albumId = getIntent().getStringExtra(ALBUM_ID);
				albumUntil = getIntent().getStringExtra(ALBUM_UNTIL);
				uid = null;
			}
		}
		
		// Built before any request is made; every query below goes through this object and is
		// answered by broadcast.
		dataSource = new FacebookDataSource(this, mFacebook);
		
		// Converted once from 80 through Utility.px2dip; onFling compares the absolute x distance
		// between the fling's down and up events against this value.
		SWIPE_MIN_DISTANCE = Utility.px2dip(this, 80);
		detector = new GestureDetector(this);
		dataReceiver= new DataReceiver();
		
		// Registered here and unregistered in onDestroy, so broadcasts are received for the whole
		// life of the screen, even while it is stopped.
		registerReceiver(dataReceiver);

		initView();

		// Loads any saved token first so the session check below can skip the login dialog on
		// later launches.
		Utility.restore(mFacebook, this);
		
        // Login is only forced for the user's own feed; wall and album screens are opened from a
        // screen that already holds a session, so they go straight to loading.
        if (!mFacebook.isSessionValid() && uid == null && albumId == null) {
	        mFacebook.authorize(this, Consts.PERRMISSION, new DialogListener() {
	        	@Override
				public void onComplete(Bundle values) {
					// Persists the new token before anything else so the next launch can restore
					// it.
					Utility.save(mFacebook, PreviewActivity.this);
					
					try {
						GCMRegistrar.checkDevice(PreviewActivity.this);
						GCMRegistrar.checkManifest(PreviewActivity.this);
						
						// An empty registration id means the device has not registered for push
						// messages yet; any failure in these checks is only printed and loading
						// still continues.
						if (GCMRegistrar.getRegistrationId(PreviewActivity.this).equals("")) {
							GCMRegistrar.register(PreviewActivity.this, Consts.SENDER_ID);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			         
					// The server login runs on its own thread and initData starts the feed queries
					// straight away; neither waits for the other.
					loginGarrazo(mFacebook.getAccessToken());
					initData();
				}

				@Override
				public void onError(DialogError e) {
					// Without a session the feed cannot be loaded, so every failed or cancelled
					// login closes the screen.
					finish();
				}

				@Override
				public void onCancel() {
					finish();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					finish();
				}
	        });
        } else {
        	try {
        		GCMRegistrar.checkDevice(PreviewActivity.this);
				GCMRegistrar.checkManifest(PreviewActivity.this);
				
				if (GCMRegistrar.getRegistrationId(PreviewActivity.this).equals("")) {
					GCMRegistrar.register(PreviewActivity.this, Consts.SENDER_ID);
				}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	
	        loginGarrazo(mFacebook.getAccessToken());
	        initData();
        }

		// Created after initData has sent its queries; DataReceiver and the worker threads only
		// use it through the message codes handled below.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_WHAT_FEED:
						// A broadcast can arrive after finish(); skipping then avoids touching
						// pages that are being torn down.
						if (!isFinishing()) {
							setFeed();
							// The counter shows 1-based position over the current total, e.g.
							// curIndex 0 with 25 posts loaded gives "1/25"; all four copies
							// (portrait, landscape, header and overlay) are kept in step.
							albumCountPort.setText((curIndex + 1) + "/" + posts.size());
							tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
							albumCountLand.setText((curIndex + 1) + "/" + posts.size());
							tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
							loadingLayout.setVisibility(View.GONE);
						}
						
						break;
					case MSG_WHAT_COMMENTS:
						// Comments arrive in pages and are appended, so the list keeps earlier
						// pages while the footer spinner loads more.
						ArrayList<Comment> tempComments = (ArrayList<Comment>) msg.obj;
						comments.addAll(tempComments);
						commentListAdapter.notifyDataSetChanged();
						break;
					case MSG_WHAT_NO_COMMENTS:
						// Ends paging: the footer spinner is removed and onScroll stops requesting
						// because isNoComments is true.
						isLoadingComments = false;
						isNoComments = true;
						commentList.removeFooterView(more);
						commentListAdapter.notifyDataSetChanged();
						break;
					case MSG_WHAT_PLAY_VIDEO:
						String url = (String) msg.obj;
						playVideo(url);
						break;
					// Sent when no stream URL could be found or MediaPlayer failed; restores the
					// still picture and play button on the current page and clears isPlaying.
					case MSG_WHAT_PLAY_VIDEO_NO_URL:
						Toast.makeText(PreviewActivity.this, R.string.failToPlayVideo, Toast.LENGTH_LONG).show();
						isPlaying = false;
						
						ImageButton playbtn = (ImageButton) current.findViewById(R.id.playbtn);
						playbtn.setVisibility(View.VISIBLE);
						ImageView picture = (ImageView) current.findViewById(R.id.picture);
						picture.setVisibility(View.VISIBLE);
						SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
						videoSurface.setVisibility(View.GONE);
						ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
						loading.setVisibility(View.GONE);
						
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Fail to play " + posts.get(curIndex).link, curIndex);
						break;
					// Sent at the start of every play request so the spinner and video surface
					// appear before the URL lookup or buffering finishes; the time labels show the
					// saved position, e.g. 65000 ms gives Utility.secondsToTime(65).
					case MSG_WHAT_PREPARE_PLAY_VIDEO:
						ImageButton playbtn2 = (ImageButton) current.findViewById(R.id.playbtn);
						playbtn2.setVisibility(View.GONE);
						ImageView picture2 = (ImageView) current.findViewById(R.id.picture);
						picture2.setVisibility(View.GONE);
						ProgressBar loading2 = (ProgressBar) current.findViewById(R.id.loading);
						loading2.setVisibility(View.VISIBLE);
						SurfaceView videoSurface2 = (SurfaceView) current.findViewById(R.id.videoSurface);
						videoSurface2.setVisibility(View.VISIBLE);
						
						curPlaybackTime.setText(Utility.secondsToTime(lastPlaybackTime / 1000));
						curPlaybackDuration.setText(Utility.secondsToTime(lastPlaybackDuration/ 1000));
						playbackProgress.setProgress(lastPlaybackTime);
						break;
					// arg1 carries the position in milliseconds from PlaybackThread, which ticks
					// every 500 ms.
					case MSG_WHAT_SET_VIDEO_TIME:
						int time = msg.arg1;
						
						curPlaybackTime.setText(Utility.secondsToTime(time / 1000));
						playbackProgress.setProgress(time);
						break;
					// Posted by the slideshow thread, because next() starts animations and must
					// run on the main thread.
					case MSG_WHAT_NEXT_POST:
						next();
						break;
					case MSG_WHAT_STOP_SLIDESHOW:
						setSlideshowMode(false);
						break;
				}
			}
		};
		
		// The session is dispatched and stopped in onDestroy; each tracked event below labels the
		// action with a post id or link and a number.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(Consts.GOOGLE_ANALYTICS_UA, 60, PreviewActivity.this);
		tracker.trackPageView(getClass().getName());
	}

	/**
	 * Binds and wires every view once; all listeners read shared fields such as curIndex and posts
	 * at click time, so they always act on the page currently shown.
	 */
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// The shorter screen edge is the size limit both image loaders receive, so one bound
		// serves both orientations.
		int smallEdge;
		if (screenWidth < screenHeight)
			smallEdge = screenWidth;
		else
			smallEdge = screenHeight;
		
		imageLoader = new ImageLoader(this, smallEdge);
		scaledImageLoader = new ScaledImageLoader(this, smallEdge);
		
		root = (FrameLayout) findViewById(R.id.root);
		
		loadingLayout = (RelativeLayout) root.findViewById(R.id.loadingLayout);
		
		// The loading panel covers the pager until the first MSG_WHAT_FEED hides it.
		if (posts.size() == 0) loadingLayout.setVisibility(View.VISIBLE);
		
		loadingAd = (MMAdView) loadingLayout.findViewById(R.id.loadingAd);
		loadingAd.setVisibility(View.GONE);
		// Both ad views start hidden and show only when an ad actually returns, so a failed
		// request leaves no empty slot.
		loadingAd.setListener(new MMAdView.MMAdListener() {
			
			@Override
			public void MMAdRequestIsCaching(MMAdView arg0) {
			}
			@Override
			public void MMAdReturned(MMAdView arg0) {
				loadingAd.setVisibility(View.VISIBLE);
			}
			@Override
			public void MMAdOverlayLaunched(MMAdView arg0) {
			}
			@Override
			public void MMAdFailed(MMAdView arg0) {
				loadingAd.setVisibility(View.GONE);
			}
			@Override
			public void MMAdClickedToOverlay(MMAdView arg0) {
			}
			
			@Override
			public void MMAdCachingCompleted(MMAdView arg0, boolean arg1) {
			}
		});
		
		photoLayout = (FrameLayout) root.findViewById(R.id.photoLayout);
		storyLayout = (RelativeLayout) root.findViewById(R.id.storyLayout);
		
		controlLayout = (LinearLayout) root.findViewById(R.id.controlLayout);
		// Reapplies the last overlay visibility; on first creation the field is still VISIBLE.
		controlLayout.setVisibility(controlLayoutVisibility);
		
		controlBtnLayout = (RelativeLayout) controlLayout.findViewById(R.id.controlBtnLayout);
		controlBtnMargin = (LinearLayout) controlLayout.findViewById(R.id.controlBtnMargin);
		
		player = (LinearLayout) controlLayout.findViewById(R.id.player);
		playBtn = (ImageButton) player.findViewById(R.id.playBtn);
		curPlaybackTime = (TextView) player.findViewById(R.id.curPlaybackTime);
		playbackProgress = (SeekBar) player.findViewById(R.id.playbackProgress);
		curPlaybackDuration = (TextView) player.findViewById(R.id.curPlaybackDuration);

		// A zero duration means no video has been prepared yet, so the seek bar keeps its default
		// range.
		if (lastPlaybackDuration != 0) {
			playbackProgress.setMax(lastPlaybackDuration);
			playbackProgress.setProgress(lastPlaybackTime);
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The button bar's visibility survives restarts: onLongPress and onDestroy write it to
		// preferences under the same key.
		controlBtnLayout.setVisibility(settings.getInt(Consts.CONTROL_VISIBILITY, View.VISIBLE));
		
		ad = (MMAdView) controlLayout.findViewById(R.id.ad);
		ad.setVisibility(View.GONE);
		ad.setListener(new MMAdView.MMAdListener() {
			
			@Override
			public void MMAdRequestIsCaching(MMAdView arg0) {
			}
			@Override
			public void MMAdReturned(MMAdView arg0) {
				ad.setVisibility(View.VISIBLE);
			}
			@Override
			public void MMAdOverlayLaunched(MMAdView arg0) {
			}
			@Override
			public void MMAdFailed(MMAdView arg0) {
				ad.setVisibility(View.GONE);
			}
			@Override
			public void MMAdClickedToOverlay(MMAdView arg0) {
			}
			@Override
			public void MMAdCachingCompleted(MMAdView arg0, boolean arg1) {
			}
		});
		
		postLayout = (LinearLayout) controlLayout.findViewById(R.id.postLayout);
		postLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing can be opened before the first batch arrives, since openComment reads
				// posts.get(curIndex).
				if (posts.size() > 0) {
					openComment();
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Open comment " + posts.get(curIndex).postId, curIndex);
				}
			}
		});
		
		historyLayout = (LinearLayout) controlLayout.findViewById(R.id.historyLayout);
		history = (Gallery) controlLayout.findViewById(R.id.history);
		// The adapter shares the posts list, so setFeed only needs notifyDataSetChanged after a
		// new batch is appended.
		historyAdapter = new HistoryAdapter(this, posts, 60);
		history.setAdapter(historyAdapter);
		history.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,	long id) {
				// Jumping rebuilds the page window around pos and stops any playing video, since
				// its surface belongs to a frame that moveTo discards.
				moveTo(pos);
				hidePlaybackControl();
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_ITEM_CLICK, "Jump to " + posts.get(curIndex).fromId, pos);
			}
		});
		
		likeToast = (TextView) controlLayout.findViewById(R.id.like_toast);
		shareToast = (TextView) controlLayout.findViewById(R.id.share_toast);
		downloadToast = (TextView) controlLayout.findViewById(R.id.download_toast);
		
		homeBtn = (ImageButton) controlLayout.findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PreviewActivity.this, HomeActivity.class);
				// Brings an existing HomeActivity forward and clears screens above it instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Return home", 0);
			}
		});
		
		slideshowBtn = (ImageButton) controlLayout.findViewById(R.id.slideshowBtn);
		slideshowBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click flips the flag, but setSlideshowMode resets it to false when the last
				// post is showing, so the slideshow stays off there.
				isSlideShowMode = !isSlideShowMode;
				setSlideshowMode(isSlideShowMode);
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Slideshow", isSlideShowMode ? 1 : 0);
			}
		});

		historyBtn = (ImageButton) controlLayout.findViewById(R.id.historyBtn);
		historyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The history strip and the post summary share the same slot; opening history also
				// hides the action buttons so only the gallery takes input.
				if (postLayout.getVisibility() == View.VISIBLE) {
					historyLayout.setVisibility(View.VISIBLE);
					postLayout.setVisibility(View.INVISIBLE);
					history.setSelection(curIndex);
					
					homeBtn.setVisibility(View.INVISIBLE);
					slideshowBtn.setVisibility(View.INVISIBLE);
					likeBtn.setVisibility(View.INVISIBLE);
					shareBtn.setVisibility(View.INVISIBLE);
					downloadBtn.setVisibility(View.INVISIBLE);
					
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "History", 1);
				} else {
					historyLayout.setVisibility(View.GONE);
					postLayout.setVisibility(View.VISIBLE);
					
					homeBtn.setVisibility(View.VISIBLE);
					slideshowBtn.setVisibility(View.VISIBLE);
					likeBtn.setVisibility(View.VISIBLE);
					shareBtn.setVisibility(View.VISIBLE);
					downloadBtn.setVisibility(View.VISIBLE);
					
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "History", 0);
				}
			}
		});
		
		likeBtn = (ImageButton) controlLayout.findViewById(R.id.likeBtn);
		likeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The like goes to currentPhotosPostId, which setPhotoInfo updates on every page
				// change.
				dataSource.likeThePost(currentPhotosPostId);
				likeToast.setVisibility(View.VISIBLE);
				
				// An alpha of 1.0 to 1.0 changes nothing visible; it only holds the toast for 5000
				// ms before the 500 ms fade-out chained in its end listener.
				Animation fadeIn = new AlphaAnimation(1.0F, 1.0F);
				fadeIn.setDuration(5000);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
						fadeOut.setDuration(500);
						fadeOut.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								likeToast.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						likeToast.startAnimation(fadeOut);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				likeToast.startAnimation(fadeIn);
				
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Like it " + posts.get(curIndex).fromId, curIndex);
			}
		});
		
		shareBtn = (ImageButton) controlLayout.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// build the share dialog
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(PreviewActivity.this);
				// The share dialog is rebuilt on every click; newDialog keeps the latest one so
				// the send and cancel buttons can dismiss it.
				customBuilder.setTitle(null);
				
				View layout = LayoutInflater.from(PreviewActivity.this).inflate(R.layout.share_dialog, null);
				
				final EditText shareText = (EditText) layout.findViewById(R.id.shareText);
				
				ImageButton sendShareBtn = (ImageButton) layout.findViewById(R.id.sendShareBtn);
				sendShareBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The post is read when send is pressed, so it is the one showing at that
						// moment, even if the dialog was opened earlier.
						Post post = posts.get(curIndex);
						
						dataSource.shareToStream(shareText.getEditableText().toString(), post);
						shareToast.setVisibility(View.VISIBLE);
						
						Animation fadeIn = new AlphaAnimation(1.0F, 1.0F);
						fadeIn.setDuration(5000);
						fadeIn.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
								fadeOut.setDuration(500);
								fadeOut.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {}

									@Override
									public void onAnimationEnd(Animation animation) {
										shareToast.setVisibility(View.GONE);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {}
								});
								shareToast.startAnimation(fadeOut);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						shareToast.startAnimation(fadeIn);
						
						newDialog.dismiss();
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Share it " + posts.get(curIndex).fromId, curIndex);
					}
				});
				
				ImageButton cancelShareBtn = (ImageButton) layout.findViewById(R.id.cancelShareBtn);
				cancelShareBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						newDialog.dismiss();
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Start setting wallpaper " + posts.get(curIndex).fromId, curIndex);
					}
				});
				
				customBuilder.setView(layout);

				// Both dialog buttons above dismiss through this field, so it must be set before
				// the dialog can be used.
				newDialog = customBuilder.create();
				newDialog.show();
				
				shareText.requestFocus();
			}
		});
		
		downloadBtn = (ImageButton) controlLayout.findViewById(R.id.downloadBtn);
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				download();
			}
		});
		
		// The story panel is twice the screen height, giving postAndComment room to sit mostly
		// below the visible area and slide up over the photo.
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, screenHeight * 2);
		storyLayout.setLayoutParams(layout);
		
		postAndComment = (LinearLayout) storyLayout.findViewById(R.id.postAndComment);
		
		// The post header is a list header, so it scrolls with the comments; tapping it closes the
		// panel.
		header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.post, null);
		header.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeComment();
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Close comment by story " + posts.get(curIndex).postId, curIndex);
			}
		});
		
		more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more, null, false);
		
		commentList = (ListView) storyLayout.findViewById(R.id.commentList);
		// The footer is added before setAdapter and removed right after, so the list is set up to
		// take header and footer views; it is added again only while a comment page is loading.
		commentList.addHeaderView(header);
		commentListAdapter = new CommentListAdapter(this, comments, 56);
		commentList.addFooterView(more, null, true);
		commentList.setAdapter(commentListAdapter);
		commentList.removeFooterView(more);
		commentList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			    // Fires when the last row, the footer, is visible. Example: first 0, visible 12,
			    // total 12 means the end is on screen, and one more page is requested unless a
			    // load is running or the end was reached.
			    if (firstVisibleItem + visibleItemCount == totalItemCount && !isNoComments && !isLoadingComments) {
			    	if (commentList.getFooterViewsCount() == 0) {
			    		commentList.addFooterView(more, null, true);
			    		commentListAdapter.notifyDataSetChanged();
			    	}
			    	
			    	dataSource.addComment(currentPhotosPostId, activityId);
			    	isLoadingComments = true;
			    }
			}
		});
		
		ProgressBar progressSmall = (ProgressBar) more.findViewById(R.id.progressSmall);
		Button loadBtn = (Button) more.findViewById(R.id.loadBtn);
		// The footer is a spinner by default; the retry button replaces it only after a comment
		// error.
		loadBtn.setVisibility(View.GONE);
		progressSmall.setVisibility(View.VISIBLE);
		
		closeCommentBtn = (ImageButton) storyLayout.findViewById(R.id.min_btn);
		closeCommentBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeComment();
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Close comment by button " + posts.get(curIndex).postId, curIndex);
			}
		});
		
		postTopLayout = (LinearLayout) header.findViewById(R.id.postTopLayout);
		postName = (TextView) header.findViewById(R.id.temp_post_name);
		albumCountPort = (TextView) header.findViewById(R.id.albumCountPort);
		albumCountLand = (TextView) header.findViewById(R.id.albumCountLand);
		postCommentCountPort = (TextView) header.findViewById(R.id.commentCountPort);
		postCommentCountLand = (TextView) header.findViewById(R.id.commentCountLand);
		postTimePort = (TextView) header.findViewById(R.id.timePort);
		postTimeLand = (TextView) header.findViewById(R.id.timeLand);
		postMessage = (TextView) header.findViewById(R.id.temp_post_message);
		
		// The margin is converted from 6 dp with the screen density, e.g. density 1.5 gives 9 px.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postMessage.getLayoutParams();
		params.bottomMargin = (int) (6 * dm.density);
		postMessage.setLayoutParams(params);
		postMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		
		profilePic = (ImageView) header.findViewById(R.id.temp_profile_pic);		
		
		tempPostTopLayout = (LinearLayout) postLayout.findViewById(R.id.postTopLayout);
		tempPostName = (TextView) postLayout.findViewById(R.id.temp_post_name);
		tempAlbumCountPort = (TextView) postLayout.findViewById(R.id.albumCountPort);
		tempAlbumCountLand = (TextView) postLayout.findViewById(R.id.albumCountLand);
		tempPostCommentCountPort = (TextView) postLayout.findViewById(R.id.commentCountPort);
		tempPostCommentCountLand = (TextView) postLayout.findViewById(R.id.commentCountLand);
		tempPostTimePort = (TextView) postLayout.findViewById(R.id.timePort);
		tempPostTimeLand = (TextView) postLayout.findViewById(R.id.timeLand);
		tempPostMessage = (TextView) postLayout.findViewById(R.id.temp_post_message);
		// The overlay copy is capped at two lines; the full message is shown in the comment
		// header.
		tempPostMessage.setLines(2);
		
		tempProfilePic = (ImageView) postLayout.findViewById(R.id.temp_profile_pic);
		tempProfilePic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (posts.size() > 0) {
					String newUid = posts.get(curIndex).fromId;
					
					// Opens a wall only for a different author and never from an album screen, so
					// tapping the wall owner's own picture does nothing.
					if ((uid == null || !uid.equals(newUid)) && albumId == null) {
						Intent intent = new Intent(PreviewActivity.this, PreviewActivity.class);
						// Pre-incrementing gives the child screen a new id, so its broadcasts do
						// not reach this screen and the other way round.
						intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
						intent.putExtra(UID, posts.get(curIndex).fromId);
						intent.putExtra(DATA_TYPE, DATA_TYPE_FEED);
						startActivity(intent);
						
						System.gc();
						
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Launch post wall " + posts.get(curIndex).fromId, curIndex);
					}
				}
			}
		});
		
		commentText = (EditText) storyLayout.findViewById(R.id.comment_text);
		commentSend = (Button) storyLayout.findViewById(R.id.comment_send);
		commentSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Post post = posts.get(curIndex);
				String comment = commentText.getText().toString();
				
				// The list is emptied before posting so the reload brought by the broadcast shows
				// the new comment without duplicates.
				comments.clear();
				
				if (commentList.getFooterViewsCount() == 0)
					commentList.addFooterView(more);
				
				ProgressBar progressSmall = (ProgressBar) more.findViewById(R.id.progressSmall);
				Button loadBtn = (Button) more.findViewById(R.id.loadBtn);
				loadBtn.setVisibility(View.GONE);
				progressSmall.setVisibility(View.VISIBLE);
				
				commentListAdapter.notifyDataSetChanged();
				commentText.setText("");
				// The comment is sent for post.postId and the reply is broadcast with this
				// screen's activityId.
				dataSource.commentToPost(activityId, comment, post.postId);
				isLoadingComments = true;
				isNoComments = false;
				InputMethodManager imm;
				View view = PreviewActivity.this.getCurrentFocus();
			    if (view != null) {
			        imm = (InputMethodManager) PreviewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			    
			    tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Send comment " + posts.get(curIndex).fromId, curIndex);
			}
		});
		
		// Applies the orientation-specific sizes once the views exist; onConfigurationChanged
		// calls the same method later.
		int orientation = getResources().getConfiguration().orientation;
    	restoreState(orientation);
	}
	
	/**
	 * Starts DownloadService with the whole Post parcelled; the result returns as a DOWNLOAD_END
	 * broadcast handled in DataReceiver. Does nothing before any post is loaded.
	 */
	private void download() {
		if (curIndex < posts.size()) {
			Intent intent = new Intent(PreviewActivity.this, DownloadService.class);
			intent.putExtra("post", posts.get(curIndex));
			startService(intent);
			
			downloadToast.setVisibility(View.VISIBLE);
			
			// Same hold-then-fade timing as the like and share toasts: 5000 ms at full alpha, then
			// a 500 ms fade-out before the view is hidden.
			Animation fadeIn = new AlphaAnimation(1.0F, 1.0F);
			fadeIn.setDuration(5000);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
					fadeOut.setDuration(500);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							downloadToast.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					downloadToast.startAnimation(fadeOut);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			downloadToast.startAnimation(fadeIn);
			
			tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Start setting wallpaper " + posts.get(curIndex).fromId, curIndex);
		}
	}
	
	/**
	 * Posts a JSON description of the device to the authentication endpoint on a new thread,
	 * sending the Facebook access token and an app signature hash as headers. A 200 reply is read
	 * into a buffer and parsed; a 302 reply is tried once more against its Location if that is
	 * https; anything else closes the error stream. All exceptions are printed and end the
	 * attempt.
	 */
	private void loginGarrazo(final String authToken) {
		authenticateThread = new Thread(new Runnable() {
			public void run() {
				// 10000 ms is applied only as the connect timeout; no read timeout is set.
				int TIMEOUT = 10000;
				
				int len;
				String json;
				
				try {
					URL url = new URL("https://auth-service.example/api/users/authenticate");
					HttpURLConnection httpUrlConnection;
					httpUrlConnection = (HttpURLConnection) url.openConnection();
					httpUrlConnection.setConnectTimeout(TIMEOUT);
					httpUrlConnection.setRequestMethod("POST");
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setDoInput(true);
					httpUrlConnection.setInstanceFollowRedirects(true);
					httpUrlConnection.setRequestProperty ("X-Authenticator", "facebook");
					httpUrlConnection.setRequestProperty ("X-Access-Token", authToken);
					httpUrlConnection.setRequestProperty("Content-Type", "application/json");
					
					// The first signing certificate is hashed with SHA, the hash is Base64-encoded
					// and the Base64 text is then hex-encoded by getHexString.
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
					
					if (packageInfo.signatures.length > 0) {
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(packageInfo.signatures[0].toByteArray());
						
						String androidhashkey = getHexString(Base64.encode(md.digest(), Base64.DEFAULT));
						httpUrlConnection.setRequestProperty("X-Application-Hash", androidhashkey);
					}
					
					// Opening the output stream starts the request, so every header must be set
					// above this point.
					OutputStream os = httpUrlConnection.getOutputStream();
					
					JSONObject jObject = new JSONObject();
					jObject.put("os", "Android");
					jObject.put("osVersion", Build.VERSION.RELEASE);
					jObject.put("brand", Build.BRAND);
					jObject.put("model", Build.MODEL);
					jObject.put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					
					// Device fields come from the platform: the release string, brand, model, app
					// version name and the secure Android id.
					jObject.put("udid", Settings.Secure.getString(getContentResolver(),
	                        Settings.Secure.ANDROID_ID));
					
					TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
					
					String simOperatorName = telephonyManager.getSimOperatorName();
					String ntOperatorName = telephonyManager.getNetworkOperatorName();
					
					// The SIM operator name is preferred; an empty or null one falls back to the
					// network operator name.
					if (simOperatorName != null && simOperatorName.length() != 0) {
						jObject.put("telecomOperator", simOperatorName);
					} else {
						jObject.put("telecomOperator", ntOperatorName);
					}
					
				    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
					// receiverId is sent only when a non-empty value is stored under that
					// preference key.
					String receiverId = settings.getString("receiverId", "");
					
					if (receiverId.length() > 0) {
						jObject.put("receiverId", receiverId);
					}
					
					json = jObject.toString();
					
					os.write(json.getBytes("UTF-8"));
					
					int code = httpUrlConnection.getResponseCode();
					
					// A missing Content-Length (-1) falls back to a 32768-byte buffer, so a longer
					// body is cut at that size.
					if(code==200){
						len = httpUrlConnection.getContentLength();
						
						if (len == -1)
							len = 32768;
					    
					    InputStream is = null;
					    is = httpUrlConnection.getInputStream();
						byte[] buffer=new byte[len];
						int actual=0;
						int bytesRead = 0;
					
						// Reads until the buffer is full or the stream ends. Example: a 300-byte
						// body with len 32768 stops when read returns -1 after 300 bytes.
						while(actual != -1 && bytesRead < buffer.length){
							actual = is.read(buffer, bytesRead, buffer.length-bytesRead);
							
							if(actual != -1)
								bytesRead += actual;
						}
						
						is.close();
						
						// The whole buffer is decoded, so trailing unused bytes become NUL
						// characters after the JSON text.
						String jsonFb = new String(buffer, "UTF-8");
						JSONObject jObjectFb = new JSONObject(jsonFb);
						
						String name = jObjectFb.getString("name");
						String id = jObjectFb.getString("id");
						String authId = jObjectFb.getString("authId");
						
						return;
					}
					else if(code==302) {
						// A non-https Location ends the attempt without a second request; the same
						// headers and body are then resent to the new URL.
						String location = httpUrlConnection.getHeaderField("location");
				        URL url2 = new URL(location);
				        if (!"https".equalsIgnoreCase(url2.getProtocol()))
				        	return;
				        httpUrlConnection = (HttpURLConnection) url2.openConnection();
				        httpUrlConnection.setConnectTimeout(TIMEOUT);
						httpUrlConnection.setRequestMethod("POST");
						httpUrlConnection.setDoOutput(true);
						httpUrlConnection.setDoInput(true);
						httpUrlConnection.setInstanceFollowRedirects(true);
						httpUrlConnection.setRequestProperty ("X-Authenticator", "facebook");
						httpUrlConnection.setRequestProperty ("X-Access-Token", authToken);
						httpUrlConnection.setRequestProperty("Content-Type", "application/json");
						
						if (packageInfo.signatures.length > 0) {
							MessageDigest md = MessageDigest.getInstance("SHA");
							md.update(packageInfo.signatures[0].toByteArray());
							
							String androidhashkey = getHexString(Base64.encode(md.digest(), Base64.DEFAULT));
							httpUrlConnection.setRequestProperty("X-Application-Hash", androidhashkey);
						}
						
						os = httpUrlConnection.getOutputStream();
						os.write(json.getBytes("UTF-8"));
						
						code = httpUrlConnection.getResponseCode();
						
						if(code==200){
							len = httpUrlConnection.getContentLength();
							
							if (len == -1)
								len = 32768;
						    
						    InputStream is = null;
						    is = httpUrlConnection.getInputStream();
							byte[] buffer=new byte[len];
							int actual=0;
							int bytesRead = 0;
						
							while(actual != -1 && bytesRead < buffer.length){
								actual = is.read(buffer, bytesRead, buffer.length-bytesRead);
								
								if(actual != -1)
									bytesRead += actual;
							}
							
							is.close();
							
							String jsonFb = new String(buffer, "UTF-8");
							
							try {
								// Unlike the first attempt, each field here is read only when
								// present, and a parse failure is printed instead of ending the
								// thread.
								JSONObject jObjectFb = new JSONObject(jsonFb);
								
								String name = null;
								String id = null;
								String authId = null;
								
								if (jObjectFb.has("name"))
									name = jObjectFb.getString("name");
								
								if (jObjectFb.has("id"))
									id = jObjectFb.getString("id");
								
								if (jObjectFb.has("authId"))
									authId = jObjectFb.getString("authId");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							return;
						} else {
							httpUrlConnection.getErrorStream().close();
						}
					} else {
						// Any status other than 200 or 302 on the first request only closes the
						// error stream.
						httpUrlConnection.getErrorStream().close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
		authenticateThread.start();
	}
	
	/**
	 * Lower-case hex digits, indexed by a 4-bit value from 0 to 15.
	 */
	final byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};

	/**
	 * Turns each byte into two lower-case hex digits, high nibble first. Example: byte -1 is
	 * masked to 255, 255 >>> 4 = 15 gives 'f' and 255 & 0xF = 15 gives 'f', so "ff"; an empty
	 * array gives an empty string.
	 */
	public String getHexString(byte[] raw) throws UnsupportedEncodingException {
	    byte[] hex = new byte[2 * raw.length];
	    int index = 0;

	    for (byte b : raw) {
	        int v = b & 0xFF;
	        hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	        hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	    }

	    return new String(hex, "ASCII");
	}
	
	private void initData() {
		// Chooses the query from the launch mode: no uid and no albumId means the user's own feed
		// plus user info, a uid means that friend's wall, an albumId means the album's photos
		// older than albumUntil.
		if (uid == null && albumId == null) {
			((TextView) loadingLayout.findViewById(R.id.loading_text)).setText(R.string.loadLatestFuns);
			dataSource.getNewsFeed(activityId);
			dataSource.queryUserInfo();
		} else if (uid != null) {
			((TextView) loadingLayout.findViewById(R.id.loading_text)).setText(R.string.loadFunsFromFriend);
			dataSource.getNewsFeed(uid, activityId);
		} else if (albumId != null) {
			((TextView) loadingLayout.findViewById(R.id.loading_text)).setText(R.string.loadPhotos);
			dataSource.queryAlbum(albumId, albumUntil, activityId);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Asks for a fresh layout pass of the whole screen each time it returns to the foreground.
		root.requestLayout();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Frees the image caches while the screen is not visible; pages reload their pictures
		// through the loaders when shown again.
		scaledImageLoader.clearCache();
		historyAdapter.imageLoader.clearCache();
		imageLoader.clearCache();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    // The analytics session opened in onCreate is flushed and stopped here.
	    tracker.dispatch();
		tracker.stopSession();
		
		// The ticker thread checks isRunning and player every loop, so clearing both makes it exit
		// after its current sleep.
		if (playbackThread != null) {
			playbackThread.isRunning = false;
			playbackThread.player = null;
		}
		
		playbackThread = null;
		
		if (mediaPlayer != null)
			mediaPlayer.release();
		
		mediaPlayer = null;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Saves the button-bar visibility so the next launch restores it in initView.
		settings.edit().putInt(Consts.CONTROL_VISIBILITY, controlBtnLayout.getVisibility()).commit();
		
		setSlideshowMode(false);
		
		if (scaledImageLoader != null) {
			scaledImageLoader.clearCache();
			scaledImageLoader = null;
		}
		
		historyAdapter.imageLoader.clearCache();
		historyAdapter.imageLoader = null;
		imageLoader.clearCache();
		imageLoader = null;
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(dataReceiver);
		System.gc();
	}
	
	/**
	 * Slideshow timer, run on slideshowThread. If the current post is a video and auto-play is on,
	 * playback starts and the loop is skipped; the video's completion listener advances instead.
	 * Otherwise it waits the interval in 200 ms steps, then asks the handler either to advance or,
	 * at the last post, to stop the slideshow. It handles one interval and exits; next() restarts
	 * it through setSlideshowMode.
	 */
	@Override
	public void run() {
		// Preference seconds become milliseconds, e.g. 5 gives 5000 ms, that is 25 sleeps of 200
		// ms.
		int interval = PreferenceManager.getDefaultSharedPreferences(this).getInt(Consts.KEY_SLIDESHOW_SECONDS, Consts.DEFAULT_SLIDESHOW_SECONDS) * 1000;
		int current = 0;
		
		if (!checkVideo(curIndex, true)) {
			// Short sleeps let a fling, a key press or setSlideshowMode(false) clear the flags and
			// end the wait within about 200 ms.
			while (isSlideShowMode && isSlideShowThreadRunning) {
				try {
					Thread.sleep(200);
					current += 200;
					if (current >= interval) {
						// At the last loaded post the slideshow stops instead of requesting
						// another feed page.
						if (curIndex + 1 >= posts.size()) {
							handler.sendEmptyMessage(MSG_WHAT_STOP_SLIDESHOW);
						} else {
							if (!checkVideo(curIndex, true))
								handler.sendEmptyMessage(MSG_WHAT_NEXT_POST);
						}
						// One advance per thread run; the break ends the loop after the message is
						// sent.
						break;
					}
				} catch (Exception ex) { 
					ex.printStackTrace();
					break;
				}
			}
		}
		
		// Clearing the field lets setSlideshowMode start a new thread for the next interval.
		slideshowThread = null;
	}
	
	/**
	 * Switches slideshow mode and the button bar together: enabling swaps the icon, hides the
	 * other action buttons and starts a timer thread if none exists; disabling restores them and
	 * clears both flags so any running timer exits.
	 */
	private void setSlideshowMode(boolean isEnabled) {
		isSlideShowMode = isEnabled;
		
		// Requires a post after the current one. Example: 5 posts with curIndex 4 fall through to
		// the disabling branch.
		if (isEnabled && curIndex < (posts.size() - 1)) {
			slideshowBtn.setImageResource(R.drawable.icon_slideshow_pause);
			
			homeBtn.setVisibility(View.INVISIBLE);
			historyBtn.setVisibility(View.INVISIBLE);
			likeBtn.setVisibility(View.INVISIBLE);
			shareBtn.setVisibility(View.INVISIBLE);
			downloadBtn.setVisibility(View.INVISIBLE);
			
			// Only one timer runs at a time; while a thread still holds the field, no second one
			// starts.
			if (slideshowThread == null) {
				slideshowThread = new Thread(this);
				isSlideShowThreadRunning = true;
				slideshowThread.start();
			}
		} else {
			slideshowBtn.setImageResource(R.drawable.icon_slideshow);
			
			homeBtn.setVisibility(View.VISIBLE);
			historyBtn.setVisibility(View.VISIBLE);
			likeBtn.setVisibility(View.VISIBLE);
			shareBtn.setVisibility(View.VISIBLE);
			downloadBtn.setVisibility(View.VISIBLE);
			
			// At the last post the slideshow does not start, so the flag agrees with the button.
			isSlideShowMode = false;
			isSlideShowThreadRunning = false;
		}
	}
	
	/**
	 * Fits the video surface to the display while keeping the video's aspect ratio. Example:
	 * 1280x720 on an 800x480 screen gives ratio 0.5625 and height 450 ≤ 480, so 800x450; a 360x640
	 * portrait video on 480x800 gives width 800 × 0.5625 = 450 and height 800.
	 */
	private void setVideoSize() {
		SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
		float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();

        int videoScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int videoScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

        float videoRatio1 = videoHeight / videoWidth;
        float videoRatio2 = videoWidth / videoHeight;

        int paramHeight = (int)(videoScreenWidth * videoRatio1);
        int paramWidth = (int)(videoScreenHeight * videoRatio2);
        
        ViewGroup.LayoutParams surfaceParams = videoSurface.getLayoutParams();
        
        // Landscape or square video fills the width, with the height capped at the screen;
        // portrait video fills the height.
        if (videoWidth >= videoHeight) {
            surfaceParams.width = videoScreenWidth;
            
            if (paramHeight > videoScreenHeight)
            	surfaceParams.height = videoScreenHeight;
            else
            	surfaceParams.height = paramHeight;
        }else{
            surfaceParams.width = paramWidth;
            surfaceParams.height = videoScreenHeight;
        }

        videoSurface.setLayoutParams(surfaceParams);
	}
	
	/**
	 * Reports whether the post at index is a playable video and, when willBePlay is set, also
	 * starts preparing it. With willBePlay and auto-play turned off it returns false without
	 * looking at the post; while a video is already playing it returns true without looking.
	 * Detection also sets post.type.
	 */
	private boolean checkVideo(int index, boolean willBePlay) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (willBePlay && !settings.getBoolean(Consts.KEY_IS_AUTO_PLAY_VIDEO, true)) {
			return false;
		} else if (isPlaying) {
			return true;
		}
		
		Post post = posts.get(index);
		
		// These shared fields are overwritten here as well as in setPhotoInfo, and the play
		// buttons read them when clicked.
		videoName = post.videoTitle;
		videoLink = post.link;
		videoId = post.videoId;
		videoSource = post.source;
		
		if (videoName != null) {
			// A video counts as YouTube when it has a title, a link and a video id and the link
			// names a YouTube host; otherwise a source containing fbcdn makes it a Facebook-hosted
			// video.
			if (videoLink != null && videoId != null && (videoLink.contains("youtube") || videoLink.contains("youtu.be")
					|| videoLink.startsWith("http://www.youtube.com/v/"))) {
				post.type = Post.TYPE_VIDEO_YOUTUBE;
				
				if (willBePlay)
					preparePlayVideo(videoId, post.type);
				
				return true;
			} else if (videoSource != null && videoSource.contains("fbcdn")) {
				post.type = Post.TYPE_VIDEO_FACEBOOK;
				
				if (willBePlay)
					preparePlayVideo(videoSource, post.type);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs after each new batch. Pages are inflated only when the pager is still empty, i.e. for
	 * the first batch; later batches just refresh the history gallery.
	 */
	private void setFeed() {
		int feedSize = posts.size();
		
		if (photoLayout.getChildCount() == 0) {
			// At most two frames start out: the first post, shown, and the second, hidden, ready
			// for next(). With one post only that post is inflated.
			int initSize = 2;
			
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
		
		historyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies the post's fields into both header copies, the one above the comment list and the one
	 * on the overlay, and records currentPhotosPostId for like and comment calls. For videos and
	 * albums it also shows and wires the play or album button inside the given page frame.
	 */
	private void setPhotoInfo(final int index, final View view) {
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
		tempPostTimePort.setText(Utility.setTimeAgo(this, post.createdTime));
		tempPostTimeLand.setText(Utility.setTimeAgo(this, post.createdTime));
		imageLoader.DisplayImage(profileUrl, tempProfilePic);
		
		postName.setText(post.fromName);
		postCommentCountPort.setText("" + post.picCommentCount);
		postCommentCountLand.setText("" + post.picCommentCount);
		postTimePort.setText(Utility.setTimeAgo(this, post.createdTime));
		postTimeLand.setText(Utility.setTimeAgo(this, post.createdTime));
		imageLoader.DisplayImage(profileUrl, profilePic);
		
		if (videoName != null) {
			if (videoLink != null && videoId != null && (videoLink.contains("youtube") || videoLink.contains("youtu.be")
					|| videoLink.startsWith("http://www.youtube.com/v/"))) {
				post.type = Post.TYPE_VIDEO_YOUTUBE;
				
				ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
				playbtn.setVisibility(View.VISIBLE);
				// The listener reads the shared videoId field when clicked, so it plays whatever
				// setPhotoInfo or checkVideo stored last.
				playbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						lastPlaybackTime = 0;
						lastPlaybackDuration = 0;
						preparePlayVideo(videoId, post.type);
						
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Play YouTube " + posts.get(curIndex).link, curIndex);
					}
				});
			} else if (videoSource != null && videoSource.contains("fbcdn")) {
				post.type = Post.TYPE_VIDEO_FACEBOOK;
				
				ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
				playbtn.setVisibility(View.VISIBLE);
				playbtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Ignored while the history strip is open, so taps meant for the gallery
						// do not start a video.
						if (historyLayout.getVisibility() != View.VISIBLE) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoSource, post.type);
							tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Play Facebook video " + posts.get(curIndex).link, curIndex);
						}
					}
				});
			}
		}
			
		// A post without a message shows its story text instead.
		if (message != null) {
			tempPostMessage.setText(message);
			postMessage.setText(message);
		} else {
			tempPostMessage.setText(story);
			postMessage.setText(story);
		}
		
		// Album detection reads relevant_count from the link's query string. Example:
		// "...?id=7&relevant_count=3" splits into "id=7" and "relevant_count=3"; 3 > 1 and an
		// albumId make the post TYPE_ALBUM and reveal its album button.
		if (videoLink != null) {
			try {
				URL url = new URL(videoLink);
				String query = url.getQuery();
				
				if (query != null) {
					String params[] = query.split("&");
					
					for (String param : params) {
						String name = param.split("=")[0];
						// The value is everything after the first '=', so a parameter with no '='
						// yields its whole text and then fails parseInt into the catch below.
						String value = param.substring(param.indexOf("=") + 1);
						
						if (name.equals("relevant_count")) {
							if (Integer.parseInt(value) > 1 && post.albumId != null) {
								post.type = Post.TYPE_ALBUM;
								
								ImageButton albumBtn = (ImageButton) view.findViewById(R.id.albumBtn);
								albumBtn.setVisibility(View.VISIBLE);
								albumBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (historyLayout.getVisibility() != View.VISIBLE) {
											Intent intent = new Intent(PreviewActivity.this, PreviewActivity.class);
											intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
											String albumId = posts.get(curIndex).albumId;
											intent.putExtra(ALBUM_ID, albumId);
											intent.putExtra(ALBUM_UNTIL, post.createdTime);
											intent.putExtra(DATA_TYPE, DATA_TYPE_ALBUM);
											startActivity(intent);
											
											tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Open album " + albumId, curIndex);
											
											System.gc();
										}
									}
								});
							}
							
							// Only the first relevant_count parameter is considered; the method
							// ends here whether or not it marked an album.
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
	 * Jumps straight to pos, rebuilding the window with the target first, then its neighbours.
	 * Example with 5 posts: pos 2 gives children [p2, p1, p3], pos 0 gives [p0, p1], pos 4 gives
	 * [p4, p3]. Only child 0 is made visible.
	 */
	private void moveTo(int pos) {
		curIndex = pos;
		int dataSize = posts.size();
		photoLayout.removeAllViews();
		
		if (dataSize > 0) {
			photoLayout.addView(createImageViewByURL(posts.get(curIndex).pictureLink));
			current = photoLayout.getChildAt(0);
			current.setVisibility(View.VISIBLE);
			setPhotoInfo(curIndex, current);
			resetPlayAlbumButtons(current, curIndex);
			resetImage(current);
			
			if (curIndex == 0) {
				if (dataSize >= 2)
					photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
			} else {
				photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
				
				if (dataSize >= 3 && curIndex < (dataSize - 1))
					photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
			}
			
			albumCountPort.setText((curIndex + 1) + "/" + posts.size());
			tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
			albumCountLand.setText((curIndex + 1) + "/" + posts.size());
			tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
		}
	}

	/**
	 * Slides to the following post. Before the slide the window is [p0, p1] at index 0, otherwise
	 * [current, previous, following]. At the last post it only requests the next feed page, unless
	 * one is already pending, the feed is exhausted or a slideshow is running. curIndex changes
	 * when the slide starts; the window is rebuilt around the new index when it ends.
	 */
	private void next() {
		int dataSize = posts.size();
		
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.change_out_page);
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		
		boolean isOK = false;
		
		// At index 0 nothing lies behind the page, so toBeRemoved stays null and child 1 slides
		// in.
		if (curIndex == 0 && dataSize >= 2) {
			current = photoLayout.getChildAt(0);
			
			if (photoLayout.getChildCount() == 1)
				photoLayout.addView(createImageViewByURL(posts.get(1).pictureLink));
			
			next = photoLayout.getChildAt(1);
			resetImage(next);
			
			toBeRemoved = null;
			isOK = true;
		} else {
			if (curIndex == (dataSize - 1)) {
				if (dataType == DATA_TYPE_FEED && !isWaitingNextFeed && !isNoMoreFun && !isSlideShowMode) {
					dataSource.getNewsFeed(activityId);
					isWaitingNextFeed = true;
					
					Toast.makeText(this, R.string.loadMoreFuns, Toast.LENGTH_LONG).show();
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the next " + posts.get(curIndex).postId, curIndex);
				}
				
				return;
			} else {
				if (dataSize < 3)
					return;
			}
			
			current = photoLayout.getChildAt(0);

			// The previous page, child 1, is discarded after the slide, since the old current page
			// takes its place as the new previous one.
			toBeRemoved = photoLayout.getChildAt(1);
			
			// Adds the following page if the window was built without it, e.g. right after moveTo
			// at the second-to-last position.
			if (photoLayout.getChildCount() < 3) {
				photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
			}
			
			next = photoLayout.getChildAt(2);
			resetImage(next);
			
			isOK = true;
		}
		
		if (isOK) {
			// Any playing video belongs to the outgoing page, so playback is stopped before the
			// slide.
			isPlaying = false;
			hidePlaybackControl();
			
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The index advances when the incoming page starts to show, so its header info
					// and buttons are ready during the animation.
					if (curIndex + 1 <= (dataSize - 1)) {
						curIndex++;
						setPhotoInfo(curIndex, next);
						resetPlayAlbumButtons(next, curIndex);
					}
					
					isMoving = true;
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) { }
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// The outgoing page is hidden at once; removing it is left to the posted
					// runnable so the view tree is not changed inside the animation callback.
					current.setVisibility(View.GONE);
					current.setAnimation(null);
					
					// If another post follows the new index, the window becomes [new current,
					// previous, following]; otherwise the last-post branch keeps only [new
					// current, previous].
					if ((curIndex + 1) <= (dataSize - 1)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (toBeRemoved != null)
									photoLayout.removeView(toBeRemoved);
								
								photoLayout.removeView(current);
								toBeRemoved = null;
								
								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								
								// With the outgoing page and toBeRemoved gone, the incoming frame
								// is child 0 again, restoring the window rule.
								current = photoLayout.getChildAt(0);
								
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								// Loads the full picture again when the incoming frame's image has
								// not finished loading.
								if (!picture.isLoaded)
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink, PreviewActivity.this, picture);
								
								if (isSlideShowMode)
									((ImageButton) current.findViewById(R.id.albumBtn)).setVisibility(View.GONE);
								
								isMoving = false;
								// Calling with the current flag restarts the timer thread, which
								// ends after each advance, so a running slideshow continues with
								// the next interval.
								setSlideshowMode(isSlideShowMode);
								
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								
								tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the next " + posts.get(curIndex).fromId, curIndex);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								photoLayout.removeView(toBeRemoved);
								photoLayout.removeView(current);
								toBeRemoved = null;
								
								current = photoLayout.getChildAt(0);
								
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded)
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink, PreviewActivity.this, picture);
								
								if (isSlideShowMode)
									((ImageButton) current.findViewById(R.id.albumBtn)).setVisibility(View.GONE);
								
								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
								
								isMoving = false;
								setSlideshowMode(false);
								
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								
								// Reaching the last post prefetches the next feed page straight
								// away, so more posts may already be loaded by the next swipe.
								if (dataType == DATA_TYPE_FEED && !isWaitingNextFeed && !isNoMoreFun) {
									dataSource.getNewsFeed(activityId);
									isWaitingNextFeed = true;
									
									Toast.makeText(PreviewActivity.this, "Loading more funs...", Toast.LENGTH_LONG).show();
								}
								
								tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the last " + posts.get(curIndex).fromId, curIndex);
							}
						});
					}
				}
			});
			
			// Comments belong to the post being left, so the list is emptied before the slide.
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
	 * Mirror of next(). At the last post the window is [last, previous], so child 1 slides in;
	 * elsewhere child 1 is the previous page and any child 2, the following page, is hidden and
	 * removed after the slide. Going back always stops the slideshow.
	 */
	private void prev() {
		int dataSize = posts.size();
		
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.change_out_page);
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		
		boolean isOK = false;
		
		if (curIndex == (dataSize - 1) && dataSize >= 2) {
			current = photoLayout.getChildAt(0);
			next = photoLayout.getChildAt(1);
			resetImage(next);
			
			toBeRemoved = null;
			isOK = true;
		} else {
			if (curIndex == 0) {
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the prev " + posts.get(curIndex).fromId, curIndex);
				
				return;
			} else {
				if (dataSize < 3)
					return;
			}
			
			current = photoLayout.getChildAt(0);
			next = photoLayout.getChildAt(1);
			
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
					// The index drops when the incoming page starts, matching the order used in
					// next().
					if (curIndex - 1 >= 0) {
						curIndex--;
						setPhotoInfo(curIndex, next);
						resetPlayAlbumButtons(next, curIndex);
					}
					
					isMoving = true;
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) { }
	
				@Override
				public void onAnimationEnd(Animation animation) {
					current.setVisibility(View.GONE);
					current.setAnimation(null);
					
					// If the new index still has a predecessor, the window is rebuilt as [new
					// current, previous, following]; at index 0 it becomes [p0, p1].
					if (curIndex - 1 >= 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (toBeRemoved != null)
									photoLayout.removeView(toBeRemoved);
								
								photoLayout.removeView(current);
								toBeRemoved = null;
								
								photoLayout.addView(createImageViewByURL(posts.get(curIndex - 1).pictureLink));
								
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								
								current = photoLayout.getChildAt(0);
								
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded)
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink, PreviewActivity.this, picture);
								
								isMoving = false;
								
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								
								tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Move to the prev " + posts.get(curIndex).fromId, curIndex);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (toBeRemoved != null)
									photoLayout.removeView(toBeRemoved);
								
								photoLayout.removeView(current);
								toBeRemoved = null;
								
								current = photoLayout.getChildAt(0);
								
								TouchImageView picture = (TouchImageView) current.findViewById(R.id.picture);
								if (!picture.isLoaded)
									scaledImageLoader.DisplayImage(posts.get(curIndex).pictureLink, PreviewActivity.this, picture);
								
								photoLayout.addView(createImageViewByURL(posts.get(curIndex + 1).pictureLink));
								
								isMoving = false;
								
								albumCountPort.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountPort.setText((curIndex + 1) + "/" + posts.size());
								albumCountLand.setText((curIndex + 1) + "/" + posts.size());
								tempAlbumCountLand.setText((curIndex + 1) + "/" + posts.size());
								
								tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_SWIPE_LEFT, "Can't move to the first " + posts.get(curIndex).fromId, curIndex);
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
	 * Shows the loading state at once, then finds the stream URL: YouTube needs a network lookup,
	 * so it runs on a new thread and answers by message; a Facebook video's source URL is used as
	 * is. Either way playVideo runs on the main thread through MSG_WHAT_PLAY_VIDEO.
	 */
	private void preparePlayVideo(final String videoUrl, final int type) {
		handler.sendEmptyMessage(MSG_WHAT_PREPARE_PLAY_VIDEO);
		
		if (type == Post.TYPE_VIDEO_YOUTUBE) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Set before the lookup so checkVideo and resetPlayAlbumButtons treat the page
					// as playing while the URL is being found.
					isPlaying = true;
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
					
					// With the HD preference each format is tried in the order labelled below;
					// without it only the normal format is requested. A null result ends in
					// MSG_WHAT_PLAY_VIDEO_NO_URL.
					if (settings.getBoolean(Consts.IS_HD_FIRST, false)) {
						lastPlaybackUrl = null;
						Map<String, String> urlMap = YouTubeVideoURLFinder.getUrlMap(videoId);
						
						String url = urlMap.get("37");
						
						if (url != null) {/* hd 1080 */
							lastPlaybackUrl = url;
						} else {
							url = urlMap.get("22");
							
							if (url != null) {/* hd 720 */
								lastPlaybackUrl = url;
							} else {
								url = urlMap.get("18");
								
								if (url != null) {/* normal */
									lastPlaybackUrl = url;
								}
							}
						}
					} else {
						lastPlaybackUrl = YouTubeVideoURLFinder.findYouTubeSourceUrl("18", videoId);
					}
					
					if (lastPlaybackUrl != null) {
						Message msg = new Message();
						msg.what = MSG_WHAT_PLAY_VIDEO ;
						msg.obj = lastPlaybackUrl;
						
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
					}
				}
			});
			t.start();
		} else if (type == Post.TYPE_VIDEO_FACEBOOK && videoUrl != null) {
			isPlaying = true;
			Message msg = new Message();
			msg.what = MSG_WHAT_PLAY_VIDEO ;
			lastPlaybackUrl = videoUrl;
			msg.obj = lastPlaybackUrl;
			
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Plays videoUrl on the current page's surface. The MediaPlayer is reused through reset() when
	 * one exists; preparation is asynchronous and the prepared listener wires the controls and
	 * starts playback. Any setup exception leads to the no-URL message, which restores the still
	 * picture.
	 */
	private void playVideo(String videoUrl) {
		if (!isFinishing()) {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			} else {
				mediaPlayer = new MediaPlayer();
			}
			
			final SurfaceView videoSurface = (SurfaceView) current.findViewById(R.id.videoSurface);
			
			FrameLayout videoContainer =  (FrameLayout) current.findViewById(R.id.videoContainer);
			// While the overlay is shown, touches on the video pass through unless the picture is
			// zoomable; while it is hidden the video frame consumes them.
			videoContainer.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (controlLayoutVisibility == View.VISIBLE) {
						if (current != null) {
							TouchImageView imageView = (TouchImageView) current.findViewById(R.id.picture);
							if (imageView.isZoomable)
								return true;
						}
						
						return false;
					}
					
					return true;
				}
			});
			
			surfaceHolder = videoSurface.getHolder();
			mediaPlayer.setDisplay(surfaceHolder);
			playBtn.setImageResource(R.drawable.btn_play);
	
			try {
				mediaPlayer.setDataSource(videoUrl);
				mediaPlayer.prepareAsync();
	
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						setVideoSize();
						
						// A non-zero saved position resumes from there; every play button resets
						// it to 0 first.
						if (lastPlaybackTime != 0)
							mediaPlayer.seekTo(lastPlaybackTime);
						
						// The duration in milliseconds becomes the seek bar's maximum, so seek bar
						// progress and player positions use the same unit.
						lastPlaybackDuration = mediaPlayer.getDuration();
						
						curPlaybackDuration.setText(Utility.secondsToTime(lastPlaybackDuration / 1000));
						playbackProgress.setMax(lastPlaybackDuration);
						
						playBtn.setImageResource(R.drawable.btn_pause);
						playBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.pause();
									playBtn.setImageResource(R.drawable.btn_play);
									tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Pause play " + posts.get(curIndex).link, curIndex);
								} else {
									mediaPlayer.start();
									playBtn.setImageResource(R.drawable.btn_pause);
									tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Resume play " + posts.get(curIndex).link, curIndex);
								}
							}
						});
						playbackProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// While dragging only the label follows the thumb; the seek itself
								// happens when the touch ends.
								if (fromUser && mediaPlayer != null)
									curPlaybackTime.setText(Utility.secondsToTime(progress / 1000));
							}
							
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								
							}
							
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								if (mediaPlayer != null) {
									mediaPlayer.seekTo(seekBar.getProgress());
									
									tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Seek to " + posts.get(curIndex).link, seekBar.getProgress());
								}
							}
						});
						
						ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
						loading.setVisibility(View.GONE);
						
						// Checks again whether the page at curIndex is a video: if the user has
						// since moved on (which clears isPlaying) to a page that is not one, the
						// player is released instead of started.
						if (checkVideo(curIndex, false)) {
							player.setVisibility(View.VISIBLE);
							ad.setVisibility(View.GONE);
							
							mediaPlayer.start();
							isPlaying = true;
							
							// Any earlier ticker is told to stop before a new one is bound to this
							// player.
							if (playbackThread != null)
								playbackThread.isRunning = false;
							playbackThread = new PlaybackThread();
							playbackThread.player = mediaPlayer;
							playbackThread.start();
							
							tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Play video " + posts.get(curIndex).link, curIndex);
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
						
						// In slideshow mode the end of a video advances the pager, or ends the
						// slideshow at the last post; otherwise the video simply stops with the
						// play icon shown.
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
						
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Complete playing video " + posts.get(curIndex).link, curIndex);
					}
				});
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
			} catch (IOException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
			} catch (Exception e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(MSG_WHAT_PLAY_VIDEO_NO_URL);
			}
		}
	}
	
	/**
	 * Slides postAndComment up by screenHeight - headerHeight so the comment panel covers the
	 * photo, clears the old comments and requests the current post's first page. Example: an 800
	 * px portrait screen at density 1.5 has a 165 px header, so the panel moves up 635 px. Does
	 * nothing if already open.
	 */
	private void openComment() {
		if (!isOpen) {
			int paddingHeight = screenHeight - headerHeight;
			
			Animation upAnimation = new TranslateAnimation(0, 0, 0, -paddingHeight);
			upAnimation.setDuration(COMMENT_ANIM_DURATION);
			upAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					// The list gets an opaque black background only as the panel slides up, so the
					// photo does not show through the comments.
					commentList.setBackgroundColor(0xFF000000);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					// A translate animation only moves the drawing, so when it ends the margins
					// are set to 0 to make the real layout match where the panel was drawn.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					params.height = screenHeight;
					postAndComment.clearAnimation();
					postAndComment.setLayoutParams(params);
				}
			});
			
			comments.clear();
			 
			currentPhotosPostId = posts.get(curIndex).postId;
			
			// Feed posts and album photos use different comment queries; both answer with comment
			// broadcasts that DataReceiver handles alike.
			if (dataType == DATA_TYPE_FEED)
				dataSource.queryComment(currentPhotosPostId, activityId);
			else
				dataSource.queryAlbumComment(currentPhotosPostId, activityId);
			
			// Paging starts as busy with more pages possible; MSG_WHAT_COMMENTS or
			// MSG_WHAT_NO_COMMENTS later settles both flags.
			isLoadingComments = true;
			isNoComments = false;
			
			if (commentList.getFooterViewsCount() == 0)
				commentList.addFooterView(more);
			
			ProgressBar progressSmall = (ProgressBar) more.findViewById(R.id.progressSmall);
			Button loadBtn = (Button) more.findViewById(R.id.loadBtn);
			loadBtn.setVisibility(View.GONE);
			progressSmall.setVisibility(View.VISIBLE);
			
			storyLayout.setVisibility(View.VISIBLE);
			commentText.setVisibility(View.VISIBLE);
			postLayout.setVisibility(View.INVISIBLE);
			postAndComment.startAnimation(upAnimation);
			
			isOpen = true;
			// Reading comments stops any running slideshow.
			setSlideshowMode(false);
		}
	}
	
	/**
	 * Slides the panel back down by the same distance and, when the animation ends, restores the
	 * resting margins so only the header would remain in the panel's slot before the story layout
	 * is hidden. Setting isNoComments stops further page requests right away.
	 */
	public void closeComment() {
		if (isOpen) {
			isLoadingComments = false;
			isNoComments = true;
			
			int paddingHeight = screenHeight - headerHeight;
			Animation downAnimation = new TranslateAnimation(0, 0, 0, paddingHeight);
			Animation lighten = new AlphaAnimation(1.0F, 0.0F);
			 
			lighten.setDuration(COMMENT_ANIM_DURATION);
			downAnimation.setDuration(COMMENT_ANIM_DURATION);
			
			downAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postAndComment.getLayoutParams();
					// Top margin screenHeight - headerHeight with an equal negative bottom margin
					// places the panel below the screen edge without shrinking it, the same
					// resting layout restoreState uses.
					params.setMargins(0, paddingHeight, 0, -paddingHeight);
					params.height = screenHeight;
					postAndComment.setLayoutParams(params);
					postAndComment.clearAnimation();
					commentText.setVisibility(View.INVISIBLE);
					storyLayout.setVisibility(View.GONE);
					postLayout.setVisibility(View.VISIBLE);
				}
			});
			
			commentList.removeFooterView(more);
			commentText.setText("");
			 
			postAndComment.startAnimation(downAnimation);
			 
			isOpen = false;
		}
	}
	
	/**
	 * Private overload that builds the filter of every data-source and download action this screen
	 * handles and passes it to the platform's registerReceiver.
	 */
	private void registerReceiver(BroadcastReceiver broadcastReceiver) {
		IntentFilter intentFilter = new IntentFilter();
		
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
		intentFilter.addAction(FacebookDataSource.STREAM_ERROR);
		intentFilter.addAction(FacebookDataSource.FACEBOOK_ERROR);
		intentFilter.addAction(FacebookDataSource.COMMENTS_ERROR);
		intentFilter.addAction(FacebookDataSource.ALBUM_PHOTO_COMMENTS_ERROR);
		intentFilter.addAction(DownloadService.DOWNLOAD_END);
		
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Lets the Facebook SDK finish the authorize() call started in onCreate; its
	    // DialogListener is called from here.
	    mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
	
	/**
	 * Routes touches by overlay state. With the overlay shown, zoom is disabled and events go
	 * through normal dispatch, reaching the gesture detector through onTouchEvent when no child
	 * consumes them. With it hidden, zoom is enabled and the detector is fed directly only while
	 * the picture is not zooming, so a pinch cannot also fling the page.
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
		} else {
			if (current != null) {
				TouchImageView imageView = (TouchImageView) current.findViewById(R.id.picture);
				int type = posts.get(curIndex).type;
				imageView.setZoomable(controlLayoutVisibility == View.GONE);
				
				if (!imageView.isZooming()) {
					isZooming = false;
					detector.onTouchEvent(event);	
				} else {
					isZooming = true;
				}
			} else {
				isZooming = false;
			}
			
			return super.dispatchTouchEvent(event);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Handles horizontal flings. A fling to the left (negative x velocity) moves forward and
	 * cancels the slideshow timer; a fling to the right moves back when a previous post exists.
	 * Both need more than SWIPE_MIN_DISTANCE and no slide in progress. Returns true only while the
	 * history strip is open, so flings there go to the gallery.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
		boolean isInHistory = false;
		int distance = (int) Math.abs(e1.getX() - e2.getX());
		
		if (historyLayout.getVisibility() == View.VISIBLE) {
			isInHistory = true;
		} else if (distance > SWIPE_MIN_DISTANCE && !isMoving && velocityX < 0) {
			isSlideShowThreadRunning = false;
			// The saved playback position belongs to the page being left, so it is cleared before
			// the move.
			lastPlaybackTime = 0;
			lastPlaybackDuration = 0;
			next();
		} else if (distance > SWIPE_MIN_DISTANCE && !isMoving && (curIndex - 1) >= 0 && velocityX > 0) {
			setSlideshowMode(false);
			lastPlaybackTime = 0;
			lastPlaybackDuration = 0;
			prev();
		}
		
		return isInHistory;
	}

	/**
	 * Toggles the button bar and stores its state. Example: with the overlay hidden, a long press
	 * shows the overlay and the buttons; with both shown, it hides only the buttons. Ignored while
	 * zooming or while history is open.
	 */
	@Override
	public void onLongPress(MotionEvent arg0) {
		if (!isZooming && historyLayout.getVisibility() == View.GONE) {
			if (controlLayoutVisibility == View.GONE || controlBtnLayout.getVisibility() != View.VISIBLE) {
				controlLayoutVisibility = View.VISIBLE;
				controlLayout.setVisibility(controlLayoutVisibility);
				controlBtnLayout.setVisibility(View.VISIBLE);
			} else {
				controlBtnLayout.setVisibility(View.INVISIBLE);
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
			settings.edit().putInt(Consts.CONTROL_VISIBILITY, controlBtnLayout.getVisibility()).commit();
		}
		
		if (controlBtnLayout.getVisibility() == View.VISIBLE) {
			tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Switch control", 1);
		} else {
			tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Switch control", 0);
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,	float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	/**
	 * Toggles the whole overlay, then recomputes the page's album and play buttons, which are
	 * hidden while the overlay is GONE. Always returns false so the tap still reaches other
	 * handlers.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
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
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Sullscreen", 1);
			} else {
				tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_LONG_PRESS, "Sullscreen", 0);
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the page's album button from the post type and the overlay state, and shows the play
	 * button for videos that are not playing. It never hides the play button itself;
	 * hidePlaybackControl and the handler manage that.
	 */
	private void resetPlayAlbumButtons(View view, int index) {
		if (view != null) {
			ImageButton albumBtn = (ImageButton) view.findViewById(R.id.albumBtn);
			ImageButton playbtn = (ImageButton) view.findViewById(R.id.playbtn);
			int type = posts.get(index).type;
			
			if (controlLayoutVisibility == View.GONE || isSlideShowMode) {
				albumBtn.setVisibility(View.GONE);
			} else if (type == Post.TYPE_ALBUM) {
				albumBtn.setVisibility(View.VISIBLE);
			} else if (type == Post.TYPE_VIDEO_YOUTUBE || type == Post.TYPE_VIDEO_FACEBOOK) {
				if (isPlaying == false)
					playbtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes the topmost layer in this order: comments, playing video, zoom,
				// history strip; any of these also ends the slideshow. Only when none is active
				// does it leave the screen.
				if (isPlaying || isOpen || isSlideShowMode || postLayout.getVisibility() != View.VISIBLE || isZooming) {
					if (isOpen) {
						closeComment();
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "Close comment " + posts.get(curIndex).postId, curIndex);
					} else if (isPlaying) {
						hidePlaybackControl();
						((ImageButton) current.findViewById(R.id.playbtn)).setVisibility(View.VISIBLE);
						((ImageView) current.findViewById(R.id.picture)).setVisibility(View.VISIBLE);
						((SurfaceView) current.findViewById(R.id.videoSurface)).setVisibility(View.GONE);
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "Stop play " + posts.get(curIndex).link, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1);
					} else if (isZooming) {
						resetImage(current);
						isZooming = false;
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "Stop zooming " + posts.get(curIndex).postId, curIndex);
					} else if (postLayout.getVisibility() != View.VISIBLE) {
						historyLayout.setVisibility(View.GONE);
						postLayout.setVisibility(View.VISIBLE);
						
						homeBtn.setVisibility(View.VISIBLE);
						slideshowBtn.setVisibility(View.VISIBLE);
						likeBtn.setVisibility(View.VISIBLE);
						shareBtn.setVisibility(View.VISIBLE);
						downloadBtn.setVisibility(View.VISIBLE);
						
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "History", 0);
					}
					
					setSlideshowMode(false);
					
					return true;
				} else if (init) {
					Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);
					finish();
					
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up first reveals the overlay; pressed again with the overlay shown, it opens the
				// comments.
				if (historyLayout.getVisibility() == View.GONE) {
					controlLayoutVisibility = controlLayout.getVisibility();
					
					if (controlLayoutVisibility == View.GONE) {
						controlLayoutVisibility = View.VISIBLE;
						resetPlayAlbumButtons(current, curIndex);
						controlLayout.setVisibility(controlLayoutVisibility);
					} else if (posts.size() > 0) {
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
					if (!isOpen && !isMoving) {
						setSlideshowMode(false);
						isSlideShowThreadRunning = false;
						lastPlaybackTime = 0;
						lastPlaybackDuration = 0;
						prev();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (historyLayout.getVisibility() == View.GONE) {
					if (!isOpen && !isMoving) {
						isSlideShowThreadRunning = false;
						lastPlaybackTime = 0;
						lastPlaybackDuration = 0;
						next();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (historyLayout.getVisibility() == View.GONE) {
					// Enter on a video starts it from the beginning, and on an album opens that
					// album in a new screen with a new id, like the album button.
					if (!isOpen && posts.size() > 0) {
						Post post = posts.get(curIndex);
						
						if (post.type == Post.TYPE_VIDEO_YOUTUBE) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoId, post.type);
							tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Play YouTube " + posts.get(curIndex).link, curIndex);
						} else if (post.type == Post.TYPE_VIDEO_FACEBOOK) {
							lastPlaybackTime = 0;
							lastPlaybackDuration = 0;
							preparePlayVideo(videoSource, post.type);
							tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Play Facebook video " + posts.get(curIndex).link, curIndex);
						} else if (post.type == Post.TYPE_ALBUM) {
							Intent intent = new Intent(PreviewActivity.this, PreviewActivity.class);
							intent.putExtra(ACTIVITY_ID, ++NEW_ACTIVITY_ID);
							String albumId = posts.get(curIndex).albumId;
							intent.putExtra(ALBUM_ID, albumId);
							intent.putExtra(ALBUM_UNTIL, post.createdTime);
							intent.putExtra(DATA_TYPE, DATA_TYPE_ALBUM);
							startActivity(intent);
							
							tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Open album " + albumId, curIndex);
							
							System.gc();
						}
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
				
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				if (isPlaying) {
					hidePlaybackControl();
					((ImageButton) current.findViewById(R.id.playbtn)).setVisibility(View.VISIBLE);
					((ImageView) current.findViewById(R.id.picture)).setVisibility(View.VISIBLE);
					((SurfaceView) current.findViewById(R.id.videoSurface)).setVisibility(View.GONE);
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_KEY_DOWN, "Stop play " + posts.get(curIndex).link, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1);
				}
				
				// Media stop ends both playback and the slideshow.
				isSlideShowMode = false;
				setSlideshowMode(isSlideShowMode);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				// Play resumes a paused video when one is loaded; otherwise it starts the
				// slideshow, if history is not open.
				if (mediaPlayer != null && isPlaying) {
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						playBtn.setImageResource(R.drawable.btn_pause);
						tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Resume play " + posts.get(curIndex).link, curIndex);
					}
				} else if (!isSlideShowMode && historyLayout.getVisibility() == View.GONE) {
					isSlideShowMode = true;
					setSlideshowMode(isSlideShowMode);
				}
				
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playBtn.setImageResource(R.drawable.btn_play);
					tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_PLAY, "Pause play " + posts.get(curIndex).link, curIndex);
				}
				
				break;
			case KeyEvent.KEYCODE_BOOKMARK:
				download();
				break;
			default:
				break;
		}
		
		// Cases that break instead of returning still pass the key to the default handling here.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops playback completely: the ticker thread is told to stop, the MediaPlayer is released
	 * and the controls are hidden. Callers restore the page's picture and play button themselves
	 * where needed. The ad comes back only in portrait.
	 */
	private void hidePlaybackControl() {
		isPlaying = false;
		
		if (current != null) {
			ProgressBar loading = (ProgressBar) current.findViewById(R.id.loading);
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
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			ad.setVisibility(View.VISIBLE);
		else
			ad.setVisibility(View.GONE);

		player.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates one page frame and starts loading url into its zoomable picture. The frame starts
	 * GONE; callers make the page to show visible.
	 */
	private View createImageViewByURL(String url) {
		FrameLayout picFrame = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.photos, null);
		TouchImageView vi = (TouchImageView) picFrame.findViewById(R.id.picture);
		picFrame.setVisibility(View.GONE);
		
		vi.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		scaledImageLoader.DisplayImage(url, this, vi);
		
		SurfaceView videoSurface = (SurfaceView) picFrame.findViewById(R.id.videoSurface);
		surfaceHolder = videoSurface.getHolder();
		// Push-buffer surfaces are required for MediaPlayer output on older platforms; later ones
		// set the type themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		
		return picFrame;
	}
	
	/**
	 * Orientation changes are handled here without recreating the screen, so sizes, the story
	 * panel height, the header layout and the image fit are recomputed by hand.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, screenHeight * 2);
		storyLayout.setLayoutParams(layout);				
		
		restoreState(newConfig.orientation);
		
		resetImage(current);
		isZooming = false;
		tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_ROTATE, "Change orientation", newConfig.orientation);
	}
	
	/**
	 * Fits the picture inside the display and centres it, then turns zoom off. Example: a 1000x500
	 * image on a 480x800 screen gives sx 0.48 and sy 1.6, so s = 0.48; the scaled height is 240,
	 * giving a vertical offset (800 - 240) / 2 = 280.
	 */
	private void resetImage(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if (view != null) {
			TouchImageView imageView = (TouchImageView) view .findViewById(R.id.picture);
			Drawable d = imageView.getDrawable();
			
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();
			Matrix matrix = new Matrix();
			float s;
			float t;
			float sx = dm.widthPixels / (float) width;
			float sy = dm.heightPixels / (float) height;
			
			// The smaller factor is used so the whole image fits; the axis with the spare room
			// gets the centring offset.
			if (sx >= sy)
				s = sy;
			else
				s = sx;
			
			if (sx <= sy) {
				t = (dm.heightPixels - (height * s)) / 2;
				
				matrix.setValues(new float[]{  
				        s,  0,  0,  
				        0,  s,  t,  
				        0,  0,  1 
				});
			} else {
				t = (dm.widthPixels - (width * s)) / 2;
			 
				matrix.setValues(new float[]{  
				        s,  0,  t,  
				        0,  s, 0,  
				        0,  0,  1 
				});
			}
			
			imageView.setZoomable(false);
			// The matrix is stored as the initial one as well, so the image view can return to
			// this fitted state.
			imageView.setInitMatrix(matrix);
			imageView.setImageMatrix(matrix);
			imageView.postInvalidate();
		}
	}
	
	/**
	 * Applies per-orientation layout: header height, button margins, which portrait or landscape
	 * labels are shown, and where the comment panel rests. Portrait uses a 110 dp header,
	 * landscape 80 dp, so at density 2 the header is 220 px or 160 px.
	 */
	private void restoreState(int orientation) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerHeight = (int) (110 * dm.density);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBtnMargin.getLayoutParams();
			params.topMargin = (int) (24 * dm.density);
			params.bottomMargin = (int) (24 * dm.density);
			controlBtnMargin.setLayoutParams(params);
			
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) slideshowBtn.getLayoutParams();
			params2.topMargin = (int) (24 * dm.density);
			params2.bottomMargin = (int) (24 * dm.density);
			slideshowBtn.setLayoutParams(params2);
			
			postTopLayout.setVisibility(View.VISIBLE);
			
			if (dataType == DATA_TYPE_ALBUM)
				albumCountPort.setVisibility(View.VISIBLE);
			else
				albumCountPort.setVisibility(View.VISIBLE);
			
			albumCountLand.setVisibility(View.GONE);
			postCommentCountPort.setVisibility(View.VISIBLE);
			postCommentCountLand.setVisibility(View.GONE);
			postTimePort.setVisibility(View.VISIBLE);
			postTimeLand.setVisibility(View.GONE);
			tempPostTopLayout.setVisibility(View.VISIBLE);
			
			if (dataType == DATA_TYPE_ALBUM)
				tempAlbumCountPort.setVisibility(View.VISIBLE);
			else
				tempAlbumCountPort.setVisibility(View.VISIBLE);
			
			tempAlbumCountLand.setVisibility(View.GONE);
			tempPostCommentCountPort.setVisibility(View.VISIBLE);
			tempPostCommentCountLand.setVisibility(View.GONE);
			tempPostTimePort.setVisibility(View.VISIBLE);
			tempPostTimeLand.setVisibility(View.GONE);
			
			if (!isPlaying)
				ad.setVisibility(View.VISIBLE);
		} else {
			headerHeight = (int) (80 * dm.density);
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBtnMargin.getLayoutParams();
			params.topMargin = (int) (8 * dm.density);
			params.bottomMargin = (int) (8 * dm.density);
			controlBtnMargin.setLayoutParams(params);
			
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) slideshowBtn.getLayoutParams();
			params2.topMargin = (int) (8 * dm.density);
			params2.bottomMargin = (int) (8 * dm.density);
			slideshowBtn.setLayoutParams(params2);
			
			postTopLayout.setVisibility(View.GONE);
			albumCountPort.setVisibility(View.GONE);
			albumCountLand.setVisibility(View.VISIBLE);
			postCommentCountPort.setVisibility(View.GONE);
			postCommentCountLand.setVisibility(View.VISIBLE);
			postTimePort.setVisibility(View.GONE);
			postTimeLand.setVisibility(View.VISIBLE);
			tempPostTopLayout.setVisibility(View.GONE);
			tempAlbumCountPort.setVisibility(View.GONE);
			tempAlbumCountLand.setVisibility(View.VISIBLE);
			tempPostCommentCountPort.setVisibility(View.GONE);
			tempPostCommentCountLand.setVisibility(View.VISIBLE);
			tempPostTimePort.setVisibility(View.GONE);
			tempPostTimeLand.setVisibility(View.VISIBLE);
			ad.setVisibility(View.GONE);
		}
		
		// A playing video is refitted to the new screen shape.
		if (mediaPlayer != null && isPlaying)
			setVideoSize();
		
		// An open panel stays fully up after rotation; a closed one rests with only headerHeight
		// of its top in the visible slot.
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
	
	/**
	 * Ticks every 500 ms while isRunning and player are set, rebinding the player to the current
	 * page's surface and sending the position in ms to the handler. Setting either field from
	 * outside ends the loop after the current sleep.
	 */
	class PlaybackThread extends Thread {
		private MediaPlayer player;
		boolean isRunning = true;
		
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
						msg.what = MSG_WHAT_SET_VIDEO_TIME ;
						msg.arg1 = lastPlaybackTime;
						
						handler.sendMessage(msg);
					}
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}
	
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an activity id default to this screen's own id, so every open
			// screen accepts them.
			int activityTo = intent.getIntExtra(ACTIVITY_ID, activityId);
			String action = intent.getAction();
			
			if (activityTo == activityId) {
				// Comment results take the else branch at the bottom; every other action is
				// handled in this chain.
				if (!action.equals(FacebookDataSource.COMMENTS_QUERY_DONE) && !action.equals(FacebookDataSource.ALBUM_PHOTO_COMMENTS_QUERY_DONE)) {
					if (action.equals(FacebookDataSource.STREAM_QUERY_DONE)) {
						if (dataType == DATA_TYPE_FEED) {
							// Checked before the new posts are added, so on the first feed batch
							// the list is still empty and another page is requested at once,
							// keeping one page ahead.
							if (posts.size() == 0 && !isNoMoreFun) {
								dataSource.getNewsFeed(activityId);
								isWaitingNextFeed = true;
							} else {
								isWaitingNextFeed = false;
							}
						}
						
						// The toast is shown only for batches after the first.
						if (posts.size() > 0)
							Toast.makeText(PreviewActivity.this, R.string.moreFunsLoaded, Toast.LENGTH_SHORT).show();
						
						posts.addAll(intent.<Post>getParcelableArrayListExtra(FacebookDataSource.POSTS));
						
						// The batch is added here and shown by the handler, which builds the first
						// pages on the first batch and refreshes the counters.
						handler.sendEmptyMessage(MSG_WHAT_FEED);
					} else if (action.equals(FacebookDataSource.USER_INFO_DONE)) {
						userName = intent.getStringExtra(FacebookDataSource.USER_NAME);
						userPic = intent.getStringExtra(FacebookDataSource.USER_PICTURE_ID);
					} else if (action.equals(FacebookDataSource.ALBUM_INFO_QUERY_DONE)) {
						albumName = intent.getStringExtra(FacebookDataSource.ALBUM_NAME);
					} else if (action.equals(FacebookDataSource.COMMENTS_NONE) || action.equals(FacebookDataSource.ALBUM_PHOTO_COMMENTS_NONE)) {
						handler.sendEmptyMessage(MSG_WHAT_NO_COMMENTS);
					} else if (action.equals(FacebookDataSource.STREAM_NONE)) {
						// The feed has no more posts; isNoMoreFun stops next() and this receiver
						// from asking again.
						Toast.makeText(PreviewActivity.this, R.string.noMoreFuns, Toast.LENGTH_SHORT).show();
						isWaitingNextFeed = false;
						isNoMoreFun = true;
					} else if (action.equals(FacebookDataSource.NEW_NONE)) {
					} else if (action.equals(FacebookDataSource.COMMENTS_ERROR)|| action.equals(FacebookDataSource.ALBUM_PHOTO_COMMENTS_ERROR)) {
						// A failed comment page swaps the footer spinner for a retry button that
						// repeats the first-page query for the post in currentPhotosPostId.
						ProgressBar progressSmall = (ProgressBar) more.findViewById(R.id.progressSmall);
						final Button loadBtn = (Button) more.findViewById(R.id.loadBtn);
						isLoadingComments = false;
						loadBtn.setVisibility(View.VISIBLE);
						progressSmall.setVisibility(View.GONE);
						loadBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								loadBtn.setVisibility(View.GONE);
								progressSmall.setVisibility(View.VISIBLE);
								
								if (dataType == DATA_TYPE_FEED) {
									dataSource.queryComment(currentPhotosPostId, activityId);
									tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Reload feeds comments " + posts.get(curIndex).postId, curIndex);
								} else {
									dataSource.queryAlbumComment(currentPhotosPostId, activityId);
									tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Reload album photo comments " + posts.get(curIndex).postId, curIndex);
								}
							}
						});
					} else if (action.equals(FacebookDataSource.STREAM_ERROR)) {
						// With nothing loaded yet the loading panel turns into a reload button
						// that repeats the same query initData chose; with posts already shown
						// only a toast appears.
						if (posts.size() == 0) {
							final ProgressBar loading = (ProgressBar) loadingLayout.findViewById(R.id.loading);
							final Button reloadBtn = (Button) loadingLayout.findViewById(R.id.reloadBtn);
							final TextView loadingText = (TextView) loadingLayout.findViewById(R.id.loading_text);
							
							loadingText.setVisibility(View.GONE);
							reloadBtn.setVisibility(View.VISIBLE);
							loading.setVisibility(View.GONE);
							
							reloadBtn.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									loadingText.setVisibility(View.VISIBLE);
									reloadBtn.setVisibility(View.GONE);
									loading.setVisibility(View.VISIBLE);
									
									if (uid == null && albumId == null) {
										dataSource.getNewsFeed(activityId);
										dataSource.queryUserInfo();
										tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Reload user info", 1);
									} else if (uid != null) {
										dataSource.getNewsFeed(uid, activityId);
										tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Reload post wall " + uid, 1);
									} else if (albumId != null) {
										dataSource.queryAlbum(albumId, albumUntil, activityId);
										tracker.trackEvent(Tracker.CATEGORY_PREVIEW, Tracker.ACTION_ON_CLICK, "Reload album photos " + albumId, 1);
									}
								}
							});
						} else {
							if (dataType == DATA_TYPE_FEED) {
								Toast.makeText(PreviewActivity.this, R.string.failToLoadFuns, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(PreviewActivity.this, R.string.failToLoadPhotos, Toast.LENGTH_LONG).show();
							}
						}
						
						// Cleared in both cases so the next swipe past the end can ask again.
						isWaitingNextFeed = false;
					} else if (action.equals(DownloadService.DOWNLOAD_END)) {
						if (intent.getBooleanExtra(DownloadService.IS_DOWNLOADED, false)) {
							Toast.makeText(PreviewActivity.this, R.string.downloadSuccessfully, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(PreviewActivity.this, R.string.downloadFail, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Comments are handed to the handler to append; the loading flag is cleared
					// here so the next scroll to the end can fetch another page.
					Message msg = new Message();
					msg.what = MSG_WHAT_COMMENTS;
					Collection<? extends Comment> newComments = intent.getParcelableArrayListExtra(FacebookDataSource.COMMENTS);
					msg.obj = newComments;
					
					handler.sendMessage(msg);
					isLoadingComments = false;
				}
			}
		}
	}
}
