// Stand-in for the kankan wheel library's WheelViewAdapter: the items a wheel shows.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * Text only here; kankan's adapter supplies item views.
	 */
	CharSequence getItemText(int index);
}
