/*
 * Robolectric tests that seed the default preferences, build the reorder screen, and run
 * ShowTimeService from the very intent the screen started, so the screen and the overlay share one
 * preference store. Each test moves rows with drag(), which sends raw touch events to the list, or
 * clicks a row's ToggleButton. It then checks three things that must agree: the key_order_item
 * keys, the activity's labels or checked lists, and the overlay text that overlay() forces with
 * one timer tick. setUp must run before any helper, since the helpers use the activity and service
 * it builds.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ToggleButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;

/**
 * Reorder: in the reorder screen a row dragged by its handle changes the stored order and the
 * overlay's order, a row's switch turns its own item on and off, and the menu's reset restores the
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeDragListTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ShowTimeDragListActivity activity;
	private ServiceController<ShowTimeService> service;

	@Before
	public void setUp()
	{
		ShadowSettings.setCanDrawOverlays(true);
		// The flag is static, so a value left by an earlier test in the same class loader would
		// carry over; it is cleared before the screen is built.
		ShowTimeService.serviceRunning = false;
		// Date first (a custom pattern that prints DATE), time third, the rest off.
		prefs.edit().putString("key_showtime_date_on", "25").putString("key_showtime_date_prev", "25")
				.putString("key_date_format", "'DATE'").putBoolean("key_showtime_time_on", true)
				.putBoolean("key_showtime_show_24hour", true).commit();
		// setup() takes the activity through create, start and resume, so the list rows exist for
		// drag() and toggle().
		activity = Robolectric.buildActivity(ShowTimeDragListActivity.class).setup().get();
		// The screen switches the overlay on and starts its service, as the system would run it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ShowTimeService.class.getName(), started.getComponent().getClassName());
		// Building the service from the captured intent hands it the same extras the screen sent;
		// startCommand(0, 1) passes no flags and start id 1.
		service = Robolectric.buildService(ShowTimeService.class, started).create().startCommand(0, 1);
	}

	@After
	public void tearDown()
	{
		service.destroy();
	}

	/** The overlay text after one tick of the service's timer. */
	private String overlay()
	{
		// Posting message 0 to the static handler and idling the main looper runs one refresh at
		// once instead of waiting for the timer; trim drops the surrounding blanks.
		ShowTimeService.timerHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get().textView.getText().toString().trim();
	}

	/** Drags the row at position from by its handle and drops it on the row at position to. */
	private void drag(int from, int to)
	{
		ListView list = activity.getListView();
		View fromRow = list.getChildAt(from), toRow = list.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		// DOWN and UP share one timestamp and no MOVE is sent, so the list sees a press at x = 5
		// on the middle of the source row and a release over the middle of the target row.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, fromRow.getTop() + fromRow.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, toRow.getTop() + toRow.getHeight() / 2, 0));
		// Idling runs whatever the drop posted to the main looper before the caller checks the
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ToggleButton toggle(int position)
	{
		// getChildAt indexes the rows currently on screen, so position means a visible row.
		return (ToggleButton) activity.getListView().getChildAt(position).findViewById(R.id.ToggleButton01);
	}

	@Test
	public void dragMovesStoredAndOverlayOrderAndResetRestoresIt()
	{
		assertTrue(overlay().matches("DATE \\d\\d:\\d\\d:\\d\\d"));

		// Moving row 2 to the top turns the order [0, 1, 2] into [2, 0, 1], which is what the
		// three stored keys must hold.
		drag(2, 0);
		// Each fallback value equals the untouched order, so these checks pass only if the keys
		// were written.
		assertEquals(2, prefs.getInt("key_order_item0", 0));
		assertEquals(0, prefs.getInt("key_order_item1", 1));
		assertEquals(1, prefs.getInt("key_order_item2", 2));
		assertEquals(activity.getString(R.string.str_prepost_time), activity.labels.get(0));
		assertTrue(overlay().matches("\\d\\d:\\d\\d:\\d\\d DATE"));

		// The dot icon opens a popup menu; its reset entry asks for confirmation, and the reset
		// takes effect only after the positive button.
		activity.findViewById(R.id.ImageViewDot).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.listOptionReset));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Here the fallback is -1, so the keys must be present again with the default positions,
		// not merely absent.
		assertEquals(0, prefs.getInt("key_order_item0", -1));
		assertEquals(2, prefs.getInt("key_order_item2", -1));
		assertEquals(activity.getString(R.string.str_prepost_date), activity.labels.get(0));
		assertTrue(overlay().matches("DATE \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void switchOfMovedRowTurnsItsOwnItemOffAndOn()
	{
		drag(2, 0);
		// The date now sits in row 1.
		assertTrue(toggle(1).isChecked());
		toggle(1).performClick();
		assertEquals("0", prefs.getString("key_showtime_date_on", ""));
		assertTrue(prefs.getBoolean("key_showtime_time_on", false));
		assertFalse(activity.checked.get(1));
		assertTrue(overlay().matches("\\d\\d:\\d\\d:\\d\\d"));

		toggle(1).performClick();
		// Switching back on restores 25, the date setting seeded in setUp, and the date reappears
		// after the time.
		assertEquals("25", prefs.getString("key_showtime_date_on", ""));
		assertTrue(overlay().matches("\\d\\d:\\d\\d:\\d\\d DATE"));
	}
}
