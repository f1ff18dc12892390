/*
 * Shows search results, always using each contact's search phone and match data to highlight the
 * name, pinyin and number. Rows are inflated once and then reused through a ViewHolder kept in the
 * row tag. The call button's tag carries the number that the click listener passes to
 * CallingActivity. setListData only swaps the list, so the caller must trigger the redraw.
 */
package com.quanovo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.widget.ColorTextView;
import com.quanovo.activity.CallingActivity;
import com.quanovo.data.ContactData;
import com.quanovo.data.PhoneData;
import com.rrtong.R;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
	private Context mContext;
	private List<ContactData> list;

	public FilterAdapter(Context context) {
		mContext = context;
	}

	public void setListData(List<ContactData> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public ContactData getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_filter, null);
			holder = new ViewHolder();
			holder.headImageView = convertView
					.findViewById(R.id.head_image);
			holder.nameTextView = convertView
					.findViewById(R.id.contact_name);
			holder.phoneTextView = convertView
					.findViewById(R.id.contact_sign);
			holder.pinyinTextView = convertView
					.findViewById(R.id.contact_pinyin);
			holder.areaTextView = convertView
					.findViewById(R.id.contact_area);
			holder.callItem = convertView.findViewById(R.id.callItem);
			holder.callItem.setOnClickListener(callListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactData cd = list.get(position);
		// The phone shown is the one that matched the search.
		PhoneData pd = cd.getSearchPhoneData();
		
		// The tag is reset on every bind, so a recycled row dials its current contact.
		holder.callItem.setTag(pd.getPhone());
		// If the match covers the whole name, the whole name is highlighted. Otherwise the match's
		// offset in PY is reused as the offset in name. When the match runs past the name,
		// substring throws, and the catch shows the name without a highlight.
		if (cd.matchPY != null) {
			try {
				// The pinyin line highlights matchPY within pinyin.
				holder.pinyinTextView.setShortText(cd.pinyin, cd.matchPY);

				if (cd.matchPY.length() == cd.name.length())
					holder.nameTextView.setShortText(cd.name, cd.name);
				else {
					
					int index = cd.PY.indexOf(cd.matchPY);
					holder.nameTextView.setShortText(cd.name, cd.name
							.substring(index, index + cd.matchPY.length()));

				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.nameTextView.setText(cd.name);
			}
		} else {
			// English names highlight matchPinyin within the name. Others highlight matchName in
			// the name and matchPinyin in the pinyin line.
			if(cd.isEnglishName)
			{
				holder.nameTextView.setText(cd.name,cd.matchPinyin);
				
			}else{
				holder.nameTextView.setText(cd.name,
						cd.matchName);
				holder.pinyinTextView
						.setText(cd.pinyin,
								cd.matchPinyin);
			}
		}
		// Visibility is set on every bind, so a reused row does not keep the state of its previous
		// contact.
		holder.pinyinTextView.setVisibility(cd.isEnglishName?View.GONE:View.VISIBLE);
		holder.phoneTextView.setText(pd.getDisplayPhone(),
				pd.getHighlightSearchPhone(cd.matchPhone));
		holder.areaTextView.setText(pd.getArea());

		Bitmap headImage = cd.getHeadImage();
		// The default photo is set explicitly, so a reused row does not keep another contact's
		// picture.
		if (headImage != null) {
			holder.headImageView.setImageBitmap(headImage);
		} else {
			holder.headImageView.setImageResource(R.drawable.contact_photo_list);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView headImageView;
		ColorTextView nameTextView;
		ColorTextView phoneTextView;
		ColorTextView pinyinTextView;
		TextView areaTextView;
		View callItem ;
	}

	View.OnClickListener callListener =  new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The number is the tag set on the call button in getView.
			String phone = (String) view.getTag();
			Intent intent = new Intent();
			intent.putExtra("phone", phone);
			intent.setClass(mContext, CallingActivity.class);
			mContext.startActivity(intent);
		}
	};
}
