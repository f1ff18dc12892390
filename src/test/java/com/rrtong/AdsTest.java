/*
 * Checks that the ad updater downloads images served from the temporary folder, keeps only those
 * that decode, and refreshes them at most once a day. AsyncTasks run inline and the main looper is
 * idled, so the handler has received every message before the assertions run.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.quanovo.activity.DotalkApplication;
import com.quanovo.helper.UpdateADS;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends AppTest {
	/**
	 * Writes a one-pixel-high PNG whose width identifies the file a cached bitmap came from, e.g.
	 * width 2 for a.png and 3 for c.png.
	 */
	private void png(String name, int width) throws Exception {
		try (FileOutputStream out = new FileOutputStream(folder.newFile(name))) {
			Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void cachesDecodableAdsOncePerDay() throws Exception {
		// Runs AsyncTask work synchronously on the calling thread, so no polling loop is needed
		// here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		png("a.png", 2);
		// These bytes do not decode, and the test expects this ad to be dropped, which leaves a
		// count of 2.
		Files.write(folder.newFile("b.png").toPath(), "not an image".getBytes());
		png("c.png", 3);
		List<Integer> got = new ArrayList<>();
		UpdateADS ads = new UpdateADS(DotalkApplication.appContext,
				new Handler(Looper.getMainLooper(), m -> got.add(m.what)), "main");
		ads.updateADS();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(3), got);
		assertEquals(2, ads.getAdsCount());
		// Actions are expected to be the file names without their extension, in file order.
		assertEquals("a", ads.getAction(0));
		assertEquals("c", ads.getAction(1));
		assertEquals(2, ads.getBitmap(0).getWidth());
		assertEquals(3, ads.getBitmap(1).getWidth());
		assertFalse(ads.checkUpdateState());
		// A fourth image added on the same day must not be picked up: the second update posts the
		// same message again but the count stays at 2.
		png("d.png", 4);
		ads.updateADS();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(3, 3), got);
		assertEquals(2, ads.getAdsCount());
	}
}
