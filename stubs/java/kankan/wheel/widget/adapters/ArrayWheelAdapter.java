// Stand-in for the kankan wheel library's ArrayWheelAdapter: a wheel's items from a list.
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final List<T> items;

	/**
	 * Takes a list here; kankan's ArrayWheelAdapter takes an array.
	 */
	public ArrayWheelAdapter(Context context, List<T> items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public CharSequence getItemText(int index) {
		return index >= 0 && index < items.size() ? String.valueOf(items.get(index)) : null;
	}
}
