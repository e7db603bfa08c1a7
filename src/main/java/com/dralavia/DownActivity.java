/*
 * Shows the signed-in user's heating and fan devices in a pull-down list and opens a detail screen
 * for the device tapped. onResume, onRefresh and onLoadMore each start a worker thread that runs
 * obtainDevice, which posts the user id to the server and turns the four device arrays of the JSON
 * reply into row maps in tempItems. The worker then posts the row count to msgHandler, which runs
 * on the main thread. There updateView moves tempItems into eqptItems, which backs the adapter,
 * and switches between the list and the no-data panel. A static flag in Constants decides whether
 * resuming the screen loads the list again.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.Constants;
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

/**
 * 设备列表页面
 */
public class DownActivity extends BaseActivity implements PullDownListView.OnRefreshListioner {

	/**
	 * Compared with each row's "type" value, which is copied from the server's per-device "type"
	 * field, to pick the detail activity on a tap.
	 */
	public static final String TYPE_1 = "1"; // 三路热风炉
	public static final String TYPE_2 = "2"; // 两路地暖炉
	public static final String TYPE_3 = "3"; // 水暖炉
	public static final String TYPE_4 = "4"; // 风机
	/**
	 * Created only in onResume when a load starts, so every handler branch checks it for null
	 * before dismissing it.
	 */
	private CustomProgressDialog dialog = null;
	/**
	 * MSG_ROWNUM follows the first load from onResume; MSG_REFRESH follows a pull refresh or
	 * load-more and also ends the pull animation; MSG_ERROR carries toast text.
	 */
	private static final int MSG_ROWNUM = 0; // 查询设备条数
	private static final int MSG_REFRESH = 1; // 刷新
	private static final int MSG_ERROR = 3;

	private ListView eqptListView = null; // 设备列表
	private SimpleAdapter eqptAdapter = null; // 设备信息展示数据适配器
	/**
	 * Backs eqptAdapter, so it is changed only on the main thread, by the handler and updateView.
	 */
	private ArrayList<HashMap<String, Object>> eqptItems; // 设备信息展示Item
	private LinearLayout nodataLL = null;
	/**
	 * Filled by obtainDevice on a worker thread and handed to updateView, which appends it to
	 * eqptItems and then sets it back to null so the same rows are not added twice.
	 */
	private ArrayList<HashMap<String, Object>> tempItems = null;
	private PullDownListView mPullDownView;

    private TextView tv_head = null;
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj is the boxed int count from obtainDevice, so the empty-string check passes
			// whenever obj is set, and the old rows are cleared before the new ones are added.
			case MSG_ROWNUM:
				if (dialog != null) {
					dialog.dismiss();
				}

				if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
					eqptItems.clear();
					updateView(msg.obj.toString());
				}
				break; 
			case MSG_REFRESH:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
					eqptItems.clear();
					// Ends the pull-down refresh state before the list is redrawn.
					mPullDownView.onRefreshComplete();
					updateView(msg.obj.toString());
				}
				break;
			// obtainDevice sends this before the worker posts its count message, so the toast
			// appears first and the count message of 0 then shows the no-data panel.
			case MSG_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}

				if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
					Toast.makeText(DownActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Parses the count back from the message text; for example, 2 three-way hot-air units and 1
	 * water heater give 3, the list stays visible and the header reads "设备数量：3".
	 */
	private void updateView(String num) {
		int rownum = Integer.parseInt(num);
		mPullDownView.setMore(false);
		
		// tempItems is null when no fetch has finished since the last merge, and then the adapter
		// is left as it is.
		if (tempItems != null) {
			eqptItems.addAll(tempItems);
			eqptAdapter.notifyDataSetChanged();
		}
		tempItems = null;
		

		// 显示条数
		if (rownum <= 0) {
			// A count of 0 or less hides the pull-down list and shows the no-data layout.
			nodataLL.setVisibility(View.VISIBLE);
			mPullDownView.setVisibility(View.GONE);
		} else {
			nodataLL.setVisibility(View.GONE);
			mPullDownView.setVisibility(View.VISIBLE);
		}
		tv_head.setText("设备数量："+rownum);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prop_device_listdown);
        
		tv_head = (TextView) findViewById(R.id.head);
		
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);

		mPullDownView = (PullDownListView) findViewById(R.id.monitor_device_view);
		mPullDownView.setRefreshListioner(this);
		mPullDownView.setMore(false);
		// The inner ListView of the pull-down view is used directly, so its first position is the
		// pull header rather than a device row.
		eqptListView = mPullDownView.mListView;

		eqptItems = new ArrayList<HashMap<String, Object>>();
		// Keys and view ids pair up by index: txt_name goes to R.id.txt_name, updatetime to
		// R.id.txt_time, fee1 to fee4 to the value views and feename1 to feename4 to their labels.
		String[] names = { "txt_name", "updatetime", "fee1", "fee2", "fee3",
				"fee4", "feename1", "feename2", "feename3", "feename4" };
		// 设备信息展示后台数据和界面元素的绑定
		eqptAdapter = new CustomAdapter(this, eqptItems, R.layout.prop_down_item,
				names, new int[] { R.id.txt_name, R.id.txt_time, R.id.txt_fee1,
						R.id.txt_fee2, R.id.txt_fee3, R.id.txt_fee4,
						R.id.txt_feename1, R.id.txt_feename2, R.id.txt_feename3,
						R.id.txt_feename4 });
		eqptListView.setAdapter(eqptAdapter);

		eqptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 列表首行为下拉头，位置需减一
				Map<String, Object> map = eqptItems.get(position - 1);

				// Each known type opens its own detail screen with the row's device id as
				// "equipId"; a type matching none of the four constants makes the tap do nothing.
				if (TYPE_1.equals(map.get("type"))) {
					Intent intent = new Intent(DownActivity.this,
							DownM10Activity.class);
					intent.putExtra("equipId", (String) map.get("t_id"));
					startActivity(intent);
				} else if (TYPE_2.equals(map.get("type"))) {
					Intent intent = new Intent(DownActivity.this,
							DownM20Activity.class);
					intent.putExtra("equipId", (String) map.get("t_id"));
					startActivity(intent);
				} else if (TYPE_3.equals(map.get("type"))) {
					Intent intent = new Intent(DownActivity.this,
							DownM30Activity.class);
					intent.putExtra("equipId", (String) map.get("t_id"));
					startActivity(intent);
				} else if (TYPE_4.equals(map.get("type"))) {
					Intent intent = new Intent(DownActivity.this,
							DownM40Activity.class);
					intent.putExtra("equipId", (String) map.get("t_id"));
					startActivity(intent);
				} 
			}
		});
		

		// Opens BindProductActivity; the list is not reloaded here, and only onResume with the
		// update flag set reloads it.
		findViewById(R.id.btn_User_bind).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(android.view.View arg0) {
						Intent intent = new Intent();
						intent.setClass(DownActivity.this,
								BindProductActivity.class);
						startActivity(intent);
					};
				});

	}

	/**
	 * Runs on a worker thread and blocks on the network call; it returns the number of parsed
	 * devices, or 0 when the request, the JSON or the server code fails, and in those cases it
	 * also posts MSG_ERROR.
	 */
	@SuppressLint("UseValueOf")
	public int obtainDevice() {
		int rownum = 0;
		
		// A fresh list is made on each call, so rows from an earlier fetch are never mixed in.
		tempItems = new ArrayList<HashMap<String, Object>>();
		
		String urlStr = AppHelper.HTTPRUL + "api/app/getEquipByUserId";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The user id from AppHelper is sent as the "mobile" form field.
		params.add(new BasicNameValuePair("mobile", AppHelper.UserId));

		WebHelperResponse respone = WebHepler.postData(urlStr,
				params);

		if (respone.IsOk) {
			String msg = respone.ResponseText;

			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");

				// Any code other than "0" counts as a server-side failure, and the server's "msg"
				// text is shown as a toast.
				if ("0".equals(success)) {

					// 3路热风型信息
					JSONArray m10List = jsonObject.getJSONArray("m10List");
					HashMap<String, Object> map1 = null;
					// getJSONArray throws JSONException when a key is missing, so a reply without
					// any one of the four lists ends in the catch block with a generic error.
					if (m10List != null && m10List.length() > 0) {
						for (int i = 0; i < m10List.length(); i++) {
							JSONObject jobj = m10List.getJSONObject(i);
							map1 = new HashMap<String, Object>();
							map1.put("t_id", jobj.getString("id"));
							map1.put("txt_name", "三路热风炉 - "+jobj.getString("id"));
							map1.put("updatetime",
									jobj.getString("updateTime") + " 更新");
							map1.put("type", jobj.getString("type"));
							// When StringUtils.isEmpty2 reports the reading as empty, the cell
							// shows only the unit with padding, so the value columns stay in
							// place.
							if (StringUtils.isEmpty2(jobj
									.getString("temperature"))) {
								map1.put("fee1", "  ℃");
							} else {
								map1.put("fee1", jobj
										.getString("temperature") + "℃");
							}
							map1.put("feename1", "室温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("furnace"))) {
								map1.put("fee2", "  ℃");
							} else {
								map1.put("fee2", jobj.getString("furnace")
										+ "℃");
							}
							map1.put("feename2", "炉温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("settemperature"))) {
								map1.put("fee3", "  ℃");
							} else {
								map1.put("fee3",
										jobj.getString("settemperature")
												+ "℃");
							}
							map1.put("feename3", "室温设定：");

							if (StringUtils.isEmpty2(jobj
									.getString("setfurnace"))) {
								map1.put("fee4", "  ℃");
							} else {
								map1.put("fee4",
										jobj.getString("setfurnace") + "℃");
							}
							map1.put("feename4", "炉温设定：");

							// Rows keep the server's order, grouped as all m10 devices, then m20,
							// m30 and m40.
							tempItems.add(map1);
						}
					}

					// 两路地暖炉型信息
					JSONArray m20List = jsonObject.getJSONArray("m20List");
					if (m20List != null && m20List.length() > 0) {
						for (int i = 0; i < m20List.length(); i++) {
							JSONObject jobj = m20List.getJSONObject(i);
							map1 = new HashMap<String, Object>();
							map1.put("t_id", jobj.getString("id"));
							map1.put("txt_name", "两路地暖炉 - "+jobj.getString("id"));
							map1.put("updatetime",
									jobj.getString("updateTime") + " 更新");
							map1.put("type", jobj.getString("type"));
							if (StringUtils.isEmpty2(jobj
									.getString("earthtemp"))) {
								map1.put("fee1", "  ℃");
							} else {
								map1.put("fee1", jobj
										.getString("earthtemp") + "℃");
							}
							map1.put("feename1", "地温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("furnace"))) {
								map1.put("fee2", "  ℃");
							} else {
								map1.put("fee2", jobj.getString("furnace")
										+ "℃");
							}
							map1.put("feename2", "炉温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("setearthtemp"))) {
								map1.put("fee3", "  ℃");
							} else {
								map1.put("fee3",
										jobj.getString("setearthtemp")
												+ "℃");
							}
							map1.put("feename3", "地温设定：");

							if (StringUtils.isEmpty2(jobj
									.getString("setfurnace"))) {
								map1.put("fee4", "  ℃");
							} else {
								map1.put("fee4", jobj
										.getString("setfurnace") + "℃");
							}
							map1.put("feename4", "炉温设定：");

							tempItems.add(map1);
						}
					}

					// 水暖炉信息
					JSONArray m30List = jsonObject.getJSONArray("m30List");
					if (m30List != null && m30List.length() > 0) {
						for (int i = 0; i < m30List.length(); i++) {
							JSONObject jobj = m30List.getJSONObject(i);
							map1 = new HashMap<String, Object>();
							map1.put("t_id", jobj.getString("id"));
							map1.put("txt_name", "三路水暖炉 - "+jobj.getString("id"));
							map1.put("updatetime",
									jobj.getString("updateTime") + " 更新");
							map1.put("type", jobj.getString("type"));
							if (StringUtils.isEmpty2(jobj
									.getString("temperature"))) {
								map1.put("fee1", "  ℃");
							} else {
								map1.put("fee1",
										jobj.getString("temperature") + "℃");
							}
							map1.put("feename1", "室温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("water"))) {
								map1.put("fee2", "  ℃");
							} else {
								map1.put("fee2", jobj.getString("water")
										+ "℃");
							}
							map1.put("feename2", "水温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("settemperature"))) {
								map1.put("fee3", "  ℃");
							} else {
								map1.put("fee3",
										jobj.getString("settemperature")
												+ "℃");
							}
							map1.put("feename3", "室温设定：");

							if (StringUtils.isEmpty2(jobj
									.getString("setwater"))) {
								map1.put("fee4", "  ℃");
							} else {
								map1.put("fee4", jobj.getString("setwater")
										+ "℃");
							}
							map1.put("feename4", "水温设定：");

							tempItems.add(map1);
						}
					}
					
					//风机
					JSONArray m40List = jsonObject.getJSONArray("m40List");
					if (m40List != null && m40List.length() > 0) {
						for (int i = 0; i < m40List.length(); i++) {
							JSONObject jobj = m40List.getJSONObject(i);
							map1 = new HashMap<String, Object>();
							map1.put("t_id", jobj.getString("id"));
							map1.put("txt_name", "三路风机 - "+jobj.getString("id"));
							map1.put("updatetime",
									jobj.getString("updateTime") + " 更新");
							map1.put("type", jobj.getString("type"));
							if (StringUtils.isEmpty2(jobj
									.getString("temperature"))) {
								map1.put("fee1", "  ℃");
							} else {
								map1.put("fee1",
										jobj.getString("temperature") + "℃");
							}
							map1.put("feename1", "室温显示：");

							if (StringUtils.isEmpty2(jobj
									.getString("ammoniaopen"))) {
								map1.put("fee2", "  ℃");
							} else {
								map1.put("fee2", jobj.getString("ammoniaopen")
										+ "℃");
							}
							map1.put("feename2", "排氨开时间：");

							if (StringUtils.isEmpty2(jobj
									.getString("settemperature"))) {
								map1.put("fee3", "  ℃");
							} else {
								map1.put("fee3",
										jobj.getString("settemperature")
												+ "℃");
							}
							map1.put("feename3", "室温设定：");

							if (StringUtils.isEmpty2(jobj
									.getString("ammoniaend"))) {
								map1.put("fee4", "  ℃");
							} else {
								map1.put("fee4", jobj.getString("ammoniaend")
										+ "℃");
							}
							map1.put("feename4", "排氨关时间：");

							tempItems.add(map1);
						}
					}
					
					// The count is the total over all four arrays, for example 2 + 0 + 1 + 0 = 3.
					rownum = tempItems.size();
				} else {
					msgHandler.obtainMessage(MSG_ERROR,
							jsonObject.getString("msg")).sendToTarget();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Parsing can fail after some rows were already added; the method still returns 0,
				// so the no-data panel is shown.
				msgHandler.obtainMessage(MSG_ERROR, "获取设备信息失败，请重试！")
						.sendToTarget();
			}

		} else {
			// The transport reported a failure, so its error text is toasted and the count stays
			// 0.
			msgHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
					.sendToTarget();
		}

		return rownum;
	}

	@Override
	public void onRefresh() {
		// The fetch runs off the main thread; the result comes back through msgHandler as
		// MSG_REFRESH, which clears the list and ends the pull animation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives the worker thread a Looper for the duration of the fetch.
				Looper.prepare();
				int rownum = obtainDevice();
				msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
				// quitSafely is requested before loop(), so loop() handles only messages already
				// due on this thread's queue and then returns, letting the thread end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		// Does the same full reload as onRefresh: the list is rebuilt from scratch rather than
		// extended.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				int rownum = obtainDevice();
				msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Opens PropQueryActivity with "from" set to "2".
	 */
	public void queryStation(View view) {
		Intent intent = new Intent();
		intent.setClass(this, PropQueryActivity.class);
		intent.putExtra("from", "2");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// The list loads only when the shared flag is set; clearing it afterwards means returning
		// from a detail screen keeps the rows already shown.
		if (Constants.isDownUpdate) {
			this.dialog = CustomProgressDialog.createDialog(this);
			dialog.setMessage("请稍后……");
			dialog.show();

			// 新线程执行
			new Thread(new Runnable() {
				@Override
				public void run() {

					Looper.prepare();
					int rownum = obtainDevice();
					msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();
			// Cleared on the main thread right after the worker is started, so a quick second
			// onResume does not start another load.
			Constants.isDownUpdate = false;
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Set again on destroy, so the next instance of this screen loads the list on its first
		// resume.
		Constants.isDownUpdate = true;

		super.onDestroy();
	}
	
}
