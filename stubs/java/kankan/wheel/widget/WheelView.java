// Stand-in for the kankan wheel library's WheelView: shows the items around the current one (highlighted);
// a drag moves one item per row height, a tap on a row makes it current.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int itemHeight;
	private float lastY;
	private float downY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = (int) (36 * density);
		textPaint.setTextSize(16 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(0xFFE0F2E9);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		updateDescription();
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// An index outside the items is ignored; setCurrentItem here has no animated form, unlike
		// kankan's WheelView.
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		updateDescription();
		invalidate();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	// The current item's text, so that it can be read without looking at the picture.
	private void updateDescription() {
		setContentDescription(viewAdapter == null ? null : viewAdapter.getItemText(currentItem));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = textPaint.getTextSize() * 2;
		for (int i = 0; viewAdapter != null && i < viewAdapter.getItemsCount(); i++) {
			textWidth = Math.max(textWidth, textPaint.measureText(viewAdapter.getItemText(i).toString()));
		}
		int width = resolveSize((int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);
		if (viewAdapter == null) {
			return;
		}
		int half = visibleItems / 2;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Rows past either end stay blank because the adapter gives null; kankan's WheelView can
		// wrap them when set cyclic.
		for (int i = -half; i <= half; i++) {
			CharSequence text = viewAdapter.getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			boolean current = i == 0;
			textPaint.setColor(current ? Color.BLACK : Color.GRAY);
			textPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float baseline = centerY + i * itemHeight - (fm.ascent + fm.descent) / 2;
			canvas.drawText(text.toString(), getWidth() / 2f, baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			lastY = downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging down brings the earlier items into the middle.
			float dy = event.getY() - lastY;
			// Moves in whole rows with no scroll animation or fling, unlike kankan's WheelView,
			// which scrolls smoothly and flings.
			while (Math.abs(dy) >= itemHeight) {
				int step = dy > 0 ? -1 : 1;
				setCurrentItem(currentItem + step);
				dy += step * itemHeight;
				lastY -= step * itemHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getY() - downY) < itemHeight / 4f) {
				int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				setCurrentItem(currentItem + rows);
				performClick();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
