/*
 * Collects the constant keys and settings the rest of the app reads: preference keys such as
 * KEY_IS_FIRST and PHOTO_QUALITY, token field names, analytics and messaging identifiers, the
 * server address, and a list of Facebook permission names.
 */
package tw.com.garrazo.fff;

/**
 * 程式碼各常數，不必精確描述
 * 
 * 
 */
public class Consts {
	/*===============================================================================*/
	/*======================================各種常數收藏處，不需設定================ =========*/
    /*===============================================================================*/
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";
	static final String KEY_IS_FIRST = "is_first";
	/**
	 * Defaults to true, so the intro pages show until IntroActivity stores false under
	 * KEY_IS_FIRST when login is tapped.
	 */
	static final boolean KEY_IS_FIRST_DEFAULT = true;
	static final String GOOGLE_ANALYTICS_UA = "UA-XXXXXXXX-X";
	static final String FACEBOOK_STORE_KEY = "facebook-session";
	/**
	 * FbQueryFormat.formatPhotoLink reads this as an int with a default of 0. The values 0, 1 and
	 * 2 select the 720, 960 and 2048 pixel picture sizes.
	 */
	static final String PHOTO_QUALITY = "photo_quality";
	static final int DEFAULT_SLIDESHOW_SECONDS = 3;
	static final String KEY_IS_AUTO_PLAY_VIDEO = "is_auto_play_video";
	static final String SERVER_URL = "http://server.example";
	static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	static final String CONTROL_VISIBILITY = "control_visibility";
	static final String IS_HD_FIRST = "is_hd_first";
	static final String KEY_SLIDESHOW_SECONDS = "slideshow_seconds";
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final boolean IS_TV = true;
	
    public static final String[] PERRMISSION = new String[] {
        "email", "user_birthday", "read_stream", "publish_stream", "friends_about_me", "user_about_me",  
        "user_videos", "friends_videos", "user_checkins", "friends_checkins", "user_photos", "friends_photos"};
}
