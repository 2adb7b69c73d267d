package wan.util.showtime;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for a widget press and release, and for a list button at a given position.
 */
public interface ShowTimeListener {
	void onViewReleased(View widget);
	void onViewPressed(View widget);
	void onListAction(int button, final int pos, final ListView parentListView);
}
