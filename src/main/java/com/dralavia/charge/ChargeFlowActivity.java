/*
 * Shows the static charge_flow layout with no data of its own; backBtn unregisters the activity
 * from MainApplication before finishing it.
 */
package com.dralavia.charge;

import android.os.Bundle;
import android.view.View;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.BaseActivity;

public class ChargeFlowActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_flow);
		pageName = "ChargeFlowActivity";
	}

	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
