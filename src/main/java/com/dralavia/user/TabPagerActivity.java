/*
 * Base for tabbed screens. initPager must run after setContentView: it binds the given fragments
 * to vPager in array order and makes the i-th tab id show page i. It extends FragmentActivity
 * rather than BaseActivity, so these screens are not added to MainApplication's list.
 */
package com.dralavia.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dralavia.R;

/**
 * 标签页界面：标签下是 ViewPager（vPager），每页一个 Fragment，点标签翻到对应页
 */
public class TabPagerActivity extends FragmentActivity {
	protected ViewPager vPager;

	protected void initPager(final Fragment[] fragments, int... tabIds) {
		vPager = (ViewPager) findViewById(R.id.vPager);
		vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		for (int i = 0; i < tabIds.length; i++) {
			// Each tab gets its own final copy of the index, because the listener captures the
			// page number.
			final int page = i;
			findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					vPager.setCurrentItem(page);
				}
			});
		}
	}
}
