/*
 * Shows the guide images in a swipeable pager. The start button writes a preference flag, opens
 * LoginActivity and closes this screen. Each page is a new full-size ImageView, built on demand
 * from the guides array and removed when the pager discards it.
 */
package com.dralavia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralavia.common.BaseActivity;

/**
 * 首次使用引导页
 */
public class GuideActivity extends BaseActivity {
	/**
	 * Page order follows this array, and its length is the page count.
	 */
	private int[] guides = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return guides.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are keyed by the ImageView itself, since instantiateItem returns the same
				// view it added.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GuideActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageResource(guides[position]);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 引导已看过，下次启动不再显示
				getSharedPreferences("sxevcg", MODE_PRIVATE).edit().putString("true", "false").commit();
				// Opens LoginActivity, then takes this screen out of MainApplication's list before
				// finishing, so the list does not keep a finished screen.
				startActivity(new Intent(GuideActivity.this, LoginActivity.class));
				MainApplication.getInstance().removeActivity(GuideActivity.this);
				finish();
			}
		});
	}
}
