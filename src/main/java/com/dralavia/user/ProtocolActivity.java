/*
 * Shows the registration agreement page: a WebView loads protocol.jsp from the app's server base
 * URL with JavaScript enabled. The back button unregisters the activity from the application and
 * finishes it.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;

public class ProtocolActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reg_protocol);
		pageName = "ProtocolActivity";
		
		WebView mWebView = (WebView) findViewById(R.id.wv_reg_prot);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(AppHelper.HTTPRUL + "protocol.jsp");
	}
	
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
}
