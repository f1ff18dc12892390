/*
 * Builds request URLs for a telephony account service, sends them through NetTools, and turns the
 * replies into a JSONObject, maps, a list of maps or a LocatingData. Most endpoint methods start
 * from HOST, append a path and query parameters, add a sign value made by MD5 over an identifier
 * joined with KEY, and call httpGetterAuto. The reply bytes become text and are parsed as JSON.
 * Methods that return maps go through getMapFromJsonString, so a network or parse failure gives an
 * empty map rather than an exception. HOST, PLATFORM, VERSION, INVITE and PARTNER are mutable
 * statics, read when each request that uses them is built.
 */
package com.lanvevio.request;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvevio.objects.LocatingData;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no per-call state, so requests need no instance and
 * no setup call. The mutable statics are still shared by every caller.
 */
public class HttpRequest {
	public static final String THIS_FILE = "HttpRequest";
	/**
	 * Proxy endpoints, indexed by the CARD_* constants through getProxy.
	 */
	public static final String[] PROXY_ARRAY = new String[] { "10.0.0.172:80",
			"10.0.0.172:80", "10.0.0.200:80" };
	/**
	 * Base of every service URL. The action or path is appended to it directly, so it must end
	 * with a slash.
	 */
	public static String HOST = "http://api.service.example:2011/";
	public static String PLATFORM = "android";
	public static String VERSION = "2.0.0";
	public static String INVITE = "0000";
	public static String PARTNER = "bobo";
	/**
	 * Secret suffix joined onto the identifier before hashing for the sign parameter, and the key
	 * passed to RC4.rc4toHex in resetPassword.
	 */
	public static final String KEY = "YOUR_SIGN_KEY";

	/**
	 * Indexes into PROXY_ARRAY. CARD_MOBILE is the fallback index.
	 */
	private static final int CARD_MOBILE = 0;
	private static final int CARD_UNICOM = 1;
	private static final int CARD_TELECOM = 2;

	/**
	 * ACTION_* values are path suffixes passed as the action argument of requestAction and
	 * appended after HOST.
	 */
	public static final String ACTION_QUERY_NEWS = "mobile/Query_News";
	public static final String ACTION_QUERY_NEWS_IMAGE = "mobile/QueryNewsImg";

	/**
	 * Convenience overload with no extra parameters, sent as a GET.
	 */
	public static JSONObject requestAction(Context context, String action,
			String kcid, String pwd) {
		return requestAction(context, action, kcid, pwd, null);
	}

	/**
	 * Convenience overload that always sends a GET.
	 */
	public static JSONObject requestAction(Context context, String action,
			String kcid, String pwd, ContentValues attr) {
		return requestAction(context, action, kcid, pwd, attr, false);
	}

	/**
	 * Generic signed request. Returns the parsed JSONObject, or null when the transport returns
	 * nothing or anything throws. Unlike the map-returning methods, callers must check for null.
	 */
	public static JSONObject requestAction(Context context, String action,
			String kcid, String pwd, ContentValues attr, boolean post) {
		String result = null;
		JSONObject jsonObject = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append(action);
			sb.append("?account=").append(kcid);
			// The password is sent only as its MD5 hash, and the sign is MD5 of kcid followed by
			// KEY. For example, kcid "123" is hashed as "123" plus the KEY text.
			sb.append("&pwd=").append(MD5.md5(pwd));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			// Extra parameters are appended after the fixed ones, in whatever order
			// ContentValues.valueSet yields them. A null value becomes the text "null" through
			// String.valueOf.
			if (attr != null) {
				Set<Map.Entry<String, Object>> set = attr.valueSet();
				Iterator<Map.Entry<String, Object>> its = set.iterator();
				while (its.hasNext()) {
					Map.Entry<String, Object> entry = its.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					// URLEncoder turns a space into "+", and the replace rewrites it as "%20", so
					// "a b" is sent as "a%20b". A literal plus is already encoded as "%2B" and is
					// left alone.
					sb.append("&").append(key).append("=").append(
							URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
				}
			}
			byte[] b = null;
			// For POST, the finished URL is split at "?": the part before it is the target and the
			// part after it becomes the UTF-8 request body. For example, HOST plus
			// "mobile/x?account=1&pwd=..." posts "account=1&pwd=..." to HOST plus "mobile/x".
			if (post) {
				String urlStr = sb.toString();
				String[] urlStrArray = urlStr.split("\\?");
				urlStr = urlStrArray[0];
				String postDatas = urlStrArray[1];
				b = NetTools.httpPost(urlStr, postDatas.getBytes("UTF-8"));
			} else {
				b = httpGetterAuto(context, sb.toString());
			}
			// A null reply leaves jsonObject null. Non-JSON text throws in the JSONObject
			// constructor and ends in the catch, also returning null.
			if (b != null) {
				result = new String(b);
				jsonObject = new JSONObject(result);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "requestAction(" + action + ") exception:"
					+ e.toString());
		}
		// The raw response text, or null, is logged at info level on both success and failure.
		printfInfo(action + " result = " + result);
		return jsonObject;
	}

	/**
	 * 判断是否已经注册
	 * 
	 * @param context
	 * @param phone
	 * @return
	 */
	public static JSONObject checkRegistStatus(Context context, String phone) {
		// Signs with the phone number instead of an account id. It returns null on any failure,
		// like requestAction.
		String result = null;
		JSONObject jsonObject = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/Has_Register");
			sb.append("?number=").append(phone);
			sb.append("&sign=").append(MD5.md5(phone + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
				jsonObject = new JSONObject(result);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "checkRegistStatus Exception:" + e.toString());
		}
		printfInfo("checkRegistStatus result = " + result);
		return jsonObject;
	}

	/**
	 * The IMEI is read inside the try, so a failure there is logged and the method returns an
	 * empty map.
	 */
	public static HashMap<String, Object> register(Context context, String phone) {
		String result = null;
		try {
			String imei = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/register?");
			sb.append("phone=").append(phone);
			sb.append("&invite=").append(INVITE);
			sb.append("&sign=").append(MD5.md5(phone + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			sb.append("&partner=").append(PARTNER);
			sb.append("&imei=").append(imei);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "register Exception:" + e.toString());
		}
		printfInfo("register result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * The TelephonyManager calls sit before the try, so any exception they raise reaches the
	 * caller instead of producing an empty map.
	 */
	public static HashMap<String, Object> autoRegister(Context context,
			String phone) {
		String result = null;
		TelephonyManager tm = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		// A missing subscriber id is replaced with "0000", so both the sn parameter and the sign
		// still get a value.
		if (imsi == null) {
			imsi = "0000";
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/reg?");
			sb.append("phone=").append(phone);
			sb.append("&invite=").append(INVITE);
			// Unlike register, the sign covers the subscriber id as well: MD5 of imsi, then phone,
			// then KEY, joined in that order.
			sb.append("&sign=").append(MD5.md5((imsi + phone + KEY)));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			sb.append("&sn=").append(imsi);
			sb.append("&imei=").append(imei);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "autoRegister Exception:" + e.toString());
		}
		printfInfo("autoRegister result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * Returns the parsed reply as a map, or an empty map when the request or the parsing fails.
	 */
	public static HashMap<String, Object> login(Context context, String kcid,
			String pwd) {
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/login?");
			sb.append("account=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(pwd));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "login Exception:" + e.toString());
		}
		printfInfo("login result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 拨打电话
	 * 
	 * @param context
	 * @param kcid
	 * @param password
	 * @param callPhone
	 * @param displayPhone
	 * @return
	 */
	public static HashMap<String, Object> call(Context context, String kcid,
			String password, String callPhone, String displayPhone) {
		// Builds the call request with the account id, the hashed password and the number to call.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/call?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&called_number=").append(callPhone);
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			// The display parameter is sent only when a display number is given. A null
			// displayPhone leaves it out of the URL.
			if (displayPhone != null) {
				sb.append("&display=").append(displayPhone);
			}
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "call Exception:" + e.toString());
		}
		printfInfo("call result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 
	 * @param context
	 * @param kcid
	 * @param type
	 * @param cardno
	 * @param cardpwd
	 * @param good
	 *            may be null; goods fields are then left out
	 * @return
	 */
	public static HashMap<String, Object> charge(Context context, String kcid,
			PayType type, String cardno, String cardpwd, PayGoods good) {
		// A null type makes type.toString() throw, which is caught and gives an empty map.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/charge?");
			// The src value is a fixed constant sent with every charge request.
			sb.append("src=").append(55);
			sb.append("&kcid=").append(kcid);
			sb.append("&cardno=").append(cardno);
			sb.append("&cardpwd=").append(cardpwd);
			sb.append("&paytype=").append(type.toString());
			// Goods fields are appended from the PayGoods fields as they are. The sign and other
			// trailing parameters follow either way.
			if (good != null) {
				sb.append("&goodsId=").append(good.goodsId);
				sb.append("&goodstype=").append(good.type);
				sb.append("&money=").append(good.money);
				sb.append("&buynum=").append(good.buynum);
			}
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			sb.append("&invite=").append(INVITE);
			sb.append("&partner=").append(PARTNER);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "charge Exception:" + e.toString());
		}
		printfInfo("charge result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 查询余额
	 * 
	 * @param context
	 * @param kcid
	 * @param password
	 * @return
	 */
	public static HashMap<String, Object> searchBalance(Context context,
			String kcid, String password) {
		// Returns the parsed balance reply as a map, or an empty map on failure.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/search_balance?");
			// newClient is always sent as 1.
			sb.append("newClient=").append(1);
			sb.append("&kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "searchBalance Exception:" + e.toString());
		}
		printfInfo("searchBalance result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * Returns a list with one map per element of the "packagelist" array. It returns null, not an
	 * empty list, when the reply is missing, too short or unparseable.
	 */
	public static List<HashMap<String, Object>> searchPackage(Context context,
			String kcid, String password) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/search_package?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			// More than two bytes are required, so at least one character remains after one byte
			// is dropped from each end.
			if (b != null && b.length > 2) {
				List<HashMap<String, Object>> listMap = new ArrayList<HashMap<String, Object>>();
				// Drops the first and last byte before parsing. For a 10-byte reply, the text is
				// built from offset 1 with length 8.
				String t = new String(b, 1, b.length - 2);
				JSONObject jsonObject = new JSONObject(t);
				JSONArray packageArray = jsonObject
						.getJSONArray("packagelist");
				int size = packageArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject packageList = packageArray.getJSONObject(i);
					HashMap<String, Object> map = getMapFromJsonObject(packageList);
					listMap.add(map);
				}
				return listMap;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "searchPackage Exception:" + e.toString());
		}
		// Reached only on failure, so the logged result is always null here.
		printfInfo("searchPackage result = " + null);
		return null;
	}

	/**
	 * 获取修改号码短信
	 * 
	 * @param context
	 * @param kcid
	 * @param password
	 * @param newPhone
	 * @return
	 */
	public static HashMap<String, Object> getChangePhoneSMS(Context context,
			String kcid, String password, String newPhone) {
		// Sends the new phone number with the account credentials and returns the parsed reply as
		// a map, or an empty map on failure.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/change_phone?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&new_phone=").append(newPhone);
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getChangePhoneSMS Exception:" + e.toString());
		}
		printfInfo("getChangePhoneSMS result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * Sends the SMS code as the code parameter, with the same kcid, password hash and sign as the
	 * other account calls.
	 */
	public static HashMap<String, Object> bindNewPhone(Context context,
			String kcid, String password, String smsCode) {
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/bind_new_phone?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&code=").append(smsCode);
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "bindNewPhone Exception:" + e.toString());
		}
		printfInfo("bindNewPhone result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 系统消息
	 * 
	 * @param context
	 * @param kcid
	 * @return
	 */
	public static HashMap<String, Object> getSystemMessageAll(Context context,
			String kcid) {
		// Carries no password or sign, only the account id, platform, version and a fixed partner
		// value.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("sysmsg/?");
			sb.append("kcid=").append(kcid);
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			// Uses the literal "kc" here, not the PARTNER field.
			sb.append("&partner=").append("kc");
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getSystemMessageAll Exception:" + e.toString());
		}
		printfInfo("getSystemMessageAll result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 设置来电显示
	 * 
	 * @param context
	 * @param kcid
	 * @param password
	 * @param state
	 * @return
	 */
	public static HashMap<String, Object> setCallDisplayService(
			Context context, String kcid, String password, OperateType state) {
		// Sends no pv or v parameters, and uses uid instead of kcid.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/openService?");
			sb.append("uid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			// This sign differs from the others: MD5 over kcid, then the MD5 of the password, then
			// the operate value, then KEY. The same state text must appear in both sign and
			// operate.
			sb.append("&sign=").append(MD5.md5(kcid + MD5.md5(password) + state.toString() + KEY));
			sb.append("&operate=").append(state.toString());
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "setCallDisplayService Exception:" + e.toString());
		}
		printfInfo("setCallDisplayService result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 查找通话明细
	 * 
	 * @param context
	 * @param kcid
	 * @param startDate
	 * @param endDate
	 * @param page
	 * @return
	 */
	public static HashMap<String, Object> getRecordList(Context context,
			String kcid, Date startDate, Date endDate, int page) {
		// A null startDate or endDate makes format throw, which is caught and gives an empty map.
		String result = null;
		try {
			// Dates are sent as year-month-day in the device's default time zone, for example 2
			// March becomes yyyy-MM-dd with zero-padded month and day.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/list_call_records?");
			sb.append("uid=").append(kcid);
			sb.append("&startdate=").append(sdf.format(startDate));
			sb.append("&enddate=").append(sdf.format(endDate));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&page=").append(page);
			// The page size is fixed at 9 records per page; page selects which block of 9 is
			// returned.
			sb.append("&pagenums=").append(9);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getRecordList Exception:" + e.toString());
		}
		printfInfo("getRecordList result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 找回密码
	 * 
	 * @param context
	 * @param phone
	 * @return
	 */
	public static HashMap<String, Object> findPassword(Context context,
			String phone) {
		// Sends only the phone and its sign, with no platform or version fields.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/find_password?");
			sb.append("phone=").append(phone);
			sb.append("&sign=").append(MD5.md5(phone + KEY));
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getRecordList Exception:" + e.toString());
		}
		printfInfo("findPassword result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 重置密码
	 * 
	 * @param context
	 * @param oldPassword
	 * @param newPassword
	 * @param kcid
	 * @return
	 */
	public static HashMap<String, Object> resetPassword(Context context,
			String oldPassword, String newPassword, String kcid) {
		// Takes the old password, the new password and the account id. Returns the parsed reply as
		// a map, or an empty map on failure.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/change_password?");
			sb.append("uid=").append(kcid);
			// Both passwords go through RC4.rc4toHex with KEY rather than MD5, so unlike the other
			// calls the server receives a reversible form.
			sb.append("&oldpwd=").append(RC4.rc4toHex(oldPassword, KEY));
			sb.append("&newpwd=").append(RC4.rc4toHex(newPassword, KEY));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			sb.append("&brandid=").append("kc");
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "resetPassword Exception:" + e.toString());
		}
		printfInfo("resetPassword result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 检查是否有新版
	 * 
	 * @param context
	 * @param password
	 * @param kcid
	 * @return
	 */
	public static HashMap<String, Object> checkVersion(Context context,
			String password, String kcid) {
		// Parses the reply as sent, without stripping any bytes. The same request in
		// checkNewVersion strips one byte from each end.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/check_upgrade?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			if (b != null) {
				result = new String(b);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "checkVersion Exception:" + e.toString());
		}
		printfInfo("checkNewVersion result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 检查是否有新版
	 * 
	 * @param context
	 * @param password
	 * @param kcid
	 * @return
	 */
	public static HashMap<String, Object> checkNewVersion(Context context,
			String password, String kcid) {
		// Same request as checkVersion, but the reply is trimmed before parsing.
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(HOST);
			sb.append("mobile/check_upgrade?");
			sb.append("kcid=").append(kcid);
			sb.append("&pwd=").append(MD5.md5(password));
			sb.append("&sign=").append(MD5.md5(kcid + KEY));
			sb.append("&pv=").append(PLATFORM);
			sb.append("&v=").append(VERSION);
			byte[] b = httpGetterAuto(context, sb.toString());
			// A one-byte reply gives a negative length and throws, ending in the catch. A two-byte
			// reply yields empty text, which fails to parse. Both return an empty map.
			if (b != null) {
				// the response is wrapped in one extra character on each side
				result = new String(b, 1, b.length - 2);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "checkNewVersion Exception:" + e.toString());
		}
		printfInfo("checkNewVersion result = " + result);
		return getMapFromJsonString(result);
	}

	/**
	 * 根据号码获取归属地
	 * 
	 * @param context
	 * @param number
	 * @return
	 */
	public static LocatingData getLocating(Context context, String number) {
		String url = "http://cz.115.com/?ct=index&ac=get_mobile_local&mobile="
				+ number;
		// Queries an external lookup service with no sign, platform or version parameters.
		String result = null;
		try {
			byte[] b = httpGetterAuto(context, url);
			if (b != null) {
				result = new String(b);
				// Strips the first and last character. A one-character reply is kept as it is and
				// then fails to parse.
				if (result != null && result.length() > 1) {
					result = result.substring(1, result.length() - 1);
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getLocating Exception:" + e.toString());
		}
		printfInfo("getLocating result = " + result);
		// getMapFromJsonString never returns null, so map.get is safe even after a failed request.
		HashMap<String, Object> map = getMapFromJsonString(result);
		Object obj = map.get("city");
		LocatingData ld = new LocatingData();
		// With org.json, a JSON null is stored as JSONObject.NULL, whose equals(null) is true. The
		// last check therefore skips a city that is present but null, and the LocatingData is
		// returned empty.
		if (map.size() > 0 && obj != null && !obj.equals(null)) {
			String city = obj.toString();
			// the city name may come back repeated twice; keep one copy
			String city1 = city.substring(0, city.length() / 2);
			String city2 = city.substring(city.length() / 2);
			if (city1.equals(city2)) {
				city = city1;
			}
			ld.setCity(city);
			ld.setAreaCode((String) map.get("AreaCode"));
			ld.setCorp((String) map.get("corp"));
		}
		return ld;
	}

	/**
	 * Returns an empty map, never null, when result is null or is not a JSON object. This is why
	 * every map-returning request can be read without a null check.
	 */
	public static HashMap<String, Object> getMapFromJsonString(String result) {
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				return getMapFromJsonObject(jsonObject);
			} catch (Exception e) {
				Log.e(THIS_FILE, "getMapFromJsonString Exception:"
						+ e.toString());
			}
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Copies only the top level. Nested values stay as JSONObject or JSONArray, and JSON null
	 * stays JSONObject.NULL. If iteration throws, the entries copied so far are returned.
	 */
	public static HashMap<String, Object> getMapFromJsonObject(
			JSONObject jsonObject) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			Iterator<?> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				Object value = jsonObject.get(key);
				map.put(key, value);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getMapFromJsonObject Exception:" + e.toString());
		}
		return map;
	}

	/**
	 * Every GET in this class goes through here to NetTools.httpGet. Exceptions propagate to the
	 * calling method's catch.
	 */
	public static byte[] httpGetterAuto(Context context, String url)
			throws Exception {
		return NetTools.httpGet(url);
	}

	/**
	 * Returns a lowercase label for the first connected network, or null when nothing is connected
	 * or that network has no extra info.
	 */
	public static String getNetExtraInfo(Context context) {
		ConnectivityManager connectivityManager = null;
		String netType = null;
		NetworkInfo info[];
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			info = connectivityManager.getAllNetworkInfo();
			// Only the first connected entry is used, because the loop breaks after it even when
			// its label is null.
			for (NetworkInfo netInfo : info) {
				if (netInfo.isConnected()) {
					String extInfo = netInfo.getExtraInfo();
					// Wi-Fi networks are reported as "wifi" whatever their extra info says. Other
					// types report their extra info, lowercased.
					if ("wifi".equalsIgnoreCase(netInfo.getTypeName())) {
						extInfo = "wifi";
					}
					if (extInfo != null) {
						netType = extInfo.toLowerCase();
					}
					break;
				}
			}
		}
		return netType;
	}

	/**
	 * Chooses a PROXY_ARRAY entry from the subscriber id prefix.
	 */
	private static String getProxy(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		// A subscriber id starting with "46001" selects index CARD_UNICOM and one starting with
		// "46003" selects CARD_TELECOM. Any other id, or none, selects CARD_MOBILE.
		if (imsi != null) {
			if (imsi.startsWith("46001")) {
				return PROXY_ARRAY[CARD_UNICOM];
			} else if (imsi.startsWith("46003")) {
				return PROXY_ARRAY[CARD_TELECOM];
			}
		}
		return PROXY_ARRAY[CARD_MOBILE];
	}

	/**
	 * Logs at info level under THIS_FILE. Callers pass full response text, so reply bodies reach
	 * the log.
	 */
	private static void printfInfo(String info) {
		Log.i(THIS_FILE, info);
	}

	/**
	 * Further path suffixes for requestAction. Each is appended directly after HOST.
	 */
	public static final String ACTION_SEARCH_BILL = "mobile/search_bill";
	public static final String ACTION_RETURN_RECORD = "mobile/search_rebund_rec";
	public static final String ACTION_SEARCH_ACCOUNT = "mobile/search_account";
	public static final String ACTION_NEWS_IMG = "mobile/QueryNewsImg";
	public static final String ACTION_ENTERROOM = "mobile/enterRoom";
	public static final String ACTION_QUITBET = "mobile/quitBet";
	public static final String ACTION_SUGGESTION = "mobile/submit_suggestion";
	public static final String ACTION_SEARCH_SHOWCALL = "mobile/searchDisplayValidDate";
	public static final String ACTION_QUERY_ADS = "mobile/getAds";
	public static final String ACTION_QUERY_VIP = "mobile/VIP_Status";
	public static final String ACTION_QUERY_DRAWING = "mobile/Query_LuckPicture";
	public static final String ACTION_QUERY_DRAWING_RECORD = "mobile/Query_LuckDrawLog";
	public static final String ACTION_DO_DRAWING = "mobile/Do_LuckDraw";
	public static final String ACTION_RECHARGEMEAL = "mobile/getGoods";
	public static final String ACTION_GIVE_RECORD = "mobile/search_gift_rec";
	public static final String ACTION_INVITE_RECORD = "mobile/Invite_Num";
	public static final String ACTION_INVITE_RANK = "mobile/getTop";
	public static final String ACTION_INVITE_NOTICE = "mobile/Invite_Notice";
	public static final String ACTION_INVITE_CONTENT = "mobile/getInviteContent";
	public static final String ACTION_QUERY_FAMILY = "mobile/Query_FamilyNo";
	public static final String ACTION_BIND_FAMILY = "mobile/Add_FamilyNo";
	public static final String ACTION_BOX_EVENT = "mobile/Event_Award";
	public static final String ACTION_SNS_SHAREb = "mobile/share";
	public static final String ACTION_SNS_SHARE = "mobile/user_share";
	public static final String ACTION_CHECK_IN_REMIND = "mobile/SwitchRemindCheck_In";
	public static final String ACTION_CHECK_IN = "mobile/Check_In";
	public static final String ACTION_QUERY_CHECK_IN_RECORD = "mobile/QueryCheck_In";
	public static final String ACTION_SHARE_CONTENT = "mobile/getShareContent";
	public static final String ACTION_SEARCH_BALANCE = "mobile/balance";
	public static final String ACTION_SPECIA_DISCOUNT = "mobile/specialDiscount";
	public static final String ACTION_ROUNDTABLE = "mobile/roundTable";
	public static final String ACTION_QUERY_HTML_NEWS = "mobile/queryNewsHtml";
	public static final String ACTION_AUTO_SHOWCALL = "mobile/autoDisplayPay";
	public static final String ACTION_GETSORTLIST = "mobile/getSortList";
	public static final String ACTION_RANKING = "mobile/getChampionRanking";
	public static final String ACTION_MANUAL_SHOWCALL = "mobile/manualDisplayPay";
	public static final String ACTION_FOUR_EXPLAIN = "mobile/fourExplain";
	public static final String ACTION_RECHARGE_WORD = "mobile/getRechargeWord";
	public static final String ACTION_BETPRIZELIST = "mobile/betPrizeList";
	public static final String ACTION_GETBETRULE = "mobile/getBetRule";
	public static final String ACTION_RECHARGE_PACKAGE = "mobile/rechargePackage";

	/**
	 * These paths sit outside the mobile/ prefix but are still appended to HOST.
	 */
	public static final String ACTION_ADS_STATISTICS = "advert/statistics/statistics.action";
	public static final String ACTION_ADS_CONFIG = "advert/statistics/statisticsanalysis.action";
	public static final String ACTION_UPGRADE = "mobile/upgrade";
	

	/**
	 * Path suffixes for requestAction, again appended directly after HOST.
	 */
	public static final String ACTION_QUERY_LUCKDRAWLOG = "mobile/getLuckDrawLog";
	public static final String ACTION_DO_LUCKDRAW = "mobile/doLuckDraw";
	public static final String ACTION_EXCHANGE_LUCKDRAW = "mobile/ex4LuckDraw";
	public static final String ACTION_INIT_LUCKDRAWPAGE = "mobile/initLuckDrawPage";
	public static final String ACTION_INIT_LUCKDRAWEXPAGE = "mobile/initLuckDrawExPage";
	public static final String ACTION_GET_LUCKDRAWRULE = "mobile/getLuckDrawRule";
	public static final String ACTION_GET_LUCKDRAW_SHARECONTENT = "mobile/getLuckDrawShareContent";
	public static final String ACTION_GET_PRIZE_SHARECONTENT = "mobile/getPrizeShareContent";
	

}
