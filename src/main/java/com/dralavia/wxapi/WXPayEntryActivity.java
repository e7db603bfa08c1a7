/*
 * Receives WeChat payment results and routes the user to a success or failure page. Callers set
 * the public static fields before starting a payment, and onResp reads them when the SDK delivers
 * the result. The result arrives through handleIntent, called from onCreate and again from
 * onNewIntent. On success it also finishes any open charge end, detail and pay screens, then
 * closes itself.
 */
package com.dralavia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.charge.ChargeDetailActivity;
import com.dralavia.charge.ChargeEndActivity;
import com.dralavia.charge.ChargePayActivity;
import com.dralavia.charge.PayResultFailActivity;
import com.dralavia.charge.PayResultSuccActivity;
import com.dralavia.common.BaseActivity;
import com.dralavia.utils.PropUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;

    // 支付类型
    public static String type = "chg";
    /**
     * Static, so they outlive any one instance and keep whatever the last payment set; they are
     * forwarded unchanged as extras to the success page.
     */
    public static String tradeno = "";
    public static String fee = "";
    public static String verify = "";
    public static String stakeno = "";
    public static String payType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pay_result);
        pageName = "WXPayEntryActivity";

    	api = WXAPIFactory.createWXAPI(this, PropUtils.getProperty("app_id"));
        
        // handleIntent dispatches the SDK response carried by the launching intent to onReq or
        // onResp.
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest SDK callback intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 微信支付结果
		if(resp.getType() == 5){
			if(resp.errCode == 0) {
				// 充电卡/扫码桩充
				if ("card".equals(type) || "chg".equals(type) || "deposit".equals(type)) {
					Intent it = new Intent();
					it.putExtra("verify", verify);
					it.putExtra("tradeno", tradeno);
					it.putExtra("amt", fee);
					it.putExtra("stakeno", stakeno);
					it.putExtra("payType", payType);
					it.setClass(this, PayResultSuccActivity.class);
					this.startActivity(it);

					// Matching screens are gathered first and removed in a second loop, so mList
					// is not altered while it is being scanned.
					List<Activity> list = MainApplication.getInstance().mList;
					List<Activity> tmps = new ArrayList<>();
					for (int i = 0; i < list.size(); i++) {
						if(list.get(i) instanceof ChargeEndActivity
								|| list.get(i) instanceof ChargeDetailActivity
								|| list.get(i) instanceof ChargePayActivity){
							tmps.add(list.get(i));
						}
					}
					for (int i = 0; i < tmps.size(); i++) {
						Activity activity = tmps.get(i);
						MainApplication.getInstance().removeActivity(activity);
						activity.finish();
					}

					closeBtn(null);
				}
			} else if (resp.errCode == -2) {
				// 用户取消
				closeBtn(null);
			} else {
				// 充电卡/扫码桩充
				if ("chg".equals(type)) {
					Intent it = new Intent();
					it.putExtra("msg", "订单支付失败");
					it.setClass(this, PayResultFailActivity.class);
					this.startActivity(it);
					closeBtn(null);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeBtn so the activity is also dropped from the application's list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeBtn(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 *  关闭按钮
	 *
	 */
	public void closeBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
