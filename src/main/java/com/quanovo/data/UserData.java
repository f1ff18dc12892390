/*
 * Lazily created process-wide holder for the account's balance, validity and call-time values.
 * clear wipes the login-related values, and exit does the same and also resets the splash flag.
 */
package com.quanovo.data;

import android.text.TextUtils;

import org.json.JSONArray;

public class UserData {

	private static UserData INSTANCE;

	public String phone;
	public String balance;
	public String basicbalance;
	public String giftsum;
	public String rebundsum;
	public String giftbalance;
	public String familyValidDate;
	public String validDate;
	public String callTime;
	public String displayTime;
	public String refreshDate;
	public int totalCallTime;
	public String kcid;
	public String password;
	public JSONArray packagelist;
	
	public boolean isSplash;
	public boolean isLogin;
	public boolean hasNewNotice;
	
	public static final String OLD_USER = "0";
	public static final String NEW_USER = "1";
	public boolean findMethod = false;
	
	public String vipValidTime = "0";

	private UserData() {
		callTime = "";
		displayTime = "0天";
		totalCallTime = -1;
		refreshDate = "还未成功更新过";
	}

	public static UserData getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UserData();
		}
		return INSTANCE;
	}

	/**
	 * Fields not listed here, such as phone and displayTime, keep their values. vipValidTime
	 * becomes empty rather than its initial "0".
	 */
	public void clear() {
		isLogin = false;
		kcid = null;
		vipValidTime = "";
		validDate = null;
		password = null;
		balance = null;
		callTime = null;
		totalCallTime = -1;
		packagelist = null;
	}

	public void exit() {
		clear();
		isSplash = false;
	}
	
	/**
	 * True when displayTime is empty or still equals the value set in the constructor.
	 */
	public boolean isNoneDisplay() {
		return TextUtils.isEmpty(displayTime) || "0天".equals(displayTime);
	}
	
	
}
