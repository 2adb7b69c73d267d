/*
 * On startup, and only from Android O, registers the low-importance notification channel named by
 * notificationChannelId. The static helpers are called by screens before their views are built.
 * applyLanguage sets both the JVM default locale and the locale of the given context's Resources.
 * applyThemeAndLanguage reads both choices from the default preferences and applies them.
 */
package wan.util.showtime;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Creates the notification channel both overlay services post on, and applies the language
 * chosen in config_language_type and, on the added screens, the theme.
 */
public class ShowTimeApplication extends Application {
	/**
	 * Channel id; a notification posted on Android O or later must name it to appear in this
	 * channel.
	 */
	static final String notificationChannelId = "showtime_channel";

	// Index 0 of str_language_type_options is the system's language; the others follow this list.
	static final String[] languageCodes = new String[]{"", "en", "ko", "ja", "zh"};

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId, getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	static void applyLanguage(Context context, int languageType) {
		// Any type outside 1..4, including 0 and negatives, falls back to the system locale; for
		// example 2 picks "ko", and 5 falls back.
		Locale locale = (languageType <= 0 || languageType >= languageCodes.length)
				? Resources.getSystem().getConfiguration().locale : new Locale(languageCodes[languageType]);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// A copy of the current configuration is edited, so only the locale changes;
		// updateConfiguration then makes later string lookups through this Resources use it.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	// The chosen language and theme (0 white, 1 black) for an added screen, before its
	// super.onCreate, as ShowTimeDragListActivity applies them.
	static void applyThemeAndLanguage(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Both choices are stored as strings, so they are parsed, and "0" is the default when
		// nothing is stored.
		applyLanguage(activity, Integer.parseInt(prefs.getString("config_language_type", "0")));
		// A theme value other than 0 or 1 leaves the activity's own theme in place.
		switch (Integer.parseInt(prefs.getString("key_showtime_theme", "0"))) {
			case 0:
				activity.setTheme(R.style.MyWhiteTheme);
				break;
			case 1:
				activity.setTheme(R.style.MyBlackTheme);
				break;
		}
	}
}
