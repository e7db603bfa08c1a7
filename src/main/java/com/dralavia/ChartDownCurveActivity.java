package com.dralavia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 设备温度曲线
 */
public class ChartDownCurveActivity extends BaseActivity {
	private LineChart mChartVol;
	private static final int MON_DATA = 0;
	private static final int MON_ERROR = 2;
	private CustomProgressDialog dialog = null;
	
	/**
	 * equipId is the only request parameter; when it is empty, onResume sends no request and the
	 * chart stays empty.
	 */
	private String equipId;
	//原始数据
	private String temp1 = "";
	private String temp2 = "";
	private String temp3 = "";
	private String temp4 = "";
	private String temp5 = "";
	private String temp6 = "";
	private String temp7 = "";
	private String temp8 = "";
	private String startDate="";
	private String key2="";
	private String key3="";
	private String key4="";
	private String key5="";
	private String key6="";
	private String key7="";
	private String key8="";


	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there; the
	 * background load in obtainRechgInfo touches the chart only through this handler.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				if (msg.obj != null) {
					try{
					JSONObject data = (JSONObject) msg.obj; 
					// Fields are overwritten only by non-empty values, so a blank value keeps
					// whatever an earlier load stored; a missing key throws and skips the whole
					// update.
					if(!StringUtils.isEmpty2(data.getString("temp1"))){temp1=data.getString("temp1");}
					if(!StringUtils.isEmpty2(data.getString("temp2"))){temp2=data.getString("temp2");}
					if(!StringUtils.isEmpty2(data.getString("temp3"))){temp3=data.getString("temp3");}
					if(!StringUtils.isEmpty2(data.getString("temp4"))){temp4=data.getString("temp4");}
					if(!StringUtils.isEmpty2(data.getString("temp5"))){temp5=data.getString("temp5");}
					if(!StringUtils.isEmpty2(data.getString("temp6"))){temp6=data.getString("temp6");}
					if(!StringUtils.isEmpty2(data.getString("temp7"))){temp7=data.getString("temp7");}
					if(!StringUtils.isEmpty2(data.getString("temp8"))){temp8=data.getString("temp8");}
					if(!StringUtils.isEmpty2(data.getString("startDate"))){
						// The date is parsed and written back as yyyy-MM-dd; parse reads only the
						// leading date, so any trailing time text is dropped, and unparseable text
						// throws and skips the update.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Calendar c = Calendar.getInstance();
						c.setTime(sdf.parse(data.getString("startDate")));
						startDate=sdf.format(c.getTime());
					}
					if(!StringUtils.isEmpty2(data.getString("key2"))){key2=data.getString("key2");}
					if(!StringUtils.isEmpty2(data.getString("key3"))){key3=data.getString("key3");}
					if(!StringUtils.isEmpty2(data.getString("key4"))){key4=data.getString("key4");}
					if(!StringUtils.isEmpty2(data.getString("key5"))){key5=data.getString("key5");}
					if(!StringUtils.isEmpty2(data.getString("key6"))){key6=data.getString("key6");}
					if(!StringUtils.isEmpty2(data.getString("key7"))){key7=data.getString("key7");}
					if(!StringUtils.isEmpty2(data.getString("key8"))){key8=data.getString("key8");}
					setDataVol2();
					}catch(Exception e){
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(ChartDownCurveActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消标题
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.chartdown_curve);
		equipId = getIntent().getStringExtra("equipId");
		((TextView) findViewById(R.id.tv_equipid)).setText(equipId);

		findViewById(R.id.bt_setcurve).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(ChartDownCurveActivity.this, ChartDownDetailActivity.class);
						intent.putExtra("equipId", equipId);
						startActivity(intent);
					}
				});
		mChartVol = (LineChart) findViewById(R.id.chartVol);
		mChartVol.setDescription("");
		mChartVol.setNoDataTextDescription("You need to provide data for the chart.");
		
		// create a custom MarkerView (extend MarkerView) and specify the layout
		// to use for it
		MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
		// set the marker to the chart
		mChartVol.setMarkerView(mv);
		XAxis xAxis3 = mChartVol.getXAxis();
		xAxis3.setPosition(XAxis.XAxisPosition.BOTTOM);
		// 0 means no label is skipped, so all eight x labels are drawn.
		xAxis3.setLabelsToSkip(0);
		YAxis leftAxis3 = mChartVol.getAxisLeft();
		leftAxis3.setTextColor(Color.RED);
		leftAxis3.setXOffset(10f);
		// Only the left axis is shown; the data set is tied to it.
		mChartVol.getAxisRight().setEnabled(false);
	}

	/**
	 * 获取曲线数据
	 * 
	 */
	public void obtainRechgInfo() {
		String urlStr = AppHelper.HTTPRUL + "api/app/getChartDownById";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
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
			Message m = new Message();
			m.obj = "获取socket信息失败，请重试！";
			m.what = MON_ERROR;
			mHandler.sendMessage(m);
		}
	}

	//图表
	private void setDataVol2() {
		// Always exactly eight labels and eight entries with x indexes 0 to 7, so the two lists
		// stay paired by position.
		ArrayList<String> xVals = new ArrayList<String>();
		if(StringUtils.isEmpty2(startDate)){
			xVals.add("0");
		}else{
			xVals.add(startDate);
		}
		if(StringUtils.isEmpty2(key2)){
			xVals.add("0");
		}else{
			xVals.add(key2);
		}
		if(StringUtils.isEmpty2(key3)){
			xVals.add("0");
		}else{
			xVals.add(key3);
		}
		if(StringUtils.isEmpty2(key4)){
			xVals.add("0");
		}else{
			xVals.add(key4);
		}
		if(StringUtils.isEmpty2(key5)){
			xVals.add("0");
		}else{
			xVals.add(key5);
		}
		if(StringUtils.isEmpty2(key6)){
			xVals.add("0");
		}else{
			xVals.add(key6);
		}
		if(StringUtils.isEmpty2(key7)){
			xVals.add("0");
		}else{
			xVals.add(key7);
		}
		if(StringUtils.isEmpty2(key8)){
			xVals.add("0");
		}else{
			xVals.add(key8);
		}
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		if(StringUtils.isEmpty2(temp1)){
			yVals1.add(new Entry(0f, 0));
		}else{
			// A non-numeric temperature throws NumberFormatException; it is caught in the handler
			// and the chart keeps its old data.
			yVals1.add(new Entry(Float.parseFloat(temp1), 0));
		}
		if(StringUtils.isEmpty2(temp2)){
			yVals1.add(new Entry(0f, 1));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp2), 1));
		}
		if(StringUtils.isEmpty2(temp3)){
			yVals1.add(new Entry(0f, 2));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp3), 2));
		}
		if(StringUtils.isEmpty2(temp4)){
			yVals1.add(new Entry(0f, 3));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp4), 3));
		}
		if(StringUtils.isEmpty2(temp5)){
			yVals1.add(new Entry(0f, 4));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp5), 4));
		}
		if(StringUtils.isEmpty2(temp6)){
			yVals1.add(new Entry(0f, 5));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp6), 5));
		}
		if(StringUtils.isEmpty2(temp7)){
			yVals1.add(new Entry(0f, 6));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp7), 6));
		}
		if(StringUtils.isEmpty2(temp8)){
			yVals1.add(new Entry(0f, 7));
		}else{
			yVals1.add(new Entry(Float.parseFloat(temp8), 7));
		}
		// On reload the existing data set is updated in place. The data is notified before the
		// chart so the chart redraws with recomputed bounds.
		if (mChartVol.getData() != null && mChartVol.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) mChartVol.getData().getDataSetByIndex(0);
			set1.setYVals(yVals1);
			mChartVol.getData().setXVals(xVals);
			mChartVol.getData().notifyDataChanged();
			mChartVol.animateX(1500);
			mChartVol.notifyDataSetChanged();
		} else {
			// First load only: the styling below is applied once and kept by later reloads.
			LineDataSet set1 = new LineDataSet(yVals1, "温 度");
			set1.setAxisDependency(YAxis.AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setLineWidth(2f);//线宽
			//绘制的线圈尺寸
			set1.setCircleRadius(3f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
		    set1.setDrawCircleHole(false);
			 set1.setDrawCubic(true);//三次曲线显示

			// create a data object with the datasets
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1); // add the datasets
			LineData data = new LineData(xVals, dataSets);
			data.setValueTextColor(Color.RED);
			data.setValueTextSize(9f);
			data.setDrawValues(false);//不显示值
			// set data
			mChartVol.animateX(1500);
			mChartVol.setData(data);
		}
		

	}
	@Override
    protected void onResume() {
    	// A new thread runs on every resume, so returning to the screen always reloads. quitSafely
    	// before loop makes loop return at once, so the thread ends after the request.
    	new Thread() {
			public void run() {
				Looper.prepare();
				if (!StringUtils.isEmpty(equipId)) {
					obtainRechgInfo();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
		super.onResume();
    }
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes the screen itself, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
}
