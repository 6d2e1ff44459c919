/*
 * Static helpers for an Android app: keeping a Facebook SDK session's access token and expiry in a
 * private SharedPreferences store, plus small formatting and stream utilities. save writes the
 * token and expiry that restore later loads back into a Facebook object. resetAccountData
 * overwrites those values and clear empties the store. All four open the store by
 * Consts.FACEBOOK_STORE_KEY, so they must agree on it and on the Consts.TOKEN and Consts.EXPIRES
 * keys. The other methods stand alone: stream copying and reading, a density-based size
 * conversion, clock-style duration text and relative "time ago" text built from string resources.
 */
package tw.com.garrazo.fff;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
	
    /**
     * Stores the session's current token and expiry under Consts.TOKEN and Consts.EXPIRES,
     * replacing earlier values, and returns commit's result, which is false when the write to
     * storage failed.
     */
    public static boolean save(Facebook facebook, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Consts.FACEBOOK_STORE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(Consts.TOKEN, facebook.getAccessToken());
        editor.putLong(Consts.EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }
    
    /**
     * Loads the stored token into the Facebook object, or null when none was saved, and the stored
     * expiry, or 0 when none was saved. It then reports whether that restored session counts as
     * valid.
     */
    public static boolean restore(Facebook facebook, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(Consts.FACEBOOK_STORE_KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(savedSession.getString(Consts.TOKEN, null));
        facebook.setAccessExpires(savedSession.getLong(Consts.EXPIRES, 0));
        return facebook.isSessionValid();
    }
    
    /**
     * Writes a null token and a 0 expiry instead of removing every key, so a later restore loads
     * an empty session; commit's result is ignored.
     */
    public static void resetAccountData(Context context){
    	SharedPreferences.Editor editor = context.getSharedPreferences(Consts.FACEBOOK_STORE_KEY, Context.MODE_PRIVATE).edit();
    	editor.putString(Consts.TOKEN, null);
        editor.putLong(Consts.EXPIRES, 0);
        editor.commit();
    }
	
    /**
     * Removes every key in the session store, not only the token and expiry.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Consts.FACEBOOK_STORE_KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    
	/**
	 * Copies in 1024-byte chunks until read returns -1. A read or write that fails ends the copy
	 * with its exception, so a partial copy is never taken for a full one. Neither stream is closed
	 * here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
          int count=is.read(bytes, 0, buffer_size);
          if(count==-1)
              break;
          os.write(bytes, 0, count);
        }
    }
	
	 /**
	  * Multiplies by the display density and rounds by adding 0.5 before truncating to int; for
	  * example 10.3 at density 1.5 gives 15.45 + 0.5 = 15.95, returned as 15.
	  */
	 public static int px2dip(Context context, float pxValue) {       
	        float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (pxValue * scale + 0.5f);
	 }
	 
	 /**
	  * Formats a count of seconds as MM:SS, or as HH:MM:SS once it reaches an hour, padding each
	  * part to two digits. For example 3725 gives hours 1, minutes (3725 - 3600) / 60 = 2 and
	  * seconds 5, so "01:02:05", while 125 gives "02:05".
	  */
	 public static String secondsToTime(int total) {
		 	int hours = (total / 60) / 60;
		 	int minutes = (total - hours * 60 * 60) / 60;
		 	int seconds = total - (hours * 60 * 60 + minutes * 60);
		 	StringBuffer t = new  StringBuffer();
		 	if (hours > 0) {
		 		if (hours < 10) t.append("0");
		 		t.append(hours);
		 		t.append(":");
		 	}
		 	if (minutes < 10) t.append("0");
		 	t.append(minutes);
		 	t.append(":");
		 	if (seconds < 10) t.append("0");
		 	t.append(seconds);
		 	return t.toString();
	 }
	 
	 /**
	  * Parses a timestamp in yyyy-MM-dd'T'HH:mm:ss form with a numeric zone offset and turns it
	  * into relative text. Each larger unit that reaches at least 1 overwrites the smaller one.
	  * For example 90000 seconds are 1500 minutes, 25 hours and 1 day, so the result is "1"
	  * followed by the dayAgo string. Text that fails to parse yields an empty string.
	  */
	 public static String setTimeAgo(Context context, String ago) {
		 	Date now = new Date();
		 	Date created_time = new Date();
		 	int realSec;
			int realMin;
			int realHour ;
			int realDay;
			int realWeek;
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			String cre = new String();
			try {
				created_time = sdFormat.parse(ago); 
				realSec = (int)((now.getTime() - created_time.getTime()) / 1000);
				// The singular resource is chosen only for exactly 1; 0 and negative differences
				// take the plural.
				if (realSec == 1)
					cre = realSec + context.getResources().getString(R.string.secondAgo);
				else 
					cre = realSec + context.getResources().getString(R.string.secondsAgo);
				realMin = realSec/60;
				if (realMin > 0) {
					if (realMin == 1)
						cre = realMin + context.getResources().getString(R.string.minuteAgo);
					else 
						cre = realMin + context.getResources().getString(R.string.minutesAgo);
					realHour = realMin / 60;
					if (realHour > 0) {
						if (realHour == 1)
							cre = realHour + context.getResources().getString(R.string.hourAgo);
						else 
							cre = realHour + context.getResources().getString(R.string.hoursAgo);
						realDay = realHour / 24;
						if (realDay > 0) {
							if (realDay == 1)
								cre = realDay + context.getResources().getString(R.string.dayAgo);
							else 
								cre = realDay + context.getResources().getString(R.string.daysAgo);
							realWeek = realDay / 7;
							if (realWeek > 0) {
								if (realWeek == 1) 
									cre = realWeek + context.getResources().getString(R.string.weekAgo);
								else 
									cre = realWeek + context.getResources().getString(R.string.weeksAgo);
								// Four weeks is 28 days, so anything 28 or more days old is shown
								// as its calendar date instead of relative text.
								int realTime = realWeek / 4;
								if (realTime > 0) {
									SimpleDateFormat real = new SimpleDateFormat("yyyy-MM-dd");
									cre = real.format(created_time);
								}
							}
						}	
					}	
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return cre;
		 
	 }
	 
	/**
	 * Reads into a fixed 256 KiB buffer, up to its end, and decodes it with the platform default
	 * charset. An exception ends reading and returns what was read so far.
	 */
	static String getErrorString(InputStream is)
	    {
	        int actual=0;
	        int bytesread=0;
	        byte []data=new byte[1024*256];
	        try
	        {
	        while(actual!=-1 && bytesread<data.length)
	        {
	              actual=is.read(data, bytesread, data.length-bytesread);
	              if(actual!=-1)
	              {
	                  bytesread+=actual;
	              }
	        }
	        }
	        catch(Exception ex){}
	        // Only the bytes actually read are decoded, so a short or failed read gives a short
	        // string rather than trailing zero bytes.
	        return new String(data, 0, bytesread);
	    }
}
