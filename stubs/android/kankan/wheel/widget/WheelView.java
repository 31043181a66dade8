// Stand-in for the kankan wheel widget (kankan.wheel.widget), which no registry serves:
// a wheel of items, the current one in the middle with its neighbours above and below.
// A vertical drag turns it one item per item height (view height / visible items): a drag up
// goes to the next item. It has no fling or animation.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = 5;
	private boolean mCyclic;
	private float mLastY;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	// Out of range, a cyclic wheel wraps round and another one stops at its first or last item.
	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		// A wheel that is not cyclic clamps an index out of range in this stub, unlike the kankan
		// WheelView, which returns and leaves the current item as it was.
		index = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
		if (index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		invalidate();
	}

	// Items change at once, so there is nothing to interpolate.
	public void setInterpolator(Interpolator interpolator) {
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	// Unless the layout fixes them, an item is twice the text size high and the wheel as wide.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int itemHeight = mAdapter == null ? 0 : Math.round(mAdapter.getTextPaint().getTextSize() * 2);
		setMeasuredDimension(resolveSize(itemHeight, widthMeasureSpec),
				resolveSize(itemHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		float itemHeight = (float) getHeight() / mVisibleItems;
		Paint paint = mAdapter.getTextPaint();
		float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = mAdapter.getItemText(index);
			canvas.drawText(text, 0, text.length(), getWidth() / 2f, baseline + i * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = Math.max(1, getHeight() / mVisibleItems);
			int steps = (int) ((mLastY - event.getY()) / itemHeight);
			mLastY -= steps * itemHeight;
			for (int i = 0; i < Math.abs(steps); i++) {
				setCurrentItem(mCurrentItem + Integer.signum(steps));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
