/*
 * Shows the details of a cancelled charge as a read-only, two-column list. onCreate first fills
 * chargeList from the launching intent's "data" bundle through initLVData. It then binds the list
 * to the ListView with a SimpleAdapter, which maps each row's info_field and info_value keys onto
 * the row layout's two text views. For EXCEPTION messages the handler dismisses the progress
 * dialog and toasts the message text. backBtn unregisters the page from the application's activity
 * list and then finishes it.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 充电取消
 */
public class ChargeQuitActivity extends BaseActivity {
	
	/**
	 * One map per displayed row; the list order fixes the on-screen order, and the list must be
	 * filled before the adapter is built.
	 */
	private ArrayList<HashMap<String, Object>> chargeList;
	
	private ListView mListView;
	
	private CustomProgressDialog dialog = null;
	private SimpleAdapter chargeAdapter = null;
	
	private static final int EXCEPTION = 0;
	
	/************************************Override Start**************************************/
	
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.charge_quit);
		pageName = "ChargeQuitActivity";
		
		chargeList = new ArrayList<HashMap<String, Object>>();
		initLVData();
		
		mListView = (ListView) findViewById(R.id.lvw_charge_start);
		
		/**
		 * 为listView设置适配器
		 */
		String[] from = {"info_field", "info_value"};//map中的key值
		// Must keep the same order as from: the first key goes to the first view id, and the
		// second key to the second.
		int[] to = {R.id.info_field, R.id.info_value};//和map相同顺序的控件id
		/**
		 * 创建Adapter
		 */
		chargeAdapter = new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, from, to);
		mListView.setAdapter(chargeAdapter);
	}
	
	/**
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXCEPTION:
				// Guards against the dialog never having been created; only a non-null msg.obj is
				// shown, through toString.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(ChargeQuitActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/************************************Override End**************************************/

	/************************************Private Start***********************************/
	
	/**
	 * 初始化listview中的data
	 */
	private void initLVData() {
		// Requires the intent to carry a "data" bundle. Its tradeno, stakeno, addr and time
		// strings become the four rows in that order, and a missing key gives a null value from
		// getString.
		Bundle bundle = getIntent().getBundleExtra("data");
		//交易流水
		HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("info_field", "交易流水:" );
        map1.put("info_value", bundle.getString("tradeno"));
        chargeList.add(map1);
        
        //桩号
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("info_field", "桩  编  号:" );
        map2.put("info_value", bundle.getString("stakeno"));
        chargeList.add(map2);
        //地址
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        map3.put("info_field", "地　　址:" );
        map3.put("info_value", bundle.getString("addr"));
        chargeList.add(map3);
        //取消时间
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("info_field", "取消时间:" );
        map4.put("info_value", bundle.getString("time"));
        chargeList.add(map4);
	}
	
	/************************************Private End***********************************/
	
	/***********************************onClick Start**********************************/
	/**
	 * 返回
	 * @param view
	 */
	public void backBtn(View view) {
		// Removed from the application's tracked list before finishing, so that list does not keep
		// a finished page.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	/***********************************onClick End**********************************/
}
