/*
 * Fetches the user's news feed, album photos and comments from the Graph API through one
 * AsyncFacebookRunner. It turns each JSON response into Post or Comment objects and reports
 * results to the app as broadcast Intents whose actions are the string constants below. Each
 * public query only starts a request. Its listener later hands the response to a private parser
 * (getOldStory, getAlbumPhoto, getComment or getAlbumPhotoComment), which fills the shared
 * newsFeed or comments list and broadcasts a copy. Feed paging lives in the shared
 * qureyStreamParams bundle together with headTime and tailTime, and repeated photos and videos are
 * dropped through checkRepeatPhotoList until clearRepeatList is called. Album loading keeps a
 * fixed order: album info first, which stores albumName, then the photo page.
 */
package tw.com.garrazo.fff;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app model class, it query, parser, and contain the data of message.
 *
 */
public class FacebookDataSource {

	private Facebook facebook;

	/**
	 * Holds the paging.next URL of the latest comment response, or null once a response has paging
	 * without next. A response with no paging leaves it as it was. addComment turns it into offset
	 * and __after_id for the next page.
	 */
	private String commentPagingParams;
	/**
	 * Set from an album photo page's paging.next, or null when that page's paging has no next; a
	 * page without paging leaves it unchanged.
	 */
	private String albumPagingParams;
	/**
	 * Same rule as commentPagingParams, but written only by getAlbumPhotoComment.
	 */
	private String albumPhotoCommentPagingParams;

	/**
	 * Starts as construction time; getOldStory replaces it with the last feed item's created_time
	 * minus 30 minutes.
	 */
	private Date streamTime;
	private AsyncFacebookRunner mAsyncRunner;

	/**
	 * Formatted construction time and never reassigned afterwards; it is sent as since when newer
	 * posts are requested.
	 */
	private String headTime;
	/**
	 * Bound for the next older page, sent as until. It is set at construction, moved back by
	 * getOldStory on each page with items, and set to null by clearRepeatList.
	 */
	private String tailTime;

	/**
	 * Reused for each response: it is cleared and refilled, and a copy goes out with the broadcast, as
	 * the next request clears it while the receiver may still be reading.
	 */
	private ArrayList<Post> newsFeed = new ArrayList<Post>();

	/**
	 * Name of the album last parsed by getAlbumInfo. getAlbumPhoto copies it into every photo
	 * post's fromName, so the album info must be parsed before the photo page.
	 */
	private String albumName;
	
	// return Post object
	// POSTS = Post object array

	static final String TAG = "TAG";
	/**
	 * Extra key for the parcelable list of Post objects in STREAM_QUERY_DONE broadcasts, from both
	 * the feed and the album photo path.
	 */
	static final String POSTS = "posts";

	/**
	 * Extra key carrying the caller's activity id or list position, so a receiver can match a
	 * broadcast to its request. Bare STREAM_ERROR broadcasts do not carry it.
	 */
	static final String ACTIVITY_ID = "activityId";
	
	static final String USER_NAME = "userName";
	static final String USER_PICTURE_ID = "userPicId";
	
	//for comment
	static final String COMMENTS = "comments";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_SWF = "swf";
	public static final String JSON_PAGING = "paging";
	public static final String JSON_NEXT = "next";

	// User query ID
	static final String USER_HOME = "me/home";
	static final String ALBUM_NAME = "albumName";

	static final String STATE_FACEBOOK_ERROR = "tw.com.garrazo.fff.FacebookDataSource.STATE_FACEBOOK_ERROR";
	/**
	 * Broadcast actions. STREAM_ERROR is also sent for user-info and album failures, and album
	 * photo pages are reported as STREAM_QUERY_DONE, so both sources share that action.
	 */
	public static final String STREAM_ERROR = "FbJson.Stream.Error";
	public static final String FACEBOOK_ERROR = "FbJson.Query.Fail";
	public static final String USER_INFO_DONE = "FbJson.User.Info.Done";
	public static final String STREAM_NONE = "FbJson.Stream.None";
	public static final String STREAM_QUERY_DONE = "FbJson.Stream.Done";
	public static final String COMMENTS_NONE = "FbJson.Comments.None";
	public static final String COMMENTS_QUERY_DONE = "FbJson.Comments.Done";
	public static final String COMMENTS_ERROR = "FbJson.Comments.Error";
	public static final String ALBUM_INFO_QUERY_DONE = "FbJson.Album.Info.Done";
	public static final String ALBUM_PHOTO_QUERY_DONE = "FbJson.Album.Photo.Done";
	public static final String ALBUM_PHOTO_COMMENTS_QUERY_DONE = "FbJson.Album.Photo.Comments.Done";
	public static final String ALBUM_PHOTO_COMMENTS_NONE = "FbJson.Album.Photo.Comments.None";
	public static final String ALBUM_PHOTO_COMMENTS_ERROR = "FbJson.Album.Photo.Comments.Error";
	
	public static final String NEW_QUERY_DONE = "FbJson.NEW.Done";
	public static final String NEW_NONE = "FbJson.NEW.None";

	/**
	 * One bundle reused by every feed request and edited in place. getNewsFeed sets limit, fields,
	 * since and until before each request, and getOldStory writes the next until when a page
	 * arrives, so the order of calls decides what the next request asks for.
	 */
	private Bundle qureyStreamParams = new Bundle();
	private boolean isNew;
	private boolean isHead;
	static final String ME = "me";
	
	/**
	 * Used to send every broadcast and to read the relative-time strings for comment labels.
	 */
	private Context context;

	public static final String PARAMS_UNTIL = "until";
	public static final String PARAMS_SINCE = "since";
	public static final String PARAMS_AFTER = "after";
	public static final String PARAMS_AFTER_ID = "__after_id";
	public static final String PARAMS_OFFSET = "offset";
	public static final String PARAMS_LIMIT = "limit";
	public static final String PARAMS_LINK = "link";
	public static final String PARAMS_MESSAGE = "message";
	public static final String PARAMS_FIELDS = "fields";
	/**
	 * Page sizes are strings because they travel as Bundle params. FIRST_QUERY_COUNT is also
	 * parsed back to 50 in getOldStory, where it caps how many seen links still allow a retry.
	 */
	public static final String FIRST_QUERY_COUNT = "50";
	public static final String QUERY_COUNT = "200";
	public static final String ALBUM_QUERY_COUNT = "400";

	public static final String URL_PHOTOS = "/photos";
	public static final String URL_LIKES = "/likes";
	public static final String URL_COMMENTS = "/comments";
	public static final String URL_FEED = "/feed";
	
	public static final String JSON_ID = "id";
	public static final String JSON_FROM = "from";
	public static final String JSON_NAME = "name";
	public static final String JSON_LINK = "link";
	public static final String JSON_SOURCE = "source";
	public static final String JSON_CREATED_TIME = "created_time";
	public static final String JSON_COMMENTS = "comments";
	public static final String JSON_COUNT = "count";
	public static final String JSON_DATA = "data";
	public static final String JSON_PICTURE = "picture";
	public static final String JSON_MESSAGE = "message";
	public static final String JSON_TYPE = "type";
	public static final String JSON_POSITION = "position";
	public static final String JSON_STORY = "story";
	public static final String JSON_CAPTION = "caption";
	public static final String JSON_LIKES = "likes";
	public static final String JSON_DESCRIPTION = "description";
	
	public static final String FIELDS_ALBUM = "from,name,description,created_time,count,link";
	/**
	 * FIELDS_STREAM_PHOTO must include comments, because getOldStory reads comments.count for
	 * every photo or video item and fails the whole page without it.
	 */
	public static final String FIELDS_STREAM_PHOTO = "from,type,picture,link,source,message,caption,name,created_time,comments";
	public static final String FIELDS_ALBUM_PHOTO = "id,from,name,source,link,created_time,comments";

	/**
	 * Shared by getComment and getAlbumPhotoComment: each clears and refills it per response, and
	 * the broadcast carries a copy.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * Photo and video links seen since the last clearRepeatList, across all feed pages. An item
	 * whose link is already here is skipped. The list's size also decides whether a page without
	 * data is asked for again.
	 */
	private ArrayList<String> checkRepeatPhotoList = new ArrayList<String>();
	/**
	 * The Z pattern letter matches numeric offsets such as +0000. The same format parses
	 * created_time and writes the since and until bounds.
	 */
	private SimpleDateFormat sdFormat;
	private FbQueryFormat mFbFormat;
	/**
	 * Graph path for feed requests. It starts as the home feed, and getNewsFeed(who, activityId)
	 * replaces it with who + "/feed" for that call and every later one.
	 */
	private String queryWhoseFeed = USER_HOME;

	/**
	 * Sets both feed bounds to the current time, so the first older-page request asks for posts up
	 * to now, while headTime keeps that instant as the since bound for newer posts.
	 */
	public FacebookDataSource(Context context, Facebook facebook) {

		this.context = context;

		this.facebook = facebook;

		mAsyncRunner = new AsyncFacebookRunner(facebook);
		mFbFormat = new FbQueryFormat();
		sdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		streamTime = new Date();
		isHead = true;
		headTime = sdFormat.format(streamTime);
		tailTime = sdFormat.format(streamTime);
		qureyStreamParams.putString(PARAMS_UNTIL, headTime);
	}

	/**
	 * Starts a fresh query for newer posts. newsFeed is cleared first, so getNewsFeed picks the
	 * 50-item limit. resetParams nulls until, so only since (headTime) bounds the request. The
	 * activity id broadcast back is -1.
	 */
	public void queryCurrentNewStream() {	
		resetNewsFeed();
		isHead = true;
		isNew = true;
		resetParams();
		getNewsFeed(isNew);
	}

	/**
	 * Restarts older-page paging from the newest end: a null tailTime puts until=null in the next
	 * older request, and emptying the list lets photos that were already shown come back.
	 */
	public void clearRepeatList() {
		tailTime = null;
		checkRepeatPhotoList.clear();
	}

	/**
	 * Leaves since untouched; getNewsFeed sets or clears it on each request anyway.
	 */
	public void resetParams() {

		qureyStreamParams.putString(PARAMS_UNTIL, null);
		qureyStreamParams.putString(PARAMS_LIMIT, FIRST_QUERY_COUNT);
		qureyStreamParams.putString(PARAMS_FIELDS, FIELDS_STREAM_PHOTO);
	}
	
	/**
	 * -1 stands for no activity; it returns to the receiver as ACTIVITY_ID.
	 */
	public void getNewsFeed(boolean isNew) {
		getNewsFeed(-1, isNew);
	}

	/**
	 * Switches the feed source to who's own feed for this request and all later ones, and asks for
	 * the older direction.
	 */
	public void getNewsFeed(String who, int activityId) {
		queryWhoseFeed = who + URL_FEED;
		getNewsFeed(activityId, false);
	}
	
	public void getNewsFeed(int activityId) {
		getNewsFeed(activityId, false);
	}
	
	/**
	 * The limit test runs before resetNewsFeed, so it sees what the previous response left in
	 * newsFeed. For example, 12 posts kept from the last page give a 200 limit, and an empty list
	 * gives 50.
	 */
	private void getNewsFeed(int activityId, boolean isNew) {
		
		if(newsFeed.size() != 0) {
			qureyStreamParams.putString(PARAMS_LIMIT, QUERY_COUNT);
		} else {
			qureyStreamParams.putString(PARAMS_LIMIT, FIRST_QUERY_COUNT);
		}
		
		qureyStreamParams.putString(PARAMS_FIELDS, FIELDS_STREAM_PHOTO);

		resetNewsFeed();
		String whichFeed;
		
		// Older direction: since is cleared and until is tailTime. The newer direction sets since
		// to headTime and keeps whatever until the bundle already holds.
		if(isNew == false) {
			qureyStreamParams.putString(PARAMS_SINCE, null);
			qureyStreamParams.putString(PARAMS_UNTIL, tailTime);
			// The state string ends in "/" plus the activity id, and getOldStory reads the text
			// after the last slash back as the id. For example, "me/home/7" gives 7 and
			// "me/homenew/-1" gives -1. The path itself is only state; the request goes to
			// queryWhoseFeed.
			whichFeed = queryWhoseFeed + "/" + activityId;
		} else {
			qureyStreamParams.putString(PARAMS_SINCE, headTime);
			whichFeed = queryWhoseFeed + "new/" + activityId;
		}

		// The runner calls this listener back later, off the caller's thread, passing whichFeed as
		// state.
		mAsyncRunner.request(queryWhoseFeed, qureyStreamParams,
				new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onComplete(String response, Object state) {

						// Process the response here
						if (!response
								.contains("Error validating access token")) {
							state.toString();
							getOldStory(response, state);
						} else {
							Log.wtf(TAG, response);
							Intent onFbErrorAction = new Intent();
							onFbErrorAction
									.setAction(FacebookDataSource.STREAM_ERROR);
							context.sendBroadcast(onFbErrorAction);
						}

					}

					// Each transport or API failure becomes a bare STREAM_ERROR broadcast, without
					// ACTIVITY_ID.
					@Override
					public void onIOException(IOException e, Object state) {
						e.printStackTrace();
						Intent onFbErrorAction = new Intent();
						onFbErrorAction
								.setAction(FacebookDataSource.STREAM_ERROR);
						context.sendBroadcast(onFbErrorAction);
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						e.printStackTrace();
						Intent onFbErrorAction = new Intent();
						onFbErrorAction
								.setAction(FacebookDataSource.STREAM_ERROR);
						context.sendBroadcast(onFbErrorAction);
					}

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						e.printStackTrace();
						Intent onFbErrorAction = new Intent();
						onFbErrorAction
								.setAction(FacebookDataSource.STREAM_ERROR);
						context.sendBroadcast(onFbErrorAction);
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						if (e.toString().contains(
								"Error validating access token")) {
						}
						Intent onFbErrorAction = new Intent();
						onFbErrorAction
								.setAction(FacebookDataSource.STREAM_ERROR);
						context.sendBroadcast(onFbErrorAction);
					}

				}, whichFeed);
	}
	
	/**
	 * Copies optional fields onto the post only when the key is present, so absent keys leave
	 * Post's own defaults. type is read with getString and throws JSONException when missing;
	 * getOldStory has already read type for every item it passes here.
	 */
	private void setPhotoInfo(Post tmpPost, JSONObject jsonForLabel)
			throws JSONException {

		
		if(jsonForLabel.has(JSON_ID)) {
			tmpPost.postId = jsonForLabel.getString(JSON_ID);
		}
		
		if(jsonForLabel.has(JSON_LINK)) {
			tmpPost.link = jsonForLabel.getString(JSON_LINK);
		}
		
		if(jsonForLabel.has(JSON_SOURCE)) {
			tmpPost.source = jsonForLabel.getString(JSON_SOURCE);
		}
		
		if(jsonForLabel.has(JSON_MESSAGE)) {
			tmpPost.message = jsonForLabel.getString(JSON_MESSAGE);
		}
		
		if(jsonForLabel.has(JSON_STORY)) {
			tmpPost.story = jsonForLabel.getString(JSON_STORY);
		}
		
		if(jsonForLabel.has(JSON_CAPTION)) {
			tmpPost.caption = jsonForLabel.getString(JSON_CAPTION);
		}
		
		if(jsonForLabel.has(JSON_CREATED_TIME)) {
			String createdTime = jsonForLabel.getString(JSON_CREATED_TIME);
			tmpPost.createdTime = createdTime;
		}
		
		if(jsonForLabel.has(JSON_DESCRIPTION)) {
			tmpPost.description = jsonForLabel.getString(JSON_DESCRIPTION);
		}

		// albumId is derived through formatAlbumID only for photo items that have a link.
		if (jsonForLabel.getString(JSON_TYPE).equals(TYPE_PHOTO) && tmpPost.link != null) {

			String albumId = mFbFormat.formatAlbumID(tmpPost.link);
			tmpPost.albumId = albumId;

		} 
		
		// name goes into videoTitle for photo items as well as video items.
		if(jsonForLabel.has(JSON_NAME)) {
			String videoName = jsonForLabel.getString(JSON_NAME);
			tmpPost.videoTitle = videoName;
		}
	}

	/**
	 * synchronized so that one response cannot clear or fill newsFeed while another is building
	 * it; getAlbumPhoto locks the same object for the same list. Any exception, such as a state
	 * without a numeric tail, a missing key or an unparsable date, ends in STREAM_ERROR without
	 * ACTIVITY_ID.
	 */
	private synchronized void getOldStory(String response, Object state) {
		
		try {
			newsFeed.clear();

			// Recovers the activity id that getNewsFeed appended to the state string.
			String str = state.toString();
			String activityString = str.substring(str.lastIndexOf("/") + 1);
			String latestURL = str.substring(0, str.lastIndexOf("/"));
			int activityId = Integer.parseInt(activityString);
			
			// create JSONObject from response string
			JSONObject mJson = new JSONObject();
			mJson = new JSONObject(response);

			if(mJson.has(JSON_DATA)) {
			String mDataStr = mJson.getString(JSON_DATA);
			JSONArray mArray = new JSONArray(mDataStr);

			Intent updateStreamAction = new Intent();

			int length = mArray.length();
			// Position of the last item; only that item sets the next until.
			int index = length - 1;

			if (length != 0) {
				for (int i = 0; i < length; i++) {
					JSONObject jsonForLabel = mArray.getJSONObject(i);
					
					boolean isData = jsonForLabel.has(JSON_PICTURE);


					// Set old time stamp
					if (i == index) {
						String dateStamp = jsonForLabel
								.getString(JSON_CREATED_TIME);
						streamTime = sdFormat.parse(dateStamp);
						
						int minutes = streamTime.getMinutes();
						streamTime.setMinutes(minutes - 30);
						
						tailTime = sdFormat.format(streamTime);
						// Written into the shared bundle as well, so the next request sees it even
						// before getNewsFeed sets until again.
						qureyStreamParams.putString(PARAMS_UNTIL, tailTime);
						
						
					}
	
					// Post from all user
					String fromString = jsonForLabel.getString(JSON_FROM);
					JSONObject userObject = new JSONObject(fromString);
					String typeString = jsonForLabel.getString(JSON_TYPE);
					
					// Only photo, video and swf items that have a picture become posts; other
					// types are passed over.
					if ((typeString.equals(TYPE_PHOTO)) && isData) {	
						
						String link = mFbFormat.formatPhotoLink(context, jsonForLabel.getString(JSON_PICTURE));

						// The formatted picture link is the key that drops repeats across pages.
						if (checkRepeatPhotoList.contains(link) == false) {
							checkRepeatPhotoList.add(link);

							String fromJsonString = jsonForLabel
									.getString(JSON_FROM);
							JSONObject userJson = new JSONObject(
									fromJsonString);
							String idString = userJson.getString(JSON_ID);
							String nameString = userJson.getString(JSON_NAME);
							
							// An item without comments or comments.count throws, and the whole
							// page becomes STREAM_ERROR, losing the posts already built.
							String commentsString = jsonForLabel
									.getString(JSON_COMMENTS);
							JSONObject commentsJson = new JSONObject(
									commentsString);
							int picCommentCount = commentsJson
									.getInt(JSON_COUNT);
							
							Post tmpPost = new Post();
							tmpPost.pictureLink = link;			
							tmpPost.fromName = nameString;
							tmpPost.posterPic = mFbFormat.formatProfilePic(idString);
							tmpPost.picCommentCount = picCommentCount;
							tmpPost.fromId = idString;

							setPhotoInfo(tmpPost, jsonForLabel);
							
							newsFeed.add(tmpPost);
						}
					} else if ((typeString.equals(TYPE_VIDEO) || typeString
							.equals(TYPE_SWF)) && isData) {

						// For videos the formatted link is the repeat key and is also stored as
						// videoId; the picture becomes the displayed image.
						String typeLink = mFbFormat.formatVideoLink(jsonForLabel.getString(JSON_LINK));

						if (checkRepeatPhotoList.contains(typeLink) == false) {
							checkRepeatPhotoList.add(typeLink);

							String fromJsonString = jsonForLabel
									.getString(JSON_FROM);
							JSONObject userJson = new JSONObject(
									fromJsonString);
							String idString = userJson.getString(JSON_ID);
							String nameString = userJson.getString(JSON_NAME);

							String videoUrl = mFbFormat.
									formatVideoPhotoUrl(jsonForLabel.getString(JSON_PICTURE));
							String commentsString = jsonForLabel
									.getString(JSON_COMMENTS);
							JSONObject commentsJson = new JSONObject(
									commentsString);
							int picCommentCount = commentsJson
									.getInt(JSON_COUNT);

							Post tmpPost = new Post();
							tmpPost.pictureLink = videoUrl;
							tmpPost.fromName = nameString;
							tmpPost.posterPic = mFbFormat.formatProfilePic(idString);
							tmpPost.picCommentCount = picCommentCount;
							tmpPost.videoId = typeLink;
							tmpPost.fromId = idString;
							// Added before setPhotoInfo runs; the list holds the same object, so
							// the fields set afterwards still reach the broadcast.
							newsFeed.add(tmpPost);
							setPhotoInfo(tmpPost, jsonForLabel);

						}
					} 
				}

				// Sent whenever the page had items, even if all were repeats or other types, so
				// STREAM_QUERY_DONE can carry an empty list.
				updateStreamAction.putParcelableArrayListExtra(POSTS, new ArrayList<Post>(newsFeed));
				updateStreamAction.setAction(STREAM_QUERY_DONE);
				updateStreamAction.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(updateStreamAction);
			} else {
				
				// An empty page leaves tailTime where it was, so asking again would bring the same
				// empty page: the feed has ended.
				updateStreamAction.setAction(STREAM_NONE);
				updateStreamAction.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(updateStreamAction);
				
			}
			} else {
				// A response without data asks for the next older page again while fewer than 50
				// links have been collected. Past that, nothing is broadcast. The retry is a new
				// async request, so it does not nest inside this call.
				if(checkRepeatPhotoList.size() < Integer.parseInt(FIRST_QUERY_COUNT)) {
					getNewsFeed(activityId);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Intent onFbErrorAction = new Intent();
			onFbErrorAction.setAction(FacebookDataSource.STREAM_ERROR);
			context.sendBroadcast(onFbErrorAction);
		}
	}

	private void resetNewsFeed() {
		newsFeed.clear();
	}

	/**
	 * Asks for the current user. The done broadcast carries the name and a profile-picture URL
	 * only when the response holds name and id. A malformed response is only logged, with no
	 * broadcast; request failures send STREAM_ERROR.
	 */
	void queryUserInfo() {

		mAsyncRunner.request(ME, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				try {
					Intent intent = new Intent();
					JSONObject jsonForUserInfo = new JSONObject(response);

					if (jsonForUserInfo.has(JSON_NAME)) {
						String userNameString = jsonForUserInfo
								.getString(JSON_NAME);
						intent.putExtra(USER_NAME, userNameString);
					}

					if (jsonForUserInfo.has(JSON_ID)) {
						String idString = jsonForUserInfo.getString(JSON_ID);
						String imageURL = mFbFormat.formatProfilePic(idString);
						intent.putExtra(USER_PICTURE_ID, imageURL);
					}

					intent.setAction(USER_INFO_DONE);
					context.sendBroadcast(intent);
				}

				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}
		});
	}

	/**
	 * Loads a post's first comment page: offset "0" and no after id.
	 */
	public void queryComment(String postId, int activityId) {

		String queryComment = postId + URL_COMMENTS;
		getFbComment(queryComment, postId, activityId);
	}

	private void getFbComment(final String query, final String postId,
			final int activityId) {

		getFbComment(query, postId, "0", null, activityId);

	}

	/**
	 * postId is the request state, so the state check in onComplete matches this request. A null
	 * offset, which addComment passes on when the paging map has no offset entry, skips parsing
	 * and reports COMMENTS_NONE.
	 */
	private void getFbComment(final String query, final String postId,
			final String offset, String afterId, final int activityId) {

		Bundle params = new Bundle();
		params.putString(PARAMS_OFFSET, offset);
		params.putString(PARAMS_AFTER_ID, afterId);
		mAsyncRunner.request(query, params, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				// A state other than postId is reported as COMMENTS_ERROR rather than parsed.
				if (state.equals(postId)) {

					if (offset != null) {
						final int commentOffset = Integer.parseInt(offset);
						getComment(response, postId, commentOffset, activityId);
					} else {
						Intent intent = new Intent();
						intent.setAction(COMMENTS_NONE);
						intent.putExtra(ACTIVITY_ID, activityId);
						context.sendBroadcast(intent);
					}

				} else {
					Intent intent = new Intent();
					intent.setAction(COMMENTS_ERROR);
					intent.putExtra(ACTIVITY_ID, activityId);
					context.sendBroadcast(intent);
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {

				Intent intent = new Intent();
				intent.setAction(COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(intent);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {

				Intent intent = new Intent();
				intent.setAction(COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(intent);

			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {

				Intent intent = new Intent();
				intent.setAction(COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(intent);

			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {

				Intent intent = new Intent();
				intent.setAction(COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, activityId);
				context.sendBroadcast(intent);

			}
		}, postId);

	}

	/**
	 * Parses one page of comments into Comment objects with relative-time labels, then broadcasts
	 * COMMENTS_QUERY_DONE with the list and the offset used. A response without data gives
	 * COMMENTS_NONE. Any exception, including a comment lacking from, message or created_time,
	 * gives COMMENTS_ERROR. Every outcome carries ACTIVITY_ID.
	 */
	private void getComment(String response, String postId, int offset,
			int activityId) {

		// to send comment information
		Intent intent = new Intent();

		// get JSONfrom String from Facebook
		try {

			// create JSONObject from string response
			JSONObject jsonFromFB = new JSONObject(response);

			// The list is shared with getAlbumPhotoComment; the broadcast below sends a copy.
			comments.clear();

			// commentPagingParams changes only when paging is present, so addComment follows the
			// latest response that carried paging.
			if (jsonFromFB.has(JSON_PAGING)) {
				String commentPj = jsonFromFB.getString(JSON_PAGING);
				JSONObject jsonPaging = new JSONObject(commentPj);
				if (jsonPaging.has(JSON_NEXT)) {
					String nextParams = jsonPaging.getString(JSON_NEXT);
					commentPagingParams = nextParams;
				} else {
					commentPagingParams = null;
				}
			}

			if (jsonFromFB.has(JSON_DATA)) {
				String commnetMs = jsonFromFB.getString(JSON_DATA);
				JSONArray jArray = new JSONArray(commnetMs);
				int length = jArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonForLabel = jArray.getJSONObject(i);
					// Post from all user
					String fromString = jsonForLabel.getString(JSON_FROM);
					JSONObject userObject = new JSONObject(fromString);
					String fromNameString = userObject.getString(JSON_NAME);
					String fromIdString = userObject.getString(JSON_ID);
					String fromPicString = mFbFormat.
							formatProfilePic(fromIdString);
					String messageString = jsonForLabel
							.getString(JSON_MESSAGE);
					String createString = jsonForLabel
							.getString(JSON_CREATED_TIME);

					// Each step divides by the next unit and replaces the label only when the
					// quotient is above zero. For example, 5000 s gives 83 minutes, then 1 hour,
					// then 0 days, so the label is 1 plus hourAgo. From 4 weeks (28 days) up, the
					// label becomes the date instead: 40 days gives 5 weeks, 5 / 4 = 1, so
					// yyyy-MM-dd is used.
					Date nowDate = new Date();
					Date postDate = new Date();
					SimpleDateFormat newSdFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					postDate = newSdFormat.parse(createString);

					// The number is joined to the resource text with no space added here. Only
					// exactly 1 takes the singular string, so 0 seconds uses secondsAgo.
					String diffLabel = new String();
					int diff = (int) ((nowDate.getTime() - postDate.getTime()) / 1000);
					if (diff == 1) {
						diffLabel = diff
								+ context.getResources().getString(
										R.string.secondAgo);
					} else {
						diffLabel = diff
								+ context.getResources().getString(
										R.string.secondsAgo);
					}

					diff = diff / 60;
					if (diff > 0) {
						if (diff == 1) {
							diffLabel = diff
									+ context.getResources().getString(
											R.string.minuteAgo);
						} else {
							diffLabel = diff
									+ context.getResources().getString(
											R.string.minutesAgo);
						}

						diff = diff / 60;
						if (diff > 0) {
							if (diff == 1) {
								diffLabel = diff
										+ context.getResources().getString(
												R.string.hourAgo);
							} else {
								diffLabel = diff
										+ context.getResources().getString(
												R.string.hoursAgo);
							}

							diff = diff / 24;
							if (diff > 0) {
								if (diff == 1) {
									diffLabel = diff
											+ context.getResources().getString(
													R.string.dayAgo);
								} else {
									diffLabel = diff
											+ context
													.getResources()
													.getString(R.string.daysAgo);
								}

								diff = diff / 7;
								if (diff > 0) {
									if (diff == 1) {
										diffLabel = diff
												+ context
														.getResources()
														.getString(
																R.string.weekAgo);
									} else {
										diffLabel = diff
												+ context
														.getResources()
														.getString(
																R.string.weeksAgo);
									}

									diff = diff / 4;
									if (diff > 0) {

										newSdFormat = new SimpleDateFormat(
												"yyyy-MM-dd");
										diffLabel = newSdFormat.format(postDate);
									}
								}
							}

						}
					}

					Comment addComment = new Comment();
					addComment.name = fromNameString;
					addComment.pic = fromPicString;
					addComment.message = messageString;
					addComment.createdTime = diffLabel;
					comments.add(addComment);
				}

				intent.setAction(COMMENTS_QUERY_DONE);
				intent.putParcelableArrayListExtra(COMMENTS, new ArrayList<Comment>(comments));
				// commentOffset echoes the offset this page was requested with: 0 for the first
				// page, or the value taken from the paging link.
				intent.putExtra("commentOffset", offset);

			} else {
				intent.setAction(COMMENTS_NONE);
			}
			// Added on both the done and the none path before the single broadcast.
			intent.putExtra(ACTIVITY_ID, activityId);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			intent.setAction(COMMENTS_ERROR);
			intent.putExtra(ACTIVITY_ID, activityId);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Fetches the page that the latest comment response's paging.next pointed at, whichever post
	 * that response belonged to, so queryComment must have run for this post first. offset and
	 * __after_id come from getCommentPagingParam's map.
	 */
	public void addComment(String postId, int activityId) {

		Map<String, String> params = mFbFormat
				.getCommentPagingParam(commentPagingParams);
		String offset = params.get(PARAMS_OFFSET);
		String afterId = params.get(PARAMS_AFTER_ID);

		String queryComment = postId + URL_COMMENTS;
		getFbComment(queryComment, postId, offset, afterId, activityId);
	}

	/**
	 * Starts the album chain, album info first and then its photos; positionRuntime returns as
	 * ACTIVITY_ID in the photo broadcast.
	 */
	public void queryAlbum(String albumId, String albumName, int positionRuntime) {
		getFbAlbumInfo(albumId, positionRuntime);
	}
	
	private void queryAlbumPhoto(String albumId, int positionRuntime) {
		getFbAlbumPhoto(albumId, null, positionRuntime);
	}
	
	/**
	 * after is null for the first page. positionRuntime is passed as state, boxed to Integer, and
	 * getAlbumPhoto casts it back.
	 */
	private void getFbAlbumPhoto(final String albumId, String after, final int positionRuntime) {
		
		String query = albumId + URL_PHOTOS;
		
		Bundle params = new Bundle();
		params.putString(PARAMS_FIELDS, FIELDS_ALBUM_PHOTO);
		params.putString(PARAMS_AFTER, after);
		params.putString(PARAMS_LIMIT, ALBUM_QUERY_COUNT);

		mAsyncRunner.request(query, params, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
					getAlbumPhoto(albumId, response, state);

			}

			@Override
			public void onIOException(IOException e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}
		}, positionRuntime);
	}
	
	/**
	 * Requests the album's name, description, time, count and link. The state is albumId, and a
	 * completion with any other state is dropped silently.
	 */
	private void getFbAlbumInfo(final String albumId, final int positionRuntime) {

		Bundle params = new Bundle();
		params.putString(PARAMS_FIELDS, FIELDS_ALBUM);

		mAsyncRunner.request(albumId, params, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				if (state.equals(albumId)) {
					getAlbumInfo(response, albumId, positionRuntime);
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);

			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Intent onFbErrorAction = new Intent();
				onFbErrorAction
						.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);
			}
		}, albumId);
	}
	
	/**
	 * Album photo comments follow the same paging as post comments but report through the
	 * ALBUM_PHOTO_* actions.
	 */
	public void queryAlbumComment(String postId, int positionRuntime) {

		String queryComment = postId + URL_COMMENTS;
		getFbAlbumComment(queryComment, positionRuntime);
	}
	
	private void getFbAlbumComment(final String query, final int positionRuntime) {

		getFbAlbumComment(query, "0", positionRuntime);

	}
	
	/**
	 * The state is the full comments path, compared on completion. paging must be a decimal
	 * string, since onComplete parses it as the offset echoed back to the receiver.
	 */
	private void getFbAlbumComment(final String picIdWithComment, final String paging,
			final int positionRuntime) {

		Bundle params = new Bundle();
		params.putString(PARAMS_OFFSET, paging);

		mAsyncRunner.request(picIdWithComment, params, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {

				// A mismatched state sends nothing, unlike the post-comment path, which reports an
				// error.
				if (state.equals(picIdWithComment)) {
					int offset = Integer.parseInt(paging);
					getAlbumPhotoComment(response, picIdWithComment, offset,
							positionRuntime);
				}

			}

			@Override
			public void onIOException(IOException e, Object state) {
				Intent intent = new Intent();
				intent.setAction(ALBUM_PHOTO_COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, positionRuntime);
				context.sendBroadcast(intent);
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Intent intent = new Intent();
				intent.setAction(ALBUM_PHOTO_COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, positionRuntime);
				context.sendBroadcast(intent);
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				Intent intent = new Intent();
				intent.setAction(ALBUM_PHOTO_COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, positionRuntime);
				context.sendBroadcast(intent);
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Intent intent = new Intent();
				intent.setAction(ALBUM_PHOTO_COMMENTS_ERROR);
				intent.putExtra(ACTIVITY_ID, positionRuntime);
				context.sendBroadcast(intent);
			}
		}, picIdWithComment);
	}
	
	/**
	 * Same parsing and labels as getComment, but it writes albumPhotoCommentPagingParams and uses
	 * the ALBUM_PHOTO_COMMENTS_* actions. It also clears and refills the comments list shared with
	 * getComment.
	 */
	private void getAlbumPhotoComment(String res,String postIdWithComment, int offset, int positionRuntime) {
		
		Intent intent = new Intent();

		// get JSONfrom String from Facebook
		try {

			// create JSONObject from string response
			JSONObject jsonFromFB = new JSONObject();

			jsonFromFB = new JSONObject(res);

			comments.clear();

			// Only a response with paging updates albumPhotoCommentPagingParams.
			if (jsonFromFB.has(JSON_PAGING)) {
				String commentPj = jsonFromFB.getString(JSON_PAGING);
				JSONObject jsonPaging = new JSONObject(commentPj);
				if (jsonPaging.has(JSON_NEXT)) {
					String nextParams = jsonPaging.getString(JSON_NEXT);
					albumPhotoCommentPagingParams = nextParams;
				} else {
					albumPhotoCommentPagingParams = null;
				}
			}

			if (jsonFromFB.has(JSON_DATA)) {
				String commnetMs = jsonFromFB.getString(JSON_DATA);
				JSONArray jArray = new JSONArray(commnetMs);
				int length = jArray.length();

				for (int i = 0; i < length; i++) {
					JSONObject jsonForLabel = jArray.getJSONObject(i);

					String fromString = jsonForLabel.getString(JSON_FROM);
					JSONObject userObject = new JSONObject(fromString);
					String fromNameString = userObject.getString(JSON_NAME);
					String fromIdString = userObject.getString(JSON_ID);
					String fromPicString = mFbFormat.
							formatProfilePic(fromIdString);

					String messageString = jsonForLabel
							.getString(JSON_MESSAGE);
					String createString = jsonForLabel
							.getString(JSON_CREATED_TIME);

					// The label steps match getComment: seconds, then minutes, hours, days and
					// weeks, and the date from 4 weeks up.
					Date nowDate = new Date();
					Date postDate = new Date();
					SimpleDateFormat newSdFormat = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					postDate = newSdFormat.parse(createString);

					String diffLabel = new String();
					int diff = (int) ((nowDate.getTime() - postDate.getTime()) / 1000);
					if (diff == 1) {
						diffLabel = diff
								+ context.getResources().getString(
										R.string.secondAgo);
					} else {
						diffLabel = diff
								+ context.getResources().getString(
										R.string.secondsAgo);
					}

					diff = diff / 60;
					if (diff > 0) {
						if (diff == 1) {
							diffLabel = diff
									+ context.getResources().getString(
											R.string.minuteAgo);
						} else {
							diffLabel = diff
									+ context.getResources().getString(
											R.string.minutesAgo);
						}

						diff = diff / 60;
						if (diff > 0) {
							if (diff == 1) {
								diffLabel = diff
										+ context.getResources().getString(
												R.string.hourAgo);
							} else {
								diffLabel = diff
										+ context.getResources().getString(
												R.string.hoursAgo);
							}

							diff = diff / 24;
							if (diff > 0) {
								if (diff == 1) {
									diffLabel = diff
											+ context.getResources().getString(
													R.string.dayAgo);
								} else {
									diffLabel = diff
											+ context
													.getResources()
													.getString(R.string.daysAgo);
								}

								diff = diff / 7;
								if (diff > 0) {
									if (diff == 1) {
										diffLabel = diff
												+ context
														.getResources()
														.getString(
																R.string.weekAgo);
									} else {
										diffLabel = diff
												+ context
														.getResources()
														.getString(
																R.string.weeksAgo);
									}

									diff = diff / 4;
									if (diff > 0) {

										newSdFormat = new SimpleDateFormat(
												"yyyy-MM-dd");
										diffLabel = newSdFormat.format(postDate);
									}
								}
							}

						}
					}

					Comment addComment = new Comment();
					addComment.name = fromNameString;
					addComment.pic = fromPicString;
					addComment.message = messageString;
					addComment.createdTime = diffLabel;
					comments.add(addComment);
				}

				intent.setAction(ALBUM_PHOTO_COMMENTS_QUERY_DONE);
				intent.putParcelableArrayListExtra(COMMENTS, new ArrayList<Comment>(comments));
				intent.putExtra("commentOffset", offset);

			} else {
				intent.setAction(ALBUM_PHOTO_COMMENTS_NONE);
			}

			// Every outcome carries the caller's position as ACTIVITY_ID.
			intent.putExtra(ACTIVITY_ID, positionRuntime);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			intent.setAction(ALBUM_PHOTO_COMMENTS_ERROR);
			intent.putExtra(ACTIVITY_ID, positionRuntime);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Builds posts from one page of album photos. An empty page broadcasts nothing. Only
	 * JSONException is caught, a page without "data" among them, and it is sent as STREAM_ERROR.
	 * Like getOldStory, it holds this object while it fills newsFeed, which both share.
	 */
	private synchronized void getAlbumPhoto(String albumId, String res, Object state) {
			try {
				
				newsFeed.clear();
				//create JSONObject from string response
				JSONObject jsonFromFB = new JSONObject();
				jsonFromFB = new JSONObject(res);
					
				String photoListIdMs = jsonFromFB.getString(JSON_DATA);
				JSONArray jArray = new JSONArray(photoListIdMs);
				
				Intent updateStreamAction = new Intent();
				
				int length = jArray.length();
										
				// albumPagingParams changes only when paging is present.
				if(jsonFromFB.has(JSON_PAGING)) {
					String paging = jsonFromFB.getString(JSON_PAGING);
					JSONObject jsonPaging = new JSONObject(paging);
					if(jsonPaging.has(JSON_NEXT)) {
						String next = jsonPaging.getString(JSON_NEXT);
						albumPagingParams = next;
					} else {
						albumPagingParams = null;
					}
					
				}
										
				if(length != 0) {	
											
					for(int i = 0; i < length; i ++) {		
						
						Post tmpPost = new Post();
						
						JSONObject jsonForLabel = jArray.getJSONObject(i);
						// id, from.name, from.id, source, link and created_time are required; a
						// photo missing any of them makes the whole page STREAM_ERROR.
						String photoId = jsonForLabel.getString(JSON_ID);
						
						String fromString = jsonForLabel.getString(JSON_FROM);
						JSONObject userJson = new JSONObject(fromString);
						String fromNameString = userJson.getString(JSON_NAME);
						String fromIdString = userJson.getString(JSON_ID);
						
						// The photo's own name, when present, becomes the post message.
						if(jsonForLabel.has(JSON_NAME)) {
							String messageString = jsonForLabel.getString(JSON_NAME);
							tmpPost.message = messageString;
						}
						
						
						String source = jsonForLabel.getString(JSON_SOURCE);					
						String link = jsonForLabel.getString(JSON_LINK);
						String dateTime = jsonForLabel.getString(JSON_CREATED_TIME);
						
						// The count is the number of entries in comments.data on this response,
						// not a total count from the API.
						if(jsonForLabel.has(JSON_COMMENTS)) {
							String commentsString = jsonForLabel.getString(JSON_COMMENTS);
							JSONObject commentsJson = new JSONObject(commentsString);
							String jData = commentsJson.getString(JSON_DATA);
							JSONArray commentsCountArray = new JSONArray(jData);
							int commnetCount = commentsCountArray.length();
							
							tmpPost.picCommentCount = commnetCount;
						}
						
						
						// A likes object must contain paging, or getString throws and the page
						// becomes STREAM_ERROR.
						if(jsonForLabel.has(JSON_LIKES)) {
							String likesString = jsonForLabel.getString(JSON_LIKES);
							JSONObject likesJson = new JSONObject(likesString);
							String likesPaging = likesJson.getString(JSON_PAGING);
						}
						
						
						
						// fromName is the album's name from getAlbumInfo, not the poster's;
						// posterPic still uses the poster's id.
						tmpPost.fromName = albumName;
						tmpPost.fromId = fromIdString;
						tmpPost.posterPic = mFbFormat.formatProfilePic(fromIdString);
						tmpPost.pictureLink = source;
						tmpPost.link = link;
						tmpPost.createdTime = dateTime;			
						tmpPost.postId = photoId;	
						
						newsFeed.add(tmpPost);
					}
					
					updateStreamAction.putParcelableArrayListExtra(POSTS, new ArrayList<Post>(newsFeed));
					updateStreamAction.setAction(STREAM_QUERY_DONE);
					// Relies on state being the Integer that getFbAlbumPhoto passed.
					updateStreamAction.putExtra(ACTIVITY_ID, ((Integer) state).intValue());
					context.sendBroadcast(updateStreamAction);
										
					} 
				
			} catch (JSONException e) {
				e.printStackTrace();
				Intent onFbErrorAction = new Intent();
				onFbErrorAction.setAction(FacebookDataSource.STREAM_ERROR);
				context.sendBroadcast(onFbErrorAction);
			}
		
	}

	/**
	 * name, link, count and created_time are read with getters that throw, so a response missing
	 * any of them sends STREAM_ERROR and no photo request is made.
	 */
	private void getAlbumInfo(String res, String albumId,
			int positionRuntime) {
		try {
			String link;
			int count;
			String albumCreateTime;

			JSONObject jsonForLabel = new JSONObject(res);

			// Stored before the photo request so that getAlbumPhoto can label each post with it.
			albumName = jsonForLabel.getString(JSON_NAME);
			
			link = jsonForLabel.getString(JSON_LINK);
			count = jsonForLabel.getInt(JSON_COUNT);
			albumCreateTime = jsonForLabel.getString(JSON_CREATED_TIME);

			queryAlbumPhoto(albumId, positionRuntime);

		} catch (JSONException e) {
			e.printStackTrace();

			Intent onFbErrorAction = new Intent();
			onFbErrorAction
					.setAction(FacebookDataSource.STREAM_ERROR);
			context.sendBroadcast(onFbErrorAction);
		}

	}
	
	/**
	 * Shares to the current user's own feed.
	 */
	public void shareToStream(String message, Post posterObj) {		
		shareToStream(message, posterObj, ME);
	}

	/**
	 * POSTs the message and the post's link to who's feed. Every listener method is empty, so
	 * neither success nor failure sends a broadcast.
	 */
	public void shareToStream(String messageString, Post posterObj, String who) {
		Bundle params = new Bundle();
		String method = "POST";
		String share = "share";

		params.putString(PARAMS_MESSAGE, messageString);
		params.putString(PARAMS_LINK, posterObj.link);
		String query = who + URL_FEED;

		mAsyncRunner.request(query, params, method, new RequestListener() {
			@Override
			public void onComplete(String response, Object state) {

			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}

		}, share);
	}

	/**
	 * POSTs with no params to the object's likes path; outcomes are ignored and nothing is
	 * broadcast.
	 */
	public void likeThePost(String id) {

		Bundle params = new Bundle();
		String method = "POST";
		String like = "like";

		String query = id + URL_LIKES;
		mAsyncRunner.request(query, params, method, new RequestListener() {
			@Override
			public void onComplete(String response, Object state) {

			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}

		}, like);
	}
	
	/**
	 * POSTs the comment, and on completion reloads the post's first comment page, so receivers get
	 * COMMENTS_* broadcasts for activityId showing the new comment. Failures send nothing.
	 */
	public void commentToPost(final int activityId, String message, final String postId) {
		
		String comment = "comment";
		Bundle params = new Bundle();
		String method = "POST";
		
		params.putString(PARAMS_MESSAGE, message);
		
		String query = postId + URL_COMMENTS;
		
		mAsyncRunner.request(query, params, method, new RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				
				// The path is rebuilt from the captured postId because the request state here is
				// the literal "comment".
				String queryComment = postId + URL_COMMENTS;
				getFbComment(queryComment, postId, activityId);
				
			}

			@Override
			public void onIOException(IOException e, Object state) {
				
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				
			}
			
		}, comment );
	}
}
