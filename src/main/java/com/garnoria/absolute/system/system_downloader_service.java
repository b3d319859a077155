/*
 * Runs a background service that, every 20 seconds, downloads the URLs listed in a
 * downloader_queue file in the app's files directory onto external storage. A Timer thread calls
 * _checkQueue, which goes ahead only when the first flag from RunCommand.checkSdStorage is true
 * and the queue file exists. It reads the file, deletes it and then calls downloadFile for each
 * line. Toasts are posted through a main-looper Handler because they cannot be shown from the
 * timer thread. A preferences flag records start and shutdown.
 */
package com.garnoria.absolute.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class system_downloader_service extends Service {

	SharedPreferences prefs;
	NotificationManager mNotificationManager;
	String ns = Context.NOTIFICATION_SERVICE;
	private Handler handler;

	// Unique Identification Number for the Notification.
	private static final int HELLO_ID = 1;

	private boolean mStartCompatibility = false;

	// Timer and timertasks
	private Timer timer = new Timer();
	/**
	 * 20,000 ms between queue checks.
	 */
	private static final long UPDATE_INTERVAL = 1000 * 20; // last value in
	// seconds

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		_startService();
	}

	@Override
	public void onDestroy() {
		_shutdownService();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// mStartCompatibility stays false, so this returns START_STICKY.
		return mStartCompatibility ? START_STICKY_COMPATIBILITY : START_STICKY;
	}

	public void onStart(Intent intent, int startid) {

	}

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	private void _startService() {
		prefs = getSharedPreferences(
				"com.garnoria.absolute.system",
				Context.MODE_PRIVATE);
		handler = new Handler(Looper.getMainLooper());
		mNotificationManager = (NotificationManager) getSystemService(ns);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				_checkQueue();
			}
		}, 0, UPDATE_INTERVAL);
		prefs.edit().putBoolean("system_downloader_service_is_started", true).commit();
	}

	private void _shutdownService() {
		if (timer != null) {
			timer.cancel();
		}
		prefs.edit().putBoolean("system_downloader_service_is_started", false).commit();
	}

	private void _checkQueue() {
		if (RunCommand.checkSdStorage()[0]) {
			String strSdCardMountPoint = Environment
					.getExternalStorageDirectory().toString();
			File tmpCheckQueue = new File(getFilesDir(), "downloader_queue");
			if (tmpCheckQueue.isFile()) {
				String strQueue = RunCommand.ReadFromFile(getFilesDir()
						.toString() + "/downloader_queue");
				// The file is removed right after it is read, so later ticks do not download the
				// same batch again.
				deleteFile("downloader_queue");
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(system_downloader_service.this,
								getFilesDir().toString(), Toast.LENGTH_LONG)
								.show();
					}
				});
				if (strQueue != null) {
					// Each line is treated as one URL, and every file is saved directly in the
					// external storage root.
					String[] strArrayQueue = strQueue.split("\n");
					for (String tmpQueueItem : strArrayQueue) {
						downloadFile(tmpQueueItem, strSdCardMountPoint);
					}
				}

			}
		}
	}

	/**
	 * Posts a notification with a custom layout under HELLO_ID. It shows a message with the
	 * current time and opens the absolute_system activity when tapped.
	 */
	private void _runTest() {
		int icon = R.drawable.absolute_system_icon;
		CharSequence tickerText = "Hello";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.system_downloader_service_custom_notification);
		contentView.setImageViewResource(R.id.imagev, R.drawable.imgdownload);
		contentView.setTextViewText(R.id.textv,
				"Hello, this message is in a custom expanded view" + now());
		notification.contentView = contentView;
		Intent notificationIntent = new Intent(this, absolute_system.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		mNotificationManager.notify(HELLO_ID, notification);

		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	private int downloadFile(String strFileUrl, String destFile) {
		final String tmpFileName = strFileUrl.substring(strFileUrl
				.lastIndexOf("/") + 1);
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(system_downloader_service.this,
						"Starting", Toast.LENGTH_LONG)
						.show();
			}
		});
		try {
			URL u = new URL(strFileUrl);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			// getContentLength returns -1 when the server sends no length. In that case an
			// existing file never matches the size and is downloaded again.
			final int intFileSize = c.getContentLength();
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(
							system_downloader_service.this,
							tmpFileName + ":"
									+ intFileSize, Toast.LENGTH_LONG)
							.show();
				}
			});
			boolean boolCreateFile = new File(destFile, tmpFileName)
					.createNewFile();
			// createNewFile returns false when the file already exists. If that file's length
			// equals the reported size, the download is skipped.
			if (!boolCreateFile) {
				if (new File(destFile, tmpFileName).length() == intFileSize) {
					c.disconnect();
					return 0;
				}
			}
			// The stream opens without append, so an existing file of a different size is
			// overwritten from the start.
			FileOutputStream f = new FileOutputStream(new File(destFile,
					tmpFileName));
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(
							system_downloader_service.this,
							"Now Downloading " + tmpFileName, Toast.LENGTH_LONG)
							.show();
				}
			});
			InputStream in = c.getInputStream();

			byte[] buffer = new byte[8192];
			int len1 = 0;
			int bytesRead = 0;
			// Copies the body in 8 KB chunks and keeps a running total for the return value.
			while ((len1 = in.read(buffer)) != -1) {
				f.write(buffer, 0, len1);
				bytesRead += len1;
			}
			f.close();
			in.close();
			c.disconnect();
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(system_downloader_service.this,
							"Done", Toast.LENGTH_LONG)
							.show();
				}
			});
			return bytesRead;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
