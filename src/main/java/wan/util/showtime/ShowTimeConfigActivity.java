/*
 * Builds the settings screen for the app's time display from an XML preference layout, shows each
 * list's stored index as readable summary text, and reacts to user input through
 * onPreferenceChange and onPreferenceClick. Turning on any of the clock, shake, fullscreen, switch
 * or app-list features starts ShowTimeService once overlay permission exists, and turning the last
 * one off stops it. Sub-screens and system settings are opened with request codes, and
 * onActivityResult writes most of their results back into storage and summaries. All state lives
 * in the default SharedPreferences. A run counter stored under RUN schedules the rating and
 * battery-exemption prompts, and a worker thread compares the store page's version with the
 * installed one and reports back through a main-thread Handler.
 */
package wan.util.showtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * The activity is both the change listener and the click listener for nearly every preference, so
 * each handler picks its branch by comparing key strings. Returning false from onPreferenceChange
 * rejects the new value, so the framework neither stores it nor updates the widget.
 */
public class ShowTimeConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Theme index read from key_showtime_theme in onCreate: 0 selects the white theme and 1 the
	 * black one. It is static, so other instances and classes in the package see the last value
	 * read.
	 */
	static int themeType;
	/**
	 * Timer duration in seconds, loaded from key_timer_time_sec with a default of 600 (ten
	 * minutes) and replaced whenever the time picker reports a new value.
	 */
	static int timerSeconds;
	/**
	 * Wall-clock end of the running timer in milliseconds. It is set when the timer is switched on
	 * and reset to 0 when it is switched off.
	 */
	static long timerEndTimeMillis;
	/**
	 * Current memo text. It is shown as the memo summary and sent to the input screen as the text
	 * to edit.
	 */
	String memoText;
	
	/**
	 * Static together with appListOnPref, syncPref, timerOnPref and adjustSecondProgress, so these
	 * references outlive this instance and can be reached across the package.
	 */
	static CheckBoxPreference showTimeOnPref;
	CheckBoxPreference switchOnPref;
	static CheckBoxPreference appListOnPref;
	CheckBoxPreference ssidPref;
	CheckBoxPreference fullscreenPref;
	CheckBoxPreference autoSyncPref;
	CheckBoxPreference shakePref;
	CheckBoxPreference show24HourPref;
	CheckBoxPreference showAmPmPref;
	CheckBoxPreference plugPref;
	CheckBoxPreference rainbowPref;
	CheckBoxPreference darkModePref;
	static CheckBoxPreference syncPref;
	static CheckBoxPreference timerOnPref;
	
	/**
	 * Assigned only on API 23 and up. Below that the preference is removed from the screen and
	 * this field stays null, so every use sits behind the same version check.
	 */
	CheckBoxPreference batteryOptPref;
	
	ListPreference gravityPref;
	ListPreference rotationPref;
	ListPreference fontPref;
	ListPreference temperaturePref;
	ListPreference datePref;
	RingtonePreference timerSoundPref;
	ListPreference languagePref;
	ListPreference shakeLevelPref;
	ListPreference themePref;
	ListPreference burnIntervalPref;
	ListPreference burnDistancePref;
	ListPreference syncServerPref;
	ListPreference autoSyncIntervalPref;
	ListPreference timePrecisionPref;
	
	CheckBoxPreference textPosPref;
	ShowTimeProgress textPosXPref;
	ShowTimeProgress textPosYPref;
	static ShowTimeProgressFloat adjustSecondProgress;
	Preference memoPref;
	Preference privacyPref;
	Preference reorderPref;
	
	Preference timerTimePref;
	
	Preference prePostDatePref;
	Preference prePostTimePref;
	Preference prePostBatteryPref;
	Preference prePostTemperaturePref;
	Preference prePostPlugPref;
	Preference prePostNetworkPref;
	Preference prePostMemoPref;
	Preference prePostTimerPref;
	Preference prePostMemoryPref;
	Preference prePostVolumePref;
	
	Preference emailPref;
	Preference sharePref;
	Preference ratePref;
	Preference otherPref;

	/**
	 * Fixed-colour picker. Rainbow mode and dark mode both disable it, and dark mode also replaces
	 * its summary with a notice.
	 */
	ShowTimeColorPicker textColorPicker;
	/**
	 * Static, and replaced on each onCreate. onResume and onPause call it without a null check, so
	 * they rely on onCreate having run first.
	 */
	private static WanAds ads;
	/**
	 * Both codes are filled by VersionCheckThread and read by showUpdateDialog. latestVersionCode
	 * stays 0 when the store page cannot be fetched or parsed.
	 */
	int installedVersionCode = 0;
	int latestVersionCode = 0;
	
	/**
	 * Every ratingInterval-th resume triggers the rating check. Being offline at that point takes
	 * ratingDecrement off the count, and cancelling the dialog takes ratingPenalty off. For a
	 * count of 30, the prompt therefore returns 10 or 20 resumes later.
	 */
	static int ratingInterval = 30;
	static int ratingDecrement = 10;
	static int ratingPenalty = 20;
	/**
	 * On API 23 and up, every batteryCheckInterval-th resume shows the battery-optimization dialog
	 * if the app is still subject to optimization.
	 */
	static int batteryCheckInterval = 50;
	/**
	 * Holds either one of the fixed server entries or, when the last list entry is chosen, the
	 * custom address stored under key_sync_server_url.
	 */
	String syncServerUrl = "";
	String dateFormat = "";
	/**
	 * Option texts loaded from resources once in onCreate. Each ListPreference stores an index as
	 * a string, and its summary is the option at that index.
	 */
	String[] positionOptions;
	String[] rotationOptions;
	String[] fontOptions;
	String[] temperatureOptions;
	String[] dateOptions;
	String[] shakeOptions;
	String[] themeOptions;
	String[] burnIntervalOptions;
	String[] burnDistanceOptions;
	String[] languageOptions;
	String[] syncServerOptions;
	String[] autoSyncIntervalOptions;
	String[] timePrecisionOptions;
	
	VersionCheckThread versionCheckThread;
	/**
	 * Created on the main thread in startVersionCheck, so messages from the worker thread are
	 * handled on the main thread.
	 */
	Handler versionHandler;
	/**
	 * In-memory copy of the RUN count. incrementRunCount reloads it from storage before adding
	 * one, so the stored value is what counts.
	 */
	int runCount = 1;
	
	/**
	 * prefsEditor is a shared field that every writer reassigns. Each writer calls edit() and
	 * commit() back to back, so no edit stays pending between calls.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * This is the modulus that keeps runCount in range.
	 */
	int runCountModulus = 0xFFFFFF;
	
	/**
	 * Prefix and suffix text placed around each shown item. They are loaded in onCreate with
	 * per-item defaults, and each pair is rewritten together when its two-field dialog is
	 * submitted.
	 */
	String preDate, postDate, preTime, postTime, preBattery, postBattery, preTemperature, postTemperature,
			prePlug, postPlug, preNetwork, postNetwork, preMemo, postMemo, preTimer, postTimer, preMemory, postMemory, preVolume, postVolume;

	  private Button buttonPanel1;
	  private Button buttonPanel2;
	  /**
	   * Time of the last back press that did not close the screen. It is 0 until the first press.
	   */
	  private long lastBackPressTime = 0;
	  
	  /**
	   * Connects every preference to this activity, fills summaries from storage, removes options
	   * the device cannot support, and starts ShowTimeService when a feature that needs it is
	   * already on. If a list's stored value is not a numeric index inside its option array,
	   * parseInt or the array lookup throws here; only the language list is wrapped in try/catch.
	   */
	  protected void onCreate(Bundle savedInstanceState)
	  {
		  // Theme and language are applied before super.onCreate and setContentView, because a
		  // theme set after views are inflated does not restyle them.
		  prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		  themeType = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
		  ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		  // A theme value other than 0 or 1 leaves the manifest theme in place.
		  if(themeType == 0)
			  this.setTheme(R.style.MyWhiteTheme);
		  else if(themeType == 1)
		       this.setTheme(R.style.MyBlackTheme);
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.showtime_config);
		  addPreferencesFromResource(R.xml.config);

		  ads = new WanAds(this);

		showTimeOnPref = (CheckBoxPreference)findPreference("key_showtime_on");
		showTimeOnPref.setOnPreferenceChangeListener(this);
		fullscreenPref = (CheckBoxPreference)findPreference("key_showtime_fullscreen_on");
		fullscreenPref.setOnPreferenceChangeListener(this);
		shakePref = (CheckBoxPreference)findPreference("key_showtime_shake_on");
		shakePref.setOnPreferenceChangeListener(this);
		
		show24HourPref = (CheckBoxPreference)findPreference("key_showtime_show_24hour");
		show24HourPref.setOnPreferenceChangeListener(this);
		showAmPmPref = (CheckBoxPreference)findPreference("key_showtime_show_ampm");
		// A 24-hour clock has no AM/PM, so that checkbox is greyed out. The 24-hour branch of
		// onPreferenceChange keeps the two in step later.
		if(show24HourPref.isChecked())
			showAmPmPref.setEnabled(false);
		
		timerOnPref = (CheckBoxPreference)findPreference("key_timer_on");
		timerOnPref.setOnPreferenceChangeListener(this);
		timerTimePref = findPreference("key_timer_time");
		timerTimePref.setOnPreferenceClickListener(this);
		timerSeconds = prefs.getInt("key_timer_time_sec", 600);
		// Splits seconds into two-digit h:m:s fields. For example, 3725 gives 3725/3600 = 1,
		// (3725%3600)/60 = 2 and 3725%60 = 5, shown as 01:02:05, and the default 600 shows
		// 00:10:00.
		timerTimePref.setSummary(String.format("%02d", timerSeconds/3600)+ ":" + String.format("%02d", (timerSeconds%3600)/60) + ":" +  String.format("%02d", timerSeconds%60));

		switchOnPref = (CheckBoxPreference)findPreference("key_showtime_switch_on");
		switchOnPref.setOnPreferenceChangeListener(this);
		appListOnPref = (CheckBoxPreference)findPreference("key_showtime_app_list_on");
		appListOnPref.setOnPreferenceChangeListener(this);
		
		ssidPref = (CheckBoxPreference)findPreference("key_showtime_ssid_on");
		ssidPref.setOnPreferenceChangeListener(this);
		
	    // On API 29 and up the summary lists three permission lines, on API 27 and 28 one line,
	    // and below that none. This matches hasLocationPermission, which also requires background
	    // location only from API 29.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
	    	ssidPref.setSummary(getString(R.string.str_grant_location_permission) + "\n" + getString(R.string.str_grant_location_permission_using_app) + "\n" + getString(R.string.str_grant_location_permission_always));
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{
			ssidPref.setSummary(getString(R.string.str_grant_location_permission));
		}
		
		textColorPicker = (ShowTimeColorPicker) findPreference("key_showtime_text_color");
		rainbowPref = (CheckBoxPreference)findPreference("key_showtime_text_color_rainbow");
		rainbowPref.setOnPreferenceChangeListener(this);
		// The rainbow and dark-mode states are applied to the picker at startup. Their branches in
		// onPreferenceChange apply the same rules when either box is toggled.
		if(rainbowPref.isChecked())
			textColorPicker.setEnabled(false);
		
		darkModePref = (CheckBoxPreference)findPreference("key_darkmode_on");
		darkModePref.setOnPreferenceChangeListener(this);
		if(darkModePref.isChecked())
		{
			textColorPicker.setEnabled(false);
			textColorPicker.setSummary(getString(R.string.str_darkmode_running));
		}

		emailPref = findPreference("config_etc_email");
		sharePref = findPreference("config_etc_share");
		ratePref = findPreference("config_etc_rate");
		otherPref = findPreference("config_etc_other");
		emailPref.setOnPreferenceClickListener(this);
		sharePref.setOnPreferenceClickListener(this);
		ratePref.setOnPreferenceClickListener(this);
		otherPref.setOnPreferenceClickListener(this);

		autoSyncPref = (CheckBoxPreference)findPreference("key_auto_sync_on");
		autoSyncPref.setOnPreferenceChangeListener(this);

		gravityPref = (ListPreference) findPreference("key_showtime_text_gravity");
		rotationPref = (ListPreference) findPreference("key_showtime_text_rotation");
		fontPref = (ListPreference) findPreference("key_showtime_text_font");
		temperaturePref = (ListPreference) findPreference("key_showtime_temperature_on");
		datePref = (ListPreference) findPreference("key_showtime_date_on");
		timerSoundPref = (RingtonePreference) findPreference("key_timer_sound");
		languagePref = (ListPreference) findPreference("config_language_type");
		syncPref = (CheckBoxPreference)findPreference("key_showtime_sync_on");
		syncPref.setOnPreferenceChangeListener(this);
		// While sync is on, a sync is requested every time this screen is created.
		if(syncPref.isChecked())
			ShowTimeService.syncWithServer(ShowTimeConfigActivity.this);
		shakeLevelPref = (ListPreference) findPreference("key_showtime_shake_level");
		themePref = (ListPreference) findPreference("key_showtime_theme");
		burnIntervalPref = (ListPreference) findPreference("key_burn_interval");
		burnDistancePref = (ListPreference) findPreference("key_burn_distance");
		syncServerPref = (ListPreference) findPreference("key_sync_server");
		autoSyncIntervalPref = (ListPreference) findPreference("key_auto_sync_interval");
		timePrecisionPref = (ListPreference) findPreference("key_showtime_time_precision");

		gravityPref.setOnPreferenceChangeListener(this);
		rotationPref.setOnPreferenceChangeListener(this);
		fontPref.setOnPreferenceChangeListener(this);
		temperaturePref.setOnPreferenceChangeListener(this);
		datePref.setOnPreferenceChangeListener(this);
		shakeLevelPref.setOnPreferenceChangeListener(this);
		themePref.setOnPreferenceChangeListener(this);
		burnIntervalPref.setOnPreferenceChangeListener(this);
		burnDistancePref.setOnPreferenceChangeListener(this);
		timerSoundPref.setOnPreferenceChangeListener(this);
		languagePref.setOnPreferenceChangeListener(this);
		syncServerPref.setOnPreferenceChangeListener(this);
		autoSyncIntervalPref.setOnPreferenceChangeListener(this);
		timePrecisionPref.setOnPreferenceChangeListener(this);
		
		positionOptions = getResources().getStringArray(R.array.str_array_text_position_options);
		rotationOptions = getResources().getStringArray(R.array.str_array_text_rotation_options);
		fontOptions = getResources().getStringArray(R.array.str_array_text_font_options);
		temperatureOptions = getResources().getStringArray(R.array.str_array_temperature_options);
		dateOptions = getResources().getStringArray(R.array.str_array_date_options);
		shakeOptions = getResources().getStringArray(R.array.str_array_shake_options);
		themeOptions = getResources().getStringArray(R.array.str_array_theme_options);
		burnIntervalOptions = getResources().getStringArray(R.array.str_array_burn_interval_options);
		burnDistanceOptions = getResources().getStringArray(R.array.str_array_burn_distance_options);
		languageOptions = getResources().getStringArray(R.array.str_language_type_options);
		syncServerOptions = getResources().getStringArray(R.array.str_array_sync_server_options);
		autoSyncIntervalOptions = getResources().getStringArray(R.array.str_array_auto_sync_interval_options);
		timePrecisionOptions = getResources().getStringArray(R.array.str_array_time_precision_options);
		
		// Each summary shows the option whose index is the stored value. For example, a stored "2"
		// for rotation shows rotationOptions[2].
		gravityPref.setSummary(positionOptions[Integer.parseInt(gravityPref.getValue())]);
		rotationPref.setSummary(rotationOptions[Integer.parseInt(rotationPref.getValue())]);
		fontPref.setSummary(fontOptions[Integer.parseInt(fontPref.getValue())]);
		temperaturePref.setSummary(temperatureOptions[Integer.parseInt(temperaturePref.getValue())]);
		shakeLevelPref.setSummary(shakeOptions[Integer.parseInt(shakeLevelPref.getValue())]);
		themePref.setSummary(themeOptions[Integer.parseInt(themePref.getValue())]);
		burnIntervalPref.setSummary(burnIntervalOptions[Integer.parseInt(burnIntervalPref.getValue())]);
		burnDistancePref.setSummary(burnDistanceOptions[Integer.parseInt(burnDistancePref.getValue())]);
		
		// The last server option stands for a custom address. With three options, a stored "2"
		// reads key_sync_server_url and falls back to the first option when nothing is stored; any
		// other index shows the built-in entry.
		int syncServerSelected = Integer.parseInt(syncServerPref.getValue());
		if(syncServerSelected == syncServerOptions.length - 1)
			syncServerUrl = prefs.getString("key_sync_server_url", syncServerOptions[0]);
		else
			syncServerUrl = syncServerOptions[syncServerSelected];
		syncServerPref.setSummary(syncServerUrl);
		
		// Dates use the same rule: the last option shows the user's own format from
		// key_date_format, and other options show their text. onResume repeats this check so that
		// a format edited on another screen is shown on return.
		int dateFormatSelected = Integer.parseInt(datePref.getValue());
		if(dateFormatSelected == dateOptions.length - 1)
		{
			dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
			datePref.setSummary(dateFormat);
		}
		else
			datePref.setSummary(dateOptions[dateFormatSelected]);
		
		autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[Integer.parseInt(autoSyncIntervalPref.getValue())]);
		timePrecisionPref.setSummary(timePrecisionOptions[Integer.parseInt(timePrecisionPref.getValue())]);
		
		// A bad or out-of-range language value leaves the summary unchanged instead of stopping
		// the screen.
		try
		{
			languagePref.setSummary(languageOptions[Integer.parseInt(languagePref.getValue())]);
		}
		catch(Exception e)
		{
		}
		
		// The sound summary is filled only when the timer sound is enabled. If the stored URI
		// yields no ringtone, the title of the system default ringtone is shown, and any exception
		// leaves the summary empty.
		if(prefs.getBoolean("key_timer_sound_on", false))
		{
			String soundUri = prefs.getString("key_timer_sound", "content://settings/system/notification_sound");
			   try
			   {
			     Uri uri = Uri.parse(soundUri);
			     Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
			     if(ringtone == null)
			    	 timerSoundPref.setSummary(RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI).getTitle(this));
			     else
			    	 timerSoundPref.setSummary(ringtone.getTitle(this));
			   }
			   catch(Exception e)
			   {
				   timerSoundPref.setSummary("");
			   }
		}
		
		memoPref = findPreference("key_showtime_memo");
		memoPref.setOnPreferenceClickListener(this);
		memoText = prefs.getString("key_showtime_memo", getResources().getString(R.string.str_memo));
		memoPref.setSummary(memoText);

		textPosPref = (CheckBoxPreference)findPreference("key_showtime_text_pos_on");
		textPosPref.setOnPreferenceChangeListener(this);

		textPosXPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_x");
		textPosYPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_y");
		adjustSecondProgress = (ShowTimeProgressFloat) findPreference("key_showtime_adjust_second");
		
		// The switch option is removed below API 16, and the shake options are removed on devices
		// without an accelerometer.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			PreferenceCategory cat = (PreferenceCategory) findPreference("config_background_service");
			CheckBoxPreference switchCheck = (CheckBoxPreference) findPreference("key_showtime_switch_on");
			cat.removePreference(switchCheck);
		}
		
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
		{
			PreferenceCategory cat = (PreferenceCategory) findPreference("config_background_service");
			CheckBoxPreference shakeCheck = (CheckBoxPreference) findPreference("key_showtime_shake_on");
			ListPreference shakeLevelSetting = (ListPreference) findPreference("key_showtime_shake_level");
			cat.removePreference(shakeCheck);
			cat.removePreference(shakeLevelSetting);
		}

		// Battery-optimization exemption exists from API 23. Below that the checkbox is removed;
		// from API 23 on, it mirrors the current system state rather than the stored value.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			PreferenceScreen rootScreen = (PreferenceScreen) findPreference("key_config_top_screen");
			CheckBoxPreference batteryOpt = (CheckBoxPreference) findPreference("key_battery_optimization");
			rootScreen.removePreference(batteryOpt);
		}
		else
		{
			batteryOptPref = (CheckBoxPreference)findPreference("key_battery_optimization");
			batteryOptPref.setOnPreferenceChangeListener(this);
		    if (((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()))
		    	batteryOptPref.setChecked(true);
		    else
		    	batteryOptPref.setChecked(false);
		}

		// Each summary reads pre + label + post. For example, the battery defaults give "(" +
		// label + ")", while date, time and memo have no decoration by default.
		prePostDatePref = findPreference("key_prepost_date");
		prePostDatePref.setOnPreferenceClickListener(this);
		preDate = prefs.getString("key_pre_date", "");
		postDate = prefs.getString("key_post_date", "");
		prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);

		prePostTimePref = findPreference("key_prepost_time");
		prePostTimePref.setOnPreferenceClickListener(this);
		preTime = prefs.getString("key_pre_time", "");
		postTime = prefs.getString("key_post_time", "");
		prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);

		prePostBatteryPref = findPreference("key_prepost_battery");
		prePostBatteryPref.setOnPreferenceClickListener(this);
		preBattery = prefs.getString("key_pre_battery", "(");
		postBattery = prefs.getString("key_post_battery", ")");
		prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);

		prePostTemperaturePref = findPreference("key_prepost_temperature");
		prePostTemperaturePref.setOnPreferenceClickListener(this);
		preTemperature = prefs.getString("key_pre_temperature", "[");
		postTemperature = prefs.getString("key_post_temperature", "]");
		prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);

		prePostPlugPref = findPreference("key_prepost_plug");
		prePostPlugPref.setOnPreferenceClickListener(this);
		prePlug = prefs.getString("key_pre_plug", "[");
		postPlug = prefs.getString("key_post_plug", "]");
		prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);

		prePostNetworkPref = findPreference("key_prepost_network");
		prePostNetworkPref.setOnPreferenceClickListener(this);
		preNetwork = prefs.getString("key_pre_network", "(");
		postNetwork = prefs.getString("key_post_network", ")");
		prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);

		prePostMemoPref = findPreference("key_prepost_memo");
		prePostMemoPref.setOnPreferenceClickListener(this);
		preMemo = prefs.getString("key_pre_memo", "");
		postMemo = prefs.getString("key_post_memo", "");
		prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
		
		prePostTimerPref = findPreference("key_prepost_timer");
		prePostTimerPref.setOnPreferenceClickListener(this);
		preTimer = prefs.getString("key_pre_timer", "[");
		postTimer = prefs.getString("key_post_timer", "]");
		prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
		
		prePostMemoryPref = findPreference("key_prepost_memory");
		prePostMemoryPref.setOnPreferenceClickListener(this);
		preMemory = prefs.getString("key_pre_memory", "(RAM:");
		postMemory = prefs.getString("key_post_memory", "MB)");
		prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
		
		prePostVolumePref = findPreference("key_prepost_volume");
		prePostVolumePref.setOnPreferenceClickListener(this);
		preVolume = prefs.getString("key_pre_volume", "(Vol:");
		// The default volume suffix uses the music stream's maximum, so a maximum of 15 gives
		// "/15)". A stored suffix takes precedence even if the maximum later differs.
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		postVolume = prefs.getString("key_post_volume", "/" + maxVolume + ")");
		prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
		
		reorderPref = findPreference("key_showtime_reorder");
		reorderPref.setOnPreferenceClickListener(this);
		privacyPref = findPreference("key_privacy_policy");
		privacyPref.setOnPreferenceClickListener(this);
		
		plugPref = (CheckBoxPreference)findPreference("key_showtime_plug_on");
		plugPref.setSummary("(AC/USB/" + getString(R.string.str_showtime_wireless)+ ")");
		
		// On API 23 and up this opens the overlay settings page with request code 10 when the
		// permission is not granted. onActivityResult has no branch for code 10, and onResume
		// re-reads key_showtime_on afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestPermissionForCode(10);
		}
		
		// If any of the five service-backed features is already on and overlays are allowed, the
		// service is started unless ShowTimeService.serviceRunning says it is running. On API 26
		// and up startForegroundService is used, as the platform requires. Without the permission,
		// only the clock checkbox is turned off.
		if(appListOnPref.isChecked() || showTimeOnPref.isChecked() || fullscreenPref.isChecked() || shakePref.isChecked() || switchOnPref.isChecked())
		{
		     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)))
		     {
		    	if(!ShowTimeService.serviceRunning)
		    	{
				     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				         startForegroundService(new Intent(this, ShowTimeService.class));
				     else
				    	 startService(new Intent(this, ShowTimeService.class));
				     ShowTimeService.updateWidget(this,  true);
		    	}
		     }
		     else
		     {
				showTimeOnPref.setChecked(false);
		     }
		}

		// The first panel button is styled bold and underlined. Only the second button gets a
		// click handler, which finishes this screen before opening ShowTimeConfigActivity2.
		buttonPanel1 = (Button) findViewById(R.id.buttonPanel1);
		buttonPanel1.setTypeface(Typeface.DEFAULT_BOLD);
		buttonPanel1.setPaintFlags(buttonPanel1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		buttonPanel2 = (Button) findViewById(R.id.buttonPanel2);
		buttonPanel2.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
		{
			finish();
			Intent intent = new Intent(ShowTimeConfigActivity.this, ShowTimeConfigActivity2.class);
			  startActivity(intent);
		}});
		
		// The version check runs only when ShowTimeService.isSyncing is set or a mobile or Wi-Fi
		// network is connected.
		if(ShowTimeService.isSyncing || isNetworkConnected())
			startVersionCheck();
	}
	
	/**
	 * Releases the ad. Any exception it throws is swallowed so teardown continues.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if(ads != null)
				ads.destroyAd();
		}
		catch(Exception e){}
	}
	
	/**
	 * Refreshes values that other screens or system settings can change while this screen is
	 * hidden. It then increments the run counter and uses the new count to decide whether to
	 * prompt for a rating or for battery exemption.
	 */
	public void onResume()
	{
		super.onResume();
	    ads.resumeAd();
	    
		int dateFormatSelected = Integer.parseInt(datePref.getValue());
		if(dateFormatSelected == dateOptions.length - 1)
		{
			dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
			datePref.setSummary(dateFormat);
		}
		else
			datePref.setSummary(dateOptions[dateFormatSelected]);
		
		// The count goes up on every resume, including each return from a sub-screen or settings
		// page, not only when the app is launched.
		incrementRunCount(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
		    // The user can change the exemption in system settings, so the checkbox is reset from
		    // PowerManager on every resume.
		    if (((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()))
		    	batteryOptPref.setChecked(true);
		    else
		    	batteryOptPref.setChecked(false);
		}
		
		   // setChecked does not call onPreferenceChange. This block only brings the checkbox in
		   // line with key_showtime_on and neither starts nor stops the service.
		   if(prefs.getBoolean("key_showtime_on", false))
		   {
			   if(!showTimeOnPref.isChecked())
				   showTimeOnPref.setChecked(true);
		   }
		   else
		   {
			   if(showTimeOnPref.isChecked())
				   showTimeOnPref.setChecked(false);
		   }
		   
		   // For example, a count of 150 is a multiple of 30. Online, the rating dialog appears
		   // unless RATING_DONE is set. Offline, the count drops to 140 and is stored; 140 % 50 is
		   // not 0, so the battery check below is skipped as well.
		   if(runCount % ratingInterval == 0)
		   {
				if(isNetworkConnected())
				{
					if(!prefs.getBoolean("RATING_DONE", false))
						showRatingDialog();
				}
				else
				{
					// The guard keeps the count from going to zero or below. For example, 30
					// becomes 20.
					if(runCount > ratingDecrement)
						runCount -= ratingDecrement;
					prefsEditor = prefs.edit();
					prefsEditor.putInt("RUN", runCount);
					prefsEditor.commit();
				}
		   }
		   
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		   {
			   // This check uses the count after any rating adjustment above. For example, an
			   // online resume at 50 shows the dialog if the app is still optimized, and any
			   // exception from showing it is swallowed.
			   if(runCount % batteryCheckInterval == 0)
			   {
					if (!((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()))
					{
						try
						{
					    	showBatteryOptimizationDialog(this);
						}
						catch(Exception e){}
					}
			   }
		   }
	}
	
  @Override
  public void onPause() {
    super.onPause();
    ads.pauseAd();
  }

	/**
	 * Handles a changed value for each registered key. Returning true lets the framework store
	 * newValue, while false discards it and leaves the widget unchanged. Several branches open
	 * system settings or sub-screens and return false, so the user has to toggle again once the
	 * needed permission exists. Keys not matched by any branch reach the final else and are
	 * refused.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if(preference.getKey().equals("key_showtime_on")||preference.getKey().equals("key_showtime_switch_on")||preference.getKey().equals("key_showtime_app_list_on"))
		{
			if(!(Boolean) newValue)
			{
				// The listener runs before the new value is saved, so the stored value for the key
				// being changed still holds the old value (true), and the key test stands in for
				// it. The service stops only when none of the clock, shake, fullscreen, switch and
				// app list are left on.
				if((!prefs.getBoolean("key_showtime_on", false) || preference.getKey().equals("key_showtime_on")) && !prefs.getBoolean("key_showtime_shake_on", false) && !prefs.getBoolean("key_showtime_fullscreen_on", false) && (!prefs.getBoolean("key_showtime_switch_on", false) || preference.getKey().equals("key_showtime_switch_on")) && (!prefs.getBoolean("key_showtime_app_list_on", false) || preference.getKey().equals("key_showtime_app_list_on")))
					stopService(new Intent(this, ShowTimeService.class));
			}
			else
			{
			   // Request 11 opens the overlay settings only when the permission is not granted.
			   // Its result branch turns key_showtime_on on once the permission is granted.
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			   {
				   requestPermissionForCode(11);
			   }
			   
		       // Without overlay permission the change is refused. The service is started at most
		       // once, guarded by ShowTimeService.serviceRunning.
		       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)))
		       {
			    	if(!ShowTimeService.serviceRunning)
			    	{
					     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					         startForegroundService(new Intent(this, ShowTimeService.class));
					     else
					    	 startService(new Intent(this, ShowTimeService.class));
					     ShowTimeService.updateWidget(this,  true);
			    	}
			    	
					  // On API 21 and up, turning on the app list needs usage access. If
					  // key_showtime_usage_access is not yet true, the usage settings open with
					  // request 3, which probes and records access, and the change is refused.
					  // Otherwise the app-list screen opens with request 2 and the change is kept.
					  if(preference.getKey().equals("key_showtime_app_list_on"))
					  {
						  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						  {
						        if (!prefs.getBoolean("key_showtime_usage_access", false))
						        {
						            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 3);
							    	Toast.makeText(this,getResources().getString(R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
						            return false;
						        }
						  }
						  
				    	  startActivityForResult(new Intent(this, ShowTimeAppListActivity.class), 2);
					  }
		       }
		       else
		       {
					return false;
		       }
			}
		}
		else if(preference.getKey().equals("key_showtime_ssid_on"))
		{
			// On API 27 and up this option needs location turned on and location permission. With
			// location off, the settings dialog is shown (and permission is requested if needed)
			// and the change is refused. With location on but no permission, request 12 asks for
			// it and the change is kept, and onRequestPermissionsResult sets the final state.
			if((Boolean) newValue)
			{
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			    {
			    	if(!isLocationEnabled())
			    		showGpsSettingsDialog();
			    	
			    	if(!hasLocationPermission())
					{
						requestPermissionForCode(12);
					}
			    	// The dialog has unchecked the option, and it stays so until location is on.
			    	if(!isLocationEnabled())
			    		return false;
			    }
			}
		}
		else if(preference.getKey().equals("key_showtime_sync_on"))
		{
			// Turning sync off sets key_showtime_sync_sec to 0 and clears the summary. Turning it
			// on requests a sync immediately.
			if(!(Boolean) newValue)
			{
			    prefsEditor = prefs.edit();
			    prefsEditor.putLong("key_showtime_sync_sec", 0);
			    prefsEditor.commit();
			    syncPref.setSummary("");
			}
			else
			{
				ShowTimeService.syncWithServer(this);
			}
		}
		else if(preference.getKey().equals("key_battery_optimization"))
		{
			if(!(Boolean) newValue)
			{
		    	Toast.makeText(this,getString(R.string.str_rate_done), Toast.LENGTH_SHORT).show();
			}
			
		    // A click never changes this checkbox, because the branch returns false. It opens the
		    // exemption dialog and stores the system state as it is at click time; onResume
		    // updates the checkbox after the user returns from settings.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    {
		    	showBatteryOptimizationDialog(this);
		    	SharedPreferences.Editor prefEditor = prefs.edit();
			    if (((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()))
			    	prefEditor.putBoolean("key_battery_optimization",  true);
			    else
			    	prefEditor.putBoolean("key_battery_optimization",  false);
		    	prefEditor.commit();
		    }
		    return false;
		}
		else if(preference.getKey().equals("key_showtime_show_24hour"))
		{
			// Mirrors the startup rule: AM/PM is greyed out while the 24-hour clock is on.
			if((Boolean) newValue)
				showAmPmPref.setEnabled(false);
			else
				showAmPmPref.setEnabled(true);
		}
		else if(preference.getKey().equals("key_showtime_text_pos_on"))
		{
			// Any toggle of manual positioning, on or off, resets both offsets to 0.
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
		}
		else if(preference.getKey().equals("key_showtime_shake_on"))
		{
			if((Boolean) newValue)
			{
			     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)))
			     {
				    	if(!ShowTimeService.serviceRunning)
				    	{
						     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						         startForegroundService(new Intent(this, ShowTimeService.class));
						     else
						    	 startService(new Intent(this, ShowTimeService.class));
				    	}
			     }
			     else
			     {
						return false;
			     }
			}
			else
			{
				// The stored shake value is still the old true here, so it is not read;
				// a clock still on keeps the service.
				if(!prefs.getBoolean("key_showtime_on", false) && !prefs.getBoolean("key_showtime_fullscreen_on", false) && !prefs.getBoolean("key_showtime_switch_on", false) && !prefs.getBoolean("key_showtime_app_list_on", false))
					stopService(new Intent(this, ShowTimeService.class));
			}
		}
		else if(preference.getKey().equals("key_showtime_fullscreen_on"))
		{
			if((Boolean) newValue)
			{
			     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)))
			     {
				    	if(!ShowTimeService.serviceRunning)
				    	{
						     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						         startForegroundService(new Intent(this, ShowTimeService.class));
						     else
						    	 startService(new Intent(this, ShowTimeService.class));
				    	}
			     }
			     else
			     {
						return false;
			     }
			}
			else
			{
				// The stored fullscreen value is still the old true here, so it is not read;
				// a clock still on keeps the service.
				if(!prefs.getBoolean("key_showtime_shake_on", false) && !prefs.getBoolean("key_showtime_on", false) && !prefs.getBoolean("key_showtime_switch_on", false) && !prefs.getBoolean("key_showtime_app_list_on", false))
					stopService(new Intent(this, ShowTimeService.class));
			}
		}
		else if(preference.getKey().equals("key_showtime_text_gravity"))
		{
			// A new gravity also resets both offsets, so an offset chosen for one anchor is not
			// carried over to another.
			int gravityCode = Integer.parseInt(newValue.toString());
			gravityPref.setSummary(positionOptions[gravityCode]);
			textPosXPref.setValue(0);
			textPosYPref.setValue(0);
		}
		else if(preference.getKey().equals("key_showtime_text_rotation"))
		{
			int rotationCode = Integer.parseInt(newValue.toString());
			rotationPref.setSummary(rotationOptions[rotationCode]);
		}
		else if(preference.getKey().equals("key_showtime_text_font"))
		{
			int fontCode = Integer.parseInt(newValue.toString());
			fontPref.setSummary(fontOptions[fontCode]);
		}
		else if(preference.getKey().equals("key_showtime_temperature_on"))
		{
			// Values above 0 are copied to key_showtime_temperature_prev, which therefore records
			// the last non-zero choice. For example, picking "2" and then "0" leaves the copy at
			// "2".
			int temperatureCode = Integer.parseInt(newValue.toString());
			temperaturePref.setSummary(temperatureOptions[temperatureCode]);
			
			if(temperatureCode > 0)
			{
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_temperature_prev", newValue.toString());
				prefsEditor.commit();
			}
		}
		else if(preference.getKey().equals("key_showtime_shake_level"))
		{
			int shakeCode = Integer.parseInt(newValue.toString());
			shakeLevelPref.setSummary(shakeOptions[shakeCode]);
		}
		else if(preference.getKey().equals("key_showtime_theme"))
		{
			// Nothing happens unless the theme actually changes. Then the summary is updated, the
			// activity is recreated, and ShowTimeService is stopped and started again.
			int oldThemeCode = Integer.parseInt(themePref.getValue());
			int newThemeCode = Integer.parseInt(newValue.toString());
			if(oldThemeCode != newThemeCode)
			{
				themePref.setSummary(themeOptions[newThemeCode]);
				this.recreate();
				stopService(new Intent(this, ShowTimeService.class));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			         startForegroundService(new Intent(this, ShowTimeService.class));
			     else
			    	 startService(new Intent(this, ShowTimeService.class));
			}
		}
		else if(preference.getKey().equals("key_showtime_text_color_rainbow"))
		{
			if((Boolean) newValue)
				textColorPicker.setEnabled(false);
			else
				textColorPicker.setEnabled(true);
		}
		else if(preference.getKey().equals("key_darkmode_on"))
		{
			// Turning dark mode on disables the picker and shows the running notice; turning it
			// off re-enables the picker and clears the notice.
			if((Boolean) newValue)
			{
				textColorPicker.setEnabled(false);
				textColorPicker.setSummary(getString(R.string.str_darkmode_running));
			}
			else
			{
				textColorPicker.setEnabled(true);
				textColorPicker.setSummary("");
			}
		}
		else if(preference.getKey().equals("key_timer_on"))
		{
			// Switching the timer on sets its end to now plus the stored duration plus 500 ms, so
			// the default 600 s ends 600,500 ms from now. Switching it off sets the end to 0.
			if((Boolean) newValue)
			{
				timerSeconds = prefs.getInt("key_timer_time_sec", 600);
				timerEndTimeMillis = System.currentTimeMillis() + timerSeconds * 1000 + 500;
			}
			else
			{
				timerEndTimeMillis = 0;
			}
		}
		else if(preference.getKey().equals("key_timer_sound"))
		{
			// The summary comes from the new URI. If that yields no ringtone, it comes from the
			// URI still in storage, which is the old one because the new value is not saved yet,
			// and then from the system default ringtone. Any exception empties the summary.
			Ringtone ringtone;
			   try
			   {
			     Uri uri = Uri.parse(newValue.toString());
			     ringtone = RingtoneManager.getRingtone(preference.getContext(), uri);
			     if(ringtone == null)
			     {
			    	 Uri storedSoundUri = Uri.parse(prefs.getString("key_timer_sound", "content://settings/system/notification_sound"));
				     ringtone = RingtoneManager.getRingtone(this, storedSoundUri);
				     if(ringtone == null)
				    	 timerSoundPref.setSummary(RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI).getTitle(this));
				     else
				    	 timerSoundPref.setSummary(ringtone.getTitle(this));
			     }
			     else
			    	 timerSoundPref.setSummary(ringtone.getTitle(this));
			   }
			   catch(Exception e)
			   {
				   timerSoundPref.setSummary("");
			   }
		}
		else if(preference.getKey().equals("key_burn_interval"))
		{
			int burnIntervalCode = Integer.parseInt(newValue.toString());
			burnIntervalPref.setSummary(burnIntervalOptions[burnIntervalCode]);
		}
		else if(preference.getKey().equals("key_burn_distance"))
		{
			int burnDistanceCode = Integer.parseInt(newValue.toString());
			burnDistancePref.setSummary(burnDistanceOptions[burnDistanceCode]);
		}
		else if(preference.getKey().equals("config_language_type"))
		{
			// The chosen language is applied at once, the service is restarted, and the screen is
			// recreated so its text reloads in that language.
			int languageCode = Integer.parseInt(newValue.toString());
			languagePref.setSummary(languageOptions[languageCode]);
			ShowTimeApplication.applyLanguage(this, languageCode);
			stopService(new Intent(this, ShowTimeService.class));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		         startForegroundService(new Intent(this, ShowTimeService.class));
		     else
		    	 startService(new Intent(this, ShowTimeService.class));
			this.recreate();
		}
		else if(preference.getKey().equals("key_auto_sync_on"))
		{
		}
		else if(preference.getKey().equals("key_sync_server"))
		{
			int syncServerSelected = Integer.parseInt(newValue.toString());
			// The last entry opens the address editor with request 22 and the change is kept; the
			// address itself is saved when that editor returns. Any other entry is committed first
			// because the listener runs before the framework stores the value, so storage already
			// holds the new index when syncWithServer is called.
			if(syncServerSelected == syncServerOptions.length - 1)
			{
				openSyncServerInput();
			}
			else
			{
				syncServerPref.setSummary(syncServerOptions[syncServerSelected]);
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_sync_server", newValue.toString());
				prefsEditor.commit();
				
				ShowTimeService.syncWithServer(this);
			}
		}
		else if(preference.getKey().equals("key_showtime_date_on"))
		{
			int dateFormatSelected = Integer.parseInt(newValue.toString());
			// The value is committed before the editor opens so the stored index is already
			// current when request 21 returns. The _prev copy records the last non-zero format.
			prefsEditor = prefs.edit();
			if(dateFormatSelected > 0)
				prefsEditor.putString("key_showtime_date_prev", newValue.toString());
			prefsEditor.putString("key_showtime_date_on", newValue.toString());
			prefsEditor.commit();
			
			if(dateFormatSelected == dateOptions.length - 1)
				openDateFormatEditor();
			else
				datePref.setSummary(dateOptions[dateFormatSelected]);
		}
		else if(preference.getKey().equals("key_auto_sync_interval"))
		{
			// Auto-sync interval and time precision only update their summaries; their values are
			// stored by the framework when the listener returns true.
			int autoSyncSelected = Integer.parseInt(newValue.toString());
			autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[autoSyncSelected]);
		}
		else if(preference.getKey().equals("key_showtime_time_precision"))
		{
			int timePrecisionSelected = Integer.parseInt(newValue.toString());
			timePrecisionPref.setSummary(timePrecisionOptions[timePrecisionSelected]);
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Handles taps on action preferences: mail, share, store links, the memo and timer editors,
	 * the pre/post text dialogs, reordering and the privacy page. Returning true marks a tap as
	 * handled, while the timer and pre/post branches fall through to the final return false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if(preference.getKey().equals("config_etc_email"))
		{
			sendFeedbackEmail();
			return true;
		}
		else if(preference.getKey().equals("config_etc_share"))
		{
			shareApp();
			return true;
		}
		else if(preference.getKey().equals("config_etc_rate"))
		{
			// Both store entries go through openStoreLink with a market link, a web link and a
			// tstoreId link; only the string resources differ.
			openStoreLink(this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
			return true;
		}
		else if(preference.getKey().equals("config_etc_other"))
		{
			openStoreLink(this, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
			return true;
		}
		else if(preference.getKey().equals("key_showtime_memo"))
		{
			// The input screen receives a title and the current memo, and request 20 saves its
			// result.
			Intent intent = new Intent(ShowTimeConfigActivity.this, ShowTimeVoiceInputActivity.class);
			intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
			intent.putExtra("MEMO_EDIT", memoText);
			startActivityForResult(intent, 20);
			return true;
		}
		else if(preference.getKey().equals("key_timer_time"))
		{
			// The dialog is built while a SampleTheme style is set, and the screen theme is
			// restored right after show(). A themeType other than 0 or 1 skips both switches.
			if (themeType == 0)
				this.setTheme(R.style.SampleTheme_Light);
			else if (themeType == 1)
				this.setTheme(R.style.SampleTheme);
			
			ShowTimePickerDialog dialog = new ShowTimePickerDialog(ShowTimeConfigActivity.this, new ShowTimePickerDialog.OnTimeSetListener()
			{
			    @Override
			    public void onTimeSet(ShowTimeTimePicker view, int hour, int minute, int second)
			    {
			    	// Hours, minutes and seconds are combined into one count. For example, 1 h 2
			    	// min 5 s gives 3725, which is stored under key_timer_time_sec and shown as
			    	// 01:02:05.
			    	timerSeconds = hour * 3600 + minute * 60 + second;
			    	timerTimePref.setSummary(String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));
			    	
					prefsEditor = prefs.edit();
					prefsEditor.putInt("key_timer_time_sec", timerSeconds);
					prefsEditor.commit();
			    }
			}, timerSeconds/3600, (timerSeconds%3600)/60, timerSeconds%60, true);
			dialog.show();
			
			if(themeType == 0)
				this.setTheme(R.style.MyWhiteTheme);
			else if(themeType == 1)
			     this.setTheme(R.style.MyBlackTheme);
			else
				return false;
		}
		else if(preference.getKey().equals("key_prepost_date"))
		{
			// Each pre/post dialog starts with the current pair. On submit it updates both fields,
			// stores both keys in one commit, and rebuilds the summary with the same pre + label +
			// post rule as onCreate.
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preDate = pre;
					 postDate = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_date", preDate);
				      prefsEditor.putString("key_post_date", postDate);
				      prefsEditor.commit();
				      prePostDatePref.setSummary(preDate + getResources().getString(R.string.str_prepost_date) + postDate);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_time"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preTime = pre;
					 postTime = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_time", preTime);
				      prefsEditor.putString("key_post_time", postTime);
				      prefsEditor.commit();
				      prePostTimePref.setSummary(preTime + getResources().getString(R.string.str_prepost_time) + postTime);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_battery"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preBattery = pre;
					 postBattery = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_battery", preBattery);
				      prefsEditor.putString("key_post_battery", postBattery);
				      prefsEditor.commit();
				      prePostBatteryPref.setSummary(preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_temperature"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preTemperature = pre;
					 postTemperature = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_temperature", preTemperature);
				      prefsEditor.putString("key_post_temperature", postTemperature);
				      prefsEditor.commit();
				      prePostTemperaturePref.setSummary(preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_plug"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 prePlug = pre;
					 postPlug = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_plug", prePlug);
				      prefsEditor.putString("key_post_plug", postPlug);
				      prefsEditor.commit();
				      prePostPlugPref.setSummary(prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_network"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preNetwork = pre;
					 postNetwork = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_network", preNetwork);
				      prefsEditor.putString("key_post_network", postNetwork);
				      prefsEditor.commit();
				      prePostNetworkPref.setSummary(preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_memo"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preMemo = pre;
					 postMemo = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_memo", preMemo);
				      prefsEditor.putString("key_post_memo", postMemo);
				      prefsEditor.commit();
				      prePostMemoPref.setSummary(preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_timer"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preTimer = pre;
					 postTimer = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_timer", preTimer);
				      prefsEditor.putString("key_post_timer", postTimer);
				      prefsEditor.commit();
				      prePostTimerPref.setSummary(preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_memory"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preMemory = pre;
					 postMemory = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_memory", preMemory);
				      prefsEditor.putString("key_post_memory", postMemory);
				      prefsEditor.commit();
				      prePostMemoryPref.setSummary(preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_prepost_volume"))
		{
			TwoFieldDialog twoFieldDialog = new TwoFieldDialog(this, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume)
			{
				 @Override
				 public boolean onSubmit(String pre, String post)
				 {
					 preVolume = pre;
					 postVolume = post;
				      prefsEditor = prefs.edit();
				      prefsEditor.putString("key_pre_volume", preVolume);
				      prefsEditor.putString("key_post_volume", postVolume);
				      prefsEditor.commit();
				      prePostVolumePref.setSummary(preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
					 return true;
				 }
			};
			twoFieldDialog.show();
		}
		else if(preference.getKey().equals("key_showtime_reorder"))
		{
	    	// Request 1 reloads the affected preferences from storage when the reorder screen
	    	// returns.
	    	startActivityForResult(new Intent(this, ShowTimeDragListActivity.class), 1);
			return true;
		}
		else if(preference.getKey().equals("key_privacy_policy"))
		{
			// Opens the privacy page in a viewer; an exception from the launch is swallowed.
			try
			{
				String privacyPolicyString = getString(R.string.str_privacy_policy_site);
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyString));
		        startActivity(browserIntent);
			}
			catch(Exception e){}
			return true;
		}

		return false;
	}
	
    /**
     * For a nested PreferenceScreen shown as its own dialog, gives the dialog a new drawable built
     * from this window's background. The nested screen then has the same background as the themed
     * main screen. The method returns false in every case.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference)
    {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if(preference!=null)
            if(preference instanceof PreferenceScreen)
                if(((PreferenceScreen)preference).getDialog()!=null)
                    ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());

        return false;
    }

	/**
	 * Dispatches on request code: 1 reorder, 3 usage access, 11 overlay permission, 20 memo, 21
	 * date format, 22 sync server. Any other code, including 2 and 10, does nothing here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		super.onActivityResult(requestCode, resultCode, result);
		
		// Reloads every affected list and checkbox from storage so the widgets show what is stored
		// now. The lists use the same index-into-options rule as onCreate.
		if(requestCode == 1)
		{
			int dateFormatSelected = Integer.parseInt(prefs.getString("key_showtime_date_on", "0"));
			datePref.setValueIndex(dateFormatSelected);
			datePref.setSummary(dateOptions[dateFormatSelected]);
			
			CheckBoxPreference pref = (CheckBoxPreference)findPreference("key_showtime_time_on");
			pref.setChecked(prefs.getBoolean("key_showtime_time_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_showtime_show_second");
			pref.setChecked(prefs.getBoolean("key_showtime_show_second", false));

			pref = (CheckBoxPreference)findPreference("key_showtime_show_battery");
			pref.setChecked(prefs.getBoolean("key_showtime_show_battery", false));
			
			int temperatureSelected = Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0"));
			temperaturePref.setValueIndex(temperatureSelected);
			temperaturePref.setSummary(temperatureOptions[temperatureSelected]);

			pref = (CheckBoxPreference)findPreference("key_showtime_plug_on");
			pref.setChecked(prefs.getBoolean("key_showtime_plug_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_showtime_network_on");
			pref.setChecked(prefs.getBoolean("key_showtime_network_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_showtime_memo_on");
			pref.setChecked(prefs.getBoolean("key_showtime_memo_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_timer_on");
			pref.setChecked(prefs.getBoolean("key_timer_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_showtime_memory_on");
			pref.setChecked(prefs.getBoolean("key_showtime_memory_on", false));
			
			pref = (CheckBoxPreference)findPreference("key_showtime_volume_on");
			pref.setChecked(prefs.getBoolean("key_showtime_volume_on", false));
		}
		else if(requestCode == 3)
		{
			// Usage access is tested by querying daily usage over the last 1000*1000 ms, about
			// 16.7 minutes. A non-empty result is recorded as access granted, and a null or empty
			// one as not granted. The app-list toggle that was refused earlier then has to be made
			// again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
		
		        UsageStatsManager usage = (UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
		        long now = System.currentTimeMillis();
		        List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000*1000, now);
		        if (stats != null && stats.size() > 0)
		        {
			    	prefEditor.putBoolean("key_showtime_usage_access",  true);
		        }
		        else
		        {
			    	prefEditor.putBoolean("key_showtime_usage_access",  false);
		        }
		        
		    	prefEditor.commit();
			}
		}
		else if(requestCode == 11)
		{
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    {
    			// If the permission is denied, a toast is shown and a stored clock flag is
    			// cleared. If it is granted, the clock flag is set, the checkbox follows it, and
    			// the service starts unless it is already running.
    			if (!Settings.canDrawOverlays(this))
    			{
    		    	Toast.makeText(this, getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
    		    	if(prefs.getBoolean("key_showtime_on", false))
    		    	{
						prefsEditor = prefs.edit();
				    	prefsEditor.putBoolean("key_showtime_on",  false);
				    	prefsEditor.commit();
						if(showTimeOnPref.isChecked())
							showTimeOnPref.setChecked(false);
    		    	}
    			}
    			else
    			{
    				if(!prefs.getBoolean("key_showtime_on", false))
    				{
				    	prefsEditor = prefs.edit();
				    	prefsEditor.putBoolean("key_showtime_on",  true);
				    	prefsEditor.commit();
						if(!showTimeOnPref.isChecked())
							showTimeOnPref.setChecked(true);
				    	
				    	if(!ShowTimeService.serviceRunning)
				    	{
						     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						         startForegroundService(new Intent(this, ShowTimeService.class));
						     else
						    	 startService(new Intent(this, ShowTimeService.class));
						     ShowTimeService.updateWidget(this,  true);
				    	}
    				}
    			}
		    }
		}
		else if(requestCode == 20)
		{
			// Only RESULT_OK updates the memo; a cancelled input screen leaves the memo as it was.
			if(resultCode == RESULT_OK)
			{
				memoText = result.getExtras().getString("MEMO_TEXT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_showtime_memo", memoText);
				prefsEditor.commit();
				memoPref.setSummary(memoText);
			}
		}
		else if(requestCode == 21)
		{
			if(resultCode == RESULT_OK)
			{
				// The edited format is stored under key_date_format and shown. The list index
				// committed before the editor opened already points at the custom option.
				dateFormat = result.getExtras().getString("DATE_FORMAT_EDIT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_date_format", dateFormat);
				prefsEditor.commit();
				datePref.setSummary(dateFormat);
			}
		}
		else if(requestCode == 22)
		{
			if(resultCode == RESULT_OK)
			{
				// The sync-server editor reuses the memo input screen, so the address comes back
				// in the MEMO_TEXT extra. It is then saved and shown, and a sync is requested.
				syncServerUrl = result.getExtras().getString("MEMO_TEXT");
				prefsEditor = prefs.edit();
				prefsEditor.putString("key_sync_server_url", syncServerUrl);
				prefsEditor.commit();
				syncServerPref.setSummary(syncServerUrl);
				ShowTimeService.syncWithServer(this);
			}
		}
	}
	
    /**
     * Opens a mail chooser whose body adds a report block: package, app version, OS release,
     * device model, screen size and three settings states. Each state reads NO or DONE on API 23
     * and up and N/A below. A failed package lookup leaves those two lines empty, and a failed
     * chooser launch is ignored.
     */
    private void sendFeedbackEmail()
    {
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
		        "mailto", "feedback@mail.example", null));
	    String subject = getResources().getString(R.string.str_config_etc_email_subject);
	    String message = getResources().getString(R.string.str_config_etc_email_message);
	    String title = getResources().getString(R.string.str_config_etc_email);
	    String deviceInfo = "";
	    String packageInfo = "";
	    String versionInfo = "";
	    String osVersion = "";
	    String screenSize = "";
	    String backgroundInfo = "";
	    String batteryOpt = "";
	    String overlayCheck = "";
	    
	    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	    // Height comes first, so a display 1080 wide and 2160 tall reads "2160 x 1080".
	    screenSize = "Screen Size : " + screenHeight + " x " + screenWidth + "\n";

	    try
	    {
		    PackageManager pm = this.getPackageManager();
		    PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
		    packageInfo = "Package : " + info.packageName + "\n";
		    versionInfo = "App Version : " + info.versionName + "\n";
	    }
	    catch(PackageManager.NameNotFoundException e){
	    }
	    osVersion = "Android Version : " + Build.VERSION.RELEASE+"\n";
	    deviceInfo = "Deivce : " + Build.MODEL+"\n";
	    backgroundInfo = "Background Setting : ";
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	     	// The background line reports key_background_setting as stored, unlike the battery and
	     	// overlay lines, which query the system.
	     	if(!prefs.getBoolean("key_background_setting",false))
	     	{
	     		backgroundInfo += "NO\n";
	     	}
	     	else
	     	{
	     		backgroundInfo += "DONE\n";
	     	}
	    }
	    else
	    {
	    	backgroundInfo += "N/A\n";
	    }
	    batteryOpt = "Optimization Setting : ";
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	     	if (!((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()))
	     	{
	     		batteryOpt += "NO\n";
	     	}
	    	else
	    	{
	    		batteryOpt += "DONE\n";
	    	}
    	}
	    else
	    {
	    	batteryOpt += "N/A\n";
	    }

	    overlayCheck = "Overlay Setting : ";
		   // Overlay state is reported from API 23, where the permission starts. Older devices get N/A.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		   {
			   if (!Settings.canDrawOverlays(this))
			   {
				   overlayCheck += "NO\n";
			   }
			   else
			   {
				   overlayCheck += "DONE\n";
			   }
		   }
		   else
		   {
			   overlayCheck += "N/A\n";
		   }
	    
	    subject = "[" + getResources().getString(R.string.str_app_name) + "] " + subject;
	    message = "\n************************\n" + message + packageInfo + versionInfo + osVersion + deviceInfo + screenSize + backgroundInfo + batteryOpt + overlayCheck + "************************\n";
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		try
		{
			startActivity(Intent.createChooser(intent, title));
		}
		catch(Exception e){}
    }

    /**
     * Sends plain text through a chooser. The subject is "[app] subject", and the body is "[app]",
     * a newline, the store address chosen by ShowTimeService.isPopupShown, and the share message.
     */
    private void shareApp()
    {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
	    String url = "";
	    if(ShowTimeService.isPopupShown)
	    	url = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
	    else
	    	url = getResources().getString(R.string.str_config_etc_google_url) + '\n';
	    
	    String appName = getResources().getString(R.string.str_app_name);
	    String subject = getResources().getString(R.string.str_config_etc_share_subject);
	    String message = getResources().getString(R.string.str_config_etc_share_message);
	    String title = getResources().getString(R.string.str_config_etc_share);

	    subject = "[" + appName + "] " + subject;
	    message = "[" + appName + "]\n" + url + message;
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		try
		{
			startActivity(Intent.createChooser(intent, title));
		}
		catch(Exception e){}
    }

  /**
   * From API 29 both fine and background location must be granted. Before that only fine location
   * counts, and the background result is ignored.
   */
  private boolean hasLocationPermission() {

	  boolean foregroundPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED);
	  boolean backgroundPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION ) == PackageManager.PERMISSION_GRANTED);
	  
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
	  {
		  return foregroundPermission && backgroundPermission;
	  }
	  else
		  return foregroundPermission;
	}

  /**
   * Applies the same grant rule as hasLocationPermission. If the permissions are already granted,
   * a dialog explains the need first and the request is made on OK; otherwise fine and background
   * location are requested at once. Both paths use code 100.
   */
  private void requestLocationPermission()
  {
	  boolean foregroundPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED);
	  boolean backgroundPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION ) == PackageManager.PERMISSION_GRANTED);
      boolean requiredPermissionGranted = foregroundPermission;
	  
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
	  {
		  requiredPermissionGranted = foregroundPermission && backgroundPermission;
	  }
	  
	  if (requiredPermissionGranted)
	  {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(getString(R.string.str_showtime_ssid_on));
		  String message;
		  
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		    {
		    	message = getString(R.string.str_grant_location_permission) + '\n' + getString(R.string.str_grant_location_permission_using_app) + '\n' + getString(R.string.str_grant_location_permission_always);
		    }
		    else
		    {
		    	message = getString(R.string.str_grant_location_permission) + '\n';
		    }
		    
		  builder.setMessage(message);
		  builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		        ActivityCompat.requestPermissions(ShowTimeConfigActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
		      }
		    }).show();
	  }
	  else
	  {
	      ActivityCompat.requestPermissions(ShowTimeConfigActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
	  }
    }

    /**
     * Opens the date-format editor with the stored format, or the default string when none is
     * stored. Request 21 stores the edited format.
     */
    private void openDateFormatEditor()
    {
    	dateFormat = prefs.getString("key_date_format", getString(R.string.str_date_format_default));
    	
    	Intent intent = new Intent(this, ShowTimeDateFormatActivity.class);
    	intent.putExtra("DATE_FORMAT_EDIT", dateFormat);
    	startActivityForResult(intent, 21);
    }
    
    /**
     * Calls ShowTimeService.loadSyncServer, then passes syncServerUrl to the shared input screen
     * as the text to edit. Request 22 saves the result.
     */
    private void openSyncServerInput()
    {
    	ShowTimeService.loadSyncServer(this);
    	
    	Intent intent = new Intent(this, ShowTimeVoiceInputActivity.class);
    	intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
    	intent.putExtra("MEMO_EDIT", syncServerUrl);
    	startActivityForResult(intent, 22);
    }
    
	  /**
	   * The store button opens the rating page, and because a button click dismisses the dialog
	   * without cancelling it, no penalty applies. Later cancels the dialog, and done cancels it
	   * and then sets RATING_DONE. Cancelling by button or back runs the listener, which lowers a
	   * count above ratingPenalty by that amount, for example from 30 to 10.
	   */
	  public void showRatingDialog()
	  {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
              @Override
              public void onCancel(DialogInterface dialog)
              {
              	if(runCount > ratingPenalty)
              		runCount -= ratingPenalty;
            	    prefsEditor = prefs.edit();
            		prefsEditor.putInt("RUN", runCount);
            	    prefsEditor.commit();
              }});
          
		  builder.setTitle(getResources().getString(R.string.str_rate_title));
		  builder.setMessage(getResources().getString(R.string.str_rate_msg));
		  builder.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener()
		  {
		        public void onClick(DialogInterface dialog, int which)
		        {
	                	openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		        }});
		  builder.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which){dialog.cancel();}});
		  builder.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which)
		  {
			  dialog.cancel();
			    prefsEditor = prefs.edit();
		    	prefsEditor.putBoolean("RATING_DONE",  true);
		    	prefsEditor.commit();
		  }});
		  builder.show();
	  }
	  
	  /**
	   * Codes 10 and 11 open this package's overlay settings page, using the code as the request
	   * code, only when the permission is not granted. Code 12 requests location permission when
	   * it is not held and otherwise shows the location settings dialog. Any other code does
	   * nothing.
	   */
	  public void requestPermissionForCode(int code)
	  {
		  switch(code)
		  {
		  case 10:
		  case 11:
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			    {
			    	if (!Settings.canDrawOverlays(this))
			    	{
				        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())), code);
			    	}
			    }
			    break;
		  case 12:
			  {
				  if(!hasLocationPermission())
				  {
					  requestLocationPermission();
				  }
				  else
				  {
					  showGpsSettingsDialog();
				  }
			  }
			  break;
		  }
	  }
	  
    /**
     * Handles only code 100. Index 0 is fine location and index 1 is background location, in the
     * order requested. On API 29 and up, both granted checks the option. Fine-only still checks it
     * but shows a dialog leading to the app's details settings, and a fine denial unchecks it with
     * that dialog. Below API 29 only the fine result is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
      if (requestCode == 100 && results.length > 0)
      {
    	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    	  {
	          if (results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED)
	          {
	            ssidPref.setChecked(true);
	          }else
	          {
	            if (results[0] == PackageManager.PERMISSION_GRANTED)
	            {
		            ssidPref.setChecked(true);
	            }
	            else
	            {
		            ssidPref.setChecked(false);
	            }
	            
	      		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      		  builder.setTitle(getString(R.string.str_showtime_ssid_on));
	      		  String message = getString(R.string.str_grant_location_permission) + '\n' + getString(R.string.str_grant_location_permission_using_app) + '\n' + getString(R.string.str_grant_location_permission_always);
	      		  builder.setMessage(message);
	      		  builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
	      		  {
	      		        @Override
	      		        public void onClick(DialogInterface dialog, int which)
	      		        {
	                      Intent appInfo = new Intent();
	                      appInfo.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                      appInfo.setData(Uri.fromParts("package", "wan.util.showtime", null));
	                      appInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                      startActivity(appInfo);
	      		        }
	      		      }).show();
	          }	  
    	  }
    	  else
    	  {
	          if (results[0] == PackageManager.PERMISSION_GRANTED)
	          {
	            ssidPref.setChecked(true);
	          }
	          else
	          {
		            ssidPref.setChecked(false);
	      		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      		  builder.setTitle(getString(R.string.str_showtime_ssid_on));
	      		  String message = getString(R.string.str_grant_location_permission) + '\n';
	      		  builder.setMessage(message);
	      		  builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	      		        @Override
	      		        public void onClick(DialogInterface dialog, int which) {
	      		            Intent appInfo = new Intent();
	  	                    appInfo.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	  	                    appInfo.setData(Uri.fromParts("package", "wan.util.showtime", null));
	  	                    appInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  	                    startActivity(appInfo);
	      		        }
	      		      }).show();
	          }	  
    	  }
      }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. A provider query that
     * throws counts as disabled.
     */
    public boolean isLocationEnabled()
    {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try
        {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception e)
        {
        }
        
        try
        {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception e)
        {
        }
        
        if(gpsEnabled || networkEnabled)
            return true;
        return false;
    }

    /**
     * The Handler is created on the calling main thread, so the worker's message runs
     * handleMessage there, where dialogs can be shown. A message with what 1 means a newer version
     * was found that has not been declined.
     */
    public void startVersionCheck()
    {
    	versionHandler = new Handler()
    	{
    	    public void handleMessage(Message msg)
    	    {
    	    	// While ShowTimeService.isSyncing is set, the dialog is shown regardless of the
    	    	// message. Otherwise it is shown only for what == 1, and any exception from
    	    	// showing it is swallowed.
    	    	if(ShowTimeService.isSyncing)
    	    	{
    	    		showUpdateDialog();
        	    }
    	    	else if(msg.what == 1)
    	    	{
    	            try
    	            {
    	            	showUpdateDialog();
    	            }
    	            catch(Exception e){}
    	        }
    	    }
    	};

    	versionCheckThread = new VersionCheckThread(versionHandler);
    	versionCheckThread.start();
    }
    
    /**
     * Runs the network fetch off the main thread and sends one message at the end, with what 0
     * unless a prompt is due.
     */
    class VersionCheckThread extends Thread
    {
    	Handler handler;
    	VersionCheckThread(Handler handler)
    	{
    		this.handler = handler;
    	}
    	
    	public void run()
    	{
    		Message msg = new Message();
    		msg.what = 0;

        	try
        	{
        		latestVersionCode = fetchLatestVersionCode();
        		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            	installedVersionCode = pInfo.versionCode;
        		
        		// A prompt is due only for a version newer than both the installed one and the
        		// last declined one (UPDATE_DONE). For example, with installed 120, latest 125 and
        		// declined 125, what stays 0; latest 126 sets it to 1. Any exception, including a
        		// failed package lookup, leaves it at 0.
        		if(latestVersionCode > installedVersionCode)
        		{
        			int declinedVersionCode = prefs.getInt("UPDATE_DONE", 0);
        			if(latestVersionCode > declinedVersionCode)
        				msg.what = 1;
        		}
        	}
        	catch(Exception e){}
        	
    		handler.sendMessage(msg);
    	}
    }
    
	/**
	 * Only the mobile and Wi-Fi network types count. Other types, or any exception, give false.
	 */
	public final boolean isNetworkConnected()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null)
			{
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean isMobileAvailable = false;
				boolean isWifiAvailable = false;
				if(mobile != null)
					isMobileAvailable = mobile.isConnected();
				if(wifi != null)
					isWifiAvailable = wifi.isConnected();

				if(isMobileAvailable||isWifiAvailable)
				{
					return true;
				}
            }
		}
		catch(Exception e){}
		
		return false;
	}

    /**
     * Downloads the store page into one string, adding a newline after each line. A failed
     * download leaves the string empty, which the parse below turns into 0.
     */
    int fetchLatestVersionCode()
    {
    	int parsedVersionCode = 0;
    	
	      String url = getResources().getString(R.string.str_config_etc_google_url);
	      StringBuilder sb = new StringBuilder();

	      try
	      {
	        URL storeUrl = new URL(url);
	        URLConnection connection = storeUrl.openConnection();

	        // The reader, and the connection's stream with it, is closed even when a read fails.
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream())))
	        {
	          String line = null;

	          while ((line = in.readLine()) != null)
	          {
	            sb.append(line + '\n');  
	          }
	        }
	      }
	      catch (Exception e){}

	      // The version number follows "Current Version" on the store page, after the "0.8." prefix
	      try
	      {
		      String rawString = sb.toString();
		      String currentVersionText = "Current Version";
		      String versionPrefix = "0.8.";
		      
		      // For example, with "...Current Version</div><span>0.8.125</span>", tokens[1] starts
		      // after the marker. The next "<" after the prefix ends the number, and "125" parses
		      // to 125. A page without the marker makes tokens[1] throw, and text that is not a
		      // number throws in parseInt; either way 0 is returned.
		      String[] tokens = rawString.split(currentVersionText);
		      int versionStart = tokens[1].indexOf(versionPrefix);
		      int versionEnd = tokens[1].indexOf("<",  versionStart+versionPrefix.length());
		      String versionText = tokens[1].substring(versionStart+versionPrefix.length(), versionEnd);
		      parsedVersionCode = Integer.parseInt(versionText.trim());
	      }
	      catch(Exception e){}

    	return parsedVersionCode;
    }
    
    /**
     * On API 23 and up the dialog is built on this activity with the holo light theme, otherwise
     * on the given context. Standard opens the system list of exemptions, easy asks directly for
     * this package, and later cancels the dialog. The cancel listener does nothing.
     */
    @SuppressLint("NewApi")
    public void showBatteryOptimizationDialog(Context context)
    {
		  AlertDialog.Builder builder;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
    	   builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
       }
       else
       {
    	   builder = new AlertDialog.Builder(context);
       }
       
       builder.setOnCancelListener(new DialogInterface.OnCancelListener()
       {
           @Override
           public void onCancel(DialogInterface dialog)
           {
           }});

		  builder.setTitle(getString(R.string.str_battery_optimization_title));
		  builder.setMessage(getString(R.string.str_battery_optimization_message));
		  builder.setNegativeButton(getString(R.string.str_battery_standard_setting), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which){
			  Intent intent = new Intent();
              intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
              startActivity(intent);
	            dialog.dismiss();}});
		  builder.setNeutralButton(getString(R.string.str_battery_easy_setting), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which){
			  Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
	        dialog.dismiss();}});
		  builder.setPositiveButton(getString(R.string.str_rate_later), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which){dialog.cancel();}});
		  builder.show();
    }
    
    /**
     * Shows the installed and latest codes, each with the prefix "0.8.", for example 0.8.120 and
     * 0.8.125. Update opens the store, later only cancels, and no stores latestVersionCode under
     * UPDATE_DONE so that version stops prompting.
     */
    public void showUpdateDialog()
    {
		  AlertDialog.Builder builder;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
       {
    	   builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
       }
       else
       {
    	   builder = new AlertDialog.Builder(this);
       }
       
       builder.setOnCancelListener(new DialogInterface.OnCancelListener()
       {
           @Override
           public void onCancel(DialogInterface dialog)
           {
           }});

		  builder.setTitle(getResources().getString(R.string.str_update_title));
		  builder.setMessage(getResources().getString(R.string.str_update_msg) + "\n" + getResources().getString(R.string.str_update_device_version) + ": 0.8." + installedVersionCode + '\n' + getResources().getString(R.string.str_update_latest_version) + ": 0.8." + latestVersionCode);
		  builder.setNegativeButton(getResources().getString(R.string.str_update_now), new DialogInterface.OnClickListener()
		  {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	openStoreLink(ShowTimeConfigActivity.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
		        }});
		  builder.setPositiveButton(getResources().getString(R.string.str_update_later), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which){dialog.cancel();}});
		  builder.setNeutralButton(getResources().getString(R.string.str_update_no), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which)
		  {
			  dialog.cancel();
			  SharedPreferences.Editor prefEditor = prefs.edit();
			  prefEditor.putInt("UPDATE_DONE",  latestVersionCode);
			  prefEditor.commit();
		  }});
		  builder.show();
    }
    
    /**
     * Without the popup flag, opens the marketId link and, if starting it throws, the googleId
     * link; only a successful first launch increments the run count. With the flag, a chooser
     * offers two stores: the first tries marketId and then googleId, the second tries tstoreId,
     * then marketId, then googleId. Each step moves to the next link when the launch throws.
     */
    public void openStoreLink(Context context, int marketId, int googleId, int tstoreId)
    {
       if(!ShowTimeService.isPopupShown)
       {
    	   	String storeLink = getResources().getString(marketId);
	     	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
	     	try
	     	{
	     		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     		startActivity(intent);
	     		incrementRunCount(getBaseContext());
	     	}
	     	catch(Exception e)
	     	{
        	   	String storeLink2 = getResources().getString(googleId);
    	     	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
    	     	try
    	     	{
    	     		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	     		startActivity(intent2);
    	     	}
    	     	catch(Exception e2){}
	     	}
	    }
	    else
	    {
	  	  AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  	  builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	  	  {
	  	        @Override
	  	        public void onCancel(DialogInterface dialog) {
	  	            dialog.cancel();
	  	        }});
	  	  builder.setTitle(context.getResources().getString(R.string.str_select));
		  builder.setNegativeButton(context.getResources().getString(R.string.str_google_play), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which)
		  {
		    	   	String storeLink = getResources().getString(marketId);
		    	     	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
		    	     	try
		    	     	{
		    	     		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	     		startActivity(intent);
		    	     		dialog.cancel();
		    	     	}
		    	     	catch(Exception e)
		    	     	{
		        	   	String storeLink2 = getResources().getString(googleId);
		    	     	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
		    	     	try
		    	     	{
		    	     		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	     		startActivity(intent2);
		    	     		dialog.cancel();
		    	     	}
		    	     	catch(Exception e2){}
		    	     	}
		    	    dialog.dismiss();}});
		  builder.setPositiveButton(context.getResources().getString(R.string.str_one_store), new DialogInterface.OnClickListener()
		  {public void onClick(DialogInterface dialog, int which)
		  {
	    	   	String storeLink = getResources().getString(tstoreId);
	    	     	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
	    	     	try
	    	     	{
	    	     		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	     		startActivity(intent);
	    	     		dialog.cancel();
	    	     	}
	    	     	catch(Exception e)
	    	     	{
	        	   	String storeLink2 = getResources().getString(marketId);
	    	     	Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
	    	     	try
	    	     	{
	    	     		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	     		startActivity(intent2);
	    	     		dialog.cancel();
	    	     	}
	    	     	catch(Exception e2)
	    	     	{
	            	   	String storeLink3 = getResources().getString(googleId);
        	    	     	Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink3));
        	    	     	try
        	    	     	{
        	    	     		intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    	     		startActivity(intent3);
        	    	     		dialog.cancel();
        	    	     	}
        	    	     	catch(Exception e3){
        	    	     	}
	    	     	}
	    	     	}
	    	    dialog.dismiss();}});
		  builder.show();
	    }
   }
    
    /**
     * Reads the stored count rather than the field and commits the result at once, so the checks
     * later in onResume see the new value.
     */
    public void incrementRunCount(Context context)
	  {
    	runCount = prefs.getInt("RUN", 1);
    	// The stored count (default 1) is increased and wrapped modulo runCountModulus, 0xFFFFFF =
    	// 16,777,215, so it stays positive. For example, a stored 29 becomes 30, which is a
    	// multiple of ratingInterval, so onResume checks for the rating prompt.
    	runCount = (runCount+1)%runCountModulus;	
	    prefsEditor = prefs.edit();
		prefsEditor.putInt("RUN", runCount);
	    prefsEditor.commit();
	  }
	/**
	 * The screen closes only on a second press within 2000 ms of the first. Presses at t and
	 * t+1500 ms close it, while presses at t and t+2500 ms only show the toast again and restart
	 * the window. A negative gap, as after a clock change, counts as a first press.
	 */
	public void onBackPressed()
	{
	    long currentTime = System.currentTimeMillis(); 
	    long gapTime = currentTime - lastBackPressTime;
	    
	    if( 0 <= gapTime && 2000 >= gapTime)
	    {
	    	super.onBackPressed();
	    }
	    else
	    {
			lastBackPressTime = currentTime; 
		    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
	    }
	}
	
    /**
     * Unchecks the network-name option before asking, so it stays off until the user turns it on
     * again after enabling location. OK opens the location source settings.
     */
    public void showGpsSettingsDialog()
    {
		ssidPref.setChecked(false);
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(getString(R.string.str_showtime_ssid_on));
		  builder.setMessage(getString(R.string.str_turn_on_gps_setting));
		  builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		          Intent callGPSSettingIntent = new Intent(
		                  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		          startActivity(callGPSSettingIntent);
		      }
		    }).show();    	
    }
}
