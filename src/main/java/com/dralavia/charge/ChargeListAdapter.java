/*
 * Binds each map in the activity's shared list to one inflated row, using the display strings the
 * activity already prepared. Rows are recycled: the first inflation stores a holder of the child
 * views in the row's tag, and later calls reuse that holder instead of looking the views up again.
 */
package com.dralavia.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class ChargeListAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so it sees whatever the owner adds or clears; getCount reflects this once
	 * notifyDataSetChanged is called.
	 */
	private List<? extends Map<String, ?>> customData;
	private int customResource;
	private LayoutInflater customInflater;

	public ChargeListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource) {
		this.customData = data;
		this.customResource = resource;
		this.customInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return customData.size();
	}

	@Override
	public Object getItem(int position) {
		return customData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable when a refresh replaces the rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItemHolder item;
		if (convertView == null) {
			convertView = customInflater.inflate(customResource, null);
			item = new ListViewItemHolder();
			item.imgCard = (ImageView) convertView
					.findViewById(R.id.img_chg_card);
			item.tradeAddr = (TextView) convertView
					.findViewById(R.id.txt_trade_addr);
			item.Fee1 = (TextView) convertView.findViewById(R.id.txt_Fee1);
			item.Fee2 = (TextView) convertView.findViewById(R.id.txt_Fee2);
			item.Fee3 = (TextView) convertView.findViewById(R.id.txt_Fee3);
			item.Fee4 = (TextView) convertView.findViewById(R.id.txt_Fee4);
			item.startTime = (TextView) convertView
					.findViewById(R.id.txt_chg_start_time);
			item.endTime = (TextView) convertView
					.findViewById(R.id.txt_chg_end_time);
			item.tradeStatus = (TextView) convertView
					.findViewById(R.id.txt_trade_status);
			convertView.setTag(item);
		} else {
			item = (ListViewItemHolder) convertView.getTag();
		}
		Map<String, ?> map = customData.get(position);
		String cardno = (String) map.get("cardno");
		// Without an address, the card number takes the address slot; in both branches the card
		// icon shows only when cardno is non-empty.
		if (StringUtils.isEmpty((String) map.get("addr"))) {
			// 充电桩地址不存在时 显示卡号
			if (StringUtils.isEmpty(cardno)) {
				item.imgCard.setVisibility(View.GONE);
				item.tradeAddr.setText("");
			} else {
				item.imgCard.setVisibility(View.VISIBLE);
				item.tradeAddr.setText(cardno);
			}
		} else {
			// 充电桩地址存在时 显示地址 无卡号
			item.tradeAddr.setText((String) map.get("addr"));
			if (StringUtils.isEmpty(cardno)) {
				item.imgCard.setVisibility(View.GONE);
			} else {
				item.imgCard.setVisibility(View.VISIBLE);
			}
		}
		// Every field is set on each call because a recycled row still holds the previous item's
		// text.
		item.Fee1.setText((String) map.get("tradeno"));
		item.Fee2.setText((String) map.get("stakeno"));
		item.Fee3.setText((String) map.get("total"));
		item.Fee4.setText((String) map.get("amt"));
		item.startTime.setText((String) map.get("time1"));
		item.endTime.setText((String) map.get("time2"));
		item.tradeStatus.setText((String) map.get("ispay"));
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	private class ListViewItemHolder {
		ImageView imgCard;
		TextView tradeAddr;
		TextView Fee1;
		TextView Fee2;
		TextView Fee3;
		TextView Fee4;
		TextView startTime;
		TextView endTime;
		TextView tradeStatus;
	}
}
