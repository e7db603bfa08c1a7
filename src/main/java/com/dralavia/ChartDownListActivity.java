/*
 * Lists the records returned for AppHelper.UserId in a pull-down list. A worker thread posts the
 * user id, parses the JSON reply into row maps and stores them in tempItems. On the UI thread,
 * msgHandler then merges those rows into the adapter's list and shows either the list or the
 * no-data panel, depending on the returned row count. The initial load, refresh and load-more all
 * run the same fetch and differ only in the message code they send. Tapping a row opens
 * ChartDownDetailActivity with that row's product id.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.PullDownListView;
import com.dralavia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDownListActivity  extends BaseActivity implements PullDownListView.OnRefreshListioner {
	/**
	 * Message codes for msgHandler: MSG_ROWNUM answers the first load, MSG_REFRESH answers both
	 * refresh and load-more, and both carry the row count as obj.
	 */
	private static final int MSG_REFRESH = 1;
	private static final int MSG_ERROR = 3;
	private static final int MSG_ROWNUM = 0;
	private CustomProgressDialog dialog=null;
	private PullDownListView mPullDownView;
	private ListView eqptListView=null;
	private ArrayList<HashMap<String, Object>> eqptItems;
	/**
	 * Rows built by obtainDevice on a worker thread, waiting for updateView to merge them into
	 * eqptItems; set back to null after each merge.
	 */
	private ArrayList<HashMap<String, Object>> tempItems;
	private SimpleAdapter eqptAdapter=null;
	private LinearLayout nodataLL=null;
	@SuppressLint("HandlerLeak")
	Handler msgHandler = new Handler(){
		public void handleMessage(Message msg) {
			String msgss="";
			switch (msg.what){
			case MSG_ROWNUM:
				if (dialog!=null){
					dialog.dismiss();
				}
				// obj is the Integer row count boxed by obtainMessage, so its text is a number
				// that updateView parses back.
				if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
					msgss=msg.obj.toString();
					updateView(msgss);
				}
				break;
			case MSG_REFRESH:
				if (dialog!=null){
					dialog.dismiss();
				}
				if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
					msgss=msg.obj.toString();
					// Clearing here, before updateView appends the new batch, makes a refresh
					// replace the rows instead of adding to them.
					eqptItems.clear();
					mPullDownView.onRefreshComplete();
					updateView(msgss);
				}
				break;
			case MSG_ERROR:
				if (dialog!=null){
					dialog.dismiss();
				}
				if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
					msgss=msg.obj.toString();
					Toast.makeText(ChartDownListActivity.this, msgss, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};
	
	/**
	 * Parses the count, appends any pending tempItems to the adapter's list and notifies the
	 * adapter, then shows the list only for a positive count. For example, "0" hides mPullDownView
	 * and shows nodataLL.
	 */
	private void updateView(String result) {
		int rownum=Integer.parseInt(result);
		mPullDownView.setMore(false);
		if(tempItems!=null){
			eqptItems.addAll(tempItems);
			eqptAdapter.notifyDataSetChanged();
		}
		// Reset so that a later message cannot append the same batch a second time.
		tempItems=null; 
		if(rownum<=0){
			nodataLL.setVisibility(View.VISIBLE);
			mPullDownView.setVisibility(View.GONE);
		}else{
			nodataLL.setVisibility(View.GONE);
			mPullDownView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chartdown_list);
		
		nodataLL=(LinearLayout)findViewById(R.id.ll_no_data);
		mPullDownView = (PullDownListView)super.findViewById(R.id.lv_chartdown);
		mPullDownView.setRefreshListioner(this);
        mPullDownView.setMore(false);
        eqptListView=mPullDownView.mListView;        
        eqptItems = new ArrayList<HashMap<String,Object>>();
        // Keys of each row map, bound in this order to the four views of lvw_deposit_item.
        String[] from={"product_id","temps","startDate","status"};
        eqptAdapter=new SimpleAdapter(ChartDownListActivity.this,eqptItems,R.layout.lvw_deposit_item, from,new int[] {R.id.deposit_payno,R.id.deposit_rcvamt,R.id.deposit_time,R.id.deposit_status});
        eqptListView.setAdapter(eqptAdapter);

        eqptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// the list has a header row, so positions are shifted by one
				Map<String,Object> map =eqptItems.get(i-1);
				String equipId=(String)map.get("product_id");
				Intent mIntent = new Intent(ChartDownListActivity.this,ChartDownDetailActivity.class);
				mIntent.putExtra("equipId", equipId); 					      
				startActivity(mIntent);
			}
        	
        });
        
        dialog = CustomProgressDialog.createDialog(ChartDownListActivity.this);
		dialog.setMessage("请稍后……");
		dialog.show();
		// postData runs on a worker thread, and its result comes back to the UI thread through
		// msgHandler.
		new Thread(new Runnable(){
			public void run() {
				Looper.prepare();
				int rownum=obtainDevice();
				// Empties the list before the first batch is posted; updateView then appends
				// tempItems to it.
				eqptItems.clear();
				msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
				// quitSafely is requested before loop, so loop returns once the pending messages
				// are handled and the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}			
		}).start();
	}
	
	 /**
	  * Posts mobile=AppHelper.UserId to findChartDownByUserId and returns how many rows were
	  * parsed. It returns 0 for an empty list, a nonzero code, a failed request or a parse error,
	  * and the last three also send an MSG_ERROR text.
	  */
	 public int obtainDevice(){
    	 int rownum=0;
		 ArrayList<HashMap<String,Object>> items= new ArrayList<HashMap<String,Object>>();// 取完再交给 tempItems，界面线程不会拿到取了一半的列表
		 String urlStr =  AppHelper.HTTPRUL + "api/app/findChartDownByUserId";
		 List<NameValuePair> params=new ArrayList<NameValuePair>();  
	     params.add(new BasicNameValuePair("mobile", AppHelper.UserId)); 
	     WebHelperResponse respone=WebHepler.postData(urlStr, params);
	     if(respone.IsOk){         	 
       	 	String msg=respone.ResponseText;
       		JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// A code of "0" means success; any other code forwards the reply's msg field to be
				// shown as a toast.
				if("0".equals(success)){					
		          	JSONArray ja = jsonObject.getJSONArray("resList");
		          	if (ja != null && ja.length() > 0) {
	        			for(int i = 0;i < ja.length();i++) {
				    		HashMap<String, Object> map1=new HashMap<String, Object>();  
				    		map1.put("product_id", ja.getJSONObject(i).getString("productId"));  
				    		// Joins temp1 to temp8 with dashes after a fixed label, for example
				    		// values 30 and 32 give label + "30-32-…".
				    		map1.put("temps", "温度曲线：" + ja.getJSONObject(i).getString("temp1") + "-" + ja.getJSONObject(i).getString("temp2")+
				    				"-" + ja.getJSONObject(i).getString("temp3") + "-" + ja.getJSONObject(i).getString("temp4")+
				    				"-" + ja.getJSONObject(i).getString("temp5") + "-" + ja.getJSONObject(i).getString("temp6")+
				    				"-" + ja.getJSONObject(i).getString("temp7")+"-" + ja.getJSONObject(i).getString("temp8"));
				    		// An empty start date keeps only the label; otherwise the label is
				    		// followed by the first ten characters of the value.
				    		if(StringUtils.isEmpty2(ja.getJSONObject(i).getString("startDate"))){
				    			map1.put("startDate", "开始日期：");
				    		}else{
				    			map1.put("startDate", "开始日期：" + ja.getJSONObject(i).getString("startDate").substring(0, 10));   
				    		}
				    		// isopen values "1" and "0" map to fixed open and closed labels, and
				    		// any other value is shown unchanged.
				    		if("1".equals(ja.getJSONObject(i).getString("isopen"))){
				    			map1.put("status", "开启");          			    			
				    		}else if("0".equals(ja.getJSONObject(i).getString("isopen"))){
				    			map1.put("status", "关闭");
				    		}else{
				    			map1.put("status", ja.getJSONObject(i).getString("isopen"));
				    		}
				    		items.add(map1);
			    		}
	        			rownum=ja.length();
	     			}
			   }else{
			    	msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("msg")).sendToTarget();
			    }
			} catch (JSONException e) {
				e.printStackTrace();
				msgHandler.obtainMessage(MSG_ERROR, "获取设备信息失败，请重试！").sendToTarget();
			}
	     }else{
	    	 msgHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
	     }
		 // Set on every path, so on an error this holds whatever rows were built before it.
		 tempItems=items;
		 return rownum;
    }

	@Override
	public void onRefresh() {
		// Runs the same fetch as onCreate but sends MSG_REFRESH, so the handler clears the old
		// rows on the UI thread before merging.
		new Thread(new Runnable(){
			public void run() {
				Looper.prepare();
				int rownum=obtainDevice();
				msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
				Looper.myLooper().quitSafely();
				Looper.loop();
			}			
		}).start();
	}

	@Override
	public void onLoadMore() {
		// Identical to onRefresh: it fetches the whole list again rather than a further page, so
		// all rows are replaced.
		new Thread(new Runnable(){
			public void run() {
				Looper.prepare();
				int rownum=obtainDevice();
				msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
				Looper.myLooper().quitSafely();
				Looper.loop();
			}			
		}).start();
	}
	/**
	 * Click handler for the back button; it calls MainApplication's removeActivity for this
	 * activity before finishing.
	 */
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
    	this.finish();
    }
}
