/*
 * Holds one call-log entry: a single number wrapped in a PhoneData, plus a newest-first list of
 * individual call records. Raw and formatted number lookups are passed on to that PhoneData.
 */
package com.quanovo.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallData implements Serializable {

private static final long serialVersionUID = 1L;

	public String name;
	public String area;
	private PhoneData pd;
	
	public void setPhone(String phone) {
		// Each call builds a fresh PhoneData with type and id zero, so any cached display text
		// from the previous number is dropped.
		pd = new PhoneData(phone, 0, 0);
	}
	
	public String getPhone() {
		return pd==null? null : pd.getPhone();
	}
	
	public String getDisplayPhone() {
		return pd==null? null : pd.getDisplayPhone();
	}
	
	public int _id;

	public int position=-1;
	public boolean isQueryLocation;
	
	public List<Record> recordList = new ArrayList<Record>();
	
	public class Record implements Serializable {
	
	private static final long serialVersionUID = 1L;
		
		public int type;
		public long time;
		public int id;
	}
	
	public void addRecord(int id, int type, long time) {
		Record record = new Record();
		record.id = id;
		record.type = type;
		record.time = time;
		
		// Inserting at index 0 keeps the newest record first. getLastRecord reads that slot and
		// throws on an empty list.
		recordList.add(0, record);
	}
	
	public Record getLastRecord() {
		return recordList.get(0);
	}
	
	public int getRecordCount(){
		return recordList.size();
	}
	public int removeRecord(Record rd) {
		recordList.remove(rd);
		return rd.id;
	}
	public void clearRecord(CallData cd) {
		recordList.clear();
	}
}
