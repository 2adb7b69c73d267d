/*
 * Robolectric tests for the two settings activities: switching between them, back handling,
 * stopping services, row binding, language and theme, link rows and the rating prompt. Each test
 * builds activities with buildActivity().setup() and checks the outcome through shadows: started
 * and stopped services and activities, toasts, dialogs and the shared preferences. setUp allows
 * overlays and fetches the default preferences, which persist across activities within a test.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Settings screens, language and theme, links and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeConfigTest {
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Code that checks Settings.canDrawOverlays sees permission granted.
		ShadowSettings.setCanDrawOverlays(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The main looper is run first so posted starts happen; each call removes the activity it
	 * returns and gives null when none is left.
	 */
	private static Intent nextActivity(PreferenceActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(PreferenceActivity activity, String key) {
		// performClick with the screen runs the preference's click handling as a tap would.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	@Test
	public void screensListOptionsSwapAndCloseOnSecondBack() {
		ShowTimeConfigActivity first = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		ListView list = first.getListView();
		// More than five rows shows that the preference list was inflated.
		assertTrue(list.getAdapter().getCount() > 5);
		Preference date = first.findPreference("key_showtime_date_on");
		// With no stored date option, the summary is the first option's text.
		assertEquals(first.getResources().getStringArray(R.array.str_array_date_options)[0], date.getSummary());
		first.findViewById(R.id.buttonPanel2).performClick();
		assertTrue(first.isFinishing());
		assertEquals(ShowTimeConfigActivity2.class.getName(), nextActivity(first).getComponent().getClassName());

		ShowTimeConfigActivity2 second = Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get();
		assertNotNull(second.findPreference("key_showtime_on2").getTitle());
		second.findViewById(R.id.buttonPanel1).performClick();
		assertTrue(second.isFinishing());
		assertEquals(ShowTimeConfigActivity.class.getName(), nextActivity(second).getComponent().getClassName());

		ShowTimeConfigActivity closing = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		// The first back press only shows the toast; the second one finishes the screen.
		closing.onBackPressed();
		assertFalse(closing.isFinishing());
		assertEquals(closing.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		closing.onBackPressed();
		assertTrue(closing.isFinishing());
	}

	@Test
	public void turningOffTheLastFeatureStopsTheServiceUnlessTheClockIsOn() {
		// The device reports an accelerometer for the shake-related code.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		for (int overlay = 1; overlay <= 2; overlay++) {
			// The suffix selects the overlay's keys; key_showtime_switch_on has no suffix for
			// either overlay.
			String k = overlay == 1 ? "" : "2";
			Class<?> service = overlay == 1 ? ShowTimeService.class : ShowTimeService2.class;
			Class<? extends PreferenceActivity> screenClass = overlay == 1 ? ShowTimeConfigActivity.class : ShowTimeConfigActivity2.class;
			for (String key : new String[] {"key_showtime_shake_on" + k, "key_showtime_fullscreen_on" + k, "key_showtime_switch_on"}) {
				for (boolean clockOn : new boolean[] {false, true}) {
					// Preferences are cleared so only the tested feature is on, with the overlay
					// switch set on or off.
					prefs.edit().clear().putBoolean(key, true).putBoolean("key_showtime_on" + k, clockOn).commit();
					PreferenceActivity screen = Robolectric.buildActivity(screenClass).setup().get();
					// Drains the stops recorded during setup so the next check sees only the
					// click's stop.
					while (shadowOf(screen).getNextStoppedService() != null) {
					}
					click(screen, key);
					Intent stopped = shadowOf(screen).getNextStoppedService();
					// Turning off the feature must stop the overlay's service only when its switch
					// is off; with the switch on, no stop is expected.
					assertEquals(key + " clock " + clockOn, clockOn ? null : service.getName(), stopped == null ? null : stopped.getComponent().getClassName());
				}
			}
		}
	}

	@Test
	public void seekBarRowsBindWithoutAskingTheListToBindAgain() {
		for (PreferenceActivity screen : new PreferenceActivity[] {Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get(),
				Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup().get()}) {
			String k = screen instanceof ShowTimeConfigActivity ? "" : "2";
			ListView list = screen.getListView();
			ListAdapter adapter = list.getAdapter();
			// A one-element array acts as a counter that the anonymous observer can change.
			int[] changes = {0};
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					changes[0]++;
				}
			});
			// A row that reports a change on every bind makes the list bind it again, endlessly.
			for (String key : new String[] {"key_showtime_text_size" + k, "key_showtime_adjust_second" + k}) {
				// The row is found by identity and selected, which scrolls it into view so it
				// binds.
				for (int i = 0; i < adapter.getCount(); i++)
					if (adapter.getItem(i) == screen.findPreference(key))
						list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Zero notifications means binding the seek bar rows never reported a change.
			assertEquals(0, changes[0]);
		}
	}

	@Test
	public void koreanAndBlackReachTheRecreatedScreenAndTheInputScreen() {
		ActivityController<ShowTimeConfigActivity> controller = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup();
		// Value 2 maps to "ko" in ShowTimeApplication.languageCodes.
		ShowTimeSettingsTest.choose(controller.get(), "config_language_type", 2);
		// The activity is read again from the controller, which holds the recreated screen.
		ShowTimeConfigActivity screen = controller.get();
		assertEquals("ko", Locale.getDefault().getLanguage());
		String title = screen.findPreference("key_showtime_on").getTitle().toString();
		// Checking for Hangul script proves the title came from the Korean resources without
		// fixing its exact text.
		assertTrue(title, title.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HANGUL));

		ShowTimeSettingsTest.choose(screen, "key_showtime_theme", 1);
		click(controller.get(), "key_showtime_memo");
		// The memo row starts the input screen for a result, and its intent is reused so the
		// extras match.
		Intent memo = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		ShowTimeVoiceInputActivity input = Robolectric.buildActivity(ShowTimeVoiceInputActivity.class, memo).setup().get();
		// Theme value 1 maps to MyBlackTheme in applyThemeAndLanguage.
		assertEquals(R.style.MyBlackTheme, input.getThemeResId());
	}

	@Test
	public void themeTakesEffect() {
		prefs.edit().putString("key_showtime_theme", "1").commit();
		ActivityController<ShowTimeConfigActivity> controller = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup();
		assertEquals(R.style.MyBlackTheme, controller.get().getThemeResId());
		Preference theme = controller.get().findPreference("key_showtime_theme");
		// Calling the listener directly must accept the change and set the summary to option 0's
		// text.
		assertTrue(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "0"));
		assertEquals(controller.get().getResources().getStringArray(R.array.str_array_theme_options)[0], theme.getSummary());
	}

	@Test
	public void linkRowsSendTheirIntents() {
		ShowTimeConfigActivity screen = Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
		// Discards any activity started during setup so the later calls see only the clicks'
		// starts.
		nextActivity(screen);
		click(screen, "config_etc_email");
		// Email and share are wrapped in chooser intents, with the real intent in EXTRA_INTENT,
		// while rate starts its VIEW intent directly.
		Intent mail = nextActivity(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		click(screen, "config_etc_share");
		Intent share = nextActivity(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(screen.getString(R.string.str_config_etc_google_url)));

		click(screen, "config_etc_rate");
		Intent rate = nextActivity(screen);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(screen.getString(R.string.str_config_etc_market_url), rate.getDataString());
	}

	@Test
	public void ratingPromptOnEveryThirtiethResume() {
		// Starting at 28, the first screen's resume raises RUN to 29 without a prompt; the second
		// screen, sharing the counter, reaches 30 and shows the prompt.
		prefs.edit().putInt("RUN", 28).commit();
		Robolectric.buildActivity(ShowTimeConfigActivity.class).setup();
		assertEquals(29, prefs.getInt("RUN", 0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		Robolectric.buildActivity(ShowTimeConfigActivity2.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_rate_title), shadowOf(prompt).getTitle());
		prompt.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the posted work has run, cancelling the prompt sets RUN to 10.
		assertEquals(10, prefs.getInt("RUN", 0));
	}
}
