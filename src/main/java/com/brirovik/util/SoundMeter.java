/*
 * Records microphone audio as AMR-NB in a 3GP file, one recording at a time, and reports its
 * loudness while it runs. start() builds a recorder only when none exists, so a second start()
 * while recording is ignored. stop() releases the recorder, which makes the next start() possible.
 */
package com.brirovik.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/** 录音: records to <external storage>/brirovik/<name>. */
public class SoundMeter {
	private MediaRecorder mRecorder = null;

	public void start(String name) {
		// Without mounted external storage, start() returns with nothing recorded, and
		// getAmplitude() keeps returning 0.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		if (mRecorder == null) {
			File dir = new File(Environment.getExternalStorageDirectory(), "brirovik");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			mRecorder = new MediaRecorder();
			// The calls run in the order MediaRecorder requires before prepare(): source, output
			// format, encoder, then file.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(new File(dir, name).getAbsolutePath());
			try {
				mRecorder.prepare();
				mRecorder.start();
			} catch (Exception e) {
				Log.e("SoundMeter", "录音失败: " + e.getMessage());
				// A failed start releases the recorder and clears the field, so stop() and
				// getAmplitude() see no recording and a later start() can try again.
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stopped right after start: nothing was recorded
			}
			// Release and clear happen even when stop() threw, so a stopped recorder is never used
			// again.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** Loudness since the last call, from 0 (silence) to about 12 (loudest). */
	public double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		return mRecorder.getMaxAmplitude() / 2700.0;
	}
}
