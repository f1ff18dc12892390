package com.lanvevio.objects;

/**
 * Where a number is from: city, area code and carrier, cached under the number's 7-digit prefix.
 */
public class LocatingData {
	private String city;
	private String areaCode;
	private String corp;
	private String mobile;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getCorp() {
		return corp;
	}

	public void setCorp(String corp) {
		this.corp = corp;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
