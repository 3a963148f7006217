/*
 * Edits a single field for a caller and returns the result. The caller supplies a title, initial
 * content, and flags for the number layout and a name hint. Confirm returns the trimmed text with
 * result code 1 only if it differs from the initial content, otherwise RESULT_CANCELED; back
 * always cancels.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * ClassName: EditActivity
 * Function: 编辑功能（单行或数字），根据intent中的number确定类型
 */
public class EditActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView mtitleTV;
	private EditText mEditText;
	private Button mConfirmBtn;
	private ImageView mBackIV;
	private String content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断页面类型
		boolean isNumber =getIntent().getBooleanExtra("number", false);
		//根据不同的类型显示不同的页面
		if(isNumber){
			setContentView(R.layout.activity_edit_number);
		}else{
			setContentView(R.layout.activity_edit);
		}
		//绑定ui控件
		mtitleTV = (TextView) findViewById(R.id.title_tv);
		mEditText = (EditText) findViewById(R.id.register_et_validate_code);
		mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);
		mBackIV = (ImageView) findViewById(R.id.toback);
		//顶部显示文本
		mtitleTV.setText(getIntent().getStringExtra("title"));
		//需要填充编辑区域的内容
		content = getIntent().getStringExtra("content");
		if(content!=null){
			mEditText.setText(content);
			// Places the cursor after the prefilled text.
			mEditText.setSelection(content.length());
		}
		//无内容时清除焦点
		if(TextUtils.isEmpty(content)){
			mEditText.clearFocus();
		}
		//noHint为true时显示姓名提示
		boolean noHint = getIntent().getBooleanExtra("noHint", false);
		if(noHint){
			mEditText.setHint("\u8bf7\u8f93\u5165\u59d3\u540d");
		}
		//点击事件
		mConfirmBtn.setOnClickListener(this);
		mBackIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.toback:
			EditActivity.this.setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.register_et_validate_code:
			mEditText.setCursorVisible(true);
			break;
		case R.id.register_btn_code_submit:
			//获取输入内容，未修改时不返回内容
			String newContent = mEditText.getText().toString().trim();
			intent = new Intent();
			// Trimming means "abc " over content "abc" counts as unchanged and cancels. A null
			// content never equals the text, so an untouched empty field still returns code 1 with
			// an empty string.
			if(newContent.equals(content)){
				EditActivity.this.setResult(RESULT_CANCELED, intent);
				finish();
			}else{
				intent.putExtra("content", newContent);
				EditActivity.this.setResult(1, intent);
				finish();
			}
			break;

		default:
			break;
		}
	}
	

}
