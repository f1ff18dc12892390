/*
 * Checks plain data rules without the app harness. It covers what UserData keeps across clear and
 * exit, which UmengEvent fields reach its map, and the codes and amounts fixed on PayType and
 * PayGoods.
 */
package com.rrtong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvevio.request.PayGoods;
import com.lanvevio.request.PayType;
import com.quanovo.data.UmengEvent;
import com.quanovo.data.UserData;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This class does not extend AppTest, so it resets UserData itself instead of relying on
 * stopStandIns.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	@Test
	public void sessionClearKeepsThePhoneAndExitAlsoEndsTheSplash() throws Exception {
		// Sets the singleton field to null so that getInstance builds a fresh UserData with
		// default values.
		java.lang.reflect.Field f = UserData.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
		UserData ud = UserData.getInstance();
		assertTrue(ud.isNoneDisplay());
		ud.phone = "13800138000";
		ud.kcid = "10000001";
		ud.isLogin = ud.isSplash = true;
		ud.totalCallTime = 5;
		// clear resets the session fields (kcid null, login off, call time -1, VIP time empty) but
		// keeps phone and isSplash; exit then turns isSplash off.
		ud.clear();
		assertEquals("13800138000", ud.phone);
		assertNull(ud.kcid);
		assertFalse(ud.isLogin);
		assertTrue(ud.isSplash);
		assertEquals(-1, ud.totalCallTime);
		assertEquals("", ud.vipValidTime);
		ud.exit();
		assertFalse(ud.isSplash);
	}

	@Test
	public void eventsMapOnlyTheirSetFieldsAndPaymentsCarryTheirCodes() {
		UmengEvent event = new UmengEvent();
		event.eventId = "call";
		event.type = "auto";
		event.result = "success";
		HashMap<String, String> map = event.toMap();
		// eventId is set but does not become a map entry; only the set type and result appear, so
		// the size is 2.
		assertEquals(2, map.size());
		assertEquals("auto", map.get("type"));
		assertEquals("success", map.get("result"));
		// Pins these codes and amounts as literal values; nothing here derives them.
		assertEquals("211", PayType.CMCC.toString());
		assertEquals("31", PayType.ALIX.toString());
		assertEquals("219", PayType.UNION.toString());
		assertEquals(PayGoods.TYPE_YEAR, PayGoods.FC_30.type);
		assertEquals(1, PayGoods.FC_30.buynum);
		assertEquals(0, PayGoods.DC_500.buynum);
		assertEquals(500, PayGoods.DC_500.money);
		assertEquals(3, PayGoods.MC_30.buynum);
		assertEquals(2, PayGoods.MC_50.buynum);
		assertEquals("MC_50", PayGoods.MC_50.info);
	}
}
