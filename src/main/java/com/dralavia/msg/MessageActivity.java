/*
 * Shows a paged list of reminder messages stored in the local SQLite table ln_cs_msg, lets the
 * user copy or delete one row or clear them all, and pulls new messages from the server into that
 * table. Worker threads call obtainMsgInfo, which reads one page into tempList and advances start,
 * then post the row count to msgHandler. The handler switches between the list and the no-data
 * view and calls updateView to append tempList to msgList. The first load also starts synMsg2DB,
 * which inserts the server rows on success and then calls onRefresh to reload from offset zero.
 */
package com.dralavia.msg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.PullDownListView;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息提醒
 */
public class MessageActivity extends BaseActivity implements PullDownListView.OnRefreshListioner{
	
	private Context context = null;
	private ListView msgListView = null;
	private SimpleAdapter msgAdapter = null;
	/**
	 * Index into msgList of the row last long-pressed, read later by the copy and delete buttons
	 * of that row's dialog.
	 */
	private int listIndex;
	/**
	 * Row offset of the next page: obtainMsgInfo adds one per row read, a delete subtracts one,
	 * and onRefresh resets it to 0. After two full pages it is 20, so the next query ends in
	 * "limit 20,10".
	 */
	private int start = 0;
	/**
	 * Page size; a page shorter than this turns load-more off in updateView.
	 */
	private int limit = 10;
	public static BadgeView img_msg;
	private Dialog dialog = null;
	private LinearLayout nodataLL =  null;

	private PullDownListView mPullDownView;
	/**
	 * Codes for msgHandler; the ROWNUM, REFRESH and MORE messages carry the page's row count as
	 * obj.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	private static final int MSG_DELETE = 3;
	private static final int EXCEPTION = 4;
	private CustomHandler<MessageActivity> msgHandler = null;
	
	private ArrayList<HashMap<String, Object>> msgList;
	/**
	 * Page built by obtainMsgInfo on a worker thread and handed to updateView, which appends it
	 * and then drops it.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list);
		pageName = "MessageActivity";
		context = this;
		initHandler();
		nodataLL = (LinearLayout)findViewById(R.id.ll_no_data);
		img_msg = new BadgeView(this, findViewById(R.id.info_rightTop));
		img_msg.setBackgroundResource(R.drawable.widget_count_bg);
		img_msg.setIncludeFontPadding(false);
		img_msg.setGravity(Gravity.CENTER);
		img_msg.setTextSize(8);
		img_msg.setTextColor(Color.WHITE);
		
		// The first page is read off the calling thread because it hits the database; its
		// MSG_ROWNUM reply also starts the server sync.
		new Thread(new Runnable() {public void run() {
			int rownum = obtainMsgInfo();
			msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
		}}).start();
		
		//获取列表组件并设置为添加可刷新的
		mPullDownView = (PullDownListView) findViewById(R.id.msg_list);
		mPullDownView.setRefreshListioner(this);
		this.msgListView = mPullDownView.mListView;
		
		msgList = new ArrayList<HashMap<String,Object>>();
		String[] name = new String[]{"content","time"};
		int[] ids = new int[]{R.id.txt_Title,R.id.txt_Fee1};
		msgAdapter = new SimpleAdapter(this, msgList, R.layout.msg_list_item, name, ids);
		msgListView.setAdapter(msgAdapter);
		
		//设置列表的长按监听事件
		msgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@SuppressLint("InflateParams")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The list view's positions run one ahead of msgList indices, so one is subtracted
				// before indexing msgList.
				listIndex = position-1;
				
				//把指定的XML资源文件转化成具体的view对象
				LayoutInflater inflater = (LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View listview = inflater.inflate(R.layout.msg_manage, null);
				
				//获取对话框的三个操作按钮组件
				TextView msgCopy = (TextView)listview.findViewById(R.id.txt_msg_copy);
				msgCopy.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies the content of the row chosen at long-press time, not of any row
						// tapped since.
						clip.setText((String) msgList.get(listIndex).get("content"));
						dialog.dismiss();
					}
				});
				TextView msgDel = (TextView)listview.findViewById(R.id.txt_msg_del);
				msgDel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						HashMap<String, Object> msgMap = msgList.get(listIndex);
						DatabaseHelper dbHelper= null;
						SQLiteDatabase db = null;
						try {
							dbHelper= new DatabaseHelper(MessageActivity.this, "evcg_db");
							db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							// Deletes by the row's id with a bound parameter; the id is the string
							// read from the table.
							db.execSQL("delete from ln_cs_msg where id = ?", new Object[]{msgMap.get("id")});
							db.setTransactionSuccessful();
							db.endTransaction();
							
							//从列表移除并刷新显示
							msgList.remove(listIndex);
							// Keeps the offset in step with the rows left on disk: with 10 shown
							// and start at 10, deleting one shifts the 11th row to index 9, so
							// start becomes 9 and the next page begins there instead of skipping
							// it.
							start--;
							msgHandler.sendEmptyMessage(MSG_DELETE);
						}
					    catch (Exception e) {
					    	// The list removal and the start change come after the SQL, so on
					    	// failure the row stays shown and the offset is unchanged.
					    	Toast.makeText(context, "删除提醒信息出现异常，请重试", Toast.LENGTH_SHORT).show();
						} 
					    finally {
						    if(db != null)db.close();
					    	if(dbHelper != null)dbHelper.close();
						}
						dialog.dismiss();
					}
				});
				TextView msg_cancel = (TextView)listview.findViewById(R.id.txt_msg_cancel);
				msg_cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				//更新AlertDialog对话框的正文
				AlertDialog.Builder nav_builder = new AlertDialog.Builder(MessageActivity.this);
				nav_builder.setInverseBackgroundForced(true);
				nav_builder.setView(listview);
				dialog = nav_builder.show();
				return true;
			}
		});
	}

	private void initHandler() {
		msgHandler = new CustomHandler<MessageActivity>(this){

			@Override
			public void handleMessage(Message msg) {
				// The handler reaches the activity through a reference and ignores messages once
				// it is gone.
				MessageActivity theActivity = getReference().get();
				if (theActivity == null) {
					return;
				}
				switch (msg.what) {
				case MSG_ROWNUM:
					if(dialog != null)
	    			dialog.dismiss();
					// obj is the boxed row count, so it is turned to a string and parsed back to
					// an int.
					if(msg.obj == null || StringUtils.isEmpty(msg.obj.toString()))return;
					int rownum = Integer.parseInt(msg.obj.toString());
					if (rownum <= 0) {
						nodataLL.setVisibility(View.VISIBLE);
						mPullDownView.setVisibility(View.GONE);
					}else {
						nodataLL.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
					}
					//更新显示列表数据
					updateView(msg.obj.toString());
					// The server fetch is started only after the first local page has been
					// handled.
					synMsg2DB();
					break;
					
				case MSG_REFRESH:
					if(dialog != null)
		    			dialog.dismiss();
					if(msg.obj == null || StringUtils.isEmpty(msg.obj.toString()))return;
					int rownumForFresh = Integer.parseInt(msg.obj.toString());
					if(rownumForFresh <= 0){
						nodataLL.setVisibility(View.VISIBLE);
						mPullDownView.setVisibility(View.GONE);
					}else {
						nodataLL.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
					}
					//清除提醒
					img_msg.setText("");
					img_msg.hide();
					// Refresh replaces rather than extends the list, so old rows are cleared
					// before the page read from offset 0 is appended.
					msgList.clear();
					mPullDownView.onRefreshComplete();
					updateView(msg.obj.toString());
					break;
					
				case MSG_MORE:
					if(dialog != null)
		    			dialog.dismiss();
					if(msg.obj == null || StringUtils.isEmpty(msg.obj.toString()))return;
					// Load-more never switches to the no-data view; an empty page just appends
					// nothing.
					mPullDownView.onLoadMoreComplete();
					//更新显示列表数据
					updateView(msg.obj.toString());
					break;
					
				case MSG_DELETE:
					// The row was already removed from msgList in the delete click; only the
					// adapter needs telling.
					if(msgList != null){
						msgAdapter.notifyDataSetChanged();
					}
					break;
					
				case EXCEPTION:
					if(msg.obj == null || StringUtils.isEmpty(msg.obj.toString()))return;
					Toast.makeText(MessageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
		};
	}

	private void updateView(String obj) {
		//判断是否有更多数据，以此确定刷新控件的可用性
		int rownum = Integer.parseInt(obj);
		// A full page keeps load-more on: with limit 10, a page of 10 rows gives setMore(true) and
		// a page of 7 gives setMore(false). A full page that happens to be the last one needs one
		// more empty load to turn it off.
		if(rownum >= limit){
			mPullDownView.setMore(true);
		}else{
			mPullDownView.setMore(false);
		}
		//更新显示
		if(tempList != null){
			msgList.addAll(tempList);
			msgAdapter.notifyDataSetChanged();
		}
		tempList = null;
	}
	
	//读取数据库中的消息并显示列表
	public int obtainMsgInfo() {
		// Counts rows in this page only; the return value drives the no-data view and load-more.
		int i = 0;
		tempList = new ArrayList<HashMap<String, Object>>();
		DatabaseHelper dbHelper= null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			dbHelper= new DatabaseHelper(this,
			"evcg_db");
			db = dbHelper.getReadableDatabase();
			// The limit clause is appended to the order-by text, giving SQLite "limit
			// offset,count": with start 10 this reads rows 11 to 20, newest first.
			cursor = db.query("ln_cs_msg",
			new String[] { "id", "content", "time" },
			null, null, null, null,
			"time desc"+" limit "+start+","+limit);
			
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getString(cursor
						.getColumnIndex("id")));
				map.put("content", cursor.getString(cursor
						.getColumnIndex("content")));
				map.put("time", cursor.getString(cursor
						.getColumnIndex("time")));
				tempList.add(map);
				i++;
				// start grows with every row, so after the loop it points at the first row of the
				// next page.
				start++;
			}
		}
		catch (Exception e) {
			// On failure a toast text is posted and the count of rows read before the error is
			// still returned.
			msgHandler.obtainMessage(EXCEPTION, "获取消息失败，请重试!").sendToTarget();
		} 
		finally {
			if(cursor != null){
				cursor.close();
			}

			if(db != null){
				db.close();
			}
			if(dbHelper != null)dbHelper.close();
		}
		return i;
	}

	//从服务器加载提醒内容并存入数据库
	private void synMsg2DB(){
		NetParams params = new NetParams();
		HttpUtils http = new HttpUtils();  
		// Uses the shared cookie store so the request goes with the stored session cookies.
		http.configCookieStore(HttpCookieStore.cookieStore); 
		
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/msg/list",
				params,
			    new RequestCallBack<String>() {
			        @Override
			        public void onStart() {
			        
			        }
			        
			        @Override
			        public void onLoading(long total, long current, boolean isUploading) {
			        
			        }
			        
			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			            String msg = responseInfo.result;
			            JSONArray data = null;
			            DatabaseHelper dbHelper= null;
						SQLiteDatabase db = null;
						
					    try {
						    JSONObject jsonObject = new JSONObject(msg);
						    String success = jsonObject.getString("success");
						    
						    // success is compared as text; any value other than "true" shows the
						    // server's message instead.
						    if(!("true".equals(success))){
						    	msgHandler.obtainMessage(EXCEPTION, jsonObject.getString("message")).sendToTarget();
							    return;
						    }
						    data = jsonObject.getJSONArray("data");
						    //数据库中插入消息数据
						    dbHelper= new DatabaseHelper(MessageActivity.this, "evcg_db"); 
						    db = dbHelper.getWritableDatabase();
						    // Inserts every returned row in a single transaction, storing the
						    // server's createtime in the time column.
						    db.beginTransaction();
						    
						    for(int i = 0;i < data.length();i++){
					    	    String m_id = StringUtils.getString(data.getJSONObject(i), "id");
					    	    String m_content = StringUtils.getString(data.getJSONObject(i), "content");
					    	    String m_createtime = StringUtils.getString(data.getJSONObject(i), "createtime");
					    	    db.execSQL("insert into ln_cs_msg(id,content,time) values(?,?,?)", new Object[]{m_id, m_content, m_createtime});
					        }
						    db.setTransactionSuccessful();
						    db.endTransaction();
						    // Runs only after the commit, so the reload from offset 0 includes the
						    // rows just inserted.
						    onRefresh();
					    }catch (Exception e) {
					    	msgHandler.obtainMessage(EXCEPTION, "解析返回结果出现异常").sendToTarget();
						    e.printStackTrace();
					    }
					    finally {
						    if(db != null)db.close();
					        if(dbHelper != null)dbHelper.close();
					    }
			        }
			        
			        @Override
			        public void onFailure(HttpException error, String msg) {
			        	// Network failures show the library's error text as a toast.
			        	msgHandler.obtainMessage(EXCEPTION, msg).sendToTarget();
			        }
		});
	}

	@Override
	public void onRefresh() {
		//从第一条开始重新读取
		new Thread(new Runnable() {public void run() {
			// The offset is reset inside the worker, just before the read that uses it.
			start = 0;
			int rownum = obtainMsgInfo();
			msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
		}}).start();
	}

	@Override
	public void onLoadMore() {
		//获取下一页数据
		new Thread(new Runnable() {public void run() {
			// Reads the page at the current start, which the previous reads left pointing past the
			// last row shown.
			int rownum = obtainMsgInfo();
			msgHandler.obtainMessage(MSG_MORE, rownum).sendToTarget();
		}}).start();
	}
	
	//提供返回菜单按钮事件
	public void backBtn(View v){
		//移除Activity
		MainApplication.getInstance().removeActivity(this);
		// The activity is removed from the application's activity list before it is finished.
		MessageActivity.this.finish();
	}
	
	//清空所有消息
	public void clearAll(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
		builder.setMessage("确定要清空所有信息？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				DatabaseHelper dbHelper= null;
				SQLiteDatabase db = null;
				try {
					dbHelper= new DatabaseHelper(MessageActivity.this, "evcg_db");
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					// Deletes every row in one transaction, then empties the shown list and turns
					// load-more off.
					db.execSQL("delete from ln_cs_msg");
					db.setTransactionSuccessful();
					db.endTransaction();
					mPullDownView.setMore(false);
					msgList.clear();
					msgAdapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					msgHandler.obtainMessage(EXCEPTION, "清空消息失败，请重试！").sendToTarget();
					e.printStackTrace();
				} 
				finally {
					if(db != null)db.close();
					if(dbHelper != null)dbHelper.close();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
