/*
 * Base class for the app-level tests. Before each test, PhoneProvider backs the contacts and
 * call-log authorities and an AccountServer over the temporary folder is started. The JVM's HTTP
 * proxy properties are pointed at that server's port, so HTTP requests that honour them, such as
 * those to api.service.example, reach it. After each test the server stops, the proxy properties
 * are cleared and the listed singletons are reset, so no state carries over between tests. The
 * helpers insert contact and call rows and poll for work done on background threads.
 */
package com.rrtong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import com.quanovo.activity.DotalkApplication;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountServer;
import stubs.PhoneProvider;

/**
 * The app in Robolectric against the stand-ins: the phone's providers, and the account server
 * reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Authority and path that addContact writes to; startStandIns registers PhoneProvider for this
	 * authority.
	 */
	static final Uri PHONES = Uri.parse("content://com.android.contacts/data/phones");
	/**
	 * A fresh directory for each test; AccountServer serves files from its root, so a test
	 * publishes a file by creating it here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AccountServer server;
	private int contactId;

	@Before
	public void startStandIns() throws Exception {
		Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		// Goes through newServer so that a subclass can supply a different AccountServer.
		server = newServer(folder.getRoot());
		// start is passed 0, and the port it returns is the one the proxy property uses.
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	protected AccountServer newServer(File files) {
		return new AccountServer(files);
	}

	@After
	public void stopStandIns() throws Exception {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Each listed class keeps its instance in a static field of its own type; setting every
		// such field to null makes the next getInstance build a new one.
		for (String name : new String[] { "com.quanovo.utils.ContactUtil", "com.quanovo.utils.CallLogUtil",
				"com.quanovo.helper.MessageHelper", "com.lanvevio.db.LocatingHelper",
				"com.quanovo.helper.DownloadManager", "com.quanovo.data.UserData" }) {
			for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
				if (f.getType().getName().equals(name)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	protected void addContact(String name, String phone, String sortKey) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("data1", phone);
		v.put("data2", 2);
		v.put("sort_key", sortKey);
		// Each row gets a new contact_id, so the provider sees separate contacts even when names
		// match.
		v.put("contact_id", ++contactId);
		DotalkApplication.appContext.getContentResolver().insert(PHONES, v);
	}

	protected void addCall(String number, long date, int type) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, type);
		DotalkApplication.appContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** Runs the main looper until the condition holds, for the app's background threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second budget: the condition is checked after each idle, and once the budget has
		// passed the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The 20 ms pause lets background threads make progress between polls.
			Thread.sleep(20);
		}
	}
}
