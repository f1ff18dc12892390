/*
 * Loads the phone's numbered contacts into a shared list and a map keyed by phone number, then
 * adds invite flags and number-location data fetched over HTTP. initContacts reads the contacts
 * provider sorted by sort key, merges neighbouring rows with the same name, derives pinyin index
 * fields through setPinYin, and swaps the result into list under a lock on that list.
 * updateContact runs initContacts, checkInvites and queryLocating, in that order, on a new thread
 * and broadcasts intents so screens can refresh. The static helpers normalise numbers and test
 * them against the mobile-number or search patterns.
 */
package com.quanovo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanvevio.db.LocatingHelper;
import com.lanvevio.objects.LocatingData;
import com.lanvevio.request.HttpRequest;
import com.quanovo.activity.MainActivity;
import com.quanovo.data.ContactData;
import com.quanovo.data.PhoneData;
import com.rrtong.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactUtil {
	
	public static final String THIS_FILE = "ContactUtil";
	/**
	 * Index letter given to the two fixed entries, which are always placed at the head of the
	 * list.
	 */
	public static final String KEY_START = "★";
	/**
	 * Index letter for contacts whose sort key does not start with a Latin letter; these are
	 * placed after all other contacts.
	 */
	public static final String KEY_POUND = "#";
	
	private static ContactUtil instance;
	public static boolean isLoadFinish = false;
	/**
	 * Replaced in place by initContacts and copied by queryLocating, both while holding its own
	 * lock.
	 */
	public List<ContactData> list = new ArrayList<ContactData>();
	/**
	 * Built fresh on each initContacts call and maps each filtered number to its contact; it stays
	 * null until the first load, so getContactData returns null until then.
	 */
	private HashMap<String, ContactData> map; 
	
	private ContactUtil() {
		
	}
	
	public static ContactUtil getInstance() {
		if(instance == null) {
			instance = new ContactUtil();
		}
		return instance;
	}
	
	public void initContacts(Context context) {
		Cursor cursor = null;
		try {
			isLoadFinish = false;
			long startTime = System.currentTimeMillis();
			//第一步获取号码联系人contacts id
			Uri phoneUri = Uri.parse("content://com.android.contacts/data/phones");
			//name,phone,type,sort_key,contact_id,photo_id
			String[] projection = { "display_name", "data1", "data2", "sort_key", "contact_id", "photo_id" };
			// Sorting by sort_key puts rows with the same name next to each other, which the merge
			// against the previous entry further down depends on.
			cursor = context.getContentResolver().query(phoneUri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
			List<ContactData> poundList = new ArrayList<ContactData>();
			map = new HashMap<String, ContactData>();
			List<ContactData> tmpList = new ArrayList<ContactData>();
			
			// The two fixed entries are added first, so tmpList is never empty and
			// tmpList.get(size-1) below always finds an element.
			ContactData big = new ContactData();
			big.name = "星河客服";
			big.phones.add(new PhoneData("075500000001",0,0));
			big.headimg = getByteFromResource(context,R.drawable.contact_kf);
			big.pinyin = "XingHeKeFu";
			big.PY = "XHKF";
			big.alpha = KEY_START;
			tmpList.add(big);
			map.put("075500000001", big);
			big = new ContactData();
			big.name = "金桥低息贷款";
			big.phones.add(new PhoneData("075500000002",0,0));
			big.headimg = getByteFromResource(context,R.drawable.contact_dk);
			big.pinyin = "JinQiaoDiXiDaiKuan";
			big.PY = "JQDXDK";
			big.alpha = KEY_START;
			tmpList.add(big);
			map.put("075500000002", big);
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String phone = cursor.getString(1);
				int type = cursor.getInt(2);
				String sortKey = cursor.getString(3);
				int cid = cursor.getInt(4);
				String photo_id = cursor.getString(5);
				if(phone != null) {
					phone = filterNumber(phone);
					// A number already mapped to a contact with the same name is skipped, so the
					// same number listed twice under one person is added only once.
					if(map.containsKey(phone)){
						//如果是重复的电话，并且是同一个人，不添加号码。
						ContactData cd2 = map.get(phone);
						if(name != null && name.equals(cd2.name)) {
							continue;
						}
					}
					//判断是否同一个人。
					ContactData cd;
					// Only the last entry of tmpList is compared, so rows merge only when they
					// arrive one after another with the same name.
					ContactData prev = tmpList.get(tmpList.size()-1);
					if(name != null && name.equals(prev.name)) {
						cd = prev;
						cd.add(new PhoneData(phone, type, cid));
					}
					else {
						cd = new ContactData();
						cd.contact_id = cid;
						cd.name = name;
						if(photo_id != null && photo_id.length()!=0){
							cd.headimg = getPhoto(context, photo_id);
						}
						cd.add(new PhoneData(phone, type, cid));
						// setPinYin returns true when the sort key starts with something other
						// than a Latin letter; such contacts go to poundList.
						boolean isPound = setPinYin(cd,sortKey);
						if(isPound) {
							int size = poundList.size();
							// Same merge rule as above, but applied against the last entry of
							// poundList.
							if(size > 0 && name != null && name.equals(poundList.get(size-1).name)){
								cd = poundList.get(size-1);
								cd.add(new PhoneData(phone, type, cid));
							}
							else{
								poundList.add(cd);
							}
						}
						else {
							tmpList.add(cd);
						}
					}
					// If different contacts share a number, the last one read owns the number in
					// the map.
					map.put(phone, cd);
				}
			}
			// The whole list is replaced in one step under the lock: fixed entries and letter
			// contacts first, then the '#' group.
			synchronized (list) {
				list.clear();
				list.addAll(tmpList);
				list.addAll(poundList);
			}
				
			Log.i(THIS_FILE, "loading total time = " + (System.currentTimeMillis() - startTime) + "===contactListSize==" + list.size());

		} catch (Exception e) {
			Log.e(THIS_FILE, "initContacts exception:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the first non-empty data15 blob among data rows with this photo_id, or null if there
	 * is none or the query fails.
	 */
	private byte[] getPhoto(Context context, String photo_id) {
		byte[] buf = null;
		
		try {
			String[] projection = new String[] { "data15" };
			
			String selection = "photo_id = " + photo_id;
	
			Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
			while (cur.moveToNext()) {
				buf = cur.getBlob(0);
				if (buf != null && buf.length > 0) {
					break;
				}
			}
			cur.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "getPhoto ("+photo_id+") exception:" + e.toString());
		}
		return buf;
	}
	/*
	 * function:
	 * 加载默认联系人图标
	 * */
	private byte[] getByteFromResource(Context context,int id){
		byte[] bb = null;
		try {
			// Returns null if decoding or compressing throws, so the fixed entries can end up with
			// no image.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bmp.compress(Bitmap.CompressFormat.PNG, 80, baos);
	         //提取数据
	        bb = baos.toByteArray();
		} catch (Exception e) {
			Log.e(THIS_FILE, "getByteFromResource ("+id+") exception:" + e.toString());
		}
		
		return bb;
	}
	/**
	 * 去除联系人电话中的86、+86、+、-、%、空格和tel:
	 * */
	public static String filterNumber(String number) {
		String tmp = null;
		if(number != null){
			tmp = number;
			// Example: "+86 138-0013-8000" does not start with "86"; removing "+86", dashes and
			// spaces leaves "13800138000". "8613800138000" loses its first two characters and
			// becomes the same result.
			if(tmp.startsWith("86")){
				tmp = tmp.substring(2);
			}
			tmp = tmp.replace("+86", "");
			tmp = tmp.replace("+", "");
			tmp = tmp.replaceAll("-", "");
			tmp = tmp.replaceAll("%", "");
			tmp = tmp.replaceAll(" ", "");
			tmp = tmp.replace("tel:", "");
		}
		return tmp;
	}
	
	
	
	/**
	 * Fills pinyin, PY and alpha from the sort key. It returns true only for keys whose first
	 * character is not a Latin letter, and false otherwise or if an exception is caught.
	 */
	private boolean setPinYin(ContactData cd,String str) {
		boolean isPound = false;
		try {
			// Each CJK ideograph in this range becomes "::", which serves as the separator for the
			// split further down.
			String tmp = str.replaceAll("[\u4e00-\u9FA5]", "::");
			if (tmp != null && tmp.length() > 0) {
				char ch = str.charAt(0);
				if ((ch>='a'&&ch<='z') || (ch>='A'&&ch<='Z')){
					// If the lengths are equal, no ideograph was replaced. Example: "tom" gives
					// pinyin "tom" and PY and alpha "T", and is marked as an English name.
					if (tmp.length() == str.length()) {
						String letter = str.substring(0, 1);
						cd.pinyin = str;
						cd.PY = letter.toUpperCase();
						cd.alpha = letter.toUpperCase();
						cd.isEnglishName = true;
						return false;
					}
					StringBuilder pySb = new StringBuilder();
					StringBuilder shortSb = new StringBuilder();
					// Example: "Zhang张San三" becomes "Zhang::San::", which splits into "Zhang" and
					// "San" because trailing empty parts are dropped. This gives pinyin
					// "ZhangSan", PY "ZS" and alpha "Z".
					String[] pyArray = tmp.split("::");
					for (String s : pyArray) {
						s = s.replaceAll(" ", "");
						String word = capitalizedString(s);
						String first = word.substring(0, 1);
						pySb.append(word);
						shortSb.append(first);
					}
					String pinyin = pySb.toString();
					String py = shortSb.toString();
					cd.pinyin = pinyin;
					cd.PY = py;
					cd.isEnglishName = false;
					if (py.length() > 0) {
						cd.alpha =  py.substring(0, 1).toUpperCase();
					} else {
						cd.alpha = KEY_POUND;
					}
					return false;
				}
				else{
					// Example: the key "123" gives pinyin "123", PY "1" and alpha "#".
					cd.pinyin = str;
					cd.PY = ch+"";
					cd.alpha = KEY_POUND;
					isPound = true;
				}
			}
			
		} catch (Exception e) {
			Log.e(THIS_FILE, "setPinYin ("+str+") e ="  + e.toString());
		}
		return isPound;
	}
	/**
	 * Upper-cases the first character and lower-cases the rest; strings of length 0 or 1 are
	 * returned unchanged.
	 */
	private String capitalizedString(String str) {
		if (str.length() > 1) {
			StringBuilder sb = new StringBuilder();
			String first = str.substring(0, 1);
			String last = str.substring(1, str.length());
			first = first.toUpperCase();
			last = last.toLowerCase();
			sb.append(first).append(last);
			str = sb.toString();
		}
		return str;
	}
	/**
	 * Lookup uses the filtered form of the number, because that is how initContacts stores the
	 * keys.
	 */
	public ContactData getContactData(String p){
		ContactData cd = null;
		if(map != null)
			cd = map.get(p);
		return cd;
	}
	/**
	 * True when any of the contact's numbers contains matchText as a substring.
	 */
	public static boolean isMatchContact(ContactData cd,String matchText){
		for(PhoneData p : cd.phones){
			if(p.getPhone().indexOf(matchText) != -1)
				return true;
		}
		return false;
	}
	public static boolean isMobileNumber(String number){
		boolean result = false;
		if(number != null){
			int len = number.length();
			if(len >= 11){
				String tmp = number;
				if(len > 11)
					tmp = number.substring(len-11);
				// Only the last 11 characters are tested. Example: "8613800138000" is cut to
				// "13800138000", which matches.
				result = tmp.matches("^1[3458]\\d{9}$");
			}
		}
		return result;
	}
	
	/**
	 * queryIndex counts failed rounds across calls and only goes back to 0 after a round with no
	 * failures; queryMax caps that count.
	 */
	private int noneConnectCount;
	private int queryMax = 10;
	private int queryIndex = 0;
	
	private boolean isQueryLocating;
	/**
	 * isQueryLocating stops a second call from starting while a pass is running. Each pass goes
	 * through a copy of list and counts numbers that could not be looked up because the network
	 * was down.
	 */
	public void queryLocating(final Context context){
		Log.i(THIS_FILE, "queryLocating>>>>>>>>>>>>>>>>>>>>");
		noneConnectCount = 0;
		if(isQueryLocating){
			Log.i(THIS_FILE, "queryLocating>>>>>>>>>>>>>>>>>>>>"+isQueryLocating);
			return;
		}
		isQueryLocating = true;
		try {
			
			int count = 0;
			List<ContactData> contacts;
			synchronized (list) {
				// a copy, as initContacts may refill the list meanwhile
				contacts = new ArrayList<ContactData>(list);
			}
			for(ContactData contact : contacts){
				++count;
				for(PhoneData item : contact.phones){
					if(!queryLocating(item)){
						noneConnectCount++;
					}
				}
				// Every 20 contacts, a broadcast lets listeners show partial location results.
				if(count%20 == 0){
					//每20条 更新联系人列表
			    	Intent i = new Intent("cn.tallk.locating.contact.update");
			    	context.sendBroadcast(i);
				}
			}
			// The flag is cleared before the retry so that the recursive call below is not turned
			// away.
			isQueryLocating = false;
			//更新联系人列表
	    	Intent i = new Intent("cn.tallk.locating.contact.update");
	    	context.sendBroadcast(i);
			
			// Starting from queryIndex 0, failed rounds retry every 10 seconds; the tenth failure
			// raises queryIndex to 10 and no further retry is made.
			if(noneConnectCount > 0){
				++queryIndex;
				if(queryIndex < queryMax){
					Log.w(THIS_FILE, "noneConnectCount = "+noneConnectCount+" and retry >>>>>>>>>>>");
					Thread.sleep(10000);//每隔10秒执行
					queryLocating(context);
					
				}
			}else{
				queryIndex = 0;
			}
		} catch (Exception e) {
			isQueryLocating = false;
			Log.e(THIS_FILE, "queryLocating exception = " + e.toString());
		}
	}
	/**
	 * Returns false only when a mobile number with no area needs a lookup and the network is down.
	 * A lookup that returns no city leaves the number unmarked, so a later pass will try it again.
	 */
	public boolean queryLocating(PhoneData pd){
		boolean result = true;
		if(!pd.isQueryLocation){
			// Numbers that already have an area, or are not mobile, are simply marked as done.
			if(pd.getArea() == null && pd.getTone() == PhoneData.TONE_MOBILE){
				if(Tools.isNetworkAvailable()){
					String phone = pd.getPhone();
					LocatingData ld = HttpRequest.getLocating(null, phone);
					if(ld.getCity() != null) {
						pd.isQueryLocation = true;
						// The location record is stored under the first seven digits of the
						// number.
						ld.setMobile(phone.substring(0, 7));
						LocatingHelper.getInstance().insert(ld);
						pd.setArea(ld.getCity());
					}
				}else{
					result = false;
				}
			}else{
				pd.isQueryLocation = true;
			}
		}
		return result;
	}
	
	private long prevQueryTime;
	/**
	 * Calls less than 2 seconds apart are ignored. The order matters: checkInvites and
	 * queryLocating read the map and list that initContacts has just rebuilt.
	 */
	public void updateContact(final Context context) {
		long now = System.currentTimeMillis();
		//两秒内只能有一次。
		if((now - prevQueryTime) >= 2000){
			// Calls less than 2000 ms after the last accepted one are dropped.
			prevQueryTime = now;
			Log.w(THIS_FILE, "update contact .......");
			new Thread() {
				@Override
				public void run() {
					ContactUtil.getInstance().initContacts(context);
			    	Intent i = new Intent("cn.tallk.contact.update");
			    	context.sendBroadcast(i);
			    	
					//检查邀请列表，对联系人邀请标志进行修改。
					ContactUtil.getInstance().checkInvites(context);
			    	//查询号码归属地。
					ContactUtil.getInstance().queryLocating(context);
				}
			}.start();
		}
	}
	/*
	 * function:
	 * 检查邀请列表，对联系人邀请标志进行修改。
	 * */
	public void checkInvites(Context context) {
		// Needs both a stored username and a password; if either is missing, nothing is requested.
		SharedPreferences preferences = context.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
		String userid = preferences.getString("username", null);
		String password = preferences.getString("password", null);
		if(userid != null && password != null){
			JSONObject json = HttpRequest.requestAction(context, HttpRequest.ACTION_INVITE_RECORD, userid, password);
			try {
				int result = json.getInt("result");
				// Invite flags are set only when the server reports result 0. Each listed phone
				// marks only the matching numbers of the contact found through the map.
				if(result == 0){
					JSONArray array = json.getJSONArray("invite"); 
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String phone = object.getString("phone");
						//按电话号码查取联系人。
						ContactData cd = ContactUtil.getInstance().getContactData(phone);
						if(cd != null)
							for(PhoneData pd : cd.phones){
								if(phone.equals(pd.getPhone())){
									Log.w(THIS_FILE, phone+" has invite....");
									pd.isInvite = true;
								}
							}
					}
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "checkInvites exception:"+e.toString());
			}
		}
	}
	
	
}
