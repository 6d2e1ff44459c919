/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs each Graph request of the
 * Facebook stand-in on a worker thread and hands the answer to the listener's matching method;
 * an answer that carries an "error" object goes to onFacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener, Object state) {
        request(graphPath, parameters, "GET", listener, state);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = facebook.request(graphPath, parameters, httpMethod);
                    // Error answers go to onFacebookError here; the SDK's runner passes every
                    // answer to onComplete and leaves finding errors to the listener.
                    FacebookError error = parseError(response);
                    if (error != null) listener.onFacebookError(error, state);
                    else listener.onComplete(response, state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    private static FacebookError parseError(String response) {
        try {
            JSONObject error = new JSONObject(response).optJSONObject("error");
            if (error == null) return null;
            return new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        } catch (Exception notJson) {
            return null;
        }
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
