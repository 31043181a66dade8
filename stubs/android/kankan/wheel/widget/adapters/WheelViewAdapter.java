// Stand-in for the kankan wheel widget (kankan.wheel.widget), which no registry serves:
// what a WheelView reads from its adapter.
package kankan.wheel.widget.adapters;

import android.graphics.Paint;

/**
 * The kankan interface hands out item Views and takes data observers; this stub offers text items
 * and a Paint instead.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);

	// The paint the wheel draws the item texts with.
	Paint getTextPaint();
}
