/*
 * Shows a single image in a swipeable pager with a "page n of total" title. When a file path is
 * given, a worker thread downloads it from the server base URL plus that path; otherwise a bundled
 * placeholder is picked by type, "stake" or anything else. Either way the bitmap is wrapped in an
 * Image, appended to images, and MSG_SUCC makes msgHandler attach an ImageAdapter on the main
 * thread. getBitmap falls back to the same placeholders when the download or decoding yields no
 * bitmap, so the pager still gets one page.
 */
package com.dralavia.charge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomHandler;
import com.dralavia.common.viewpager.CustomPhotoView;
import com.dralavia.common.viewpager.CustomViewPager;
import com.dralavia.common.viewpager.Image;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.imageview)
public class ImageViewActivity extends BaseActivity {
	
	private static final int MSG_SUCC = 0;
	private CustomViewPager pager;
	/**
	 * Filled by the worker thread or onCreate, then read by the adapter and the page title.
	 */
	private List<Image> images = new ArrayList<Image>();
	
	private String filePath;
	private String type;
	
	private CustomHandler<ImageViewActivity> msgHandler = null;
	
	@ViewInject(R.id.txt_img_title)
	TextView imgTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		pageName = "ImageViewActivity";
		
		initHandler();
		filePath = getIntent().getStringExtra("filePath");
		type = getIntent().getStringExtra("type");
		
		pager = (CustomViewPager) findViewById(R.id.my_pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Updated while scrolling, e.g. position 0 with one image gives "第1张/共1张".
				imgTitle.setText("第"+(position+1)+"张/共"+images.size()+"张");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		try {
			if (!StringUtils.isEmpty(filePath)) {
				// The download runs off the main thread; the adapter is set only once MSG_SUCC
				// arrives after the image is added.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String url = AppHelper.HTTPRUL+filePath;
						Bitmap bm = getBitmap(url);
						Image image = new Image();
						image.setBitmap(bm);
						images.add(image);
						msgHandler.sendEmptyMessage(MSG_SUCC);
						
					}
				}).start();
			} else {
				// No path given: the placeholder is decoded directly and the same message path is
				// used.
				Bitmap bitmap = null;
				if("stake".equals(type)) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_em_stake);
				} else {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_em_station);
				}
				Image image = new Image();
				image.setBitmap(bitmap);
				images.add(image);
				msgHandler.sendEmptyMessage(MSG_SUCC);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void initHandler() {
		msgHandler = new CustomHandler<ImageViewActivity>(this) {

			@Override
			public void handleMessage(Message msg) {
				// The handler acts only while getReference still yields the activity.
				ImageViewActivity outer = getReference().get();
				if (outer != null) {
					switch (msg.what) {
					case MSG_SUCC:
						ImageViewActivity.this.pager.setAdapter(new ImageAdapter(images));
						break;
					default:
						break;
					}
				}
			}
		};
	}

	/**
	 * Uses a 5000 ms connect timeout; an IOException is logged, leaving bitmap null, which
	 * triggers the placeholder choice below.
	 */
	private Bitmap getBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(bitmap == null) {
			if("stake".equals(type)) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_em_stake);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_em_station);
			}
		}
		return bitmap;
	}
	
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		ImageViewActivity.this.finish();
	}
	
	/**
	 * Builds one CustomPhotoView per page from the bitmap of each Image.
	 */
	public class ImageAdapter extends PagerAdapter {

		private List<Image> list;

		public ImageAdapter(List<Image> list) {
			this.list = list;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			Image image = list.get(position);
			CustomPhotoView photoView = null;
			if (image != null) {
				photoView = new CustomPhotoView(container.getContext());
				photoView.setImage(image.getBitmap());
			}

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getCount() {
			// Counts the activity's images list, the same list passed in by the handler.
			return images.size();
		}
	}
}
