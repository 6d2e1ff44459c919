/*
 * Extracts parts of Facebook and YouTube links using string operations: paging cursors, album ids
 * and video ids, plus rewritten picture addresses. Most methods return the part they found. Where
 * the pattern is missing or the URL will not parse, they return the input unchanged; formatAlbumID
 * returns null instead, and getCommentPagingParam returns a map. The class holds no state beyond
 * fixed separator strings and their lengths, and formatPhotoLink is the only method that reads a
 * preference.
 */
package tw.com.garrazo.fff;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 轉換來自facebook的資料，包含相簿照片，用戶頭像，
 * 影片id，影片縮圖，相簿的topic id，照片選項，下一頁路徑，評論下一頁路徑
 * 
 * 
 */
public class FbQueryFormat {

	public static final String TAG = "com.example.gallerytest.FBQueryFormat";
	private final String queryUrl = "url=";
	private final String queryV = "v";
	private final String queryAfter = "after=";
	private final String queryOffset = "offset=";
	private final String fileUrl = "/";
	
	private final String otherParams = "&";
	private final String withParams = "?";
	
	private int queryUrlLength = queryUrl.length();
	/**
	 * Adds one to count the '=' after "v", because queryV does not include it, unlike the other
	 * query markers.
	 */
	private int queryVLength = queryV.length() + 1;
	private int queryAfterLength = queryAfter.length();
	private int queryOffsetLength = queryOffset.length();
	private int fileUrlLength = fileUrl.length();

	/**
	 * 格式化FB用戶頭像路徑>http://graph.facebook
	 * .com/'fromID'/picture?type=normal
	 * 
	 * @param posterID
	 * @return
	 */
	public String formatProfilePic(String posterID) {
		String URL = "http://graph.facebook.com/" + posterID
				+ "/picture?type=normal";
		return URL;
	}
	
	/*
	 * getPagingParam: 處理新聞牆的下一頁
	 */
	public String getPagingParam(String pagingLink){
		// The until branch returns all text after "&until=", including any later parameters, and
		// requires that text to be present: "a&until=99&b=1" gives "99&b=1". The since branch
		// stops at the next '&': "a&since=42&b=1" gives "42".
		if(pagingLink.contains("until")) {
			String[] x = pagingLink.split("&until=");
			return x[1];
		} else if(pagingLink.contains("since")){
			String[] x = pagingLink.split("&since=");
			String[] y = x[1].split("&");
			return y[0];
		} else {
			return pagingLink;
		}
	}
	
	/*
	 * getCommentPagingParam: 處理所有的下一頁param
	 */
	public Map<String, String> getCommentPagingParam(String next){
		// Splits the query into names and values at '&' and '='. Values stay URL-encoded, and a
		// repeated name keeps its last value. For example, "limit=25&after=ab" gives {limit=25,
		// after=ab}. A null link gives an empty map.
		Map<String,String> params= new HashMap<String,String>();
		try {
			if (next != null) {
				URL url = new URL(next);
				String query = url.getQuery();
				String[] pairs = query.split("&");
				for (String pair : pairs) {
					String idx = pair.split("=")[0];
					String idx2 = pair.split("=")[1];
					params.put(idx, idx2);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return params;
	}

	/**
	 * 格式化相簿的後一頁key
	 * 
	 * @param pagingLink
	 * @return
	 */
	public String getAlbumPhotoPagingParam(String pagingLink) {
		String pagingParam = pagingLink;
		try {
			URL url = new URL(pagingLink);
			// Takes the text after the first "after=" up to the next '&', then URL-decodes it:
			// "after=ab%2Bc&limit=25" gives "ab+c".
			int afterStart = url.getQuery().indexOf(queryAfter)
					+ queryAfterLength;
			pagingParam = url.getQuery().substring(afterStart);
			if (pagingParam.contains(otherParams)) {
				int end = pagingParam.indexOf(otherParams);
				pagingParam = pagingParam.substring(0, end);
			}
			pagingParam = URLDecoder.decode(pagingParam);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return pagingParam;
	}

	/**
	 * 轉換相簿的封面照片
	 */
	public String formatAlbumID(String url) {
		// Returns null unless the link has a set parameter beginning "a.". In that case it returns
		// the part between the first and second dots: "set=a.123.456" gives "123".
		String albumID = null;
		boolean hasalbumID = url.contains("set=a.");
		if (hasalbumID) {
			try {
				URL mUrl = new URL(url);
				String query = mUrl.getQuery();
				if (query != null) {
					String[] pairs = query.split(otherParams);
					for (String pair : pairs) {
						String idx = pair.split("=")[0];
						String idx2 = pair.substring(pair.indexOf("=") + 1);
						if (idx.equals("set")) {
							albumID = idx2.split("\\.")[1];
							break;
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return albumID;
	}

	/**
	 * 轉換youtube影片id
	 * 
	 * @param Url
	 * @return
	 */
	public String formatVideoLink(String Url) {
		try {
			URL url = new URL(Url);
			// "/v/<id>" paths take the last path segment. Other youtube links take the value of
			// their v parameter up to '&', e.g. "feature=player&v=abc&t=5" gives "abc". youtu.be
			// links take the last path segment. "youtu.be" does not contain "youtube", so the
			// second test never catches it. Anything else comes back unchanged, a youtube link
			// without a v parameter among them (one without a query gives "&null" here).
			String query = otherParams + url.getQuery();
			if (Url.startsWith("http://www.youtube.com/v/")) {
				String videoUrl = url.getFile();
				if (videoUrl.contains("/")) {
					int lastStart = videoUrl.lastIndexOf("/") + 1;
					videoUrl = videoUrl.substring(lastStart);
				}
				return videoUrl;
			} else if (Url.contains("youtube") && query.contains(otherParams + queryV + "=")) {
				// Points at the 'v' in "&v="; adding queryVLength then skips "v=" to reach the
				// value.
				int videoUrlQuery = query.indexOf(otherParams + queryV + "=") + otherParams.length();
				String videoUrl = query.substring(
						videoUrlQuery + queryVLength);
				if (videoUrl.contains(otherParams)) {
					int mEnd = videoUrl.indexOf(otherParams);
					videoUrl = videoUrl.substring(0, mEnd);
				}
				return videoUrl;
			} else if (Url.contains("youtu.be")) {
				int videoUrlQuery = url.getFile().lastIndexOf(fileUrl);
				String videoUrl = url.getFile().substring(
						videoUrlQuery + fileUrlLength);
				return videoUrl;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return Url;
	}

	/**
	 * 轉換影片縮圖
	 * videoLongUrl = "https://fbexternal-a.akamaihd.net/safe_image.php?width=130&height=130&video=true&url=http%3A%2F%2Fi2.ytimg.com%2Fvi%2FW9DtUG_KAlU%2Fmqdefault.jpg&v=2c16a";
	 * videoShortUrl = "http://i2.ytimg.com/vi/W9DtUG_KAlU/mqdefault.jpg";
	 * @param videoPhotoUrl
	 * @return
	 */
	public String formatVideoPhotoUrl(String videoPhotoUrl) {
		// Only external safe_image wrappers are unwrapped. Any other link, or one that fails to
		// parse, is returned as given.
		if (videoPhotoUrl.contains("external")&&videoPhotoUrl.contains("safe_image")) {
			try {
				URL url = new URL(videoPhotoUrl);
				// Takes the query from just after "url=" up to the next '&', decodes it and replaces
				// every "mq" with "hq".
				int videoUrlQuery = url.getQuery().indexOf(queryUrl);
				String videoUrl = url.getQuery().substring(
						videoUrlQuery + queryUrlLength);
				if (videoUrl.contains(otherParams)) {
					videoUrl = videoUrl.substring(0, videoUrl.indexOf(otherParams));
				}
				videoUrl = URLDecoder.decode(videoUrl).replace("mq", "hq");
				return videoUrl;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return videoPhotoUrl;
	}

	/**
	 * 格式化From facebook的照片網址 <FBPhotoLinkExamplePro>
	 * http://sphotos-a.xx.fbcdn.net
	 * /hphotos-snc7/274859_10150304811723611_129230503610
	 * _9054029_1146154495_n.jpg
	 * <FBPhotoLinkExampleResult> http://sphotos-a.xx.fbcdn.net
	 * /hphotos-snc7/s720x720/274859_10150304811723611_129230503610
	 * _9054029_1146154495_n.jpg <FBCompact> 720 960 2048
	 * 
	 * @param source
	 * @return
	 */
	public String formatPhotoLink(Context c, String source) {
		// Links without "photos" are returned unchanged. Otherwise the size segment for
		// PHOTO_QUALITY is inserted before the last path segment, and every 's' in that segment
		// becomes 'n'. For example, ".../snc7/ab_s.jpg" with quality 1 gives
		// ".../snc7/s960x960/ab_n.jpg".
		if (source.contains("photos")) {
			String physicsSize = null;
			int compact = PreferenceManager.getDefaultSharedPreferences(c)
					.getInt(Consts.PHOTO_QUALITY, 0);
			switch (compact) {
			case 0:
				physicsSize = "/s720x720/";
				break;
			case 1:
				physicsSize = "/s960x960/";
				break;
			case 2:
				physicsSize = "/s2048x2048/";
				break;
			}

			try {
				int fileUrlStart = source.lastIndexOf(fileUrl);
				String sourcePre = source.substring(0, fileUrlStart);
				sourcePre += physicsSize;

				String sourcePost = source.substring(fileUrlStart + 1,
						source.length());
				sourcePost = sourcePost.replace("s", "n");

				String sourceFinal = sourcePre + sourcePost;
				return sourceFinal;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return source;
	}

}
