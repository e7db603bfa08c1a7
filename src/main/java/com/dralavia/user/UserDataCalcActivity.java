/*
 * Loads the user's calculated-data page from the server into a WebView, passing AppHelper.UserId
 * as the userid query parameter.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;

public class UserDataCalcActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_static_info2);
		
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.loadUrl(AppHelper.HTTPRUL + "f/account/app/user/calcdata?userid=" + AppHelper.UserId);
	}
	
	/**
	 * It is public and takes a View, the signature that a layout's android:onClick attribute
	 * calls. It calls removeActivity on the application instance before finishing.
	 */
	public void backBtn(View view) {
        MainApplication.getInstance().removeActivity(this);
        finish();
    }
}
