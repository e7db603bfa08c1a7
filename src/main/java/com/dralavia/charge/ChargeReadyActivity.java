/*
 * Waits up to 120 seconds for the user to start charging at the stake and gun passed in the "data"
 * bundle, then either starts the charge or cancels it. A background thread counts the shared
 * volatile field time up from 0 once per second and posts READY_DATA, so mHandler redraws the
 * SeekCircle; the circle's progress listener refreshes the remaining-seconds label. Tapping the
 * start area POSTs startchg, and mHandler either routes the reply to the DC or AC charging page
 * according to staketype or toasts an error. Timing out, or confirming the back dialog, POSTs
 * quitchg, and its reply finishes every tracked ChargeReadyActivity.
 */
package com.dralavia.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.seekcircle.SeekCircle;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeReadyActivity extends BaseActivity {

	private Context context = null;
	private CustomProgressDialog dialog = null;
	
	/**
	 * Seconds elapsed, written by both the countdown thread and the UI thread: 0 to 120 is a live
	 * countdown, 121 means it ran out, and 150 marks it as abandoned.
	 */
	private volatile int time = 0;
	private String stakeno;
	private String gunno;
	private String staketype;
	
	private static final int READY_DATA = 0;
	private static final int READY_STARTUP = 1;    //启动
	private static final int READY_ERROR = 2;
	private static final int READY_FINISH = 3;
	
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.charge_ready);
		pageName = "ChargeReadyActivity";
		
		context = this;
	    Bundle bundle = this.getIntent().getBundleExtra("data");
	    stakeno = bundle.getString("stakeno");
	    gunno = bundle.getString("gunno");
	    staketype = bundle.getString("staketype");
	    String amt = bundle.getString("amt");
	    
	    /**底金额赋值**/
	    TextView usrAmt = (TextView) findViewById(R.id.txt_user_amt);
	    usrAmt.setText(amt);
	    
	    /**读表等待**/
	    SeekCircle seekCircle = (SeekCircle) findViewById(R.id.seekCircle);
	    seekCircle.setOnSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekCircle seekCircle) {
			}
			@Override
			public void onStartTrackingTouch(SeekCircle seekCircle) {
			}
			@Override
			public void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser) {
				updateText();
			}
		});
	    updateText();
	    
	    // Posts one READY_DATA per second while time goes from 0 through 120, 121 ticks in all,
	    // after which time is 121; if another path sets time to 150, the loop ends early.
	    Thread readtd = new Thread() {
			public void run() {
				while(time <= 120){
					mHandler.obtainMessage(READY_DATA, "").sendToTarget();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					time++;
				}
				// Only a countdown that ran its full course reaches exactly 121; the value 150,
				// set by the back dialog or onDestroy, fails this test, so the automatic quitChg
				// is skipped.
				if(time == 121){
					backBtnNull();
				}
			}
	    };
	    readtd.start();
	    
	    LinearLayout chgStart = (LinearLayout) findViewById(R.id.ll_chg_start);
	    chgStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only stakeno and gunno are sent; the session comes from the shared cookie store.
				NetParams params = new NetParams();
		    	params.addBodyParameter("stakeno", stakeno);
		    	params.addBodyParameter("gunno", gunno);
				
				HttpUtils http = new HttpUtils();
				http.configCookieStore(HttpCookieStore.cookieStore);
				http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/trade2/startchg", params, new RequestCallBack<String>(){

					@Override
					public void onStart() {
						// The dialog field is replaced on each request, and mHandler dismisses it
						// on either READY_STARTUP or READY_ERROR.
						dialog = CustomProgressDialog.createDialog(context);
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
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							// The success flag is compared as the string "true". On success only
							// the data object is passed on, and mHandler reads its tradeno later.
							if ("true".equals(success)) { //解析返回JSON字符串
								JSONObject dataObj = jsonObject.getJSONObject("data");
								mHandler.obtainMessage(READY_STARTUP, dataObj).sendToTarget();
							} else {
								String message = jsonObject.getString("message");
								mHandler.obtainMessage(READY_ERROR, message).sendToTarget();
							}
						} catch (JSONException e) {
							// Malformed JSON, or a missing success, data or message key, lands
							// here and is shown as a generic error.
							mHandler.obtainMessage(READY_ERROR, "启动充电操作出现异常，请检查后重试！").sendToTarget();
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failures reuse the error path and show the library's message
						// text.
						mHandler.obtainMessage(READY_ERROR, msg).sendToTarget();
					}
		        });
			}
		});
	}
	
	private void updateText() {
		SeekCircle seekCircle = (SeekCircle) findViewById(R.id.seekCircle);
        TextView textProgress = (TextView) findViewById(R.id.txt_chg_time);
        if (textProgress != null && seekCircle != null) {
            seekCircle.getProgress();
            // Shows the seconds left; for example, time 30 gives 90.
            textProgress.setText(120-time+"");
        }
    }
	
	/**
	 * back
	 * @param view
	 */
	public void backBtn(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要取消此次充电吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Setting 150 before quitChg makes the countdown loop exit and its time == 121
				// check fail, so the thread adds no second quit request.
				time = 150; //时间制为无效值
				quitChg();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * back too
	 */
	public void backBtnNull() {
		// Called from the countdown thread once time reaches 121.
		quitChg();
	}
	
	/**返回键**/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press of the back key opens the confirmation. The method returns true for
	    // every key, so the system's default back handling never finishes this page.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要取消此次充电吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					time = 150; //时间制为无效值
					dialog.dismiss();
					quitChg();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
	    }
	    return true;
	}
	
	/**
	 * handler
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case READY_DATA:
					SeekCircle seekCircle = (SeekCircle) findViewById(R.id.seekCircle);
					// Progress is the raw elapsed seconds, 0 to 120.
					seekCircle.updateProgress(time);
					break;
					
				case READY_STARTUP: //启动------------
					if (dialog != null) {
						dialog.dismiss();
					}
					
					try {
						if (msg.obj != null) {
							JSONObject dataObj = (JSONObject) msg.obj;
							Intent intent = new Intent();
							intent.putExtra("stakeno", stakeno);
							intent.putExtra("tradeno", dataObj.getString("tradeno"));
							intent.putExtra("gunno", gunno);
							// Stake type "1" opens the DC charging page; any other value,
							// including null, opens the AC page. The new page receives stakeno,
							// the server's tradeno and gunno.
							if ("1".equals(staketype)) {
								intent.setClass(ChargeReadyActivity.this, ChargeStartDcActivity.class);
							} else {
								intent.setClass(ChargeReadyActivity.this, ChargeStartAcActivity.class);
							}
							startActivity(intent);
							
							// Finishes every ChargeReadyActivity still registered with the
							// application, not only this one.
							List<Activity> list = MainApplication.getInstance().mList;
							for(Activity act : list){
								if(act instanceof ChargeReadyActivity){
									MainApplication.getInstance().removeActivity(act);
									act.finish();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("evcg", e.getMessage());
					}					
					break;
					
				case READY_ERROR: //ERROR-------------
					if (dialog != null) {
						dialog.dismiss();
					}
					
					if (msg.obj != null) {
						UIHelper.ToastMessage(ChargeReadyActivity.this, msg.obj.toString());
					}
					break;
					
				case READY_FINISH://关闭上个页面
					List<Activity> list = MainApplication.getInstance().mList;
					for(Activity act : list){
						if(act instanceof ChargeReadyActivity){
							MainApplication.getInstance().removeActivity(act);
							act.finish();
						}
					}
					break;
	
				default:
					break;
			}
		}
	};
	
	/**
	 * 取消充电
	 */
	private void quitChg() {
		NetParams params = new NetParams();
		params.addBodyParameter("stakeno", stakeno);
		params.addBodyParameter("gunno", gunno);
		
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL+"a/app/trade2/quitchg", params, new RequestCallBack<String>(){

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Success and failure both post READY_FINISH, so the page closes whether or not
				// the cancel reached the server; the reply body is not read.
				mHandler.sendEmptyMessage(READY_FINISH);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.sendEmptyMessage(READY_FINISH);
			}
        });
	}

	@Override
	protected void onDestroy() {
		// Marks the countdown as abandoned, so the thread stops within about a second and sends no
		// cancel after the page is gone.
		time = 150; //时间制为无效值
		super.onDestroy();
	}
}
