/*
 * Shows a dialog with year, month and day wheels, the years running ten either side of curYear.
 * onCreate positions the year and month wheels, derives the day range from them, and only then
 * adds the listener that recomputes that range whenever the year or month changes. The confirm
 * button hands the three wheel texts and callBack to the PriorityListener, and both buttons then
 * dismiss the dialog.
 */
package com.dralavia.user.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dralavia.R;

import java.util.Calendar;

/**
 * 日期选择对话框：年、月、日三个滚轮，确定后把选中的日期交给 PriorityListener
 */
public class DateDialog extends Dialog implements View.OnClickListener {
	// 可选的年份：初始年份前后各 10 年
	private static final int YEAR_RANGE = 10;
	private PriorityListener listener;
	private CallBack callBack;
	private int curYear, curMonth, curDay, width;
	private String title;
	private WheelView yearView, monthView, dayView;

	/**
	 * 选定日期：年、月、日，界面按 back 刷新
	 */
	public interface PriorityListener {
		void refreshPriorityUI(String year, String month, String day, CallBack back);
	}

	public interface CallBack {
		void execute();
	}

	/**
	 * @param width 屏幕宽度，对话框取其 4/5
	 * @param height 屏幕高度，对话框高度随内容
	 * @param flag 选择方式，1=年月日（调用方只用此种）
	 */
	public DateDialog(Context context, PriorityListener listener, CallBack callBack, int curYear, int curMonth,
			int curDay, int width, int height, String title, int flag) {
		super(context, R.style.dialog);
		this.listener = listener;
		this.callBack = callBack;
		this.curYear = curYear;
		this.curMonth = curMonth;
		this.curDay = curDay;
		this.width = width;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_select_wheel);
		getWindow().setLayout(width * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.dialog_title_tv)).setText(title);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		yearView = (WheelView) findViewById(R.id.year);
		yearView.setAdapter(new NumericWheelAdapter(curYear - YEAR_RANGE, curYear + YEAR_RANGE));
		// Items start at curYear - 10, so index 10 is curYear itself.
		yearView.setCurrentItem(YEAR_RANGE);
		monthView = (WheelView) findViewById(R.id.month);
		monthView.setAdapter(new NumericWheelAdapter(1, 12));
		monthView.setCurrentItem(curMonth - 1);
		dayView = (WheelView) findViewById(R.id.day);
		updateDays();
		// updateDays must run first, because setCurrentItem clamps against the day adapter's
		// count: curDay 31 in a 30-day month lands on index 29.
		dayView.setCurrentItem(curDay - 1);

		// 年、月变化时日的范围随之变化
		OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// Added only after all wheels are set, since the month wheel's setCurrentItem would
		// otherwise call updateDays while dayView is still null.
		yearView.addChangingListener(changedListener);
		monthView.addChangingListener(changedListener);
	}

	/**
	 * 日的范围：所选年月的天数
	 */
	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, and day 1 keeps the date inside that month, so
		// getActualMaximum gives e.g. 29 for a leap-year February.
		calendar.set(Integer.parseInt(text(yearView)), Integer.parseInt(text(monthView)) - 1, 1);
		dayView.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// Setting the index again clamps it to the new range: the 31st (index 30) becomes index 27
		// for a 28-day February.
		dayView.setCurrentItem(dayView.getCurrentItem());
	}

	private static String text(WheelView wheel) {
		return wheel.getAdapter().getItem(wheel.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm_btn) {
			listener.refreshPriorityUI(text(yearView), text(monthView), text(dayView), callBack);
		}
		dismiss();
	}
}
