/*
 * Tests DownloadManager and the screens that report on it. A file served by the AccountServer is
 * saved under external storage, shown with its progress on DownloadFileActivity and in a
 * notification, then handed to the package installer. Other cases check three things: a failed or
 * cut-off transfer clears the running flag for the next download, no SD card or a non-HTTP URL is
 * rejected up front, and SDCardUtils reports the right storage paths and sizes.
 */
package com.rrtong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevio.utils.SDCardUtils;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.DownloadFileActivity;
import com.quanovo.helper.DownloadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadTest extends AppTest {
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Opens the download screen with the given result code in its intent.
	 */
	private static Activity screen(int result) {
		return Robolectric.buildActivity(DownloadFileActivity.class, new Intent().putExtra("result", result))
				.setup().get();
	}

	@Test
	public void downloadsWithProgressThenInstalls() throws Exception {
		byte[] apk = new byte[3000];
		// 3000 pseudo-random bytes from a fixed seed, so the content is the same on every run;
		// they are compared byte for byte after the download.
		new Random(7).nextBytes(apk);
		Files.write(folder.newFile("update.apk").toPath(), apk);
		// Downloads need mounted storage; without it startDownload answers RESULT_NOSDCARD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screen is opened first so the install intent is started from it and can be read from
		// its shadow.
		Activity screen = screen(DownloadManager.RESULT_SUCCESS);
		assertEquals(DownloadManager.RESULT_SUCCESS,
				DownloadManager.getInstance().startDownload("http://api.service.example:2011/files/update.apk"));
		// The start of the install activity signals that the download has finished.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		File file = new File(Environment.getExternalStorageDirectory(), "sztoneDownload/update.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("update.apk 100%", text(screen.findViewById(R.id.info)));
		// The progress maximum is the file length, 3000 bytes.
		assertEquals(3000, ((ProgressBar) screen.findViewById(R.id.progress)).getMax());
		// Inflates the remote view of notification 0 so its text can be read.
		View n = shadowOf((NotificationManager) DotalkApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentView
				.apply(screen, new FrameLayout(screen));
		assertEquals("update.apk", text(n.findViewById(R.id.tvFileName)));
		// 3000 / 1024 ≈ 2.93, shown with one decimal as 2.9K.
		assertEquals("2.9K", text(n.findViewById(R.id.tvFileSize)));
		assertEquals("100%", text(n.findViewById(R.id.tvDownloadPro)));
	}

	@Test
	public void aFailedOrCutDownloadLeavesTheNextOneFree() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadManager dm = DownloadManager.getInstance();
		// isRun is private, so it is read by reflection to tell when a download has ended.
		Field run = DownloadManager.class.getDeclaredField("isRun");
		run.setAccessible(true);
		// The server has no such file, so this download fails.
		dm.startDownload("http://api.service.example:2011/files/missing.apk");
		waitFor(() -> !run.getBoolean(dm));
		// Listens on the loopback address with a backlog of 1 and serves one connection on a
		// separate thread.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request lines up to the blank line that ends the headers.
					while (!in.readLine().isEmpty()) {
					}
					// Promises 100 bytes but sends 10 and closes, which cuts the body short.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
				} catch (IOException e) {
				}
			}).start();
			dm.startDownload("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + cut.getLocalPort() + "/cut.apk");
			waitFor(() -> !run.getBoolean(dm));
		}
		// A name with no extension; the saved file is expected as "update." with a trailing dot.
		Files.write(folder.newFile("update").toPath(), new byte[] { 1, 2, 3 });
		dm.startDownload("http://api.service.example:2011/files/update");
		File file = new File(Environment.getExternalStorageDirectory(), "sztoneDownload/update.");
		// The third download must complete in full, which shows neither earlier failure left the
		// manager busy.
		waitFor(() -> file.length() == 3 && !run.getBoolean(dm));
	}

	@Test
	public void answersNoSdCardAndBadUrl() {
		DownloadManager dm = DownloadManager.getInstance();
		// Storage is still unmounted here, so the SD check answers first.
		assertEquals(DownloadManager.RESULT_NOSDCARD, dm.startDownload("http://api.service.example:2011/files/a.apk"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, a non-HTTP scheme is refused with RESULT_ERRORURL.
		assertEquals(DownloadManager.RESULT_ERRORURL, dm.startDownload("ftp://api.service.example/a.apk"));
		assertEquals("没有SD卡，无法下载", text(screen(DownloadManager.RESULT_NOSDCARD).findViewById(R.id.title)));
		assertEquals("下载地址错误", text(screen(DownloadManager.RESULT_ERRORURL).findViewById(R.id.title)));
		assertEquals("开始下载", text(screen(DownloadManager.RESULT_SUCCESS).findViewById(R.id.title)));
	}

	@Test
	public void storagePathsAndSizes() {
		// Unmounted storage gives no app path.
		assertNull(SDCardUtils.getAppHomePath("apps"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		assertTrue(SDCardUtils.isSDCardEnable());
		assertEquals(sd.getPath() + "/", SDCardUtils.getSDcardPath());
		assertEquals(sd.getPath() + "/apps/", SDCardUtils.getAppHomePath("apps"));
		// getAppHomePath creates the directory as well as returning its path.
		assertTrue(new File(sd, "apps").isDirectory());
		// 1000000 blocks, 700000 free and 600000 available. The asserted sizes are 1000000 × 4096
		// and 600000 × 4096, so the free size counts available blocks.
		ShadowStatFs.registerStats(sd, 1000000, 700000, 600000);
		assertEquals(4096000000L, SDCardUtils.getTotalSize());
		assertEquals(2457600000L, SDCardUtils.getFreeSize());
	}
}
