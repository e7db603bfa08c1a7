/*
 * Shows and edits nine parameters for one piece of equipment, identified by the "equipId" intent
 * extra. On creation a background thread posts equipId to the monitorM30 endpoint and hands the
 * returned data object to mHandler, which fills the EditTexts. The submit listener copies the nine
 * fields into String members, range-checks them in a fixed order, asks for a password, and then a
 * second worker thread posts them to saveDownM30. Both worker threads report back only through
 * mHandler messages. A MON_ERROR message carries any toast text and also dismisses the progress
 * dialog shown during a save.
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

public class DownM30Activity extends BaseActivity {

    /**
     * Message codes for mHandler. MON_DATA carries the JSONObject from the monitor reply.
     * MON_ERROR carries a String shown as a toast, and is used both for failures and for the save
     * success text.
     */
    private static final int MON_DATA = 0;
    private static final int MON_ERROR = 2;

    /**
     * Created only when the password check passes before a save, and null until then, which is why
     * the MON_ERROR branch tests it before dismissing.
     */
    private CustomProgressDialog dialog = null;

    /**
     * Built with the no-argument constructor during field initialisation, so it binds to the
     * looper of the thread constructing the activity. Every message sent from the worker threads
     * is therefore handled on that thread, where the views may be touched.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MON_DATA:
                    if (msg.obj != null) {
                        try {
                            JSONObject data = (JSONObject) msg.obj;
                            // org.json getString throws when a key is absent. A missing key
                            // therefore jumps to the catch and leaves every later field unchanged:
                            // a reply without "setwater" still fills the id and the set
                            // temperature but nothing after them.
                            tv_equipid.setText(data.getString("id"));

                            // Each value replaces the EditText text only when StringUtils.isEmpty2
                            // rejects it as empty. Otherwise the field keeps whatever text it
                            // already had.
                            if (!StringUtils.isEmpty2(data.getString("settemperature"))) {
                                tv_settemperature.setText(data.getString("settemperature"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("setwater"))) {
                                tv_setwater.setText(data.getString("setwater"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("backtemperature"))) {
                                tv_backtemperature.setText(data.getString("backtemperature"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("backwater"))) {
                                tv_backwater.setText(data.getString("backwater"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("hightigger"))) {
                                tv_hightigger.setText(data.getString("hightigger"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("lowertigger"))) {
                                tv_lowertigger.setText(data.getString("lowertigger"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("upwater"))) {
                                tv_upwater.setText(data.getString("upwater"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("lowerwater"))) {
                                tv_lowerwater.setText(data.getString("lowerwater"));
                            }
                            if (!StringUtils.isEmpty2(data.getString("mode"))) {
                                tv_mode.setText(data.getString("mode"));
                            }
                        } catch (Exception e) {
                            Log.e("evcg", e.getMessage());
                        }
                    }
                    break;
                case MON_ERROR:
                    // This branch is also reached after a successful save, so the dialog closes on
                    // success and on failure alike.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (msg.obj != null) {
                        Toast.makeText(DownM30Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private EditText tv_settemperature;// 设定温度
    private EditText tv_setwater;// 设定水温
    private EditText tv_backtemperature;// 回差温度
    private EditText tv_backwater;// 回差水温
    private EditText tv_hightigger;// 超温报警值
    private EditText tv_lowertigger;// 低温报警值
    private EditText tv_upwater;// 水温上限值
    private EditText tv_lowerwater;// 水温下限值
    private EditText tv_mode;// 工作模式
    private Button btn_Submit;// 提交按钮

    private TextView tv_equipid;
    /**
     * Read once from the launching intent. It is the key for both requests and is passed on to the
     * curve screen.
     */
    private String equipId;
    // 参数
    private String settemperature;// 设定温度
    private String setwater;// 设定水温
    private String backtemperature;// 回差温度
    private String backwater;// 回差水温
    private String hightigger;// 超温报警值
    private String lowertigger;// 低温报警值
    private String upwater;// 水温上限值
    private String lowerwater;// 水温下限值
    private String mode;// 工作模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 禁止横向显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.down_m30);

        tv_equipid = (TextView) findViewById(R.id.tv_equipid);

        tv_settemperature = (EditText) findViewById(R.id.tv_settemperature);
        tv_setwater = (EditText) findViewById(R.id.tv_setwater);
        tv_backtemperature = (EditText) findViewById(R.id.tv_backtemperature);
        tv_backwater = (EditText) findViewById(R.id.tv_backwater);
        tv_hightigger = (EditText) findViewById(R.id.tv_hightigger);
        tv_lowertigger = (EditText) findViewById(R.id.tv_lowertigger);
        tv_upwater = (EditText) findViewById(R.id.tv_upwater);
        tv_lowerwater = (EditText) findViewById(R.id.tv_lowerwater);
        tv_mode = (EditText) findViewById(R.id.tv_mode);

        // The startup load is skipped when this is empty according to StringUtils.isEmpty, but the
        // submit path sends it without that test.
        this.equipId = getIntent().getStringExtra("equipId");

        // 提交
        btn_Submit = (Button) findViewById(R.id.btn_User_Submit);
        btn_Submit.setOnClickListener(new SubmitBtnClickListiner());

        // 温度曲线
        findViewById(R.id.tv_tempcurve).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the curve screen for the same equipment id.
                Intent intent = new Intent();
                intent.setClass(DownM30Activity.this, ChartDownCurveActivity.class);
                intent.putExtra("equipId", equipId);
                startActivity(intent);
            }
        });

        // Runs the monitor request off the UI thread; the result returns only as an mHandler
        // message.
        new Thread() {
            public void run() {
                Looper.prepare();

                if (!StringUtils.isEmpty(equipId)) {
                    obtainRechgInfo();
                }

                // quitSafely is called before loop, so loop handles only messages already due on
                // this thread's queue and then returns, letting the thread end.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * 监控信息
     */
    public void obtainRechgInfo() {
        // Runs on the worker thread started in onCreate. The reply must be JSON whose "code" is
        // the string "0" for success, with the values in the "data" object. Any other code sends
        // the reply's "msg" text to the toast path. A parse failure or a response that is not OK
        // sends a fixed retry message instead.
        String urlStr = AppHelper.HTTPRUL + "api/app/monitorM30";

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("equipId", equipId));

        // This read uses postData, while the save path uses postSSLData.
        WebHelperResponse respone = WebHepler.postData(urlStr, params);
        if (respone.IsOk) {
            String msg = respone.ResponseText;
            try {
                JSONObject jsonObject = new JSONObject(msg);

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
        } else {
            // Builds the message by hand rather than with obtainMessage; the handler treats it the
            // same way.
            Message m = new Message();
            m.obj = "获取socket信息失败，请重试！";
            m.what = MON_ERROR;
            mHandler.sendMessage(m);
        }
    }

    // 返回键退出
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key removes the activity from the application's list and finishes it, and super
        // still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backBtn(null);
        }
        return super.onKeyUp(keyCode, event);
    }

    // 返回按钮事件
    public void backBtn(View v) {
        // Removes this activity from the list kept by MainApplication, then finishes it. The save
        // thread also calls this after a successful save.
        MainApplication.getInstance().removeActivity(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 确认按钮事件
    private class SubmitBtnClickListiner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The text is copied into the members before validation; the save thread reads these
            // members, not the EditTexts.
            settemperature = tv_settemperature.getText().toString();
            setwater = tv_setwater.getText().toString();
            backtemperature = tv_backtemperature.getText().toString();
            backwater = tv_backwater.getText().toString();
            hightigger = tv_hightigger.getText().toString();
            lowertigger = tv_lowertigger.getText().toString();
            upwater = tv_upwater.getText().toString();
            lowerwater = tv_lowerwater.getText().toString();
            mode = tv_mode.getText().toString();

            // All nine fields must pass the emptiness check before any range is tested. Otherwise
            // a single empty-value toast is shown and nothing else happens.
            if (!StringUtils.isEmpty2(settemperature) && !StringUtils.isEmpty2(setwater) && !StringUtils.isEmpty2(backtemperature) && !StringUtils.isEmpty2(backwater) && !StringUtils.isEmpty2(hightigger) && !StringUtils.isEmpty2(lowertigger) && !StringUtils.isEmpty2(upwater) && !StringUtils.isEmpty2(lowerwater) && !StringUtils.isEmpty2(mode)) {

                // The checks run in this order and stop at the first failure, showing only that
                // field's allowed range. The bounds differ in whether they are inclusive. A
                // setwater of 100 fails because its upper bound is strict, while a settemperature
                // of 100 passes. A lowerwater of 0 fails, but an upwater of 0 passes.
                if (StringUtils.toFloat(settemperature) < 0.0f || StringUtils.toFloat(settemperature) > 100.0f) {
                    Toast.makeText(DownM30Activity.this, "0℃≤室温设定值≤100℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(setwater) <= 0.0f || StringUtils.toFloat(setwater) >= 100.0f) {
                    Toast.makeText(DownM30Activity.this, "0℃＜水温设定值＜100℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(backtemperature) < 0.1 || StringUtils.toFloat(backtemperature) > 3.0f) {
                    Toast.makeText(DownM30Activity.this, "0.1℃≤室温回差≤3℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(backwater) < 5.0f || StringUtils.toFloat(backwater) > 30.0f) {
                    Toast.makeText(DownM30Activity.this, "5℃≤水温回差≤30℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(hightigger) < 0.2 || StringUtils.toFloat(hightigger) > 3.0f) {
                    Toast.makeText(DownM30Activity.this, "0.2℃≤超温报警值≤3℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(lowertigger) < 0.2 || StringUtils.toFloat(lowertigger) > 3.0f) {
                    Toast.makeText(DownM30Activity.this, "0.2℃≤低温报警值≤3℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(upwater) < 0.0f || StringUtils.toFloat(upwater) > 100.0f) {
                    Toast.makeText(DownM30Activity.this, "0℃≤水温上限值≤100℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(lowerwater) <= 0.0f || StringUtils.toFloat(lowerwater) > 100.0f) {
                    Toast.makeText(DownM30Activity.this, "0℃＜水温下限值≤100℃", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.toFloat(mode) < 1.0f || StringUtils.toFloat(mode) > 3.0f) {
                    Toast.makeText(DownM30Activity.this, "1≤工作模式≤3", Toast.LENGTH_SHORT).show();
                } else {
                    // The password dialog appears only after every range check passes, and it
                    // reuses the user_login_little layout for its password field.
                    LinearLayout loginForm = (LinearLayout) getLayoutInflater().inflate(R.layout.user_login_little, null);

                    final EditText inputpw = (EditText) loginForm.findViewById(R.id.et_password);

                    new AlertDialog.Builder(DownM30Activity.this).setTitle("下发前请确认密码！").setView(loginForm).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The typed text must equal AppHelper.UserPwd exactly. A mismatch
                            // shows a toast and sends nothing.
                            if (AppHelper.UserPwd.equals(inputpw.getText().toString())) {

                                // The dialog is stored in the field so that the MON_ERROR message
                                // from the save thread can dismiss it.
                                dialog = CustomProgressDialog.createDialog(DownM30Activity.this);
                                dialog.setMessage("请稍后……");
                                dialog.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Looper.prepare();

                                        String urlStr = AppHelper.HTTPRUL + "api/app/saveDownM30";

                                        List<NameValuePair> params = new ArrayList<>();
                                        // The save endpoint takes the equipment id under the name
                                        // productId, whereas the monitor request calls it equipId.
                                        params.add(new BasicNameValuePair("productId", equipId));
                                        params.add(new BasicNameValuePair("settemperature", settemperature));
                                        params.add(new BasicNameValuePair("setwater", setwater));
                                        params.add(new BasicNameValuePair("backtemperature", backtemperature));
                                        params.add(new BasicNameValuePair("backwater", backwater));
                                        params.add(new BasicNameValuePair("hightigger", hightigger));
                                        params.add(new BasicNameValuePair("lowertigger", lowertigger));
                                        params.add(new BasicNameValuePair("upwater", upwater));
                                        params.add(new BasicNameValuePair("lowerwater", lowerwater));
                                        params.add(new BasicNameValuePair("mode", mode));

                                        // The reply has the same format as the monitor call, with
                                        // code "0" meaning saved. Any other code yields a fixed
                                        // failure text rather than the server's msg.
                                        WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
                                        if (respone.IsOk) {
                                            String msg = respone.ResponseText;
                                            try {
                                                JSONObject jsonObject = new JSONObject(msg);

                                                String success = jsonObject.getString("code");
                                                if ("0".equals(success)) {
                                                    // Queues the success toast, then closes the activity
                                                    // through backBtn.
                                                    mHandler.obtainMessage(MON_ERROR, "保存成功！").sendToTarget();
                                                    backBtn(null);
                                                } else {
                                                    mHandler.obtainMessage(MON_ERROR, "保存失败！").sendToTarget();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！").sendToTarget();
                                            }
                                        } else {
                                            Message m = new Message();
                                            m.obj = "获取socket信息失败，请重试！";
                                            m.what = MON_ERROR;
                                            mHandler.sendMessage(m);
                                        }

                                        // As in onCreate, quitting before loop lets this thread
                                        // end as soon as its queue is drained.
                                        Looper.myLooper().quitSafely();
                                        Looper.loop();
                                    }
                                }).start();
                            } else {
                                Toast.makeText(DownM30Activity.this, "密码输入错误！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        // Cancel adds no action; the dialog just closes.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                }
            } else {
                Toast.makeText(DownM30Activity.this, "参数信息存在空值！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
