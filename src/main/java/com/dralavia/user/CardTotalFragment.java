/*
 * Shows totals of charged energy, charge count and amount for one card between two chosen dates.
 * onClick sends the two date fields to chgDate, which opens a DateDialog and writes the picked
 * date back. It sends the search field to queryChgInfo after checking that the card number is 16
 * digits. queryChgInfo posts the dates and card number and writes power, num and money from the
 * reply into three TextViews, with errors shown as toasts. year, month and day are the state the
 * two date pickers share.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.user.datepicker.DateDialog;
import com.dralavia.utils.DateUtils;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电统计
 * 根据起始日期和电卡编号查询
 */
public class CardTotalFragment extends Fragment implements View.OnClickListener {
	private TextView startDate, endDate, chgSearch, sum_energy, sum_money, sum_num;
	/**
	 * All 0 until the first pick; chgDate then seeds them from today, and afterwards either picker
	 * opens at the last chosen date.
	 */
	private int year = 0, month = 0, day = 0;
	private EditText cardNum;
	
	/**
	 * Created in onStart of each request and dismissed in both result callbacks.
	 */
	private CustomProgressDialog dialog = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_card_stat1, null);
		initView(view);
		return view;
	}

	/**
	 * 显示画面
	 */
	private void initView(View view) {
		startDate = (TextView) view.findViewById(R.id.txt_start_date);
		startDate.setText(DateUtils.getCurrentDate());
		startDate.setOnClickListener(this);
		endDate = (TextView) view.findViewById(R.id.txt_end_date);
		endDate.setText(DateUtils.getCurrentDate());
		endDate.setOnClickListener(this);
		cardNum = (EditText) view.findViewById(R.id.edt_card_num);
		chgSearch = (TextView) view.findViewById(R.id.txt_charge_search);
		chgSearch.setOnClickListener(this);
		sum_energy = (TextView) view.findViewById(R.id.sum_energy);
		sum_num = (TextView) view.findViewById(R.id.sum_num);
		sum_money = (TextView) view.findViewById(R.id.sum_money);
	}

	/**
	 * One listener for all three clickable views, told apart by view id.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.txt_start_date) {
			chgDate((TextView) v);
		} else if (v.getId() == R.id.txt_end_date) {
			chgDate((TextView) v);
		} else if (v.getId() == R.id.txt_charge_search) {
			// Anything other than exactly 16 digits stops here with a toast, so no request is
			// sent.
			if (!isCardno(cardNum.getText().toString())) {
				Toast.makeText(getActivity(), "电卡编号无效，请检查后重试", Toast.LENGTH_SHORT).show();
			} else {
				queryChgInfo();
			}
		}
	}
	
	/**
	 * 初始化日期选择
	 * @param view 目标view
	 */
	private void chgDate(final TextView view) {
		int[] date = null;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels; 
		if (year == 0 && month == 0 && day == 0) {
			date = DateUtils.getYMDArray(DateUtils.getCurrentDate(), "-");
		}
		if (date != null) {
			year = date[0];
			month = date[1];
			day = date[2];
		}
		
		DateDialog dateDiolog = new DateDialog(this.getActivity(),
				new DateDialog.PriorityListener() {
					@Override
					public void refreshPriorityUI(String sltYear, String sltMonth,
							String sltDay, DateDialog.CallBack back) {
						Log.d("TGA", sltYear + sltMonth + sltDay);
						// Kept in the shared fields so the next open of either picker starts at
						// this date.
						year = Integer.parseInt(sltYear);
						month = Integer.parseInt(sltMonth);
						day = Integer.parseInt(sltDay);
						back.execute();
					}
				},new DateDialog.CallBack() {
			// Writes the date without zero padding; queryChgInfo sends this text as starttime or
			// endtime.
			@Override
			public void execute() {
				// 显示选中的日期
				view.setText(year + "-" + month + "-" + day);
			}
		}, year, month, day, screenWidth, screenHeight, "选择日期", 1
		);
		Window window = dateDiolog.getWindow();
		window.setGravity(Gravity.CENTER);
		dateDiolog.setCancelable(true);
		dateDiolog.show();
	}

	/**
	 * 查询充电统计信息
	 */
	private void queryChgInfo() {
		// Posts to the same endpoint as the paged record list but with no pageNo or pageSize, and
		// reads the totals from the top level of the reply.
		NetParams params = new NetParams();
		params.addBodyParameter("starttime", startDate.getText().toString());
		params.addBodyParameter("endtime", endDate.getText().toString());
		params.addBodyParameter("cardno", cardNum.getText().toString());
		// 创建HttpUtils对象
		HttpUtils http = new HttpUtils();
		http.configCookieStore(HttpCookieStore.cookieStore);
		// 发送请求
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/trade/cardtrade", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// The dialog is created per request, so each search shows its own progress dialog.
				dialog = CustomProgressDialog.createDialog(getActivity());
				dialog.setMessage("请稍后……");
				dialog.show();
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null) dialog.dismiss();
				String msg = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						// getString throws JSONException when power, num or money is missing,
						// which leads to the failure toast; fields already set before the missing
						// key keep their new text.
						sum_energy.setText(jsonObject.getString("power") + "度");
						sum_num.setText(jsonObject.getString("num") + "次");
						sum_money.setText(jsonObject.getString("money") + "元");
					} else {
						Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getActivity(), "获取充电统计信息失败，请重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// On a transport failure the totals keep their previous values and the message
				// passed to onFailure is shown.
				if (dialog != null) dialog.dismiss();
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 电卡编号验证（16位数字）
	 */
	private boolean isCardno(String cardno) {
		boolean result = false;
		if (!StringUtils.isEmpty(cardno)) {
			// Requires exactly 16 digits; empty text fails before the pattern is compiled.
			String reg = "^\\d{16}$";
			Pattern pattern = Pattern.compile(reg);
			Matcher isNum = pattern.matcher(cardno);
			if (isNum.matches()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
