/*
 * Edits one profile field and returns its new value to the caller. The caller must start it with a
 * "data" bundle holding the form parameter name (fname), the current value (fval) and a display
 * label (ftitle). saveInfo rejects an empty value; otherwise it posts the value to the modiitem
 * endpoint under the parameter named fname. On success, the handler sets RESULT_OK with the new
 * text under "fval" and finishes. On any error, it only shows a toast and stays open.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dralavia.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModiUserInfoActivity extends BaseActivity {

	/**
	 * Name of the request parameter to send; the server decides which field it changes.
	 */
	private String fname;
	private String fval;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_modi_item);
		pageName = "ModiUserInfoActivity";

		// There is no fallback: without a "data" bundle in the intent, the getString calls below
		// fail.
		Bundle bundle = getIntent().getBundleExtra("data");
		fname = bundle.getString("fname");
		fval = bundle.getString("fval");
		String ftitle = bundle.getString("ftitle");

		TextView title = (TextView) findViewById(R.id.txt_modi_title);
		title.setText("修改" + ftitle);

		TextView label = (TextView) findViewById(R.id.txt_modi_label);
		label.setText(ftitle);

		content = (TextView) findViewById(R.id.txt_modi_content);
		content.setText(fval);
	}

	public void saveInfo(View v) {
		// 验证数据
		if (StringUtils.isEmpty(content.getText().toString())) {
			UIHelper.ToastMessage(this, "不允许为空，请检查后重试！");
		} else {
			// 请求参数
			NetParams params = new NetParams();
			params.addBodyParameter(fname, content.getText().toString());
			// 发送数据
			HttpUtils http = new HttpUtils();
			http.configCookieStore(HttpCookieStore.cookieStore);
			http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
					+ "a/app/user/modiitem", params,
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
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject
										.getString("success");
								if ("true".equals(success)) {
									// The result is delivered through mHandler, so setResult and
									// finish happen in handleMessage and not in the callback.
									mHandler.obtainMessage(MSG_SUCCESS, "修改成功！")
											.sendToTarget();
								} else {
									Log.e("evcg", jsonObject.getString("message"));
									mHandler.obtainMessage(MSG_ERROR,
											jsonObject.getString("message"))
											.sendToTarget();
								}
							} catch (JSONException e) {
								// A malformed reply shows the parser's exception text rather than
								// a fixed message.
								mHandler.obtainMessage(MSG_ERROR, e.getMessage())
										.sendToTarget();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
						}
					});
		}
	}

	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg.obj != null) {
					UIHelper.ToastMessage(ModiUserInfoActivity.this,
							msg.obj.toString());
				}
				Intent intent = new Intent();
				// The returned value is read from the text view when the message is handled,
				// matching what was just sent.
				intent.putExtra("fval", content.getText().toString());
				// RESULT_OK is set only here; leaving through backBtn any other way gives the
				// caller the default result.
				ModiUserInfoActivity.this.setResult(RESULT_OK, intent);
				backBtn(null);
				break;
			case MSG_ERROR:
				if (msg.obj != null) {
					UIHelper.ToastMessage(ModiUserInfoActivity.this,
							msg.obj.toString());
				}
				break;
			}
		}
	};

	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
}
