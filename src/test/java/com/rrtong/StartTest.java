/*
 * Robolectric tests that seed contacts and call records through the superclass helpers, then build
 * MainActivity and read what its adapters render: names, letter headers, formatted numbers, area
 * names, search highlights and call grouping. start() has to come after the seeding calls, because
 * it builds the activity and stores its contact ListView in the field that the assertions and
 * waitFor conditions read. Each check asks the adapter for a new row with a null convertView, so
 * it reads adapter output rather than views already on screen.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevio.db.LocatingHelper;
import com.lanvevio.request.HttpRequest;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.activity.MainActivity;
import com.quanovo.adapter.FilterAdapter;
import com.quanovo.utils.ContactUtil;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	private MainActivity main;
	private ListView contacts;

	/**
	 * setup() takes the activity through create, start and resume, so the contact list already
	 * exists when findViewById runs.
	 */
	private void start() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		contacts = (ListView) main.findViewById(R.id.contact_list);
	}

	/**
	 * A null convertView asks the adapter to build a new row rather than reuse a view from an
	 * earlier row.
	 */
	private String text(ListView list, int row, int id) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsContactsAfterTheServiceEntriesUnderLetterHeaders() throws Exception {
		addContact("张三", "138-0013-8000", "ZHANG 张 SAN 三");
		addContact("123客户", "10086", "123客户");
		addContact("Alice", "021-6234 5678", "Alice");
		start();
		// Five rows means the three added contacts plus the two entries expected ahead of them,
		// names[0] and names[1].
		waitFor(() -> contacts.getAdapter().getCount() == 5);
		String[] names = { "星河客服", "金桥低息贷款", "Alice", "张三", "123客户" };
		// A null header means the row belongs to the previous row's group, so its header layout
		// must be GONE; the name starting with digits is expected last, under #.
		String[] headers = { "★", null, "A", "Z", "#" };
		for (int i = 0; i < names.length; i++) {
			View row = contacts.getAdapter().getView(i, null, contacts);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
			View header = row.findViewById(R.id.head_lauout);
			assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, header.getVisibility());
			if (headers[i] != null) {
				assertEquals(headers[i], ((TextView) row.findViewById(R.id.head_text)).getText().toString());
			}
		}
		// Numbers are shown regrouped: 021-6234 5678 becomes 021 62345678, and 138-0013-8000
		// becomes 138 0013 8000.
		assertEquals("0755 00000001", text(contacts, 0, R.id.contact_sign));
		assertEquals("深圳", text(contacts, 0, R.id.contact_area));
		assertEquals("021 62345678", text(contacts, 2, R.id.contact_sign));
		assertEquals("上海", text(contacts, 2, R.id.contact_area));
		assertEquals("138 0013 8000", text(contacts, 3, R.id.contact_sign));
	}

	@Test
	public void searchFiltersByInitialsPinyinAndNumberWithHighlights() throws Exception {
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		addContact("李四", "13900000000", "LI 李 SI 四");
		start();
		waitFor(() -> contacts.getAdapter().getCount() == 4);
		// Kept so that the last step can check that clearing the search restores this same adapter
		// object.
		ListAdapter all = contacts.getAdapter();
		EditText search = (EditText) main.findViewById(R.id.search);
		// 'zs' matches the initials, so only 张三 remains, and its pinyin field carries two colour
		// spans, the second starting at offset 5.
		search.setText("zs");
		assertTrue(contacts.getAdapter() instanceof FilterAdapter);
		assertEquals(1, contacts.getAdapter().getCount());
		View row = contacts.getAdapter().getView(0, null, contacts);
		Spanned pinyin = (Spanned) ((TextView) row.findViewById(R.id.contact_pinyin)).getText();
		ForegroundColorSpan[] spans = pinyin.getSpans(0, pinyin.length(), ForegroundColorSpan.class);
		assertEquals(2, spans.length);
		assertEquals(5, pinyin.getSpanStart(spans[1]));
		search.setText("zhang");
		assertEquals("张三", text(contacts, 0, R.id.contact_name));
		search.setText("0013");
		assertEquals(1, contacts.getAdapter().getCount());
		Spanned phone = (Spanned) ((TextView) contacts.getAdapter().getView(0, null, contacts)
				.findViewById(R.id.contact_sign)).getText();
		// 13 is the length of the number formatted as 138 0013 8000, so the span lookup covers the
		// whole text.
		assertEquals("0013", phone.subSequence(phone.getSpanStart(phone.getSpans(0, 13, Object.class)[0]),
				phone.getSpanEnd(phone.getSpans(0, 13, Object.class)[0])).toString());
		search.setText("");
		assertSame(all, contacts.getAdapter());
	}

	@Test
	public void callLogGroupsByNumberNewestFirstWithAreas() throws Exception {
		long now = System.currentTimeMillis();
		// Three days back keeps this call out of today and yesterday, so its time is expected as a
		// date.
		addCall("02162345678", now - 3 * 86400000L, 3);
		addCall("13902101234", now - 60000, 1);
		// This number and 13902101234 have the same digits, so the two calls form one group
		// counted (2); the newer one has type 2, which gives icon_out.
		addCall("+86 139-0210-1234", now - 30000, 2);
		addCall("", now, 1);
		start();
		final ListView log = (ListView) main.findViewById(R.id.call_log_list);
		// The area name is waited on as well as the row count.
		waitFor(() -> log.getAdapter().getCount() == 2 && "上海".equals(text(log, 0, R.id.call_log_area)));
		assertEquals("139 0210 1234", text(log, 0, R.id.call_log_phone));
		assertEquals("(2)", text(log, 0, R.id.call_log_count));
		View row = log.getAdapter().getView(0, null, log);
		assertEquals(R.drawable.icon_out,
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.call_log_type)).getDrawable())
						.getCreatedFromResId());
		assertEquals("021 62345678", text(log, 1, R.id.call_log_phone));
		assertEquals("上海", text(log, 1, R.id.call_log_area));
		assertTrue(text(log, 1, R.id.call_log_time).matches("\\d{4}-\\d\\d-\\d\\d"));
		// Near midnight, now - 60000 can fall on yesterday, which is why the second pattern is
		// also accepted.
		assertTrue(text(log, 0, R.id.call_log_time).matches("\\d\\d:\\d\\d|昨天 \\d\\d:\\d\\d"));
	}

	@Test
	public void locatesMobilesInTheCloudOnceAndCachesThem() throws Exception {
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		start();
		waitFor(() -> contacts.getAdapter().getCount() == 3 && "北京".equals(text(contacts, 2, R.id.contact_area)));
		// 13800139999 has the same seven-digit prefix, 1380013, as the contact's number.
		assertEquals("北京", LocatingHelper.getInstance().queryFromMobile("13800139999").getCity());
	}

	@Test
	public void marksFriendsWhoRegisteredWithTheAccountAsInviter() throws Exception {
		Context app = DotalkApplication.appContext;
		HashMap<String, Object> inviter = HttpRequest.register(app, "13300000001");
		// The second registration carries the first account's kcid as its inviter, and INVITE is
		// then set back to 0000.
		HttpRequest.INVITE = inviter.get("kcid").toString();
		HttpRequest.register(app, "13300000002");
		HttpRequest.INVITE = "0000";
		// The inviter's kcid and password are saved before the activity is built.
		app.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("username", inviter.get("kcid").toString())
				.putString("password", inviter.get("password").toString()).commit();
		addContact("王五", "13300000002", "WANG 王 WU 五");
		addContact("赵六", "13300000003", "ZHAO 赵 LIU 六");
		start();
		waitFor(() -> ContactUtil.getInstance().getContactData("13300000002") != null
				&& ContactUtil.getInstance().getContactData("13300000002").phones.get(0).isInvite);
		// 13300000003 was never registered, so its phone must stay unmarked.
		assertTrue(!ContactUtil.getInstance().getContactData("13300000003").phones.get(0).isInvite);
	}
}
