/*
 * Downloads one file at a time over HTTP into a folder on external storage, and reports progress
 * through a status-bar notification and broadcasts. startDownload(String) checks storage and the
 * URL, derives a name and extension from the URL, and starts a DownloadInfo on its own thread. The
 * worker writes each chunk to the file and posts progress and completion messages to the handler.
 * The handler turns those messages into the notification and two broadcast intents. The shared
 * isRun flag keeps a second worker from starting while one is active.
 */
package com.quanovo.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.lanvevio.request.HttpRequest;
import com.lanvevio.utils.SDCardUtils;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.DownloadFileActivity;
import com.quanovo.utils.Tools;
import com.rrtong.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Singleton file downloader.
 */
public class DownloadManager {
	private static final String THIS_FILE = "DownloadManager";
	static DownloadManager instance = null;
	private boolean isRun;
	private final String SAVEPATH = Environment.getExternalStorageDirectory()
			+ "/sztoneDownload/";
	/***
	 * Handler message codes
	 */
	public static final int MSG_DOWNLOADED = 0x0,MSG_UPDATENOTIFICATION = 0x1;
	/**
	 * Results of startDownload(String)
	 */
	public static final int RESULT_SUCCESS= 0x0,RESULT_NOSDCARD = 0x1,RESULT_ERRORURL=0x2;
	private NotificationManager notificationManager;
	private Notification notification;

	public static final String ACTIONDOWNLOADED_UPDATE_UI = "cn.dotalk.downloadReceiver_update_UI";
	public String installPath = "";
	/**
	 * Updates the progress notification and broadcasts download progress and completion.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notificationManager = (NotificationManager) DotalkApplication.appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notifyIntent = new Intent(DotalkApplication.appContext,
					DownloadFileActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent appIntent = PendingIntent.getActivity(
					DotalkApplication.appContext, 0, notifyIntent, 0);

			switch (msg.what) {
			
			case MSG_UPDATENOTIFICATION://update the notification
				Bundle da = msg.getData();
				notification = new Notification();
				notification.icon = R.drawable.download_icon;
				notification.tickerText = DotalkApplication.appContext
						.getResources().getString(com.lanvevio.R.string.app_name);

				if (notification.contentView == null) {
					notification.contentView = new RemoteViews(
							DotalkApplication.appContext.getPackageName(),
							R.layout.download_nitification);
				}
				notification.contentView.setTextViewText(R.id.tvFileName,
						da.getString("filename"));
				// Integer percent from byte counts: curlength 5120 of filelength 20480 gives
				// 512000 / 20480 = 25%.
				notification.contentView.setTextViewText(
						R.id.tvDownloadPro,
						da.getInt("curlength") * 100 / da.getInt("filelength") + "%");
				notification.contentView.setTextViewText(
						R.id.tvFileSize,
						Tools.getSizeString(da.getInt("filelength")));
				notification.contentView.setProgressBar(R.id.pbNotifi,
						da.getInt("filelength"), da.getInt("curlength"), false);

				notification.contentIntent = appIntent;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(0, notification);
				Intent updateIntent = new Intent(ACTIONDOWNLOADED_UPDATE_UI);
				updateIntent.putExtra("data", msg.getData());
				DotalkApplication.appContext.sendBroadcast(updateIntent);
				break;
			case MSG_DOWNLOADED://download finished
				Intent downloadedIntent = new Intent("com.tallk.downloaded");
				downloadedIntent.putExtra("data", msg.getData());
				DotalkApplication.appContext.sendBroadcast(downloadedIntent);
				break;
			}
		};
	};

	/**
	 * The handler field is built with the no-argument Handler constructor when this instance is
	 * created, so the first call must come from a thread with a Looper, normally the main thread,
	 * and all progress messages are handled there.
	 */
	public static DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	private DownloadManager() {
	}

	DownloadInfo di = null;

	public class DownloadInfo implements Runnable {
		public String fileName = "";
		public String fileExt = "";
		public String fileUrl = "";
		public int fileLength = 0;
		public int curLength = 0;
		public String savePath = "";
		public int id = 0;
		private Thread thread = null;

		/**
		 * stop() interrupts any earlier thread of this record; the new thread starts only if
		 * isRun, which is shared by the whole manager, shows no download running, and otherwise it
		 * is created but never started.
		 */
		public void start() {
			stop();
			thread = new Thread(this);
			if (!isRun) {
				isRun = true;
				thread.start();
			}
		}

		public void stop() {
			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			try {
				URL url = new URL(fileUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// A non-zero curLength resumes the download: Range asks for bytes from that
				// offset, and raf.seek below writes them at the same place.
				if (curLength != 0) {
					conn.setRequestProperty("Range", "bytes=" + curLength + "-");
				}
				conn.connect();
				InputStream is = conn.getInputStream();
				if (is == null) {
					throw new RuntimeException("stream is null");
				}
				int respCode = conn.getResponseCode();
				// fileLength comes only from a 200 response; a 200 with no usable length (-1 when
				// unknown, or 0) ends the run before any file is opened.
				if (respCode == 200) {
					fileLength = conn.getContentLength();
					Log.d(THIS_FILE, "file url=" + fileUrl + ", file length="
							+ fileLength);
					if (fileLength <= 0) {
						is.close();
						return;
					}
				}

				File saveFile = new File(savePath, fileName + "." + fileExt);
				RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(curLength);
				try {
					int length = 1024*10;// read buffer of 10 KB by default
					if("wifi".equals(HttpRequest.getNetExtraInfo(DotalkApplication.appContext)))
						length = length*10;// 100 KB on Wi-Fi
					byte[] buf = new byte[length];

					int numread;
					while (true) {
						numread = is.read(buf);
						if (numread < 0) {
							break;// the stream ended before the whole file came
						}
						if (numread <= 0) {
							Thread.sleep(500);
							continue;
						}
						raf.write(buf, 0, numread);
						// The pause after every chunk caps the rate at one buffer per half second,
						// e.g. 10 KB chunks give at most 20 KB/s; stop() interrupting this sleep
						// throws InterruptedException, which the inner catch logs before the file
						// and stream are closed.
						Thread.sleep(500);
						this.curLength += numread;

						if (this.curLength > 0) {
							Message msg = new Message();
							Bundle progressData = new Bundle();
							progressData.putString("filename", fileName + "." + fileExt);
							progressData.putInt("curlength", this.curLength);
							progressData.putInt("filelength", this.fileLength);

							msg.setData(progressData);

							msg.what = MSG_UPDATENOTIFICATION;
							handler.sendMessage(msg);

							if (this.curLength >= this.fileLength) {
								Log.d(THIS_FILE, "downloaded size=" + curLength);
								Message msgs = new Message();

								Bundle data = new Bundle();

								data.putString("path", this.savePath + fileName
										+ "." + fileExt);
								installPath = this.savePath + fileName + "."
										+ fileExt;
								data.putString("filename", fileName);
								msgs.setData(data);

								msgs.what = MSG_DOWNLOADED;
								handler.sendMessage(msgs);

								isRun = false;
								break;
							}
						}
					}
				} catch (Exception ex) {
					Log.e(THIS_FILE, "Exception_download=" + ex.getMessage());
				}

				raf.close();
				is.close();

			} catch (Exception ex) {
				Log.e(THIS_FILE, "Exception_run=" + ex.getMessage());
			} finally {
				// Clearing isRun here covers every exit, including the early return and any
				// exception, so the next start() can launch a thread.
				isRun = false;
			}
		}
	}

	public DownloadInfo getDownloadInfo() {
		return di;
	}

	/**
	 * RESULT_SUCCESS only means the checks passed; the transfer runs on its own thread and its
	 * outcome arrives through the handler broadcasts.
	 */
	public int startDownload(String url) {
		int result = RESULT_SUCCESS;
		if(!SDCardUtils.isSDCardEnable()){
			result = RESULT_NOSDCARD;
		}else{
			if(!URLUtil.isNetworkUrl(url)){
				Log.w(THIS_FILE, "ErrorUrl="+url);
				result = RESULT_ERRORURL;
			}else{
				di = new DownloadInfo();
				File file = new File(SAVEPATH);
				if (!file.exists()) {
					file.mkdir();
				}
				di.savePath = this.SAVEPATH;
				di.fileUrl = url;
				// a last path part without a dot gives a name with an empty extension
				int dot = url.lastIndexOf(".") > url.lastIndexOf("/") ? url.lastIndexOf(".") : url.length();
				di.fileExt = url.substring(Math.min(dot + 1, url.length()), url.length())
						.toLowerCase();
				di.fileName = url.substring(url.lastIndexOf("/") + 1,
						dot);
				di.curLength = 0;
				di.fileLength = 0;

				startDownload(di);
			}
		}
		return result;
	}

	/**
	 * Runs the record as it stands; startDownload(String) always resets curLength to 0, so a
	 * resume needs a record passed in here with its offset kept.
	 */
	public void startDownload(DownloadInfo di) {
		di.start();
	}
}
