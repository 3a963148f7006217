// Stand-in for the iwgang countdown view library's CountdownView: counts down from start(millis) and shows
// the time left (days, hours, minutes, seconds, milliseconds as its attributes say) with suffixes between.
package cn.iwgang.countdownview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

/**
 * This stub builds child TextViews for the digits and suffixes, while the library's view draws
 * them itself on a canvas and has no children.
 */
public class CountdownView extends LinearLayout {

	private static final int DAY = 0, HOUR = 1, MINUTE = 2, SECOND = 3, MILLISECOND = 4;
	private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};

	private final boolean[] shown = new boolean[5];
	private final TextView[] timeViews = new TextView[5];
	private long endTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = Math.max(0, endTime - SystemClock.elapsedRealtime());
			updateShow(left);
			// At zero the loop stops after showing zeros; the library's view also tells an end
			// listener set through setOnCountdownEndListener, which this stub does not offer.
			if (left > 0) {
				long interval = shown[MILLISECOND] ? 10 : 1000;
				long next = left % interval;
				postDelayed(this, next == 0 ? interval : next);
			}
		}
	};

	public CountdownView(Context context) {
		this(context, null);
	}

	public CountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
		float dp = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountdownView);

		shown[DAY] = a.getBoolean(R.styleable.CountdownView_isShowDay, false);
		shown[HOUR] = a.getBoolean(R.styleable.CountdownView_isShowHour, true);
		shown[MINUTE] = a.getBoolean(R.styleable.CountdownView_isShowMinute, true);
		shown[SECOND] = a.getBoolean(R.styleable.CountdownView_isShowSecond, true);
		shown[MILLISECOND] = a.getBoolean(R.styleable.CountdownView_isShowMillisecond, false);

		float timeTextSize = a.getDimension(R.styleable.CountdownView_timeTextSize, 12 * sp);
		int timeTextColor = a.getColor(R.styleable.CountdownView_timeTextColor, Color.BLACK);
		boolean timeBold = a.getBoolean(R.styleable.CountdownView_isTimeTextBold, false);
		boolean hideBg = a.getBoolean(R.styleable.CountdownView_isHideTimeBackground, true);
		int bgColor = a.getColor(R.styleable.CountdownView_timeBgColor, 0xFF444444);
		int bgSize = a.getDimensionPixelSize(R.styleable.CountdownView_timeBgSize, 0);
		float bgRadius = a.getDimension(R.styleable.CountdownView_timeBgRadius, 0);
		boolean showLine = a.getBoolean(R.styleable.CountdownView_isShowTimeBgDivisionLine, false);
		int lineColor = a.getColor(R.styleable.CountdownView_timeBgDivisionLineColor, 0x30000000);
		float lineSize = a.getDimension(R.styleable.CountdownView_timeBgDivisionLineSize, 0.5f * dp);

		float suffixTextSize = a.getDimension(R.styleable.CountdownView_suffixTextSize, timeTextSize);
		int suffixTextColor = a.getColor(R.styleable.CountdownView_suffixTextColor, timeTextColor);
		boolean suffixBold = a.getBoolean(R.styleable.CountdownView_isSuffixTextBold, false);
		String suffix = a.getString(R.styleable.CountdownView_suffix);
		if (suffix == null) {
			suffix = ":";
		}
		String[] unitSuffix = {a.getString(R.styleable.CountdownView_suffixDay),
				a.getString(R.styleable.CountdownView_suffixHour),
				a.getString(R.styleable.CountdownView_suffixMinute),
				a.getString(R.styleable.CountdownView_suffixSecond),
				a.getString(R.styleable.CountdownView_suffixMillisecond)};
		int[] gravities = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
		int suffixGravity = gravities[a.getInt(R.styleable.CountdownView_suffixGravity, 1)];
		int lrMargin = a.getDimensionPixelSize(R.styleable.CountdownView_suffixLRMargin, (int) (3 * dp));
		int[] leftMargin = {R.styleable.CountdownView_suffixDayLeftMargin, R.styleable.CountdownView_suffixHourLeftMargin,
				R.styleable.CountdownView_suffixMinuteLeftMargin, R.styleable.CountdownView_suffixSecondLeftMargin,
				R.styleable.CountdownView_suffixMillisecondLeftMargin};
		int[] rightMargin = {R.styleable.CountdownView_suffixDayRightMargin, R.styleable.CountdownView_suffixHourRightMargin,
				R.styleable.CountdownView_suffixMinuteRightMargin, R.styleable.CountdownView_suffixSecondRightMargin, -1};

		int last = MILLISECOND;
		while (last > DAY && !shown[last]) {
			last--;
		}
		for (int unit = DAY; unit <= MILLISECOND; unit++) {
			if (!shown[unit]) {
				continue;
			}
			TextView time = new TextView(context);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize);
			time.setTextColor(timeTextColor);
			time.setTypeface(timeBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			time.setGravity(Gravity.CENTER);
			time.setMinWidth(bgSize);
			time.setMinHeight(bgSize);
			if (!hideBg) {
				time.setBackground(timeBackground(bgColor, bgRadius, showLine, lineColor, lineSize));
			}
			addView(time);
			timeViews[unit] = time;

			String text = unitSuffix[unit] != null ? unitSuffix[unit] : unit == last ? null : suffix;
			if (text == null || text.length() == 0) {
				continue;
			}
			TextView suffixView = new TextView(context);
			suffixView.setText(text);
			suffixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, suffixTextSize);
			suffixView.setTextColor(suffixTextColor);
			suffixView.setTypeface(suffixBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = suffixGravity;
			lp.leftMargin = a.getDimensionPixelSize(leftMargin[unit], lrMargin);
			lp.rightMargin = rightMargin[unit] < 0 ? 0 : a.getDimensionPixelSize(rightMargin[unit], lrMargin);
			addView(suffixView, lp);
		}
		a.recycle();
		updateShow(0);
	}

	private static GradientDrawable timeBackground(int color, float radius, final boolean line,
			int lineColor, final float lineSize) {
		final Paint linePaint = new Paint();
		linePaint.setColor(lineColor);
		GradientDrawable bg = new GradientDrawable() {
			@Override
			public void draw(Canvas canvas) {
				super.draw(canvas);
				if (line) {
					float y = getBounds().exactCenterY();
					canvas.drawRect(getBounds().left, y - lineSize / 2, getBounds().right, y + lineSize / 2, linePaint);
				}
			}
		};
		bg.setColor(color);
		bg.setCornerRadius(radius);
		return bg;
	}

	/** Counts down from millis to zero. */
	public void start(long millis) {
		stop();
		endTime = SystemClock.elapsedRealtime() + millis;
		tick.run();
	}

	public void stop() {
		removeCallbacks(tick);
	}

	/** Shows millis as the time left; the first unit shown also holds the larger ones that are not. */
	public void updateShow(long millis) {
		long left = Math.max(0, millis);
		long larger = 0;
		for (int unit = DAY; unit <= MILLISECOND; unit++) {
			if (!shown[unit]) {
				continue;
			}
			long value = (larger == 0 ? left : left % larger) / UNIT_MILLIS[unit];
			larger = UNIT_MILLIS[unit];
			timeViews[unit].setText(String.format("%02d", unit == MILLISECOND ? value % 1000 / 10 : value));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
}
