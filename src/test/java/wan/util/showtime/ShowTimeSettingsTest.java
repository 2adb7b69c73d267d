/*
 * Robolectric tests that drive the settings screens as a user would and check what reaches both
 * the stored preferences and the overlay services' text views. startedService() takes the service
 * intents a screen queued, runs the matching service and keeps its controller for tearDown().
 * choose() clicks a list preference entry, answer() opens the activity a screen started for a
 * result and saves the request in pending, and reply() presses a button there and feeds the result
 * back, so answer() must come before reply(). views() digs the pickers and seek bars out of a
 * dialog, and the helpers idle the main looper after each step so posted work has run before a
 * check.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The settings classes through the screens that open them and the overlay services that read
 * what they store: custom date pattern, text colour, timer, memo and the per-app list.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeSettingsTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Holds only the service that startedService() ran last; tearDown() destroys it.
	 */
	private ServiceController<? extends Service> controller;
	/** The intent the screen last started for a result. */
	private Intent pending;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
	}

	@Test
	public void customDatePatternFromEditorShowsInOverlay() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		// The screen built above must have queued this service's intent; the service is run from
		// that intent.
		ShowTimeService overlay = startedService(ShowTimeService.class);

		// The last date entry (25) is the custom pattern: picking it opens the editor.
		choose(screen, "key_showtime_date_on", 25);
		// The editor must have been started for a result with the DATE_FORMAT_EDIT extra.
		ShowTimeDateFormatActivity editor = answer(screen, ShowTimeDateFormatActivity.class, "DATE_FORMAT_EDIT");
		editor.formatField.setText("'Custom' yyyy");
		// Pressing OK finishes the editor, and its result goes back to the screen, which stores
		// the pattern.
		reply(screen, editor, editor.okButton);

		assertEquals("'Custom' yyyy", prefs.getString("key_date_format", null));
		// The quoted word prints as it is and yyyy prints as the current year.
		String year = new SimpleDateFormat("yyyy").format(new Date());
		assertTrue(overlay.textView.getText().toString().contains("Custom " + year));
	}

	@Test
	public void dateSetOffKeepsLastFormatForReorderScreen() {
		prefs.edit().putString("key_showtime_date_on", "5").putString("key_showtime_date_prev", "5").commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();

		choose(screen, "key_showtime_date_on", 0);

		assertEquals("0", prefs.getString("key_showtime_date_on", null));
		// The date key becomes 0 while key_showtime_date_prev keeps 5, the format in use before.
		assertEquals("5", prefs.getString("key_showtime_date_prev", null));
	}

	@Test
	public void colourPickedInDialogReachesOverlayText() {
		prefs.edit().putBoolean("key_showtime_on", true).commit();
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ShowTimeService overlay = startedService(ShowTimeService.class);

		screen.findPreference("key_showtime_text_color").performClick(screen.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The four seek bars, in layout order, set alpha, red, green and blue: 255, 0x12, 0x34 and
		// 0x56 make 0xFF123456.
		List<SeekBar> argb = views(dialog.getWindow().getDecorView(), SeekBar.class);
		argb.get(0).setProgress(255);
		argb.get(1).setProgress(0x12);
		argb.get(2).setProgress(0x34);
		argb.get(3).setProgress(0x56);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(0xFF123456, prefs.getInt("key_showtime_text_color", 0));
		// The overlay keeps the colour and replaces its alpha by the transparency setting.
		assertEquals(0x123456, overlay.textView.getCurrentTextColor() & 0xFFFFFF);
	}

	@Test
	public void timerDurationPickedInDialogCountsDownInOverlay() throws Exception {
		prefs.edit().putBoolean("key_showtime_on2", true).commit();
		ShowTimeConfigActivity2 screen = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		ShowTimeService2 overlay = startedService(ShowTimeService2.class);

		screen.findPreference("key_timer_time2").performClick(screen.getPreferenceScreen());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Hours, minutes and seconds pickers in layout order: 1 h 2 min 5 s is 3600 + 120 + 5 =
		// 3725 seconds.
		List<NumberPicker> hms = views(dialog.getWindow().getDecorView(), NumberPicker.class);
		hms.get(0).setValue(1);
		hms.get(1).setValue(2);
		hms.get(2).setValue(5);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3725, prefs.getInt("key_timer_time_sec2", 0));

		// Switching the timer on shows the full duration first.
		screen.findPreference("key_timer_on2").performClick(screen.getPreferenceScreen());
		idle();
		assertTrue(overlay.textView.getText().toString().contains("[01:02:05]"));
		// The polling timer ticks every second on its own thread.
		for (int i = 0; i < 30 && overlay.textView.getText().toString().contains("[01:02:05]"); i++) {
			// Up to 30 waits of 100 ms, about three seconds, for the first tick to take a second
			// off.
			Thread.sleep(100);
			idle();
		}
		assertTrue(overlay.textView.getText().toString().contains("[01:02:04]"));
	}

	@Test
	public void memoFromInputActivityShowsInOverlay() {
		prefs.edit().putBoolean("key_showtime_on2", true).putBoolean("key_showtime_memo_on2", true).commit();
		ShowTimeConfigActivity2 screen = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		ShowTimeService2 overlay = startedService(ShowTimeService2.class);

		screen.findPreference("key_showtime_memo2").performClick(screen.getPreferenceScreen());
		// The memo input is opened with the MEMO_EDIT extra, and its text comes back through the
		// result.
		ShowTimeVoiceInputActivity input = answer(screen, ShowTimeVoiceInputActivity.class, "MEMO_EDIT");
		input.inputField.setText("Buy milk");
		reply(screen, input, input.okButton);

		assertTrue(overlay.textView.getText().toString().contains("Buy milk"));
	}

	@Test
	public void appTickedInListShowsOverlayOnlyOverIt() {
		// Usage access is marked as given in the preferences before the screen opens.
		prefs.edit().putBoolean("key_showtime_usage_access", true).commit();
		// Two apps that answer the launcher intent fill the app list.
		addLauncherApp("com.example.first");
		addLauncherApp("com.example.second");
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();

		screen.findPreference("key_showtime_app_list_on").performClick(screen.getPreferenceScreen());
		ShowTimeService overlay = startedService(ShowTimeService.class);
		// No extra is required of the app-list request.
		ShowTimeAppListActivity list = answer(screen, ShowTimeAppListActivity.class, null);
		ListView apps = list.getListView();
		// The row position is the package's index in the activity's packageNames list.
		int second = list.packageNames.indexOf("com.example.second");
		apps.performItemClick(null, second, second);
		// Ticking a row stores true under the package name itself.
		assertTrue(prefs.getBoolean("com.example.second", false));

		inFront("com.example.first");
		// refreshDisplay() is called directly, so no timer tick is needed; the first app is not
		// ticked, so the text hides.
		overlay.refreshDisplay();
		assertEquals(View.INVISIBLE, overlay.textView.getVisibility());
		inFront("com.example.second");
		overlay.refreshDisplay();
		assertEquals(View.VISIBLE, overlay.textView.getVisibility());
	}

	@Test
	public void precisionShowsTheClocksTenthsThenHundredths() {
		for (int overlay = 1; overlay <= 2; overlay++) {
			String k = overlay == 1 ? "" : "2";
			prefs.edit().putBoolean("key_showtime_on" + k, true).commit();
			Class<? extends PreferenceActivity> screenType = overlay == 1 ? ShowTimeConfigActivity.class : ShowTimeConfigActivity2.class;
			Class<? extends Service> serviceType = overlay == 1 ? ShowTimeService.class : ShowTimeService2.class;
			PreferenceActivity screen = Robolectric.buildActivity(screenType).setup().get();
			Service service = startedService(serviceType);
			for (int precision = 1; precision <= 2; precision++) {
				// Precision entry 1 first, then entry 2.
				choose(screen, "key_showtime_time_precision" + k, precision);
				// Every millisecond from before the refresh to after it is tried, since the text
				// shows whichever instant the refresh read.
				long before = System.currentTimeMillis();
				String text;
				if (service instanceof ShowTimeService) {
					((ShowTimeService) service).refreshDisplay();
					text = ((ShowTimeService) service).textView.getText().toString();
				} else {
					((ShowTimeService2) service).refreshText();
					text = ((ShowTimeService2) service).textView.getText().toString();
				}
				// The seconds and their fraction of some instant of the refresh, as in ":07.3 ".
				boolean shown = false;
				for (long time = before; time <= System.currentTimeMillis(); time++)
					shown |= text.contains(String.format(":%02d.%0" + precision + "d ", time / 1000 % 60, time % 1000 / (precision == 1 ? 100 : 10)));
				assertTrue(overlay + " " + precision + " " + text, shown);
			}
			// Each overlay's service is destroyed here because the next startedService() replaces
			// controller; nulling it afterwards keeps tearDown() from destroying it twice.
			controller.destroy();
		}
		controller = null;
	}

	/** Picks an entry in a list preference's dialog, as the user does. */
	static void choose(PreferenceActivity screen, String key, int index) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The list answers a click once its window is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// clickOnItem picks the entry by its index in the dialog's list.
		shadowOf(list).clickOnItem(index);
		idle();
	}

	private void addLauncherApp(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.nonLocalizedLabel = packageName;
		// The shadow package manager returns this entry for the launcher intent, labelled with the
		// package name.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/**
	 * Starts at the current time and rises by one per call, so each inFront() call carries a
	 * larger last-used time than any call before it.
	 */
	private long lastUsed = System.currentTimeMillis();

	/** Makes the package the most recently used one, as the usage stats tell the services. */
	private void inFront(String packageName) {
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		ShadowUsageStatsManager shadow = shadowOf(usage);
		shadow.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
				.setLastTimeUsed(++lastUsed).build());
	}

	private <S extends Service> S startedService(Class<S> type) {
		Intent intent;
		// Queued intents are taken in order, and those for other services are dropped on the way;
		// if none matches, the test fails.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				ServiceController<S> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
				controller = started;
				idle();
				return started.get();
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Opens the activity the screen started for a result, checking the extra it was handed. */
	private <A extends Activity> A answer(PreferenceActivity screen, Class<A> type, String extra) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		if (extra != null)
			assertTrue(request.intent.hasExtra(extra));
		// Saved so that reply() can hand the same request intent back with the result.
		pending = request.intent;
		// The activity is built from the request intent so it sees the extras it was given.
		return Robolectric.buildActivity(type, request.intent).setup().get();
	}

	/** Clicks the button and hands the activity's result back to the screen. */
	private void reply(PreferenceActivity screen, Activity activity, View button) {
		button.performClick();
		// The button must have finished the activity, or there is no result to return.
		assertTrue(activity.isFinishing());
		// The result code and data the activity set are delivered to the screen as if the system
		// returned them.
		shadowOf(screen).receiveResult(pending, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		idle();
	}

	private static <V extends View> List<V> views(View root, Class<V> type) {
		List<V> found = new ArrayList<V>();
		// Depth-first in child order; the children of a matching view are not searched.
		if (type.isInstance(root))
			found.add(type.cast(root));
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
