/*
 * Help screen that shows the charging pile number from the stakeno extra and closes from backBtn.
 */
package com.dralavia.charge;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;

/**
 * 充电中的帮助
 */
public class ChargeStartHelpActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_start_help);
		pageName = "ChargeStartHelpActivity";

		TextView stake_no = (TextView) findViewById(R.id.txt_stake_no);
		// If the extra is absent, getStringExtra returns null and the text ends in "null".
		stake_no.setText("当前充电桩编号" + getIntent().getStringExtra("stakeno"));
	}

	/**
	 * Public with one View parameter, the form a layout's android:onClick handler takes; it
	 * removes this screen from the list before finishing.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
