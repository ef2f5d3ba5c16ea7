/*
 * Records audio files as downloaded in a per-file cache map, one queued request at a time on the
 * IntentService worker thread, and reports the result as a local SAVED, CANCELLED or ERROR
 * broadcast that carries the request's extras. onStartCommand runs first on the main thread: it
 * counts the request and, from API 26, shows a foreground notification on the channel made in
 * onCreate. A CANCEL action is acted on there, by cancelling whatever task the worker has stored
 * in downloadTask. The shared queued counter lets onHandleIntent remove the notification once the
 * last counted request ends.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Set in onStartCommand and cleared wherever the foreground notification is removed, so the
	 * worker does not stop it twice.
	 */
	private boolean foreground;
	/** Requests started and not yet handled; the last one to end takes the notification down. */
	private final AtomicInteger queued = new AtomicInteger();
	private LocalBroadcastManager localBroadcastManager;

	/** Volatile: the worker thread clears it while onStartCommand and onDestroy cancel it. */
	private volatile DownloadTask downloadTask;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Channels exist only from API 26, and onStartCommand posts to this channel only on those
		// versions.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Read once into a local so a clear by the worker thread between the check and cancel()
		// cannot cause a null dereference.
		DownloadTask task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false until a result broadcast goes out; if it is still false at the end, an ERROR
		// broadcast is sent.
		boolean handled = false;

		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app993482.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String audioUrl = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.AUDIO_CACHE_FILENAME");
				// The file-name, key and path extras must all be non-null and non-empty; any
				// missing one falls through to the ERROR broadcast.
				if ((audioUrl != null) && (audioUrl.length() > 0)) {
					String key = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.KEY");
					if ((key != null) && (key.length() > 0)) {
						String path = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.PATH");
						if ((path != null) && (path.length() > 0)) {
							AudioCacheMap m = new AudioCacheMap();
							boolean canceled = false;
							// Published in the field before loading so that a CANCEL arriving on
							// the main thread can cancel the load while it runs.
							downloadTask = new DownloadCallback();
							try {
								m.load(this, audioUrl, downloadTask);
								if ((downloadTask == null) || !downloadTask.isCancelled()) {
									downloadTask = null;
								} else {
									broadcastCancelled(intent);
									handled = true;
									downloadTask = null;
									canceled = true;
								}
							} catch (FileNotFoundException fnf) {
								// No cache file yet, start from an empty map
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								handled = true;
								downloadTask = null;
								canceled = true;
							}
							// canceled means a CANCELLED or ERROR broadcast was already sent, so
							// the entry is left unchanged.
							if (!canceled) {
								m.setLocalPath(key, path);
								m.setInCache(key, true);
								m.setState(key, CacheItem.CacheState.DOWNLOADED);
								if ((audioUrl != null) && (audioUrl.length() > 0)) {
									// The save phase gets its own task, so a cancel now affects
									// only the save.
									downloadTask = new DownloadCallback();
									try {
										m.save(this, audioUrl, downloadTask);
										if (downloadTask.isCancelled()) {
											broadcastCancelled(intent);
											handled = true;
										} else {
											downloadTask = null;
											Intent localIntent = new Intent();
											localIntent.setAction("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.SAVED");
											localIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null)
												localIntent.putExtras(intent.getExtras());
											localBroadcastManager.sendBroadcast(localIntent);
											handled = true;
										}
									} catch (IOException e) {
										// handled stays false, so a failed save ends in the ERROR
										// broadcast below.
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				if (!handled) {
					handled = true;
					broadcastError(intent);
				}
			} else if ("com.mivorio.dev842139.app993482.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		// Runs for every intent, CANCEL and null included, balancing onStartCommand; with two
		// queued requests the count goes 2, 1, 0 and only the second completion removes the
		// notification.
		if (queued.decrementAndGet() == 0 && foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counted before anything else so that each start matches exactly one decrement in
		// onHandleIntent.
		queued.incrementAndGet();
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= 26) {
				Notification notification =
						new NotificationCompat.Builder(getApplicationContext(), channelId)
								.setContentTitle(getString(R.string.audio_notification_saving))
								.setContentText("")
								.setCategory(Notification.CATEGORY_SERVICE)
								.setSmallIcon(R.drawable.ic_save_white_24dp)
								.setShowWhen(false)
								.build();
				// Every start reposts under the same notificationId, which replaces the single
				// notification instead of adding another.
				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if (action != null) {
				// Acted on here because onHandleIntent would see CANCEL only after the running
				// request had finished.
				if (action.equals("com.mivorio.dev842139.app993482.AudioCacheUpdater.action.CANCEL")) {
					DownloadTask task = downloadTask;
					if (task != null)
						task.cancel();
					stopForeground(true);
					foreground = false;
					stopSelf();
				}
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return (super.onStartCommand(intent, flags, startId));
	}

	private void broadcastCancelled(Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			localIntent.putExtras(intent.getExtras());
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			localIntent.putExtras(intent.getExtras());
		localBroadcastManager.sendBroadcast(localIntent);
	}
}
