/*
 * Animates a progress value up to a target on the main looper. A posted runnable raises its own
 * counter by one, reports the counter through Callback, then posts itself again STEP_DELAY
 * milliseconds later until the target is reached.
 */
package com.brirovik.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 进度条加载: moves a row's progress bar up to its schedule, one step at a time. */
public class AsyncProgressLoader {
	private static final int STEP_DELAY = 10;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface Callback {
		void loaded(Integer position, Integer schedule, ProgressBar progress, TextView loadingprogress);
	}

	public void loadProgress(final int position, final int schedule, final Callback callback,
			final ProgressBar progress, final TextView loadingprogress) {
		handler.post(new Runnable() {
			int current = 0;

			@Override
			public void run() {
				// Each call keeps its own counter inside its runnable, so several rows can animate
				// at once. For example, schedule 3 reports 1, 2 and 3 about 10 ms apart. A
				// schedule of 0 or less reports once with that value and stops.
				current = Math.min(current + 1, schedule);
				callback.loaded(position, current, progress, loadingprogress);
				if (current < schedule) {
					handler.postDelayed(this, STEP_DELAY);
				}
			}
		});
	}
}
