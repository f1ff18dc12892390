/*
 * Describes a purchasable item through public mutable fields: a period type, a money amount, a
 * purchase count, an info string and several display strings. The predefined instances pair a type
 * with an amount and a count, and each records its own constant name in info. The empty
 * constructor leaves every field unset for callers to fill in. Implements Serializable, so
 * instances can go through Java serialization as a whole.
 */
package com.lanvevio.request;

import java.io.Serializable;

public class PayGoods implements Serializable {

	public static final int TYPE_MONTH = 1;
	public static final int TYPE_YEAR = 2;
	public static final int MONEY_30 = 30;
	public static final int MONEY_50 = 50;
	public static final int MONEY_100 = 100;
	public static final int MONEY_200 = 200;
	public static final int MONEY_300 = 300;
	public static final int MONEY_500 = 500;
	/**
	 * FC_ items are yearly with a buynum of 1; here TYPE_MONTH only supplies the number 1 as the
	 * count.
	 */
	public static final PayGoods FC_30=new PayGoods(TYPE_YEAR, MONEY_30, TYPE_MONTH, "FC_30");
	public static final PayGoods FC_50=new PayGoods(TYPE_YEAR, MONEY_50, TYPE_MONTH, "FC_50");
	public static final PayGoods FC_100=new PayGoods(TYPE_YEAR, MONEY_100, TYPE_MONTH, "FC_100");
	/**
	 * DC_ items are yearly with a buynum of 0.
	 */
	public static final PayGoods DC_30=new PayGoods(TYPE_YEAR, MONEY_30, 0, "DC_30");
	public static final PayGoods DC_50=new PayGoods(TYPE_YEAR, MONEY_50, 0, "DC_50");
	public static final PayGoods DC_100=new PayGoods(TYPE_YEAR, MONEY_100, 0, "DC_100");
	public static final PayGoods DC_200=new PayGoods(TYPE_YEAR, MONEY_200, 0, "DC_200");
	public static final PayGoods DC_300=new PayGoods(TYPE_YEAR, MONEY_300, 0, "DC_300");
	public static final PayGoods DC_500=new PayGoods(TYPE_YEAR, MONEY_500, 0, "DC_500");

	/**
	 * DMC_ items are monthly with a buynum of 1.
	 */
	public static final PayGoods DMC_30=new PayGoods(TYPE_MONTH, MONEY_30, TYPE_MONTH, "DMC_30");
	public static final PayGoods DMC_50=new PayGoods(TYPE_MONTH, MONEY_50, TYPE_MONTH, "DMC_50");
	public static final PayGoods DMC_100=new PayGoods(TYPE_MONTH, MONEY_100, TYPE_MONTH, "DMC_100");
	/**
	 * MC_ items are monthly; buynum is 3 for 30, 2 for 50 and 1 for 100.
	 */
	public static final PayGoods MC_30=new PayGoods(TYPE_MONTH, MONEY_30, 3, "MC_30");
	public static final PayGoods MC_50=new PayGoods(TYPE_MONTH, MONEY_50, 2, "MC_50");
	public static final PayGoods MC_100=new PayGoods(TYPE_MONTH, MONEY_100, TYPE_MONTH, "MC_100");
	public String goodsId;
	public int type;
	public int money;
	public String title;
	public String detail;//describe of goods
	public int buynum;//number of buy
	public String gift;//the gift of buying the product
	public String validData;//the  ValidData of buying the product
	public String tag;
	public String info;
	public PayGoods() {
	}
	/**
	 * Sets only type, money, buynum and info, so goodsId, title, detail, gift, validData and tag
	 * stay null.
	 */
	public PayGoods(int type, int money, int buynum,String info) {
		this.type=type;
		this.money=money;
		this.buynum=buynum;
		this.info=info;
	}

}
