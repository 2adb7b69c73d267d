/*
 * Draws a configurable line of text (date, time, battery, temperature, charger, network, memo,
 * countdown timer, free memory, volume and line breaks) in an overlay window above other apps.
 * Settings move from the default shared preferences into fields through the load methods: onCreate
 * calls all of them once through loadAllSettings, and onSharedPreferenceChanged calls only the
 * ones for the changed key, then relayouts and redraws. Redraws are triggered by the time, screen,
 * battery, wifi and location receivers, by a settings content observer and by layout passes of a
 * one-pixel overlay that detects full-screen apps, while a shared PollingTimer is paused or
 * resumed by updateTimerState. Server time sync runs on a TimeSyncThread and reports back through
 * a Handler that stores the offset in preferences and in a static field. Most load methods touch
 * the text view or its layout params, so onCreate creates and adds the view before loading any
 * settings.
 */
package wan.util.showtime;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class ShowTimeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	/**
	 * Registered by loadVolume on the system settings URI, including descendants, so any settings
	 * change redraws the text and keeps the volume item current.
	 */
	public class VolumeObserver extends ContentObserver {
		public VolumeObserver(Context context, Handler handler) {
			super(handler);
		}

		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshDisplay();
		}
	}
	
	/**
	 * Mirror of key_showtime_on, reloaded by loadShowTimeOn and updateTimerState; refreshDisplay,
	 * updateTimerState and buildNotification read it to decide visibility, ticking and the
	 * notification toggle image.
	 */
	static boolean showTimeOn;
	static boolean isSyncing;
	boolean syncOn;
	int backColor;
	/**
	 * Time of the last accepted shake; onSensorChanged ignores any further shake that comes within
	 * 700 ms of it.
	 */
	private long lastShakeTime;
	
	/**
	 * Filled by loadSyncServer and read by syncWithServer when it creates the TimeSyncThread;
	 * static because the sync methods are static.
	 */
	static String syncServerUrl ="";
	static String customDateFormat ="";
	/**
	 * lastBatteryLevel and lastTemperature start at -1 so the first battery broadcast normally
	 * counts as a change and triggers a second redraw.
	 */
	int batteryLevel, lastBatteryLevel = -1;
	float temperatureCelsius;
	float lastTemperature = -1f;
	/**
	 * With sub-second precision this counts time-item refreshes modulo 25, and the rainbow colour
	 * moves on only when it is 0; at a tick interval of 10 that is once per 250, the same pace as
	 * the rainbow-only interval. With precision 0 it stays 0 and the colour moves on every
	 * refresh.
	 */
	int rainbowCounter = 0;

	SharedPreferences prefs;
	/**
	 * adjustSecond counts half seconds and adjustHour counts half hours: refreshDisplay adds
	 * adjustSecond * 500 ms and adjustHour * 1,800,000 ms, so adjustHour 3 moves the clock 90
	 * minutes ahead.
	 */
	int adjustHour, adjustSecond, textSize, outlineSize;
	/**
	 * Server time minus device time after the rounding in syncWithServer, in milliseconds;
	 * refreshDisplay adds it only while syncOn is set.
	 */
	static long syncOffsetMillis;
	String memoText;
	/**
	 * shakeDelta is the scaled change of the axis sum between two accelerometer events; lastX/Y/Z
	 * hold the previous event and sensorX/Y/Z the current one.
	 */
	private float shakeDelta;
	private float lastX;
	private float lastY;
	private float lastZ;
	private float sensorX;
	private float sensorY;
	private float sensorZ;
	/**
	 * Set by updateTimeFormat from the default locale's language; they choose the date pattern
	 * table and whether the AM/PM marker goes before the time.
	 */
	boolean isKorean = false, isJapanese = false, isChinese = false;
	/**
	 * Kept in step by screenReceiver; the time receiver skips redraws while the screen is off.
	 */
	boolean screenOn = true;
	/**
	 * Chooses between the two flag sets in createLayoutParams; when set, the overlay is laid out
	 * in screen coordinates, and on Android R and later also without layout limits.
	 */
	boolean statusBarOn = false;
	/**
	 * fontIndex selects one of four typefaces in setTextFont; rainbowIndex is the position in the
	 * 28-colour cycle of nextRainbowColor.
	 */
	int fontIndex, rainbowIndex;
	boolean rainbowOn;
	/**
	 * Built only by updateTimeFormat; refreshDisplay formats currentDate with it.
	 */
	SimpleDateFormat timeFormat;

	WindowManager.LayoutParams layoutParams;
	/**
	 * plugText is set by the battery receiver to "AC", "USB", the wireless label or an empty
	 * string.
	 */
	String plugText, notificationText, timeText, timerText;
	/**
	 * One-pixel-wide, full-height overlay whose layout height is compared with the real screen
	 * height to tell whether another app is full screen.
	 */
	View fullscreenDetector;
	WindowManager windowManager;
	ShowTimeTextView textView;
	int textColor;
	/**
	 * Shared alpha from 0 to 255 derived from the transparency percent; text, outline, shadow and
	 * rainbow colours all use it in place of their own alpha.
	 */
	int alpha;
	/**
	 * Used for date indices 1 to 3 outside Korean, Japanese and Chinese; dateFormat covers the
	 * other indices.
	 */
	DateFormat localeDateFormat;
	static boolean isPopupShown;
	int outlineColor, shadowColor;

	/**
	 * Real display height in pixels, refreshed on each layout pass of the fullscreen detector.
	 */
	int screenHeight;
	String temperatureText, batteryText;

	String appName;
	VolumeObserver volumeObserver;
	
	boolean timeOn = true;
	boolean showSecond = true;
	/**
	 * Number of fraction digits after the seconds, from 0 to 3; it also selects the tick interval
	 * in updateTimerInterval.
	 */
	int timePrecision = 0;
	boolean show24Hour = false;
	boolean showAmPm = true;
	boolean showBattery = true;
	
	boolean outlineOn = true;
	boolean shadowOn = false;
	
	boolean shakeOn = false;
	boolean fullscreenOn = false;
	boolean memoOn = true;
	boolean timerOn = false;
	boolean switchOn = false;
	boolean plugOn = true;
	boolean networkOn = true;
	boolean strengthOn = true;
	boolean ssidOn = true;
	boolean memoryOn = true;
	boolean volumeOn = true;
	boolean iconOn = false;
	boolean burnOn = false;
	boolean appListOn = false;
	/**
	 * burnDirX and burnDirY are each -1, 0 or 1 and never both 0; the offsets are the direction
	 * times burnDistance, and burnInterval counts seconds of the seconds-of-day counter in
	 * updatePosition.
	 */
	int burnDirX = 0;
	int burnDirY = 0;
	int lastBurnSecond = 0;
	int burnInterval = 6;
	int burnDistance = 2;
	int burnOffsetX = 0, burnOffsetY = 0;

	/**
	 * refreshDisplay resets this from the system clock inside the time item and the date item
	 * formats whatever it holds at that moment, so a date placed before the time in the item order
	 * shows the value from the previous refresh.
	 */
	static Date currentDate = new Date();
	/**
	 * True from the end of onCreate until the end of onDestroy.
	 */
	public static boolean serviceRunning;
	
	boolean autoSyncOn = false;
	int autoSyncInterval = 6;
	/**
	 * Starts at -1 so the first matching tick always starts a sync, since the seconds counter is
	 * never negative.
	 */
	int lastAutoSyncSecond = -1;

	/**
	 * Both managers are fetched lazily on first use and then kept for all instances.
	 */
	static ConnectivityManager connectivityManager = null;
	static WifiManager wifiManager = null;
	/**
	 * Each flag appends a newline at the slot its item takes in the display order.
	 */
	boolean lineBreak1On = false;
	boolean lineBreak2On = false;
	boolean lineBreak3On = false;
	boolean lineBreak4On = false;
	boolean lineBreak5On = false;

	/**
	 * Read from key_showtime_theme in buildNotification: 0 gives a white notification background,
	 * any other value black.
	 */
	int themeIndex = 0;
	/**
	 * With darkModeOn, applyTextColor picks the dark or light colour by nightMode, which onCreate
	 * and componentCallbacks keep in step with the system UI mode.
	 */
	boolean darkModeOn = false;
	boolean nightMode = false;

	/**
	 * Reused on every refresh; refreshDisplay clears it with setLength(0) and hands it to setText
	 * at the end.
	 */
	StringBuffer textBuffer = new StringBuffer();
	String datePrefix = "";
	String datePostfix = "";
	String timePrefix = "";
	String timePostfix = "";
	/**
	 * These defaults apply only until the matching load methods read the user's prefixes and
	 * postfixes from preferences.
	 */
	String batteryPrefix = "(";
	String batteryPostfix = ")";
	String temperaturePrefix = "[";
	String temperaturePostfix = "]";
	String plugPrefix = "[";
	String plugPostfix = "]";
	String networkPrefix = "(";
	String networkPostfix = ")";
	String memoPrefix = "";
	String memoPostfix = "";
	String timerPrefix = "[";
	String timerPostfix = "]";
	String memoryPrefix = "(";
	String memoryPostfix = ")";
	String volumePrefix = "(";
	String volumePostfix = ")";

	boolean isFullscreen = false;
	/**
	 * 0 hides the date, 1 to 24 index the pattern tables in loadDateText and 25 selects the custom
	 * pattern.
	 */
	int dateFormatIndex = 0;
	/**
	 * 0 hides the temperature, 1 shows Celsius and 2 Fahrenheit; it indexes the value and unit
	 * arrays in the battery receiver and loadTemperature.
	 */
	int temperatureUnit = 0;
	/**
	 * Index into shakeThresholds, so it must stay between 0 and 4.
	 */
	int shakeLevel = 2;
	/**
	 * posX and posY count pixels from the anchor chosen by gravityIndex; they are used only when
	 * customPosition is set.
	 */
	boolean customPosition = false;
	int posX = 0, posY = 0, gravityIndex = 0;
	// The text gravity for each gravityIndex, row by row from top left to bottom right; both services use it.
	static final int[] gravityFlags = {
			Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
			Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT };
	/**
	 * 0 normal, 1 rotated left, 2 rotated right, as applied by loadRotation.
	 */
	int rotation = 0;
	SimpleDateFormat dateFormat = new SimpleDateFormat();
	/**
	 * Shared by all instances; updateTimerInterval creates them on first use and onDestroy stops
	 * the timer and clears both.
	 */
	static ShowTimeServiceHandler timerHandler;
	static PollingTimer pollingTimer;
	private BroadcastReceiver wifiReceiver;
	private BroadcastReceiver locationReceiver;
	private BroadcastReceiver batteryReceiver;
	String timeFormatPattern = "";

	/**
	 * Handles the five actions registered by registerTimeReceiver; USER_PRESENT also arrives here
	 * but none of the branches acts on it.
	 */
	BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A locale change can switch the language flags, so the time format is rebuilt first
			// and the date patterns after it, since loadDateText reads those flags.
			if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
				updateTimeFormat();
				loadDateText();
				if (screenOn)
					refreshDisplay();
			}
			// The minute tick redraws only when the time item is off or seconds are hidden,
			// because updateTimerState may then leave the polling timer paused.
			if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
				if (screenOn) {
					if(!timeOn || !showSecond)
						refreshDisplay();
				}
			}
			if (intent.getAction().equals("android.intent.action.TIME_SET")) {
				if (screenOn)
					refreshDisplay();
			}
			// Restarting the service runs onDestroy and onCreate again, which rebuilds every
			// SimpleDateFormat; each of them took the default time zone when it was created.
			if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
				stopSelf();
				startService(new Intent(ShowTimeService.this, ShowTimeService.class));
			}
		}
	};
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// updateTimerState resumes the timer paused on SCREEN_OFF if anything on screen still
			// needs ticking.
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				screenOn = true;
				updateTimerState();
				refreshDisplay();
			}
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				// The timer is paused while the screen is off. SCREEN_ON calls updateTimerState, which
				// resumes it only if something needs per-second updates.
				screenOn = false;
				if(pollingTimer != null)
					pollingTimer.pauseTimer();
				refreshDisplay();
			}
		}
	};
	/**
	 * Runs on each layout pass of the fullscreen detector; it measures the real display size,
	 * including system bars, where the API allows and falls back to getMetrics before Jelly Bean
	 * MR1.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			if (windowManager != null) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
				else
					windowManager.getDefaultDisplay().getMetrics(displayMetrics);
				screenHeight = displayMetrics.heightPixels;
			}
			if (fullscreenDetector != null) {
				// isFullscreen records whether the one-pixel-wide, full-height overlay has
				// the same height as the real display. While the main switch is on the text is
				// already shown, so the method returns without refreshing.
				if (screenHeight == fullscreenDetector.getHeight()) {
					isFullscreen = true;
					if (showTimeOn)
						return;
					// createTextView makes a view only if none exists, so a full-screen app can
					// bring the text back after it was removed.
					createTextView();
				} else {
					isFullscreen = false;
				}
				// Resuming the timer here lets fullscreen mode show ticking text while a
				// full-screen app is in front, even when the main switch is off.
				updateTimerState();
				refreshDisplay();
			}
		}
	};
	static Date syncedServerTime = null;

	SensorManager sensorManager = null;
	/**
	 * Shake thresholds by shakeLevel; onSensorChanged compares the scaled axis-sum change against
	 * the selected entry.
	 */
	private final int[] shakeThresholds = new int[]{500, 700, 1000, 1500, 2500};

	/**
	 * Attaches the detector as a transparent, non-focusable overlay one pixel wide and full height
	 * at the top right. Any exception from addView is swallowed, so calling this while the
	 * detector is already attached leaves it as it was.
	 */
	private void addFullscreenDetector() {
		try {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			// On Android R and later the extra flags let the detector span the whole display, so
			// its height can equal the real screen height.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			else
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.width = 1;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.format = PixelFormat.TRANSPARENT;
			windowManager.addView(fullscreenDetector, params);
		} catch (Exception e) {
		}
	}

	/**
	 * removeView throws if the detector is not attached, so callers must only call this while it
	 * is.
	 */
	private void removeFullscreenDetector() {
		windowManager.removeView(fullscreenDetector);
	}

	/**
	 * Redraws the 1x1 home-screen widget: its icon sends ACTION_CLICK to ShowTimeWidget1x1 and
	 * shows the off image only when both the stored main switch and enabled are false; for
	 * example, a stored switch of false with enabled true still shows the on image.
	 */
	public static void updateWidget(Context context, boolean enabled) {
		Intent intent = new Intent(context, ShowTimeWidget1x1.class);
		intent.setAction("wan.util.showtime.ACTION_CLICK");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x1);
		views.setOnClickPendingIntent(R.id.icon, pendingIntent);
		boolean isOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_showtime_on", false);
		views.setImageViewResource(R.id.icon, (!isOn && !enabled) ? R.drawable.icon_off : R.drawable.icon_on);
		appWidgetManager.updateAppWidget(new ComponentName(context, ShowTimeWidget1x1.class), views);
	}

	/**
	 * loadDateText calls this only when the date index is 25, so the two agree only while the date
	 * options array has 26 entries.
	 */
	public static void loadDateFormatOption(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] dateOptions = context.getResources().getStringArray(R.array.str_array_date_options);
		// The last entry of the date options list means a custom pattern, which is the only case
		// where customDateFormat is read from prefs.
		if(Integer.parseInt(prefs.getString("key_showtime_date_on", "0")) == dateOptions.length - 1) {
			customDateFormat = prefs.getString("key_date_format", context.getString(R.string.str_date_format_default));
		}
	}

	/**
	 * Reads the server setting, then starts a TimeSyncThread with the handler below and an
	 * argument of 5000. The no-argument Handler binds to the calling thread's Looper, so this must
	 * be called from a thread that has one. A message with what 0 carries the server Date in obj;
	 * any other value is shown as a connection failure.
	 */
	public static void syncWithServer(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The device time is read when the reply is handled, so the offset is measured
				// against the clock at handling time.
				Calendar calendar = Calendar.getInstance();
				Date systemTime = calendar.getTime();
				String summaryServer = context.getResources().getString(R.string.str_sync_server);
				String summaryNetwork = context.getResources().getString(R.string.str_showtime_network);
				String summarySystem  = context.getResources().getString(R.string.str_showtime_system);
				String summarySync  = context.getResources().getString(R.string.str_showtime_synchronization);
				String summarySyncFail  = context.getResources().getString(R.string.str_showtime_connction_fail);
				if (msg.what == 0) {
					syncedServerTime = (Date) msg.obj;
					long millis = calendar.getTimeInMillis();
					long offsetMillis = syncedServerTime.getTime() - millis;
					long remainderMillis = offsetMillis % 1000L;
					// Truncates the raw offset toward zero to a multiple of 500 ms, then adds 500. For a
					// difference of 1234 ms the remainder is 234, giving 1000 + 500 = 1500. For
					// 1789 ms the remainder past the last half second is 289, giving 1500 + 500 =
					// 2000. A difference of -1234 ms becomes -500.
					offsetMillis = offsetMillis - (remainderMillis - remainderMillis / 500L * 500L) + 500L;
					// Storing the offset also resets the manual half-second correction to 0, so
					// the two do not add up; commit fires onSharedPreferenceChanged for both keys,
					// which reloads adjustSecond and redraws.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("key_showtime_sync_sec", offsetMillis);
					syncOffsetMillis = offsetMillis;
					editor.putInt("key_showtime_adjust_second", 0);
					editor.commit();
					// The config activity exposes its slider and sync summary through static
					// fields; they are touched only when set.
					if (ShowTimeConfigActivity.adjustSecondProgress != null)
						ShowTimeConfigActivity.adjustSecondProgress.setValue(0);
					if (ShowTimeConfigActivity.syncPref != null)
						ShowTimeConfigActivity.syncPref.setSummary(summaryServer + " : " + syncServerUrl + "\n" + summaryNetwork + " : " + syncedServerTime.toLocaleString() + "\n" + summarySystem + " : " + systemTime.toLocaleString() + "\n" + summarySync + " : " + syncedServerTime.toLocaleString());
					// The toast is on unless key_showtime_sync_toast is false.
					if(prefs.getBoolean("key_showtime_sync_toast", true))
						Toast.makeText(context, summarySync + ":" + syncedServerTime.toLocaleString(), Toast.LENGTH_LONG).show();
				} else {
					if (ShowTimeConfigActivity.syncPref != null)
						ShowTimeConfigActivity.syncPref.setSummary(summaryServer + " : " + syncServerUrl + "\n" + summaryNetwork + ":" + summarySyncFail + "\n" + summarySystem + ":" + systemTime.toLocaleString());
				}
			}
		};
		// syncServerUrl must be loaded before the thread is built, because the thread receives the
		// field's current value.
		loadSyncServer(context);
		TimeSyncThread timeSyncThread = new TimeSyncThread(handler, 5000, syncServerUrl);
		timeSyncThread.start();
	}

	/**
	 * The last option stands for a user-entered address read from key_sync_server_url, with the
	 * first preset as default; any other index picks the preset itself. With three options, index
	 * 2 reads the custom address and index 1 uses option 1.
	 */
	public static void loadSyncServer(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String syncServerOptions[] = context.getResources().getStringArray(R.array.str_array_sync_server_options);
		int syncServerIndex = Integer.parseInt(prefs.getString("key_sync_server", "0"));
		if(syncServerIndex == syncServerOptions.length - 1)
			syncServerUrl = prefs.getString("key_sync_server_url",syncServerOptions[0]);
		else
			syncServerUrl = syncServerOptions[syncServerIndex];
	}

	/**
	 * Builds new overlay params on every call and stores them in layoutParams. The window is never
	 * touchable or focusable, so touches and key input go to the app below; on Android O and later
	 * it uses the application overlay type.
	 */
	WindowManager.LayoutParams createLayoutParams() {
		if (statusBarOn)
			layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		else
			layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.horizontalMargin = 0f;
		// loadGravity reloads gravityIndex from prefs so the layout uses the stored anchor.
		loadGravity();
		if (customPosition) {
			layoutParams.gravity = getGravityFlags(gravityIndex);
			// With right or bottom anchors WindowManager measures x or y inward from that edge, so
			// negating makes positive posX always move right and positive posY always move down.
			// For example, gravityIndex 8 with posX 30 and posY 40 gives x -30 and y -40.
			layoutParams.x = (gravityIndex == 2 || gravityIndex == 5 || gravityIndex == 8) ? -posX : posX;
			layoutParams.y = (gravityIndex >= 6 && gravityIndex <= 8) ? -posY : posY;
		} else {
			layoutParams.gravity = getGravityFlags(gravityIndex);
			layoutParams.x = 0;
			layoutParams.y = 0;
		}
		return layoutParams;
	}

	/**
	 * Each line-break loader copies one flag; onSharedPreferenceChanged then redraws with the new
	 * break in place.
	 */
	public void loadLineBreak1() {
		lineBreak1On = prefs.getBoolean("key_showtime_line_break1_on", false);
	}

	public void loadLineBreak2() {
		lineBreak2On = prefs.getBoolean("key_showtime_line_break2_on", false);
	}

	public void loadLineBreak3() {
		lineBreak3On = prefs.getBoolean("key_showtime_line_break3_on", false);
	}

	public void loadLineBreak4() {
		lineBreak4On = prefs.getBoolean("key_showtime_line_break4_on", false);
	}

	public void loadLineBreak5() {
		lineBreak5On = prefs.getBoolean("key_showtime_line_break5_on", false);
	}

	public void loadMemo() {
		// The memo text defaults to the app's str_memo string resource until the user sets one.
		memoText = prefs.getString("key_showtime_memo", this.getResources().getString(R.string.str_memo));
	}

	public void loadMemoText() {
		memoOn = prefs.getBoolean("key_showtime_memo_on", false);
		memoPrefix = prefs.getString("key_pre_memo", "");
		memoPostfix = prefs.getString("key_post_memo", "");
	}

	/**
	 * The default postfix "MB)" matches getAvailableMemory, which reports whole mebibytes.
	 */
	public void loadMemoryText() {
		memoryOn = prefs.getBoolean("key_showtime_memory_on", false);
		memoryPrefix = prefs.getString("key_pre_memory", "(RAM:");
		memoryPostfix = prefs.getString("key_post_memory", "MB)");
	}

	/**
	 * Rebuilds timeFormat from show24Hour, showSecond, timePrecision, showAmPm and the language
	 * flags it refreshes first. Each loader of those settings calls it after storing its field, so
	 * the pattern reflects all of them only once the last one has run. For example, 12-hour
	 * English with AM/PM and precision 1 gives "h:mm:ss.S aa", while Korean puts the marker first
	 * as "aa h:mm:ss.S".
	 */
	public void updateTimeFormat() {
		isKorean = Locale.getDefault().getLanguage().equals("ko");
		isJapanese = Locale.getDefault().getLanguage().equals("ja");
		isChinese = Locale.getDefault().getLanguage().equals("zh");
		
		if (show24Hour) {
			if (showSecond)
				switch (timePrecision) {
					case 0:
						timeFormatPattern = "HH:mm:ss";
						break;
					case 1:
						timeFormatPattern = "HH:mm:ss.S";
						break;
					case 2:
						timeFormatPattern = "HH:mm:ss.SS";
						break;
					case 3:
						timeFormatPattern = "HH:mm:ss.SSS";
						break;
				}
			else
				timeFormatPattern = "HH:mm";
		} else {
			if (showSecond) {
				// In 12-hour mode the switches below cover precision 1 to 3; precision 0 takes the
				// else-if chain after them, so their case 0 branches are never reached.
				if (timePrecision > 0)
					if (!showAmPm) {
						switch (timePrecision) {
							case 0:
								timeFormatPattern = "h:mm:ss";
								break;
							case 1:
								timeFormatPattern = "h:mm:ss.S";
								break;
							case 2:
								timeFormatPattern = "h:mm:ss.SS";
								break;
							case 3:
								timeFormatPattern = "h:mm:ss.SSS";
								break;
						}
					} else if (isKorean || isChinese || isJapanese) {
						switch (timePrecision) {
							case 0:
								timeFormatPattern = "aa h:mm:ss";
								break;
							case 1:
								timeFormatPattern = "aa h:mm:ss.S";
								break;
							case 2:
								timeFormatPattern = "aa h:mm:ss.SS";
								break;
							case 3:
								timeFormatPattern = "aa h:mm:ss.SSS";
								break;
						}
					} else {
						switch (timePrecision) {
							case 0:
								timeFormatPattern = "h:mm:ss aa";
								break;
							case 1:
								timeFormatPattern = "h:mm:ss.S aa";
								break;
							case 2:
								timeFormatPattern = "h:mm:ss.SS aa";
								break;
							case 3:
								timeFormatPattern = "h:mm:ss.SSS aa";
								break;
						}
					}
				else if (showAmPm) {
					if (isKorean || isChinese || isJapanese)
						timeFormatPattern = "aa h:mm:ss";
					else
						timeFormatPattern = "h:mm:ss aa";
				} else
					timeFormatPattern = "h:mm:ss";
			} else {
				if (showAmPm) {
					if (isKorean || isChinese || isJapanese) {
						timeFormatPattern = "aa h:mm";
					} else {
						timeFormatPattern = "h:mm aa";
					}
				} else {
					timeFormatPattern = "h:mm";
				}
			}
		}
		// With the time item off but seconds on, only the seconds remain, for example "ss.SS" at
		// precision 2; refreshDisplay prints it because it checks timeOn || showSecond.
		if (!timeOn && showSecond) {
			if (timePrecision > 0) {
				switch (timePrecision) {
					case 1:
						timeFormatPattern = "ss.S";
						break;
					case 2:
						timeFormatPattern = "ss.SS";
						break;
					case 3:
						timeFormatPattern = "ss.SSS";
						break;
				}
			} else {
				timeFormatPattern = "ss";
			}
			timeFormat = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
		} else {
			timeFormat = new SimpleDateFormat(timeFormatPattern, Locale.getDefault());
		}
	}

	/**
	 * Returns "WiFi", "2G", "3G", "LTE", "5G" or "MOBILE" for a connected active network. It
	 * returns an empty string when nothing is connected, when the network is neither Wi-Fi nor
	 * mobile, or when any call throws, and refreshDisplay hides the network item in that case.
	 */
	public String getNetworkType() {
		String type = "";
		try {
			if (connectivityManager == null)
				connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
					if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						type = "WiFi";
					} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						// Mobile subtypes are grouped by generation; IWLAN is reported as "LTE",
						// and unknown or unlisted subtypes fall to "MOBILE".
						switch (activeNetworkInfo.getSubtype()) {
							case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							default:
								type = "MOBILE";
								break;
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_CDMA:
							case TelephonyManager.NETWORK_TYPE_1xRTT:
							case TelephonyManager.NETWORK_TYPE_IDEN:
							case TelephonyManager.NETWORK_TYPE_GSM:
								type = "2G";
								break;
							case TelephonyManager.NETWORK_TYPE_LTE: 
							case TelephonyManager.NETWORK_TYPE_IWLAN:
								type = "LTE";
								break;
							case TelephonyManager.NETWORK_TYPE_NR:
								type = "5G";
								break;
							case TelephonyManager.NETWORK_TYPE_UMTS:
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
							case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
								type = "3G";
								break;
						}
					}
			}
		} catch (Exception e) {
		}
		return type;
	}

	public void loadNetworkText() {
		networkOn = prefs.getBoolean("key_showtime_network_on", false);
		networkPrefix = prefs.getString("key_pre_network", "(");
		networkPostfix = prefs.getString("key_post_network", ")");
	}

	public void loadOutline() {
		outlineOn = prefs.getBoolean("key_showtime_outline_on", true);
		applyOutline();
	}

	public void loadOutlineSize() {
		outlineSize = prefs.getInt("key_showtime_outline_size", 5);
		applyOutline();
	}

	public void loadPlugText() {
		plugOn = prefs.getBoolean("key_showtime_plug_on", false);
		plugPrefix = prefs.getString("key_pre_plug", "[");
		plugPostfix = prefs.getString("key_post_plug", "]");
	}
	
	/**
	 * availMem / 1048576 is long division, so the value is truncated to whole mebibytes before it
	 * becomes a double; 1,610,612,736 bytes gives 1536. Any failure returns "?".
	 */
	String getAvailableMemory() {
		String availableMemory = "?";
		try {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
			double availableMegs = memoryInfo.availMem / 1048576L;
			availableMemory = String.valueOf((int) availableMegs);
		} catch (Exception e) {
		}
		return availableMemory;
	}

	/**
	 * Creates and starts the shared timer on first use, then sets its interval: 10 for sub-second
	 * precision, 250 for the rainbow and 1000 otherwise. Precision outranks the rainbow, so with
	 * both on the interval is 10 and rainbowCounter sets the colour pace.
	 */
	public void updateTimerInterval() {
		if(pollingTimer == null) {
			timerHandler = new ShowTimeServiceHandler(this);
			pollingTimer = new PollingTimer(timerHandler, 1000);
			pollingTimer.start();
		}
		
		if(timePrecision > 0)
			pollingTimer.interval = 10;
		else if(rainbowOn)
			pollingTimer.interval = 250;
		else if(appListOn || showSecond || timerOn || burnOn || memoryOn)
			pollingTimer.interval = 1 * 1000;
		else
			pollingTimer.interval = 1 * 1000;
	}
	
	public void loadRestartOn() {
		prefs.getBoolean("key_showtime_restart_on", true);
	}
	
	public void loadSsid() {
		ssidOn = prefs.getBoolean("key_showtime_ssid_on", false);
	}
	
	public void loadShowSecond() {
		showSecond = prefs.getBoolean("key_showtime_show_second", true);
		updateTimeFormat();
	}
	
	public void loadShadow() {
		shadowOn = prefs.getBoolean("key_showtime_shadow_on", true);
		applyShadow();
	}
	
	/**
	 * The stored string indexes shakeThresholds, so it must parse to 0 to 4.
	 */
	public void loadShakeLevel() {
		String defaultLevel = getResources().getString(R.string.str_showtime_shake_level_default_value);
		shakeLevel = Integer.parseInt(prefs.getString("key_showtime_shake_level", defaultLevel));
	}
	
	/**
	 * Only the shake switch registers or removes the accelerometer listener; the level is read
	 * separately by loadShakeLevel.
	 */
	public void loadShake() {
		shakeOn = prefs.getBoolean("key_showtime_shake_on", false);
		if (shakeOn)
			registerSensor();
		else
			unregisterSensor();
	}
	
	public void loadStatusBar() {
		statusBarOn = prefs.getBoolean("key_showtime_status_on", false);
	}
	
	public void loadStrength() {
		strengthOn = prefs.getBoolean("key_showtime_strength_on", false);
	}

	/**
	 * Reads both the sync switch and the last stored server offset, so a restart reuses the
	 * previous offset until a new sync succeeds.
	 */
	public void loadSync() {
		syncOn = prefs.getBoolean("key_showtime_sync_on", false);
		syncOffsetMillis = prefs.getLong("key_showtime_sync_sec", 0L);
	}

	public int getGravityFlags(int position) {
		// Nine anchors, so gravityIndex must be 0..8 or the lookup throws.
		return gravityFlags[gravityIndex];
	}

	public int rssiToPercent(int rssi, int numLevels) {
		int level = 0;
		// Returns a level from 0 to numLevels - 1. With numLevels 101, -55 dBm or stronger gives 100,
		// and -77 dBm gives 100 * 23 / 45 = 51. A value of 0 or -100 and below gives 0.
		if (rssi != 0 && rssi > -100) {
			if (rssi >= -55)
				level = numLevels - 1;
			else
				level = (int) ((numLevels - 1) * (rssi - -100f) / (-55f - -100f));
		}
		return level;
	}

	/**
	 * Tries three sources for the network name in turn: the connection info, the active network's
	 * extra info, and, only with fine location permission and a COMPLETED supplicant state, the
	 * connection info again. Names still missing or hidden become "<unknown>". Quotes are stripped
	 * and names longer than 14 characters are cut, so "MyHomeNetwork_5G" becomes
	 * "MyHomeNetwork_‥". Returns an empty string if any of this throws.
	 */
	public String buildWifiText(boolean showSsid, boolean showStrength) {
		String ssid = null;
		int signalStrength = 0;
		WifiInfo wifiInfo;
		try {
			if (wifiManager == null)
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null)
				return "";
			wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null)
				ssid = wifiInfo.getSSID();
			// WifiManager reports the placeholder "<unknown ssid>" when the name is not available
			// to the app, so the placeholder is treated like null here.
			if (ssid == null || ssid != null && ssid.equals("<unknown ssid>")) {
				ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
					ssid = activeNetworkInfo.getExtraInfo();
			}
			if (ssid == null || ssid != null && ssid.equals("<unknown ssid>") || ssid != null && ssid.equals("")) {
				int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiInfo = wifiService.getConnectionInfo();
					if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
						ssid = wifiInfo.getSSID();
				}
			}
			if (ssid == null || ssid != null && ssid.equals("<unknown ssid>"))
				ssid = "<unknown>";
			if (ssid != null) {
				ssid = ssid.replace("\"", "");
				if (ssid.length() > 14)
					ssid = ssid.substring(0, 14) + "‥";
			}
		} catch (Exception e) {
			return "";
		}
		// calculateSignalLevel with 101 levels yields 0 to 100, read as a percent; if the RSSI
		// read fails the strength stays 0.
		try {
			int rssi = wifiInfo.getRssi();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				signalStrength = WifiManager.calculateSignalLevel(rssi, 101);
			else
				signalStrength = rssiToPercent(rssi, 101);
		} catch (Exception e) {
		}
		// Shapes the text as "name:73%", "name" or ":73%", and an empty or missing name falls back
		// to "WiFi".
		try {
			if (showSsid && showStrength) {
				if (ssid == null || ssid.equals(""))
					ssid = "WiFi";
				return ssid + ":" + signalStrength + "%";
			} else if (showSsid) {
				if (ssid == null || ssid.equals(""))
					ssid = "WiFi";
				return ssid;
			} else if (showStrength) {
				return ":" + signalStrength + "%";
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Resumes the timer only when the text can be visible (main switch on, fullscreen mode while
	 * an app is full screen, or the per-app list on) and at least one of the app list, rainbow,
	 * seconds, timer, burn or memory items needs ticking. Otherwise it pauses the timer and minute
	 * broadcasts and other events do the redrawing. The interval and the main switch are refreshed
	 * first so the decision uses current values.
	 */
	public void updateTimerState() {
		updateTimerInterval();

		showTimeOn = prefs.getBoolean("key_showtime_on", false);

		if ((showTimeOn || (fullscreenOn && isFullscreen) || appListOn ) && (appListOn || rainbowOn || showSecond || timerOn || burnOn || memoryOn)) {
			if (pollingTimer != null)
			pollingTimer.resumeTimer();
		} else {
			if (pollingTimer != null)
			pollingTimer.pauseTimer();
			return;
		}
	}

	/**
	 * Recomputes x and y from the anchor and the custom offsets, adds the burn offset when burn
	 * mode is on, and pushes the result to the window manager. layoutParams must exist and
	 * textView must be attached, or the writes or updateViewLayout fail.
	 */
	public void updatePosition(int index, boolean force) {
		if (customPosition) {
			layoutParams.gravity = gravityFlags[gravityIndex];
			layoutParams.x = (gravityIndex == 2 || gravityIndex == 5 || gravityIndex == 8) ? -posX : posX;
			layoutParams.y = (gravityIndex >= 6 && gravityIndex <= 8) ? -posY : posY;
		} else {
			layoutParams.gravity = gravityFlags[gravityIndex];
			layoutParams.x = 0;
			layoutParams.y = 0;
		}
		if (burnOn) {
			Calendar calendar = Calendar.getInstance();
			// Calendar.HOUR is the 12-hour field, so this counter runs from 0 to 43,199. At
			// 10:00:12 it is 36,012, a multiple of 6, so an interval of 6 moves the text on that
			// second.
			int seconds = calendar.get(Calendar.HOUR) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
			// force picks a new offset at once. Otherwise the text moves on ticks that are
			// multiples of burnInterval. lastBurnSecond stops a second refresh within the same tick
			// from moving it again.
			if (force || seconds % burnInterval == 0 && lastBurnSecond != seconds) {
				int dirX;
				int dirY;
				// Draws one of the eight neighbouring directions, rejecting the zero vector and
				// the previous direction; with distance 2 and direction (1, -1) the offsets become
				// (2, -2) until the next move.
				do {
					dirX = (int) (Math.random() * 3) - 1;
					dirY = (int) (Math.random() * 3) - 1;
				} while ((dirX == 0 && dirY == 0) || (dirX == burnDirX && dirY == burnDirY));
				burnOffsetX = dirX * burnDistance;
				burnOffsetY = burnDistance * dirY;
				burnDirX = dirX;
				burnDirY = dirY;
				lastBurnSecond = seconds;
			}
			layoutParams.x += burnOffsetX;
			layoutParams.y += burnOffsetY;
		}
		windowManager.updateViewLayout(textView, layoutParams);
	}
	
	/**
	 * By reflection, creates an android.app.MiuiNotification with customizedIcon set to true and
	 * stores it in the notification's extraNotification field. Where those classes or fields are
	 * absent the exception is swallowed and the notification is left unchanged.
	 */
	void addMiuiFlag(Notification notification) {
		try {
			Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
			Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
			customizedIcon.setAccessible(true);
			customizedIcon.set(miuiNotification, Boolean.valueOf(true));
			Field extraNotification = notification.getClass().getField("extraNotification");
			extraNotification.setAccessible(true);
			extraNotification.set(notification, miuiNotification);
		} catch (Exception e) {
		}
	}

	/**
	 * BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at once and
	 * the texts are filled right away. The receiver sets the plug text and redraws, then rebuilds
	 * the battery and temperature texts and redraws again only if the level or temperature
	 * changed.
	 */
	void registerBatteryReceiver(Context context) {
		batteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context receiverContext, Intent intent) {
				int oldBatteryLevel, newBatteryLevel;
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				switch (chargePlug) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						plugText = "AC";
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						plugText = "USB";
						break;
					case BatteryManager.BATTERY_PLUGGED_WIRELESS:
						plugText = getString(R.string.str_showtime_wireless);
						break;
					case 0:
					case 3:
					default:
						plugText = "";
						break;
				}
				refreshDisplay();
				if (batteryLevel == 0 || intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
					batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					batteryText = batteryPrefix + batteryLevel + "%" + batteryPostfix;
					// EXTRA_TEMPERATURE is in tenths of a degree Celsius: 315 becomes 31.5 °C and
					// 31.5 * 1.8 + 32 = 88.7 °F, shown as "[88.7°F]" with the default brackets and
					// unit 2.
					temperatureCelsius = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
					temperatureCelsius /= 10f;
					float temperatureFahrenheit = temperatureCelsius * 1.8F + 32.0F;
					// Index 0 holds a dummy value so temperatureUnit can index both arrays
					// directly, including the hidden case.
					float[] tempList = { 0.0F, temperatureCelsius, temperatureFahrenheit };
					String[] unitList = { "", "°C", "°F" };
					temperatureText = String.format("%.1f", Float.valueOf(tempList[temperatureUnit]));
					temperatureText = temperaturePrefix + temperatureText + unitList[temperatureUnit] + temperaturePostfix;
				}
				int changeFlag = 0;
				oldBatteryLevel = lastBatteryLevel;
				newBatteryLevel = batteryLevel;
				if (oldBatteryLevel != newBatteryLevel) {
					changeFlag = 1;
					lastBatteryLevel = newBatteryLevel;
				}
				float oldTemperature = lastTemperature;
				float newTemperature = temperatureCelsius;
				if (oldTemperature != newTemperature) {
					changeFlag = 1;
					lastTemperature = newTemperature;
				}
				if (changeFlag == 1)
					refreshDisplay();
			}
		};
		context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
	}

	/**
	 * Reads the icon option and reapplies the foreground state, which may start or stop the
	 * ongoing notification.
	 */
	public void loadIcon(boolean setForeground) {
		iconOn = prefs.getBoolean("key_showtime_icon_on", false);
		updateForeground();
	}

	public boolean isNightMode(Configuration configuration) {
		return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public void loadTemperature() {
		temperatureUnit = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
		float temperatureFahrenheit = temperatureCelsius * 1.8F + 32.0F;
		float[] tempList = { 0.0F, temperatureCelsius, temperatureFahrenheit };
		String[] unitList = { "", "°C", "°F" };
		String temperatureValue = String.format("%.1f", Float.valueOf(tempList[temperatureUnit]));
		temperaturePrefix = prefs.getString("key_pre_temperature", "[");
		temperaturePostfix = prefs.getString("key_post_temperature", "]");
		temperatureText = temperaturePrefix + temperatureValue + unitList[temperatureUnit] + temperaturePostfix;
	}

	/**
	 * Keeps a single view; a later call after removeTextView makes a new one.
	 */
	public void createTextView() {
		if (textView == null)
			textView = new ShowTimeTextView(this);
	}

	/**
	 * Indices 0 to 3 map to default, bold, serif and monospace. An out-of-range index or a missing
	 * view throws inside the try and leaves the typeface unchanged.
	 */
	public void setTextFont(int fontIndex) {
		Typeface[] typefaceList = { Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE };
		this.fontIndex = fontIndex;
		try {
			textView.setTypeface(typefaceList[fontIndex]);
		} catch (Exception e) {
		}
	}

	/**
	 * When location providers change, opens ShowTimePopupActivity; FLAG_ACTIVITY_NEW_TASK is
	 * required because the activity is started from a service context.
	 */
	void registerLocationReceiver(Context context) {
		locationReceiver = new BroadcastReceiver() {
			public void onReceive(Context receiverContext, Intent intent) {
				if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
					try {
						Intent popupIntent = new Intent(receiverContext, ShowTimePopupActivity.class);
						startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						refreshDisplay();
					} catch (Exception e) {
					}
				}
			}
		};
		context.getApplicationContext().registerReceiver(locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
	}

	/**
	 * updateForegroundNow is true only when the change comes from the user or a shake, so startup
	 * rebuilds the notification once at the end of onCreate.
	 */
	public void loadShowTimeOn(boolean updateForegroundNow) {
		showTimeOn = prefs.getBoolean("key_showtime_on", false);
		if (updateForegroundNow)
			updateForeground();
		updateTimerState();
	}

	/**
	 * Dark mode picks the dark or light text colour by nightMode; otherwise the single text colour
	 * is used, with opaque cyan as default. The stored alpha is then replaced by the shared
	 * transparency alpha.
	 */
	public void applyTextColor() {
		if(prefs != null) {
			try {
				if(darkModeOn)
					if (nightMode)
						textColor = prefs.getInt("key_darkmode_text_color", 0xFF00FFFF);
					else
						textColor = prefs.getInt("key_lightmode_text_color", 0xFF00FFFF);
				else
					textColor = prefs.getInt("key_showtime_text_color", 0xFF00FFFF);
			} catch (Exception e) {
			}
		}
		if(textView != null)
			textView.setTextColor( Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)) );
	}

	/**
	 * Params are created lazily so the first add uses the stored anchor and offsets; a failed
	 * addView leaves the view detached without an error.
	 */
	public void addTextView() {
		if (layoutParams == null)
			layoutParams = createLayoutParams();
		if (textView != null) {
			try {
				windowManager.addView(textView, layoutParams);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Aligns the text inside the view with the same anchor table used for the window.
	 */
	public void setTextGravity(int position) {
		textView.setGravity(gravityFlags[gravityIndex]);
	}

	/**
	 * Same popup-and-redraw handling as the location receiver, here for changes of the Wi-Fi
	 * state.
	 */
	void registerWifiReceiver(Context context) {
		wifiReceiver = new BroadcastReceiver() {
			public void onReceive(Context receiverContext, Intent intent) {
				if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
					try {
						Intent popupIntent = new Intent(receiverContext, ShowTimePopupActivity.class);
						startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						refreshDisplay();
					} catch (Exception e) {
					}
				}
			}
		};
		context.getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
	}

	/**
	 * The switch option decides the custom notification layout, so the foreground state is
	 * reloaded right after it.
	 */
	public void loadSwitchOn(boolean reloadNow) {
		switchOn = prefs.getBoolean("key_showtime_switch_on", false);
		loadShowTimeOn(reloadNow);
	}

	public void loadOutlineColor() {
		outlineColor = prefs.getInt("key_showtime_text_color_outline", 0xFF000000);
		applyOutline();
	}

	/**
	 * textView is cleared only when removeView succeeds, so a failed removal keeps the reference.
	 */
	public void removeTextView() {
		if (textView != null) {
			try {
				windowManager.removeView(textView);
				textView = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so they must be
	 * registered here rather than in the manifest.
	 */
	void registerScreenReceiver(Context context) {
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
		context.getApplicationContext().registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
	}

	/**
	 * Resets the text to the fixed colour; with the rainbow on, the next refresh where
	 * rainbowCounter is 0 replaces it.
	 */
	public void loadRainbow() {
		rainbowOn = prefs.getBoolean("key_showtime_text_color_rainbow", false);
		textView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
	}

	/**
	 * Steps through 28 hues from red through yellow, green and blue to violet and magenta, rebuilt
	 * on each call so the current alpha applies. The index advances before the lookup, so from
	 * index 0 the first call returns entry 1, and index 27 wraps back to 0, pure red.
	 */
	public int nextRainbowColor() {
		int[] colorList = {
			Color.argb(alpha, 255, 0, 0),
			Color.argb(alpha, 254, 32, 0),
			Color.argb(alpha, 253, 64, 0),
			Color.argb(alpha, 252, 96, 0),
			Color.argb(alpha, 250, 128, 0),
			Color.argb(alpha, 250, 160, 0),
			Color.argb(alpha, 250, 192, 0),
			Color.argb(alpha, 253, 224, 0),
			Color.argb(alpha, 255, 255, 0),
			Color.argb(alpha, 192, 255, 0),
			Color.argb(alpha, 128, 255, 0),
			Color.argb(alpha, 64, 255, 0),
			Color.argb(alpha, 0, 255, 0),
			Color.argb(alpha, 0, 192, 64),
			Color.argb(alpha, 0, 128, 128),
			Color.argb(alpha, 0, 64, 192),
			Color.argb(alpha, 0, 0, 255),
			Color.argb(alpha, 19, 0, 224),
			Color.argb(alpha, 38, 0, 193),
			Color.argb(alpha, 57, 0, 162),
			Color.argb(alpha, 75, 0, 130),
			Color.argb(alpha, 120, 0, 162),
			Color.argb(alpha, 165, 0, 193),
			Color.argb(alpha, 210, 0, 224),
			Color.argb(alpha, 255, 0, 255),
			Color.argb(alpha, 255, 0, 192),
			Color.argb(alpha, 255, 0, 128),
			Color.argb(alpha, 255, 0, 64)
		};
		rainbowIndex = (rainbowIndex + 1) % 28;
		return colorList[rainbowIndex];
	}

	/**
	 * TIME_TICK is delivered only to receivers registered at runtime, which is why this receiver
	 * is registered in code.
	 */
	void registerTimeReceiver(Context context) {
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter("android.intent.action.TIME_SET"));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter("android.intent.action.TIMEZONE_CHANGED"));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter("android.intent.action.USER_PRESENT"));
		context.getApplicationContext().registerReceiver(timeReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
	}

	public void loadShadowColor() {
		shadowColor = prefs.getInt("key_showtime_text_color_shadow", 0xFF000000);
		applyShadow();
	}

	/**
	 * Tracks the system night mode at runtime and reapplies the text colour; the service's own
	 * onConfigurationChanged does nothing beyond calling super.
	 */
	private ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
		public void onConfigurationChanged(Configuration configuration) {
			nightMode = isNightMode(configuration);
			applyTextColor();
		}

		public void onLowMemory() {
			return;
		}
	};

	/**
	 * Must run after createTextView and addTextView, because many loaders touch textView or
	 * layoutParams. updateTimeFormat comes first so loadDateText sees the current language flags.
	 * The time-format loaders each rebuild the pattern, so it is final only after loadTimeText.
	 */
	public void loadAllSettings() {
		updateTimeFormat();
		loadDateText();
		loadSwitchOn(false);
		loadIcon(false);
		loadShowTimeOn(false);
		loadAppList();
		loadStatusBar();
		loadTextSize();
		loadSync();
		loadAdjustSecond();
		loadAdjustHour();
		loadOutlineSize();
		loadFont();
		loadRainbow();
		loadDarkMode();
		applyTextColor();
		loadBackColor();
		loadPosition();
		loadPosX();
		loadPosY();
		loadShadow();
		loadShadowColor();
		loadTransparency();
		loadOutline();
		loadOutlineColor();
		loadGravity();
		loadRotation();
		loadShowSecond();
		loadTimePrecision();
		load24Hour();
		loadAmPm();
		loadBattery();
		loadTemperature();
		loadFullscreen();
		loadRestartOn();
		loadShake();
		loadShakeLevel();
		loadMemoText();
		loadMemo();
		loadTimer();
		loadPlugText();
		loadNetworkText();
		loadStrength();
		loadSsid();
		loadTimeText();
		loadMemoryText();
		loadVolume();
		loadBurn();
		loadBurnInterval();
		loadBurnDistance();
		loadLineBreak1();
		loadLineBreak2();
		loadLineBreak3();
		loadLineBreak4();
		loadLineBreak5();
		loadAutoSync();
		loadAutoSyncInterval();
		loadSyncServer(this);
		loadDateFormatOption(this);
	}

	/**
	 * The stored value is a transparency percent: the default 10 gives (100 - 10) * 255 / 100 =
	 * 229, 0 gives opaque 255 and 100 gives 0. Outline and shadow are reapplied so they share the
	 * new alpha.
	 */
	public void loadTransparency() {
		alpha = 100 - prefs.getInt("key_showtime_text_color_trans", 10);
		alpha = (alpha * 255) / 100;
		textView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
		applyOutline();
		applyShadow();
	}

	/**
	 * Hides the view and returns unless the main switch is on, fullscreen mode sees a full-screen
	 * app, or the per-app list matches the foreground app. Otherwise it rebuilds the text,
	 * advances the rainbow, moves the burn offset, may start an auto sync, and sets the width
	 * before the text.
	 */
	public void refreshDisplay() {
		if (textView == null)
			return;
		if (!showTimeOn && (!fullscreenOn || !isFullscreen) && ( !appListOn || !isForegroundAppSelected() )) {
			textView.setVisibility(View.INVISIBLE);
			return;
		}
		textView.setVisibility(View.VISIBLE);
		textBuffer.setLength(0);
		// Slot i shows the item stored in key_order_item<i>, defaulting to i, so the default order
		// is date, break 1, time, break 2, battery, temperature, plug, break 3, network, break 4,
		// memo, break 5, timer, memory and volume.
		int order[] = new int[15];
		for (int i = 0; i <= 14; i++) {
			order[i] = prefs.getInt("key_order_item" + i, i);
			switch (order[i]) {
				case 0: /* key_showtime_date_on */
					// Korean, Japanese and Chinese always use the fixed-locale dateFormat; other
					// languages use the locale style for indices 1 to 3 and the pattern table
					// above that.
					if (dateFormatIndex > 0) {
						if (isKorean || isJapanese || isChinese) {
							textBuffer.append(datePrefix).append(dateFormat.format(currentDate).toString()).append(datePostfix).append(' ');
						} else {
							textBuffer.append(datePrefix);
							if (dateFormatIndex <= 3)
								textBuffer.append(localeDateFormat.format(currentDate));
							else
								textBuffer.append(dateFormat.format(currentDate).toString());
							textBuffer.append(datePostfix).append(' ');
						}
					}
					break;
				case 1: /* key_showtime_line_break1_on */
					if (lineBreak1On) {
						textBuffer.append('\n');
					}
					break;
				case 2: /* key_showtime_time_on */
					if (timePrecision > 0)
						rainbowCounter = (rainbowCounter + 1) % 25;
					// For example adjustSecond 3, adjustHour -2 and an offset of 1500 give now +
					// 1500 - 3,600,000 + 1500 milliseconds.
					if (syncOn)
						currentDate.setTime(System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 30 * 60 * 1000 + syncOffsetMillis);
					else
						currentDate.setTime(System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 1800000);
					if (timeOn || showSecond) {
						// S and SS print the whole millisecond count, so the milliseconds are cut
						// to tenths (precision 1) or hundredths (precision 2) before formatting.
						long millis = currentDate.getTime() % 1000;
						// At precision 2 a remainder of 789 ms becomes 78, which SS prints as
						// "78"; at precision 1 it becomes 7.
						timeText = timeFormat.format(new Date(currentDate.getTime() - millis + millis / (timePrecision == 1 ? 100 : timePrecision == 2 ? 10 : 1)));
						try {
							// If the formatter produces Latin AM or PM for Japanese, the markers
							// are replaced with the Japanese forms.
							if (isJapanese && timeText.contains("AM"))
								timeText = timeText.replace("AM", "午前");
							if (isJapanese && timeText.contains("PM"))
								timeText = timeText.replace("PM", "午後");
						} catch (Exception e) {
						}
						textBuffer.append(timePrefix).append(timeText).append(timePostfix).append(' ');
					}
					break;
				case 3: /* key_showtime_line_break2_on */
					if (lineBreak2On) {
						textBuffer.append('\n');
					}
					break;
				case 4: /* key_showtime_show_battery */
					if (showBattery)
						textBuffer.append(batteryText).append(' ');
					break;
				case 5: /* 	key_showtime_temperature_on */
					if (temperatureUnit > 0)
						textBuffer.append(temperatureText).append(' ');
					break;
				case 6: /* key_showtime_plug_on */
					// The plug item appears only while a charger is reported, since the receiver
					// leaves plugText empty otherwise.
					if (plugOn)
						if (plugText != null && !plugText.equals(""))
							textBuffer.append(plugPrefix + plugText + plugPostfix).append(' ');
					break;
				case 7: /* key_showtime_line_break3_on */
					if (lineBreak3On) {
						textBuffer.append('\n');
					}
					break;
				case 8: /* key_showtime_network_on */
					if (networkOn) {
						try {
							String network = getNetworkType();
							if(network != null && network.length() > 0)
								textBuffer.append((network.equals("WiFi") && ssidOn) ? networkPrefix : networkPrefix + network);
							if (network != null && network.equals("WiFi"))
								textBuffer.append(buildWifiText(ssidOn, strengthOn));
							if(network != null && !network.isEmpty())
								textBuffer.append(networkPostfix + " ");
						} catch (Exception e) {
						}
					}
					break;
				case 9: /* key_showtime_line_break4_on */
					if (lineBreak4On) {
						textBuffer.append('\n');
					}
					break;
				case 10: /* key_showtime_memo_on */
					if (memoOn)
						textBuffer.append(memoPrefix).append(memoText).append(memoPostfix).append(' ');
					break;
				case 11: /* key_showtime_line_break5_on */
					if (lineBreak5On) {
						textBuffer.append('\n');
					}
					break;
				case 12: /* key_timer_on */
					if (timerOn) {
						long currentTimeMillis = System.currentTimeMillis();
						// Integer division truncates, so 3725 s left shows "[01:02:05]" and 1999
						// ms left counts as 1 s.
						int timerSecondLeft = (int) ((ShowTimeConfigActivity.timerEndTimeMillis - currentTimeMillis) / 1000L);
						if (timerSecondLeft > 0) {
							timerText = timerPrefix + String.format("%02d", timerSecondLeft / 3600) + ":" + String.format("%02d", (timerSecondLeft % 3600) / 60) + ":" + String.format("%02d", timerSecondLeft % 60) + timerPostfix;
							textBuffer.append(timerText).append(' ');
						} else {
							// Without repeat the timer switches itself off and clears the stored
							// flag; with repeat, loadTimer sets a fresh end time and the full
							// duration is shown at once. In both cases the expiry toast and
							// optional sound follow.
							if (!prefs.getBoolean("key_timer_repeat", false)) {
								timerOn = false;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("key_timer_on", false);
								if (ShowTimeConfigActivity.timerOnPref != null)
									ShowTimeConfigActivity.timerOnPref.setChecked(false);
								editor.commit();
							} else {
								loadTimer();
								currentTimeMillis = System.currentTimeMillis();
								timerSecondLeft = (int) ((ShowTimeConfigActivity.timerEndTimeMillis - currentTimeMillis) / 1000L);
								timerText = timerPrefix + String.format("%02d", timerSecondLeft / 3600) + ":" + String.format("%02d", (timerSecondLeft % 3600) / 60) + ":" + String.format("%02d", timerSecondLeft % 60) + timerPostfix;
								textBuffer.append(timerText + " ");
							}
							Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_timer_over), Toast.LENGTH_LONG).show();
							if (prefs.getBoolean("key_timer_sound_on", false)) {
								// Falls back to the system notification sound setting when no
								// sound was chosen.
								String timerSound = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
								try {
									Ringtone ringtone = RingtoneManager.getRingtone(ShowTimeService.this, Uri.parse(timerSound.toString()));
									if (ringtone != null) {
										ringtone.play();
									} else {
										// no ringtone for the chosen sound: fall back to the default ringtone
										try {
											Uri alarmSound = Settings.System.DEFAULT_RINGTONE_URI;
											MediaPlayer mediaPlayer = MediaPlayer.create(ShowTimeService.this, alarmSound);
											mediaPlayer.setOnCompletionListener(MediaPlayer::release);
											mediaPlayer.start();
										} catch (Exception e2) {
										}
									}
								} catch (Exception e1) {
									try {
										Uri alarmSound = Settings.System.DEFAULT_RINGTONE_URI;
										MediaPlayer mediaPlayer = MediaPlayer.create(ShowTimeService.this, alarmSound);
										mediaPlayer.setOnCompletionListener(MediaPlayer::release);
										mediaPlayer.start();
									} catch (Exception e2) {
									}
								}
							}
						}
					}
					break;
				case 13: /* key_showtime_memory_on */
					if (memoryOn)
						textBuffer.append(memoryPrefix).append(getAvailableMemory()).append(memoryPostfix).append(' ');
					break;
				case 14: /* key_showtime_volume_on */
					if (volumeOn)
						textBuffer.append(volumePrefix).append(getVolume()).append(volumePostfix).append(' ');
					break;
			}
		}

		// rainbowCounter gates the colour step; see its field.
		if (rainbowOn && rainbowCounter == 0)
			textView.setTextColor(nextRainbowColor());

		// Called with force false, so the text moves only on seconds that are multiples of
		// burnInterval.
		if (burnOn) {
			updatePosition(gravityIndex, false);
			setTextGravity(gravityIndex);
		}

		// lastAutoSyncSecond holds the tick value of the last sync. Several refreshes landing on the
		// same matching tick therefore start only one sync.
		if (autoSyncOn && syncOn) {
			Calendar calendar = Calendar.getInstance();
			int seconds = calendar.get(Calendar.HOUR) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
			// A sync starts when the tick count is a multiple of autoSyncInterval; for example,
			// with 6 it starts at every sixth tick.
			if (seconds % autoSyncInterval == 0 && lastAutoSyncSecond != seconds) {
				syncWithServer(ShowTimeService.this);
				lastAutoSyncSecond = seconds;
			}
		}
		// Sizes the view from the new text before it is set, and hides the view when the buffer is
		// empty.
		updateTextWidth();
		textView.setText(textBuffer);
	}

	public void loadFont() {
		fontIndex = Integer.parseInt(prefs.getString("key_showtime_text_font", "0"));
		setTextFont(fontIndex);
	}

	/**
	 * The default "1" anchors the text at the top centre.
	 */
	public void loadGravity() {
		gravityIndex = Integer.parseInt(prefs.getString("key_showtime_text_gravity", "1"));
	}

	/**
	 * Replaces the params without the burn offset; onSharedPreferenceChanged calls refreshDisplay
	 * right after, which adds it back when burn mode is on.
	 */
	public void updateLayout() {
		layoutParams = createLayoutParams();
		windowManager.updateViewLayout(textView, layoutParams);
	}

	/**
	 * The stroke uses the shared alpha, and updateTextWidth widens the view by twice outlineSize
	 * to leave room for it.
	 */
	public void applyOutline() {
		if (outlineOn) {
			textView.setTextStroke(true);
			textView.setTextStrokeWidth(outlineSize);
			textView.setTextStrokeColor( Color.argb(alpha, Color.red(outlineColor), Color.green(outlineColor), Color.blue(outlineColor)) );
		} else {
			textView.setTextStroke(false);
		}
	}

	/**
	 * The position loaders reapply both the window position and the text alignment so the two stay
	 * consistent.
	 */
	public void loadPosition() {
		customPosition = prefs.getBoolean("key_showtime_text_pos_on", false);
		updatePosition(gravityIndex, false);
		setTextGravity(gravityIndex);
	}

	/**
	 * The shadow offset grows with text size: size 20 gives 20 / 12.5 = 1.6 on each axis, with a
	 * blur radius of 1.
	 */
	public void applyShadow() {
		if (shadowOn) {
			textView.setShadowLayer(1f, textSize / 12.5F, textSize / 12.5F,
				Color.argb(alpha, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
		} else {
			textView.setShadowLayer(0f, 0f, 0f, 0);
		}
	}

	public void loadPosX() {
		posX = prefs.getInt("key_showtime_text_pos_x", 0);
		updatePosition(gravityIndex, false);
		setTextGravity(gravityIndex);
	}
	
	/**
	 * Finds the foreground package and returns the boolean stored under that package name, so the
	 * package name itself is the preference key. From Lollipop on it takes the most recently used
	 * package in daily usage stats for the last 1,000,000 ms; without usage access the list is
	 * empty and the result is false. Earlier versions take the first running process. Any
	 * exception gives false.
	 */
	public boolean isForegroundAppSelected() {
		boolean enabled = false;
		try {
			String topPackageName = "NULL";
			UsageStats recentStat = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);				
				long ts = System.currentTimeMillis();
				long tsInterval = 1000 * 1000;
				List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - tsInterval, ts);
				if (usageStatsList != null && usageStatsList.size() > 0) {
					// Stats are keyed by last-used time, so of two packages with the same time the
					// one later in the list wins.
					SortedMap<Long, UsageStats> sortedStatsMap = new TreeMap<Long, UsageStats>();
					for (UsageStats usageStats : usageStatsList) {
						sortedStatsMap.put(usageStats.getLastTimeUsed(), usageStats);
					}
					if (!sortedStatsMap.isEmpty()) {
						recentStat = sortedStatsMap.get(sortedStatsMap.lastKey());
						topPackageName = recentStat.getPackageName();
					}
				}
			} else {
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
				ActivityManager.RunningAppProcessInfo processInfo = runningProcesses.get(0);  
				topPackageName = processInfo.processName;
			}
			
			enabled = prefs.getBoolean(topPackageName, false);
			if(enabled)
				return true;
			return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	public void loadPosY() {
		posY = prefs.getInt("key_showtime_text_pos_y", 0);
		updatePosition(gravityIndex, false);
		setTextGravity(gravityIndex);
	}

	public void load24Hour() {
		show24Hour = prefs.getBoolean("key_showtime_show_24hour", false);
		updateTimeFormat();
	}

	/**
	 * Values other than 0, 1 and 2 leave the current rotation unchanged.
	 */
	public void loadRotation() {
		rotation = Integer.parseInt(prefs.getString("key_showtime_text_rotation", "0"));
		switch (rotation) {
			case 0:
				textView.rotateNormal();
				break;
			case 1:
				textView.rotateLeft();
				break;
			case 2:
				textView.rotateRight();
				break;
		}
	}

	public void loadAdjustHour() {
		adjustHour = prefs.getInt("key_showtime_adjust_hour", 0);
	}

	/**
	 * The size is in sp, and the shadow offset depends on it, so the shadow is reapplied.
	 */
	public void loadTextSize() {
		textSize = prefs.getInt("key_showtime_text_size", 20);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		applyShadow();
	}

	public void loadAdjustSecond() {
		adjustSecond = prefs.getInt("key_showtime_adjust_second", 0);
	}

	public void loadTimeText() {
		timeOn = prefs.getBoolean("key_showtime_time_on", true);
		updateTimeFormat();
		timePrefix = prefs.getString("key_pre_time", "");
		timePostfix = prefs.getString("key_post_time", "");
	}
	
	public void loadAmPm() {
		showAmPm = prefs.getBoolean("key_showtime_show_ampm", true);
		updateTimeFormat();
	}

	/**
	 * The stored string is an index into the precision values array, whose entry is the digit
	 * count. rainbowCounter restarts at 0 so the colour cycle starts on a boundary.
	 */
	public void loadTimePrecision() {
		String[] arrayOfPrecision = this.getResources().getStringArray(R.array.str_array_time_precision_options_values);
		timePrecision = Integer.parseInt(arrayOfPrecision[Integer.parseInt(this.prefs.getString("key_showtime_time_precision", "0"))]);
		rainbowCounter = 0;
		updateTimeFormat();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * On Android O and later it enters the foreground at once with a minimal notification, as a
	 * service started in the foreground must do promptly; updateForeground later replaces it under
	 * the same id 10.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
			builder.setContentTitle(getString(R.string.str_app_name));
			builder.setSmallIcon(R.drawable.noti);
			Notification serviceNotification = builder.build();
			startForeground(10, serviceNotification);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// The app language is applied before any receiver or view is set up, so resources are
		// resolved in that language.
		ShowTimeApplication.applyLanguage(getApplicationContext(), Integer.parseInt(prefs.getString("config_language_type", "0")));
		registerBatteryReceiver(this);
		registerWifiReceiver(this);
		registerLocationReceiver(this);
		registerScreenReceiver(this);
		registerTimeReceiver(this);
		registerComponentCallbacks(componentCallbacks);
			
		// UI mode -1 (undefined) leaves nightMode at its previous value.
		int uiMode = getNightModeState();
		switch (uiMode) {
			case 0:
				nightMode = false;
				break;
			case 1:
				nightMode = true;
				break;
		}

		// The window manager must exist before addTextView, the position loaders and the
		// fullscreen detector use it.
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		createTextView();
		addTextView();
		loadAllSettings();

		// Syncs once at start when sync is on; auto sync then repeats it from refreshDisplay.
		if (syncOn)
			syncWithServer(ShowTimeService.this);

		if (fullscreenDetector == null)
			fullscreenDetector = new View(this);
		addFullscreenDetector();
		
		startFullscreenDetection();
		updateTimerState();
		updatePosition(gravityIndex, false);
		setTextGravity(gravityIndex);
		refreshDisplay();
		// updateTimerState above has already created the timer through updateTimerInterval, so
		// this always resumes it, even if updateTimerState has just paused it.
		if(pollingTimer == null) {
			timerHandler = new ShowTimeServiceHandler(this);
			pollingTimer = new PollingTimer(timerHandler, 1000);
			pollingTimer.start();
		} else {
			pollingTimer.resumeTimer();
		}

		// The notification is set after all settings are loaded, and updateLayout rebuilds the
		// params and pushes them to the view.
		updateForeground();
		updateLayout();

		serviceRunning = true;
	}

	/**
	 * Any exception inside the try skips the remaining steps of that block; the volume observer
	 * and the timer are handled after it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			removeTextView();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			getApplicationContext().unregisterReceiver(batteryReceiver);
			getApplicationContext().unregisterReceiver(wifiReceiver);
			getApplicationContext().unregisterReceiver(locationReceiver);
			getApplicationContext().unregisterReceiver(screenReceiver);
			getApplicationContext().unregisterReceiver(timeReceiver);
			stopFullscreenDetection();
			unregisterSensor();
			unregisterComponentCallbacks(componentCallbacks);
		} catch (Exception e) {
		}
		if (volumeObserver != null)
			getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		// Clearing the static timer and handler makes the next onCreate build new ones through
		// updateTimerInterval.
		if(pollingTimer != null) {
			try {
				pollingTimer.stopTimer();
				pollingTimer = null;
				timerHandler = null;
			} catch (Exception e) {
			}
		}
		
		serviceRunning = false;
	}

	/**
	 * shakeDelta is the change in the sum of the three axes times 50; a sum moving from 9.8 to
	 * 25.8 gives 16 * 50 = 800, above the 700 of level 1 but below the 1000 of level 2. A shake
	 * more than 700 ms after the last one flips key_showtime_on, and the commit reaches
	 * onSharedPreferenceChanged, which reloads the switch and updates the widget.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			synchronized (this) {
				long now = System.currentTimeMillis();
				long diffTime = now - lastShakeTime;
				sensorX = event.values[0];
				sensorY = event.values[1];
				sensorZ = event.values[2];
				shakeDelta = Math.abs(sensorX + sensorY + sensorZ - lastX - lastY - lastZ) * 50f;
				if (shakeDelta > shakeThresholds[shakeLevel] && diffTime > 700L) {
					lastShakeTime = now;
					if (shakeOn) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						if (showTimeOn) {
							editor.putBoolean("key_showtime_on", false);
							if(ShowTimeConfigActivity.showTimeOnPref != null)
								ShowTimeConfigActivity.showTimeOnPref.setChecked(false);
						} else {
							editor.putBoolean("key_showtime_on", true);
							if(ShowTimeConfigActivity.showTimeOnPref != null)
								ShowTimeConfigActivity.showTimeOnPref.setChecked(true);
						}
						editor.commit();
					}
				}
				// The previous values are stored on every event, so each delta compares two
				// consecutive readings.
				lastX = event.values[0];
				lastY = event.values[1];
				lastZ = event.values[2];
			}
		}
	}

	/**
	 * Each known key reloads only its own settings, adding updateTimerState where the key affects
	 * ticking. Unknown keys, including the per-app entries named by package, fall through. Every
	 * call ends with updateLayout and refreshDisplay.
	 */
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	
		// The main switch also redraws the home-screen widget icon.
		if (key.equals( "key_showtime_on")) {
			loadShowTimeOn(true);
			updateWidget(this, false);
		} else if (key.equals("key_showtime_status_on")) {
			loadStatusBar();
		} else if (key.equals("key_showtime_text_size")) {
			loadTextSize();
		} else if (key.equals("key_showtime_sync_on")) {
			loadSync();
		} else if (key.equals("key_showtime_adjust_second")) {
			loadAdjustSecond();
		} else if (key.equals("key_showtime_adjust_hour")) {
			loadAdjustHour();
		} else if (key.equals("key_showtime_text_pos_on")) {
			loadPosition();
		} else if (key.equals("key_showtime_text_pos_x")) {
			loadPosX();
		} else if (key.equals("key_showtime_text_pos_y")) {
			loadPosY();
		} else if (key.equals("key_showtime_outline_size")) {
			loadOutlineSize();
		} else if (key.equals("key_showtime_memo")) {
			loadMemo();
		} else if (key.equals("key_showtime_text_color") || key.equals("key_lightmode_text_color") || key.equals("key_darkmode_text_color")) {
			applyTextColor();
		} else if (key.equals("key_showtime_back_color")) {
			loadBackColor();
		} else if (key.equals("key_showtime_text_color_outline")) {
			loadOutlineColor();
		} else if (key.equals("key_showtime_text_color_shadow")) {
			loadShadowColor();
		} else if (key.equals("key_showtime_text_color_trans")) {
			loadTransparency();
		} else if (key.equals("key_showtime_text_color_rainbow")) {
			loadRainbow();
			updateTimerState();
		} else if (key.equals("key_showtime_show_second")) {
			loadShowSecond();
			updateTimerState();
		} else if (key.equals("key_showtime_time_precision")) {
			loadTimePrecision();
			updateTimerState();
		} else if (key.equals("key_showtime_show_24hour")) {
			load24Hour();
		} else if (key.equals("key_showtime_show_ampm")) {
			loadAmPm();
		} else if (key.equals("key_showtime_show_battery")) {
			loadBattery();
		} else if (key.equals("key_showtime_shadow_on")) {
			loadShadow();
		} else if (key.equals("key_showtime_outline_on")) {
			loadOutline();
		} else if (key.equals("key_showtime_restart_on")) {
			loadRestartOn();
		} else if (key.equals("key_showtime_date_on") || key.equals("key_date_format")) {
			updateTimeFormat();
			loadDateText();
			updateTimerState();
		} else if (key.equals("key_showtime_temperature_on")) {
			loadTemperature();
		} else if (key.equals("key_showtime_fullscreen_on")) {
			loadFullscreen();
		} else if (key.equals("key_showtime_shake_on")) {
			loadShake();
		} else if (key.equals("key_showtime_memo_on")) {
			loadMemoText();
		} else if (key.equals("key_timer_on")) {
			loadTimer();
			updateTimerState();
		} else if (key.equals("key_showtime_switch_on")) {
			loadSwitchOn(true);
		} else if (key.equals("key_showtime_plug_on")) {
			loadPlugText();
		} else if (key.equals("key_showtime_network_on")) {
			loadNetworkText();
		} else if (key.equals("key_showtime_strength_on")) {
			loadStrength();
		} else if (key.equals("key_showtime_app_list_on")) {
			loadAppList();
		} else if (key.equals("key_showtime_ssid_on")) {
			loadSsid();
		} else if (key.equals("key_showtime_time_on")) {
			loadTimeText();
			updateTimerState();
		} else if (key.equals("key_showtime_memory_on")) {
			loadMemoryText();
			updateTimerState();
		} else if (key.equals("key_showtime_volume_on")) {
			loadVolume();
		} else if (key.equals("key_showtime_text_gravity")) {
			loadGravity();
			// Gravity changes reposition the window and realign the text at once, as the position
			// loaders do.
			updatePosition(gravityIndex, false);
			setTextGravity(gravityIndex);
		} else if (key.equals("key_showtime_text_rotation")) {
			loadRotation();
		} else if (key.equals("key_showtime_text_font")) {
			loadFont();
		} else if (key.equals("key_showtime_shake_level")) {
			loadShakeLevel();
		} else if (key.equals("key_showtime_icon_on")) {
			loadIcon(true);
		} else if (key.equals("key_burn_on")) {
			loadBurn();
			updateTimerState();
		} else if (key.equals("key_burn_interval")) {
			loadBurnInterval();
			updateTimerState();
		} else if (key.equals("key_burn_distance")) {
			loadBurnDistance();
		} else if (key.equals("key_pre_date") || key.equals("key_post_date")) {
			loadDateText();
		} else if (key.equals("key_pre_time") || key.equals("key_post_time")) {
			loadTimeText();
		} else if (key.equals("key_pre_battery") || key.equals("key_post_battery")) {
			loadBattery();
		} else if (key.equals("key_pre_temperature") || key.equals("key_post_temperature")) {
			loadTemperature();
		} else if (key.equals("key_pre_plug") || key.equals("key_post_plug")) {
			loadPlugText();
		} else if (key.equals("key_pre_network") || key.equals("key_post_network")) {
			loadNetworkText();
		} else if (key.equals("key_pre_memo") || key.equals("key_post_memo")) {
			loadMemoText();
		} else if (key.equals("key_pre_timer") || key.equals("key_post_timer")) {
			loadTimer();
		} else if (key.equals("key_pre_memory") || key.equals("key_post_memory")) {
			loadMemoryText();
		} else if (key.equals("key_pre_volume") || key.equals("key_post_volume")) {
			loadVolume();
		} else if (key.equals("key_showtime_line_break1_on")) {
			loadLineBreak1();
		} else if (key.equals("key_showtime_line_break2_on")) {
			loadLineBreak2();
		} else if (key.equals("key_showtime_line_break3_on")) {
			loadLineBreak3();
		} else if (key.equals("key_showtime_line_break4_on")) {
			loadLineBreak4();
		} else if (key.equals("key_showtime_line_break5_on")) {
			loadLineBreak5();
		} else if (key.equals("key_auto_sync_on")) {
			loadAutoSync();
		} else if (key.equals("key_darkmode_on")) {
			loadDarkMode();
			applyTextColor();
		} else if (key.equals("key_sync_server")) {
			loadSyncServer(this);
		} else if (key.equals("key_auto_sync_interval")) {
			loadAutoSyncInterval();
		}

		updateLayout();
		refreshDisplay();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; with the icon on,
	 * each start re-enters the foreground with the full notification.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (iconOn)
			startForeground(10, buildNotification());
		return START_STICKY;
	}

	/**
	 * The app list makes the text visible by foreground app, so the ticking state is recomputed.
	 */
	public void loadAppList() {
		appListOn = prefs.getBoolean("key_showtime_app_list_on", false);
		updateTimerState();
	}

	/**
	 * The end time is now plus the duration plus 500 ms, so the first display after truncation
	 * shows the full duration; the default 600 s gives 600,500 ms and "[00:10:00]".
	 */
	public void loadTimer() {
		long endTime = 0L;
		timerOn = prefs.getBoolean("key_timer_on", false);
		if (timerOn) {
			ShowTimeConfigActivity.timerSeconds = prefs.getInt("key_timer_time_sec", 600);
			endTime = System.currentTimeMillis() + ShowTimeConfigActivity.timerSeconds * 1000 + 500L;
		}
		// The end time is 0 when the timer is off. refreshDisplay reads it only while the timer
		// is on.
		ShowTimeConfigActivity.timerEndTimeMillis = endTime;
		timerPrefix = prefs.getString("key_pre_timer", "[");
		timerPostfix = prefs.getString("key_post_timer", "]");
	}
	
	/**
	 * The stored string is an index into the interval options array; the entry found there is the
	 * number of seconds between syncs.
	 */
	public void loadAutoSyncInterval() {
		String syncIntervalOptions[] = getResources().getStringArray(R.array.str_array_auto_sync_interval_options_times);
		autoSyncInterval = Integer.parseInt(syncIntervalOptions[Integer.parseInt(prefs.getString("key_auto_sync_interval", "6"))]);
	}

	/**
	 * Reports the current media-stream level on the device's own scale.
	 */
	int getVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volume;
	}
	
	public void loadAutoSync() {
			autoSyncOn = prefs.getBoolean("key_auto_sync_on", false);
	}

	/**
	 * The observer is registered once and removed when the item is turned off. The default postfix
	 * carries the stream maximum, for example "/15)".
	 */
	public void loadVolume() {
		volumeOn = prefs.getBoolean("key_showtime_volume_on", false);
		if (volumeOn) {
			if (volumeObserver == null) {
				volumeObserver = new VolumeObserver(this, new Handler());
				getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
			}
			volumePrefix = prefs.getString("key_pre_volume", "(Vol:");
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volumePostfix = prefs.getString("key_post_volume", "/" + volumeMax + ")");
		} else if (volumeObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
			volumeObserver = null;
		}
	}

	/**
	 * The default is fully transparent, so no background shows unless the user picks one.
	 */
	public void loadBackColor() {
		backColor = prefs.getInt("key_showtime_back_color", 0x00000000);
		textView.setBackgroundColor(backColor);
	}

	int getNightModeState() {
		switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_NO:
				return 0;
			case Configuration.UI_MODE_NIGHT_YES:
				return 1;
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
			default:
				return -1;
		} 
	}

	public void loadBattery() {
		showBattery = prefs.getBoolean("key_showtime_show_battery", false);
		batteryPrefix = prefs.getString("key_pre_battery", "(");
		batteryPostfix = prefs.getString("key_post_battery", ")");
		batteryText = batteryPrefix + batteryLevel + "%" + batteryPostfix;
	}
	
	/**
	 * With the switch option on (API 16 and later), uses the showtime_notibar layout with two
	 * toggles: one sends ACTION_CLICK to ShowTimeWidget1x1 and one ACTION_CLICK2 to
	 * ShowTimeWidget1x12, and their images show this service's and ShowTimeService2's main switch.
	 * The two pending intents share request code 0 but differ in component and action, so they
	 * stay separate.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification buildNotification() {
		Intent intent;
		PendingIntent pendingIntent;
		RemoteViews remoteViews = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
			intent = new Intent(this, ShowTimeWidget1x1.class);
			intent.setAction("wan.util.showtime.ACTION_CLICK");
			pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Intent intent2 = new Intent(this, ShowTimeWidget1x12.class);
			intent2.setAction("wan.util.showtime.ACTION_CLICK2");
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews = new RemoteViews(getPackageName(), R.layout.showtime_notibar);
			remoteViews.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);
			remoteViews.setOnClickPendingIntent(R.id.imageToggle, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.imageToggle2, pendingIntent2);
			themeIndex = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
			if (themeIndex == 0)
				remoteViews.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.WHITE);
			else
				remoteViews.setInt(R.id.custom_noti_back, "setBackgroundColor", Color.BLACK);
			if (showTimeOn)
				remoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_on);
			else
				remoteViews.setImageViewResource(R.id.imageToggle, R.drawable.toggle_off);
			if (ShowTimeService2.showTimeOn)
				remoteViews.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_on2);
			else
				remoteViews.setImageViewResource(R.id.imageToggle2, R.drawable.toggle_off);
		}

		appName = getResources().getString(R.string.str_app_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			notificationText = getResources().getString(R.string.str_showtime_text_notification);
		else
			notificationText = "";
		Notification notification;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ShowTimeConfigActivity.class), 0);
		NotificationCompat.Builder builder = null;
		// With the icon shown and the main switch on, the notification is built with high priority.
		// Otherwise, on API 18+, it is built with min priority and its flags depend on the switch
		// option.
		if (iconOn && showTimeOn) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
			else
				builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.noti);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (switchOn) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
				else
					builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.noti);
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(false);
				builder.setOngoing(true);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
				else
					builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.drawable.noti);
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);
				builder.setOngoing(false);
			}
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
		}
		// Below Android 4.3, unless the icon and main switch are both on, no builder is made and a
		// bare Notification is used.
		if (builder == null) {
			notification = new Notification();
		} else {
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(appName);
			builder.setContentText(notificationText);
			notification = builder.build();
		}
		// The custom layout replaces the standard content view whenever it was built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn)
			notification.contentView = remoteViews;
		addMiuiFlag(notification);
		return notification;
	}

	/**
	 * The stored string indexes the pixel distances array; force moves the text at once with the
	 * new distance.
	 */
	public void loadBurnDistance() {
		burnDistance = Integer.parseInt(getResources().getStringArray(R.array.str_array_burn_distance_options_pixels)[Integer.parseInt(prefs.getString("key_burn_distance", "4"))]);
		updatePosition(gravityIndex, true);
	}

	/**
	 * Creates and attaches the detector only when none exists, then listens for its layout passes.
	 */
	void startFullscreenDetection() {
		if (fullscreenDetector == null) {
			fullscreenDetector = new View(this);
			addFullscreenDetector();
		}
		fullscreenDetector.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * The stored string indexes the interval options array; force picks a new offset at once.
	 */
	public void loadBurnInterval() {
		burnInterval = Integer.parseInt(getResources().getStringArray(R.array.str_array_burn_interval_options_times)[Integer.parseInt(prefs.getString("key_burn_interval", "6"))]);
		updatePosition(gravityIndex, true);
	}

	/**
	 * Listens to the first accelerometer at the normal sensor rate; unregisterSensor removes every
	 * registration of this listener.
	 */
	void registerSensor() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (!sensors.isEmpty()) {
				sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
				sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	public void loadBurn() {
		burnOn = prefs.getBoolean("key_burn_on", false);
		updatePosition(gravityIndex, true);
	}

	/**
	 * An empty buffer hides the view. Otherwise the width is the widest line measured with the
	 * view's paint plus twice the outline, so a widest line of 180 px with outline 5 gives 190.
	 */
	public void updateTextWidth() {
		if (textBuffer == null || (textBuffer != null && textBuffer.length() == 0)) {
			if(textView != null)
				textView.setVisibility(View.INVISIBLE);
			return;
		}
		if (textView == null)
			return;
		textView.setVisibility(View.VISIBLE);
		try {
			String[] splitString = (textBuffer.toString()).split("\n");
			float maxWidth = textView.getPaint().measureText(splitString[0]);
			for (int i = 1; i < splitString.length; i++) { 
				float lineWidth = textView.getPaint().measureText(splitString[i]);
				if(lineWidth > maxWidth)
					maxWidth = lineWidth;
			}
			if (maxWidth > 0)
				textView.setWidth(outlineSize * 2 + (int) maxWidth);
		} catch (Exception e) {
		}
	}

	public void loadDarkMode() {
		darkModeOn = prefs.getBoolean("key_darkmode_on", false);
	}

	/**
	 * The listener removal method was renamed in Jelly Bean, so the old name is used on earlier
	 * versions.
	 */
	void stopFullscreenDetection() {
		if (fullscreenDetector != null) {
			ViewTreeObserver observer = fullscreenDetector.getViewTreeObserver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				observer.removeGlobalOnLayoutListener(layoutListener);
			else
				observer.removeOnGlobalLayoutListener(layoutListener);
			// The overlay is removed and its reference cleared, so a later startFullscreenDetection
			// creates and adds a new one.
			removeFullscreenDetector();
			fullscreenDetector = null;
		}
	}

	/**
	 * Index 25 builds the custom pattern; an invalid one shows a toast and stores the default
	 * pattern, and that commit calls onSharedPreferenceChanged, which runs this method again with
	 * the default. Korean, Japanese and Chinese use fixed locales so weekday and month names match
	 * the pattern text.
	 */
	public void loadDateText() {
		dateFormatIndex = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
		if(dateFormatIndex == 25) {
			loadDateFormatOption(this);
			try {
				dateFormat = new SimpleDateFormat(customDateFormat,Locale.getDefault());
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.str_date_format_not_valid), Toast.LENGTH_LONG).show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("key_date_format", getString(R.string.str_date_format_default));
				editor.commit();
			}
		} else {
			if(isKorean) {
				String dateFormatPatternKo[] = {"", "yyyy년M월d일(E)", "yyyy년M월d일 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M월d일(E)", "M월d일 E", "M월d일(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d E", "E", "yyyy년M월d일", "yyyy/M/d", "yyyy-M-d", "M월d일", "M/d", "M-d", "M", "d"};
				dateFormat = new SimpleDateFormat( dateFormatPatternKo[dateFormatIndex], Locale.KOREA );
			} else if(isJapanese) {
				String dateFormatPatternJa[] = {"", "yyyy年M月d日(E)", "yyyy年M月d日 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M月d日(E)", "M月d日 E", "M月d日(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d日 E", "E", "yyyy年M月d日", "yyyy/M/d", "yyyy-M-d", "M月d日", "M/d", "M-d", "M月", "d日"};
				dateFormat = new SimpleDateFormat(dateFormatPatternJa[dateFormatIndex], Locale.JAPAN);
			} else if(isChinese) {
				String dateFormatPatternZh[] = {"", "yyyy年M月d日(E)", "yyyy年M月d日 E", "yyyy/M/d(E)", "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M月d日(E)", "M月d日 E", "M月d日(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d日 E", "E", "yyyy年M月d日", "yyyy/M/d", "yyyy-M-d", "M月d日", "M/d", "M-d", "M月", "d日"};
				dateFormat = new SimpleDateFormat(dateFormatPatternZh[dateFormatIndex], Locale.CHINA);
					
			} else {
				// Outside Korean, Japanese and Chinese, indices 1 to 3 use the locale's built-in
				// FULL, MEDIUM and SHORT date styles. The first array entry only pads
				// index 0.
				if(dateFormatIndex <= 3) {
					int dateStyles[] = {DateFormat.FULL, DateFormat.FULL, DateFormat.MEDIUM, DateFormat.SHORT};
					localeDateFormat = DateFormat.getDateInstance(dateStyles[dateFormatIndex], Locale.getDefault());
				} else {
					String dateFormatPatternDefault[] = {"", "", "", "", "MMM d(E)", "MMM d E", "M.d(E)", "M/d(E)", "M-d(E)", "d.M(E)", "d/M(E)", "d-M(E)", "d(E)", "d E", "E", "E d/M", "E d MMM", "M.d", "M/d", "M-d", "d.M", "d/M", "d-M", "M", "d"};
					dateFormat = new SimpleDateFormat( dateFormatPatternDefault[dateFormatIndex], Locale.getDefault() );
				}		
			}
		}
		datePrefix = prefs.getString("key_pre_date", "");
		datePostfix = prefs.getString("key_post_date", "");
	}

	/**
	 * Clearing sensorManager lets registerSensor fetch it again when shaking is turned back on.
	 */
	void unregisterSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	/**
	 * Turning fullscreen mode off removes the detector entirely, and turning it on creates and
	 * attaches a new one.
	 */
	public void loadFullscreen() {
		fullscreenOn = prefs.getBoolean("key_showtime_fullscreen_on", false);
		if(fullscreenOn)
			startFullscreenDetection();
		else
			stopFullscreenDetection();
	}

	/**
	 * With the icon off, foreground and its notification are dropped first. The service then
	 * enters the foreground with id 10 when the icon and main switch are both on, or when the
	 * switch option is on, so the switch option keeps the notification even with the icon off.
	 */
	public void updateForeground() {
		if (!iconOn)
			stopForeground(true);
		if ((showTimeOn && iconOn) || switchOn)
			startForeground(10, buildNotification());
	}

}
