/*
 * Captures a photo or picks one from the gallery and returns its absolute file path in the "path"
 * extra with RESULT_OK. The camera is opened in onResume and released in onPause, and the preview
 * is attached when the surface is created. The shutter writes the JPEG bytes to a timestamped file
 * under brirovik/images/camera on external storage. A gallery Uri without an authority is used as
 * a file path directly; otherwise the MediaStore DATA column of that Uri supplies the path.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 拍照界面：拍照或从相册选择，返回图片路径 path
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

	private static final int FLAG_CHOOSE_IMG = 1;
	/**
	 * Resolved once when the class loads; mkdirs in savePicture creates the folders on first use.
	 */
	private static final File FILE_PIC = new File(Environment.getExternalStorageDirectory(), "brirovik/images/camera");

	@ViewInject(id = R.id.camera_surfaceview)
	private SurfaceView surfaceView;
	@ViewInject(id = R.id.btn_shutter, click = "click")
	private Button shutterBtn;
	@ViewInject(id = R.id.btn_cancel, click = "click")
	private Button cancelBtn;
	@ViewInject(id = R.id.btn_album, click = "click")
	private Button albumBtn;

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// On failure camera stays null, so the shutter button and the preview setup both do
			// nothing.
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// Releasing here frees the camera for other apps, and clearing the field keeps the shutter
		// check from using a released object.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.btn_shutter:
			if (camera != null) {
				// The JPEG callback is the third argument; the shutter and raw callbacks are null.
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera c) {
						savePicture(data);
					}
				});
			}
			break;
		case R.id.btn_album:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	private void savePicture(byte[] data) {
		try {
			FILE_PIC.mkdirs();
			// Named by the current time in milliseconds plus .jpg.
			File file = new File(FILE_PIC, System.currentTimeMillis() + ".jpg");
			// If writing throws, the toast below is shown and the activity stays open.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			returnPath(file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "照片保存失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void returnPath(String path) {
		Intent intent = new Intent();
		intent.putExtra("path", path);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// An empty authority means a file Uri, whose path is already a file path.
			if (TextUtils.isEmpty(uri.getAuthority())) {
				returnPath(uri.getPath());
				return;
			}
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// A null or empty cursor shows a toast and keeps the activity open.
			if (cursor == null || !cursor.moveToFirst()) {
				Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
				return;
			}
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			cursor.close();
			returnPath(path);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If the camera failed to open, the surface is left without a preview.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
