/*
 * A single, process-wide handler that writes each uncaught exception's stack trace to a
 * crash-<millis>.log file in internal storage and then passes the exception to the handler that
 * was the default before. init must run first, because context is null until then.
 * sendPreviousReportsToServer later writes those files to the log and deletes them.
 */
package com.brirovik.patient.application;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * 未捕获异常处理：把崩溃信息记录到文件，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String REPORT_PREFIX = "crash-";
	private static CrashHandler instance = new CrashHandler();
	/**
	 * Captured in init; if it is null, the crash is only saved and nothing is chained.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		// 再次初始化时不把自己当作默认处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfoToFile(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfoToFile(Throwable ex) {
		try {
			// The name uses the millisecond time, so two crashes within the same millisecond write
			// to the same file.
			File file = new File(context.getFilesDir(), REPORT_PREFIX + System.currentTimeMillis() + ".log");
			PrintStream ps = new PrintStream(new FileOutputStream(file));
			ex.printStackTrace(ps);
			ps.close();
		} catch (Exception e) {
			// A failed save is only logged, so the exception is still passed to the default
			// handler afterwards.
			Log.e(TAG, "保存崩溃信息失败", e);
		}
	}

	/**
	 * 把以前记录的崩溃信息交出去（写到日志），然后删除
	 */
	public void sendPreviousReportsToServer() {
		File[] files = context.getFilesDir().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only files with the crash prefix are touched; other files in the files directory
			// stay.
			if (file.getName().startsWith(REPORT_PREFIX)) {
				try {
					FileInputStream in = new FileInputStream(file);
					// The buffer is sized to the file length, but a single read may fill less;
					// only n bytes are decoded, and an n of -1 is clamped to 0.
					byte[] data = new byte[(int) file.length()];
					int n = in.read(data);
					in.close();
					Log.e(TAG, file.getName() + "\n" + new String(data, 0, Math.max(n, 0), "utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The file is deleted even if reading it failed.
				file.delete();
			}
		}
	}
}
