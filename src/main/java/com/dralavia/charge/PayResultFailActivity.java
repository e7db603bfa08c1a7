/*
 * Shows a payment-failure screen with the message from the "msg" intent extra; backBtn calls
 * removeActivity on MainApplication and then finishes.
 */
package com.dralavia.charge;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;

public class PayResultFailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result2);
		pageName = "PayResultFailActivity";
		
		String msg = getIntent().getStringExtra("msg");
		TextView txt_pay_msg = (TextView) findViewById(R.id.txt_pay_msg);
		txt_pay_msg.setText(msg);
		
	}
	
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		PayResultFailActivity.this.finish();
	}
}
