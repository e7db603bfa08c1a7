/*
 * List adapter for filter options that keeps one selected flag per item in a parallel boolean
 * array. The rows are redrawn whenever a flag changes, and each row shows the option's name with a
 * selected or unselected icon read from that array.
 */
package com.dralavia.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.entity.SystemDictEntity;

import java.util.List;

/**
 * 充电站筛选条件的选项，点击一次选中，再点击取消
 */
public class StationFilterAdpter extends BaseAdapter {
	private List<SystemDictEntity> list;
	private Context context;
	/** 各选项是否选中 */
	private boolean[] states;

	public StationFilterAdpter(List<SystemDictEntity> list, Context context) {
		this.list = list;
		this.context = context;
		// The array is sized once here, so the list must not grow before resetState rebuilds it,
		// or getView indexes past its end.
		this.states = new boolean[list.size()];
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and both name and icon are set on every call, so no stale
		// state shows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.map_station_filter_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txt_filter_name)).setText(list.get(position).getName());
		((ImageView) convertView.findViewById(R.id.image_item)).setImageResource(
				states[position] ? R.drawable.icon_station_filter_selected : R.drawable.icon_station_filter);
		return convertView;
	}

	/**
	 * 切换选项的选中状态，返回切换后的状态
	 */
	public boolean chiceState(int position) {
		// E.g. an unselected item 2 becomes true, the list redraws, and true is returned.
		states[position] = !states[position];
		notifyDataSetChanged();
		return states[position];
	}

	/**
	 * 取消全部选中
	 */
	public void resetState() {
		// The new array starts all false and takes the list's current size.
		states = new boolean[list.size()];
		notifyDataSetChanged();
	}
}
