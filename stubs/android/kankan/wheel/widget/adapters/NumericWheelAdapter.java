// Stand-in for the kankan wheel widget (kankan.wheel.widget), which no registry serves:
// the numbers minValue..maxValue as items (item i shows minValue + i).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class NumericWheelAdapter implements WheelViewAdapter {
	private static final int DEFAULT_TEXT_SIZE = 24;
	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;

	private final int mMinValue;
	private final int mMaxValue;
	private final DisplayMetrics mMetrics;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
		mMetrics = context.getResources().getDisplayMetrics();
		mPaint.setTextAlign(Paint.Align.CENTER);
		setTextSize(DEFAULT_TEXT_SIZE);
		setTextColor(DEFAULT_TEXT_COLOR);
	}

	// In sp.
	public void setTextSize(int textSize) {
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, mMetrics));
	}

	public void setTextColor(int textColor) {
		mPaint.setColor(textColor);
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	/**
	 * Unlike the kankan library, which gives null for an index outside 0 to getItemsCount() - 1,
	 * this stub returns minValue + index for any index.
	 */
	public CharSequence getItemText(int index) {
		return Integer.toString(mMinValue + index);
	}

	public Paint getTextPaint() {
		return mPaint;
	}
}
