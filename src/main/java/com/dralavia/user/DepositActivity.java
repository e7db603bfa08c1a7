/*
 * Lets the user top up an account balance through Alipay or WeChat Pay. On creation it asks the
 * server for the current balance and an exchange rate. The user picks an amount from a resource
 * list, and the screen shows that amount converted by the rate. Paying asks the server for an
 * order and hands it to the chosen payment SDK. Network callbacks and background pay threads
 * report back only through mHandler, which changes the UI; amt, realamt, payno, chg_rate and
 * payStyle are shared between these steps.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.charge.PayResultFailActivity;
import com.dralavia.charge.PayResultSuccActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.pay.alipay.PayResult;
import com.dralavia.pay.wechat.WechatUtil;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.dralavia.utils.UIHelper;
import com.dralavia.wxapi.WXPayEntryActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The starting order number and amount come from the intent extras "payno" and "amt".
 */
public class DepositActivity extends BaseActivity {
	/**
	 * Values of Message.what that mHandler switches on; each case reads msg.obj as a string.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static final int TRADE_AMT_BALANCE = 3;
	private static final int TRADE_PAY_ERROR = 4;
	
	private Context context = null;
	private TextView money, realmoney;
	private IWXAPI api;
	private CustomProgressDialog dialog = null;
	/**
	 * payno starts as the intent extra and is overwritten by the order number in each server pay
	 * reply. amt is the chosen amount as text. realamt is amt times chg_rate, formatted to two
	 * decimals, and is sent alongside amt. chg_rate stays 1 until the balance reply sets it; for
	 * example, amt "100" with rate 0.5 gives realamt "50.00".
	 */
	private String payno, amt, realamt;
	private Dialog depositDialog = null;
	/**
	 * Holds the raw amount strings in the same order as the displayed list, so a clicked position
	 * maps back to a number without the currency suffix.
	 */
	private ArrayList<HashMap<String, Object>> amtList;
	private RadioGroup radioGroup;
	private RadioButton alipayRadio, wechatRadio;
	
	/**
	 * Set by the radio listener and read by chargePay; the default means Alipay is used if the
	 * user never touches the radio group.
	 */
	private String payStyle = "alipay";
	
	/**汇率*/
	private double chg_rate = 1;

	/**
	 * Created on the main thread, so every case runs there; pay threads and HTTP callbacks post
	 * here instead of touching views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((String) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				@SuppressWarnings("unused")
				String resultInfo = payResult.getResult();
				// Only resultStatus drives the branch below; the result text is read but not used.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					Intent intent = new Intent();
					// The success screen gets realamt, the converted amount, not amt, together
					// with the payno that the server reply just set. This screen then closes
					// itself.
					intent.putExtra("tradeno", payno);
					intent.putExtra("amt", realamt);
					intent.putExtra("payType", "alipay");
					intent.setClass(DepositActivity.this, PayResultSuccActivity.class);
					startActivity(intent);
					backBtn(null);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000” 代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						// Leaves the user on this screen with only a toast, so they can still
						// retry.
						Toast.makeText(DepositActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						if (TextUtils.equals(resultStatus, "4000")) {
							// Statuses 4000 and 6002 open the failure screen with different
							// messages; any other non-success status only shows a toast.
							Intent intent = new Intent();
							intent.putExtra("msg", "订单支付失败");
							intent.setClass(DepositActivity.this, PayResultFailActivity.class);
							startActivity(intent);
						} else if(TextUtils.equals(resultStatus, "6002")){
							Intent intent = new Intent();
							intent.putExtra("msg", "网络连接出错");
							intent.setClass(DepositActivity.this, PayResultFailActivity.class);
							startActivity(intent);
						}else {
							Toast.makeText(DepositActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
						}

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				UIHelper.ToastMessage(DepositActivity.this, "检查结果为：" + msg.obj);
				break;
			}
			case TRADE_AMT_BALANCE: {
				if (msg.obj != null) {
					// The reply carries the new chg_rate, so realamt is recomputed here for an
					// amount that came from the intent before the rate was known; amt "20" at rate
					// 6.5 shows "130.00".
					TextView balance = (TextView) findViewById(R.id.txt_account_balance);
					balance.setText(StringUtils.formatDec(msg.obj.toString()));
					if(StringUtils.isEmpty(amt)){
						realamt = "";
						realmoney.setText("");
					}else{
						DecimalFormat df = new DecimalFormat("0.00");
						realamt = df.format(Double.parseDouble(amt)*chg_rate);
						realmoney.setText(realamt);
					}
				}
				break;
			}
			// Shows a server message, JSON parse text or HTTP failure text from any of the three
			// requests.
			case TRADE_PAY_ERROR: {
				if (msg.obj != null) {
					UIHelper.ToastMessage(DepositActivity.this, msg.obj.toString());
				}
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_deposit);
		pageName = "DepositActivity";
		context = this;
		// The reply can only be handled after onCreate returns, because it goes through mHandler
		// on the main thread, so realmoney is assigned before it is used.
		accountBalance();
		// Registration lets api.sendReq in doWechat hand requests to the WeChat app.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		Intent intent = getIntent();
		payno = intent.getStringExtra("payno");
		amt = intent.getStringExtra("amt");
		//实际支付金额
		realmoney = (TextView) findViewById(R.id.txt_real_money);
		money = (TextView) findViewById(R.id.txt_account_money);
		// Tapping the amount field opens the amount picker dialog, not a text editor.
		money.setOnClickListener(new depositBtnClickListiner());
		money.setText(amt);
		
		radioGroup = (RadioGroup)findViewById(R.id.rg_group_type);
		alipayRadio = (RadioButton)findViewById(R.id.rb_alipay);
		wechatRadio = (RadioButton)findViewById(R.id.rb_wechat);
		
		// Any other checked id leaves payStyle unchanged.
		RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int checkId) {  
                //获取被选中单选按钮的id  
                if(checkId == alipayRadio.getId()){
                	payStyle = "alipay";
                }else if(checkId == wechatRadio.getId()){
                	payStyle = "wechat";
                }
            } 
		};
		radioGroup.setOnCheckedChangeListener(radioListener); 
	}
	
	/**
	 * 获取账户余额
	 */
	private void accountBalance() {
		// Sends no body fields; the user session travels through the shared cookie store.
		NetParams params = new NetParams();
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/balance", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {}

					@Override
					public void onLoading(long total, long current,	boolean isUploading) {}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String msg = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								// A success reply must contain both "rate" and "amt"; if either is
								// missing, the JSONException branch shows an error instead.
								chg_rate = Double.parseDouble(jsonObject.getString("rate"));
								mHandler.obtainMessage(TRADE_AMT_BALANCE, jsonObject.getString("amt")).sendToTarget();
							} else {
								mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
							}
						} catch (JSONException e) {
							mHandler.obtainMessage(TRADE_PAY_ERROR, e.getMessage()).sendToTarget();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
						Log.e("evcg", msg);
					}
				});
	}

	/**
	 * send request to server and generate deposit trade
	 * @param view
	 */
	public void chargePay(View view) {
		// The amount is read back from the view that the picker or the intent filled. realamt is
		// not recomputed here; it keeps the value from the last pick or from the balance reply.
		amt =money.getText().toString();
		if(!StringUtils.isEmpty(amt)){
			//判断金额是否合法，可能小于0
			if(Double.parseDouble(amt) <= 0){
				UIHelper.ToastMessage(this, "请确认支付金额有效，然后重新支付");
				return ;
			}
			// payStyle holds a single value, so at most one of the two pay paths runs.
			if("alipay".equals(payStyle)){
				doAlipay();
			}
			if("wechat".equals(payStyle)){
				doWechat();
			}
		}else{
			UIHelper.ToastMessage(this, "请确认金额，然后开始支付");
		}
	}
	
	/**
	 * 支付宝支付
	 */
	private void doAlipay(){
		NetParams params = new NetParams();
		// The server receives both the entered amount and the converted amount, plus the current
		// order number.
		params.addBodyParameter("amt", amt);
		params.addBodyParameter("realamt", realamt);
		params.addBodyParameter("payno", payno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/alipay", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// The progress dialog opens when the request starts and is dismissed in
						// both onSuccess and onFailure.
						dialog = CustomProgressDialog.createDialog(DepositActivity.this);
						dialog.setMessage("支付交易进行中...");
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(dialog != null){
							dialog.dismiss();
						}
						final String msg = responseInfo.result;
						// PayTask.pay blocks until the Alipay flow ends, so it runs on a new
						// thread and its result reaches the main thread as SDK_PAY_FLAG.
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								try{
									JSONObject jsonObject = new JSONObject(msg);
									String success = jsonObject.getString("success");
									// payno is replaced before the success check, and becomes
									// empty when the reply has none; the success screen later
									// reads this value.
									if(jsonObject.has("payno")){
										payno = jsonObject.getString("payno");
									}else{
										payno ="";
									}
									if ("true".equals(success)) {
										String payInfo = jsonObject.getString("data");
										PayTask alipay = new PayTask(DepositActivity.this);
										String result = alipay.pay(payInfo, true);

										Message msg = new Message();
										msg.what = SDK_PAY_FLAG;
										msg.obj = result;
										mHandler.sendMessage(msg);
									} else {
										mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
									}
								}catch (JSONException e) {
									// Any malformed reply is reported with a fixed retry message,
									// not the parser text.
									mHandler.obtainMessage(TRADE_PAY_ERROR, "解析交易数据出现异常，请重试！").sendToTarget();
									e.printStackTrace();
								}
							}
						};
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(dialog != null){
							dialog.dismiss();
						}
						mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
					}
				});
	}
	
	/**
	 * 微信支付
	 */
	private void doWechat(){
		NetParams params = new NetParams();
		params.addBodyParameter("amt", amt);
		params.addBodyParameter("realamt", realamt);
		params.addBodyParameter("payno", payno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/wechat", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						dialog = CustomProgressDialog.createDialog(DepositActivity.this);
						dialog.setMessage(getString(R.string.getting_prepayid));
						dialog.show();
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(dialog != null){
							dialog.dismiss();
						}
						final String msg = responseInfo.result;
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								try{
									JSONObject jsonObject = new JSONObject(msg);
									String success = jsonObject.getString("success");
									// Unlike the Alipay path, a reply without "payno" throws here
									// and ends in the parse-error toast.
									payno = jsonObject.getString("payno");
									if ("true".equals(success)) {
										JSONObject data = jsonObject.getJSONObject("data");
										String prepayid = data.getString("prepayid");
										String appid = data.getString("appid");
										String mchid = data.getString("mchid");
										PayReq req = new PayReq();
										req.appId = appid;
										req.partnerId = mchid;
										req.prepayId = prepayid;
										// WeChat's package field is the prepay id with a
										// "prepay_id=" prefix.
										req.packageValue = "prepay_id="+prepayid;
										req.nonceStr = WechatUtil.genNonceStr();
										req.timeStamp = String.valueOf(WechatUtil.genTimeStamp());
										
										// Keys are listed in ascending order, as WeChat's signing
										// scheme expects; genAppSign signs exactly these six
										// values, so req must not be changed after signing.
										List<NameValuePair> signParams = new LinkedList<NameValuePair>();
										signParams.add(new BasicNameValuePair("appid", req.appId));
										signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
										signParams.add(new BasicNameValuePair("package", req.packageValue));
										signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
										signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
										signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
										
										req.sign = WechatUtil.genAppSign(signParams);

										//传递支付完成的参数
										WXPayEntryActivity.type = "deposit";
										// WeChat returns its result to WXPayEntryActivity, not
										// here, so the trade details are left in its static fields
										// and must be set before sendReq. fee carries amt, not
										// realamt.
										WXPayEntryActivity.payType = "wx";
										WXPayEntryActivity.tradeno = payno;
										WXPayEntryActivity.fee = amt+"";
										// A successful send posts nothing to mHandler; the outcome
										// is handled entirely by WXPayEntryActivity.
										api.sendReq(req);
									} else {
										mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
									}
								}catch (JSONException e) {
									mHandler.obtainMessage(TRADE_PAY_ERROR, "解析交易数据出现异常，请重试！").sendToTarget();
									e.printStackTrace();
								}
							}
						};
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(dialog != null){
							dialog.dismiss();
						}
						mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
					}
				});
	}


	/**
	 * Called from a view click and also with null after an Alipay success. It removes this screen
	 * from the application's activity list and then finishes it.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}


	/**
	 * Each click builds a fresh dialog and a fresh amtList from resources.
	 */
	class depositBtnClickListiner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View listview = factory.inflate(R.layout.user_deposit_money, null);
			ListView depositListView = (ListView) listview.findViewById(R.id.lv_deposit_amt);
			amtList = new ArrayList<HashMap<String, Object>>();
			ArrayList<HashMap<String, Object>> displayList = new ArrayList<HashMap<String, Object>>();
			// The offered amounts come from the depositlist string array resource.
			String[] depositArr = getResources().getStringArray(R.array.depositlist);
			for (int i = 0; i < depositArr.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("amt", depositArr[i]);
				amtList.add(map);
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				// The " 元" suffix is added only to the displayed copy, so amtList keeps parseable
				// numbers.
				map1.put("amt", depositArr[i]+" 元");
				displayList.add(map1);
			}
			String[] names = { "amt"};
			int[] ids = { R.id.txt_deposit_amt};
			SimpleAdapter depositAdapter = new SimpleAdapter(DepositActivity.this, displayList,
					R.layout.user_deposit_money_item, names, ids);
			depositListView.setAdapter(depositAdapter);

			depositListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id){
					// position indexes amtList, which was filled in step with displayList, so it
					// matches the tapped row.
					HashMap<String, Object> msgMap = amtList.get(position);
					amt = (String)msgMap.get("amt");
					if(StringUtils.isEmpty(amt)){
						realamt = "";
						realmoney.setText("");
						money.setText("");
					}else{
						money.setText(amt);
						try {
							DecimalFormat df = new DecimalFormat("0.00");
							// For example, a pick of "50" at chg_rate 1.2 gives realamt "60.00".
							realamt = df.format(Double.parseDouble(amt)*chg_rate);
							realmoney.setText(realamt);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					// depositDialog is assigned below when the dialog is shown, before any row can
					// be tapped.
					depositDialog.dismiss();
				}
			});

			ImageButton img_close = (ImageButton) listview.findViewById(R.id.img_close_button);
			img_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					depositDialog.dismiss();
				}
			});

			AlertDialog.Builder nav_builder = new AlertDialog.Builder(DepositActivity.this);
			nav_builder.setInverseBackgroundForced(true);
			nav_builder.setView(listview); // 自定义dialog
			// The shown dialog is kept so that both the row click and the close button can dismiss
			// it.
			depositDialog =  nav_builder.show();
		}
	}

}
