/*
 * Sends a product id typed by the user to the server, together with AppHelper.UserId under the
 * "mobile" key. Each of the two buttons reads the id field, refuses an empty value with a prompt,
 * and posts the request to its own endpoint under AppHelper.HTTPRUL. Both reply handlers read the
 * JSON the same way. A "code" of "0" shows the server message, raises the two update flags in
 * Constants and closes the screen through backBtn. Any other code only shows the message.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.Constants;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BindProductActivity extends BaseActivity{

	private EditText etx_productId;
	private Button btn_submit;
	private Button btn_cancel;
	private final int MSG_DATA=0;
	private final int MSG_ERROR=1;
	
	/**
	 * Shows the object of a MSG_ERROR message as a toast when it is non-null, and accepts MSG_DATA
	 * without doing anything. The annotation silences the lint warning about a non-static inner
	 * Handler holding a reference to the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_ERROR:
    			if(msg.obj!=null)
    			{
    				UIHelper.ToastMessage(BindProductActivity.this, msg.obj.toString());
    			}
    			break;
    		case MSG_DATA:
    			break;
    		}
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_bind_product);
        
        etx_productId=(EditText) findViewById(R.id.etx_productId);
        
        btn_submit=(Button) findViewById(R.id.btn_User_Submit);
        // Both listeners are inner classes that read etx_productId from this instance, so the
        // field must be assigned before either button can be tapped.
        btn_submit.setOnClickListener(new BindProductActivity.SubmitBtnClickListiner());
        
        btn_cancel = (Button) findViewById(R.id.btn_User_Cancel);
        btn_cancel.setOnClickListener(new BindProductActivity.CancelBtnClickListiner());
	}
	
	/**
	 * Removes this activity from the application's tracked list before finishing it. The network
	 * callbacks call it with a null view, which the body never reads.
	 */
	public void backBtn(View v) {
        MainApplication.getInstance().removeActivity(this);
        this.finish();
    }

	/**
	 * 绑定
	 */
	private class SubmitBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String product_id=etx_productId.getText().toString();
			// Only the empty string is refused; an id of " " passes the check and is sent as is.
			if (product_id != null&& !product_id.equals("")) {
				NetParams params = new NetParams();
				params.addBodyParameter("product_id", product_id);
				params.addBodyParameter("mobile", AppHelper.UserId);
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST,
						AppHelper.HTTPRUL + "api/app/checkbind", params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
							}
							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {						
								String msg = responseInfo.result;
								try {
									JSONObject jsonObject = new JSONObject(
											msg);
									String success = jsonObject
											.getString("code");
									// A reply of {"code":"0","msg":"ok"} shows "ok" and closes the
									// screen, while {"code":"2","msg":"taken"} shows "taken" and
									// leaves it open. A body that is not JSON, or one that lacks
									// the "code" or "msg" key, goes to the catch below.
									if ("0".equals(success)) {
										UIHelper.ToastMessage(BindProductActivity.this, jsonObject.getString("msg"));
										// Both flags are raised before backBtn finishes the
										// activity.
										Constants.isStationUpdate=true;
										Constants.isDownUpdate=true;
										backBtn(null);
									} else 
									{
										UIHelper.ToastMessage(BindProductActivity.this, jsonObject.getString("msg"));
									}
								} catch (JSONException e) {
									UIHelper.ToastMessage(BindProductActivity.this, "绑定失败！");
									e.printStackTrace();
								}
							}
							@Override
							public void onFailure(HttpException error,
									String msg) {
								// A transport failure shows the message passed in by the HTTP
								// library, not one from the server.
								UIHelper.ToastMessage(BindProductActivity.this, msg);
							}
						});
			} else {
				UIHelper.ToastMessage(BindProductActivity.this, "请输入设备编号");
			}
		}
	}

	/**
	 * 解绑
	 */
	private class CancelBtnClickListiner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String product_id=etx_productId.getText().toString();
			if (product_id != null&& !product_id.equals("")) {
				NetParams params = new NetParams();
				params.addBodyParameter("product_id", product_id);
				params.addBodyParameter("mobile", AppHelper.UserId);
				HttpUtils http = new HttpUtils();
				// Builds the request and reads the reply exactly as the submit listener does. It
				// posts to api/app/productrebind instead and shows its own fixed text when the
				// reply cannot be parsed.
				http.send(HttpRequest.HttpMethod.POST,
						AppHelper.HTTPRUL + "api/app/productrebind", params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
							}
							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {						
								String msg = responseInfo.result;
								try {
									JSONObject jsonObject = new JSONObject(
											msg);
									String success = jsonObject
											.getString("code");
									if ("0".equals(success)) {
										UIHelper.ToastMessage(BindProductActivity.this, jsonObject.getString("msg"));
										Constants.isStationUpdate=true;
										Constants.isDownUpdate=true;
										backBtn(null);
									} else 
									{
										UIHelper.ToastMessage(BindProductActivity.this, jsonObject.getString("msg"));
									}
								} catch (JSONException e) {
									UIHelper.ToastMessage(BindProductActivity.this, "解绑失败！");
									e.printStackTrace();
								}
							}
							@Override
							public void onFailure(HttpException error,
									String msg) {
								UIHelper.ToastMessage(BindProductActivity.this, msg);
							}
						});
			} else {
				UIHelper.ToastMessage(BindProductActivity.this, "请输入设备编号");
			}
		}
	}
}
