/*
 * Runs each start request on a new thread, and stops the service once no request is still running.
 */
package tw.com.garrazo.fff;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Like an IntentService, but each start runs handleDownloadIntent on a thread of its own, so one
 * slow download does not hold up the next. The service stops when the last one ends.
 */
public abstract class ConcurrentIntentService extends Service {
	/**
	 * Counts started requests whose handler has not returned. The increment and the decrement both
	 * lock the service itself.
	 */
	private int running;

	protected abstract void handleDownloadIntent(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		synchronized (this) {
			running++;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					handleDownloadIntent(intent);
				} finally {
					synchronized (ConcurrentIntentService.this) {
						// The decrement is in finally, so a handler that throws still counts down;
						// otherwise the service would never stop.
						if (--running == 0)
							stopSelf();
					}
				}
			}
		}.start();
		// Not sticky: a killed service is not restarted with a null intent, so
		// handleDownloadIntent is not handed one that way.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
