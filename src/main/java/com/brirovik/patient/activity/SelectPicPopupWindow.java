/*
 * A dialog-style activity that offers camera capture or a gallery pick and passes the outcome back
 * to its caller. For a camera capture, the photo is written to a timestamped file under brirovik
 * on external storage, and its path is kept in photoFile until onActivityResult. A gallery pick
 * returns the chosen content Uri as data. A cancel, a failure or a touch outside ends the activity
 * with no result set.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 选择图片弹窗：拍照或从相册选取。拍照的文件路径放在extra "brirovikTackPictureFilePath"中返回，
 * 相册选取的图片以Uri作为data返回。
 */
public class SelectPicPopupWindow extends Activity implements OnClickListener {
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;
    /**
     * Set in onClick just before the camera starts and read in onActivityResult for TAKE_PHOTO.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_photo_dialog);
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_pick_photo).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_take_photo:
            File dir = new File(Environment.getExternalStorageDirectory() + "/brirovik/");
            // The return value is ignored; if the folder already exists, the call simply does
            // nothing.
            dir.mkdirs();
            // The name is img_ followed by the date and the time to the second, plus .jpg, so two
            // shots taken within the same second get the same name.
            photoFile = new File(dir, new SimpleDateFormat("'img'_yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(camera, TAKE_PHOTO);
            break;
        case R.id.btn_pick_photo:
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
            break;
        default:
            finish();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK sets nothing, so the caller gets the default
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            Intent result = new Intent();
            if (requestCode == TAKE_PHOTO) {
                result.putExtra("brirovikTackPictureFilePath", photoFile.getAbsolutePath());
            } else if (data != null) {
                result.setData(data.getData());
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }

    // 点击弹窗以外的地方关闭
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view consumed, so taps on the
        // buttons never reach this method.
        finish();
        return true;
    }
}
