/*
 * Shows one local image file, whose path comes in the "url" extra, in zoom_view on a screen with
 * no title. A missing extra leaves the view empty. The file is decoded at full size, with no
 * sampling, inside onCreate.
 */
package com.brirovik.thirdparty.zoomimage;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.brirovik.patient.activity.R;

/**
 * 图片预览：显示传入的本地图片 url
 */
public class PicturePreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picture_preview);
		ImageView imageView = (ImageView) findViewById(R.id.zoom_view);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(url));
		}
	}
}
