/*
 * Shows the details of one charging stake identified by a scanned code passed in the launching
 * intent's "result" extra. onCreate trims that code to a stake number and posts it to the server's
 * stake detail endpoint, showing a progress dialog while the request runs. The response callback
 * stores the returned JSON object in the shared data field and signals mHandler. The handler then
 * fills the name, image, station, status, type and praise views, or opens ResultActivity with the
 * error text and closes this page. The stake image opens a full-size viewer, and callPerson dials
 * the number shown on the page.
 */
package com.dralavia.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallalix.zxing.activity.ResultActivity;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.charge.ImageViewActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电桩详情
 */
public class StakeDetailActivity extends BaseActivity {

	/**
	 * Message codes that the network callback sends to mHandler; each case in handleMessage
	 * matches one of these values.
	 */
	private static final int STAKE_DATA = 0;
	private static final int STAKE_ERROR = 2;
	private static final int MSG_ERROR = 3;

	private Context context = null;
	private CustomProgressDialog dialog = null;
	private ImageView stakeImg = null;
	private TextView stakeName = null;
	/**
	 * Written by onSuccess before STAKE_DATA is sent, and read only by the handler, so the views
	 * are filled only after a successful response.
	 */
	private JSONObject data;
	/**
	 * Set only when the response has a non-empty "img" value; until then the image click passes
	 * null as the "filePath" extra.
	 */
	private String filePath;
	private String stakeno;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case STAKE_DATA:
				// The dialog is created in the request's onStart, so it can still be null here,
				// hence the check in each case.
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					if (data != null) {
						stakeName.setText(StringUtils.getString(data, "name"));

						if(!StringUtils.isEmpty(StringUtils.getString(data,"img"))){
							filePath = StringUtils.getString(data,"img");
							// The image URL is AppHelper.HTTPRUL followed by the "img" value,
							// scaled to 150 by 100; on a failed load the default stake icon is
							// shown.
							Picasso.with(StakeDetailActivity.this).load(AppHelper.HTTPRUL + StringUtils.getString(data,"img")).resize(150, 100)
									.error(R.drawable.icon_em_stake)
						.into(stakeImg);
						}else{
							stakeImg.setImageResource(R.drawable.icon_em_stake);
						}
						
						TextView station_name = (TextView) findViewById(R.id.txt_station_name);
						station_name.setText("站点名称："+StringUtils.getString(data, "sname"));
						
						TextView station_addr = (TextView) findViewById(R.id.txt_station_addr);
						station_addr.setText("站点地址："+StringUtils.getString(data, "saddr"));
						
						TextView stake_code = (TextView) findViewById(R.id.txt_stake_code);
						stake_code.setText(StringUtils.getString(data, "stakeno"));
						
						TextView stake_name = (TextView) findViewById(R.id.txt_stake_name);
						stake_name.setText(StringUtils.getString(data, "name"));
						
						TextView stake_addr = (TextView) findViewById(R.id.txt_stake_addr);
						stake_addr.setText(StringUtils.getString(data, "stakeaddr"));
						
						TextView opentime =(TextView) findViewById(R.id.txt_stake_opentime);
						opentime.setText(StringUtils.getString(data, "otime"));
						
						TextView model =(TextView) findViewById(R.id.txt_stake_model);
						model.setText(StringUtils.getString(data, "model"));
						
						TextView ftype =(TextView) findViewById(R.id.txt_stake_facetype);
						ftype.setText(StringUtils.getString(data, "ftype"));
						
						TextView mobile =(TextView) findViewById(R.id.txt_stake_mobile);
						mobile.setText(StringUtils.getString(data, "mobile"));
						
						TextView stake_free =(TextView) findViewById(R.id.txt_stake_free);
						String isfree = StringUtils.getString(data, "isfree");
						// Status mapping: "99" shows idle in green, "0" busy in red, "1" fault in
						// orange; any other value, including an empty one, shows offline in gray.
						if("99".equals(isfree)){
							stake_free.setText("空闲");
							stake_free.setTextColor(getResources().getColor(R.color.green));
						}else if("0".equals(isfree)){
							stake_free.setText("忙碌");
							stake_free.setTextColor(Color.RED);
						}else if("1".equals(isfree)){
							stake_free.setText("故障");
							stake_free.setTextColor(getResources().getColor(R.color.orange));
						}else{
							stake_free.setText("离线");
							stake_free.setTextColor(Color.GRAY);
						}
						
						
						TextView stake_type =(TextView) findViewById(R.id.txt_stake_type);
						String type = StringUtils.getString(data, "type");
						// Type "1" is fast charge and "2" is slow charge; any other value clears
						// both the text and the background (resource 0 removes it).
						if("1".equals(type)){
							stake_type.setText("快充");
							stake_type.setBackgroundResource(R.drawable.charge_type_quick);
						}else if("2".equals(type)){
							stake_type.setText("慢充");
							stake_type.setBackgroundResource(R.drawable.charge_type_slow);
						}else{
							stake_type.setText("");
							stake_type.setBackgroundResource(0);
						}
						
						
						TextView stake_goodview = (TextView) findViewById(R.id.txt_stake_goodview);
						String praise = StringUtils.getString(data, "praise");
						// An empty praise count shows "0好评"; a value such as "12" shows "12好评".
						if(StringUtils.isEmpty(praise)){
							stake_goodview.setText("0好评");
						}else{
							stake_goodview.setText(praise+"好评");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("evcg", e.getMessage());
				}
				break;

			case STAKE_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				// If msg.obj is null, only the dialog is dismissed and this page stays open with
				// empty views.
				if (msg.obj != null) {
					Intent intent = new Intent();
					intent.putExtra("str", msg.obj.toString());
					intent.putExtra("title", "充电桩检查结果：");
					intent.setClass(StakeDetailActivity.this,
							ResultActivity.class);
					startActivity(intent);
					// Passing null is fine because backBtn does not use the view; this closes the
					// detail page once the result page is started.
					backBtn(null);
				}
				break;

			case MSG_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					UIHelper.ToastMessage(StakeDetailActivity.this,
							msg.obj.toString());
				}

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_stake_detail);
		pageName = "StakeDetailActivity";
		context = this;
		// The raw scan result; it is cut down to the stake number only when it is long enough.
		stakeno = getIntent().getStringExtra("result");
		stakeName = (TextView) findViewById(R.id.fl_stake_name);
		stakeImg = (ImageView) findViewById(R.id.fl_stake_url);
		stakeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(StakeDetailActivity.this, ImageViewActivity.class);
				intent.putExtra("filePath", filePath);
				intent.putExtra("type", "stake");
				startActivity(intent);
			}
		});
		

		LinearLayout opt = (LinearLayout) findViewById(R.id.ll_opt);
		// The operation bar is always hidden on this page.
		opt.setVisibility(View.GONE);

		// A null result or one shorter than 18 characters sends no request, so the page stays
		// empty. For an 18-character result, the first and last characters are dropped and 16
		// remain.
		if (stakeno != null && stakeno.length() >= 18) {
			// 取扫码结果的第2到第17位作为桩编号
			stakeno = stakeno.substring(1, 17);
			NetParams params = new NetParams();
			params.addBodyParameter("sid", stakeno);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "f/app/navi/stake/detail", params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							dialog = CustomProgressDialog
									.createDialog(StakeDetailActivity.this);
							dialog.setMessage("请稍后……");
							dialog.show();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String msg = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject.getString("success");
								// The flag is compared as a string. A missing "success", "data" or
								// "message" key throws JSONException, which is reported through
								// STAKE_ERROR with a parse-error text.
								if ("true".equals(success)) {
									data = jsonObject.getJSONObject("data");
									mHandler.sendEmptyMessage(STAKE_DATA);
								} else {
									mHandler.obtainMessage(STAKE_ERROR,
											jsonObject.getString("message"))
											.sendToTarget();
								}
							} catch (JSONException e) {
								mHandler.obtainMessage(STAKE_ERROR, "解析返回结果出现异常")
										.sendToTarget();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// The failure text from the HTTP library goes through the same error
							// path as a server-side rejection.
							mHandler.obtainMessage(STAKE_ERROR, msg)
									.sendToTarget();
						}
					});
		}
	}

	public void chargeClick(View view) {

	}
	
	/**
	 * 拨打桩点联系电话
	 * 
	 * @param view
	 */
	public void callPerson(View view) {
		TextView mobile = (TextView) findViewById(R.id.txt_stake_mobile);
		// The number is read back from the view that the handler filled from "mobile", so it is
		// empty until the details have loaded.
		String phoneNumber = mobile.getText().toString();
		if (!StringUtils.isEmpty(phoneNumber)) {
			// ACTION_DIAL opens the dialer with the number filled in, without placing the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	public void backBtn(View view) {
		// Removes this activity from the application's activity list before finishing, so the list
		// no longer holds it.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
