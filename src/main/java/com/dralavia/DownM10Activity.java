/*
 * Loads the current ten control settings of one piece of equipment and lets the user edit them and
 * send them back. onCreate reads the equipment id from the intent, wires the views and starts a
 * worker thread that posts a monitorM10 request. That thread hands its result to mHandler, which
 * fills the edit fields (MON_DATA) or shows a toast (MON_ERROR). On submit, the listener copies
 * the field texts into the string fields, checks each value against a fixed range and asks for the
 * password. It then posts the values to saveDownM10 on a second thread and reports the outcome
 * through the same handler.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DownM10Activity extends BaseActivity {
	
	/**
	 * What codes mHandler understands: MON_DATA carries the JSONObject of current settings, and
	 * MON_ERROR carries a text to toast, which is also used to report a successful save.
	 */
	private static final int MON_DATA = 0;
	private static final int MON_ERROR = 2;

	private String equipId;
	/**
	 * Stays null until a confirmed submit creates it; the MON_ERROR branch dismisses it, so a load
	 * error before any submit skips the dismiss.
	 */
	private CustomProgressDialog dialog = null;
	private Button btn_Submit;
    private TextView tv_equipid;
    private EditText tv_settemperature,tv_setfurnace,tv_backtemperature,tv_backfurnace,tv_hightigger,tv_lowertigger,
                     tv_upfurnace,tv_lowerfurnace,tv_hotfanopen,tv_mode;
    /**
     * Snapshot of the edit fields taken on each submit click; the upload thread reads these
     * fields, so it sends exactly the strings that passed validation.
     */
    private String settemperature,setfurnace,backtemperature,backfurnace,hightigger,lowertigger,
                  upfurnace,lowerfurnace,hotfanopen,mode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);								//设置窗体为竖屏
        setContentView(R.layout.down_m10);
        
        tv_equipid = (TextView) findViewById(R.id.tv_equipid);
        tv_settemperature = (EditText) findViewById(R.id.tv_settemperature);
        tv_setfurnace = (EditText) findViewById(R.id.tv_setfurnace);
        tv_backtemperature = (EditText) findViewById(R.id.tv_backtemperature);
        tv_backfurnace = (EditText) findViewById(R.id.tv_backfurnace);
        tv_hightigger = (EditText) findViewById(R.id.tv_hightigger);
        tv_lowertigger = (EditText) findViewById(R.id.tv_lowertigger);
        tv_upfurnace = (EditText) findViewById(R.id.tv_upfurnace);
        tv_lowerfurnace = (EditText) findViewById(R.id.tv_lowerfurnace);
        tv_hotfanopen = (EditText) findViewById(R.id.tv_hotfanopen);
        tv_mode = (EditText) findViewById(R.id.tv_mode);
        
    	// When StringUtils.isEmpty reports this id empty, the load thread sends no request and the
    	// fields keep their layout defaults.
    	equipId = getIntent().getStringExtra("equipId");
    	
    	btn_Submit = (Button) findViewById(R.id.btn_User_Submit);
		btn_Submit.setOnClickListener(new SubmitBtnClickListiner());

    	// Opens the curve chart screen for the same equipment by passing equipId on under the same
    	// extra key.
    	findViewById(R.id.tv_tempcurve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DownM10Activity.this, ChartDownCurveActivity.class);
				intent.putExtra("equipId", equipId);
				startActivity(intent);
			}
		});
        
        // The HTTP call runs off the UI thread; its results reach the views only through mHandler.
        new Thread() {
			public void run() {
				Looper.prepare();
				
				if(!StringUtils.isEmpty(equipId)){
					obtainRechgInfo();
				}
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
    	}.start();        
    }
	
	
    /**
     * Posts equipId and turns the reply into one handler message. When IsOk is set and code is
     * "0", the "data" object goes out as MON_DATA. Another code sends the server's "msg" text, and
     * a parse failure or a response that is not OK sends a fixed retry text, both as MON_ERROR.
     */
    public void obtainRechgInfo(){
		String urlStr = AppHelper.HTTPRUL+"api/app/monitorM10";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("equipId",equipId));
		//取得返回页面	
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		boolean isOk = respone.IsOk;
		if(isOk)
		{
			String msg = respone.ResponseText;
			
			try {
				JSONObject jsonObject = new JSONObject(msg);
				// code is compared as text; a numeric 0 in the reply also matches, because
				// getString converts it to the string "0".
				String success = jsonObject.getString("code");
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_DATA, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
			}
		}
		else{
			// A hand-built Message with what and obj set has the same effect as the obtainMessage
			// calls above.
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
    }
    
    
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					JSONObject data;
					try {
						data = (JSONObject)msg.obj;
						// id is always written. Each other field is overwritten only when
						// StringUtils.isEmpty2 rejects its value, so a blank server value leaves
						// the current text. getString throws on a missing key, which skips every
						// later field. For example, if "backfurnace" is absent, the first three
						// edit fields are filled and the remaining seven are left unchanged.
						tv_equipid.setText(data.getString("id"));
						if(!StringUtils.isEmpty2(data.getString("settemperature"))){
							tv_settemperature.setText(data.getString("settemperature"));
						}
						if(!StringUtils.isEmpty2(data.getString("setfurnace"))){
							tv_setfurnace.setText(data.getString("setfurnace"));
						}
						if(!StringUtils.isEmpty2(data.getString("backtemperature"))){
							tv_backtemperature.setText(data.getString("backtemperature"));
						}
						if(!StringUtils.isEmpty2(data.getString("backfurnace"))){
							tv_backfurnace.setText(data.getString("backfurnace"));
						}
						if(!StringUtils.isEmpty2(data.getString("hightigger"))){
							tv_hightigger.setText(data.getString("hightigger"));
						}
						if(!StringUtils.isEmpty2(data.getString("lowertigger"))){
							tv_lowertigger.setText(data.getString("lowertigger"));
						}
						if(!StringUtils.isEmpty2(data.getString("upfurnace"))){
							tv_upfurnace.setText(data.getString("upfurnace"));
						}
						if(!StringUtils.isEmpty2(data.getString("lowerfurnace"))){
							tv_lowerfurnace.setText(data.getString("lowerfurnace"));
						}
						if(!StringUtils.isEmpty2(data.getString("hotfanopen"))){
							tv_hotfanopen.setText(data.getString("hotfanopen"));
						}
						if(!StringUtils.isEmpty2(data.getString("mode"))){
							tv_mode.setText(data.getString("mode"));
						}
					} catch (Exception e) {
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_ERROR:
				// Dismissed for every MON_ERROR message, because success and failure of a save
				// both arrive on this code.
				if(dialog != null){
					dialog.dismiss();
				}
				if (msg.obj != null ) {
					Toast.makeText(DownM10Activity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}	
	};


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the back key routes through backBtn, so the activity is removed from the
		// application's list before finishing; the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Takes a View so it fits a click-handler signature; every caller in this class passes null.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 提交事件
	 */
    private class SubmitBtnClickListiner implements View.OnClickListener {
		/**
		 * The ten texts are read fresh on every click, so edits made after a failed check are
		 * picked up next time.
		 */
		public void onClick(View v) {
			settemperature = tv_settemperature.getText().toString();
			setfurnace = tv_setfurnace.getText().toString();
            backtemperature = tv_backtemperature.getText().toString();
            backfurnace = tv_backfurnace.getText().toString();
            hightigger = tv_hightigger.getText().toString();
            lowertigger = tv_lowertigger.getText().toString();
            upfurnace = tv_upfurnace.getText().toString();
            lowerfurnace = tv_lowerfurnace.getText().toString();
            hotfanopen = tv_hotfanopen.getText().toString();
            mode = tv_mode.getText().toString();
			// 判断数据是否为空,是否在有效范围内	
			if (StringUtils.isEmpty2(settemperature) || 			
				StringUtils.isEmpty2(setfurnace) ||
				StringUtils.isEmpty2(backtemperature) ||
				StringUtils.isEmpty2(backfurnace) ||
				StringUtils.isEmpty2(hightigger) ||
				StringUtils.isEmpty2(lowertigger) ||
				StringUtils.isEmpty2(upfurnace) ||
				StringUtils.isEmpty2(lowerfurnace) ||
				StringUtils.isEmpty2(hotfanopen) ||
				StringUtils.isEmpty2(mode)) {
				Toast.makeText(DownM10Activity.this, "参数信息存在空值！",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(settemperature)<0||StringUtils.toFloat(settemperature)>100){
				Toast.makeText(DownM10Activity.this, "0℃≤室温设定值≤100℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(setfurnace)<=60||StringUtils.toFloat(setfurnace)>=150){
				Toast.makeText(DownM10Activity.this, "60℃＜炉温设定值＜150℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(backtemperature)<0.1||StringUtils.toFloat(backtemperature)>3){
				Toast.makeText(DownM10Activity.this, "0.1℃≤室温回差≤3℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(backfurnace)<5||StringUtils.toFloat(backfurnace)>30){
				Toast.makeText(DownM10Activity.this, "5℃≤炉温回差≤30℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(hightigger)<0.2||StringUtils.toFloat(hightigger)>3){
				Toast.makeText(DownM10Activity.this, "0.2℃≤超温报警值≤3℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(lowertigger)<0.2||StringUtils.toFloat(lowertigger)>3){
				Toast.makeText(DownM10Activity.this, "0.2℃≤低温报警值≤3℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(upfurnace)<100||StringUtils.toFloat(upfurnace)>220){
				Toast.makeText(DownM10Activity.this, "100℃≤炉温上限值≤220℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(lowerfurnace)<=10||StringUtils.toFloat(lowerfurnace)>80){
				Toast.makeText(DownM10Activity.this, "10℃＜炉温下限值≤80℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(hotfanopen)<60||StringUtils.toFloat(hotfanopen)>120){
				Toast.makeText(DownM10Activity.this, "60℃≤热风2开启值≤120℃",Toast.LENGTH_SHORT).show();
			}else if(StringUtils.toFloat(mode)<1||StringUtils.toFloat(mode)>3){
				Toast.makeText(DownM10Activity.this, "1≤工作模式≤3",Toast.LENGTH_SHORT).show();
			}else{
				// A new password form is inflated for each dialog, so an earlier entry is never
				// shown again.
				LinearLayout loginForm = (LinearLayout) getLayoutInflater().inflate(R.layout.user_login_little, null);
				final EditText inputpw = (EditText) loginForm.findViewById(R.id.et_password);
		        new AlertDialog.Builder(DownM10Activity.this).setTitle("下发前请确认密码！").setView(loginForm)
		           .setPositiveButton("确认", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog2, int which) {
						// 确认
						//AppHelper.UserPwd：本地密码
						if(AppHelper.UserPwd.equals(inputpw.getText().toString())){
							// Kept in the activity field rather than a local variable, so the
							// handler's MON_ERROR branch can dismiss it once the save finishes.
							dialog = CustomProgressDialog.createDialog(DownM10Activity.this);
							dialog.setMessage("请稍后……");
							dialog.show();
							
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									String urlStr = AppHelper.HTTPRUL+"api/app/saveDownM10";
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									
									// The equipment id is sent under the key productId here, while
									// the load request used equipId.
									params.add(new BasicNameValuePair("productId",equipId));
									params.add(new BasicNameValuePair("settemperature",settemperature));
									params.add(new BasicNameValuePair("setfurnace",setfurnace));
		                            params.add(new BasicNameValuePair("backtemperature",backtemperature));
		                            params.add(new BasicNameValuePair("backfurnace",backfurnace));
		                            params.add(new BasicNameValuePair("hightigger",hightigger));
		                            params.add(new BasicNameValuePair("lowertigger",lowertigger));
		                            params.add(new BasicNameValuePair("upfurnace",upfurnace));
		                            params.add(new BasicNameValuePair("lowerfurnace",lowerfurnace));
		                            params.add(new BasicNameValuePair("hotfanopen",hotfanopen));
		                            params.add(new BasicNameValuePair("mode",mode));
									
									//取得返回页面	
									WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
									boolean isOk = respone.IsOk;
									if(isOk)
									{
										String msg = respone.ResponseText;
										try {
											JSONObject jsonObject = new JSONObject(msg);
											String success = jsonObject.getString("code");
											if ("0".equals(success)) {
												// The success text is queued before backBtn runs, so
												// the toast and the dismissal of the progress dialog
												// are already pending when the screen closes.
												mHandler.obtainMessage(MON_ERROR,"保存成功！").sendToTarget();
												backBtn(null);
											} else {
												// Any code other than "0" gives this one generic
												// text; the server's msg field is not shown for a
												// failed save.
												mHandler.obtainMessage(MON_ERROR,"保存失败！").sendToTarget();
											}
										} catch (Exception e) {
											e.printStackTrace();
											// Reached when the reply is not valid JSON or has no
											// code field.
											mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
										}
									}
									else{
										Message m = new Message();
										m.obj = "获取socket信息失败，请重试！";
										m.what = MON_ERROR;
										mHandler.sendMessage(m);
									}
									
									Looper.myLooper().quitSafely();
									Looper.loop();
								}
							}).start();
						}else{
							Toast.makeText(DownM10Activity.this, "密码输入错误！",Toast.LENGTH_SHORT).show();
						}
		           }
			   }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// Does nothing beyond the dialog closing itself; no values are sent.
					public void onClick(DialogInterface dialog, int which) {
						// 取消
					}
				}).create().show();					
			}
		}
    }
}
