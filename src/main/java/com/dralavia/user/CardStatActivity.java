/*
 * Two-page tab screen: tab_left opens the first fragment and tab_right the second. The layout is
 * set before initPager looks up its views.
 */
package com.dralavia.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dralavia.R;

/**
 * 电卡统计：充电统计、充电记录两页
 */
public class CardStatActivity extends TabPagerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_card_stat);
		initPager(new Fragment[] { new CardTotalFragment(), new CardDetailFragment() }, R.id.tab_left, R.id.tab_right);
	}
}
