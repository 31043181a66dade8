/*
 * Hosts a row of full-size pages and moves between them by scrolling. initViews puts the given
 * views into one horizontal LinearLayout. It then waits for the first layout in which this view
 * has a width and the parent is shown. At that point it asks the SizeCallback for each child's
 * size and scrolls to the chosen child's left edge.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Lays pages side by side (the side menu page, then the car profile) and sizes them through a
 * SizeCallback once the view has its size. Only code scrolls it (smoothScrollTo from the menu
 * button), so the user cannot drag it out of step with the button's state.
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {

	/**
	 * onGlobalLayout is called once the viewport has its size, then getViewSize for every child
	 * with the viewport width and height; the child gets dims[0] x dims[1].
	 */
	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces the content with children in one row, and once parent is shown and this view is
	 * measured, sizes them and scrolls to child scrollToViewIdx.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback, final View parent) {
		// A HorizontalScrollView holds a single child, so any earlier row is dropped before the
		// new one is added.
		removeAllViews();
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (View child : children) {
			row.addView(child);
		}
		addView(row);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				final int w = getMeasuredWidth();
				final int h = getMeasuredHeight();
				// Returning while unmeasured or hidden keeps the listener registered for a later
				// layout pass.
				if (w == 0 || !parent.isShown()) {
					return;
				}
				// Removed first so the sizing and the initial scroll happen only once.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();
				int[] dims = new int[2];
				int left = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, w, h, dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					// The scroll offset is the summed width of the children before the target;
					// widths 300 and 480 with index 1 give x = 300.
					if (i < scrollToViewIdx) {
						left += dims[0];
					}
				}
				final int x = left;
				// Runs after the layout pass that applies the new sizes.
				post(new Runnable() {

					@Override
					public void run() {
						scrollTo(x, 0);
					}
				});
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting leaves touches to the children.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Ignoring touches here means a drag never scrolls the view.
		return false;
	}
}
