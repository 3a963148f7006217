/*
 * Common base for the app's activities. Before FinalActivity's onCreate runs, each one builds a
 * SharePrefUtil over the private "data" preferences file, the same file the subclasses read login
 * data from.
 */
package com.brirovik.patient.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.SharePrefUtil;

import net.tsz.afinal.FinalActivity;

public abstract class BaseActivity extends FinalActivity {
	
	public MyApplication myApplication;
	
	public  boolean is_show_dialog=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedate = getSharedPreferences("data", MODE_PRIVATE);
		new SharePrefUtil(sharedate);
		super.onCreate(savedInstanceState);
		
	}

	

}
