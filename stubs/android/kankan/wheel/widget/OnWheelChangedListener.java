// Stand-in for the kankan wheel widget (kankan.wheel.widget), which no registry serves:
// told of each change of a wheel's current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
