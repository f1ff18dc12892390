/*
 * Holds one message as plain fields and converts it to ContentValues for storage. toValues writes
 * category, title, content, time, action, account, state, type and data. ROWID, actionName and
 * cancel are not written, so they exist only on the object.
 */
package com.quanovo.data;

import android.content.ContentValues;

/**
 * One row of MessageHelper's message2 table. A message can be dismissed (cancel) unless told
 * otherwise.
 */
public class MessageData {
	/**
	 * Id of the stored row; it is set from outside and is never put into toValues.
	 */
	private int ROWID;
	private String category;
	private String title;
	private String content;
	private long time;
	private String action;
	private String account;
	private String state;
	private String type;
	private String data;
	private String actionName;
	/**
	 * Starts true, so a new message can be dismissed until setCancel(false) is called.
	 */
	private boolean cancel = true;

	/**
	 * Builds a fresh ContentValues on each call, so changing this object later does not alter
	 * values already returned.
	 */
	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("content", content);
		values.put("time", time);
		values.put("action", action);
		values.put("account", account);
		values.put("state", state);
		values.put("type", type);
		values.put("data", data);
		return values;
	}

	public int getROWID() {
		return ROWID;
	}

	public void setROWID(int ROWID) {
		this.ROWID = ROWID;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
