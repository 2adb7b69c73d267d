/*
 * Runs a floating clock as an Android service: an overlay text view placed through WindowManager
 * shows a line built from time, date, battery, temperature, power source, network, memo, countdown
 * timer, memory and volume items, in an order the user chooses. Settings live in the default
 * SharedPreferences. onCreate loads them all, and onSharedPreferenceChanged reloads only the
 * changed key, then rebuilds the layout and the text. refreshText builds the line and is driven by
 * a static PollingTimer, by receivers for time, screen, battery, Wi-Fi and location broadcasts, by
 * a content observer and by a layout listener that detects fullscreen. updateTimerState decides
 * whether the timer runs, and buildNotification with updateForeground manages the foreground
 * notification.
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
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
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

public class ShowTimeService2 extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener {
    /**
     * Static, so one timer and its handler are shared beyond a single instance.
     * updateTimerInterval creates them on first use, onCreate creates them if still absent, and
     * onDestroy stops the timer and clears both.
     */
    static PollingTimer pollingTimer;
    static ShowTimeService2Handler timerHandler;
    /**
     * Mirrors preference key_showtime_on2. It is reread by loadShowTimeOn and updateTimerState,
     * and a shake flips it by writing the preference.
     */
    static boolean showTimeOn;
    static String syncServer = "";
    static String customDateFormat = "";
    /**
     * Milliseconds added to the system clock while syncOn is set. syncTime's handler writes it,
     * and loadSyncSettings reads it from key_showtime_sync_sec2.
     */
    static long syncOffset;
    public static boolean isRunning;
    /**
     * A single Date reused by refreshText. The time item sets its value, and the date item reads
     * it.
     */
    static Date now = new Date();
    /**
     * Both system-service handles are fetched once, on first use, and kept in static fields.
     */
    static ConnectivityManager connectivityManager = null;
    static WifiManager wifiManager = null;
    /**
     * The last time received from the sync server, set only when a sync succeeds.
     */
    static Date networkTime = null;
    int textSize;
    int outlineSize;
    boolean syncOn;
    int adjustSecond;
    int adjustHour;
    int textColor;
    int backColor;
    int outlineColor;
    int shadowColor;
    /**
     * Position in nextRainbowColor's 28-colour table, kept within 0 to 27 by the modulo there.
     */
    int rainbowIndex;
    boolean rainbowOn;
    int fontIndex;
    /**
     * Alpha from 0 to 255, derived from the transparency percentage in loadTransparency.
     */
    int textAlpha;
    /**
     * Battery percentage from the last battery broadcast; it stays 0 until the first one is
     * handled.
     */
    int batteryLevel;
    /**
     * Battery temperature in degrees Celsius, after the receiver divides the broadcast's tenths of
     * a degree.
     */
    float temperature;
    SharedPreferences preferences;
    String memo;
    SimpleDateFormat timeFormat;
    WindowManager.LayoutParams layoutParams;
    String powerSource;
    WindowManager windowManager;
    String timeText;
    DateFormat localeDateFormat;
    ShowTimeTextView textView;
    String timerText;
    View fullscreenDetector;
    String temperatureText;
    int screenHeight;
    String batteryText;
    String notificationTitle;
    String notificationText;
    VolumeObserver volumeObserver;
    /**
     * Shake state: the time of the last accepted shake, the computed speed, and the previous and
     * current accelerometer readings per axis.
     */
    private long lastShakeTime;
    private float shakeSpeed;
    private float lastX;
    private float lastY;
    private float lastZ;
    private float currentX;
    private float currentY;
    private float currentZ;
    boolean isKorean = false;
    boolean isJapanese = false;
    boolean isChinese = false;
    boolean screenOn = true;
    boolean statusBarOn = false;
    boolean timeOn = true;
    boolean showSecond = true;
    int timePrecision = 0;
    boolean show24Hour = false;
    boolean showAmPm = true;
    boolean batteryOn = true;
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
     * Burn-in state: the last direction, the second at which the text last moved, the seconds
     * between moves, the pixel distance, and the offset currently added to the window position.
     */
    int burnDirX = 0;
    int burnDirY = 0;
    int lastBurnSecond = 0;
    int burnInterval = 6;
    int burnDistance = 2;
    int burnOffsetX = 0;
    int burnOffsetY = 0;
    boolean autoSyncOn = false;
    int autoSyncInterval = 6;
    /**
     * Starts at -1 so the first second that matches autoSyncInterval always triggers a sync.
     */
    int lastAutoSyncSecond = -1;
    boolean lineBreak1 = false;
    boolean lineBreak2 = false;
    boolean lineBreak3 = false;
    boolean lineBreak4 = false;
    boolean lineBreak5 = false;
    int theme = 0;
    boolean darkModeOn = false;
    boolean nightMode = false;
    /**
     * Reused across refreshes: cleared at the start of refreshText, filled item by item, then
     * measured by updateTextWidth and shown.
     */
    StringBuffer displayBuffer = new StringBuffer();
    String preDate = "";
    String postDate = "";
    String preTime = "";
    String postTime = "";
    /**
     * Prefix and suffix text placed around each item; each pair is reloaded from its pre and post
     * preference keys.
     */
    String preBattery = "(";
    String postBattery = ")";
    String preTemperature = "[";
    String postTemperature = "]";
    String prePlug = "[";
    String postPlug = "]";
    String preNetwork = "(";
    String postNetwork = ")";
    String preMemo = "";
    String postMemo = "";
    String preTimer = "[";
    String postTimer = "]";
    String preMemory = "(";
    String postMemory = ")";
    String preVolume = "(";
    String postVolume = ")";
    boolean isFullscreen = false;
    int dateOption = 0;
    int temperatureUnit = 0;
    int shakeLevel = 2;
    boolean textPosOn = false;
    int textPosX = 0;
    int textPosY = 0;
    int gravityIndex = 0;
    int rotation = 0;
    /**
     * The last level and temperature the battery receiver acted on; the start values differ from
     * real readings, so the first broadcast counts as a change.
     */
    int lastBatteryLevel = -1;
    float lastTemperature = -1.0F;
    /**
     * Counts refreshes from 0 to 24 while a sub-second precision is shown, so the rainbow colour
     * steps only when the count wraps back to 0.
     */
    int rainbowTick = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat();
    String timePattern = "";
    /**
     * Handles the clock and locale broadcasts that registerTimeReceiver subscribes to. Text
     * refreshes happen only while the screen is on.
     */
    BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShowTimeService2 service = ShowTimeService2.this;
            // A locale change can move the AM/PM marker and switch the date pattern table, so both
            // formatters are rebuilt before the text is redrawn.
            if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                service.updateTimeFormat();
                service.updateDateFormat();
                if (service.screenOn) {
                    service.refreshText();
                }
            }
            if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
                // TIME_TICK arrives once a minute. Redrawing here keeps the text current when
                // seconds are hidden, the case in which updateTimerState can pause the polling
                // timer, and also whenever the time item is off.
                if (service.screenOn && (!service.timeOn || !service.showSecond)) {
                    service.refreshText();
                }
            }
            if (intent.getAction().equals("android.intent.action.TIME_SET")) {
                if (service.screenOn) {
                    service.refreshText();
                }
            }
            // A time zone change restarts the whole service, so onDestroy and onCreate rebuild
            // every formatter. A SimpleDateFormat keeps the default time zone it was created with.
            if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                service.stopSelf();
                service.startService(new Intent(service, ShowTimeService2.class));
            }
        }
    };
    /**
     * Pauses the polling timer while the screen is off. When the screen comes back on,
     * updateTimerState decides whether to resume it.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                ShowTimeService2 service = ShowTimeService2.this;
                service.screenOn = true;
                service.updateTimerState();
                service.refreshText();
            }
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                ShowTimeService2.this.screenOn = false;
                PollingTimer timer = ShowTimeService2.pollingTimer;
                if (timer != null) {
                    timer.pauseTimer();
                }
                ShowTimeService2.this.refreshText();
            }
        }
    };
    // The detector view spans the full height; when it matches the screen height, an app is in fullscreen.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            ShowTimeService2 service = ShowTimeService2.this;
            if (service.windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics, available from API 17, reports the full display size including
                // system bars; older devices fall back to getMetrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    service.windowManager.getDefaultDisplay().getRealMetrics(metrics);
                } else {
                    service.windowManager.getDefaultDisplay().getMetrics(metrics);
                }
                service.screenHeight = metrics.heightPixels;
            }
            View detector = service.fullscreenDetector;
            if (detector != null) {
                // Equal heights mean fullscreen. If the clock is already on, the method returns
                // before any refresh. Otherwise it makes sure the text view exists, so the display
                // meant only for fullscreen can appear.
                if (service.screenHeight == detector.getHeight()) {
                    service.isFullscreen = true;
                    if (ShowTimeService2.showTimeOn) {
                        return;
                    }
                    service.createTextView();
                } else {
                    service.isFullscreen = false;
                }
                // Entering or leaving fullscreen can change whether the timer should run and
                // whether the text is visible.
                service.updateTimerState();
                service.refreshText();
            }
        }
    };
    /**
     * Any Wi-Fi state change opens ShowTimePopupActivity. FLAG_ACTIVITY_NEW_TASK is needed to
     * start an activity from a service context, and any exception is ignored.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                try {
                    Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
                    ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ShowTimeService2.this.refreshText();
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Same behaviour as the Wi-Fi receiver, triggered when location providers change.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                try {
                    Intent popupIntent = new Intent(context, ShowTimePopupActivity.class);
                    ShowTimeService2.this.startActivity(popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    ShowTimeService2.this.refreshText();
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Records the power source, battery level and temperature from BATTERY_CHANGED, the only
     * action it is registered for.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShowTimeService2 service = ShowTimeService2.this;
            // EXTRA_PLUGGED is 0 on battery power. That leaves powerSource empty, so refreshText
            // skips the plug item.
            int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (pluggedType == BatteryManager.BATTERY_PLUGGED_AC) {
                service.powerSource = "AC";
            } else if (pluggedType == BatteryManager.BATTERY_PLUGGED_USB) {
                service.powerSource = "USB";
            } else if (pluggedType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                service.powerSource = service.getString(R.string.str_showtime_wireless);
            } else {
                service.powerSource = "";
            }
            // This refresh still uses the old battery values. A second refresh below follows only
            // if the level or the temperature changed.
            service.refreshText();
            if (service.batteryLevel == 0 || intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                service.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                service.batteryText = service.preBattery + service.batteryLevel + "%" + service.postBattery;
                // The extra is in tenths of a degree Celsius: 315 becomes 31.5 °C, or 31.5 * 1.8 +
                // 32 = 88.7 °F for unit 2.
                service.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                float celsius = service.temperature / 10.0F;
                service.temperature = celsius;
                // Indexed by temperatureUnit: 0 gives text that refreshText never shows, 1 is
                // Celsius and 2 is Fahrenheit. A unit above 2 would throw here.
                float[] values = {0.0F, celsius, celsius * 1.8F + 32.0F};
                String[] units = {"", "\u00b0C", "\u00b0F"};
                service.temperatureText = String.format("%.1f", Float.valueOf(values[service.temperatureUnit]));
                service.temperatureText = service.preTemperature + service.temperatureText
                        + units[service.temperatureUnit] + service.postTemperature;
            }
            boolean changed = false;
            if (service.lastBatteryLevel != service.batteryLevel) {
                service.lastBatteryLevel = service.batteryLevel;
                changed = true;
            }
            if (service.lastTemperature != service.temperature) {
                service.lastTemperature = service.temperature;
                changed = true;
            }
            if (changed) {
                service.refreshText();
            }
        }
    };
    /**
     * Keeps nightMode in step with the system UI mode and recolours the text when the
     * configuration changes.
     */
    private ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            ShowTimeService2 service = ShowTimeService2.this;
            service.nightMode = service.isNightMode(configuration);
            service.updateTextColor();
        }

        @Override
        public void onLowMemory() {
        }
    };
    SensorManager sensorManager = null;
    /**
     * Shake speed thresholds indexed by shakeLevel, so the level must be 0 to 4; a higher level
     * needs a harder shake.
     */
    private final int[] shakeThresholds = {500, 700, 1000, 1500, 2500};

    // Adds a transparent, full-height, 1px-wide view used to detect fullscreen apps.
    private void addFullscreenDetector() {
        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows instead
            // of the older system overlay type.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            // On API 30 and later the window may also extend over the whole screen area, so its
            // height can reach the real display height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            params.width = 1;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSPARENT;
            // Any exception, such as a refused overlay window, is swallowed, and the detector
            // stays off screen.
            windowManager.addView(fullscreenDetector, params);
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the view that addFullscreenDetector attached; stopFullscreenDetection then drops
     * the reference.
     */
    private void removeFullscreenDetector() {
        windowManager.removeView(fullscreenDetector);
    }

    /**
     * Redraws every 1x12 widget. Tapping its icon broadcasts ACTION_CLICK2 to the widget class.
     * The icon shows the on image when key_showtime_on2 is set or forceOn is passed.
     */
    public static void updateWidget(Context context, boolean forceOn) {
        Intent intent = new Intent(context, ShowTimeWidget1x12.class);
        intent.setAction("wan.util.showtime.ACTION_CLICK2");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x12);
        views.setOnClickPendingIntent(R.id.icon, broadcast);
        views.setImageViewResource(R.id.icon,
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_showtime_on2", false) && !forceOn
                ? R.drawable.icon_off : R.drawable.icon_on2);
        widgetManager.updateAppWidget(new ComponentName(context, ShowTimeWidget1x12.class), views);
    }

    /**
     * Reads the custom pattern only when the last date option is selected; otherwise
     * customDateFormat keeps its previous value.
     */
    public static void loadCustomDateFormat(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] dateOptions = context.getResources().getStringArray(R.array.str_array_date_options);
        if (Integer.parseInt(prefs.getString("key_showtime_date_on2", "0")) == dateOptions.length - 1) {
            customDateFormat = prefs.getString("key_date_format2",
                    context.getString(R.string.str_date_format_default));
        }
    }

    /**
     * Starts a TimeSyncThread against the configured server and handles its result on a Handler
     * bound to the calling thread's Looper, so the caller must run on a thread that has one, such
     * as the main thread.
     */
    public static void syncTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Handler syncHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Calendar calendar = Calendar.getInstance();
                Date time = calendar.getTime();
                String serverLabel = context.getResources().getString(R.string.str_sync_server);
                String networkLabel = context.getResources().getString(R.string.str_showtime_network);
                String systemLabel = context.getResources().getString(R.string.str_showtime_system);
                String syncLabel = context.getResources().getString(R.string.str_showtime_synchronization);
                String failLabel = context.getResources().getString(R.string.str_showtime_connction_fail);
                // what 0 means success, with the network Date in obj. Any other value appears only
                // as a connection failure in the preference summary.
                if (message.what == 0) {
                    ShowTimeService2.networkTime = (Date) message.obj;
                    long localMillis = calendar.getTimeInMillis();
                    long difference = ShowTimeService2.networkTime.getTime() - localMillis;
                    long remainderMillis = difference % 1000L;
                    // Rounds the difference toward zero to a multiple of 500 ms, then adds 500.
                    // For 3742: remainder 742, 742 - 500 = 242, offset 3742 - 242 + 500 = 4000.
                    // For 3200: 3200 - 200 + 500 = 3500. For -1200 the remainder is -200, giving
                    // -1000 + 500 = -500.
                    long offset = difference - (remainderMillis - remainderMillis / 500L * 500L) + 500L;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("key_showtime_sync_sec2", offset);
                    ShowTimeService2.syncOffset = offset;
                    // The manual half-second adjustment is reset because the new offset replaces
                    // it. After the commit, the preference listener reloads adjustSecond from this
                    // key.
                    editor.putInt("key_showtime_adjust_second2", 0);
                    editor.commit();
                    // Static preference handles owned by the config activity; each is updated only
                    // if it is set.
                    ShowTimeProgressFloat adjustSecondPref = ShowTimeConfigActivity2.adjustSecondPref;
                    if (adjustSecondPref != null) {
                        adjustSecondPref.setValue(0);
                    }
                    CheckBoxPreference syncOnPref = ShowTimeConfigActivity2.syncOnPref;
                    if (syncOnPref != null) {
                        syncOnPref.setSummary(serverLabel + " : " + ShowTimeService2.syncServer + "\n" + networkLabel
                                + " : " + ShowTimeService2.networkTime.toLocaleString() + "\n" + systemLabel + " : "
                                + time.toLocaleString() + "\n" + syncLabel + " : "
                                + ShowTimeService2.networkTime.toLocaleString());
                    }
                    // The toast is on by default when the preference has never been written.
                    if (preferences.getBoolean("key_showtime_sync_toast2", true)) {
                        Toast.makeText(context, syncLabel + ":" + ShowTimeService2.networkTime.toLocaleString(),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    CheckBoxPreference syncOnPref = ShowTimeConfigActivity2.syncOnPref;
                    if (syncOnPref != null) {
                        syncOnPref.setSummary(serverLabel + " : " + ShowTimeService2.syncServer + "\n" + networkLabel
                                + ":" + failLabel + "\n" + systemLabel + ":" + time.toLocaleString());
                    }
                }
            }
        };
        loadSyncServer(context);
        // loadSyncServer runs first, so the thread gets the current server string.
        new TimeSyncThread(syncHandler, 5000, syncServer).start();
    }

    /**
     * The last server option means a custom URL stored in key_sync_server_url2, falling back to
     * the first listed server. Any other index selects that option directly.
     */
    public static void loadSyncServer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String[] serverOptions = context.getResources().getStringArray(R.array.str_array_sync_server_options);
        int serverIndex = Integer.parseInt(prefs.getString("key_sync_server2", "0"));
        syncServer = serverIndex == serverOptions.length - 1
                ? prefs.getString("key_sync_server_url2", serverOptions[0]) : serverOptions[serverIndex];
    }

    /**
     * Builds new overlay LayoutParams and stores them in layoutParams. The window never takes
     * focus or touches, so input goes to the apps underneath.
     */
    WindowManager.LayoutParams createLayoutParams() {
        // With the status bar option, FLAG_LAYOUT_IN_SCREEN, plus FLAG_LAYOUT_NO_LIMITS from API
        // 30, lets the window be placed over the status bar area.
        if (statusBarOn) {
            int layoutFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    layoutFlags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        layoutParams.horizontalMargin = 0.0F;
        boolean positionOn = textPosOn;
        // Rereads the gravity index from preferences, so callers need not load it first.
        loadGravityIndex();
        if (positionOn) {
            layoutParams.gravity = gravityForIndex(gravityIndex);
            // x is negated for gravity indexes 2, 5 and 8, and y for 6, 7 and 8. For example,
            // textPosX 30 at index 2 gives x = -30; other indexes use the stored offsets as they
            // are.
            layoutParams.x = gravityIndex != 2 && gravityIndex != 5 && gravityIndex != 8 ? textPosX : -textPosX;
            layoutParams.y = gravityIndex >= 6 && gravityIndex <= 8 ? -textPosY : textPosY;
        } else {
            layoutParams.gravity = gravityForIndex(gravityIndex);
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
        return layoutParams;
    }

    public void loadLineBreak1() {
        lineBreak1 = preferences.getBoolean("key_showtime_line_break1_on2", false);
    }

    public void loadLineBreak2() {
        lineBreak2 = preferences.getBoolean("key_showtime_line_break2_on2", false);
    }

    public void loadLineBreak3() {
        lineBreak3 = preferences.getBoolean("key_showtime_line_break3_on2", false);
    }

    public void loadLineBreak4() {
        lineBreak4 = preferences.getBoolean("key_showtime_line_break4_on2", false);
    }

    public void loadLineBreak5() {
        lineBreak5 = preferences.getBoolean("key_showtime_line_break5_on2", false);
    }

    public void loadMemo() {
        memo = preferences.getString("key_showtime_memo2", getResources().getString(R.string.str_memo));
    }

    public void loadMemoSettings() {
        memoOn = preferences.getBoolean("key_showtime_memo_on2", false);
        preMemo = preferences.getString("key_pre_memo2", "");
        postMemo = preferences.getString("key_post_memo2", "");
    }

    public void loadMemorySettings() {
        memoryOn = preferences.getBoolean("key_showtime_memory_on2", false);
        preMemory = preferences.getString("key_pre_memory2", "(RAM:");
        postMemory = preferences.getString("key_post_memory2", "MB)");
    }

    /**
     * Rebuilds timePattern and timeFormat from show24Hour, showSecond, timePrecision, showAmPm,
     * timeOn and the system language. The number of S letters equals timePrecision, and Korean,
     * Japanese and Chinese place the AM/PM marker before the hour.
     */
    public void updateTimeFormat() {
        isKorean = Locale.getDefault().getLanguage().equals("ko");
        isJapanese = Locale.getDefault().getLanguage().equals("ja");
        isChinese = Locale.getDefault().getLanguage().equals("zh");
        if (show24Hour) {
            if (showSecond) {
                // In 24-hour mode a precision outside 0 to 3 leaves timePattern unchanged.
                if (timePrecision == 0) {
                    timePattern = "HH:mm:ss";
                } else if (timePrecision == 1) {
                    timePattern = "HH:mm:ss.S";
                } else if (timePrecision == 2) {
                    timePattern = "HH:mm:ss.SS";
                } else if (timePrecision == 3) {
                    timePattern = "HH:mm:ss.SSS";
                }
            } else {
                timePattern = "HH:mm";
            }
        } else if (showSecond) {
            // timePrecision is expected to be 0 to 3. Negative values get the precision-0 pattern, and
            // values above 3 leave timePattern as it was before.
            if (timePrecision <= 0) {
                if (showAmPm) {
                    if (!isKorean && !isChinese && !isJapanese) {
                        timePattern = "h:mm:ss aa";
                    } else {
                        timePattern = "aa h:mm:ss";
                    }
                } else {
                    timePattern = "h:mm:ss";
                }
            } else if (!showAmPm) {
                if (timePrecision == 0) {
                    timePattern = "h:mm:ss";
                } else if (timePrecision == 1) {
                    timePattern = "h:mm:ss.S";
                } else if (timePrecision == 2) {
                    timePattern = "h:mm:ss.SS";
                } else if (timePrecision == 3) {
                    timePattern = "h:mm:ss.SSS";
                }
            } else if (isKorean || isChinese || isJapanese) {
                if (timePrecision == 0) {
                    timePattern = "aa h:mm:ss";
                } else if (timePrecision == 1) {
                    timePattern = "aa h:mm:ss.S";
                } else if (timePrecision == 2) {
                    timePattern = "aa h:mm:ss.SS";
                } else if (timePrecision == 3) {
                    timePattern = "aa h:mm:ss.SSS";
                }
            } else if (timePrecision == 0) {
                timePattern = "h:mm:ss aa";
            } else if (timePrecision == 1) {
                timePattern = "h:mm:ss.S aa";
            } else if (timePrecision == 2) {
                timePattern = "h:mm:ss.SS aa";
            } else if (timePrecision == 3) {
                timePattern = "h:mm:ss.SSS aa";
            }
        } else {
            // Without seconds, the precision setting has no effect on the pattern.
            timePattern = showAmPm ? !isKorean && !isChinese && !isJapanese ? "h:mm aa" : "aa h:mm" : "h:mm";
        }
        // With the time hidden but seconds shown, only the seconds are displayed.
        if (!timeOn && showSecond) {
            if (timePrecision > 0) {
                if (timePrecision == 1) {
                    timePattern = "ss.S";
                } else if (timePrecision == 2) {
                    timePattern = "ss.SS";
                } else if (timePrecision == 3) {
                    timePattern = "ss.SSS";
                }
            } else {
                timePattern = "ss";
            }
        }
        // Uses the default locale, so the AM/PM text follows the system language.
        timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
    }

    /**
     * Returns WiFi, a mobile label (2G, 3G, LTE, 5G or MOBILE), or an empty string when no network
     * is connected, when the network is of another type, or on any exception.
     */
    public String getNetworkType() {
        String type = "";
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return "WiFi";
                    }
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Mobile subtypes map to labels in groups. IWLAN counts as LTE, and any
                        // subtype not listed becomes MOBILE.
                        switch (activeNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                type = "2G";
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
                                return "3G";
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                                return "LTE";
                            case TelephonyManager.NETWORK_TYPE_NR:
                                return "5G";
                            default:
                                type = "MOBILE";
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return type;
    }

    public void loadNetworkSettings() {
        networkOn = preferences.getBoolean("key_showtime_network_on2", false);
        preNetwork = preferences.getString("key_pre_network2", "(");
        postNetwork = preferences.getString("key_post_network2", ")");
    }

    public void loadOutlineOn() {
        outlineOn = preferences.getBoolean("key_showtime_outline_on2", true);
        applyOutline();
    }

    public void loadOutlineSize() {
        outlineSize = preferences.getInt("key_showtime_outline_size2", 5);
        applyOutline();
    }

    public void loadPlugSettings() {
        plugOn = preferences.getBoolean("key_showtime_plug_on2", false);
        prePlug = preferences.getString("key_pre_plug2", "[");
        postPlug = preferences.getString("key_post_plug2", "]");
    }

    /**
     * availMem is in bytes and is divided by 2^20, so 3,221,225,472 bytes shows as 3072. Any
     * failure gives ?.
     */
    String getAvailableMemoryMb() {
        String available = "?";
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            available = "" + (int) (info.availMem / 1048576L);
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * Creates the shared timer on first use, then sets its interval: 10 while a sub-second
     * precision is shown, 250 for the rainbow effect, and 1000 otherwise. Precision wins over
     * rainbow.
     */
    public void updateTimerInterval() {
        if (pollingTimer == null) {
            timerHandler = new ShowTimeService2Handler(this);
            pollingTimer = new PollingTimer(timerHandler, 1000);
            pollingTimer.start();
        }
        int interval = 1000;
        if (timePrecision > 0) {
            interval = 10;
        } else if (rainbowOn) {
            interval = 250;
        }
        pollingTimer.interval = interval;
    }

    public void loadRestartOn() {
        preferences.getBoolean("key_showtime_restart_on2", true);
    }

    public void loadSsidOn() {
        ssidOn = preferences.getBoolean("key_showtime_ssid_on2", false);
    }

    public void loadShowSecond() {
        showSecond = preferences.getBoolean("key_showtime_show_second2", true);
        updateTimeFormat();
    }

    public void loadShadowOn() {
        shadowOn = preferences.getBoolean("key_showtime_shadow_on2", true);
        applyShadow();
    }

    /**
     * The level is stored as a string; onSensorChanged uses its parsed value as an index into
     * shakeThresholds.
     */
    public void loadShakeLevel() {
        String defaultLevel = getResources().getString(R.string.str_showtime_shake_level_default_value);
        shakeLevel = Integer.parseInt(preferences.getString("key_showtime_shake_level2", defaultLevel));
    }

    /**
     * Registers or unregisters the accelerometer listener to match the preference.
     */
    public void loadShakeOn() {
        shakeOn = preferences.getBoolean("key_showtime_shake_on2", false);
        if (shakeOn) {
            registerShakeSensor();
        } else {
            unregisterShakeSensor();
        }
    }

    public void loadStatusBarOn() {
        statusBarOn = preferences.getBoolean("key_showtime_status_on2", false);
    }

    public void loadStrengthOn() {
        strengthOn = preferences.getBoolean("key_showtime_strength_on2", false);
    }

    public void loadSyncSettings() {
        syncOn = preferences.getBoolean("key_showtime_sync_on2", false);
        syncOffset = preferences.getLong("key_showtime_sync_sec2", 0L);
    }

    public int gravityForIndex(int index) {
        return ShowTimeService.gravityFlags[gravityIndex];
    }

    // Maps an RSSI value linearly onto numLevels levels.
    public int calculateSignalLevel(int rssi, int numLevels) {
        // For rssi -70 and 101 levels: (-70 + 100) * 100 / 45 = 66.7, truncated to 66. An rssi of
        // -55 or stronger gives the top level; 0, or -100 and weaker, gives 0.
        if (rssi != 0 && rssi > -100) {
            if (rssi >= -55) {
                return numLevels - 1;
            }
            float inputRange = 45;
            float outputRange = numLevels - 1;
            return (int) ((rssi + 100) * outputRange / inputRange);
        }
        return 0;
    }

    /**
     * Builds the Wi-Fi part of the network item from the SSID, its signal percentage, or both. It
     * returns an empty string if WifiManager is unavailable or the SSID lookup throws.
     */
    public String getWifiInfoText(boolean showSsid, boolean showStrength) {
        WifiInfo connectionInfo;
        String ssid;
        int signalPercent;
        try {
            if (wifiManager == null) {
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager == null) {
                return "";
            }
            connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID();
            } else {
                ssid = null;
            }
            // getSSID can return <unknown ssid>. The active network's extra info is tried next. If
            // that also fails and the fine location permission is granted, a fresh connection info
            // is read once the supplicant state is COMPLETED.
            if (ssid == null || ssid.equals("<unknown ssid>")) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    ssid = activeNetworkInfo.getExtraInfo();
                }
            }
            if ((ssid == null || ssid.equals("<unknown ssid>") || ssid.equals(""))
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                connectionInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .getConnectionInfo();
                if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    ssid = connectionInfo.getSSID();
                }
            }
            if (ssid == null || ssid.equals("<unknown ssid>")) {
                ssid = "<unknown>";
            }
            signalPercent = 0;
            if (ssid != null) {
                // Quotes around the SSID are stripped. Names longer than 14 characters are cut to
                // 14 and followed by a two-dot leader.
                ssid = ssid.replace("\"", "");
                if (ssid.length() > 14) {
                    ssid = ssid.substring(0, 14) + "\u2025";
                }
            }
        } catch (Exception e) {
            return "";
        }
        try {
            // If connectionInfo is null or getRssi fails, signalPercent stays 0 and is still shown.
            int rssi = connectionInfo.getRssi();
            // Both paths map the RSSI onto 101 levels, which gives a percentage from 0 to 100.
            signalPercent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? WifiManager.calculateSignalLevel(rssi, 101)
                    : calculateSignalLevel(rssi, 101);
        } catch (Exception e) {
        }
        try {
            // With both flags the result is like SSID:72%. With SSID only, it is the name, or WiFi
            // when the name is empty. With strength only, it is :72%, which follows the WiFi label
            // the network item has already written.
            if (showSsid && showStrength) {
                return (ssid == null || ssid.equals("") ? "WiFi" : ssid) + ":" + signalPercent + "%";
            }
            if (showSsid) {
                return ssid == null || ssid.equals("") ? "WiFi" : ssid;
            }
            if (showStrength) {
                return ":" + signalPercent + "%";
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Reloads the master switch, then pauses or resumes the shared timer. It pauses when nothing
     * can show the text (clock off, no detected fullscreen with that option on, app list off). It
     * also pauses when no item needs more than the per-minute TIME_TICK: no app list, rainbow,
     * seconds, timer, burn-in or memory.
     */
    public void updateTimerState() {
        updateTimerInterval();
        showTimeOn = preferences.getBoolean("key_showtime_on2", false);
        if (!showTimeOn && (!fullscreenOn || !isFullscreen) && !appListOn
                || !appListOn && !rainbowOn && !showSecond && !timerOn && !burnOn && !memoryOn) {
            PollingTimer timer = pollingTimer;
            if (timer != null) {
                timer.pauseTimer();
            }
            return;
        }
        PollingTimer timer = pollingTimer;
        if (timer != null) {
            timer.resumeTimer();
        }
    }

    /**
     * Recomputes the window offsets the same way createLayoutParams does, adds the burn-in shift
     * and pushes the result to the window. layoutParams must already exist; addTextView makes sure
     * of that.
     */
    public void updatePosition(int index, boolean force) {
        if (textPosOn) {
            layoutParams.gravity = ShowTimeService.gravityFlags[gravityIndex];
            layoutParams.x = gravityIndex != 2 && gravityIndex != 5 && gravityIndex != 8 ? textPosX : -textPosX;
            layoutParams.y = gravityIndex >= 6 && gravityIndex <= 8 ? -textPosY : textPosY;
        } else {
            layoutParams.gravity = ShowTimeService.gravityFlags[gravityIndex];
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
        // Burn-in protection: periodically shift the text in a new random direction.
        if (burnOn) {
            Calendar calendar = Calendar.getInstance();
            // Seconds since the last 12-hour boundary; for example 3:02:09 gives 3 * 3600 + 2 * 60
            // + 9 = 10929.
            int seconds = calendar.get(Calendar.HOUR) * 3600 + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);
            // With burnInterval 6, the text moves at counts divisible by 6. lastBurnSecond stops a
            // second move when the timer fires several times within that second, and force moves
            // it at once.
            if (force || seconds % burnInterval == 0 && lastBurnSecond != seconds) {
                int dirX;
                int dirY;
                // Picks one of the 8 neighbouring directions other than the previous one, so every
                // move changes direction. With burnDistance 2, direction (1, -1) gives offsets +2
                // and -2.
                do {
                    dirX = (int) (Math.random() * 3.0) - 1;
                    dirY = (int) (Math.random() * 3.0) - 1;
                } while (dirX == 0 && dirY == 0 || dirX == burnDirX && dirY == burnDirY);
                burnOffsetX = dirX * burnDistance;
                burnOffsetY = burnDistance * dirY;
                burnDirX = dirX;
                burnDirY = dirY;
                lastBurnSecond = seconds;
            }
            // The offset is added to the base position computed above, so the text moves around
            // its anchor and does not drift away.
            layoutParams.x += burnOffsetX;
            layoutParams.y += burnOffsetY;
        }
        windowManager.updateViewLayout(textView, layoutParams);
    }

    /**
     * Uses reflection to create an android.app.MiuiNotification with customizedIcon set and store
     * it in the notification's extraNotification field. Where the class or a field is missing, the
     * exception is swallowed and the notification is unchanged.
     */
    void applyMiuiIcon(Notification notification) {
        try {
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field customizedIconField = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIconField.setAccessible(true);
            customizedIconField.set(miuiNotification, true);
            Field extraNotificationField = notification.getClass().getField("extraNotification");
            extraNotificationField.setAccessible(true);
            extraNotificationField.set(notification, miuiNotification);
        } catch (Exception e) {
        }
    }

    /**
     * BATTERY_CHANGED is a sticky broadcast, so its current value reaches the receiver soon after
     * registration.
     */
    void registerBatteryReceiver(Context context) {
        context.getApplicationContext().registerReceiver(batteryReceiver,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    /**
     * Reads the icon option and reapplies the foreground notification right away through
     * updateForeground.
     */
    public void loadIconOn(boolean update) {
        iconOn = preferences.getBoolean("key_showtime_icon_on", false);
        updateForeground();
    }

    public boolean isNightMode(Configuration configuration) {
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Rebuilds the temperature text from the stored Celsius value without waiting for a battery
     * broadcast. Unit 0 gives text that refreshText never shows.
     */
    public void loadTemperatureSettings() {
        temperatureUnit = Integer.parseInt(preferences.getString("key_showtime_temperature_on2", "0"));
        float[] values = {0.0F, temperature, temperature * 1.8F + 32.0F};
        String[] units = {"", "\u00b0C", "\u00b0F"};
        String value = String.format("%.1f", Float.valueOf(values[temperatureUnit]));
        preTemperature = preferences.getString("key_pre_temperature2", "[");
        postTemperature = preferences.getString("key_post_temperature2", "]");
        temperatureText = preTemperature + value + units[temperatureUnit] + postTemperature;
    }

    /**
     * Only creates the view; addTextView attaches it to the window.
     */
    public void createTextView() {
        if (textView == null) {
            textView = new ShowTimeTextView(this);
        }
    }

    /**
     * Index 0 to 3 selects default, bold, serif or monospace. An out-of-range index throws inside
     * the try, and the current typeface stays.
     */
    public void setFont(int index) {
        Typeface[] typefaces = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE};
        fontIndex = index;
        try {
            textView.setTypeface(typefaces[index]);
        } catch (Exception e) {
        }
    }

    void registerLocationReceiver(Context context) {
        context.getApplicationContext().registerReceiver(locationReceiver,
                new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * update decides whether the foreground notification is rebuilt; the timer state is checked
     * again either way.
     */
    public void loadShowTimeOn(boolean update) {
        showTimeOn = preferences.getBoolean("key_showtime_on2", false);
        if (update) {
            updateForeground();
        }
        updateTimerState();
    }

    /**
     * Picks the plain text colour or, with dark mode on, the dark or light colour according to
     * nightMode. The view then gets that colour with the current textAlpha in place of its stored
     * alpha.
     */
    public void updateTextColor() {
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            try {
                textColor = darkModeOn ? nightMode ? prefs.getInt("key_darkmode_text_color2", -17664)
                        : prefs.getInt("key_lightmode_text_color2", -17664)
                        : prefs.getInt("key_showtime_text_color2", -17664);
            } catch (Exception e) {
            }
        }
        TextView view = textView;
        if (view != null) {
            view.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }
    }

    /**
     * Creates the layout parameters on first use, then attaches the view. If addView throws, the
     * view stays unattached.
     */
    public void addTextView() {
        if (layoutParams == null) {
            layoutParams = createLayoutParams();
        }
        ShowTimeTextView view = textView;
        if (view != null) {
            try {
                windowManager.addView(view, layoutParams);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Aligns the text inside the view with the same gravity table entry that places the window.
     */
    public void updateTextGravity(int index) {
        textView.setGravity(ShowTimeService.gravityFlags[gravityIndex]);
    }

    void registerWifiReceiver(Context context) {
        context.getApplicationContext().registerReceiver(wifiReceiver,
                new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
    }

    /**
     * The notification switch affects foreground status, so the master switch path runs again.
     */
    public void loadSwitchOn(boolean update) {
        switchOn = preferences.getBoolean("key_showtime_switch_on", false);
        loadShowTimeOn(update);
    }

    public void loadOutlineColor() {
        outlineColor = preferences.getInt("key_showtime_text_color_outline2", Color.BLACK);
        applyOutline();
    }

    /**
     * textView is cleared only when removal succeeds.
     */
    public void removeTextView() {
        ShowTimeTextView view = textView;
        if (view != null) {
            try {
                windowManager.removeView(view);
                textView = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * One receiver handles both screen actions, registered with a separate filter for each.
     */
    void registerScreenReceiver(Context context) {
        context.getApplicationContext().registerReceiver(screenReceiver,
                new IntentFilter("android.intent.action.SCREEN_ON"));
        context.getApplicationContext().registerReceiver(screenReceiver,
                new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    /**
     * Restores the plain colour; while rainbowOn is set, refreshText replaces it on later
     * refreshes.
     */
    public void loadRainbowOn() {
        rainbowOn = preferences.getBoolean("key_showtime_text_color_rainbow2", false);
        textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
    }

    /**
     * rainbowIndex is advanced before the table is read, so starting from 0 the first call returns
     * entry 1 (254, 32, 0), and after entry 27 it wraps to 0. Every colour carries the current
     * textAlpha.
     */
    public int nextRainbowColor() {
        return (new int[]{Color.argb(textAlpha, 255, 0, 0), Color.argb(textAlpha, 254, 32, 0),
                Color.argb(textAlpha, 253, 64, 0), Color.argb(textAlpha, 252, 96, 0),
                Color.argb(textAlpha, 250, 128, 0), Color.argb(textAlpha, 250, 160, 0),
                Color.argb(textAlpha, 250, 192, 0), Color.argb(textAlpha, 253, 224, 0),
                Color.argb(textAlpha, 255, 255, 0), Color.argb(textAlpha, 192, 255, 0),
                Color.argb(textAlpha, 128, 255, 0), Color.argb(textAlpha, 64, 255, 0),
                Color.argb(textAlpha, 0, 255, 0), Color.argb(textAlpha, 0, 192, 64),
                Color.argb(textAlpha, 0, 128, 128), Color.argb(textAlpha, 0, 64, 192),
                Color.argb(textAlpha, 0, 0, 255), Color.argb(textAlpha, 19, 0, 224),
                Color.argb(textAlpha, 38, 0, 193), Color.argb(textAlpha, 57, 0, 162),
                Color.argb(textAlpha, 75, 0, 130), Color.argb(textAlpha, 120, 0, 162),
                Color.argb(textAlpha, 165, 0, 193), Color.argb(textAlpha, 210, 0, 224),
                Color.argb(textAlpha, 255, 0, 255), Color.argb(textAlpha, 255, 0, 192),
                Color.argb(textAlpha, 255, 0, 128), Color.argb(textAlpha, 255, 0, 64)})[rainbowIndex = (rainbowIndex + 1)
                % 28];
    }

    /**
     * All five actions go to the same receiver, which tests the action in each branch.
     */
    void registerTimeReceiver(Context context) {
        context.getApplicationContext().registerReceiver(timeReceiver,
                new IntentFilter("android.intent.action.TIME_TICK"));
        context.getApplicationContext().registerReceiver(timeReceiver,
                new IntentFilter("android.intent.action.TIME_SET"));
        context.getApplicationContext().registerReceiver(timeReceiver,
                new IntentFilter("android.intent.action.TIMEZONE_CHANGED"));
        context.getApplicationContext().registerReceiver(timeReceiver,
                new IntentFilter("android.intent.action.USER_PRESENT"));
        context.getApplicationContext().registerReceiver(timeReceiver,
                new IntentFilter("android.intent.action.LOCALE_CHANGED"));
    }

    public void loadShadowColor() {
        shadowColor = preferences.getInt("key_showtime_text_color_shadow2", Color.BLACK);
        applyShadow();
    }

    /**
     * Loads every setting at start-up. Several loaders call the text view and updatePosition, so
     * textView and layoutParams must exist first. Order matters: dark mode is read before
     * updateTextColor, and loadTransparency runs after it so the text, outline and shadow get the
     * final alpha.
     */
    public void loadAllSettings() {
        updateTimeFormat();
        updateDateFormat();
        loadSwitchOn(false);
        loadIconOn(false);
        loadShowTimeOn(false);
        loadAppListOn();
        loadStatusBarOn();
        loadTextSize();
        loadSyncSettings();
        loadAdjustSecond();
        loadAdjustHour();
        loadOutlineSize();
        loadFont();
        loadRainbowOn();
        loadDarkModeOn();
        updateTextColor();
        loadBackColor();
        loadTextPosOn();
        loadTextPosX();
        loadTextPosY();
        loadShadowOn();
        loadShadowColor();
        loadTransparency();
        loadOutlineOn();
        loadOutlineColor();
        loadGravityIndex();
        loadRotation();
        loadShowSecond();
        loadTimePrecision();
        load24Hour();
        loadAmPm();
        loadBatterySettings();
        loadTemperatureSettings();
        loadFullscreenOn();
        loadRestartOn();
        loadShakeOn();
        loadShakeLevel();
        loadMemoSettings();
        loadMemo();
        loadTimer();
        loadPlugSettings();
        loadNetworkSettings();
        loadStrengthOn();
        loadSsidOn();
        loadTimeSettings();
        loadMemorySettings();
        loadVolumeSettings();
        loadBurnOn();
        loadBurnInterval();
        loadBurnDistance();
        loadLineBreak1();
        loadLineBreak2();
        loadLineBreak3();
        loadLineBreak4();
        loadLineBreak5();
        loadAutoSyncOn();
        loadAutoSyncInterval();
        loadSyncServer(this);
        loadCustomDateFormat(this);
    }

    /**
     * The stored value is a transparency percentage: 10 gives 100 - 10 = 90, then 90 * 255 / 100 =
     * 229 in integer math. Text, outline and shadow colours are reapplied with the new alpha.
     */
    public void loadTransparency() {
        textAlpha = 100 - preferences.getInt("key_showtime_text_color_trans2", 10);
        textAlpha = textAlpha * 255 / 100;
        textView.setTextColor(Color.argb(textAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        applyOutline();
        applyShadow();
    }

    /**
     * Builds the display from 15 ordered slots and applies the per-refresh effects. The timer
     * handler, the receivers, the volume observer and the preference listener all call it; without
     * a text view it does nothing.
     */
    public void refreshText() {
        if (textView == null) {
            return;
        }
        // The text shows when the clock is on, when fullscreen is detected with the fullscreen
        // option on, or when the app list option is on and the foreground app is selected.
        if (!showTimeOn && (!fullscreenOn || !isFullscreen) && (!appListOn || !isForegroundAppSelected())) {
            textView.setVisibility(View.INVISIBLE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        displayBuffer.setLength(0);
        for (int index = 0; index <= 14; index++) {
            // key_order_item2 followed by the slot number holds the item id shown in that slot; by
            // default each slot shows its own id. Ids outside 0 to 14 are skipped, and a repeated
            // id appears twice.
            switch (preferences.getInt("key_order_item2" + index, index)) {
                case 0:
                    // dateOption 0 hides the date. Outside Korean, Japanese and Chinese, options 1
                    // to 3 use the locale's full, medium or short style; every other case uses
                    // dateFormat.
                    if (dateOption > 0) {
                        String dateText;
                        if (!isKorean && !isJapanese && !isChinese && dateOption <= 3) {
                            // Only the time item advances now, so a date slot placed before it
                            // shows the time from the previous refresh.
                            dateText = localeDateFormat.format(now);
                        } else {
                            dateText = dateFormat.format(now).toString();
                        }
                        displayBuffer.append(preDate + dateText + postDate);
                        displayBuffer.append(' ');
                    }
                    break;
                case 1:
                    if (lineBreak1) {
                        displayBuffer.append('\n');
                    }
                    break;
                case 2: {
                    // rainbowTick advances only when the time item is present and the precision is
                    // above 0.
                    if (timePrecision > 0) {
                        rainbowTick = (rainbowTick + 1) % 25;
                    }
                    long time;
                    if (syncOn) {
                        // Each adjustSecond step is 500 ms and each adjustHour step is 1,800,000
                        // ms (half an hour). For example, adjustHour 2 and adjustSecond -3 shift
                        // the clock by +3,600,000 - 1,500 ms. Both products are int, so adjustHour
                        // stays within int only up to a magnitude of 1193; 1194 overflows.
                        time = System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 1800000 + syncOffset;
                    } else {
                        time = System.currentTimeMillis() + adjustSecond * 500 + adjustHour * 1800000;
                    }
                    // The adjusted time is stored even when the time text is hidden, so later
                    // items read the same value.
                    now.setTime(time);
                    if (!timeOn && !showSecond) {
                        break;
                    }
                    // S and SS print the whole millisecond count, so the milliseconds are cut to
                    // tenths (precision 1) or hundredths (precision 2) before formatting.
                    timeText = timeFormat.format(new Date(time - time % 1000 + time % 1000 / (timePrecision == 1 ? 100 : timePrecision == 2 ? 10 : 1)));
                    try {
                        // Replaces a Latin AM or PM in the formatted text with the Japanese
                        // strings given.
                        if (isJapanese && timeText.contains("AM")) {
                            timeText = timeText.replace("AM", "\u5348\u524d");
                        }
                        if (isJapanese && timeText.contains("PM")) {
                            timeText = timeText.replace("PM", "\u5348\u5f8c");
                        }
                    } catch (Exception e) {
                    }
                    // Every item that is shown ends with one space, so the line ends with a
                    // trailing space.
                    displayBuffer.append(preTime + timeText + postTime + ' ');
                    break;
                }
                case 3:
                    if (lineBreak2) {
                        displayBuffer.append('\n');
                    }
                    break;
                case 4:
                    if (batteryOn) {
                        displayBuffer.append(batteryText + ' ');
                    }
                    break;
                case 5:
                    if (temperatureUnit > 0) {
                        displayBuffer.append(temperatureText + ' ');
                    }
                    break;
                case 6:
                    // powerSource is empty on battery power, so the plug item appears only while
                    // the device is charging.
                    if (plugOn && powerSource != null && !powerSource.equals("")) {
                        displayBuffer.append(prePlug + powerSource + postPlug + ' ');
                    }
                    break;
                case 7:
                    if (lineBreak3) {
                        displayBuffer.append('\n');
                    }
                    break;
                case 8:
                    if (networkOn) {
                        try {
                            String networkType = getNetworkType();
                            if (networkType != null && networkType.length() > 0) {
                                // With the SSID shown, the WiFi label is left out and the SSID
                                // text follows the prefix, as in (Home:72%). Without it, the label
                                // stays and only :72% may follow, as in (WiFi:72%). Mobile types
                                // give, for example, (LTE).
                                if (networkType.equals("WiFi") && ssidOn) {
                                    displayBuffer.append(preNetwork);
                                } else {
                                    displayBuffer.append(preNetwork + networkType);
                                }
                            }
                            if (networkType != null && networkType.equals("WiFi")) {
                                displayBuffer.append(getWifiInfoText(ssidOn, strengthOn));
                            }
                            if (networkType != null && !networkType.isEmpty()) {
                                displayBuffer.append(postNetwork + " ");
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 9:
                    if (lineBreak4) {
                        displayBuffer.append('\n');
                    }
                    break;
                case 10:
                    if (memoOn) {
                        displayBuffer.append(preMemo + memo + postMemo + ' ');
                    }
                    break;
                case 11:
                    if (lineBreak5) {
                        displayBuffer.append('\n');
                    }
                    break;
                case 12:
                    if (timerOn) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Whole seconds left until timerEndMillis, which is a static field of the
                        // config activity.
                        int remaining = (int) ((ShowTimeConfigActivity2.timerEndMillis - currentTimeMillis) / 1000L);
                        if (remaining > 0) {
                            // 3725 seconds left gives 01:02:05 between the timer prefix and
                            // suffix.
                            timerText = preTimer + String.format("%02d", Integer.valueOf(remaining / 3600)) + ":"
                                    + String.format("%02d", Integer.valueOf(remaining % 3600 / 60)) + ":"
                                    + String.format("%02d", Integer.valueOf(remaining % 60)) + postTimer;
                            displayBuffer.append(timerText + ' ');
                            break;
                        }
                        // Without repeat, expiry turns the timer off in memory and in preferences,
                        // and the commit makes the listener reload the timer as off. With repeat,
                        // loadTimer starts a new run from now and its first value is shown at
                        // once.
                        if (!preferences.getBoolean("key_timer_repeat2", false)) {
                            timerOn = false;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("key_timer_on2", false);
                            CheckBoxPreference timerOnPref = ShowTimeConfigActivity2.timerOnPref;
                            if (timerOnPref != null) {
                                timerOnPref.setChecked(false);
                            }
                            editor.commit();
                        } else {
                            loadTimer();
                            long restartMillis = System.currentTimeMillis();
                            int restarted = (int) ((ShowTimeConfigActivity2.timerEndMillis - restartMillis) / 1000L);
                            timerText = preTimer + String.format("%02d", Integer.valueOf(restarted / 3600)) + ":"
                                    + String.format("%02d", Integer.valueOf(restarted % 3600 / 60)) + ":"
                                    + String.format("%02d", Integer.valueOf(restarted % 60)) + postTimer;
                            displayBuffer.append(timerText + " ");
                        }
                        // The toast and sound happen once per expiry; without repeat, timerOn is
                        // already false on the next refresh.
                        Toast.makeText(getApplicationContext(),
                                getApplicationContext().getResources().getString(R.string.str_timer_over),
                                Toast.LENGTH_LONG).show();
                        if (preferences.getBoolean("key_timer_sound_on2", false)) {
                            String sound = preferences.getString("key_timer_sound2",
                                    "content://settings/system/notification_sound");
                            Uri uri;
                            try {
                                // The chosen sound plays as a ringtone. If no ringtone can be made
                                // or the lookup throws, the default ringtone plays through a
                                // MediaPlayer that is released when it completes.
                                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(sound));
                                if (ringtone != null) {
                                    ringtone.play();
                                    break;
                                }
                                uri = Settings.System.DEFAULT_RINGTONE_URI;
                            } catch (Exception e) {
                                uri = Settings.System.DEFAULT_RINGTONE_URI;
                            }
                            try {
                                MediaPlayer player = MediaPlayer.create(this, uri);
                                player.setOnCompletionListener(MediaPlayer::release);
                                player.start();
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case 13:
                    if (memoryOn) {
                        displayBuffer.append(preMemory + getAvailableMemoryMb() + postMemory + ' ');
                    }
                    break;
                case 14:
                    if (volumeOn) {
                        displayBuffer.append(preVolume + getStreamVolume() + postVolume + ' ');
                    }
                    break;
                default:
                    break;
            }
        }
        // At precision 0, rainbowTick stays at the 0 that loadTimePrecision set, so the colour
        // steps on every refresh. Above 0 it steps on every 25th refresh.
        if (rainbowOn && rainbowTick == 0) {
            textView.setTextColor(nextRainbowColor());
        }
        // Burn-in moves the window during refreshes, which is why updateTimerState keeps the timer
        // running while burnOn is set.
        if (burnOn) {
            updatePosition(gravityIndex, false);
            updateTextGravity(gravityIndex);
        }
        // Uses the same seconds count as burn-in. With autoSyncInterval 6, a sync starts at counts
        // divisible by 6, at most once for each matching second.
        if (autoSyncOn && syncOn) {
            Calendar calendar = Calendar.getInstance();
            int seconds = calendar.get(Calendar.HOUR) * 3600 + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);
            if (seconds % autoSyncInterval == 0 && lastAutoSyncSecond != seconds) {
                syncTime(this);
                lastAutoSyncSecond = seconds;
            }
        }
        // Sizes the view from displayBuffer before the new text is set.
        updateTextWidth();
        textView.setText(displayBuffer);
    }

    public void loadFont() {
        setFont(Integer.parseInt(preferences.getString("key_showtime_text_font2", "0")));
    }

    /**
     * Replaces layoutParams with freshly built ones, which drops any burn-in shift until the next
     * updatePosition; refreshText calls that while burn-in is on.
     */
    public void updateLayout() {
        WindowManager.LayoutParams params = createLayoutParams();
        windowManager.updateViewLayout(textView, params);
    }

    /**
     * The string value indexes ShowTimeService.gravityFlags; the default is index 1.
     */
    public void loadGravityIndex() {
        gravityIndex = Integer.parseInt(preferences.getString("key_showtime_text_gravity2", "1"));
    }

    /**
     * The outline colour uses the text alpha, and outlineSize is also the padding updateTextWidth
     * adds on each side.
     */
    public void applyOutline() {
        if (outlineOn) {
            textView.setTextStroke(true);
            textView.setTextStrokeWidth(outlineSize);
            textView.setTextStrokeColor(Color.argb(textAlpha, Color.red(outlineColor), Color.green(outlineColor),
                    Color.blue(outlineColor)));
        } else {
            textView.setTextStroke(false);
        }
    }

    /**
     * force is true, so a new burn-in shift is chosen at once along with the new position.
     */
    public void loadTextPosOn() {
        textPosOn = preferences.getBoolean("key_showtime_text_pos_on2", true);
        updatePosition(gravityIndex, true);
        updateTextGravity(gravityIndex);
    }

    /**
     * The shadow offset scales with the text size: size 20 gives 20 / 12.5 = 1.6 on both axes.
     */
    public void applyShadow() {
        if (shadowOn) {
            textView.setShadowLayer(1.0F, textSize / 12.5F, textSize / 12.5F,
                    Color.argb(textAlpha, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        } else {
            textView.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        }
    }

    public void loadTextPosX() {
        textPosX = preferences.getInt("key_showtime_text_pos_x2", 0);
        updatePosition(gravityIndex, false);
        updateTextGravity(gravityIndex);
    }

    // Whether the app currently in the foreground was selected in the app list.
    public boolean isForegroundAppSelected() {
        try {
            String packageName = "NULL";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                long currentTimeMillis = System.currentTimeMillis();
                // Looks back 1,000,000 ms, about 16.7 minutes. Without usage access,
                // queryUsageStats returns no entries, so the NULL placeholder stays and the result
                // is false.
                List<UsageStats> list = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        currentTimeMillis - 1000000L,
                        currentTimeMillis);
                if (list != null && list.size() > 0) {
                    // Keyed by last-used time, so lastKey gives the most recently used package;
                    // packages with equal times overwrite each other.
                    SortedMap<Long, UsageStats> map = new TreeMap<>();
                    for (UsageStats stats : list) {
                        map.put(stats.getLastTimeUsed(), stats);
                    }
                    if (!map.isEmpty()) {
                        packageName = map.get(map.lastKey()).getPackageName();
                    }
                }
            } else {
                packageName = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()
                        .get(0).processName;
            }
            // The app list stores one boolean per package, using the package name itself as the
            // key.
            if (preferences.getBoolean(packageName, false)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void loadTextPosY() {
        textPosY = preferences.getInt("key_showtime_text_pos_y2", 60);
        updatePosition(gravityIndex, false);
        updateTextGravity(gravityIndex);
    }

    public void load24Hour() {
        show24Hour = preferences.getBoolean("key_showtime_show_24hour2", false);
        updateTimeFormat();
    }

    /**
     * 0 is normal, 1 is left and 2 is right; any other value keeps the current rotation.
     */
    public void loadRotation() {
        rotation = Integer.parseInt(preferences.getString("key_showtime_text_rotation2", "0"));
        if (rotation == 0) {
            textView.rotateNormal();
        } else if (rotation == 1) {
            textView.rotateLeft();
        } else if (rotation == 2) {
            textView.rotateRight();
        }
    }

    public void loadAdjustHour() {
        adjustHour = preferences.getInt("key_showtime_adjust_hour2", 0);
    }

    /**
     * Text size is in scaled pixels. The shadow is reapplied because its offset depends on the
     * size.
     */
    public void loadTextSize() {
        textSize = preferences.getInt("key_showtime_text_size2", 20);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        applyShadow();
    }

    public void loadAdjustSecond() {
        adjustSecond = preferences.getInt("key_showtime_adjust_second2", 0);
    }

    public void loadTimeSettings() {
        timeOn = preferences.getBoolean("key_showtime_time_on2", true);
        updateTimeFormat();
        preTime = preferences.getString("key_pre_time2", "");
        postTime = preferences.getString("key_post_time2", "");
    }

    public void loadAmPm() {
        showAmPm = preferences.getBoolean("key_showtime_show_ampm2", true);
        updateTimeFormat();
    }

    /**
     * The preference stores an index into the precision values array, and that entry is parsed as
     * the precision. rainbowTick restarts so the colour cadence begins fresh.
     */
    public void loadTimePrecision() {
        timePrecision = Integer.parseInt(getResources()
                .getStringArray(R.array.str_array_time_precision_options_values)[Integer.parseInt(preferences
                .getString("key_showtime_time_precision2", "0"))]);
        rainbowTick = 0;
        updateTimeFormat();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; binding returns no interface.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later a minimal foreground notification with id 10 is posted before any
        // other setup. updateForeground later replaces it under the same id or removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
            builder.setContentTitle(getString(R.string.str_app_name));
            builder.setSmallIcon(R.drawable.noti);
            startForeground(10, builder.build());
        }
        // Preferences and their listener are set up before anything that reads settings.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        ShowTimeApplication.applyLanguage(getApplicationContext(),
                Integer.parseInt(preferences.getString("config_language_type", "0")));
        registerBatteryReceiver(this);
        registerWifiReceiver(this);
        registerLocationReceiver(this);
        registerScreenReceiver(this);
        registerTimeReceiver(this);
        registerComponentCallbacks(componentCallbacks);
        int nightModeState = getNightModeState();
        if (nightModeState == 0) {
            nightMode = false;
        } else if (nightModeState == 1) {
            nightMode = true;
        }
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The view and its layout parameters must exist before loadAllSettings, whose loaders call
        // textView methods and updatePosition directly.
        createTextView();
        addTextView();
        loadAllSettings();
        if (syncOn) {
            syncTime(this);
        }
        // The detector is created and attached whatever fullscreenOn holds; fullscreenOn only
        // decides whether a detected fullscreen shows the text.
        if (fullscreenDetector == null) {
            fullscreenDetector = new View(this);
        }
        addFullscreenDetector();
        startFullscreenDetection();
        updateTimerState();
        updatePosition(gravityIndex, false);
        updateTextGravity(gravityIndex);
        refreshText();
        // updateTimerState has always created the timer by now, so this resumes it, even when
        // updateTimerState has just paused it.
        PollingTimer timer = pollingTimer;
        if (timer == null) {
            timerHandler = new ShowTimeService2Handler(this);
            pollingTimer = new PollingTimer(timerHandler, 1000);
            pollingTimer.start();
        } else {
            timer.resumeTimer();
        }
        // updateLayout rebuilds the window parameters now that all position settings are loaded.
        updateForeground();
        updateLayout();
        isRunning = true;
    }

    /**
     * Releases what onCreate registered. The static timer is stopped and cleared, so a later
     * instance creates a fresh one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            removeTextView();
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            getApplicationContext().unregisterReceiver(batteryReceiver);
            getApplicationContext().unregisterReceiver(wifiReceiver);
            getApplicationContext().unregisterReceiver(locationReceiver);
            getApplicationContext().unregisterReceiver(screenReceiver);
            getApplicationContext().unregisterReceiver(timeReceiver);
            stopFullscreenDetection();
            unregisterShakeSensor();
            unregisterComponentCallbacks(componentCallbacks);
        } catch (Exception e) {
        }
        // The volume observer is unregistered outside the try, so this still runs if an earlier
        // step throws.
        if (volumeObserver != null)
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        PollingTimer timer = pollingTimer;
        if (timer != null) {
            try {
                timer.stopTimer();
                pollingTimer = null;
                timerHandler = null;
            } catch (Exception e) {
            }
        }
        isRunning = false;
    }

    // A shake toggles the clock on and off.
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings are processed while holding the service's lock.
            synchronized (this) {
                long currentTimeMillis = System.currentTimeMillis();
                long elapsed = currentTimeMillis - lastShakeTime;
                currentX = event.values[0];
                currentY = event.values[1];
                currentZ = event.values[2];
                // Speed is the change in the summed axis values times 50. A change of 12 m/s²
                // gives 600, above level 0's 500 but below level 1's 700.
                shakeSpeed = Math.abs(currentX + currentY + currentZ - lastX - lastY - lastZ) * 50.0F;
                // Requiring more than 700 ms since the last shake keeps one shake from toggling
                // more than once.
                if (shakeSpeed > shakeThresholds[shakeLevel] && elapsed > 700L) {
                    lastShakeTime = currentTimeMillis;
                    // Only the preference is written; the preference listener then reloads
                    // showTimeOn and updates the notification and the widgets.
                    if (shakeOn) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        if (showTimeOn) {
                            editor.putBoolean("key_showtime_on2", false);
                            if (ShowTimeConfigActivity2.showTimeOnPref != null) {
                                ShowTimeConfigActivity2.showTimeOnPref.setChecked(false);
                            }
                        } else {
                            editor.putBoolean("key_showtime_on2", true);
                            if (ShowTimeConfigActivity2.showTimeOnPref != null) {
                                ShowTimeConfigActivity2.showTimeOnPref.setChecked(true);
                            }
                        }
                        editor.commit();
                    }
                }
                // The previous reading is updated on every event, whether or not it counted as a
                // shake.
                lastX = event.values[0];
                lastY = event.values[1];
                lastZ = event.values[2];
            }
        }
    }

    /**
     * Sends each changed key to its loader; keys that affect whether the timer must run also call
     * updateTimerState. Every key, listed or not, ends with a layout rebuild and a refresh.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to the master switch also refreshes the foreground notification and the home
        // widgets.
        if (key.equals("key_showtime_on2")) {
            loadShowTimeOn(true);
            updateWidget(this, false);
        } else if (key.equals("key_showtime_status_on2")) {
            loadStatusBarOn();
        } else if (key.equals("key_showtime_text_size2")) {
            loadTextSize();
        } else if (key.equals("key_showtime_sync_on2")) {
            loadSyncSettings();
        } else if (key.equals("key_showtime_adjust_second2")) {
            loadAdjustSecond();
        } else if (key.equals("key_showtime_adjust_hour2")) {
            loadAdjustHour();
        } else if (key.equals("key_showtime_text_pos_on2")) {
            loadTextPosOn();
        } else if (key.equals("key_showtime_text_pos_x2")) {
            loadTextPosX();
        } else if (key.equals("key_showtime_text_pos_y2")) {
            loadTextPosY();
        } else if (key.equals("key_showtime_outline_size2")) {
            loadOutlineSize();
        } else if (key.equals("key_showtime_memo2")) {
            loadMemo();
        } else if (key.equals("key_showtime_text_color2") || key.equals("key_lightmode_text_color2")
                || key.equals("key_darkmode_text_color2")) {
            updateTextColor();
        } else if (key.equals("key_showtime_back_color2")) {
            loadBackColor();
        } else if (key.equals("key_showtime_text_color_outline2")) {
            loadOutlineColor();
        } else if (key.equals("key_showtime_text_color_shadow2")) {
            loadShadowColor();
        } else if (key.equals("key_showtime_text_color_trans2")) {
            loadTransparency();
        } else if (key.equals("key_showtime_text_color_rainbow2")) {
            loadRainbowOn();
            updateTimerState();
        } else if (key.equals("key_showtime_show_second2")) {
            loadShowSecond();
            updateTimerState();
        } else if (key.equals("key_showtime_time_precision2")) {
            loadTimePrecision();
            updateTimerState();
        } else if (key.equals("key_showtime_show_24hour2")) {
            load24Hour();
        } else if (key.equals("key_showtime_show_ampm2")) {
            loadAmPm();
        } else if (key.equals("key_showtime_show_battery2")) {
            loadBatterySettings();
        } else if (key.equals("key_showtime_shadow_on2")) {
            loadShadowOn();
        } else if (key.equals("key_showtime_outline_on2")) {
            loadOutlineOn();
        } else if (key.equals("key_showtime_restart_on2")) {
            loadRestartOn();
        } else if (key.equals("key_showtime_date_on2") || key.equals("key_date_format2")) {
            updateTimeFormat();
            updateDateFormat();
            updateTimerState();
        } else if (key.equals("key_showtime_temperature_on2")) {
            loadTemperatureSettings();
        } else if (key.equals("key_showtime_fullscreen_on2")) {
            loadFullscreenOn();
        } else if (key.equals("key_showtime_shake_on2")) {
            loadShakeOn();
        } else if (key.equals("key_showtime_memo_on2")) {
            loadMemoSettings();
        } else if (key.equals("key_timer_on2")) {
            loadTimer();
            updateTimerState();
        } else if (key.equals("key_showtime_switch_on")) {
            loadSwitchOn(true);
        } else if (key.equals("key_showtime_plug_on2")) {
            loadPlugSettings();
        } else if (key.equals("key_showtime_network_on2")) {
            loadNetworkSettings();
        } else if (key.equals("key_showtime_strength_on2")) {
            loadStrengthOn();
        } else if (key.equals("key_showtime_app_list_on2")) {
            loadAppListOn();
        } else if (key.equals("key_showtime_ssid_on2")) {
            loadSsidOn();
        } else if (key.equals("key_showtime_time_on2")) {
            loadTimeSettings();
            updateTimerState();
        } else if (key.equals("key_showtime_memory_on2")) {
            loadMemorySettings();
            updateTimerState();
        } else if (key.equals("key_showtime_volume_on2")) {
            loadVolumeSettings();
        } else if (key.equals("key_showtime_text_gravity2")) {
            loadGravityIndex();
            updatePosition(gravityIndex, false);
            updateTextGravity(gravityIndex);
        } else if (key.equals("key_showtime_text_rotation2")) {
            loadRotation();
        } else if (key.equals("key_showtime_text_font2")) {
            loadFont();
        } else if (key.equals("key_showtime_shake_level2")) {
            loadShakeLevel();
        } else if (key.equals("key_showtime_icon_on")) {
            loadIconOn(true);
        } else if (key.equals("key_burn_on2")) {
            loadBurnOn();
            updateTimerState();
        } else if (key.equals("key_burn_interval2")) {
            loadBurnInterval();
            updateTimerState();
        } else if (key.equals("key_burn_distance2")) {
            loadBurnDistance();
        } else if (key.equals("key_pre_date2") || key.equals("key_post_date2")) {
            updateDateFormat();
        } else if (key.equals("key_pre_time2") || key.equals("key_post_time2")) {
            loadTimeSettings();
        } else if (key.equals("key_pre_battery2") || key.equals("key_post_battery2")) {
            loadBatterySettings();
        } else if (key.equals("key_pre_temperature2") || key.equals("key_post_temperature2")) {
            loadTemperatureSettings();
        } else if (key.equals("key_pre_plug2") || key.equals("key_post_plug2")) {
            loadPlugSettings();
        } else if (key.equals("key_pre_network2") || key.equals("key_post_network2")) {
            loadNetworkSettings();
        } else if (key.equals("key_pre_memo2") || key.equals("key_post_memo2")) {
            loadMemoSettings();
        } else if (key.equals("key_pre_timer2") || key.equals("key_post_timer2")) {
            loadTimer();
        } else if (key.equals("key_pre_memory2") || key.equals("key_post_memory2")) {
            loadMemorySettings();
        } else if (key.equals("key_pre_volume2") || key.equals("key_post_volume2")) {
            loadVolumeSettings();
        } else if (key.equals("key_showtime_line_break1_on2")) {
            loadLineBreak1();
        } else if (key.equals("key_showtime_line_break2_on2")) {
            loadLineBreak2();
        } else if (key.equals("key_showtime_line_break3_on2")) {
            loadLineBreak3();
        } else if (key.equals("key_showtime_line_break4_on2")) {
            loadLineBreak4();
        } else if (key.equals("key_showtime_line_break5_on2")) {
            loadLineBreak5();
        } else if (key.equals("key_auto_sync_on2")) {
            loadAutoSyncOn();
        } else if (key.equals("key_darkmode_on2")) {
            loadDarkModeOn();
            updateTextColor();
        } else if (key.equals("key_sync_server2")) {
            loadSyncServer(this);
        } else if (key.equals("key_auto_sync_interval2")) {
            loadAutoSyncInterval();
        }
        updateLayout();
        refreshText();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. With the icon
     * option on, each start command promotes the notification to foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (iconOn) {
            startForeground(10, buildNotification());
        }
        return START_STICKY;
    }

    public void loadAppListOn() {
        appListOn = preferences.getBoolean("key_showtime_app_list_on2", false);
        updateTimerState();
    }

    /**
     * The end time is now plus the duration plus 500 ms, so the first refresh still shows the full
     * duration: for 600 s, (600,500 minus a few ms) / 1000 gives 600. With the timer off, the end
     * time is 0.
     */
    public void loadTimer() {
        long endTime;
        timerOn = preferences.getBoolean("key_timer_on2", false);
        if (timerOn) {
            ShowTimeConfigActivity2.timerSeconds = preferences.getInt("key_timer_time_sec2", 600);
            endTime = System.currentTimeMillis() + ShowTimeConfigActivity2.timerSeconds * 1000 + 500L;
        } else {
            endTime = 0L;
        }
        ShowTimeConfigActivity2.timerEndMillis = endTime;
        preTimer = preferences.getString("key_pre_timer2", "[");
        postTimer = preferences.getString("key_post_timer2", "]");
    }

    /**
     * The preference holds an index into the intervals array, and that entry is parsed as the
     * number of seconds between automatic syncs. It must not be 0, because refreshText takes the
     * seconds count modulo it.
     */
    public void loadAutoSyncInterval() {
        autoSyncInterval = Integer.parseInt(getResources()
                .getStringArray(R.array.str_array_auto_sync_interval_options_times)[Integer.parseInt(preferences
                .getString("key_auto_sync_interval2", "6"))]);
    }

    /**
     * Returns the music stream's volume step, which the default suffix shows against the maximum,
     * as in (Vol:7/15).
     */
    int getStreamVolume() {
        return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void loadAutoSyncOn() {
        autoSyncOn = preferences.getBoolean("key_auto_sync_on2", false);
    }

    /**
     * One observer watches all of Settings.System, descendants included, and redraws the text on
     * any change there. It is registered once when volume is turned on and unregistered when it is
     * turned off.
     */
    public void loadVolumeSettings() {
        volumeOn = preferences.getBoolean("key_showtime_volume_on2", false);
        if (volumeOn) {
            if (volumeObserver == null) {
                volumeObserver = new VolumeObserver(this, new Handler());
                getApplicationContext().getContentResolver()
                        .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
            }
            preVolume = preferences.getString("key_pre_volume2", "(Vol:");
            int streamMaxVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The default suffix includes the stream's maximum volume.
            postVolume = preferences.getString("key_post_volume2", "/" + streamMaxVolume + ")");
        } else if (volumeObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }

    /**
     * The default 0 is a fully transparent background.
     */
    public void loadBackColor() {
        backColor = preferences.getInt("key_showtime_back_color2", 0);
        textView.setBackgroundColor(backColor);
    }

    int getNightModeState() {
        // UI_MODE_NIGHT_NO maps to 0 and UI_MODE_NIGHT_YES maps to 1. isNightMode treats only YES as
        // night, so the two agree.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode != Configuration.UI_MODE_NIGHT_NO) {
            if (mode != Configuration.UI_MODE_NIGHT_YES) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Until a battery broadcast is handled, batteryLevel is 0, so the text reads (0%) with the
     * default wrappers.
     */
    public void loadBatterySettings() {
        batteryOn = preferences.getBoolean("key_showtime_show_battery2", false);
        preBattery = preferences.getString("key_pre_battery2", "(");
        postBattery = preferences.getString("key_post_battery2", ")");
        batteryText = preBattery + batteryLevel + "%" + postBattery;
    }

    /**
     * Builds the foreground notification. With switchOn, on API 16 and later, it carries a custom
     * view with two toggle buttons.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification buildNotification() {
        RemoteViews views;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
            // The first toggle targets the 1x1 widget with ACTION_CLICK and shows
            // ShowTimeService.showTimeOn. The second targets the 1x12 widget with ACTION_CLICK2
            // and shows this service's state. Both use request code 0, but their intents differ in
            // class and action, so they remain separate PendingIntents.
            Intent toggleIntent = new Intent(this, ShowTimeWidget1x1.class);
            toggleIntent.setAction("wan.util.showtime.ACTION_CLICK");
            PendingIntent toggleBroadcast = PendingIntent.getBroadcast(this, 0, toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Intent toggleIntent2 = new Intent(this, ShowTimeWidget1x12.class);
            toggleIntent2.setAction("wan.util.showtime.ACTION_CLICK2");
            PendingIntent toggleBroadcast2 = PendingIntent.getBroadcast(this, 0, toggleIntent2,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views = new RemoteViews(getPackageName(), R.layout.showtime_notibar);
            views.setImageViewResource(R.id.custom_noti_icon, R.drawable.icon);
            views.setOnClickPendingIntent(R.id.imageToggle, toggleBroadcast);
            views.setOnClickPendingIntent(R.id.imageToggle2, toggleBroadcast2);
            theme = Integer.parseInt(preferences.getString("key_showtime_theme", "0"));
            // key_showtime_theme 0 gives a white background; any other value gives black.
            views.setInt(R.id.custom_noti_back, "setBackgroundColor", theme == 0 ? Color.WHITE : Color.BLACK);
            views.setImageViewResource(R.id.imageToggle,
                    ShowTimeService.showTimeOn ? R.drawable.toggle_on : R.drawable.toggle_off);
            views.setImageViewResource(R.id.imageToggle2,
                    showTimeOn ? R.drawable.toggle_on2 : R.drawable.toggle_off);
        } else {
            views = null;
        }
        notificationTitle = getResources().getString(R.string.str_app_name);
        notificationText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? getResources().getString(R.string.str_showtime_text_notification) : "";
        // Tapping the notification opens the config activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ShowTimeConfigActivity2.class), 0);
        NotificationCompat.Builder builder = null;
        // The clock-on-with-icon case gets high priority. Below API 18, with neither case met, no
        // builder is made and a bare Notification is returned.
        if (iconOn && showTimeOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId);
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setSmallIcon(R.drawable.noti);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new NotificationCompat.Builder(this, ShowTimeApplication.notificationChannelId)
                    : new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.noti);
            builder.setWhen(System.currentTimeMillis());
            // setAutoCancel and setOngoing take opposite values depending on switchOn.
            if (switchOn) {
                builder.setAutoCancel(false);
                builder.setOngoing(true);
            } else {
                builder.setAutoCancel(true);
                builder.setOngoing(false);
            }
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        Notification notification;
        if (builder != null) {
            builder.setContentIntent(contentIntent);
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationText);
            notification = builder.build();
        } else {
            notification = new Notification();
        }
        // The custom view replaces the standard content view only when the switch option is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && switchOn) {
            notification.contentView = views;
        }
        applyMiuiIcon(notification);
        return notification;
    }

    /**
     * The preference holds an index into the distance array, parsed as pixels. The position is
     * updated at once with a forced new shift.
     */
    public void loadBurnDistance() {
        burnDistance = Integer.parseInt(getResources()
                .getStringArray(R.array.str_array_burn_distance_options_pixels)[Integer.parseInt(preferences
                .getString("key_burn_distance2", "4"))]);
        updatePosition(gravityIndex, true);
    }

    /**
     * Creates and attaches the detector if it does not exist, then listens for its layout passes.
     */
    void startFullscreenDetection() {
        if (fullscreenDetector == null) {
            fullscreenDetector = new View(this);
            addFullscreenDetector();
        }
        View detector = fullscreenDetector;
        if (detector != null) {
            detector.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * An index into the interval array, parsed as the seconds between burn-in moves. It must not
     * be 0, because updatePosition takes the seconds count modulo it.
     */
    public void loadBurnInterval() {
        burnInterval = Integer.parseInt(getResources()
                .getStringArray(R.array.str_array_burn_interval_options_times)[Integer.parseInt(preferences
                .getString("key_burn_interval2", "6"))]);
        updatePosition(gravityIndex, true);
    }

    /**
     * Listens to the first accelerometer the device lists; if there is none, nothing is
     * registered.
     */
    void registerShakeSensor() {
        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager = manager;
        if (manager != null) {
            List<Sensor> sensorList = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (!sensorList.isEmpty()) {
                sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void loadBurnOn() {
        burnOn = preferences.getBoolean("key_burn_on2", false);
        updatePosition(gravityIndex, true);
    }

    // Sizes the view to its widest line plus room for the outline.
    public void updateTextWidth() {
        StringBuffer buffer = displayBuffer;
        if (buffer != null && buffer.length() != 0) {
            TextView view = textView;
            if (view == null) {
                return;
            }
            view.setVisibility(View.VISIBLE);
            try {
                String[] lines = displayBuffer.toString().split("\n");
                float maxWidth = textView.getPaint().measureText(lines[0]);
                for (int index = 1; index < lines.length; index++) {
                    float lineWidth = textView.getPaint().measureText(lines[index]);
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                }
                if (maxWidth > 0.0F) {
                    // A widest line of 180 px with outline size 5 gives a width of 190.
                    textView.setWidth(outlineSize * 2 + (int) maxWidth);
                }
            } catch (Exception e) {
            }
            return;
        }
        // An empty buffer hides the view instead.
        TextView view = textView;
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void loadDarkModeOn() {
        darkModeOn = preferences.getBoolean("key_darkmode_on2", false);
    }

    /**
     * removeGlobalOnLayoutListener is the name of the same call before API 16.
     */
    void stopFullscreenDetection() {
        View detector = fullscreenDetector;
        if (detector != null) {
            ViewTreeObserver viewTreeObserver = detector.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
            removeFullscreenDetector();
            fullscreenDetector = null;
        }
    }

    /**
     * Reads dateOption and builds the formatter it needs. Option 25 uses the custom pattern.
     * Korean, Japanese and Chinese each use their own 25-pattern table. Other locales use a
     * DateFormat style for options 1 to 3 and a fixed pattern table above that. Options must stay
     * within 0 to 25.
     */
    public void updateDateFormat() {
        dateOption = Integer.parseInt(preferences.getString("key_showtime_date_on2", "0"));
        if (dateOption == 25) {
            loadCustomDateFormat(this);
            try {
                // An invalid custom pattern keeps the previous dateFormat, shows a toast and
                // stores the default pattern. The commit fires the preference listener, which runs
                // this method again with the default.
                dateFormat = new SimpleDateFormat(customDateFormat, Locale.getDefault());
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.str_date_format_not_valid),
                        Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("key_date_format2", getString(R.string.str_date_format_default));
                editor.commit();
            }
        } else if (isKorean) {
            String[] patterns = {"", "yyyy\ub144M\uc6d4d\uc77c(E)", "yyyy\ub144M\uc6d4d\uc77c E", "yyyy/M/d(E)",
                    "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M\uc6d4d\uc77c(E)", "M\uc6d4d\uc77c E",
                    "M\uc6d4d\uc77c(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d E", "E",
                    "yyyy\ub144M\uc6d4d\uc77c", "yyyy/M/d", "yyyy-M-d", "M\uc6d4d\uc77c", "M/d", "M-d", "M", "d"};
            dateFormat = new SimpleDateFormat(patterns[dateOption], Locale.KOREA);
        } else if (isJapanese) {
            String[] patterns = {"", "yyyy\u5e74M\u6708d\u65e5(E)", "yyyy\u5e74M\u6708d\u65e5 E", "yyyy/M/d(E)",
                    "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M\u6708d\u65e5(E)", "M\u6708d\u65e5 E",
                    "M\u6708d\u65e5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d\u65e5 E", "E",
                    "yyyy\u5e74M\u6708d\u65e5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65e5", "M/d", "M-d", "M\u6708",
                    "d\u65e5"};
            dateFormat = new SimpleDateFormat(patterns[dateOption], Locale.JAPAN);
        } else if (isChinese) {
            String[] patterns = {"", "yyyy\u5e74M\u6708d\u65e5(E)", "yyyy\u5e74M\u6708d\u65e5 E", "yyyy/M/d(E)",
                    "yyyy/M/d E", "yyyy-M-d(E)", "yyyy-M-d E", "M\u6708d\u65e5(E)", "M\u6708d\u65e5 E",
                    "M\u6708d\u65e5(E)", "M/d(E)", "M/d E", "M-d(E)", "M-d E", "d(E)", "d\u65e5 E", "E",
                    "yyyy\u5e74M\u6708d\u65e5", "yyyy/M/d", "yyyy-M-d", "M\u6708d\u65e5", "M/d", "M-d", "M\u6708",
                    "d\u65e5"};
            dateFormat = new SimpleDateFormat(patterns[dateOption], Locale.CHINA);
        } else if (dateOption <= 3) {
            // Entry 0 never reaches the display, because refreshText skips the date when
            // dateOption is 0.
            localeDateFormat = DateFormat.getDateInstance((new int[]{DateFormat.FULL, DateFormat.FULL, DateFormat.MEDIUM,
                    DateFormat.SHORT})[dateOption], Locale.getDefault());
        } else {
            String[] patterns = {"", "", "", "", "MMM d(E)", "MMM d E", "M.d(E)", "M/d(E)", "M-d(E)", "d.M(E)",
                    "d/M(E)", "d-M(E)", "d(E)", "d E", "E", "E d/M", "E d MMM", "M.d", "M/d", "M-d", "d.M", "d/M",
                    "d-M", "M", "d"};
            dateFormat = new SimpleDateFormat(patterns[dateOption], Locale.getDefault());
        }
        // The date wrappers are reloaded here, since no separate loader exists for them.
        preDate = preferences.getString("key_pre_date2", "");
        postDate = preferences.getString("key_post_date2", "");
    }

    void unregisterShakeSensor() {
        SensorManager manager = this.sensorManager;
        if (manager != null) {
            manager.unregisterListener(this);
            this.sensorManager = null;
        }
    }

    /**
     * Starts or stops the detector to match the option.
     */
    public void loadFullscreenOn() {
        fullscreenOn = preferences.getBoolean("key_showtime_fullscreen_on2", false);
        if (fullscreenOn) {
            startFullscreenDetection();
        } else {
            stopFullscreenDetection();
        }
    }

    /**
     * With the icon option off, foreground status and its notification are dropped. The
     * notification is then posted as foreground when the clock and icon options are both on, or
     * whenever the notification switch is on.
     */
    public void updateForeground() {
        if (!iconOn) {
            stopForeground(true);
        }
        if (showTimeOn && iconOn || switchOn) {
            startForeground(10, buildNotification());
        }
    }

    /**
     * Content observer used by loadVolumeSettings; each change notification redraws the text on
     * the thread of the handler it was given.
     */
    public class VolumeObserver extends ContentObserver {
        public VolumeObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ShowTimeService2.this.refreshText();
        }
    }
}
