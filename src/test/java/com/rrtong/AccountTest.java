/*
 * Runs HttpRequest's calls against the AccountServer that newServer supplies. Its SMS hook
 * captures the texts, and its payment hook lets the test decide whether a payment succeeds. The
 * tests cover registration, login, finding and resetting a password, rebinding a phone by SMS
 * code, call records, charging, the display service, version checks, system messages, and named
 * actions over GET and POST. Result codes seen here are 0 for success, 4 for a wrong password, 6
 * for an unpaid charge and 7 for a wrong SMS code.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.lanvevio.request.HttpRequest;
import com.lanvevio.request.OperateType;
import com.lanvevio.request.PayGoods;
import com.lanvevio.request.PayType;
import com.quanovo.activity.DotalkApplication;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.AccountServer;

public class AccountTest extends AppTest {
	static final String PHONE = "13800138000", NEW_PHONE = "13900139000";
	/**
	 * Collects every SMS text the server sends, in order; the tests read the first one with
	 * get(0).
	 */
	final List<String> sms = new Vector<>();
	/**
	 * Written by the server's payment hook and read by the test; paid decides the hook's answer
	 * and starts false.
	 */
	volatile Map<String, String> charged;
	volatile boolean paid;

	@Override
	protected AccountServer newServer(File files) {
		return new AccountServer(files) {
			@Override
			protected void sms(String phone, String text) {
				sms.add(text);
			}

			@Override
			protected boolean paid(String kcid, Map<String, String> params) {
				charged = params;
				return paid;
			}
		};
	}

	private static Context ctx() {
		return DotalkApplication.appContext;
	}

	/**
	 * Registers PHONE anew and returns {kcid, password} from the answer for use in later calls.
	 */
	private static String[] register() {
		HashMap<String, Object> r = HttpRequest.register(ctx(), PHONE);
		return new String[] { (String) r.get("kcid"), (String) r.get("password") };
	}

	@Test
	public void registersLogsInFindsAndChangesPassword() throws Exception {
		assertEquals(0, HttpRequest.checkRegistStatus(ctx(), PHONE).getInt("registered"));
		String[] a = register();
		assertEquals(1, HttpRequest.checkRegistStatus(ctx(), PHONE).getInt("registered"));
		assertEquals(PHONE, HttpRequest.login(ctx(), a[0], a[1]).get("phone"));
		// Appending "0" makes a password that differs from the issued one, so the login fails with
		// 4.
		assertEquals(4, HttpRequest.login(ctx(), a[0], a[1] + "0").get("result"));
		assertEquals(0, HttpRequest.findPassword(ctx(), PHONE).get("result"));
		assertTrue(sms.get(0).contains(a[0]) && sms.get(0).contains(a[1]));
		// A reset needs the current password: a wrong old one gives 4, the right one succeeds, and
		// afterwards the old password no longer works.
		assertEquals(4, HttpRequest.resetPassword(ctx(), a[1] + "0", "新密码9", a[0]).get("result"));
		assertEquals(0, HttpRequest.resetPassword(ctx(), a[1], "新密码9", a[0]).get("result"));
		assertEquals(0, HttpRequest.login(ctx(), a[0], "新密码9").get("result"));
		assertEquals(4, HttpRequest.login(ctx(), a[0], a[1]).get("result"));
	}

	@Test
	public void bindsNewPhoneWithSmsCode() {
		String[] a = register();
		assertEquals(0, HttpRequest.getChangePhoneSMS(ctx(), a[0], a[1], NEW_PHONE).get("result"));
		// Removing all non-digits from the SMS leaves the code; dropping its first digit gives a
		// wrong code, which the server rejects with 7.
		String code = sms.get(0).replaceAll("\\D", "");
		assertEquals(7, HttpRequest.bindNewPhone(ctx(), a[0], a[1], code.substring(1)).get("result"));
		assertEquals(NEW_PHONE, HttpRequest.bindNewPhone(ctx(), a[0], a[1], code).get("phone"));
		assertEquals(NEW_PHONE, HttpRequest.login(ctx(), a[0], a[1]).get("phone"));
	}

	@Test
	public void callIsListedInCallRecords() throws Exception {
		String[] a = register();
		Date from = new Date();
		assertEquals(0, HttpRequest.call(ctx(), a[0], a[1], NEW_PHONE, null).get("result"));
		HashMap<String, Object> r = HttpRequest.getRecordList(ctx(), a[0], from, new Date(), 1);
		assertEquals(1, r.get("total"));
		assertEquals(NEW_PHONE, ((JSONArray) r.get("records")).getJSONObject(0).getString("called"));
	}

	@Test
	public void chargeRaisesBalanceAndPackagesOnlyWhenPaid() {
		String[] a = register();
		// While paid is false the charge fails with 6 and neither the balance nor the packages
		// change; once paid, FC_30 adds 30 and one package worth 30 appears.
		assertEquals(6, HttpRequest.charge(ctx(), a[0], PayType.ALIX, "c", "p", PayGoods.FC_30).get("result"));
		assertEquals(0, HttpRequest.searchBalance(ctx(), a[0], a[1]).get("balance"));
		assertEquals(0, HttpRequest.searchPackage(ctx(), a[0], a[1]).size());
		paid = true;
		assertEquals(30, HttpRequest.charge(ctx(), a[0], PayType.ALIX, "c", "p", PayGoods.FC_30).get("balance"));
		// PayType.ALIX reaches the server as paytype "31".
		assertEquals("31", charged.get("paytype"));
		assertEquals(30, HttpRequest.searchBalance(ctx(), a[0], a[1]).get("balance"));
		assertEquals(30, HttpRequest.searchPackage(ctx(), a[0], a[1]).get(0).get("money"));
	}

	@Test
	public void displayServiceVersionAndSystemMessages() throws Exception {
		String[] a = register();
		assertEquals(1, HttpRequest.setCallDisplayService(ctx(), a[0], a[1], OperateType.OPEN).get("display"));
		assertEquals(0, HttpRequest.setCallDisplayService(ctx(), a[0], a[1], OperateType.CLOSE).get("display"));
		HashMap<String, Object> v = HttpRequest.checkVersion(ctx(), a[1], a[0]);
		assertEquals(AccountServer.VERSION, v.get("version"));
		assertEquals(1, v.get("upgrade"));
		// checkNewVersion must return exactly the same answer map as checkVersion.
		assertEquals(v, HttpRequest.checkNewVersion(ctx(), a[1], a[0]));
		JSONArray list = (JSONArray) HttpRequest.getSystemMessageAll(ctx(), a[0]).get("list");
		assertTrue(list.getJSONObject(0).getString("content").contains(a[0]));
	}

	@Test
	public void requestsNamedActionsByGetAndPost() throws Exception {
		String[] a = register();
		assertEquals(0, HttpRequest.requestAction(ctx(), "mobile/Invite_Num", a[0], a[1]).getInt("result"));
		new File(folder.getRoot(), "ad1.png").createNewFile();
		ContentValues attr = new ContentValues();
		// A value with a space, "&" and "?" checks that both GET and POST encode the parameter so
		// it comes back unchanged.
		attr.put("page", "main & news?");
		for (boolean post : new boolean[] { false, true }) {
			JSONObject ads = HttpRequest.requestAction(ctx(), "mobile/getAds", a[0], a[1], attr, post);
			assertEquals(0, ads.getInt("result"));
			assertEquals("main & news?", ads.getJSONArray("list").getJSONObject(0).getString("page"));
		}
		// An unknown action returns result 404 rather than throwing.
		assertEquals(404, HttpRequest.requestAction(ctx(), "mobile/nothing", a[0], a[1]).getInt("result"));
	}
}
