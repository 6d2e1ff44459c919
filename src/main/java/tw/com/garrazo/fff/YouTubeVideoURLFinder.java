/*
 * Fetches a YouTube watch page over HTTP and pulls direct stream URLs for chosen format codes
 * (itags) out of its url_encoded_fmt_stream_map text. getUrlMap and findYouTubeSourceUrl follow
 * the same steps: request the page with the USERAGENT header and read the whole body into a
 * growing byte buffer. They then decode it as UTF-8, cut out the quoted map value and split it
 * into comma-separated entries, each made of key=value fields. Each wanted URL is rebuilt with its
 * signature and URL-decoded twice. getUrlMap collects several itags into a map, while
 * findYouTubeSourceUrl returns the URL for one given itag; failures are printed and yield an empty
 * map or null.
 */
package tw.com.garrazo.fff;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

public class YouTubeVideoURLFinder {

	/**
	 * Each pattern has a lookbehind for the itag and url prefix and a lookahead for the quality
	 * field, so a match is only the URL text between them. The doubled escapes match the literal
	 * backslash-u0026 separators as they appear in the page source.
	 */
	private final static String MEDIUM_QUALITY_MP4 = "(?<=itag=18\\\\u0026url=)http.*?(?=\\\\u0026quality=medium)";
	private final static String HD720_QUALITY_MP4  = "(?<=itag=22\\\\u0026url=)http.*?(?=\\\\u0026quality=hd720.*itag=44)"; 
	private final static String SMALL_QUALITY_FLV  = "(?<=itag=5\\\\u0026url=)http.*?(?=\\\\u0026quality=small.*itag=36)";
	
	/**
	 * Starting size of the page buffer; the read loops grow it fourfold each time it fills, from
	 * 256 KiB to 1 MiB and then to 4 MiB.
	 */
	static final int MAX_PAGE_SIZE = 1024*256;
	
	static String USERAGENT="Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5";  
	private static final Pattern mediumMP4Pattern = Pattern.compile(MEDIUM_QUALITY_MP4);
	private static final Pattern hd720MP4Pattern = Pattern.compile(HD720_QUALITY_MP4);
	private static final Pattern smallFLVPattern = Pattern.compile(SMALL_QUALITY_FLV);
	
	/**
	 * Returns a map from itag to decoded stream URL for itags 18, 22 and 37 only. If the marker is
	 * missing or an exception occurs, the map holds whatever entries were added before that point,
	 * possibly none.
	 */
	public static Map<String, String> getUrlMap(String videoId) {
		
		Map<String, String> fmtUrl= new Hashtable<String, String>();
		
		try {
			String args = "\"url_encoded_fmt_stream_map\": \"";
			
			String youtubeUrl = "http://www.youtube.com/watch?v="+videoId+"&nomobile=1";
			HttpURLConnection httpUrlConnection = (HttpURLConnection)new URL(youtubeUrl).openConnection();
			httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
			
			InputStream is=httpUrlConnection.getInputStream();
			httpUrlConnection.getContentLength();
			
			int actual=0;
	        int bytesread=0;
	        int len=MAX_PAGE_SIZE;
			byte []data=new byte[len];
			
			// Each read is offered only the free space left. When the buffer fills exactly, it is
			// copied into one four times larger so the next read has room, and the loop ends only
			// at end of stream.
			while(actual!=-1)
	        {
				actual=is.read(data, bytesread, data.length-bytesread);
	              if(actual!=-1)
	              {
	                  bytesread+=actual;
	                  if(bytesread==len)
	                  {
	                      byte []tmp=new byte[len*4];
	                      System.arraycopy(data, 0, tmp, 0, len);
	                      data=tmp;
	                      len=data.length;
	                  }
	              }
	        }
	        is.close();
	        httpUrlConnection.disconnect();
	        
	        // Decoding only after all bytes are in means a multi-byte UTF-8 character is never
	        // split across reads.
	        String page=new String(data, 0, bytesread, "UTF-8");
	        
	        int index = page.indexOf(args);
			if (index != -1) {
				
				// The map's value starts right after the marker and runs to the next double quote;
				// if no quote follows, substring throws and the catch returns the empty map.
				String subPage=page.substring(index+args.length());
				index=subPage.indexOf("\"");
				subPage=subPage.substring(0, index);
				
					String[] videos = subPage.split(",");
					/* Process the stream entry of each quality level and keep the wanted itags. */
					for (String video : videos) {
						Map<String, String> tmpUrl = new Hashtable<String, String>();
						// The regex matches a backslash followed by u0026, the JSON escape for an
						// ampersand as it stands in the raw page, so each entry splits into its
						// key=value fields.
						String[] attribs = video.split("\\\\u0026");
						for (String attrib : attribs) {
							// An empty value is kept as "". A field without '=' throws at [1],
							// which ends parsing for every remaining entry.
							String key=attrib.split("=")[0];
							// The value is only the text between the first and second '='; a later
							// duplicate key within one entry replaces the earlier one.
							String value=attrib.split("=", -1)[1];
							tmpUrl.put(key, value);
						}
						String itag=tmpUrl.get("itag");
				        if (itag != null) {
				        	if (itag.equals("18") || itag.equals("22") || itag.equals("37")) {
				        		String url = tmpUrl.get("url")+"&signature="+tmpUrl.get("sig");
				        		// Decoding twice turns doubly percent-encoded text into plain
				        		// characters, for example %253D to %3D to =. A later entry with
				        		// the same itag replaces an earlier one.
				        		fmtUrl.put(itag, URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8"));
				        	}
				        }
					}
					return fmtUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return fmtUrl;
		
	}
	
	
	
	/**
	 * Returns the decoded URL of the entry whose itag equals fmt. It returns null when the page is
	 * not HTTP 200, lacks the marker, has no such itag or an exception occurs. If several entries
	 * share that itag, the last one wins.
	 */
	public static String findYouTubeSourceUrl(String fmt, String videoId) {

		String url = null;
		
		int code = 0;
		
		boolean isOk = true;
		
		try {
			if (isOk) {
				
				String args = "\"url_encoded_fmt_stream_map\": \"";
				
				String youtubeUrl = "http://www.youtube.com/watch?v="+videoId+"&nomobile=1";
				HttpURLConnection httpUrlConnection = (HttpURLConnection)new URL(youtubeUrl).openConnection();
				httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
				// Reading the status first lets a non-200 response skip the body and leave url
				// null.
				code = httpUrlConnection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream is=httpUrlConnection.getInputStream();
					httpUrlConnection.getContentLength();
					
					int actual=0;
			        int bytesread=0;
			        int len=MAX_PAGE_SIZE;
					byte []data=new byte[len];
					
					while(actual!=-1)
			        {
						actual=is.read(data, bytesread, data.length-bytesread);
			              if(actual!=-1)
			              {
			                  bytesread+=actual;
			                  if(bytesread==len)
			                  {
			                      byte []tmp=new byte[len*4];
			                      System.arraycopy(data, 0, tmp, 0, len);
			                      data=tmp;
			                      len=data.length;
			                  }
			              }
			        }
			        is.close();
			        httpUrlConnection.disconnect();
			        
			        String page=new String(data, 0, bytesread, "UTF-8");
			        
			        int index = page.indexOf(args);
					if (index != -1) {
						
						String subPage=page.substring(index+args.length());
						index=subPage.indexOf("\"");
						subPage=subPage.substring(0, index);
						
							String[] videos = subPage.split(",");
							/* Process the stream entry of each quality level and keep the one matching fmt. */
							for (String video : videos) {
								Map<String, String> tmpUrl = new Hashtable<String, String>();
								String[] attribs = video.split("\\\\u0026");
								for (String attrib : attribs) {
									// As in getUrlMap, a field with no '=' throws at [1], and the
									// catch then returns whatever url earlier entries set.
									String key=attrib.split("=")[0];
									String value=attrib.split("=", -1)[1];
									tmpUrl.put(key, value);
								}
								String itag=tmpUrl.get("itag");
						        if (itag != null) {
						        	if (itag.equals(fmt)) {
						        		url = tmpUrl.get("url")+"&signature="+tmpUrl.get("sig");
						        		url = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8"); 
						        	}
						        }
							}
					}
				}
			}  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	
	
	/**
	* Retrieves the HTML from the YouTube webpage for scanning.
	*
	* @param yVideoId The id of the YouTube video.
	* @return The HTML of the YouTube video page, or what was read of it if retrieving failed.
	*/
	@SuppressWarnings({ "unused" })
	private static String getYoutubeVideoPageHTML(String yVideoId) {
		// Unlike the other two fetches, this request omits nomobile=1, and the body is decoded
		// with the platform default charset instead of UTF-8.
		String youtubeUrl = "http://www.youtube.com/watch?v="+yVideoId;

		char[] buffer = new char[1024*256];
		StringBuffer html = new StringBuffer();
		try {
			URL url = new URL(youtubeUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("User-Agent", USERAGENT);
			int responseCode = conn.getResponseCode();
			// A non-200 status is turned into an IOException so it reaches the same catch, which
			// leads to returning the still-empty builder's text.
			if (HttpURLConnection.HTTP_OK != responseCode) {
				throw new IOException("HTTP response code is not 200.");
			}
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			int charRead;

			// read returns at least one char until end of stream, where it returns -1 and ends the
			// loop.
			while ((charRead = isr.read(buffer, 0, buffer.length))> 0) {
				html.append(buffer, 0, charRead);
			}
			if (isr != null){
				isr.close();
			}
			if (is != null){
				is.close();
			}
				
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return html.toString();
	}
}
