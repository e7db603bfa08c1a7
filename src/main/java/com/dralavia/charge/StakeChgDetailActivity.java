/*
 * Shows the details of one charging trade, passed in as a JSON string under the "data" extra, as a
 * list of label and value rows. onCreate parses the JSON, adds the rows to the adapter's backing
 * list and keeps the trade number, stake number, formatted amount, address and end time in fields.
 * paySubmit forwards those fields to ChargePayActivity, but only once an end time is present.
 * backBtn unregisters the screen from the application and closes it.
 */
package com.dralavia.charge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;
import com.dralavia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StakeChgDetailActivity extends BaseActivity {
	private ListView mListView;
	private String tradeno;
	private String stakeno;
	private String amt;
	private String addr;
	private String endtime;
	/**
	 * Backing list for chargeAdapter; each row is a map keyed by "info_field" for the label and
	 * "info_value" for the text.
	 */
	private ArrayList<HashMap<String, Object>> chargeList;
	private SimpleAdapter chargeAdapter = null; // 充电明细列表的适配器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_stake_chgdetail);
		pageName = "StakeChgDetailActivity";
		
		chargeList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);
		//适配
		String[] str = {"info_field", "info_value"};
		// The keys in str pair by position with the view ids: info_field goes to R.id.info_field
		// and info_value to R.id.info_value.
		chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, str, 
				new int[] {R.id.info_field, R.id.info_value});
		mListView.setAdapter(chargeAdapter);
		
		String data = getIntent().getStringExtra("data");
			// Rows are appended in display order. A parse failure jumps to the catch, so rows
			// added before it stay and later rows and fields stay unset.
			try {
				JSONObject jo = new JSONObject(data);
				addr = StringUtils.getString(jo, "addr");
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("info_field", "交易流水:");
				tradeno = StringUtils.getString(jo, "tradeno");
				map1.put("info_value", tradeno);
				chargeList.add(map1);
				HashMap<String, Object> map5 = new HashMap<String, Object>();
				map5.put("info_field", "充  电  桩:");
				stakeno = StringUtils.getString(jo, "stakeno");
				map5.put("info_value", stakeno);
				chargeList.add(map5);
				HashMap<String, Object> map7 = new HashMap<String, Object>();
				map7.put("info_field", "开始时间:");
				map7.put("info_value", StringUtils.getString(jo, "starttime"));
				chargeList.add(map7);
				HashMap<String, Object> map9 = new HashMap<String, Object>();
				map9.put("info_field", "完成时间:");
				endtime = StringUtils.getString(jo, "endtime");
				map9.put("info_value", endtime);
				chargeList.add(map9);
				HashMap<String, Object> map11 = new HashMap<String, Object>();
				map11.put("info_field", "总  电  量:");
				String power = StringUtils.getString(jo, "power");
				// The unit suffix is added only to a non-empty value, so a missing power reading
				// shows blank rather than a bare " 度".
				if(StringUtils.isEmpty(power)) {
					map11.put("info_value", "");
				}
				else {
					map11.put("info_value", StringUtils.formatDec(power) + " 度" );
				}	
				chargeList.add(map11);
				HashMap<String, Object> map13 = new HashMap<String, Object>();
				map13.put("info_field", "消费金额:");
				amt = StringUtils.getString(jo, "rcvamt");
				if(StringUtils.isEmpty(amt)) {
					map13.put("info_value", "");
				}
				else {
					// amt is overwritten with the formatted number, so paySubmit forwards the
					// formatted value without the unit suffix.
					amt = StringUtils.formatDec(amt);
					map13.put("info_value", amt + " 元");
				}	
				chargeList.add(map13);
				// Needed because the adapter was attached to the list before any rows were added.
				chargeAdapter.notifyDataSetChanged();
			}
			catch(Exception e) {
				e.printStackTrace();
				Log.e("evcg", e.getMessage());
				Toast.makeText(StakeChgDetailActivity.this, "解析json格式参数出现异常！", Toast.LENGTH_SHORT).show();
			}
		
	}

	/** 点击立即结算 */
	public void paySubmit(View v){
		// An empty end time means charging has not finished, so payment is refused and no screen
		// is opened.
		if(StringUtils.isEmpty(endtime)) {
			Toast.makeText(this, "充电尚未完毕，不能进行支付结算", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("tradeno", tradeno);
		intent.putExtra("amt", amt);
		intent.putExtra("random", "");
		intent.putExtra("review", "");
		intent.putExtra("addr", addr);
		intent.putExtra("stakeno", stakeno);
		intent.setClass(this, ChargePayActivity.class);
		this.startActivity(intent);
	}

	/** 点击完成按钮退出 */
	public void backBtn(View v) {
		// Unregisters this screen from the application's activity list before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
