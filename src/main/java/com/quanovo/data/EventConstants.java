/*
 * Shared string constants naming event types, event ids and result values. As interface fields
 * they are implicitly public, static and final, so implementing or referencing the interface
 * exposes them directly.
 */
package com.quanovo.data;

public interface EventConstants {
	
	//type event
	public String TYPE_BIND = "bind";
	public String TYPE_RESET = "reset";
	public String TYPE_FIND = "find";
	public String TYPE_RULE = "rule";
	public String TYPE_EXIT = "exit";
	public String TYPE_AUTO = "auto";
	public String TYPE_QUERY = "query";
	public String TYPE_NORMAL = "normal";
	public String TYPE_SMS = "sms";
	public String TYPE_DEVICE = "device";
	public String TYPE_RECORD = "record";
	public String TYPE_WAP = "wap";
	public String TYPE_EXCHANGE = "exchange";
	
	
	/**
	 * Event names follow. EVENT_LOGOUT is declared further down, among the results.
	 */
	public String EVENT_CALL = "call";
	public String EVENT_UPDATE = "update";
	public String EVENT_LOGIN = "login";
	public String EVENT_PASSWORD = "password";
	public String EVENT_CHECKIN = "checkin";
	public String EVENT_REGIST = "regist";
	public String EVENT_REBIND = "rebind";
	public String EVENT_CHARGE = "charge";
	public String EVENT_DRAWING = "drawing";
	public String EVENT_INVITE = "invite";
	
	/**
	 * Result values. Two of them are numeric strings rather than words, so compare them as
	 * strings, not as numbers.
	 */
	public String RESULT_SUCCESS = "success";
	public String RESULT_NULL = "404";
	public String RESULT_JSON_EXCEPTION = "886";
	public String RESULT_TIMEOUT = "timeout";
	public String RESULT_CANCEL = "cancel";
	public String EVENT_LOGOUT = "logout";
	
	
}
