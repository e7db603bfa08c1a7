/*
 * Lets the user look up their devices by equipment number, lists the matches and opens a
 * monitoring or remote-control screen for the row tapped. The launching intent's "from" extra
 * picks both the row layout and which family of detail screens a tap opens. queryStation posts the
 * keyword and the current user to the server, and its callback turns the reply's four model arrays
 * into row maps collected in tempList. Those rows, or an error text, reach the screen only through
 * mHandler, which copies them into stationList, the list the adapter reads.
 */
package com.dralavia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropQueryActivity extends BaseActivity {
	
	/**
	 * Created in the request's onStart and dismissed on success or failure; stays null until the
	 * first query starts.
	 */
	private CustomProgressDialog dialog = null;
	// Intent from
	private String from = "1";
	// List view
	private ListView staListView = null;
	/**
	 * Bound to stationList, so it must be notified after that list changes in place, as mHandler
	 * does.
	 */
	private SimpleAdapter staAdapter = null;
	/**
	 * stationList is the adapter's own backing list, so it is cleared and refilled, never
	 * replaced; tempList gathers the rows of one reply and is set to null once mHandler has copied
	 * them.
	 */
	private ArrayList<HashMap<String, Object>> stationList, tempList;
	// Query device
	private EditText keyword = null;
	// 0--设备型号列表，1-异常提示
	private static final int MSG_ROWNUM = 0;
	/**
	 * MSG_ROWNUM carries no object and signals that tempList is ready; MSG_ERROR carries the toast
	 * text in Message.obj.
	 */
	private static final int MSG_ERROR = 1;
	// 终端设备型号
	public static final String TYPE_1 = "1";
	/**
	 * These values are matched against each row's "type" string from the server, and each of the
	 * four selects its own pair of detail screens in the click handler.
	 */
	public static final String TYPE_2 = "2";
	public static final String TYPE_3 = "3";
	public static final String TYPE_4 = "4";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prop_query);
		// A missing extra yields null, and only the exact string "1" means monitor mode, so null
		// or any other value selects the remote-down layout and screens.
		from = getIntent().getStringExtra("from");
		keyword = (EditText)findViewById(R.id.station_keyword);
		staListView = (ListView)findViewById(R.id.station_query_list);
		stationList = new ArrayList<HashMap<String, Object>>();
		
		// Each key is read from a row map and shown in the view whose id sits at the same index of
		// param_ids, so both arrays must keep the same length and order; for example "updatetime"
		// fills R.id.txt_time.
		String[] param_keys = new String[]{
				"txt_name", "updatetime", "fee1", "fee2", "fee3", "fee4", "feename1", "feename2", "feename3", "feename4"
		};
		int[] param_ids = new int[]{
				R.id.txt_name, R.id.txt_time, 
				R.id.txt_fee1, R.id.txt_fee2, R.id.txt_fee3, R.id.txt_fee4,
				R.id.txt_feename1, R.id.txt_feename2, R.id.txt_feename3, R.id.txt_feename4
		};
		// Both modes bind the same keys and ids and differ only in the row layout.
		if("1".equals(from)){
			staAdapter = new CustomAdapter(PropQueryActivity.this, stationList, R.layout.prop_device_item, param_keys, param_ids);
		}else{
			staAdapter = new CustomAdapter(PropQueryActivity.this, stationList, R.layout.prop_down_item, param_keys, param_ids);
		}
		staListView.setAdapter(staAdapter);
		// Set list view item click 
		staListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row map supplies the server "type" and the device id that queryStation
				// stored as "t_id".
				HashMap<String, Object> map = stationList.get(position);
				Intent intent = null;
				// The model type picks the device family and the mode picks monitoring or
				// remote-down; a type "2" row with from "1" opens MonitorM20Activity.
				if(TYPE_1.equals(map.get("type"))){
					if("1".equals(from)){ // Monitor
						 intent = new Intent(PropQueryActivity.this, MonitorM10Activity.class);
					}else{ // Remote down
						 intent = new Intent(PropQueryActivity.this, DownM10Activity.class);
					}
				}else if(TYPE_2.equals(map.get("type"))){
					if("1".equals(from)){ // Monitor
						intent = new Intent(PropQueryActivity.this, MonitorM20Activity.class);
					}else{ // Remote down
						intent = new Intent(PropQueryActivity.this, DownM20Activity.class);
					}
				}else if(TYPE_3.equals(map.get("type"))){
					if("1".equals(from)){ // Monitor
						intent = new Intent(PropQueryActivity.this, MonitorM30Activity.class);
					}else{ // Remote down
						intent = new Intent(PropQueryActivity.this, DownM30Activity.class);
					}
				}else if(TYPE_4.equals(map.get("type"))){
					if("1".equals(from)){ // Monitor
						 intent = new Intent(PropQueryActivity.this, MonitorM40Activity.class);
					}else{ // Remote down
						 intent = new Intent(PropQueryActivity.this, DownM40Activity.class);
					}
				}
				// The detail screen receives the device id under the extra "equipId".
				intent.putExtra("equipId", (String)map.get("t_id"));
				PropQueryActivity.this.startActivity(intent);
				// Close this screen after opening the device screen
				backBtn(null);
			}
		});
	}
	
	/**
	 * Query station
	 * @param view
	 */
	public void queryStation(View view){
		// A fresh list per query, so rows from an earlier reply never mix into this one.
		tempList = new ArrayList<HashMap<String, Object>>();
		// Set post data.
		NetParams params = new NetParams();
		// A blank keyword stops here with a toast, and no request is sent.
		if(keyword.getText() == null || StringUtils.isEmpty(keyword.getText().toString())){
			mHandler.obtainMessage(MSG_ERROR, "请输入设备编号！").sendToTarget();
			return;
		}else{
			params.addBodyParameter("equipId", keyword.getText().toString());
		}
		// Request url
		params.addBodyParameter("mobile", AppHelper.UserId);
		String httpurl = AppHelper.HTTPRUL + "api/app/getEquipByUserId";
		HttpUtils http = new HttpUtils();
		// The callbacks build rows into tempList and hand them to mHandler rather than touching
		// stationList or the adapter directly.
		http.send(HttpRequest.HttpMethod.POST, httpurl, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				dialog = CustomProgressDialog.createDialog(PropQueryActivity.this);
				dialog.setMessage("请稍后……");
				dialog.show();
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog is closed before parsing so it also goes away when the reply cannot
				// be read.
				if(dialog != null){
					dialog.dismiss();
				}
				String msg = responseInfo.result;
				try{
					JSONObject jsonObject = new JSONObject(msg);
					JSONObject jobj = null;
					// A "code" of "0" means the query succeeded; any other code shows the server's
					// "message" as a toast.
					String success = jsonObject.getString("code");
					if("0".equals(success)){
						// 三路热风炉
						JSONArray m10List = jsonObject.getJSONArray("m10List");
						HashMap<String, Object> map1 = null;
						if(m10List != null && m10List.length() > 0){
							// 显示类型
							for(int i=0; i<m10List.length(); i++){
								jobj = m10List.getJSONObject(i);
								map1 = new HashMap<String, Object>();
								// The id is stored twice: raw in "t_id" for the click handler and
								// behind the model label in "txt_name" for display.
								map1.put("t_id", jobj.getString("id")); 
								map1.put("txt_name", "三路热风炉 - "+jobj.getString("id")); 
								map1.put("updatetime", jobj.getString("updateTime") + " 更新"); 
								map1.put("type", jobj.getString("type")); // 型号
								// fee1
								if(StringUtils.isEmpty2(jobj.getString("temperature"))){
									map1.put("fee1", "  ℃");
								}else{
									map1.put("fee1", jobj.getString("temperature") + "℃");
								}
								map1.put("feename1", "室温显示：");
								// fee2
								if(StringUtils.isEmpty2(jobj.getString("furnace"))){
									map1.put("fee2", "  ℃");
								}else{
									map1.put("fee2", jobj.getString("furnace") + "℃");
								}
								map1.put("feename2", "炉温显示：");
								// fee3
								if(StringUtils.isEmpty2(jobj.getString("settemperature"))){
									map1.put("fee3", "  ℃");
								}else{
									map1.put("fee3", jobj.getString("settemperature") + "℃");
								}
								map1.put("feename3", "室温设定：");
								// fee4
								if(StringUtils.isEmpty2(jobj.getString("setfurnace"))){
									map1.put("fee4", "  ℃");
								}else{
									map1.put("fee4", jobj.getString("setfurnace") + "℃");
								}
								map1.put("feename4", "炉温设定：");
								tempList.add(map1);
							}
						}

						// 两路地暖炉
						JSONArray m20List = jsonObject.getJSONArray("m20List");
						// Floor-heating rows show ground temperature in fee1 and fee3 where the
						// first block shows room temperature; fee2 and fee4 keep the furnace
						// values.
						if(m20List != null && m20List.length() > 0){
							// 显示类型
							for(int i=0; i<m20List.length(); i++){
								jobj = m20List.getJSONObject(i);
								map1 = new HashMap<String, Object>();
								map1.put("t_id", jobj.getString("id")); 
								map1.put("txt_name", "两路地暖炉 - "+jobj.getString("id")); 
								map1.put("updatetime", jobj.getString("updateTime") + " 更新");
								map1.put("type", jobj.getString("type")); // 型号
								// 地温显示
								if(StringUtils.isEmpty2(jobj.getString("earthtemp"))){
									map1.put("fee1", "  ℃");
								}else{
									map1.put("fee1", jobj.getString("earthtemp") + "℃");
								}
								map1.put("feename1", "地温显示：");
								// 炉温显示
								if(StringUtils.isEmpty2(jobj.getString("furnace"))){
									map1.put("fee2", "  ℃");
								}else{
									map1.put("fee2", jobj.getString("furnace") + "℃");
								}
								map1.put("feename2", "炉温显示：");
								// 地温设定
								if(StringUtils.isEmpty2(jobj.getString("setearthtemp"))){
									map1.put("fee3", "  ℃");
								}else{
									map1.put("fee3", jobj.getString("setearthtemp") + "℃");
								}
								map1.put("feename3", "地温设定：");
								// 炉温设定
								if(StringUtils.isEmpty2(jobj.getString("setfurnace"))){
									map1.put("fee4", "  ℃");
								}else{
									map1.put("fee4", jobj.getString("setfurnace") + "℃");
								}
								map1.put("feename4", "炉温设定：");
								tempList.add(map1);
							}
						}

						// 三路水暖炉
						JSONArray m30List = jsonObject.getJSONArray("m30List");
						// Same layout as the first block except that water temperature replaces
						// furnace temperature in fee2 and fee4.
						if(m30List != null && m30List.length() > 0){
							// 显示类型
							for(int i=0; i<m30List.length(); i++){
								jobj = m30List.getJSONObject(i);
								map1 = new HashMap<String, Object>();
								map1.put("t_id", jobj.getString("id")); 
								map1.put("txt_name", "三路水暖炉 - "+jobj.getString("id")); 
								map1.put("updatetime", jobj.getString("updateTime") + " 更新");
								map1.put("type", jobj.getString("type")); // 型号
								// 室温显示
								if(StringUtils.isEmpty2(jobj.getString("temperature"))){
									map1.put("fee1", "  ℃");
								}else{
									map1.put("fee1", jobj.getString("temperature") + "℃");
								}
								map1.put("feename1", "室温显示：");
								//　水温显示
								if(StringUtils.isEmpty2(jobj.getString("water"))){
									map1.put("fee2", "  ℃");
								}else{
									map1.put("fee2", jobj.getString("water") + "℃");
								}
								map1.put("feename2", "水温显示：");
								//　室温设定
								if(StringUtils.isEmpty2(jobj.getString("settemperature"))){
									map1.put("fee3", "  ℃");
								}else{
									map1.put("fee3", jobj.getString("settemperature") + "℃");
								}
								map1.put("feename3", "室温设定：");
								//　水温设定
								if(StringUtils.isEmpty2(jobj.getString("setwater"))){
									map1.put("fee4", "  ℃");
								}else{
									map1.put("fee4", jobj.getString("setwater") + "℃");
								}
								map1.put("feename4", "水温设定：");
								tempList.add(map1);
							}
						}
						
						// 三路风机
						JSONArray m40List = jsonObject.getJSONArray("m40List");
						// fee2 and fee4 here carry the ammonia exhaust open and close values, read
						// from "ammoniaopen" and "ammoniaend".
						if(m40List != null && m40List.length() > 0){
							// 显示类型
							for(int i=0; i<m40List.length(); i++){
								jobj = m40List.getJSONObject(i);
								map1 = new HashMap<String, Object>();
								map1.put("t_id", jobj.getString("id")); 
								map1.put("txt_name", "三路风机 - "+jobj.getString("id")); 
								map1.put("updatetime", jobj.getString("updateTime") + " 更新");
								map1.put("type", jobj.getString("type")); // 型号
								// 室温显示
								if(StringUtils.isEmpty2(jobj.getString("temperature"))){
									map1.put("fee1", "  ℃");
								}else{
									map1.put("fee1", jobj.getString("temperature") + "℃");
								}
								map1.put("feename1", "室温显示：");
								// 排氨开时间
								if(StringUtils.isEmpty2(jobj.getString("ammoniaopen"))){
									map1.put("fee2", "  ℃");
								}else{
									map1.put("fee2", jobj.getString("ammoniaopen") + "℃");
								}
								map1.put("feename2", "排氨开时间：");
								// 室温设定
								if(StringUtils.isEmpty2(jobj.getString("settemperature"))){
									map1.put("fee3", "  ℃");
								}else{
									map1.put("fee3", jobj.getString("settemperature") + "℃");
								}
								map1.put("feename3", "室温设定：");
								// 排氨关时间
								if(StringUtils.isEmpty2(jobj.getString("ammoniaend"))){
									map1.put("fee4", "  ℃");
								}else{
									map1.put("fee4", jobj.getString("ammoniaend") + "℃");
								}
								map1.put("feename4", "排氨关时间：");
								tempList.add(map1);
							}
						}
						// Sent only after all four arrays are parsed, so the list never shows part
						// of a reply.
						mHandler.sendEmptyMessage(MSG_ROWNUM);
					}else{
						mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				}catch(Exception e){
					// Any parse failure replaces the server's text with a fixed retry prompt.
					mHandler.obtainMessage(MSG_ERROR, "获取失败，请重试！").sendToTarget();
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog != null){
					dialog.dismiss();
				}
				// The library's failure text is shown as is; a null text gives no toast because
				// mHandler skips a null object.
				mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
			}
		});
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there;
	 * after onCreate this is the only place stationList and the adapter are changed.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ROWNUM:
				// Old rows are dropped first; the new batch is copied in and the adapter notified.
				stationList.clear();
				if(tempList != null){
					stationList.addAll(tempList);
					staAdapter.notifyDataSetChanged();
				}
				// Nulling tempList marks the batch as used.
				tempList = null;
				break;
			case MSG_ERROR:
				if(msg.obj != null){
					UIHelper.ToastMessage(PropQueryActivity.this, msg.obj.toString());
				}
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key closes the screen through backBtn so the activity also leaves
		// MainApplication's list.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public void backBtn(View view){
		// Removes the activity from the application's list before finishing it.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
