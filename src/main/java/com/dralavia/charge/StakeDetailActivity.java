/*
 * Looks up a charging stake from a scanned code, shows its details and starts charging
 * authorisation. onCreate trims the "result" extra to 16 characters and posts it to
 * a/app/trade/stake. The network callbacks only store data or post messages, and mHandler updates
 * the views for the STAKE_DATA, STAKE_STARTUP and STAKE_ERROR cases. A stake with two or more guns
 * gets per-gun controls from inflateLayout, and other stakes show the single charge button.
 * Charging posts stakeno and gunno to readychg; on success the handler warns when the balance is
 * below 50, then opens ChargeReadyActivity and closes this screen. The fields data, staketype,
 * gunno and dialog are written by the callbacks and read by the handler.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.user.DepositActivity;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StakeDetailActivity extends BaseActivity {
	/**
	 * Message codes for mHandler: details loaded, charging authorised, and failure with its text
	 * in msg.obj.
	 */
	private final static int STAKE_DATA = 0x00;
	private final static int STAKE_STARTUP = 0x01;
	private final static int STAKE_ERROR = 0x02;
	private AlertDialog appDialog = null;
	private CustomProgressDialog dialog = null;
	private String stakeno; // 充电桩编号
	/**
	 * Holds "2" until the details arrive, when STAKE_DATA overwrites it with the server's "type"
	 * value, whatever it is; chargeReady forwards it.
	 */
	private String staketype = "2"; //充电桩类型，1 - 快充，2 - 慢充
	private JSONObject data;
	private String filePath;
	private ImageView stakeImg = null; // 车桩图片
	private TextView stakeName = null; // 车桩名称
	private Button stakeChg = null;// 充电按钮
	private TextView stakeStatus = null; // 车桩工作状态
	/**
	 * Gun number forwarded to ChargeReadyActivity; set to "1" by chargeClick or to the tapped
	 * gun's number before each readychg request.
	 */
	private String gunno = "1"; //默认是1号充电枪
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STAKE_DATA:
				// Each case first dismisses the progress dialog shown by the request's onStart.
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					if (data != null) {
						stakeName.setText(StringUtils.getString(data, "name"));
						if (!StringUtils.isEmpty(StringUtils.getString(data, "img"))) {
							// filePath is set only when an image exists, so otherwise the image
							// click passes null to ImageViewActivity.
							filePath = StringUtils.getString(data, "img");
							// The relative path is prefixed with AppHelper.HTTPRUL, resized to
							// 150x100, and replaced by the placeholder if loading fails.
							Picasso.with(StakeDetailActivity.this).load(AppHelper.HTTPRUL + StringUtils.getString(data, "img")).resize(150, 100).error(R.drawable.icon_em_stake).into(stakeImg);
						} else {
							stakeImg.setImageResource(R.drawable.icon_em_stake);
						}
						TextView station_name = (TextView) findViewById(R.id.txt_station_name);
						station_name.setText("站点名称：" + StringUtils.getString(data, "sname"));
						TextView station_addr = (TextView) findViewById(R.id.txt_station_addr);
						station_addr.setText("站点地址：" + StringUtils.getString(data, "saddr"));
						TextView stake_code = (TextView) findViewById(R.id.txt_stake_code);
						stake_code.setText(StringUtils.getString(data, "stakeno"));
						TextView stake_name = (TextView) findViewById(R.id.txt_stake_name);
						stake_name.setText(StringUtils.getString(data, "name"));
						TextView stake_addr = (TextView) findViewById(R.id.txt_stake_addr);
						stake_addr.setText(StringUtils.getString(data, "stakeaddr"));
						TextView opentime = (TextView) findViewById(R.id.txt_stake_opentime);
						opentime.setText(StringUtils.getString(data, "otime"));
						TextView model = (TextView) findViewById(R.id.txt_stake_model);
						model.setText(StringUtils.getString(data, "model"));
						TextView ftype = (TextView) findViewById(R.id.txt_stake_facetype);
						ftype.setText(StringUtils.getString(data, "ftype"));
						TextView mobile = (TextView) findViewById(R.id.txt_stake_mobile);
						mobile.setText(StringUtils.getString(data, "mobile"));
						String isfree = StringUtils.getString(data, "isfree");
						deviceStatus(stakeStatus, isfree);
						TextView stake_type = (TextView) findViewById(R.id.txt_stake_type);
						String type = StringUtils.getString(data, "type");
						// Stored for chargeReady, which forwards it as "staketype".
						staketype = type;
						if("1".equals(type)) {
							stake_type.setText("快充");
							stake_type.setBackgroundResource(R.drawable.charge_type_quick);
						}
						else if("2".equals(type)) {
							stake_type.setText("慢充");
							stake_type.setBackgroundResource(R.drawable.charge_type_slow);
						}
						else {
							stake_type.setText("");
							stake_type.setBackgroundResource(0);
						}
						TextView stake_goodview = (TextView) findViewById(R.id.txt_stake_goodview);
						String praise = StringUtils.getString(data, "praise");
						if(StringUtils.isEmpty(praise)) {
							stake_goodview.setText("0"+"好评");
						}
						else {
							stake_goodview.setText(praise+"好评");
						}
						
						// With 2 or more guns inflateLayout decides, and it can still fall back to
						// the single button. Otherwise the single charge button and status text
						// are made visible here.
						int gunnum = StringUtils.getInt(data, "gunnum");
						if(gunnum>=2) {
							inflateLayout(data);
						}
						else {
							stakeChg.setVisibility(View.VISIBLE);
							stakeStatus.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					Log.e("evcg", e.getMessage());
					e.printStackTrace();
				}

				break;
			case STAKE_STARTUP:
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					if (msg.obj != null) {
						final JSONObject dataObj = (JSONObject) msg.obj;
						// For example, an amt of "30.5" shows the low-balance dialog and "50" goes
						// straight to chargeReady. A missing or non-numeric amt throws, is caught
						// below, and nothing opens.
						if (!StringUtils.isEmpty(dataObj.getString("amt"))
								&& Double.parseDouble(dataObj.getString("amt")) < 50) {
							// show() comes first so the custom layout replaces the content the
							// dialog builds when shown.
							appDialog = new AlertDialog.Builder(StakeDetailActivity.this).create();
							appDialog.show();
							appDialog.getWindow().setContentView(R.layout.custom_alert_dialog);
							TextView positiveText = (TextView) appDialog.getWindow().findViewById(R.id.positiveText);
							positiveText.setText("暂不充值");
							TextView negativeText = (TextView) appDialog.getWindow().findViewById(R.id.negativeText);
							negativeText.setText("立即充值");
							TextView message = (TextView) appDialog.getWindow().findViewById(R.id.message);
							message.setText("你账户余额已不足50元，请及时充值！");
							// The view labelled "not now" still continues to the charge-ready
							// screen, then closes this one.
							appDialog.getWindow().findViewById(R.id.positiveText).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									appDialog.dismiss();
									chargeReady(dataObj);
									backBtn(null);
								}
							});
							// The view labelled "recharge now" opens DepositActivity instead, so
							// no charging screen opens; this screen still closes.
							appDialog.getWindow().findViewById(R.id.negativeText).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									appDialog.dismiss();
									Intent intent = new Intent(StakeDetailActivity.this, DepositActivity.class);
									startActivity(intent);
									backBtn(null);
								}
							});
						} else {
							chargeReady(dataObj);
							backBtn(null);
						}
					}
				} catch (Exception e) {
					Log.e("evcg", e.getMessage());
					e.printStackTrace();
				}
				break;
			case STAKE_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					UIHelper.ToastMessage(StakeDetailActivity.this, msg.obj.toString());
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_stake_detail1);
		pageName = "StakeDetailActivity";
		stakeChg = (Button) this.findViewById(R.id.btn_stake_chg);
		stakeStatus = (TextView) this.findViewById(R.id.txt_stake_free);
		// Raw scanned stake code; replaced by its trimmed form below.
		stakeno = getIntent().getStringExtra("result");
		stakeName = (TextView) findViewById(R.id.fl_stake_name);
		stakeImg = (ImageView) findViewById(R.id.fl_stake_url);
		stakeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StakeDetailActivity.this, ImageViewActivity.class);
				intent.putExtra("filePath", filePath);
				intent.putExtra("type", "stake");
				startActivity(intent);
			}
		});
		// 加载车桩信息
		if (stakeno != null && stakeno.length() >= 18) {
			NetParams params = new NetParams();
			stakeno = stakeno.substring(1, 17); // 取桩编号中间16位作为主键
			params.addBodyParameter("sid", stakeno);
			HttpUtils http = new HttpUtils();
			// Uses the shared cookie store so the request carries the app's session cookies.
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/stake", params, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(StakeDetailActivity.this);
					dialog.setMessage("请稍后……");
					dialog.show();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String msg = responseInfo.result;
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(msg);
						// A missing "success" key throws JSONException, which reaches STAKE_ERROR
						// with the exception text.
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							// data is assigned before the message is sent because the STAKE_DATA
							// case reads the field.
							data = jsonObject.getJSONObject("data");
							mHandler.sendEmptyMessage(STAKE_DATA);
						} else {
							mHandler.obtainMessage(STAKE_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(STAKE_ERROR, e.getMessage()).sendToTarget();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					mHandler.obtainMessage(STAKE_ERROR, msg).sendToTarget();
				}
			});
		} else {
			// No request is made for a bad code; only the error toast shows and the detail fields
			// stay unfilled.
			mHandler.obtainMessage(STAKE_ERROR, "桩编号格式有误！").sendToTarget();
		}
	}
	
	/*** 点击充电按钮 */
	public void chargeClick(View v) {
		// 默认使用1号充电枪
		gunno = "1";
		// This button always charges with gun 1.
		stakeCharge("1");
	}
	
	/**
	 * The parameter shadows the field, and chargeReady reads the field. Callers must set the gunno
	 * field first, as every caller here does.
	 */
	private void stakeCharge(String gunno) {
		NetParams params = new NetParams();
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("gunno", gunno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade2/readychg", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				dialog = CustomProgressDialog.createDialog(StakeDetailActivity.this);
				dialog.setMessage("正在充电鉴权……");
				dialog.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String msg = responseInfo.result;
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						final JSONObject dataObj = jsonObject.getJSONObject("data");
						mHandler.obtainMessage(STAKE_STARTUP, dataObj).sendToTarget();
					} else {
						mHandler.obtainMessage(STAKE_ERROR, jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					// Parse errors are replaced by a fixed message rather than the exception text.
					mHandler.obtainMessage(STAKE_ERROR, "启动充电操作出现异常，请检查后重试！").sendToTarget();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.obtainMessage(STAKE_ERROR, msg).sendToTarget();
			}
		});
	}

	/**
	 * 点击拨打电话
	 */
	public void callPerson(View v) {
		TextView mobile = (TextView) this.findViewById(R.id.txt_stake_mobile);
		String phoneNumber = mobile.getText().toString();
		if (!StringUtils.isEmpty(phoneNumber)) {
			// Intent.ACTION_DIAL -- 打开拨号器，通过uri传递电话号码
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}
	}

	/** 点击完成按钮退出 */
	public void backBtn(View v) {
		// Unregisters this screen from the application's activity list before finishing.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	
	//部分桩可能具备二把电枪，这时动态加载枪的布局信息
	private void inflateLayout(JSONObject data) {
		try {
			// A missing or null "guns", or fewer than 2 entries, falls back to the single charge
			// button. Only the first two entries are used even if more exist.
			if(!data.isNull("guns")) {
				JSONArray ja = (JSONArray) data.get("guns");
				if(ja.length() < 2) {
					stakeChg.setVisibility(View.VISIBLE);
					stakeStatus.setVisibility(View.VISIBLE);
				}
				else {
					ViewStub gunsViewStub = (ViewStub) findViewById(R.id.ll_stake_guns);
					// A ViewStub can be inflated only once; this runs once for the single details
					// request made in onCreate.
					gunsViewStub.inflate();
					JSONObject jo = ja.getJSONObject(0);
					String isfree = StringUtils.getString(jo, "isfree");
					// The gun number is read as an int and turned back into text, e.g. 2 becomes
					// "2".
					final String gunno1 = String.valueOf(StringUtils.getInt(jo, "gunno"));
					TextView gun1Status = (TextView) findViewById(R.id.txt_gun1_status);
					deviceStatus(gun1Status, isfree);
					// Only a free gun ("99") gets the highlighted background and a click listener;
					// busy, faulty or offline guns keep a start view that does nothing.
					if("99".equals(isfree)) {
						TextView gun1Start = (TextView) findViewById(R.id.txt_gun1_start);
						gun1Start.setBackgroundResource(R.drawable.charge_type_slow);
						gun1Start.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The field is set before the request so chargeReady forwards the
								// tapped gun.
								gunno = gunno1;
								stakeCharge(gunno1);
							}
						});
					}
					jo = ja.getJSONObject(1);
					isfree = StringUtils.getString(jo, "isfree");
					final String gunno2 = String.valueOf(StringUtils.getInt(jo, "gunno"));
					TextView gun2Status = (TextView) findViewById(R.id.txt_gun2_status);
					deviceStatus(gun2Status, isfree);
					if("99".equals(isfree)) {
						TextView gun2Start = (TextView) findViewById(R.id.txt_gun2_start);
						gun2Start.setBackgroundResource(R.drawable.charge_type_slow);
						gun2Start.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								gunno = gunno2;
								stakeCharge(gunno2);
							}
						});
					}
				}
			}
			else {
				stakeChg.setVisibility(View.VISIBLE);
				stakeStatus.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e) {
			// A failure here is only logged, so any gun views already set up keep their state.
			e.printStackTrace();
		}
	}
	
	private void chargeReady(final JSONObject dataObj) {
		try {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// stakeno and amt come from the authorisation response, while staketype and gunno come
			// from this screen's fields. A missing key throws and opens nothing.
			bundle.putString("stakeno", dataObj.getString("stakeno"));
			bundle.putString("amt", dataObj.getString("amt"));
			bundle.putString("staketype", staketype);
			bundle.putString("gunno", gunno);
			// The values are nested in a Bundle under the single "data" extra.
			intent.putExtra("data", bundle);
			intent.setClass(StakeDetailActivity.this, ChargeReadyActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Log.e("evcg", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置桩状态
	 */
	private void deviceStatus(TextView view, String isfree) {
		// Maps the status code: "99" free in green, "0" busy in red, "1" fault in orange, and
		// anything else, including null, offline in grey.
		if("99".equals(isfree)) {
			view.setText("空闲");
			view.setTextColor(getResources().getColor(R.color.green));
		}
		else if("0".equals(isfree)) {
			view.setText("忙碌");
			view.setTextColor(Color.RED);
		}
		else if("1".equals(isfree)) {
			view.setText("故障");
			view.setTextColor(getResources().getColor(R.color.orange));
		} 
		else {
			view.setText("离线");
			view.setTextColor(Color.GRAY);
		}
	}
}
