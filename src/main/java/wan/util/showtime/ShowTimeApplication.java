package wan.util.showtime;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Creates the notification channel both overlay services post on, and applies the language
 * chosen in config_language_type.
 */
public class ShowTimeApplication extends Application {
	static final String notificationChannelId = "showtime_channel";

	// Index 0 of str_language_type_options is the system's language; the others follow this list.
	static final String[] languageCodes = new String[]{"", "en", "ko", "ja", "zh"};

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId, getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	static void applyLanguage(Context context, int languageType) {
		Locale locale = (languageType <= 0 || languageType >= languageCodes.length)
				? Resources.getSystem().getConfiguration().locale : new Locale(languageCodes[languageType]);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
