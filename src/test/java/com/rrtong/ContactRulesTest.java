/*
 * Covers contact loading in ContactUtil, search matching on ContactData, row binding in the two
 * list adapters, and the number and time formatting helpers. load() reads the contacts inserted
 * through the provider into the shared list; in every test here that list has two entries ahead of
 * the contacts, and the indexes count them. Several checks call matchContact first because it
 * records the matched initials or pinyin, which rows bind in search mode.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvevio.db.LocatingHelper;
import com.quanovo.activity.DotalkApplication;
import com.quanovo.adapter.ContactsAdapter;
import com.quanovo.adapter.FilterAdapter;
import com.quanovo.data.CallData;
import com.quanovo.data.ContactData;
import com.quanovo.data.PhoneData;
import com.quanovo.utils.ContactUtil;
import com.quanovo.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

public class ContactRulesTest extends AppTest {
	private List<ContactData> load() {
		ContactUtil.getInstance().initContacts(DotalkApplication.appContext);
		return ContactUtil.getInstance().list;
	}

	@Test
	public void recommendModeShowsCheckboxesAndSearchModeHidesHeaders() {
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		addContact("李四", "13900000000", "LI 李 SI 四");
		List<ContactData> list = load();
		// Passing a list of names to setListData puts the adapter in recommend mode, and contacts
		// named in that list start checked.
		ContactsAdapter adapter = new ContactsAdapter(DotalkApplication.appContext, v -> { });
		adapter.setListData(list, new ArrayList<String>(Arrays.asList("张三")));
		FrameLayout parent = new FrameLayout(DotalkApplication.appContext);
		// Position 0 is the first leading entry, position 2 is 李四 and position 3 is 张三, following
		// sort_key order here.
		View star = adapter.getView(0, null, parent), li = adapter.getView(2, null, parent),
				zhang = adapter.getView(3, null, parent);
		// The leading entry keeps its call button, while contact rows hide it and show a checkbox
		// that is checked only for names in the list.
		assertEquals(View.VISIBLE, star.findViewById(R.id.callItem).getVisibility());
		assertEquals(View.GONE, li.findViewById(R.id.callItem).getVisibility());
		assertFalse(((CheckBox) li.findViewById(R.id.cbRecommend)).isChecked());
		assertTrue(((CheckBox) zhang.findViewById(R.id.cbRecommend)).isChecked());
		assertTrue(list.get(3).matchContact(Pattern.compile("zs", Pattern.CASE_INSENSITIVE), Pattern.compile("^ZS")));
		// In search mode, a single matched contact with search text set hides the letter header
		// and shows the pinyin line; clearing the text brings the header back.
		adapter.setListData(list.subList(3, 4));
		adapter.setSearchText("zs");
		View found = adapter.getView(0, null, parent);
		assertEquals(View.GONE, found.findViewById(R.id.head_lauout).getVisibility());
		assertEquals(View.VISIBLE, found.findViewById(R.id.contact_pinyin).getVisibility());
		adapter.setSearchText("");
		assertEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.head_lauout).getVisibility());
	}

	@Test
	public void searchRowShowsItsOwnNameWhenTheInitialsRunPastIt() {
		addContact("小龙", "13700000000", "LI 李 XIAO 小 LONG 龙");
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		// Keeps only the two contacts. Matching 小龙 on "lxl" and 张三 on "s" sets their search state
		// before binding.
		List<ContactData> list = load().subList(2, 4);
		assertTrue(list.get(0).matchContact(Pattern.compile("lxl", Pattern.CASE_INSENSITIVE), Pattern.compile("^LXL")));
		assertTrue(list.get(1).matchContact(Pattern.compile("s", Pattern.CASE_INSENSITIVE), Pattern.compile("^S")));
		ContactsAdapter adapter = new ContactsAdapter(DotalkApplication.appContext, null);
		adapter.setListData(list);
		adapter.setSearchText("x");
		FilterAdapter filter = new FilterAdapter(DotalkApplication.appContext);
		filter.setListData(list);
		FrameLayout parent = new FrameLayout(DotalkApplication.appContext);
		for (BaseAdapter a : new BaseAdapter[] { adapter, filter }) {
			// Row 0 is bound into the view first made for row 1, so each adapter must rewrite the
			// name on a reused view, and both must show 小龙.
			View row = a.getView(0, a.getView(1, null, parent), parent);
			assertEquals("小龙", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		}
	}

	@Test
	public void loadingMergesRowsOfOnePersonAndGroupsByPinyin() {
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		// After number cleaning this row equals the first one, so the merged 张三 keeps two phones,
		// not three.
		addContact("张三", "+86 13800138000", "ZHANG 张 SAN 三");
		addContact("张三", "021-62345678", "ZHANG 张 SAN 三");
		addContact("Bob", "10086", "Bob");
		// Two rows named 110 with different numbers merge into one entry that holds both phones,
		// and its alpha is #.
		addContact("110", "110", "110");
		addContact("110", "119", "110");
		List<ContactData> list = load();
		// Six rows give two leading entries plus Bob, 张三 and 110.
		assertEquals(5, list.size());
		ContactData bob = list.get(2), zhang = list.get(3), other = list.get(4);
		assertEquals("B", bob.alpha);
		assertTrue(bob.isEnglishName);
		assertEquals(2, zhang.phones.size());
		assertEquals("ZhangSan", zhang.pinyin);
		assertEquals("ZS", zhang.PY);
		assertEquals("#", other.alpha);
		assertEquals(2, other.phones.size());
		// Lookups by number return the very object held in the list, including for a number stored
		// with a dash in the provider.
		assertTrue(other == ContactUtil.getInstance().getContactData("119"));
		assertTrue(zhang == ContactUtil.getInstance().getContactData("02162345678"));
	}

	@Test
	public void matchContactTriesPinyinOnlyWhenInitialsMissButIsMatchTriesBoth() {
		addContact("张三", "13800138000", "ZHANG 张 SAN 三");
		ContactData zhang = load().get(2);
		Pattern p = Pattern.compile("z", Pattern.CASE_INSENSITIVE);
		// Here the initials match, so matchContact records matchPY and leaves matchPinyin unset;
		// isMatch also tries the pinyin and sets it.
		assertTrue(zhang.matchContact(p, Pattern.compile("^Z")));
		assertEquals("Z", zhang.matchPY);
		assertNull(zhang.matchPinyin);
		assertTrue(zhang.isMatch(p, Pattern.compile("Z")));
		assertEquals("Z", zhang.matchPinyin);
		// "zha" misses the initials ZS, so matchContact falls back to the pinyin and records the
		// matched prefix "Zha".
		assertTrue(zhang.matchContact(Pattern.compile("zha", Pattern.CASE_INSENSITIVE), Pattern.compile("^ZHA")));
		assertEquals("Zha", zhang.matchPinyin);
		// The case-sensitive "san" fails against "ZhangSan", and ^SAN fails against the initials.
		assertFalse(zhang.matchContact(Pattern.compile("san"), Pattern.compile("^SAN")));
		// Digits can match anywhere in a phone: 13800138000 contains 0013.
		assertTrue(ContactUtil.isMatchContact(zhang, "0013"));
	}

	@Test
	public void numbersAreCleanedRecognisedAndLaidOut() {
		// filterNumber strips a +86 or bare 86 prefix, separators and a tel: scheme.
		assertEquals("13800138000", ContactUtil.filterNumber("+86 138-0013-8000"));
		assertEquals("13800138000", ContactUtil.filterNumber("8613800138000"));
		assertEquals("10086", ContactUtil.filterNumber("tel:10086"));
		assertTrue(ContactUtil.isMobileNumber("1795113800138000"));
		assertFalse(ContactUtil.isMobileNumber("12345678901"));
		assertFalse(ContactUtil.isMobileNumber("1380013800"));
		assertEquals("13800138000", LocatingHelper.getMobile("1795113800138000"));
		assertFalse(LocatingHelper.isAreaNumber("00862162345678"));
		// Mobile numbers lay out as 3-4-4, and area numbers split after the area code (four digits
		// for 0755, three for 021). The highlight is the searched digits cut from that layout, so
		// "8123" comes back as "8 123", spanning the gap.
		assertEquals("138 1234 5678", new PhoneData("13812345678", 0, 0).getDisplayPhone());
		assertEquals("8 123", new PhoneData("13812345678", 0, 0).getHighlightSearchPhone("8123"));
		assertEquals("0755 12345678", new PhoneData("075512345678", 0, 0).getDisplayPhone());
		assertEquals("5 1234", new PhoneData("075512345678", 0, 0).getHighlightSearchPhone("51234"));
		assertEquals("深圳", new PhoneData("075512345678", 0, 0).getArea());
		assertEquals("021 62345678", new PhoneData("02162345678", 0, 0).getDisplayPhone());
		assertNull(new PhoneData("09990000000", 0, 0).getArea());
		// An empty number gives no tone, an empty display and no area, with no error.
		PhoneData empty = new PhoneData("", 0, 0);
		assertEquals(PhoneData.TONE_NONE, empty.getTone());
		assertEquals("", empty.getDisplayPhone());
		assertNull(empty.getArea());
	}

	@Test
	public void recordsRunNewestFirstAndTimesReadAsTheCallLogShowsThem() {
		CallData cd = new CallData();
		// addRecord takes id, type and time; the record added last, id 2 at time 200, is the last
		// record.
		cd.addRecord(1, 1, 100);
		cd.addRecord(2, 3, 200);
		assertEquals(2, cd.getLastRecord().id);
		assertEquals(2, cd.removeRecord(cd.getLastRecord()));
		assertEquals(1, cd.getLastRecord().id);
		long now = System.currentTimeMillis();
		// Today's times read as HH:mm, times a day back start with 昨天, and older dates read as
		// yyyy-MM-dd.
		assertEquals(Tools.Date2String(new java.util.Date(now), "HH:mm"), Tools.prettyDateFormat(now, false));
		assertTrue(Tools.prettyDateFormat(now - 86400000L, false).startsWith("昨天 "));
		assertEquals("2020-01-02", Tools.prettyDateFormat(Tools.dateParse("20200102", "yyyyMMdd").getTime(), false));
		// Sizes under 1024 read in bytes; larger sizes get one decimal in K or M, e.g. 2048 gives
		// 2.0K.
		assertEquals("512B", Tools.getSizeString(512));
		assertEquals("2.0K", Tools.getSizeString(2048));
		assertEquals("3.0M", Tools.getSizeString(3 * 1024 * 1024));
	}
}
