/*
 * Fetches one page's ad images from the server at most once per calendar day and caches them for
 * later display. Each image is saved as a private app file named "<page>_ad<n>", and its action
 * string goes into page-specific SharedPreferences. updateADS runs the request on an AsyncTask and
 * sends Handler message 3 when images are ready. The getBitmap and getAction methods read that
 * cache back. The last successful fetch day is held only in memory per instance, so a new instance
 * fetches again.
 */
package com.quanovo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lanvevio.request.HttpRequest;
import com.quanovo.data.UserData;
import com.quanovo.utils.Tools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateADS {

	/**
	 * Used both as a request parameter and as a preference key, so the server can tell which
	 * sequence the client already has.
	 */
	private static final String SHOW_SEQ = "showSeq";
	
	private static final String DATE_FORMAT = "yyyyMMdd";

	private static final String THIS_FILE = "UpdateADS";
	
	/**
	 * Day of the last fetch that returned result 0, as yyyyMMdd. It starts as "0", so the first
	 * check on any day always fetches.
	 */
	private String prevDate = "0";
	
	private Context mContext;
	
	private String mPage;
	
	private Handler handler;

	private String requestAction;

	public UpdateADS(Context cxt, String action, Handler handler, String page) {
		super();
		mContext = cxt;
		this.handler = handler;
		this.mPage = page;
		this.requestAction = action;
	}
	
	public UpdateADS(Context cxt, Handler handler, String page) {
		this(cxt, HttpRequest.ACTION_QUERY_ADS, handler, page);
	}
	
	/**
	 * One preference file per page, so each page keeps its own count, sequence and action keys.
	 */
	private SharedPreferences getADSPreferences() {
		return mContext.getSharedPreferences("cn.tallk.ads."+mPage, Context.MODE_PRIVATE);
	}
	public boolean checkUpdateState( ) {
		boolean rs = false;
		String currDate = Tools.Date2String(new Date(),DATE_FORMAT);
		if(!currDate.equals(prevDate)) {
			rs = true;
		}
		return rs;
	}
	
	private boolean updating;
	public void updateADS() {
		Log.i(THIS_FILE,"updateADS >>>>>>>>>");
		// Stops overlapping fetches. The flag is cleared only in onPostExecute, so a call made
		// while a task runs returns at once.
		if(!updating) {
			updating = true;
		} else {
			return;
		}
		// On the first call with cached ads, message 3 goes out before the network request so
		// stored ads can show immediately. init is set only when a handler exists.
		if(!init && getAdsCount()>0){
			if(handler!=null) {
				init = true;			
				handler.sendEmptyMessage(3);
			}
		}
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				Object  rs = null;
				int count = 0;
				String currDate = Tools.Date2String(new Date(),DATE_FORMAT);
				// The date is checked again on the worker thread because prevDate is written here
				// after a success.
				if(currDate.equals(prevDate)) {
					return rs;
				}
				ContentValues values = new ContentValues();
				values.put(SHOW_SEQ,getADSPreferences().getInt(SHOW_SEQ, 0));
				values.put("page", mPage);
				String userkcid = "10000";
				if(UserData.getInstance().kcid != null)
					userkcid = UserData.getInstance().kcid;
				String pass = "10000";
				if(UserData.getInstance().password != null)
					pass = UserData.getInstance().password;
				
				JSONObject jo = HttpRequest.requestAction(mContext,requestAction, userkcid, pass, values);
				SharedPreferences.Editor e = getADSPreferences().edit();
				try {
					if(jo != null ) {
						if(jo.getInt("result") == 0) {
							int _newSeq = jo.getInt(SHOW_SEQ);
							JSONArray _array = jo.getJSONArray("list");
							if(_array!=null && _array.length()>0) {
								for(int i=0; i<_array.length(); i++) {
									JSONObject _jo = _array.getJSONObject(i);
									String action = _jo.isNull("action") ? null:_jo.getString("action");
									String  page = _jo.isNull("page") ? null: _jo.getString("page");
									String downUrl = _jo.isNull("downUrl")? null:_jo.getString("downUrl");
									// count advances only when an image is stored, so file names
									// and action keys stay contiguous. If item 1 of 3 fails, item
									// 2 is saved as _ad1. The file name uses the item's own page
									// field.
									if(downPic(downUrl,page+"_ad"+count)) {
										e.putString("action"+count, action);
										++count;
									}
								}
								// The new sequence is saved only when every item was stored. For
								// example, 3 of 4 keeps the old sequence, so the next request asks
								// again.
								if(count==_array.length()) {
									e.putInt(SHOW_SEQ, _newSeq); 
								}
								if(count>0) {
									rs = new Object();
								}
							}
							prevDate = currDate;
						}
					}
				} catch (Exception e2) {
					Log.e(THIS_FILE, "parser json exception:"+e2.getMessage());
				}
				// When nothing was stored, the previous adCount and files stay in use.
				if(count!=0) {
					e.putInt("adCount", count);
				}
				e.commit();
				return rs;
			} 
			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread. It signals only when at least one image was stored.
				updating = false;
				if(result!=null) {
					if(handler!=null) {
						handler.sendEmptyMessage(3);
					}
				}
			}
			
			
		};
		task.execute();
	}
	
	/**
	 * Writes the raw bytes only after they decode as a bitmap. It returns false on a null
	 * download, a decode failure or any exception.
	 */
	private boolean downPic(String url ,String filename) {
		boolean rs = false;
		try {
			byte[] buffer  = HttpRequest.httpGetterAuto(mContext,url);
			if(buffer!=null) {
		        Bitmap  _bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);  
		        if(_bitmap == null ) {
		        	Log.w(THIS_FILE, "can't downPic:"+url);
		        }else  {
		        	OutputStream os = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		        	try {
		        		os.write(buffer);
		        	} finally {
		        		os.close();
		        	}
		        	rs = true;
		        }
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "downPic exception:"+e.getMessage());
		}
		return rs;
	}
	
	private Bitmap getLocalBitmap(String url) {
		Bitmap rs =null;
		try {
			File file = mContext.getFileStreamPath(url);
			if(file.exists()) {
				InputStream is = mContext.openFileInput(url);
				if(is!=null) {
					byte[] buffer = new byte[is.available()]; 
					is.read(buffer);
					is.close();				
					rs = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);  
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "getLocalBitmap ("+url+") Exception:" +e.getMessage());
		}
		return rs;
	}
	
	public int getAdsCount() {
		return getADSPreferences().getInt("adCount", 0);
	}
	
	/**
	 * The tag is concatenated, so Integer 0 reads key "action0".
	 */
	public String getAction(Object tag) {
		return getADSPreferences().getString("action"+tag, null);
	}
	
	public Bitmap getBitmap(int tag) {
		return getLocalBitmap(mPage+"_ad"+tag);
	}
	public Bitmap getBitmap(String page,int tag) {
		return getLocalBitmap(page+"_ad"+tag);
	}
	/**
	 * Returns the first decodable image among indexes 0 to adCount-1 for the given page, or null
	 * if none decodes or the count is 0.
	 */
	public Bitmap getBitmap(String page) {
		Bitmap rs = null;
		int _count = getAdsCount();
		for(int i=0; i<_count; i++ ){
			rs = getBitmap(page,i);
			if(rs != null)break;
		}
		return rs;
	}
	
	private boolean init;
	
}
