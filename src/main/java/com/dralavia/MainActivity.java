/*
 * Builds the app's main screen as a three-tab host (navi, chg, usr) whose content is
 * StationActivity, DownActivity and UserActivity, switched by three custom LinearLayout buttons
 * instead of the stock tab indicators. onCreate wires the buttons, loads the slide animations,
 * builds the tabs from intents and then asks for storage and coarse-location permissions if any
 * are missing. Clicks on the buttons swap tabs with a slide animation and flip the three icons
 * between their selected and normal drawables. A second back press within two seconds exits the
 * whole application.
 */
package com.dralavia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.dralavia.utils.PermissionsChecker;

public class MainActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Tab tags shared by setupIntent, onClick and setCurrentTabNavi; changing one here keeps them
	 * in step, since tabs are looked up only by these strings.
	 */
	public static String TAB_TAG_NAVI    = "navi";
	public static String TAB_TAG_CHG     = "chg";
	public static String TAB_TAG_USR     = "usr";

	/**
	 * Static so setCurrentTabNavi can be called without an instance; it and the static image views
	 * stay null until onCreate has run, so that method must not be called earlier.
	 */
	public static TabHost      mTabHost;

	private Animation          left_in, left_out;
	private Animation          right_in, right_out;
	private long exitTime = 0;
	private Intent channel_navi = null, channel_chg = null, channel_usr = null;
	private static ImageView   img_navi = null, img_chg = null, img_usr = null;
	private LinearLayout  ll_navi = null, ll_chg = null, ll_usr = null;
	
	/**
	 * Holds the view id of the selected button; onClick compares it numerically with the clicked
	 * id to choose the slide direction.
	 */
	private static int  currentChannel = R.id.ll_main_navi;
	private PermissionsChecker mPermissionsChecker; // 权限检测器
	private boolean isCameraCheck;
	/**
	 * Starts true; a denied location request clears it so that the next pass through onCreate
	 * skips the permission check once and sets it back to true.
	 */
	private boolean isLocCheck = true;
	
	// 跳转到系统设置中应用设置界面
	protected String               PACKAGE_URL_SCHEME = "package:";
	protected static final int      PERMISSION_REQUEST_CAMERA = 0;
	protected static final int      PERMISSION_REQUEST_LOC = 1;
	/**
	 * requestLocPermissions reads entries 0 and 1 directly, so this array must keep at least two
	 * permissions.
	 */
	private String[] PERMISSIONS_LOC = { 
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	private String[] PERMISSIONS_CAMERA = { 
			Manifest.permission.CAMERA };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//---*** hide the title bar and lock portrait orientation ***---
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);
		
		//---*** add the activity for management ***---
		MainApplication.getInstance().addActivity(this);

		mPermissionsChecker = new PermissionsChecker(this);

		// Reset because the field is static and could still hold another tab's id from an earlier
		// instance of this activity.
		currentChannel = R.id.ll_main_navi;
		ll_navi = (LinearLayout)findViewById(R.id.ll_main_navi);
		ll_chg  = (LinearLayout)findViewById(R.id.ll_main_chg);
		ll_usr  = (LinearLayout)findViewById(R.id.ll_main_usr);
		ll_navi.setOnClickListener(this);
		ll_chg.setOnClickListener(this);
		ll_usr.setOnClickListener(this);

		img_navi = (ImageView)findViewById(R.id.img_main_navi);
		img_chg  = (ImageView)findViewById(R.id.img_main_chg);
		img_usr  = (ImageView)findViewById(R.id.img_main_usr);

		left_in    = AnimationUtils.loadAnimation(this, R.anim.left_in);
		left_out   = AnimationUtils.loadAnimation(this, R.anim.left_out);
		right_in   = AnimationUtils.loadAnimation(this, R.anim.right_in);
		right_out  = AnimationUtils.loadAnimation(this, R.anim.right_out);

		// The intents must exist before setupIntent hands them to the tab specs.
		prepareIntent();
		setupIntent();

		if (isLocCheck) {
			if (mPermissionsChecker.lacksPermissions(PERMISSIONS_LOC)) {
				requestLocPermissions(PERMISSIONS_LOC);
			}
		}else{
			isLocCheck = true;
		}
	}

	private void prepareIntent() {
		channel_navi = new Intent(this, StationActivity.class);
		channel_chg  = new Intent(this, DownActivity.class);
		channel_usr  = new Intent(this, UserActivity.class);
	}

	private void setupIntent() {
		mTabHost  = getTabHost();

		mTabHost.addTab(buildTabSpec(TAB_TAG_NAVI, R.string.main_tab_navi,  R.drawable.monitor2, channel_navi));
		mTabHost.addTab(buildTabSpec(TAB_TAG_CHG,  R.string.main_tab_chg,   R.drawable.tongji1, channel_chg));
		mTabHost.addTab(buildTabSpec(TAB_TAG_USR,  R.string.main_tab_usr,   R.drawable.zhanghu1, channel_usr));
	}

	/**
	 * The indicator label and icon are set for the built-in tab widget, while selection state is
	 * shown through the custom image views in onClick.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * Mirrors the navi branch of onClick but without animation, so callers elsewhere can jump back
	 * to the first tab.
	 */
	public static void setCurrentTabNavi() {
		img_navi.setImageResource(R.drawable.monitor2);
		img_chg.setImageResource(R.drawable.tongji1);
		img_usr.setImageResource(R.drawable.zhanghu1);
		mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);
		currentChannel = R.id.ll_main_navi;
	}

	@Override
	public void onClick(View v) {
		// A click on the already selected button does nothing.
		if (currentChannel != v.getId()) {
			boolean isSwitchLeft;
			int id=v.getId();
			// The direction comes from comparing resource id values, so it depends on the order in
			// which the three ids are generated, e.g. moving to an id larger than the current one
			// plays left_out then left_in.
			if (currentChannel < id) {
				isSwitchLeft = true;
			} else {
				isSwitchLeft = false;
			}

			switch (id) {
			case R.id.ll_main_navi:
				currentChannel = id;
				if (isSwitchLeft) {
					// The old view is animated out before the tab changes, and getCurrentView then
					// returns the new tab's view for the in-animation.
					mTabHost.getCurrentView().startAnimation(left_out);
				} else {
					mTabHost.getCurrentView().startAnimation(right_out);
				}
				mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);

				img_navi.setImageResource(R.drawable.monitor2);
				img_chg.setImageResource(R.drawable.tongji1);
				img_usr.setImageResource(R.drawable.zhanghu1);

				if (isSwitchLeft) {
					mTabHost.getCurrentView().startAnimation(left_in);
				} else {
					mTabHost.getCurrentView().startAnimation(right_in);
				}
				break;
			case R.id.ll_main_chg:
				currentChannel = id;
				if (isSwitchLeft) {
					mTabHost.getCurrentView().startAnimation(left_out);
				} else {
					mTabHost.getCurrentView().startAnimation(right_out);
				}
				mTabHost.setCurrentTabByTag(TAB_TAG_CHG);

				img_navi.setImageResource(R.drawable.monitor1);
				img_chg.setImageResource(R.drawable.tongji2);
				img_usr.setImageResource(R.drawable.zhanghu1);

				if (isSwitchLeft) {
					mTabHost.getCurrentView().startAnimation(left_in);
				} else {
					mTabHost.getCurrentView().startAnimation(right_in);
				}
				break;
			case R.id.ll_main_usr:
				currentChannel = id;
				if (isSwitchLeft) {
					mTabHost.getCurrentView().startAnimation(left_out);
				} else {
					mTabHost.getCurrentView().startAnimation(right_out);
				}
				mTabHost.setCurrentTabByTag(TAB_TAG_USR);

				img_navi.setImageResource(R.drawable.monitor1);
				img_chg.setImageResource(R.drawable.tongji1);
				img_usr.setImageResource(R.drawable.zhanghu2);

				if (isSwitchLeft) {
					mTabHost.getCurrentView().startAnimation(left_in);
				} else {
					mTabHost.getCurrentView().startAnimation(right_in);
				}
				break;
			}
		}
	}

	/**
	 * 请求码为1且返回RESULT_OK时切回导航页
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:

				// Only request code 1 with RESULT_OK is handled; the view goes back to the navi
				// tab, using the usr id as the pivot for the slide direction.
				img_navi.setImageResource(R.drawable.tab_main_sel);
				img_usr.setImageResource(R.drawable.tab_user_nor);

				if (currentChannel < R.id.ll_main_usr) {
					mTabHost.getCurrentView().startAnimation(left_out);
				} else {
					mTabHost.getCurrentView().startAnimation(right_out);
				}
				mTabHost.setCurrentTabByTag(TAB_TAG_NAVI);
				currentChannel = R.id.ll_main_navi;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 再按一次退出程序
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// exitTime starts at 0, so the first press always shows the toast; e.g. a press at
				// t and another at t+1500 ms gives 1500 ≤ 2000 and exits, while t+2500 shows the
				// toast again and restarts the window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					MainApplication.getInstance().exit();
					// Activities registered with MainApplication are closed first, then the
					// process is ended.
					System.exit(0);
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 处理回调结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
						 @NonNull String[] permissions,
						 @NonNull int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_LOC:
			// Any single denied entry counts as a failure, which triggers the help dialog and
			// skips the check on the next onCreate.
			if (!hasAllPermissionsGranted(grantResults)) {
				isLocCheck = false;
				showMissingPermissionDialog("【手机存储和定位】");
			}
			break;
		}
	}

	/**
	 * 请求存储和定位权限
	 */
	protected void requestLocPermissions(String... permissions) {
		// When the rationale flag is false for both permissions the request goes straight to the
		// system.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
				&&!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_LOC);
		}else{
			// Otherwise, if at least one permission still has no rationale flag, the request is
			// sent, and in every case of this branch the help dialog is shown as well.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
							|| !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_LOC);
			}
			showMissingPermissionDialog("【手机存储和定位】");
		}   
	}

	/**
	 * 请求相机权限
	 */
	protected void requestPermissions(String... permissions) {
		// Used for the camera permission: a pending rationale shows the help dialog instead of
		// asking again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
			showMissingPermissionDialog("【打开相机】");
		} else {
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CAMERA);
		}
	}

	/**
	 * 判断权限集合 permissions 可以是单个权限，也可以是权限集，看需求
	 */
	protected boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		// An empty result array, which the system can deliver when a request is interrupted,
		// returns true here.
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 显示提示信息
	 */
	protected void showMissingPermissionDialog(String permission) {
		try {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("帮助");
			builder.setMessage("当前应用缺少" + permission + "权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限");
			// The button only dismisses the dialog, and setCancelable(false) makes it the only way
			// out; any exception while building or showing is printed and ignored.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
		    e.printStackTrace();
		}

	}

	/**
	 * 启动应用的设置
	 */
	protected void startAppSettings() {
		// Opens the system details page for this app through a "package:" URI built from the
		// current package name.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		startActivity(intent);
	}
}
