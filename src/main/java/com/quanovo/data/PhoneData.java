/*
 * Wraps one phone number and classifies it as mobile, landline or neither whenever it is set. That
 * class drives a lazily cached area lookup, a spaced display form, and the mapping of a search hit
 * onto that display form. setPhone clears only the cached display text; a cached area is kept.
 */
package com.quanovo.data;

import android.text.TextUtils;
import android.util.Log;

import com.lanvevio.db.LocatingHelper;
import com.lanvevio.objects.LocatingData;
import com.quanovo.utils.ContactUtil;

import java.io.Serializable;

public class PhoneData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Indexed by type; entries past index 3 are empty strings.
     */
    public static final String[] TYPE_STRING = {"自定义", "家庭", "手机", "工作", "" ,"" ,"" ,"" 
	,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,"" ,""};
    
    public int _id;
    public int type;
    private String phone;
    private String area;
    public int tone=TONE_NONE;
	public static final int TONE_NONE = 0;
	public static final int TONE_MOBILE = 1;
	public static final int TONE_TELEPHONE = 2;

	public long time;
	public boolean isInvite;
	public boolean isQueryLocation;
    
	public int index;
	
	private String displayPhone;	//格式化后的号码
	
	public PhoneData() {
		super();
	}
	
	public PhoneData(String p, int t, int id) {
		setPhone(p);
		type = t;
		_id = id;
	}
	
	/**
	 * Tone is recomputed here, so the type-and-id constructor and later calls keep it in step with
	 * the number.
	 */
	public void setPhone(String p) {
		phone = p;
		tone = getTone(p);
		displayPhone = null;
	}
	
	public String getPhone() {

		return phone;
	}
	/**
	 * 根据本地数据库查询归属地信息
	 */
	public String getArea() {
	// The lookup runs only while area is empty, so a value set through setArea or found earlier is
	// returned as is.
	if (phone != null && TextUtils.isEmpty(area)) {
	    if (tone == TONE_MOBILE) {
		LocatingData ld = LocatingHelper.getInstance().queryFromMobile(phone);
		if (ld != null)
			area = ld.getCity();
	    } else if (tone == TONE_TELEPHONE)
		area = LocatingHelper.getInstance().queryFromAreaMobile(phone);
	}
	return area;
    }

	public void setArea(String area) {
		this.area = area;
	}
	
	public String getDisplayPhone() {
		if(displayPhone == null) {
			// The mobile form splits the number 3-4-4 and needs at least 11 characters. For
			// example, 13812345678 becomes 138 1234 5678.
			if (tone == TONE_MOBILE) {
				displayPhone = String.format("%s %s %s", 
						phone.substring(0, 3),
						phone.substring(3, 7),
						phone.subSequence(7, 11));
			} else if (tone == TONE_TELEPHONE) {
				int idx = 3;
				if (phone.charAt(1) > '2') {
					// 区号第二位大于2时为4位区号
					idx = 4;
				}
				displayPhone = String.format("%s %s",
						phone.substring(0, idx),
						phone.substring(idx));
			} else {
				displayPhone = phone;
			}
		}
		
		return displayPhone;
	}
	
	/**
	 * 返回格式后的高亮搜索关键字
	 */
	public String getHighlightSearchPhone(String highlightText) {
		try {
			if (highlightText != null) {
				int start = phone.indexOf(highlightText);
				int length = highlightText.length();
				
				int end = start + length;
				// Indices shift by the spaces inserted into the display form. For example, mobile
				// 13812345678 searched with 2345 gives start 4 and end 8, which move to 5 and 10
				// and yield "234 5".
				if (tone == TONE_MOBILE) {
					if (end > 7) {
						end += 2;
					} else if (end > 3) {
						end += 1;
					}
					if (start >= 7) {
						start += 2;
					} else if (start >= 3) {
						start += 1;
					}
				} else if (tone == TONE_TELEPHONE) {
					int idx = 3;
					if (phone.charAt(1) > '2') {
						idx = 4;
					}
					if (start >= idx) start += 1;
					if (end >= idx) end += 1;
				}

				String display = getDisplayPhone();
				highlightText = display.substring(start, end);
			}
		} catch (Exception e) {
			Log.e("PhoneData", "getHighlightSearchPhone error:" + e.toString());
		}
		
		return highlightText;
	}
	
	public int getTone() {
		return tone;
	}
    
    /**
     * Mobile is checked first. A landline needs 11 or 12 characters and a prefix accepted by
     * isAreaNumber.
     */
    private int getTone(String number) {
		int tone = TONE_NONE;
		if(!TextUtils.isEmpty(number)) 
		{ 
			if (ContactUtil.isMobileNumber(number)) {
				tone = TONE_MOBILE;
			} else if((number.length() == 11 || number.length() == 12) && 
					LocatingHelper.isAreaNumber(number)) {
				tone = TONE_TELEPHONE;
			}
		}
		return tone;
    }
   
}
