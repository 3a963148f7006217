package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

/**
 * 下拉刷新列表: pulling the list down past its first row shows the header; letting go once the
 * header is fully out calls the OnRefreshListener, until onRefreshComplete() hides it again.
 */
public class PullToRefreshListView extends ListView {
	private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView text;
	private int headerHeight;
	private int state = PULL;
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		setHeaderPadding(-headerHeight);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Hides the header once the refresh has loaded. */
	public void onRefreshComplete() {
		setState(PULL);
		setHeaderPadding(-headerHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && getFirstVisiblePosition() == 0) {
					downY = ev.getY();
				}
				if (downY >= 0) {
					int pulled = (int) ((ev.getY() - downY) / 2);
					if (pulled > 0) {
						setHeaderPadding(pulled - headerHeight);
						setState(pulled >= headerHeight ? RELEASE : PULL);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				if (state == RELEASE) {
					setState(REFRESHING);
					setHeaderPadding(0);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else {
					setHeaderPadding(-headerHeight);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		text.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
	}
}
