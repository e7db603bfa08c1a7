/*
 * Lets the user type a six-character stake number and opens StakeDetailActivity for it. doSure
 * checks the length and builds the "result" extra by wrapping the configured PREFIX.STAKENO
 * property plus the input in '#' marks. It then starts the detail page and finishes this one
 * through backBtn. mHandler offers the same hand-off for MSG_DATA, without the prefix, and toasts
 * MSG_FAIL messages.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.PropUtils;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;

/**
 * 输入桩号充电
 */
public class ChargeStakenoActivity extends BaseActivity {
	
	/**用于显示界面组件**/
	private EditText mEditer;
	
	/**const**/
	private static final int MSG_DATA = 0;
	private static final int MSG_FAIL = 1;
	
	private CustomProgressDialog dialog = null;
	
	/************************************Override Start**************************************/
	
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.charge_stakeno);
		pageName = "ChargeStakenoActivity";
		mEditer = (EditText) findViewById(R.id.txt_stakeno);
	}
	
	/**
	 * 桩号输入结果处理
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DATA: //网络数据
					if (dialog != null) {
						dialog.dismiss();
					}
					
					Intent intent = new Intent();
					// Unlike doSure, this path puts no prefix between the '#' marks.
					intent.putExtra("result", "#"+mEditer.getText().toString()+"#");
					intent.setClass(ChargeStakenoActivity.this, StakeDetailActivity.class);
					startActivity(intent);
					backBtn(null);
					break;
					
				case MSG_FAIL: // ERROR
					if (dialog != null) {
						dialog.dismiss();
					}
					
					if (msg.obj != null) {
						UIHelper.ToastMessage(ChargeStakenoActivity.this, msg.obj.toString());
					}
					break;

				default:
					break;
			}
		}
		
	};
	
	/************************************Override End**************************************/

	/***********************************onClick Start**********************************/
	/**
	 * 桩号输入
	 */
	public void doSure(View view) {
		// Rejects null, empty and any length other than 6; the characters themselves are not
		// checked, so "12ab56" passes.
		if ((mEditer.getText() == null) || StringUtils.isEmpty(mEditer.getText().toString()) || 
				(mEditer.getText().toString().length()!=6)) { // 输入为空或不是6位
			Toast.makeText(ChargeStakenoActivity.this, "请输入6位充电桩编号！", Toast.LENGTH_SHORT).show();
		} else {
			// 直接跳转
			Intent intent = new Intent();
			// For input 123456 the extra is '#', then the prefix property, then 123456, then '#',
			// joined into one string.
			intent.putExtra("result", "#"+PropUtils.getProperty("PREFIX.STAKENO")+mEditer.getText().toString()+"#");
			intent.setClass(this, StakeDetailActivity.class);
			startActivity(intent);
			backBtn(null);
		}
	}
	
	/**
	 * back
	 * @param view
	 */
	public void backBtn(View view) {
		// Unregisters from the application's list before finishing; view may be null when this is
		// called from code.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	/***********************************onClick End**********************************/
}
