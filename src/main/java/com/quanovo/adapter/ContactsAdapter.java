/*
 * Backs the contacts list in a browsing mode, a search mode and a recommend mode that shows
 * checkboxes in place of call buttons. setListData stores the list and builds alphaIndexer, which
 * holds the first position of each alpha key. That index drives the section headers and the
 * getAlphaIndexed lookups. setSearchText turns search mode on or off; in search mode, getView uses
 * each contact's match data to highlight the name, pinyin and number. Neither setter calls
 * notifyDataSetChanged, so the caller must trigger the redraw.
 */
package com.quanovo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.widget.ColorTextView;
import com.quanovo.activity.CallingActivity;
import com.quanovo.data.ContactData;
import com.quanovo.data.PhoneData;
import com.quanovo.utils.ContactUtil;
import com.rrtong.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
	private Context mContext;
	private List<ContactData> list;
	/**
	 * A header shows only at the first position of each key, so a list grouped by alpha gets one
	 * header per group.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private boolean searchMode;
	View.OnClickListener listener;
	private boolean isRecommend = false;
	
	private ArrayList<String> contactNames;

	public ContactsAdapter(Context context, View.OnClickListener listener) {
		mContext = context;
		// A non-null listener turns on recommend mode, and it also becomes the click handler of
		// every checkbox.
		isRecommend = (null != listener);
		this.listener = listener;
	}

	/**
	 * contact_names holds the names whose checkboxes start checked in recommend mode.
	 */
	public void setListData(List<ContactData> list , ArrayList<String> contact_names) {
		contactNames = contact_names;
		setListData(list);
	}
	
	public void  setListData(List<ContactData> tlist){
		list=tlist;
		alphaIndexer.clear();
		// For alphas A, A, B this gives A→0 and B→2; containsKey skips every later duplicate.
		for (int i = 0; i < list.size(); i++) {
			ContactData cd = list.get(i);
			String key = cd.alpha;
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		Log.d("ContactsAdapter","setListData alphaIndexer size = "+alphaIndexer.size());
	}

	/**
	 * Returns -1 for a key that has no contacts.
	 */
	public int getAlphaIndexed(String alpha) {
		if (alphaIndexer != null && alphaIndexer.containsKey(alpha)) {
			return alphaIndexer.get(alpha);
		} else {
			return -1;
		}
	}

	public void setSearchText(String search) {
		// Null or empty text ends search mode.
		searchMode = (search != null && search.length() > 0);
	}

	@Override
	public int getCount() {
		return list.size();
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
					R.layout.list_item_contact, null);
			holder = new ViewHolder();
			holder.selectionView = convertView.findViewById(R.id.head_lauout);
			holder.alphaTextView = convertView
					.findViewById(R.id.head_text);
			holder.nameTextView = convertView
					.findViewById(R.id.contact_name);
			holder.phoneTextView = convertView
					.findViewById(R.id.contact_sign);
			holder.pinyinTextView = convertView
					.findViewById(R.id.contact_pinyin);
			holder.areaTextView = convertView
					.findViewById(R.id.contact_area);
			holder.headimg = convertView
					.findViewById(R.id.head_image);
			holder.callItem = convertView.findViewById(R.id.callItem);
			holder.callItem.setOnClickListener(callListener);

			holder.cbRecommend = convertView
					.findViewById(R.id.cbRecommend);
			holder.cbRecommend.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//由于listview调用的是getview重构,所以要每次都更新对应checkbox的tag
		holder.cbRecommend.setTag(position);
		
		ContactData cd = list.get(position);
		PhoneData pd;
		// Search mode shows the phone that matched the search; otherwise the contact's default
		// phone is shown.
		if (searchMode) {
			pd = cd.getSearchPhoneData();
		} else {
			pd = cd.getDefaultPhoneData();
		}
		int alphaIndex = alphaIndexer.get(cd.alpha);
		// The header shows only on the first row of its alpha group and never in search mode. With
		// A→0 and B→2, row 2 shows header B and row 3 shows none.
		holder.selectionView.setVisibility((alphaIndex == position && !searchMode) ? View.VISIBLE
				: View.GONE);
		holder.alphaTextView.setText(cd.alpha);
		holder.callItem.setTag(pd.getPhone());
		if (searchMode) {			
			if (cd.matchPY != null) {
				try {
					holder.pinyinTextView.setShortText(cd.pinyin, cd.matchPY);
					// If the match covers the whole name, the whole name is highlighted. Otherwise
					// the match's offset in PY is used as the same offset in name, which assumes
					// PY has one character per name character. If the match runs past the name,
					// substring throws, and the catch below shows the name without a highlight.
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
				// Without a PY match, an English name highlights matchPinyin within the name
				// itself. Other names highlight matchPinyin in the pinyin line and matchName in
				// the name.
				if (cd.isEnglishName) {
					holder.nameTextView.setText(cd.name, cd.matchPinyin);

				} else {
					holder.pinyinTextView.setText(cd.pinyin, cd.matchPinyin);
					holder.nameTextView.setText(cd.name,
							cd.matchName);
				}
			}
			holder.phoneTextView.setText(pd.getDisplayPhone(),
					pd.getHighlightSearchPhone(cd.matchPhone));
			// The pinyin line is hidden for English names and shown for all others.
			holder.pinyinTextView.setVisibility(cd.isEnglishName ? View.GONE
					: View.VISIBLE);
		} else {
			holder.pinyinTextView.setVisibility(View.GONE);
			holder.nameTextView.setText(cd.name);
			holder.phoneTextView.setText(pd.getDisplayPhone());
		}
		Bitmap headImage = cd.getHeadImage();
		if (headImage == null)
			holder.headimg.setImageResource(R.drawable.contact_photo_list);
		else {
			holder.headimg.setImageBitmap(headImage);
		}
		
		//是否展示
		if (isRecommend) {
			// contactNames must be set through the two-argument setListData before recommend rows
			// are bound.
			holder.callItem.setVisibility(View.GONE);
			holder.cbRecommend.setVisibility(View.VISIBLE);
			holder.cbRecommend.setChecked(contactNames.contains(cd.name));
		} else {
			cd.hasInvite();
			holder.cbRecommend.setVisibility(View.GONE);
			holder.callItem.setVisibility(View.VISIBLE);
		}
		// When cd.alpha is the KEY_START object itself, the row shows the call button and hides
		// the checkbox, overriding recommend mode.
		if (cd.alpha == ContactUtil.KEY_START) {
			holder.callItem.setVisibility(View.VISIBLE);
			holder.cbRecommend.setVisibility(View.GONE);
		}
		// area
		holder.areaTextView.setText(pd.getArea());
		return convertView;
	}

	private class ViewHolder {
		View selectionView;
		TextView alphaTextView;
		ColorTextView nameTextView;
		ColorTextView phoneTextView;
		ColorTextView pinyinTextView;
		TextView areaTextView;
		ImageView headimg;
		View callItem;
		CheckBox cbRecommend;
	}

	private View.OnClickListener callListener= new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The number is the tag set on the call button in getView.
			String phone = (String) view.getTag();
			Intent intent = new Intent();
			intent.setClass(mContext, CallingActivity.class);
			intent.putExtra("phone", phone);
			mContext.startActivity(intent);
		}
	};

}
