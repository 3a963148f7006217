/*
 * Shows the local image file named by the imageFilePath extra; with no path, the image view stays
 * empty.
 */
package com.brirovik.patient.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 查看大图：显示 imageFilePath 指向的本地图片
 */
public class ShowImageActivity extends BaseActivity {

	@ViewInject(id = R.id.chat_div_pic)
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_image);
		String path = getIntent().getStringExtra("imageFilePath");
		if (path != null) {
			// decodeFile loads the whole image at full size and returns null if the file cannot be
			// decoded, which leaves the view blank.
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}
	}
}
