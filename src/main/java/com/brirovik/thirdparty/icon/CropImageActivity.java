/*
 * Lets the user turn a picture in quarter turns, then save a centre-cropped square PNG of it into
 * the cache directory. The saved file's absolute path is returned as the "path" extra with
 * RESULT_OK. onCreate decodes the picture once, already sampled down, into the bitmap field. Each
 * rotation replaces that field, and save() crops whatever the field holds at that moment. Cancel,
 * or a picture that cannot be read, finishes without setting a result.
 */
package com.brirovik.thirdparty.icon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirovik.patient.activity.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像裁剪：传入图片路径 path，可旋转，保存后返回裁成正方形的 PNG 路径 path
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	private static final int MAX_SIZE = 300;
	private ImageView imageView;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gl_modify_avatar);
		imageView = (ImageView) findViewById(R.id.gl_modify_avatar_image);
		findViewById(R.id.gl_modify_avatar_rotate_left).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_rotate_right).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
		findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);
		String path = getIntent().getStringExtra("path");
		if (path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// The sample size is the shorter side divided by MAX_SIZE, using integer division. A
			// 4000x3000 photo gives 3000/300 = 10; a 500x400 one gives 0, which max() raises to 1.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / MAX_SIZE);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		// This covers both a missing extra and a file that fails to decode; finishing here keeps
		// rotate() and save() from ever seeing a null bitmap.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gl_modify_avatar_rotate_left:
			rotate(-90);
			break;
		case R.id.gl_modify_avatar_rotate_right:
			rotate(90);
			break;
		case R.id.gl_modify_avatar_cancel:
			finish();
			break;
		case R.id.gl_modify_avatar_save:
			save();
			break;
		}
	}

	private void rotate(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A quarter turn swaps width and height, so the square taken in save() is cut from the
		// turned picture.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		imageView.setImageBitmap(bitmap);
	}

	private void save() {
		// The crop is centred on the longer side: a 400x300 bitmap gives size 300 and offsets (50,
		// 0).
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		// Only squares larger than MAX_SIZE are scaled down to it; smaller ones are saved at their
		// own size.
		if (size > MAX_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
		}
		try {
			// The timestamp gives each save a new file name, so an earlier result is never
			// overwritten.
			File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
			FileOutputStream fos = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			Intent intent = new Intent();
			intent.putExtra("path", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
		}
	}
}
