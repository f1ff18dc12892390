/*
 * Models one address-book contact with its phone numbers, name variants and head image, and runs
 * search matching against them. The match methods reset and then fill the match fields and
 * searchPhoneData. getSearchPhoneData later reads that phone, or falls back to the first phone
 * cached by getDefaultPhoneData.
 */
package com.quanovo.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String alpha;
	public String name;
	public String pinyin;
	public String PY;
	
	public List<PhoneData> phones = new ArrayList<PhoneData>();
	public int contact_id;
	public byte[] headimg;
	public int version;
	
	public boolean isEnglishName;
	
	public String matchPhone;
	public String matchPinyin;
	public String matchName;
	public String matchPY;
	
	private PhoneData defaultPhoneData;
	private PhoneData searchPhoneData;
	
	/**
	 * A phone whose _id is below the current last one goes to the front, otherwise to the end, so
	 * the list is not fully sorted. For example, ids 3, 7, 5 end up as [5, 3, 7].
	 */
	public void add(PhoneData p) {
		int size = phones.size();
		if(size != 0 && p._id < phones.get(size -1)._id) {
			phones.add(0, p);
		} else {
			phones.add(p);
		}
	}

	/**
	 * Returns an empty string, not null, when no phone equals the given number exactly.
	 */
	public String getAreaByPhone(String phone) {
		for (PhoneData p : phones) {
			if(p.getPhone().equals(phone)){
				return p.getArea();
			}
		}
		return "";
	}
	
	/**
	 * True only when every phone is flagged as invited; an empty phone list also yields true.
	 */
	public boolean hasInvite()
	{
		for (PhoneData p : phones) {
			if(p.isInvite == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The first phone is cached on the first call with a non-empty list, so later reordering of
	 * phones does not change the default.
	 */
	public PhoneData getDefaultPhoneData() {
		if (!phones.isEmpty()) {
			if (defaultPhoneData == null) {
				defaultPhoneData = phones.get(0);
			}
			return defaultPhoneData;
		}
		return null;
	}
	
	public PhoneData getSearchPhoneData() {
		return searchPhoneData != null ? searchPhoneData : getDefaultPhoneData();
	}
	
	public Bitmap getHeadImage() {
		if (headimg != null && headimg.length > 0) {
			return BitmapFactory.decodeByteArray(headimg, 0,headimg.length);
		}
		return null;
	}
	
	/**
	 * Name and initials are matched with p, full pinyin with ps, and numbers with p, and only the
	 * first matching phone is kept. name, pinyin and PY must be non-null or the matcher calls
	 * throw.
	 */
	public boolean isMatch(Pattern p, Pattern ps) {
		boolean match = false;
		
		searchPhoneData = null;	//重置
		
		Matcher nameMatcher = p.matcher(name);
		Matcher pinyinMatcher = ps.matcher(pinyin);
		Matcher pyMatcher = p.matcher(PY);
		
		matchPhone = null;
		matchPinyin = null;
		matchPY = null;
		matchName = null;
		
		if (nameMatcher.find()) {
			matchName = nameMatcher.group();
			match = true;
		}
		if (pyMatcher.find()) {
			matchPY = pyMatcher.group();
			match = true;
		}
		if (pinyinMatcher.find()) {
			matchPinyin = pinyinMatcher.group();
			match = true;
		}
		
		for (PhoneData s : phones) {
			Matcher phoneMatcher = p.matcher(s.getPhone());
			if (phoneMatcher.find()) {
				matchPhone = phoneMatcher.group();
				searchPhoneData = s;
				match = true;
				break;
			}
		}

		return match;
	}
	
	/**
	 * Unlike isMatch, pinyin is upper-cased before matching and is tried only when the initials
	 * miss. matchPinyin is taken as the leading characters of pinyin in their original case, as
	 * many as the match found.
	 */
	public boolean matchContact(Pattern p, Pattern ps) {
		boolean match = false;
		
		searchPhoneData = null;	//重置
		
		Matcher nameMatcher = p.matcher(name);
		Matcher pinyinMatcher = ps.matcher(pinyin.toUpperCase());
		Matcher pyMatcher = p.matcher(PY);
		
		matchPhone = null;
		matchPinyin = null;
		matchPY = null;
		matchName = null;
		
		if (nameMatcher.find()) {
			matchName = nameMatcher.group();
			match = true;
		}
		if (pyMatcher.find()) {
			matchPY = pyMatcher.group();
			match = true;
		}
		else if (pinyinMatcher.find()) {
			String s = pinyinMatcher.group();
			matchPinyin = pinyin.substring(0, s.length());
			match = true;
		}
		
		for (PhoneData s : phones) {
			Matcher phoneMatcher = p.matcher(s.getPhone());
			if (phoneMatcher.find()) {
				matchPhone = phoneMatcher.group();
				searchPhoneData = s;
				match = true;
				break;
			}
		}
		
		return match;
	}
	
}
