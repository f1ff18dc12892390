/*
 * Closed set of payment-channel codes: each constant wraps a code string that toString returns as
 * is, and the private constructor limits the set to these six instances.
 */
package com.lanvevio.request;

public class PayType {
	public static final PayType CMCC = new PayType("211");//中国移动
	public static final PayType CUCC = new PayType("213");//中国联通
	public static final PayType CT = new PayType("215");  //中国电信
	public static final PayType ALIX = new PayType("31");  //支付宝
	public static final PayType CARD_BOBO = new PayType("98");
	public static final PayType UNION = new PayType("219");  //银联

	private final String value;
	private PayType(String value) {
		super();
		this.value = value;
	}
	public String toString() {
		return value;
	}

}
