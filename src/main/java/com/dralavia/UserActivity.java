/*
 * Builds the user-centre menu: rows open the user info, password change and product-binding
 * screens, and two rows ask for confirmation before logging out or closing the app. Logging out
 * clears the credentials held in AppHelper, stores a logout marker in preferences, opens the login
 * screen and then closes this screen through backBtn. Exit asks MainApplication to close its
 * activities and then ends the process.
 */
package com.dralavia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dralavia.common.AppHelper;
import com.dralavia.common.BaseActivity;

public class UserActivity extends BaseActivity{
	private LinearLayout user_info = null;
    private LinearLayout modi_pwd = null;
    private LinearLayout logout = null;
    private LinearLayout exit = null;
    
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_center);
		
		user_info = (LinearLayout) findViewById(R.id.user_info);
		user_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserActivity.this, UserInfoActivity.class);
				startActivity(intent);
			}
		});
		
		modi_pwd = (LinearLayout) findViewById(R.id.modi_pwd);
		modi_pwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserActivity.this, ModiPwdActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.ll_product_bind).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserActivity.this, BindProductActivity.class);
				startActivity(intent);
			}
		});
		
		logout = (LinearLayout) findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0) {
                            // The local builder shadows the logout field inside this listener.
                            AlertDialog.Builder logout = new AlertDialog.Builder(UserActivity.this);
                            logout.setTitle("提示");
                            logout.setMessage("退出登录" + getResources().getString(R.string.app_name) + "？");
                                logout.setPositiveButton("确定",
                                                new android.content.DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                                // The in-memory credentials are blanked before the
                                                                // login screen opens, so other screens reading
                                                                // AppHelper see no signed-in user.
                                                                AppHelper.UserId = "";
                                                                AppHelper.UserPwd = "";
                                                                AppHelper.cons_no = "0";
                                                                SharedPreferences preference = getSharedPreferences("sxevcg", MODE_PRIVATE);
    															SharedPreferences.Editor editor = preference.edit();
    															// Writes "isLogout" = "1" to the preferences file
    															// this app uses; commit writes it synchronously
    															// before the login screen starts.
    															editor.putString("isLogout", "1");
    															editor.commit();
    															Intent intent = new Intent();
    															intent.setClass(UserActivity.this, LoginActivity.class);
    															// The login screen is started before this one is
    															// finished, so the app keeps a visible activity.
    															startActivity(intent);
    															// backBtn ignores its View argument, so null is
    															// passed.
    															backBtn(null);
                                                        }
                                                }
                                );
                                logout.setNegativeButton("取消",
                                                new android.content.DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                        }
                                                }
                                );
                                logout.show();
                        }
                }
		);
		
		exit = (LinearLayout) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View arg0) {
                            AlertDialog.Builder exit = new AlertDialog.Builder(UserActivity.this);
                            exit.setTitle("提示");
                            exit.setMessage("退出" + getResources().getString(R.string.app_name) + "？");
                                exit.setPositiveButton("确定",
                                                new android.content.DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                // MainApplication closes the activities it tracks,
                                                                // then System.exit ends the process; nothing after
                                                                // this call runs.
                                                                MainApplication.getInstance().exit();
                                                                System.exit(0);
                                                        }
                                                }
                                );
                                exit.setNegativeButton("取消",
                                                new android.content.DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                        }
                                                }
                                );
                                exit.show();
                        }
                }
		);
	 }
     
     /**
      * Removes this activity from MainApplication's tracked list before finishing, so a later exit
      * does not try to close it again.
      */
     public void backBtn(View v)
     {
             MainApplication.getInstance().removeActivity(this);
             UserActivity.this.finish();
     }
}
