/*
 * Scans QR codes from the camera preview. onResume opens the camera and installs a frame callback
 * that hands at most one frame at a time to a new thread, whose decode result returns to the main
 * thread through mHandler. Success opens StakeDetailActivity with the decoded text and finishes
 * this screen, while failure clears the decoding flag so a later frame is tried. onPause stops and
 * releases the camera, and the surface callback attaches the preview once its surface exists.
 */
package com.tallalix.zxing.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dralavia.MainApplication;
import com.dralavia.R;
import com.dralavia.charge.StakeDetailActivity;
import com.dralavia.common.BaseActivity;
import com.dralavia.utils.UIHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描充电桩二维码：用 zxing 解码相机的预览帧，把结果交给充电桩详情
 */
public class CaptureActivity extends BaseActivity {
	private static final int DECODE_SUCCEEDED = 0;
	private static final int DECODE_FAILED = 1;

	private Camera camera;
	/**
	 * Stays true after a success, so no more frames are decoded before the activity finishes.
	 */
	private boolean decoding = false;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODE_SUCCEEDED:
				Intent intent = new Intent(CaptureActivity.this, StakeDetailActivity.class);
				// The raw QR text goes under the extra key "result".
				intent.putExtra("result", (String) msg.obj);
				startActivity(intent);
				backBtn(null);
				break;
			case DECODE_FAILED:
				// 解不出时取下一帧
				decoding = false;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);
		pageName = "CaptureActivity";
		// 首次打开时 onResume 里预览界面还没建好，建好后再交给相机
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// camera is null if opening it failed in onResume.
				if (camera != null) {
					try {
						camera.setPreviewDisplay(holder);
					} catch (IOException e) {
						Log.e("evcg", String.valueOf(e.getMessage()));
					}
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.capture_preview)).getHolder());
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(final byte[] data, Camera camera) {
					// Frames that arrive during a decode are dropped.
					if (decoding) {
						return;
					}
					decoding = true;
					final Camera.Size size = camera.getParameters().getPreviewSize();
					new Thread() {
						public void run() {
							decode(data, size.width, size.height);
						}
					}.start();
				}
			});
			camera.startPreview();
		} catch (Exception e) {
			Log.e("evcg", String.valueOf(e.getMessage()));
			UIHelper.ToastMessage(this, "无法打开相机，请检查相机权限");
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before release, so no frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/**
	 * 预览帧（YUV）的亮度部分即灰度图
	 */
	private void decode(byte[] data, int width, int height) {
		try {
			// The crop rectangle is the whole frame, read as the luminance plane of the preview
			// data.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			mHandler.obtainMessage(DECODE_SUCCEEDED, result.getText()).sendToTarget();
		} catch (Exception e) {
			// Any decode error, including no QR code being found, counts as a failure.
			mHandler.sendEmptyMessage(DECODE_FAILED);
		}
	}

	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
