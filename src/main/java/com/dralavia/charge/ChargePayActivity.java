/*
 * Runs the payment screen for a finished charging trade: it shows the trade number, amount, stake
 * number and address from the launching Intent. It sends the trade to one of four server
 * endpoints, chosen by the amount and the selected radio button. Every network callback reports
 * through mHandler, which runs on the main thread and opens the success or failure screens, shows
 * error toasts, and finishes earlier activities in the charging flow. The Alipay and WeChat paths
 * first fetch order data from the server, then hand it to the payment SDK on a worker thread.
 * Separate good/bad review buttons post a rating for the same trade.
 */
package com.dralavia.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tallalix.zxing.activity.CaptureActivity;
import com.dralavia.MainApplication;
import com.dralavia.R;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trade data arrives as Intent extras in onCreate and must be read before initView, which copies
 * it into the views.
 */
public class ChargePayActivity extends BaseActivity {
	
	/**
	 * These constants are the msg.what codes that mHandler dispatches on; each request callback or
	 * worker thread chooses one to report its outcome.
	 */
	private static final int SDK_PAY_FLAG = 0;
	private static final int SDK_CHECK_FLAG = 1;
	private static final int TRADE_PAY_ERROR = 2;
	private static final int TRADE_PAY_ZERO = 3;
	private static final int TRADE_PAY_SUCC = 4;
	/**
	 * A single dialog field is shared by every request: each onStart replaces it, and the matching
	 * onSuccess or onFailure dismisses whatever it currently holds.
	 */
	private CustomProgressDialog dialog = null;
	
	/**
	 * Passed on to the success screen as "verify" and, on the WeChat path, stored in
	 * WXPayEntryActivity.verify.
	 */
	private String random;
	private String tradeno;
	private String money;
	/**
	 * Review state as sent to the server: "0" means the good icon is pressed, "1" the bad one; any
	 * other value leaves both icons as the layout sets them.
	 */
	private String review;
	private String stakeno;
	private String addr;
	
	private RadioGroup radioGroup;
	private RadioButton alipayRadio;
	private RadioButton wechatRadio;
	private RadioButton balanceRadio;
	
	/**
	 * Holds the value the radio listener last set, and chargePay dispatches on it; it starts as
	 * "balance" until the group reports a change.
	 */
	private String payStyle = "balance";
	private ImageView goodReview = null;
	private ImageView badReview = null;
	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_pay);
		// The WeChat API object is created and registered here so doWechat can later call sendReq
		// on it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		Intent intent = getIntent();
		// Any missing extra comes back as null; money stays null in that case, and chargePay then
		// reports that no amount is set.
		random = intent.getStringExtra("random");
		tradeno = intent.getStringExtra("tradeno");
		review = intent.getStringExtra("review");
		money = intent.getStringExtra("amt");
		stakeno=intent.getStringExtra("stakeno");
		addr=intent.getStringExtra("addr");
		initView();
	}
	
	private void initView(){
		TextView txt_flow = (TextView)findViewById(R.id.txt_flow_no);
		txt_flow.setText(tradeno);
		
        TextView txt_amt = (TextView)findViewById(R.id.txt_rcv_amt);
        // The amount is shown as given, with the yuan sign appended, e.g. "12.50" becomes
        // "12.50元".
        txt_amt.setText(money + "元");
		
        TextView stakeNo=(TextView)findViewById(R.id.txt_stake_no);
        stakeNo.setText(stakeno);
        TextView stakeAddr=(TextView)findViewById(R.id.txt_stake_addr);
        stakeAddr.setText(addr);
        
		radioGroup = (RadioGroup) findViewById(R.id.rg_group_type);
		alipayRadio = (RadioButton)findViewById(R.id.rb_alipay);
		wechatRadio = (RadioButton)findViewById(R.id.rb_wechat);
		balanceRadio = (RadioButton)findViewById(R.id.rb_balance);
		// Maps the checked button to the payStyle string; an id matching none of the three leaves
		// payStyle unchanged.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == alipayRadio.getId()) {
					payStyle = "alipay";
				} else if (checkedId == wechatRadio.getId())	{
					payStyle = "wechat";
				} else if(checkedId == balanceRadio.getId()) {
					payStyle = "balance";
				}
			}
		});
		
		goodReview = (ImageView)findViewById(R.id.img_good_review);
		badReview = (ImageView)findViewById(R.id.img_bad_review);
		// Restores any existing review, so a trade already rated shows the pressed icon on entry.
		if ("0".equals(review)) {
			goodReview.setImageResource(R.drawable.icon_good_pressed);
			badReview.setImageResource(R.drawable.icon_bad_normal);
		} else if ("1".equals(review)) {
			goodReview.setImageResource(R.drawable.icon_good_normal);
			badReview.setImageResource(R.drawable.icon_bad_pressed);
		}
	}
	
	/**
	 * The amount text picks the route: "-3" shows a toast, "0" or "0.00" parses to 0.0 and goes to
	 * dealTradeZero, and "12.50" goes to the gateway chosen by payStyle.
	 */
	public void chargePay(View view) {
		if (!StringUtils.isEmpty(money)) {
			double amount = Double.parseDouble(money);
			if(amount < 0){
				UIHelper.ToastMessage(ChargePayActivity.this, "请确认支付金额有效，然后重新支付");
			} else if(amount == 0){
				dealTradeZero();
			} else {
				// The alipay test stands apart from the wechat/balance chain; that is harmless
				// because payStyle can match only one of the three strings.
				if("alipay".equals(payStyle)){
					doAlipay();
				}
				if("wechat".equals(payStyle)){
					doWechat();
				} else if("balance".equals(payStyle)){
					doBalance();
				}
			}
		} else {
			UIHelper.ToastMessage(ChargePayActivity.this, "请确认金额，然后开始支付");
		}
	}
	
	/**
	 * Posts the amount and trade number to the server, which answers with JSON holding success and
	 * either data (the order string for the Alipay SDK) or message.
	 */
	private void doAlipay(){
		NetParams params = new NetParams();
		params.addBodyParameter("money", money);
		params.addBodyParameter("tradeno", tradeno);
		HttpUtils http = new HttpUtils();
		// Sharing HttpCookieStore.cookieStore sends the app's existing session cookies with the
		// request; every request in this class does the same.
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/chg/alipay", params,
			new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(ChargePayActivity.this);
					dialog.setMessage("支付交易进行中...");
					dialog.show();
				}
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) dialog.dismiss();
					final String msg = responseInfo.result;
					// PayTask.pay returns only when the Alipay flow ends, so the parsing and the
					// SDK call run on a new thread, and the result goes back through mHandler
					// instead of touching views here.
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject.getString("success");
								if("true".equals(success)){
									String payInfo = jsonObject.getString("data");
									PayTask alipay = new PayTask(ChargePayActivity.this);
									// The returned result string is wrapped in a SDK_PAY_FLAG
									// message and is later parsed by PayResult on the main thread.
									String result = alipay.pay(payInfo, true);
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}else{
									mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
								}
							} catch (Exception e) {
								mHandler.obtainMessage(TRADE_PAY_ERROR, "解析返回数据时出现异常！").sendToTarget();
								e.printStackTrace();
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) dialog.dismiss();
					// The library's failure text becomes the toast text; a null msg is dropped by
					// the TRADE_PAY_ERROR branch's null check.
					mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
				}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// Only the status "9000" counts as paid here; "8000" just shows a toast, "4000"
				// and "6002" open the failure screen with different messages, and any other status
				// is ignored.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				String totalFee = payResult.getTotal_fee();
				if (TextUtils.equals(resultStatus, "9000")) {
					Intent intent = new Intent();
					intent.putExtra("verify", random);
					intent.putExtra("tradeno", tradeno);
					// The amount shown on success comes from the SDK result's total fee, not from
					// the money field.
					intent.putExtra("amt", totalFee);
					intent.putExtra("stakeno",stakeno);
					intent.setClass(ChargePayActivity.this, PayResultSuccActivity.class);
					startActivity(intent);
					
					// Matches are gathered into tmp first and finished in a second loop, so
					// removeActivity is never called while mList itself is being iterated.
					List<Activity> list = MainApplication.getInstance().mList;
					List<Activity> tmp = new ArrayList<Activity>();
					for(Activity act : list){
						if(act instanceof ChargeEndActivity || act instanceof ChargeDetailActivity || act instanceof StakeChgDetailActivity){
							tmp.add(act);
						}
					}
					for(Activity act : tmp){
						MainApplication.getInstance().removeActivity(act);
						act.finish();
					}
					// After the success screen starts, this screen also leaves the activity list
					// and finishes, so Back does not return to a paid trade.
					backBtn(null);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(ChargePayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "4000")) {
					Intent intent = new Intent();
					intent.putExtra("msg", "订单支付失败");
					intent.setClass(ChargePayActivity.this, PayResultFailActivity.class);
					startActivity(intent);
				} else if (TextUtils.equals(resultStatus, "6002")) {
					Intent intent = new Intent();
					intent.putExtra("msg", "网络连接出错");
					intent.setClass(ChargePayActivity.this, PayResultFailActivity.class);
					startActivity(intent);
				}
			}
				break;
			case SDK_CHECK_FLAG: {
				if(msg.obj != null){
					UIHelper.ToastMessage(ChargePayActivity.this, "检查结果为：" + msg.obj);
				}
			}
				break;
			case TRADE_PAY_ERROR: {//支付异常
				if(msg.obj != null){
					UIHelper.ToastMessage(ChargePayActivity.this, msg.obj.toString());
				}
			}
				break;
			// Unlike the Alipay branch, this cleanup also finishes CaptureActivity and the two
			// charge-start activities, but not ChargeEndActivity; the displayed amount is fixed at
			// "0.00".
			case TRADE_PAY_ZERO: {//支付0元
				Intent intent = new Intent();
				intent.putExtra("verify", random);
				intent.putExtra("tradeno", tradeno);
				intent.putExtra("amt", "0.00");
				intent.setClass(ChargePayActivity.this, PayResultSuccActivity.class);
				startActivity(intent);
				
				List<Activity> list = MainApplication.getInstance().mList;
				List<Activity> tmp = new ArrayList<Activity>();
				for(int i=0;i<list.size();i++){
					Activity activity = list.get(i);
					if(activity instanceof ChargeDetailActivity || activity instanceof CaptureActivity || activity instanceof ChargeStartAcActivity || activity instanceof ChargeStartDcActivity || activity instanceof StakeChgDetailActivity){
						tmp.add(activity);
					}
				}
				for(int i=0;i<tmp.size();i++){
					Activity activity = tmp.get(i);
					MainApplication.getInstance().removeActivity(activity);
					activity.finish();
				}
				backBtn(null);
			}
				break;
			// The balance path passes money as the amount and an empty verify value, and it
			// finishes only this screen.
			case TRADE_PAY_SUCC: {//余额支付成功
				Intent intent = new Intent();
				intent.setClass(ChargePayActivity.this, PayResultSuccActivity.class);
				intent.putExtra("amt", money);
				intent.putExtra("tradeno", tradeno);
				intent.putExtra("verify", "");
				startActivity(intent);
				backBtn(null);
			}
				break;
			}
		}
	};
	
	/**
	 * The server returns only prepayid, appid and mchid; the app builds the rest of the PayReq
	 * itself, including the nonce, timestamp and signature.
	 */
	private void doWechat(){
		NetParams params = new NetParams();
		params.addBodyParameter("money", money);
		params.addBodyParameter("tradeno", tradeno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL + "a/app/chg/wechat",params,
			new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(ChargePayActivity.this);
					dialog.setMessage("正在获取预支付订单...");
					dialog.show();
				}
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) dialog.dismiss();
					final String msg = responseInfo.result;
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject.getString("success");
								if("true".equals(success)){
									JSONObject data = jsonObject.getJSONObject("data");
									String prepayid =  data.getString("prepayid");
									String appid =  data.getString("appid");
									String mchid =  data.getString("mchid");
									
									PayReq req = new PayReq();
									req.appId			= appid;
									req.partnerId		= mchid;
									req.prepayId		= prepayid;
									// The package field is the text "prepay_id=" followed by the
									// id, e.g. "prepay_id=wx123"; the signed list below uses this
									// same value.
									req.packageValue	= "prepay_id=" + prepayid;
									req.nonceStr		= WechatUtil.genNonceStr();
									req.timeStamp		= String.valueOf(WechatUtil.genTimeStamp());
									
									// The six pairs are added in alphabetical key order (appid,
									// noncestr, package, partnerid, prepayid, timestamp), and they
									// use the same values as the fields of req.
									List<NameValuePair> signParams = new LinkedList<NameValuePair>();
									signParams.add(new BasicNameValuePair("appid", req.appId));
									signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
									signParams.add(new BasicNameValuePair("package", req.packageValue));
									signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
									signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
									signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
									req.sign = WechatUtil.genAppSign(signParams);
									
									Log.e("orion",signParams.toString());
									
									// Trade details are left in WXPayEntryActivity's static fields
									// before sendReq because, unlike the other paths, this one
									// never opens a result screen itself.
									WXPayEntryActivity.type = "chg";
									WXPayEntryActivity.tradeno = tradeno;
									WXPayEntryActivity.verify = random;
									WXPayEntryActivity.fee = money+"";
									WXPayEntryActivity.stakeno=stakeno;
									
									api.sendReq(req);
								}else{
									mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
								}
							} catch (Exception e) {
								mHandler.obtainMessage(TRADE_PAY_ERROR, "解析返回数据时出现异常！").sendToTarget();
								e.printStackTrace();
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) dialog.dismiss();
					mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
				}
		});
	}
	
	/**
	 * Only the trade number is sent; the amount to charge is not part of the request.
	 */
	private void doBalance(){
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL + "a/app/trade/paychg",params,
			new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(ChargePayActivity.this);
					dialog.setMessage("请稍后……");
					dialog.show();
				}
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) dialog.dismiss();
					final String msg = responseInfo.result;
					// This parsing runs directly in the callback rather than on a new thread,
					// because no blocking SDK call follows it.
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if("true".equals(success)){
							mHandler.sendEmptyMessage(TRADE_PAY_SUCC);
						}else{
							mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(TRADE_PAY_ERROR, "结算出现异常，请稍后重试！").sendToTarget();
						e.printStackTrace();
					}
				}
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) dialog.dismiss();
					mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
				}
		});
	}
	
	/**
	 * Called only when the amount parses to exactly zero; it asks the server to close the trade
	 * without payment.
	 */
	private void dealTradeZero(){
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST,AppHelper.HTTPRUL + "a/app/trade/tradezero",params,
			new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(ChargePayActivity.this);
					dialog.setMessage("请稍后……");
					dialog.show();
				}
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) dialog.dismiss();
					final String msg = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if("true".equals(success)){
							// The text attached here is not read: the TRADE_PAY_ZERO branch never
							// uses msg.obj.
							mHandler.obtainMessage(TRADE_PAY_ZERO, "充电完成！").sendToTarget();
						}else{
							mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(TRADE_PAY_ERROR, "解析返回结果出现异常！").sendToTarget();
						e.printStackTrace();
					}
				}
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) dialog.dismiss();
					mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
				}
		});
	}
	
	/**
	 * Removes this screen from MainApplication's list before finishing it; the handler branches
	 * call it with a null view.
	 */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	/**
	 * Shows the Alipay SDK version string as a toast.
	 */
	public void getSDKVersion() {
	    PayTask payTask = new PayTask(this);
	    String version = payTask.getVersion();
	    Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Skips the request when the trade is already rated good; the icons change at once, before the
	 * server answers.
	 */
	public void doGoodReview(View view){
		if(!"0".equals(review)){
			goodReview.setImageResource(R.drawable.icon_good_pressed);
			badReview.setImageResource(R.drawable.icon_bad_normal);
			
			doReview("0");
		}
	}
	
	/**
	 * Mirrors doGoodReview for a bad rating, sending "1".
	 */
	public void doBadReview(View view){
		if(!"1".equals(review)){
			goodReview.setImageResource(R.drawable.icon_good_normal);
			badReview.setImageResource(R.drawable.icon_bad_pressed);
			
			doReview("1");
		}
	}
	
	/**
	 * The review field is updated only after the server reports success; on failure the icons keep
	 * the new choice while review keeps the old value, so tapping the same button again sends the
	 * request again.
	 */
	private void doReview(final String r){
		NetParams params = new NetParams();
		params.addBodyParameter("tradeno", tradeno);
		params.addBodyParameter("review", r);
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/chg/review", params,
			new RequestCallBack<String>() {
				@Override
				public void onStart() {
					dialog = CustomProgressDialog.createDialog(ChargePayActivity.this);
					dialog.setMessage("请稍后...");
					dialog.show();
				}
				public void onLoading(long total, long current, boolean isUploading) {}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) dialog.dismiss();
					final String msg = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if("true".equals(success)){
							// Because review is now r, repeat taps on the same button are ignored
							// by doGoodReview or doBadReview.
							review = r;
						}else{
							mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(TRADE_PAY_ERROR, "评价失败！").sendToTarget();
						e.printStackTrace();
					}
				}
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) dialog.dismiss();
					// Review failures share the TRADE_PAY_ERROR toast used by the payment paths.
					mHandler.obtainMessage(TRADE_PAY_ERROR, msg).sendToTarget();
				}
		});
	}
}
