/*
 * Schema upgrade hook for the FinalDb library. On upgrade it checks the patient table's columns
 * and adds the two pinyin columns only when they are missing, so running it again never adds them
 * twice.
 */
package com.brirovik.patient.listener;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FinalDbUpdateListener implements FinalDb.DbUpdateListener {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
			// LIMIT 0 returns no rows but still exposes the column names that getColumnIndex looks
			// up.
			Cursor c = db.rawQuery(
					"SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
			if (c != null && c.getColumnIndex("pingyin") == -1) {
				db.execSQL("alter table com_brirovik_model_Patient add pingyin varchar(50)");
			}
			if (c != null && c.getColumnIndex("pingyinOrderNo") == -1) {
				db.execSQL("alter table com_brirovik_model_Patient add pingyinOrderNo integer");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
