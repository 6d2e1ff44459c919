/*
 * Stand-in for the Facebook Android SDK's Facebook class. Sign-in through Facebook's login app or
 * web dialog can't be had here, so authorize completes at once with a fresh token. Graph calls go
 * over plain http to graph.facebook.com, which the JVM's http.proxyHost/http.proxyPort settings
 * can point at the Graph replacement in stubs/graphserver.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {
    public static final String GRAPH_BASE_URL = "http://graph.facebook.com/";

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = appId + "-" + UUID.randomUUID();
        accessExpires = 0;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", "0");
        listener.onComplete(values);
    }

    /**
     * Does nothing here; in the SDK it completes, from the activity's result, the sign-in that
     * authorize began.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Only forgets the token here; the SDK's logout also asks Facebook to expire the session and
     * clears its cookies.
     */
    public String logout(Context context) {
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** Sends one Graph request and returns the body of the answer, error answers included. */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        StringBuilder query = new StringBuilder();
        Bundle params = new Bundle(parameters);
        if (accessToken != null) params.putString("access_token", accessToken);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) continue;
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        boolean post = "POST".equals(httpMethod);
        String url = GRAPH_BASE_URL + graphPath + (post || query.length() == 0 ? "" : "?" + query);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(httpMethod);
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(query.toString().getBytes("UTF-8"));
            }
        }
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
            if (is == null) throw e;
        }
        try (InputStream in = is) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
