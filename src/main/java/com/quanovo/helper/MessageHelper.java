/*
 * Stores messages per account in a local SQLite table and runs a queue of pop-up dialogs over
 * them. init must run once before any other call: it opens dm.sqlite under the app's files
 * directory and creates message2 if needed. Every query and update then works on the shared
 * database field and, on failure, logs and returns a default. A state of "0" marks a message
 * unread, and the dialog code sets it to "1" once a button is pressed. addToDialog fills msgList,
 * showDialog shows one entry at a time, and each button press shows the next one or runs the
 * message's action.
 */
package com.quanovo.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quanovo.activity.BaseActivity;
import com.quanovo.activity.DownloadFileActivity;
import com.quanovo.data.MessageData;
import com.quanovo.utils.Tools;
import com.quanovo.view.BaseDialog;
import com.rrtong.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MessageHelper
{
	private static final String THIS_FILE = "MessageHelper";
	private static MessageHelper instance;
	private SQLiteDatabase database;
	private String dbPath;
	private boolean hasInit;
	
	private MessageHelper()
	{
		
	}
	
	public static MessageHelper getInstance()
	{
		if (instance == null)
			instance = new MessageHelper();
		return instance;
	}
	
    /**
     * hasInit is set only after the table exists, so a failed init is retried on the next call;
     * until init succeeds, database is null and the other methods fall into their catch blocks.
     */
    public void init(Context context)
    {
    	if (!hasInit)
    	{
    		try
    		{
		    	String dirPath = context.getFilesDir().getAbsolutePath();
		    	dbPath = dirPath + "/dm.sqlite";
		    	File dbFile = new File(dbPath);
		    	if (!dbFile.exists())
		    	{
		    		dbFile.createNewFile();
		    	}
		    	openDatabase();
		    	
		    	String sql = "CREATE TABLE IF NOT EXISTS message2 (_id integer PRIMARY KEY,category text,title text,content text,time text, "
		    			   +"action text, account text,state text, type text, data text, data1, text, data2 text, data3 text)";
		    	database.execSQL(sql);
		    	hasInit = true;
    		}
    		catch (Exception e)
    		{
    			Log.e(THIS_FILE, "init error:" + e.toString());
    		}
    	}
    }
    
    /**
     * Looks up a row by its exact account, category, title and content; returns the first match's
     * _id, or 0 when nothing matches or the query fails.
     */
    public int queryROWID(String account, String category, String title, String content)
    {
    	int id = 0;
		try
		{
			String sql = "SELECT _id FROM message2 WHERE account = ? AND category = ? AND title = ? AND content = ?";
			Cursor c = database.rawQuery(sql, new String[]{account,category, title,content});
			if(c.moveToFirst())
			{
				id = c.getInt(0);
			}
			c.close();
		}
		catch (Exception e)
		{
			Log.e(THIS_FILE, "queryROWID error:" + e.toString());
		}

    	return id;
    }
    
    public int insert(MessageData message)
    {
    	int row = -1;
    	try
    	{
            // SQLiteDatabase.insert already returns -1 when an insert fails, and the catch keeps
            // the same -1 for an exception, so callers check for -1 either way.
            row = (int) database.insert("message2", null, message.toValues());
			Log.i(THIS_FILE, "insert to row:" + row);
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "insert error:" + e.toString());
    	}
    	return row;
    }
    
    public void deleteById(int ROWID)
    {
    	try
    	{
    		String sql = "DELETE FROM message2 WHERE _id = ?";
	    	database.execSQL(sql, new Object[]{ROWID});
	    	Log.i(THIS_FILE, "delete row:" + ROWID);
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "delete error:" + e.toString());
    	}
    	
    }
    
    public void updateState(int _id, String state)
    {
    	try
    	{
    		ContentValues values = new ContentValues();
	    	values.put("state", state);
	    	database.update("message2", values, "_id=?", new String[]{_id+""});
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "updateState error:" + e.toString());
    	}
    	 
    }
    
    /**
     * Marks every row of this category for the account, not a single message.
     */
    public void updateState(String account, String category, String state)
    {
    	try
    	{
    		ContentValues values = new ContentValues();
	    	values.put("state", state);
	    	database.update("message2", values, "category=? AND account=?", new String[]{category, account});
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "updateState error:" + e.toString());
    	}
    	 
    }
    
    public List<MessageData> queryPopUnreadToday(String account)
    {
    	List<MessageData> list = new ArrayList<MessageData>();
    	try
    	{
    		// Formatting now as yyyyMMdd and parsing it back drops the time of day, giving the
    		// epoch milliseconds of today's start; only pop messages with state 0 and a time above
    		// that value are returned, newest first.
    		Date date = Tools.dateParse(Tools.Date2String(new Date(), "yyyyMMdd"), "yyyyMMdd");
    		String sql = "SELECT * FROM message2 WHERE account = ? AND type = ? AND state = ? AND time > ? ORDER BY time DESC";
		   	Cursor c = database.rawQuery(sql, new String[]{account, "pop", "0", date.getTime()+""});
		    while (c.moveToNext())
	  		{
		    	MessageData data = query(c);
		    	list.add(data);
	  		}
		    c.close();
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "queryWithLimit error:" + e.toString());
    	}
    	
    	return list;
    }
    
    public List<MessageData> queryWithLimit(String account, String category, int limit)
    {
    	List<MessageData> list = new ArrayList<MessageData>();
    	try
    	{
    		// limit is an int appended into the SQL text, since LIMIT is not passed as a bound
    		// argument; account and category stay bound.
    		String sql = "SELECT * FROM message2 WHERE account = ? AND category = ? ORDER BY time DESC LIMIT " + limit;
		   	Cursor c = database.rawQuery(sql, new String[]{account, category});
		    while (c.moveToNext())
	  		{
		    	MessageData data = query(c);
		    	list.add(data);
	  		}
		    c.close();
    	}
    	catch (Exception e)
    	{
    		Log.e(THIS_FILE, "queryWithLimit error:" + e.toString());
    	}
    	
    	return list;
    }
    
    public int queryCount(String account, String category)
    {
    	int count = 0;
    	try
    	{
	    	String sql = "SELECT  count(*) FROM message2 WHERE account = ? AND category = ?";
			Cursor c = database.rawQuery(sql, new String[]{account, category});
			if(c.moveToFirst())
			{
	  	  		count = c.getInt(0);
	  		}
			c.close();
    	}
    	catch(Exception e)
    	{
    		Log.i(THIS_FILE, "queryCount Exception:" + e.getMessage());
    	}
		return count;
    }
    
    /**
     * Counts rows with state 0 for the account across all categories.
     */
    public int queryUnreadCount(String account)
    {
    	int count = 0;
    	try
    	{
	    	String sql = "SELECT  count(*) FROM message2 WHERE account = ? AND state = ?";
			Cursor c = database.rawQuery(sql, new String[]{account, "0"});
			if(c.moveToFirst())
			{
	  	  		count = c.getInt(0);
	  		}
			c.close();
    	}
    	catch(Exception e)
    	{
    		Log.i(THIS_FILE, "queryUnreadCount Exception:" + e.getMessage());
    	}
		return count;
    }
    
    public int queryUnreadCount(String account, String category)
    {
    	int count = 0;
    	try
    	{
	    	String sql = "SELECT  count(*) FROM message2 WHERE account = ? AND category = ? AND state = ?";
			Cursor c = database.rawQuery(sql, new String[]{account, category, "0"});
			if(c.moveToFirst())
			{
	  	  		count = c.getInt(0);
	  		}
			c.close();
    	}
    	catch(Exception e)
    	{
    		Log.i(THIS_FILE, "queryUnreadCount Exception:" + e.getMessage());
    	}
		return count;
    }
    
    public List<MessageData> queryGroup(String account)
    {
    	List<MessageData> list = new ArrayList<MessageData>();
    	try
    	{
    		// Returns one row per category for the account, ordered by time descending.
    		String sql = "SELECT * FROM message2 WHERE account = ?  GROUP BY category ORDER BY time DESC ";
		   	Cursor c = database.rawQuery(sql, new String[]{account});
		    while (c.moveToNext())
	  		{
		    	MessageData data = query(c);
		    	list.add(data);
	  		}
		    c.close();
    	}
    	catch(Exception e)
    	{
    		Log.e(THIS_FILE, "queryGroup error:" + e.toString());
    	}
    	
    	return list;
    }
    
    /**
     * Reads by column index, so the order must match the CREATE TABLE in init: _id, category,
     * title, content, time, action, account, state, type, data; columns after data are not read.
     */
    private MessageData query(Cursor c)throws Exception
    {
    	MessageData data = new MessageData();
    	data.setROWID(c.getInt(0));
	    data.setCategory(c.getString(1));
	    data.setTitle(c.getString(2));
	    data.setContent(c.getString(3));
	    data.setTime(c.getLong(4));
	    data.setAction(c.getString(5));
	    data.setAccount(c.getString(6));
	    data.setState(c.getString(7));
	    data.setType(c.getString(8));
	    data.setData(c.getString(9));
	    return data;
    }
    
    public int openDatabase()
	{
    	database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		return 0;
	}
	
	public void closeDatabase()
	{
		database.close();
	}
	
	private Vector<MessageData> msgList = new Vector<MessageData>();
	/**
	 * Clearing first drops anything still queued; the given messages go to the front, and today's
	 * unread pop messages from the database follow in their newest-first order.
	 */
	public void addToDialog(String account, MessageData... datas)
	{
		msgList.clear();
		
		if (datas != null)
		{
			for (MessageData md : datas)
			{
				msgList.add(md);
			}
		}
		
		List<MessageData> list = queryPopUnreadToday(account);
		for (MessageData md : list)
		{
			// skip the message currently on screen
			if (showMD != null)
			{
				if (showMD.getROWID() == md.getROWID())
					continue;
			}
			msgList.add(md);
		}
	}
	
	public boolean canShowDialog()
	{
		return msgList.size() > 0;
	}
	
	private boolean isShowing;
	private MessageData showMD; 
	/**
	 * isShowing keeps a second dialog from opening while one is up; entries are taken from the
	 * front of msgList, and showMD remembers the one on screen so addToDialog does not queue it
	 * again.
	 */
	public void showDialog(final Context context)
	{
		if (!canShowDialog())
			return;
		if (isShowing)
			return;
		
		isShowing = true;
		final MessageData md = msgList.remove(0);
		showMD = md;
		
		BaseDialog dialog = new BaseDialog(context);
		dialog.setTitle(md.getTitle());
		dialog.setCancelable(md.isCancel());
		dialog.setMessage(md.getContent());
		
		// The cancel button and back-key cancelling come only with messages whose isCancel is
		// true; the other button appears only when the message has an action.
		if (md.isCancel())
			dialog.setCancelButton(R.string.comm_know);
		
		if (!TextUtils.isEmpty(md.getAction()))
			dialog.setOtherButtons(new String[]{md.getActionName() != null ?md.getActionName():"去看看"});
		
		dialog.setListener(new BaseDialog.ActionListener(){
			@Override
			public void onClick(final BaseDialog dialog, int buttonIndex)
			{
				// Any button ends the current dialog and stores state 1 for its row, so
				// queryPopUnreadToday and the unread counts skip it afterwards.
				isShowing = false;
				showMD = null;
				updateState(md.getROWID(), "1");
				
				// Index 0 moves on to the next queued message, and any other index runs the
				// action. UpdateActivity treats the message data as the download URL and opens
				// DownloadFileActivity with the result code from startDownload. Any other action
				// name goes to BaseActivity.slideActivity.
				if(buttonIndex == 0)
				{
					showDialog(context);
				}
				else
				{
					if("UpdateActivity".equals(md.getAction())){
						int result = DownloadManager.getInstance().startDownload(md.getData());
						Intent intent = new Intent();
						intent.setClass(context, DownloadFileActivity.class);
						intent.putExtra("result", result);
						context.startActivity(intent);
					}else{
						BaseActivity.slideActivity(context, md.getAction());
					}
				}
				
				// Runs after the branch above, so once the queue is empty the notice-center
				// broadcast goes out whichever button was pressed.
				if (msgList.size() == 0)
				{
					Intent intent = new Intent("cn.tallk.notice.center");
				    context.sendBroadcast(intent);
				}
			}
		});
		
		dialog.show();
	}
	
	private boolean canAction(String action)
	{
		boolean can = false;
		try
		{
			Class.forName("com.wyt.activity." + action);
			can = true;
		}
		catch (Exception e)
		{
			
		}
		return can;
	}
}
