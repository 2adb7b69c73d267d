package wan.util.showtime;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for a row drag in ShowTimeDragListView: its start, each move, and its end.
 */
public interface ShowTimeListener {
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
	void onDrag(int x, int y, ListView listView);
}
