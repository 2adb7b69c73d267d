/*
 * Works like the widget of overlay 1, but with key_showtime_on2, ShowTimeService2,
 * ShowTimeConfigActivity2 and the ACTION_CLICK2 action. onUpdate redraws the widget. A click flips
 * the switch, syncs the settings screen when it is held, starts the service when needed and
 * redraws.
 */
package wan.util.showtime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Home-screen widget of overlay 2. Its icon shows key_showtime_on2; a click on it, or on the
 * notification's second toggle, turns the overlay on or off.
 */
public class ShowTimeWidget1x12 extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		ShowTimeService2.updateWidget(context, false);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// super handles the standard widget broadcasts before the click check.
		super.onReceive(context, intent);
		if ("wan.util.showtime.ACTION_CLICK2".equals(intent.getAction()))
		{
			// A running service shows or hides the overlay through its preference listener.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key counts as off, so the first click turns overlay 2 on.
			boolean on = !prefs.getBoolean("key_showtime_on2", false);
			// The synchronous commit stores the value before anything reads it back.
			prefs.edit().putBoolean("key_showtime_on2", on).commit();
			if (ShowTimeConfigActivity2.showTimeOnPref != null)
				ShowTimeConfigActivity2.showTimeOnPref.setChecked(on);
			// The service starts only for an on switch, a service that is not running and a
			// permitted overlay; Android O and later need startForegroundService for a start from
			// a receiver.
			if (on && !ShowTimeService2.isRunning && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					context.startForegroundService(new Intent(context, ShowTimeService2.class));
				else
					context.startService(new Intent(context, ShowTimeService2.class));
			}
			ShowTimeService2.updateWidget(context, false);
		}
	}
}
