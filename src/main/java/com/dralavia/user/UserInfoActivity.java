/*
 * Shows the user's profile and lets them edit it. onCreate shows a cached avatar file named by the
 * "fileName" extra as a circle, then fetchUserInfo posts to the server and passes the parsed
 * result through mHandler to fill the text fields. The edit buttons open ModiUserInfoActivity with
 * request codes 1 to 3, and onActivityResult writes the returned value back. A new avatar goes
 * from the picker (4) or the camera (5) to the crop screen (6), then to setPicToView, which shows
 * it and uploads it. Only after the server accepts it is the file saved and fileName replaced.
 * Both back paths return fileName to the caller.
 */
package com.dralavia.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.common.AppHelper;
import com.dralavia.common.Base64Coder;
import com.dralavia.common.BaseActivity;
import com.dralavia.common.CustomProgressDialog;
import com.dralavia.common.HttpCookieStore;
import com.dralavia.common.RoundedImageView;
import com.dralavia.utils.NetParams;
import com.dralavia.utils.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Created in the fetch request's onStart and dismissed in onSuccess or onFailure; those
     * callbacks null-check it before dismissing.
     */
    private CustomProgressDialog customDialog = null;
    /**
     * Holds the avatar-source chooser built by modiPhoto. Each option's listener dismisses it, and
     * reads this field at click time, after nav_builder.show() has assigned it.
     */
    private Dialog dialog = null;
    private TextView user_name;
    private TextView user_phone;
    private TextView user_addr;
    private TextView user_certno;
    private TextView user_qq;
    /**
     * Name of the avatar file in the "sxev" folder under the app's external files directory. It
     * starts from the intent extra, savePic replaces it after a successful upload, and it is
     * handed back to the caller on exit.
     */
    private String fileName;

    /**
     * Message codes for mHandler: MSG_USER carries a UserInfo to display, and MSG_ERROR carries
     * text to toast.
     */
    private final int MSG_USER = 0;
    private final int MSG_ERROR = 1;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_USER:
				UserInfo userinfo = (UserInfo) msg.obj;
				// A null UserInfo leaves the fields as they are.
				if (userinfo != null) {
					user_name.setText(userinfo.getName());
					user_phone.setText(userinfo.getPhone());
					user_addr.setText(userinfo.getAddr());
					user_certno.setText(userinfo.getCertno());
					user_qq.setText(userinfo.getQq());
				}
				break;
			case MSG_ERROR:
			// A null message, for example a null failure text from onFailure, shows no toast at
			// all.
			if (msg.obj != null) {
				Toast.makeText(UserInfoActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
			}
			break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
        pageName = "UserInfoActivity";

        // If the extra is missing or empty, the layout's default avatar stays in place.
        fileName = getIntent().getStringExtra("fileName");
        if(!StringUtils.isEmpty(fileName)){
            // For example, fileName "a.jpg" resolves to <external files dir>/sxev/a.jpg, the same
            // folder savePic writes to.
            String filePath = MainApplication.getInstance().getExternalFilesDir(null) + "/sxev/" + fileName;
            File file = new File(filePath);
            if(file.exists()){
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                if(bm != null){
                    ImageView usr_photo = (ImageView) findViewById(R.id.img_usr_photo);
                    // side ends up as the shorter edge, so 200x150 gives 150 and the circle fits
                    // inside the bitmap.
                    int side = bm.getWidth();
                    if(bm.getWidth()>bm.getHeight()){
                        side = bm.getHeight();
                    }
                    bm = RoundedImageView.getCircleBitmap(bm,side,side);
                    usr_photo.setImageBitmap(bm);
                }
            }
        }

        // These lookups must run before fetchUserInfo, because mHandler writes into these fields
        // when the response arrives.
        user_name = (TextView) findViewById(R.id.user_info_name);
        user_phone = (TextView) findViewById(R.id.user_info_phone);
        user_addr = (TextView) findViewById(R.id.user_info_addr);
        user_certno = (TextView) findViewById(R.id.user_info_certno);
        user_qq = (TextView) findViewById(R.id.user_info_qq);

		fetchUserInfo();
	}

	private void fetchUserInfo() {

		// No body parameters are sent; the server identifies the user only through the shared
		// cookie store set below.
		NetParams params = new NetParams();

		HttpUtils http = new HttpUtils();
		/** 设置相应的cookie * */
		http.configCookieStore(HttpCookieStore.cookieStore);
		// The response arrives asynchronously through the callback; onCreate returns before any of
		// it runs.
		http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL
				+ "app/userInfo", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// A new progress dialog is created on each request and stored in customDialog so
				// the completion callbacks can dismiss it.
				customDialog = CustomProgressDialog.createDialog(UserInfoActivity.this);
				customDialog.setMessage("请稍后……");
				customDialog.show();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (customDialog != null) {
					customDialog.dismiss();
				}

				String msg = responseInfo.result;

				try {
					JSONObject jsonObject = new JSONObject(msg);
					// Comparing the string form accepts both a JSON boolean true and the string
					// "true". A missing key throws JSONException, which the catch below turns into
					// a generic error toast.
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {

						JSONObject consJson = jsonObject.getJSONObject("data");
						UserInfo user = new UserInfo();
						// Each key is required, so one missing field aborts the whole parse. Id
						// and email are stored but never displayed.
						user.setLogid(consJson.getString("id"));
						user.setName(consJson.getString("name"));
						user.setPhone(consJson.getString("mobile"));
						user.setEmail(consJson.getString("email"));
						user.setAddr(consJson.getString("addr"));
						user.setCertno(consJson.getString("certNo"));
						user.setQq(consJson.getString("qqNo"));

						mHandler.obtainMessage(MSG_USER, user).sendToTarget();
					} else {
						mHandler.obtainMessage(MSG_ERROR,
								jsonObject.getString("message")).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.obtainMessage(MSG_ERROR, "获取个人资料出现异常，请重试！")
							.sendToTarget();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (customDialog != null) {
					customDialog.dismiss();
				}
				// Failure text goes straight to the toast; the handler skips it when it is null.
				mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
			}
        });
    }

    /* 修改联系地址 */
    public void updAddr(View view) {
        // The edit screen receives the field key "fname", a display title "ftitle" and the current
        // text "fval", packed in a Bundle under "data".
        Intent intent = new Intent(this,ModiUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fname", "addr");
        bundle.putString("ftitle", "联系地址");
        bundle.putString("fval", ((TextView)findViewById(R.id.user_info_addr)).getText().toString());

        intent.putExtra("data",bundle);
        // Request code 1 tells onActivityResult to write the returned "fval" into the address
        // field.
        startActivityForResult(intent,1);
    }

    /* 修改证件号码 */
    public void updCons(View view) {
        Intent intent = new Intent(this,ModiUserInfoActivity.class);
        Bundle bundle = new Bundle();
        // "certNo" matches the key read from the server's user data in fetchUserInfo.
        bundle.putString("fname", "certNo");
        bundle.putString("ftitle", "证件号码");
        bundle.putString("fval", ((TextView)findViewById(R.id.user_info_certno)).getText().toString());

        intent.putExtra("data",bundle);
        // Request code 2 routes the result to the certificate-number field.
        startActivityForResult(intent,2);
    }

    /* 修改QQ */
    public void updQQ(View view) {
        Intent intent = new Intent(this,ModiUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fname", "qqNo");
        bundle.putString("ftitle", "QQ");
        bundle.putString("fval", ((TextView)findViewById(R.id.user_info_qq)).getText().toString());
        intent.putExtra("data",bundle);
        // Request code 3 routes the result to the QQ field.
        startActivityForResult(intent,3);
    }

    /* 修改密码 */
    public void modiPwd(View view) {
        Intent intent = new Intent(this, ModiPwdActivity.class);
        // No result is expected, so a plain start is enough.
        startActivity(intent);
    }

    /* 返回 */
    public void backBtn(View view) {
        // Mirrors the back-key branch of onKeyDown: it returns the current fileName, which may
        // have changed after an upload, so the caller can refresh its avatar.
        Intent intent = new Intent();
        intent.putExtra("fileName", fileName);
        setResult(RESULT_OK,intent);

        //移除activity
        MainApplication.getInstance().removeActivity(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1–3 come from the text editors, 4 from the gallery, 5 from the camera and 6 from
        // the crop screen.
        switch (requestCode) {
            /*修改联系地址*/
            case 1:
                switch (resultCode){
                    // Any other result code, such as a cancel, leaves the text unchanged, and data
                    // is read only on RESULT_OK.
                    case RESULT_OK:
                        TextView addr = (TextView) findViewById(R.id.user_info_addr);
                        addr.setText(data.getStringExtra("fval"));
                        break;
                }
                break;
            /*修改证件号码*/
            case 2:
                switch (resultCode){
                    case RESULT_OK:
                        TextView certno = (TextView) findViewById(R.id.user_info_certno);
                        certno.setText(data.getStringExtra("fval"));
                        break;
                }
                break;
            /*修改QQ号码*/
            case 3:
                switch (resultCode){
                    case RESULT_OK:
                        TextView qq = (TextView) findViewById(R.id.user_info_qq);
                        qq.setText(data.getStringExtra("fval"));
                        break;
                }
                break;
            /*图库*/
            case 4: {
                // The gallery result checks only for non-null data and does not look at
                // resultCode.
                if(data!=null){
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                }
                break;
            }
            /*相机*/
            case 5: {
                // The camera wrote its image to the file named in EXTRA_OUTPUT in modiPhoto, so
                // this rebuilds the same path instead of reading data. The two paths must stay
                // identical.
                if(resultCode == RESULT_OK && hasSdcard()){
                    File temp = new File(MainApplication.getInstance().getExternalFilesDir(null) + "/sxev/"
                            + "photo" +AppHelper.UserId+".jpg");
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            }
            /*裁剪照片*/
            case 6:{
                // 处理结果
                if (data != null) {
                    // The cropped bitmap travels in the result extras; setPicToView unpacks it.
                    setPicToView(data);
                }
            }
        }
    }

    private boolean hasSdcard() {
        // True only when external storage is mounted, since the camera photo lives under the
        // external files directory.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ;
    }

   /* 修改头像 */
   @SuppressLint("InflateParams")
   public void modiPhoto(View view){

    LayoutInflater  layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent because the view becomes the chooser dialog's content.
    View listview = layoutInflater.inflate(R.layout.user_photo, null);

    TextView photo_local = (TextView) listview.findViewById(R.id.txt_photo_local);
    photo_local.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            dialog.dismiss();
            //图库
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            // Picks any image type from external media; the chosen Uri returns under request code
            // 4.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent,4);

            }
        });

    TextView photo_camera = (TextView) listview.findViewById(R.id.txt_photo_camera);
    photo_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                //拍照
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The full-size photo is written to this file instead of being returned in the
                // intent, and case 5 reads it back from the same path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(MainApplication.getInstance().getExternalFilesDir(null),
                                "sxev/photo" +AppHelper.UserId+".jpg")));

                startActivityForResult(intent, 5);
            }
        });

    TextView photo_cancel = (TextView) listview.findViewById(R.id.txt_photo_cancel);
    photo_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    AlertDialog.Builder nav_builder = new AlertDialog.Builder(this);
    nav_builder.setInverseBackgroundForced(true);
    nav_builder.setView(listview);
    // show() both displays the dialog and returns it, so the option listeners can dismiss it
    // later.
    dialog = nav_builder.show();
    }

    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a 1:1 square of 150x150 pixels. With "return-data" true, the
        // bitmap comes back in the extras under "data", where setPicToView looks for it.
        Intent  intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 6);
    }

    // 将进行剪裁后的图片显示到UI界面上
    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        // Without a "data" bitmap, for example when the crop was cancelled, the avatar stays
        // unchanged and nothing is uploaded.
        if (bundle != null && bundle.getParcelable("data") != null) {
            Bitmap tmpPic = bundle.getParcelable("data");
            // The circular copy is used only for display; the square tmpPic is what gets uploaded
            // and saved.
            Bitmap photo = RoundedImageView.getCircleBitmap(tmpPic, tmpPic.getWidth(), tmpPic.getHeight());
            Drawable drawable = new BitmapDrawable(photo);
            ImageView usr_photo = (ImageView) findViewById(R.id.img_usr_photo);
            usr_photo.setImageDrawable(drawable);

            // The avatar is already on screen before the upload finishes; a failed upload only
            // shows an error toast and keeps the old fileName.
            uploadPic(tmpPic);
        }
    }

    /*存图片*/
    private void savePic(Bitmap photo,String picName){

        // The directory is checked with exists() rather than the result of mkdirs(), because
        // mkdirs() also returns false when the folder already exists.
        File dirFile = new File(MainApplication.getInstance().getExternalFilesDir(null) + "/sxev");
        dirFile.mkdirs(); // 创建文件夹
        if (!dirFile.exists()) {
            mHandler.obtainMessage(MSG_ERROR, "无法创建SD卡目录,图片无法保存").sendToTarget();
        }else{
            //保存到本地
            try {
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(dirFile + "/" + picName));
                // The local copy uses JPEG quality 80, while the upload in uploadPic uses 60.
                photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);

                bos.flush();
                bos.close();

                /*清除原来的头像图片*/
                String filePath = MainApplication.getInstance().getExternalFilesDir(null) + "/sxev/" + fileName;
                File file = new File(filePath);
                if(file.isFile()){
                    file.delete();
                }

                fileName = picName;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*上传图片*/
    private void uploadPic(final Bitmap tmpPic){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compressed to JPEG at quality 60 to keep the request body small.
        tmpPic.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        byte[] bytes = stream.toByteArray();

        // A random 32-hex-character name plus ".jpg", sent as picName and reused as the local file
        // name, so the server and local copies share one name.
        final String tmpFile = UUID.randomUUID().toString().replaceAll("-", "")+".jpg";
        // The JPEG bytes are sent as Base64 text in the "picStr" form field.
        String picStr = new String(Base64Coder.encodeLines(bytes));

        NetParams params = new NetParams();
        params.addBodyParameter("picStr", picStr);
        params.addBodyParameter("picName", tmpFile);

        HttpUtils http = new HttpUtils();
        /** 设置相应的cookie * */
        http.configCookieStore(HttpCookieStore.cookieStore);
        http.send(HttpRequest.HttpMethod.POST, AppHelper.HTTPRUL + "a/app/user/uploadPhoto", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String msg = responseInfo.result;

                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            String success = jsonObject.getString("success");

                            // The local save and the fileName change happen only once the server
                            // reports success, so the returned fileName always names an uploaded
                            // picture.
                            if("true".equals(success)){
                                savePic(tmpPic,tmpFile);
                            }else {
                                Log.e("evcg", jsonObject.getString("message"));
                                // The server's "message" text is both logged and toasted through
                                // mHandler.
                                mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message")).sendToTarget();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("evcg",e.getMessage());
                            mHandler.obtainMessage(MSG_ERROR, "上传头像出现异常，请重试！").sendToTarget();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.e("evcg",msg);
                        mHandler.obtainMessage(MSG_ERROR, msg).sendToTarget();
                    }
                });
    }


    /*监听android返回键返回*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acting only when the repeat count is 0 makes a held back key finish the activity once;
        // every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.putExtra("fileName", fileName);
            setResult(RESULT_OK,intent);

            //移除activity
            MainApplication.getInstance().removeActivity(this);
            finish();
            // Returning true consumes the event, so the default back handling does not also run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
