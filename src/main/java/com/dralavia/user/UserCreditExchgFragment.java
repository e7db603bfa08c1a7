/*
 * Lets the user trade stored credit for money in four fixed tiers. Each tile click passes a tier
 * string to creditExchg, which checks the balance in UserCenterActivity.credit and opens a
 * confirmation dialog; confirming calls doCreditExchg, which posts the tier to the server. The
 * HTTP callback writes the returned amt and credit back into UserCenterActivity's static fields
 * and forwards the outcome as a Message to msgHandler, which shows a toast and refreshes the
 * activity's credit text.
 */
package com.dralavia.user;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.UIHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCreditExchgFragment extends Fragment {
	
	/**
	 * Set in onCreateView; creditExchg and doCreditExchg use it for dialogs and toasts, so they
	 * depend on the view having been created first.
	 */
	private Context context;
	private static final int MSG_SUCCESS=0; 
	private static final int MSG_ERROR=1;
	private CustomProgressDialog dialog = null;
	/**
	 * Kept in a field so the button listeners created in creditExchg can dismiss it.
	 */
	private AlertDialog appDialog = null;
	private CustomHandler<UserCreditExchgFragment> msgHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.user_credit_exchg, null);
    	context = getActivity();
    	// Runs before any tile can be clicked, because the callback in doCreditExchg posts to
    	// msgHandler and needs it to be set.
    	initHandler();
    	
    	SquareRelativeLayout exchg50 = (SquareRelativeLayout) view.findViewById(R.id.rl_exchg_50);
        exchg50.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tier number n costs n*1000 credit and yields n*50. This tile is tier 1, and
				// the other three tiles pass 2, 3 and 4.
				creditExchg("1");
			}
        });
        
        SquareRelativeLayout exchg100 = (SquareRelativeLayout) view.findViewById(R.id.rl_exchg_100);
        exchg100.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				creditExchg("2");
			}
        });
        
        SquareRelativeLayout exchg150 = (SquareRelativeLayout) view.findViewById(R.id.rl_exchg_150);
        exchg150.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				creditExchg("3");
			}
        });
        
        SquareRelativeLayout exchg200 = (SquareRelativeLayout) view.findViewById(R.id.rl_exchg_200);
        exchg200.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				creditExchg("4");
			}
        });
        
        return view;
    }
    
    private void initHandler() {
    	
    	msgHandler = new CustomHandler<UserCreditExchgFragment>(this) {
			@Override
			public void handleMessage(Message msg) {
				// The null check skips the message when the reference yields no fragment.
				UserCreditExchgFragment outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
						case MSG_SUCCESS: {
							Toast.makeText(outer.getActivity(), "积分充值操作成功", Toast.LENGTH_LONG).show();
							
							if (msg.obj != null) {
								// Looked up in the hosting activity, not in this fragment's view,
								// so the activity layout must contain txt_account_credit. obj is
								// the updated credit string posted by doCreditExchg.
								TextView accountCredit = (TextView) outer.getActivity().findViewById(R.id.txt_account_credit);
								accountCredit.setText(msg.obj.toString());
							}
							
							break;
						}
						case MSG_ERROR: {
							if (msg.obj != null) {
								// obj is the server's message or the HTTP failure text. A null obj
								// shows nothing.
								UIHelper.ToastMessage(outer.getActivity(), msg.obj.toString());
							}
							break;
						}
					}
				}
			}
    	};
    	
    }
    
    /**
     * exchg must be a decimal integer string and UserCenterActivity.credit a numeric string, or
     * parseInt throws NumberFormatException. For example, tier "3" needs 3000 credit: with a
     * balance of 2500 it only toasts the shortfall, and with 3500 it asks to confirm 3000 credit
     * for 150.
     */
    public void creditExchg(String exchg) {
    	int consCredit = Integer.parseInt(exchg) * 1000;
    	int curCredit = Integer.parseInt(UserCenterActivity.credit);
		if (curCredit < consCredit) {
			UIHelper.ToastMessage(context, "需要" + consCredit + "积分，" + "目前积分" + curCredit);
		} else {
	    	// The custom layout is set after show() because an AlertDialog installs its own
	    	// content when it is first shown, which would replace an earlier setContentView.
	    	appDialog = new AlertDialog.Builder(context).create();
	    	appDialog.show();
	    	appDialog.getWindow().setContentView(R.layout.custom_alert_dialog);
	    	TextView message = (TextView) appDialog.getWindow().findViewById(R.id.message);
	    	message.setText("确定要进行积分兑换？" + "\n" + consCredit + "积分-->" + Integer.parseInt(exchg) * 50 + "元");
	    	
	    	appDialog.getWindow().findViewById(R.id.positiveText).setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View view) {
	            	appDialog.dismiss();
	            }
	        });
	    	
	    	// The view with id negativeText starts the exchange, while positiveText only closes
	    	// the dialog.
	    	appDialog.getWindow().findViewById(R.id.negativeText).setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View view) {
	            	appDialog.dismiss();
	            	// The prompt closes before the request starts, and the request shows its own
	            	// progress dialog.
	            	doCreditExchg(exchg);
	            }
	        });
		}
    }
    
    /**
     * Sends the tier as body parameter "exchg" and reuses HttpCookieStore.cookieStore so the
     * request carries cookies from earlier requests. The progress dialog stays up until onSuccess
     * or onFailure dismisses it.
     */
    public void doCreditExchg(String exchg) {
		dialog = CustomProgressDialog.createDialog(context);
		dialog.setMessage("请稍后……").show();
    	
    	NetParams params = new NetParams();
        params.addBodyParameter("exchg", exchg);
        
    	HttpUtils http = new HttpUtils();
    	http.configCookieStore(HttpCookieStore.cookieStore);

        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/usr/account/exchg", params,
            new RequestCallBack<String>() {
                
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                	if (dialog != null) {
                		dialog.dismiss();
                	}
                    String msg = responseInfo.result;
                    try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						// success is compared as the string "true". The statics are updated before
						// posting, so other code that reads UserCenterActivity sees the new
						// balance.
						if ("true".equals(success)) {
							UserCenterActivity.amt = jsonObject.getString("amt");
							UserCenterActivity.credit = jsonObject.getString("credit");
							
							msgHandler.obtainMessage(MSG_SUCCESS, UserCenterActivity.credit).sendToTarget();
						} else {
							msgHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						// A malformed or incomplete JSON body shows nothing to the user; the
						// progress dialog was already dismissed above.
						e.printStackTrace();
					}
            }
                
                @Override
                public void onFailure(HttpException error, String msg) {
                	if (dialog != null) {
                		dialog.dismiss();
                	}
                	msgHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                }
        });

    }
}
