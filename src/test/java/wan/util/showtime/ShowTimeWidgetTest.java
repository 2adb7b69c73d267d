/*
 * Drives the app's receivers as the system would: each test sends a broadcast, idles the main
 * looper so onReceive runs, then reads the saved preference, the queue of started services and the
 * widget's icon. checkToggle holds the shared flow for both widget kinds: create, expect off,
 * click on, click off. The shadow host is needed so updates addressed by provider name reach the
 * views looked up by widget id.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * Notification toggles, widgets, restart at boot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowTimeWidgetTest.ShadowWidgetHost.class)
public class ShowTimeWidgetTest
{
	/** The system's part: an update sent to a provider reaches every widget bound to it. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetHost extends ShadowAppWidgetManager
	{
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views)
		{
			// Resolves every id created for this provider and updates each by id, which is what
			// getViewFor reads back.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		ShadowSettings.setCanDrawOverlays(true);
		// Clears the static running flags so each test starts with both services recorded as not
		// running.
		ShowTimeService.serviceRunning = false;
		ShowTimeService2.isRunning = false;
	}

	/** Sends the click as the widget's or notification's PendingIntent does. */
	private void click(Class<? extends AppWidgetProvider> widget, String action)
	{
		// The explicit component means only this provider receives the action.
		app.sendBroadcast(new Intent(app, widget).setAction(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int icon(int widgetId)
	{
		// getViewFor gives the view the shadow inflated for this id from the last RemoteViews
		// applied to it.
		ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.icon);
		// Gives the drawable resource the icon was loaded from, so it can be compared with
		// R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private void checkToggle(Class<? extends AppWidgetProvider> widget, int layout, String action, String key, Class<?> service, int iconOn)
	{
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(widget, layout);
		// A new widget must show icon_off, matching the false default read back below.
		assertEquals(R.drawable.icon_off, icon(id));

		click(widget, action);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
		// Removes the queued start, so the queue is empty again before the second click.
		assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(iconOn, icon(id));

		click(widget, action);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
		// Turning off must queue no start. This check holds only because the earlier assertion
		// already took the first start off the queue.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(R.drawable.icon_off, icon(id));
	}

	@Test
	public void clickTogglesOverlay1()
	{
		checkToggle(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1, "wan.util.showtime.ACTION_CLICK", "key_showtime_on", ShowTimeService.class, R.drawable.icon_on);
	}

	@Test
	public void click2TogglesOverlay2()
	{
		checkToggle(ShowTimeWidget1x12.class, R.layout.showtime_widget1x12, "wan.util.showtime.ACTION_CLICK2", "key_showtime_on2", ShowTimeService2.class, R.drawable.icon_on2);
	}

	@Test
	public void bootStartsBothServices()
	{
		// No component is set, so the intent reaches every receiver the manifest registers for
		// BOOT_COMPLETED.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The checks below also fix the order: ShowTimeService must be started before
		// ShowTimeService2.
		assertEquals(ShowTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ShowTimeService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
