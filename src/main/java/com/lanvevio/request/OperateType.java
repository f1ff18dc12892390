package com.lanvevio.request;

/**
 * The operations of setCallDisplayService. The constructor is private, so these constants are the
 * only instances. toString returns the code sent to the server.
 */
public class OperateType {
	public static final OperateType OPEN = new OperateType("open");
	public static final OperateType CLOSE = new OperateType("close");

	private final String value;
	private OperateType(String value) {
		super();
		this.value = value;
	}
	public String toString() {
		return value;
	}

}
