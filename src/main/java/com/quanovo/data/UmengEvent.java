/*
 * Carries one analytics event. toMap copies only the non-null type, duration, result and other
 * fields into a fresh map, leaving eventId and the time fields out.
 */
package com.quanovo.data;

import java.util.HashMap;

public class UmengEvent {
	public String eventId;	//事件ID
	public String result;	//结果
	public String type;		//类型(自定义)
	public String duration;	//步骤耗时(ms)
	public String other;			//其他字段

	public long beginTime;	//开始时间(ms)
	public long endTime;	//结束时间(ms)
	
	
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (type != null) {
			map.put("type", type);
		}
		if (duration != null) {
			map.put("duration", duration);
		}
		if (result != null) {
			map.put("result", result);
		}
		if (other != null) {
			map.put("other", other);
		}
		return map;
	}
}
