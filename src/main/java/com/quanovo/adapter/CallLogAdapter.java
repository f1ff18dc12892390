/*
 * Fills a ListView with call-log entries, one row per CallData. setListData swaps the list and
 * triggers a redraw. getView inflates a row or reuses one, caching its child views in a ViewHolder
 * kept as the row tag. It then fills the name, record count, number, area, direction icon and
 * relative time. A contact lookup through ContactUtil can replace both the head image and the
 * name. Tapping a row's call button opens CallingActivity with the number stored in that button's
 * tag.
 */
package com.quanovo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.activity.CallingActivity;
import com.quanovo.data.CallData;
import com.quanovo.data.ContactData;
import com.quanovo.utils.ContactUtil;
import com.quanovo.utils.Tools;
import com.rrtong.R;

import java.util.List;

public class CallLogAdapter extends BaseAdapter {
	private Context mContext;
	private List<CallData> listData;

	public CallLogAdapter(Context context) {
		mContext = context;
	}

	public void setListData(List<CallData> list) {
		this.listData = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setListData is
		// called.
		return listData == null ? 0 : listData.size();
	}

	@Override
	public CallData getItem(int location) {
		return listData.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and the findViewById calls happen once per new row; a reused row gets its
		// holder back from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_call_log, null);
			holder = new ViewHolder();
			holder.item = convertView
					.findViewById(R.id.list_item_call_log);
			holder.nameTextView = convertView
					.findViewById(R.id.call_log_name);
			holder.countTextView = convertView
					.findViewById(R.id.call_log_count);
			holder.phoneTextView = convertView
					.findViewById(R.id.call_log_phone);
			holder.phoneArea = convertView
					.findViewById(R.id.call_log_area);
			holder.timeTextView = convertView
					.findViewById(R.id.call_log_time);
			
			holder.typeImageView = convertView
					.findViewById(R.id.call_log_type);
			holder.headImageView = convertView
					.findViewById(R.id.head_image);
			
			holder.callItem = convertView
					.findViewById(R.id.callItem);
			// One shared listener serves every row and reads the number from the clicked view's
			// tag, which is set on each bind below.
			holder.callItem.setOnClickListener(callListener);
				
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CallData cd = listData.get(position);

		String name = cd.name;
		String phone = cd.getDisplayPhone();
		String area = "";
		if(cd.area!=null){
			area = cd.area; 
		}
		
		String count ="";		
		// A single record shows a blank space; more records show the count, e.g. 4 records show
		// (4).
		if(cd.getRecordCount()<=1){
			count = " ";
		}else{
			count = String.format("(%d)", cd.getRecordCount());
		}
		// The tag is reset on every bind, so a recycled row dials its current entry and not the
		// one it showed before.
		holder.callItem.setTag(cd.getPhone());
		holder.nameTextView.setText(name);
		holder.countTextView.setText(count);		
		holder.phoneTextView.setText(phone);
		holder.phoneArea.setText(area);		
		// The icon and the time come from the last record only. Any type other than incoming or
		// outgoing falls through to the missed icon.
		int callType = cd.getLastRecord().type;
		long calltime = cd.getLastRecord().time;
		switch (callType) {
		case CallLog.Calls.INCOMING_TYPE:
			holder.typeImageView.setImageResource(R.drawable.icon_in);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			holder.typeImageView.setImageResource(R.drawable.icon_out);
			break;
		case CallLog.Calls.MISSED_TYPE:
			holder.typeImageView.setImageResource(R.drawable.icon_mis);
			break;
		default:
			holder.typeImageView.setImageResource(R.drawable.icon_mis);
			break;
		}
		holder.timeTextView.setText(Tools.prettyDateFormat(calltime,false));
		// The name from the call data is set first. It is overwritten below when the number
		// matches a contact with a non-empty name.
		holder.nameTextView.setText(cd.name);		
		//set contact header image
		ContactData contact = ContactUtil.getInstance().getContactData(cd.getPhone());
		Bitmap headImage = null;
		if(contact!=null){
			headImage = contact.getHeadImage();
		}
		// The default photo is set explicitly, so a reused row does not keep an earlier contact's
		// image.
		if(headImage!=null){
			holder.headImageView.setImageBitmap(headImage);
		}else{
			holder.headImageView.setImageResource(R.drawable.contact_photo_list);
		}
		if(contact!=null && !TextUtils.isEmpty(contact.name)){
			holder.nameTextView.setText(contact.name);		
		}
		return convertView;
	}

	private class ViewHolder {
		LinearLayout item;
		TextView nameTextView;
		TextView countTextView;
		TextView phoneTextView;
		TextView phoneArea;
		TextView timeTextView;
		ImageView typeImageView;
		ImageView headImageView;
		View callItem;
	}
	
	View.OnClickListener callListener = new View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			// The number is the tag set on this button in getView.
			String  phone=(String)view.getTag();
			Intent intent = new Intent();
			intent.setClass(mContext, CallingActivity.class);
			intent.putExtra("phone", phone);
			mContext.startActivity(intent);
		}
	};

}
