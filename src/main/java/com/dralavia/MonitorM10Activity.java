/*
 * Shows live readings and three line charts for one device whose id arrives in the intent extra
 * "equipId". Worker threads post form requests through WebHepler.postData and parse JSON replies
 * whose "code" is "0" on success. They pass the results to mHandler as messages tagged MON_DATA,
 * MON_CHAR, MON_CHAR2 or MON_ERROR, and the handler updates the views on the thread that created
 * the activity. One thread polls live data every 30 seconds while isrun is true. Other threads
 * load history once at startup or when a range button is pressed, and backBtn and onDestroy clear
 * isrun to end the polling loop.
 */
package com.dralavia;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * M10设备监控面板。
 */
public class MonitorM10Activity extends BaseActivity {
	
	/**
	 * Each TextView holds one reading from the live-data reply and is filled in the MON_DATA
	 * branch of mHandler.
	 */
	private TextView tv_equipid,tv_temperature,tv_settemperature,tv_furnace,tv_setfurnace,tv_backtemperature,
		tv_upfurnace,tv_backfurnace,tv_lowerfurnace,tv_hightigger,tv_hotfanopen,tv_lowertigger,
		tv_mode,tv_voltage,tv_gprsstrength,tv_factory,tv_sim;
	/**
	 * Each status icon switches between two drawables depending on whether its JSON field equals
	 * "1".
	 */
	private ImageView img_miststatus,img_fufanstatus,img_fufanstatus2,img_tigger,img_switchs;
	/**
	 * These range buttons select hour, day or month history; queryHistoryTemp highlights the
	 * chosen one and makes only that one unclickable.
	 */
	private Button btn_temp_hour,btn_temp_day,btn_temp_month;
	/**
	 * The device id is sent as the "equipId" parameter of every request; when it is empty, no
	 * request is made at all.
	 */
	private String equipId;
	/**
	 * mChart shows two temperature series, mChart2 shows three over-temperature event series, and
	 * mChartVol shows one voltage series.
	 */
	private LineChart mChart,mChart2,mChartVol;
	private CustomProgressDialog dialog = null;
	/**
	 * This flag is written on the UI thread and read by the polling thread; volatile makes the
	 * cleared value visible to the poller at its next loop check.
	 */
	private volatile boolean isrun = true;
	/**
	 * These message codes are the what values mHandler switches on; they only need to be distinct.
	 */
	private static final int MON_DATA = 0;
	private static final int MON_CHAR = 1;
	private static final int MON_ERROR = 2;
	private static final int MON_CHAR2 = 3;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.monitor_m10);
		tv_equipid = (TextView) findViewById(R.id.tv_equipid);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_settemperature = (TextView) findViewById(R.id.tv_settemperature);
		tv_furnace = (TextView) findViewById(R.id.tv_furnace);
		tv_setfurnace = (TextView) findViewById(R.id.tv_setfurnace);
		tv_backtemperature = (TextView) findViewById(R.id.tv_backtemperature);
		tv_upfurnace = (TextView) findViewById(R.id.tv_upfurnace);
		tv_backfurnace = (TextView) findViewById(R.id.tv_backfurnace);
		tv_lowerfurnace = (TextView) findViewById(R.id.tv_lowerfurnace);
		tv_hightigger = (TextView) findViewById(R.id.tv_hightigger);
		tv_hotfanopen = (TextView) findViewById(R.id.tv_hotfanopen);
		tv_lowertigger = (TextView) findViewById(R.id.tv_lowertigger);
		tv_mode = (TextView) findViewById(R.id.tv_mode);
		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_gprsstrength = (TextView) findViewById(R.id.tv_gprsstrength);
		tv_factory = (TextView) findViewById(R.id.tv_factory);
		tv_sim = (TextView) findViewById(R.id.tv_sim);
		img_miststatus = (ImageView) findViewById(R.id.img_miststatus);
		img_fufanstatus = (ImageView) findViewById(R.id.img_fufanstatus);
		img_fufanstatus2 = (ImageView) findViewById(R.id.img_fufanstatus2);
		img_tigger = (ImageView) findViewById(R.id.img_tigger);
		img_switchs = (ImageView) findViewById(R.id.img_switchs);
		btn_temp_hour = (Button) findViewById(R.id.btn_temp_hour);
		btn_temp_day = (Button) findViewById(R.id.btn_temp_day);
		btn_temp_month = (Button) findViewById(R.id.btn_temp_month);
		// May be null if the extra is absent; the worker threads check it with StringUtils.isEmpty
		// before any network call.
		equipId = getIntent().getStringExtra("equipId");
		mChart = (LineChart) findViewById(R.id.chart1);
		mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");
        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mChart.setMarkerView(mv);
        XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTextColor(Color.RED);
		YAxis rightAxis = mChart.getAxisRight();
		// Every series below is bound to the left axis, so the right axis is hidden on all three
		// charts.
		rightAxis.setEnabled(false);
		mChart2 = (LineChart) findViewById(R.id.chart2);
		mChart2.setDescription("");
        mChart2.setNoDataTextDescription("You need to provide data for the chart.");
        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView2 mv2 = new MyMarkerView2(this, R.layout.custom_marker_view);
        mChart2.setMarkerView(mv2);
        xAxis = mChart2.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		// This one formatter instance is shared by the left axes of mChart2 and mChartVol.
		YAxisValueFormatter custom = new MyYAxisValueFormatter();
		leftAxis = mChart2.getAxisLeft();
		leftAxis.setTextColor(Color.RED);
		leftAxis.setValueFormatter(custom);
		rightAxis = mChart2.getAxisRight();
		rightAxis.setEnabled(false);
		
		mChartVol = (LineChart) findViewById(R.id.chartVol);
		mChartVol.setDescription("");
		mChartVol.setNoDataTextDescription("You need to provide data for the chart.");
		// The same MyMarkerView2 instance created for mChart2 also serves as the marker on this
		// chart.
		mChartVol.setMarkerView(mv2);
        xAxis = mChartVol.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		leftAxis = mChartVol.getAxisLeft();
		leftAxis.setTextColor(Color.RED);
		leftAxis.setValueFormatter(custom);
		rightAxis = mChartVol.getAxisRight();
		rightAxis.setEnabled(false);
		
		// This polling thread fetches live data, then sleeps 30 seconds, and repeats while isrun
		// holds. A stop request therefore takes effect only after the current request and sleep
		// finish, so one more reply may still be posted after the flag is cleared.
		Thread readtd = new Thread(){
			@Override
			public void run() {
				// Gives this worker thread a Looper of its own, so code running on it that needs a
				// looper on the current thread can find one.
				Looper.prepare();
				if(!StringUtils.isEmpty(equipId)){
					while(isrun){
						obtainRechgInfo();
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							// An interrupt only cuts the sleep short; the loop then re-checks
							// isrun and either polls again or exits.
							e.printStackTrace();
						}
					}
				}
				// Quit is requested before loop() is entered, so loop() only drains anything
				// already queued and then returns, letting the thread end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		readtd.start();
		// This one-shot thread loads hourly temperature and voltage history, matching the hour
		// button as the initial choice.
		Thread readhd = new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				if(!StringUtils.isEmpty(equipId)){
					obtainHistoryTemp("hour");
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		readhd.start();
		// This one-shot thread loads the over-temperature event history for mChart2.
		Thread readht = new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				if(!StringUtils.isEmpty(equipId)){
					obtainHistoryTigger();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		readht.start();
	}
	
	/**
	 * The handler is built while the activity is constructed, so it is bound to that thread's
	 * looper; workers reach the views only by posting messages here.
	 */
	@SuppressLint("HandlerLeak") 
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				// Each getString throws JSONException for a missing key. The catch then skips
				// every remaining field, so the order of these lines decides which fields still
				// update when one key is absent.
				if (msg.obj!=null) {
					try{
						JSONObject data = (JSONObject) msg.obj;
						// The id is shown unconditionally. Each following text field is
						// overwritten only when StringUtils.isEmpty2 rejects its value; otherwise
						// the previous reading stays on screen.
						tv_equipid.setText(data.getString("id"));
						if(!StringUtils.isEmpty2(data.getString("temperature")))
							tv_temperature.setText(data.getString("temperature")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("settemperature")))
							tv_settemperature.setText(data.getString("settemperature")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("furnace")))
							tv_furnace.setText(data.getString("furnace")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("setfurnace")))
							tv_setfurnace.setText(data.getString("setfurnace")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("backtemperature")))
							tv_backtemperature.setText(data.getString("backtemperature")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("upfurnace")))
							tv_upfurnace.setText(data.getString("upfurnace")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("backfurnace")))
							tv_backfurnace.setText(data.getString("backfurnace")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("lowerfurnace")))
							tv_lowerfurnace.setText(data.getString("lowerfurnace")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("hightigger")))
							tv_hightigger.setText(data.getString("hightigger")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("hotfanopen")))
							tv_hotfanopen.setText(data.getString("hotfanopen")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("lowertigger")))
							tv_lowertigger.setText(data.getString("lowertigger")+" ℃");
						if(!StringUtils.isEmpty2(data.getString("mode")))
							tv_mode.setText(data.getString("mode"));
						if(!StringUtils.isEmpty2(data.getString("voltage")))
							tv_voltage.setText(data.getString("voltage")+" V");
						if(!StringUtils.isEmpty2(data.getString("gprsstrength")))
							tv_gprsstrength.setText(data.getString("gprsstrength"));
						if(!StringUtils.isEmpty2(data.getString("factoryName")))
							tv_factory.setText(data.getString("factoryName"));
						if(!StringUtils.isEmpty2(data.getString("sim")))
							tv_sim.setText(data.getString("sim"));
						// The value "1" selects charge_staus_lx and any other string selects
						// charge_staus_cd; the same rule applies to all five status icons below.
						if("1".equals(data.getString("miststatus"))){
							img_miststatus.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_miststatus.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("fufanstatus"))){
							img_fufanstatus.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_fufanstatus.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("fufanstatus2"))){
							img_fufanstatus2.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_fufanstatus2.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("tigger"))){
							img_tigger.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_tigger.setImageResource(R.drawable.charge_staus_cd);
						}
						if("1".equals(data.getString("switchs"))){
							img_switchs.setImageResource(R.drawable.charge_staus_lx);
						}else{
							img_switchs.setImageResource(R.drawable.charge_staus_cd);
						}
					}catch(Exception e){
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_CHAR:
				// The payload is the "data" object from obtainHistoryTemp.
				JSONObject jo = (JSONObject)msg.obj;
				if(jo!=null){
					JSONArray furList;
					try {
						furList = jo.getJSONArray("furList");
						JSONArray tempList = jo.getJSONArray("tempList");
						// The temperature chart is redrawn only when both lists are non-empty. A
						// missing "furList" or "tempList" key throws before volList is read, so
						// the voltage chart is skipped too.
						if(furList!=null&&tempList!=null&&furList.length()>0&&tempList.length()>0){
							setData(furList, tempList);
							mChart.invalidate();
						}
						// The voltage chart is handled independently; an empty volList leaves it
						// as it was.
						JSONArray volList = jo.getJSONArray("volList");
						if(volList!=null&&volList.length()>0){
							setDataVol(volList);
							mChartVol.invalidate();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case MON_CHAR2://加载超温事故
				// The payload is the "resList" array from obtainHistoryTigger.
				JSONArray ja = (JSONArray)msg.obj;
				if(ja!=null&&ja.length()>0){
					setData2(ja);
				}
				// The chart is redrawn even when the array is empty, which simply repaints the
				// existing data or the no-data text.
				mChart2.invalidate();
				break;
			case MON_ERROR:
				// All error paths in the fetch methods send a String here, either the server's
				// "msg" value or a fixed message, which is shown as a short toast.
				if (dialog != null) {
					dialog.dismiss();
				}
				if(msg.obj!=null)
					Toast.makeText(MonitorM10Activity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Picks the endpoint from type. Callers in this activity pass only "hour", "day" or "month".
	 * It blocks on the network, so it runs on worker threads only.
	 */
	public void obtainHistoryTemp(String type) {
		String urlStr="";
		if("hour".equals(type)) {
			urlStr = AppHelper.HTTPRUL + "api/app/HistoryTempM10Hour";
		} else if ("day".equals(type)) {
			urlStr = AppHelper.HTTPRUL + "api/app/HistoryTempM10Day";
		} else if ("month".equals(type)) {
			urlStr = AppHelper.HTTPRUL + "api/app/HistoryTempM10Month";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		// A reply is parsed only when IsOk is set; otherwise the fixed failure text goes straight
		// to MON_ERROR.
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {// 访问接口成功
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				// A "code" of "0" means success, and the "data" object is handed to the MON_CHAR
				// branch. Any other code forwards the reply's "msg" string for display.
				if ("0".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					mHandler.obtainMessage(MON_CHAR, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				// Malformed JSON, or a missing "code", "data" or "msg" key, ends up here and sends
				// the fixed failure text instead.
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取linechar信息失败，请重试！")
						.sendToTarget();
			}
		}else{//返回错误信息
			// Builds the message by hand; it reaches the same MON_ERROR branch as the
			// obtainMessage calls above.
			Message m = new Message();
			m.obj="获取linechar信息失败，请重试！";
			m.what=MON_ERROR;
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * 加载超温事故日志信息
	 */
	public void obtainHistoryTigger() {
		// Follows the same request and reply protocol as obtainHistoryTemp, but reads a "resList"
		// array instead of a "data" object.
		String urlStr=AppHelper.HTTPRUL + "api/app/HistoryTiggerM10Day";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {// 访问接口成功
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("code");
				if ("0".equals(success)) {
					JSONArray data = jsonObject.getJSONArray("resList");
					mHandler.obtainMessage(MON_CHAR2, data).sendToTarget();
				} else {
					mHandler.obtainMessage(MON_ERROR, jsonObject.getString("msg")).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(MON_ERROR, "获取linechar信息失败，请重试！")
						.sendToTarget();
			}
		}else{//返回错误信息
			Message m = new Message();
			m.obj="获取linechar信息失败，请重试！";
			m.what=MON_ERROR;
			mHandler.sendMessage(m);
		}
	}
	
	private void setData(JSONArray furList,JSONArray tempList) {
		// The length of furList sets the number of points for both series. If tempList is shorter,
		// reading its missing indices throws JSONException, which is caught, and those points are
		// dropped.
		int xlen = furList.length();
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < xlen; i++) {
			try{
				// A row without "insertDate" is skipped, so xVals gets shorter and each later
				// label moves one slot earlier than its point's index.
				xVals.add(furList.getJSONObject(i).getString("insertDate"));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				// Each point keeps its row index as its x position. For example, with three rows
				// where row 1 has value "abc", yVals1 holds points at x 0 and x 2 only, leaving a
				// gap at x 1.
				yVals1.add(new Entry(Float.parseFloat(furList.getJSONObject(i).getString("value")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				yVals2.add(new Entry(Float.parseFloat(tempList.getJSONObject(i).getString("value")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}

		// Once data has been set, the existing sets are reused rather than rebuilt. Index 0 is the
		// furList series and index 1 is the tempList series, because the else branch adds them in
		// that order.
		if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
			LineDataSet set2 = (LineDataSet) mChart.getData().getDataSetByIndex(1);
			set1.setYVals(yVals1);
			set2.setYVals(yVals2);
			mChart.getData().setXVals(xVals);
			// notifyDataChanged makes the LineData recompute its ranges for the new values, and
			// notifyDataSetChanged makes the chart re-read them before the caller invalidates it.
			mChart.getData().notifyDataChanged();
			mChart.animateX(1500);
			mChart.notifyDataSetChanged();
		} else {
			// create a dataset and give it a type
			LineDataSet set1 = new LineDataSet(yVals1, "炉 温");
			set1.setAxisDependency(AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setLineWidth(2f);
			set1.setCircleRadius(3f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			set1.setDrawCubic(true);

			// create a dataset and give it a type
			LineDataSet set2 = new LineDataSet(yVals2, "室 温");
			set2.setAxisDependency(AxisDependency.LEFT);
			set2.setColor(Color.BLACK);
			set2.setCircleColor(Color.BLACK);
			set2.setLineWidth(2f);
			set2.setCircleRadius(3f);
			set2.setFillAlpha(65);
			set2.setFillColor(Color.BLACK);
			set2.setDrawCircleHole(false);
			set2.setHighLightColor(Color.rgb(244, 117, 117));
			set2.setDrawCubic(true);

			// create a data object with the datasets
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1);
			dataSets.add(set2);
			LineData data = new LineData(xVals, dataSets);
			data.setValueTextColor(Color.RED);
			data.setValueTextSize(9f);
			// Per-point value labels are turned off; values appear only through the marker view
			// when a point is selected.
			data.setDrawValues(false);

			// set data
			mChart.animateX(1500);
			mChart.setData(data);
		}
	}
	
	/**
	 * 超温事故日志信息
	 */
	private void setData2(JSONArray resList) {
		// All three series come from the same rows, so they share the "insertDate" labels. A row
		// missing one of "value1", "value2" or "value3" drops only that series' point at that
		// index.
		int xlen = resList.length();
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < xlen; i++) {
			try{
				xVals.add(resList.getJSONObject(i).getString("insertDate"));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				yVals1.add(new Entry(Float.parseFloat(resList.getJSONObject(i).getString("value1")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				yVals2.add(new Entry(Float.parseFloat(resList.getJSONObject(i).getString("value2")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals3 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				yVals3.add(new Entry(Float.parseFloat(resList.getJSONObject(i).getString("value3")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		// Reuses the three sets in the order the else branch adds them: value1 at index 0, value2
		// at index 1 and value3 at index 2.
		if (mChart2.getData() != null && mChart2.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) mChart2.getData().getDataSetByIndex(0);
			LineDataSet set2 = (LineDataSet) mChart2.getData().getDataSetByIndex(1);
			LineDataSet set3 = (LineDataSet) mChart2.getData().getDataSetByIndex(2);
			set1.setYVals(yVals1);
			set2.setYVals(yVals2);
			set3.setYVals(yVals3);
			mChart2.getData().setXVals(xVals);
			mChart2.getData().notifyDataChanged();
			mChart2.animateX(1500);
			mChart2.notifyDataSetChanged();
		} else {
			// create a dataset and give it a type
			LineDataSet set1 = new LineDataSet(yVals1, "室温超温报警");
			set1.setAxisDependency(AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setLineWidth(2f);
			set1.setCircleRadius(3f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			set1.setDrawCubic(true);

			// create a dataset and give it a type
			LineDataSet set2 = new LineDataSet(yVals2, "室温低温报警");
			set2.setAxisDependency(AxisDependency.LEFT);
			set2.setColor(Color.BLACK);
			set2.setCircleColor(Color.BLACK);
			set2.setLineWidth(2f);
			set2.setCircleRadius(3f);
			set2.setFillAlpha(65);
			set2.setFillColor(Color.BLACK);
			set2.setDrawCircleHole(false);
			set2.setHighLightColor(Color.rgb(244, 117, 117));
			set2.setDrawCubic(true);
			
			// create a dataset and give it a type
			LineDataSet set3 = new LineDataSet(yVals3, "炉温超温报警");
			set3.setAxisDependency(AxisDependency.LEFT);
			set3.setColor(Color.GREEN);
			set3.setCircleColor(Color.GREEN);
			set3.setLineWidth(2f);
			set3.setCircleRadius(3f);
			set3.setFillAlpha(65);
			set3.setFillColor(Color.GREEN);
			set3.setHighLightColor(Color.rgb(244, 117, 117));
			set3.setDrawCircleHole(false);
			set3.setDrawCubic(true);

			// create a data object with the datasets
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1);
			dataSets.add(set2);
			dataSets.add(set3);
			LineData data = new LineData(xVals, dataSets);
			data.setValueTextColor(Color.RED);
			data.setValueTextSize(9f);
			data.setDrawValues(false);

			// set data
			mChart2.animateX(1500);
			mChart2.setData(data);
		}
	}
	
	private void setDataVol(JSONArray volList) {
		// Uses the same index-to-label scheme as setData, but with a single "value" series from
		// volList.
		int xlen = volList.length();
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < xlen; i++) {
			try{
				xVals.add(volList.getJSONObject(i).getString("insertDate"));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		for (int i = 0; i < xlen; i++) {
			try{
				yVals1.add(new Entry(Float.parseFloat(volList.getJSONObject(i).getString("value")), i));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		// After the first load only dataset 0 exists, and it is refreshed in place.
		if (mChartVol.getData() != null && mChartVol.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) mChartVol.getData().getDataSetByIndex(0);
			set1.setYVals(yVals1);
			mChartVol.getData().setXVals(xVals);
			mChartVol.getData().notifyDataChanged();
			mChartVol.animateX(1500);
			mChartVol.notifyDataSetChanged();
		} else {
			// create a dataset and give it a type
			LineDataSet set1 = new LineDataSet(yVals1, "电 压");
			set1.setAxisDependency(AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setLineWidth(2f);
			set1.setCircleRadius(3f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			set1.setDrawCubic(true);

			// create a data object with the datasets
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1);
			LineData data = new LineData(xVals, dataSets);
			data.setValueTextColor(Color.RED);
			data.setValueTextSize(9f);
			data.setDrawValues(false);

			// set data
			mChartVol.animateX(1500);
			mChartVol.setData(data);
		}
	}
	
	public void obtainRechgInfo() {
		// Called by the polling thread every 30 seconds. A code of "0" sends the "data" object to
		// the MON_DATA branch, and every failure posts a message to MON_ERROR.
		String urlStr=AppHelper.HTTPRUL + "api/app/monitorM10";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipId", equipId));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {// 访问接口成功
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
				mHandler.obtainMessage(MON_ERROR, "获取socket信息失败，请重试！")
						.sendToTarget();
			}
		}else{//返回错误信息
			Message m = new Message();
			m.obj="获取socket信息失败，请重试！";
			m.what=MON_ERROR;
			mHandler.sendMessage(m);
		}
	}

	/**
	 * 查询历史数据
	 */
	public void queryHistoryTemp(View view) {
		// Takes the clicked view and branches on its id. Each branch starts its own one-shot fetch
		// thread, so after rapid switches the chart shows whichever reply the handler processes
		// last.
		if(view.getId()==R.id.btn_temp_hour){
			Thread readhd = new Thread(){
				@Override
				public void run() {
					Looper.prepare();
					if(!StringUtils.isEmpty(equipId)){
						obtainHistoryTemp("hour");
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			readhd.start();
			// The selected range's button turns btnbg_yellow and the others btnbg_blue.
			btn_temp_hour.setBackgroundColor(getResources().getColor(R.color.btnbg_yellow));
			btn_temp_day.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			btn_temp_month.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			// Only the selected button becomes unclickable, so the same range cannot be requested
			// again until another one is chosen.
			btn_temp_hour.setClickable(false);
			btn_temp_day.setClickable(true);
			btn_temp_month.setClickable(true);
		}else if(view.getId()==R.id.btn_temp_day){
			Thread readhd = new Thread(){
				@Override
				public void run() {
					Looper.prepare();
					if(!StringUtils.isEmpty(equipId)){
						obtainHistoryTemp("day");
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			readhd.start();
			btn_temp_hour.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			btn_temp_day.setBackgroundColor(getResources().getColor(R.color.btnbg_yellow));
			btn_temp_month.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			btn_temp_hour.setClickable(true);
			btn_temp_day.setClickable(false);
			btn_temp_month.setClickable(true);
		}else if(view.getId()==R.id.btn_temp_month){
			Thread readhd = new Thread(){
				@Override
				public void run() {
					Looper.prepare();
					if(!StringUtils.isEmpty(equipId)){
						obtainHistoryTemp("month");
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			};
			readhd.start();
			btn_temp_hour.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			btn_temp_day.setBackgroundColor(getResources().getColor(R.color.btnbg_blue));
			btn_temp_month.setBackgroundColor(getResources().getColor(R.color.btnbg_yellow));
			btn_temp_hour.setClickable(true);
			btn_temp_day.setClickable(true);
			btn_temp_month.setClickable(false);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key routes through backBtn so polling stops and the activity is removed from
		// the application's list. super.onKeyUp still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backBtn(null);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 返回
	 */
	public void backBtn(View v) {
		// The flag is cleared first so the polling loop stops at its next check, before the
		// activity finishes.
		isrun = false;
		// Removes this activity from the list kept by MainApplication before it finishes.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag here also covers exits that bypass backBtn, so the polling thread does
		// not keep looping after destruction.
		this.isrun = false;
		super.onDestroy();
	}
}
