/*
 * Runs the settings screen for the time display service: it loads preference XML, shows each
 * stored value as a summary and starts or stops ShowTimeService2 as feature toggles change.
 * onCreate must run first, because it reads the default SharedPreferences, sets the theme and
 * language, and assigns the preference fields that every later handler uses. Changes arrive in
 * onPreferenceChange and clicks in onPreferenceClick. Edits made on other screens, and system
 * permission screens, come back through onActivityResult and onRequestPermissionsResult, matched
 * by request code. A background thread compares the store's listed version with the installed one
 * and replies through a Handler, while a run counter kept in prefs decides when the rating and
 * battery prompts appear in onResume.
 */
package wan.util.showtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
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
 * Acts as both the change listener and the click listener for the preferences registered in
 * onCreate. When onPreferenceChange returns false, the framework does not store the new value, and
 * several branches rely on this to keep a checkbox off until a permission or setting is in place.
 */
public class ShowTimeConfigActivity2 extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener {

	/**
	 * Default shared preferences of the application context. onCreate reads it before
	 * super.onCreate because the theme and language come from it, and every handler reads and
	 * writes settings through it.
	 */
	SharedPreferences prefs;
	/**
	 * Reassigned by each write just before commit(). commit writes synchronously, so the value is
	 * already stored when the next line reads prefs.
	 */
	SharedPreferences.Editor prefEditor;

	/**
	 * Static, like appListOnPref, syncOnPref, timerOnPref and adjustSecondPref, so the reference
	 * lives at class level and is replaced each time onCreate runs.
	 */
	static CheckBoxPreference showTimeOnPref;
	CheckBoxPreference fullscreenPref;
	CheckBoxPreference shakePref;
	ShowTimeColorPicker textColorPicker;
	CheckBoxPreference rainbowPref;

    /**
     * The rating prompt shows on resume when runCount is a multiple of this. Example: a stored RUN
     * of 29 becomes 30 in incrementRunCount, and 30 % 30 is 0.
     */
    static int  ratingInterval  = 30;  // RATE US interval
    /**
     * Subtracted when the rating turn comes while offline, so the prompt is tried again sooner.
     * Example: 30 becomes 20, and the next turn comes when the count reaches 30 again.
     */
    static int  ratingDecrement = 10;  // RATE US decrement
	static int  ratingPenalty   = 20;  // RATE US penalty   
    /**
     * On API 23 and later, the battery optimization dialog shows when runCount is a multiple of 50
     * and the app is not exempt.
     */
    static int  batteryCheckInterval = 50;
    /**
     * UpdateCheckThread writes installedVersionCode and latestVersionCode on its own thread.
     * showUpdateDialog reads them on the UI thread once the handler message arrives.
     */
    int installedVersionCode = 0;
	int latestVersionCode = 0;

	// request codes
	static final int ACTION_REORDER_ITEMS           = 1;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them. Location
	 * permission requests use the separate literal code 100.
	 */
	static final int ACTION_SHOW_APP_LIST           = 2;
	static final int ACTION_USAGE_STATS             = 3;
	/**
	 * onCreate passes the INIT code and onPreferenceChange passes the plain overlay code.
	 */
	static final int ACTION_OVERLAY_PERMISSION_INIT = 10;
	static final int ACTION_OVERLAY_PERMISSION      = 11;
	static final int ACTION_REQUEST_LOCATION        = 12;
	static final int ACTION_EDIT_MEMO               = 20;
	static final int ACTION_EDIT_DATE_FORMAT        = 21;
	static final int ACTION_EDIT_SYNC_SERVER        = 22;
	
	/**
	 * Display labels loaded from string arrays in onCreate. Each ListPreference value is parsed as
	 * an integer and used as an index into its matching array for the summary, so stored values
	 * must stay within the array length.
	 */
	String[] positionOptions;
	String[] rotationOptions;
	String[] temperatureOptions;
	String[] themeOptions;
	String[] shakeOptions;
	String[] fontOptions;
	String[] dateOptions;
	String[] burnIntervalOptions;
	String[] burnDistanceOptions;
	String[] languageOptions;
    String[] syncServerOptions;
    String[] autoSyncIntervalOptions;
    String[] timePrecisionOptions;

	/**
	 * Text placed before and after each shown item; each summary reads pre + label string + post.
	 * onCreate loads them with per-item defaults, and the TwoFieldDialog submit handlers rewrite
	 * them.
	 */
	String preDate;
	String postDate;
	String preTime;
	String postTime;
	String preBattery;
	String postBattery;
	String preTemperature;
	String postTemperature;
	String prePlug;
	String postPlug;
	String preNetwork;
	String postNetwork;
	String preMemo;
	String postMemo;
	String preTimer;
	String postTimer;
	String preMemory;
	String postMemory;
	String preVolume;
	String postVolume;
	
	/**
	 * memoText, syncServerUrl and dateFormat cache the stored value that is handed to the matching
	 * editor. Each is replaced when that editor returns RESULT_OK.
	 */
	String memoText = "";
    String syncServerUrl = "";
    String dateFormat = "";
    /**
     * Timer length in seconds, 600 by default. It is static, so a value set from the picker is
     * kept at class level.
     */
    static int timerSeconds;
    /**
     * 0 selects the white theme and 1 the black theme, in onCreate and around the timer picker.
     * Any other value leaves the default theme.
     */
    static int themeType;

	CheckBoxPreference switchOnPref;
	static CheckBoxPreference appListOnPref;
	CheckBoxPreference textPosPref;
	CheckBoxPreference show24HourPref;
	CheckBoxPreference showAmPmPref;
	CheckBoxPreference darkModePref;
	
	CheckBoxPreference autoSyncPref;
	static CheckBoxPreference syncOnPref;
	static CheckBoxPreference timerOnPref;
	CheckBoxPreference batteryOptPref;
	CheckBoxPreference ssidPref;
	CheckBoxPreference plugPref;
	ShowTimeProgress textPosXPref;
	ShowTimeProgress textPosYPref;
	
	/**
	 * Absolute end time of the timer in epoch milliseconds, or 0 when the timer is off. It is set
	 * in onPreferenceChange.
	 */
	static long timerEndMillis;
	
	/**
	 * Created in startUpdateCheck on the UI thread and handed to UpdateCheckThread as its reply
	 * target.
	 */
	Handler messageHandler; 
	UpdateCheckThread updateThread;	
	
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
	Preference memoPref;
	Preference timerTimePref;
	Preference reorderPref;
	Preference privacyPref;
	Preference ratePref;
	Preference otherPref;
	Preference emailPref;
	Preference sharePref;
	
	ListPreference datePref;
	ListPreference gravityPref;
    ListPreference rotationPref;
	ListPreference fontPref;
	ListPreference temperaturePref;
	ListPreference burnIntervalPref;
	ListPreference burnDistancePref;
	ListPreference shakeLevelPref;
	ListPreference themePref;
	
	RingtonePreference timerSoundPref;
	ListPreference languagePref;
	ListPreference syncServerPref;
	ListPreference autoSyncIntervalPref;
	ListPreference timePrecisionPref;
	static ShowTimeProgressFloat adjustSecondPref;
	
	/**
	 * Run counter stored under RUN. It is incremented on each resume and wrapped by
	 * runCountModulus.
	 */
	int runCount = 1;
	/**
	 * 0xFFFFFF is 16777215. The count wraps to 0 when it reaches this value, which keeps it far
	 * below int overflow.
	 */
	int runCountModulus = 0xFFFFFF;
	/**
	 * Time of the last back press that showed the exit toast; 0 until the first press.
	 */
	long lastBackPressMillis = 0;
	
    private Button buttonPanel1;
	private Button buttonPanel2;
	/**
	 * Static, so the ads object created in onCreate is held at class level. onPause, onResume and
	 * onDestroy call into it.
	 */
	private static WanAds ads;
	
    /**
     * Opens a mail chooser whose subject and body carry device and setting details. Each status
     * line reads DONE or NO on API 23 and later and N/A below. A section whose lookup fails stays
     * an empty string.
     */
    private void sendFeedbackEmail() 
    {
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@showtime.example", null));
	    String subject  = getResources().getString(R.string.str_config_etc_email_subject);
	    String emailMessage = getResources().getString(R.string.str_config_etc_email_message);
	    String chooserTitle = getResources().getString(R.string.str_config_etc_email);
	    
	    String screenSize   = "";
	    String packageInfo  = "";
	    String versionInfo  = "";
	    String deviceInfo   = "";
	    String osVersion    = "";
	    String backgroundInfo = "";
	    String batteryOpt   = "";
	    String overlayCheck = "";
	    
	    // Screen Size
	    int screenWidth  = getWindowManager().getDefaultDisplay().getWidth();
	    // Reported as height x width. The deprecated Display getters give the current display size
	    // in pixels.
	    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	    screenSize = "Screen Size : "  + screenHeight +  " x " + screenWidth + "\n";
	    
	    // Package and Version Info
        try 
        {
            // The activity looks up its own package, so a lookup failure leaves the package and
            // version lines empty rather than stopping the mail.
            PackageInfo packageInfoObject = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageInfo = "Package : "+ packageInfoObject.packageName + "\n";
            versionInfo = "App Version : " + packageInfoObject.versionName + "\n";        
            
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        } 
        
        // OS and Device Info
        osVersion = "Android Version : " + Build.VERSION.RELEASE + "\n";
        deviceInfo = "Deivce : " + Build.MODEL + "\n";
        
        // Background Setting Info
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
	        // This stored flag is only read in this file; it is false when absent.
	        boolean backgroundSetting = prefs.getBoolean("key_background_setting", false);
	        if (backgroundSetting) backgroundInfo = "Background Setting : DONE" + "\n"; else backgroundInfo = "Background Setting : NO" + "\n";     
        }
        else
        {
        	backgroundInfo = "Background Setting : N/A" + "\n";
        }

        // Battery Optimization Info
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    	// isIgnoringBatteryOptimizations exists only from API 23, hence the version check.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {
    		if (pm.isIgnoringBatteryOptimizations(getPackageName()))
    			batteryOpt = "Optimization Setting : DONE" + "\n";	
    		else
    			batteryOpt = "Optimization Setting : NO" + "\n";
        }
        else
        {
        	batteryOpt = "Optimization Setting : N/A" + "\n";
        }
    	
    	// Overlay Permission Info
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    	{
    		// Settings.canDrawOverlays also needs API 23; below that the line reads N/A.
    		if (Settings.canDrawOverlays(this))
    			overlayCheck = "Overlay Setting : DONE" + "\n";
    		else
    			overlayCheck = "Overlay Setting : NO" + "\n";
    	}
    	else
        {
    		overlayCheck = "Overlay Setting : N/A" + "\n";
        }

		// The subject is the app name in brackets followed by the resource subject text.
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.str_app_name) + "] " + subject);
		// Body layout: a star banner, the resource message, then the package, version, OS, device,
		// screen, background, optimization and overlay lines, and a closing banner.
		intent.putExtra(Intent.EXTRA_TEXT,     "\n************************\n" + emailMessage + packageInfo + versionInfo + osVersion + deviceInfo + 
				screenSize + backgroundInfo + batteryOpt + overlayCheck + "************************\n");
	 
        try 
        {
            // A chooser failure is swallowed, so the tap then does nothing visible.
            startActivity(Intent.createChooser(intent, chooserTitle));                            
        } 
        catch (Exception e) 
        {
        }
    }
	
    /**
     * Shares a plain-text message through a chooser. The message holds the app name, a store URL
     * and the resource share text.
     */
    private void shareApp() 
    {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
				
		String url = "";
		
		// The share link points to the store selected by ShowTimeService.isPopupShown.
		if (ShowTimeService.isPopupShown)
			url = getResources().getString(R.string.str_config_etc_tstore_url) + '\n';
		else
			url = getResources().getString(R.string.str_config_etc_google_url) + '\n';
		
		String appName    = getResources().getString(R.string.str_app_name);
		String subject    = getResources().getString(R.string.str_config_etc_share_subject);
		String text       = getResources().getString(R.string.str_config_etc_share_message);
		String chooserTitle = getResources().getString(R.string.str_config_etc_share);

		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + appName + "] " + subject);
		// The URL ends with a newline, so the share text starts on its own line.
		intent.putExtra(Intent.EXTRA_TEXT,    "[" + appName + "]\n" + url + text);
	    
	    try 
	    {
	        startActivity(Intent.createChooser(intent, chooserTitle));                                    
	    } 
	    catch (Exception e) 
	    {
	    }
    }
    
    /**
     * On API 29 and later, location counts as granted only when both fine and background location
     * are granted. Below 29, fine location alone decides.
     */
    private boolean hasLocationPermission() 
	{
	    int fineLocationResult = 0;
	    int backgroundLocationResult = 0;
	    
		fineLocationResult = ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_FINE_LOCATION); 
	    backgroundLocationResult = ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_BACKGROUND_LOCATION); 
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
	    {
	    	if ((fineLocationResult == PackageManager.PERMISSION_GRANTED) && (backgroundLocationResult == PackageManager.PERMISSION_GRANTED))
	    		return true;
	    	else
	    		return false;    	
	    }
	    else
	    {
	    	if (fineLocationResult == PackageManager.PERMISSION_GRANTED) 
	    		return true; 
	    	else 
	    		return false; 
	    }
	}

	/**
	 * Requests fine and background location with code 100. When the needed grants are already
	 * present, an explanation dialog comes first and its OK button sends the request. Otherwise
	 * the request goes out at once.
	 */
	private void requestLocationPermission() 
	{
		boolean foregroundPermission = false;
		boolean backgroundPermission = false;
		boolean requiredPermissionGranted = false;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
	    {
	    	foregroundPermission = true; 
	    }
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) 
	    {
	    	backgroundPermission = true;
	    }
	    
	    // Same rule as hasLocationPermission: both grants from API 29, fine location alone before
	    // that.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
	    	requiredPermissionGranted = (foregroundPermission && backgroundPermission);
	    else
	    	requiredPermissionGranted = foregroundPermission;
	    		    
        if (requiredPermissionGranted) 
        {
			AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
			alertBox.setTitle(getString(R.string.str_showtime_ssid_on));
						
			String message = "";
			
			// From API 29 the message adds the lines about the while-in-use and always choices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				message = getString(R.string.str_grant_location_permission) + "\n" + 
					      getString(R.string.str_grant_location_permission_using_app) + "\n" + 
					      getString(R.string.str_grant_location_permission_always);
			}
			else
			{
				message = getString(R.string.str_grant_location_permission) + "\n";
			}
					
			alertBox.setMessage(message);
		
			alertBox.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() 
				{
			        public void onClick(DialogInterface dialog, int which) 
			        {
					    // The answer arrives in onRequestPermissionsResult, which acts only on
					    // code 100.
					    ActivityCompat.requestPermissions (ShowTimeConfigActivity2.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
			        }
				}).show();
        } 
        else 
        {
		    ActivityCompat.requestPermissions (ShowTimeConfigActivity2.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
        }
    }
    
    /**
     * Launches the date format editor seeded with the stored format, or the resource default. The
     * edited text returns under DATE_FORMAT_EDIT to onActivityResult.
     */
    private void openDateFormatEditor()
    {
    	dateFormat = prefs.getString ("key_date_format2", getString(R.string.str_date_format_default));
	    Intent intent = new Intent(this, ShowTimeDateFormatActivity.class);
	    intent.putExtra("DATE_FORMAT_EDIT", dateFormat);
	    startActivityForResult(intent, ACTION_EDIT_DATE_FORMAT);
    }
    
    /**
     * Reuses the voice input screen with the sync server title. The edited URL returns under
     * MEMO_TEXT with code ACTION_EDIT_SYNC_SERVER.
     */
    private void openSyncServerInput()
    {
    	ShowTimeService2.loadSyncServer(this);
	    Intent intent = new Intent(this, ShowTimeVoiceInputActivity.class);
	    intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_sync_server));
	    // syncServerUrl holds the value set in onCreate or by the last successful edit.
	    intent.putExtra("MEMO_EDIT", syncServerUrl);
	    startActivityForResult(intent, ACTION_EDIT_SYNC_SERVER);
    }
    
    /**
     * Builds a three-button rating prompt. Rate opens the store. Later cancels the dialog. Done
     * cancels it and stores RATING_DONE, so onResume stops showing the prompt. Each cancel path
     * also runs the penalty listener.
     */
    public void showRatingDialog() 
    {
        AlertDialog.Builder alertBox;
        
        alertBox = new AlertDialog.Builder(this);
        
        alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            	// dialog.cancel() fires this listener too, so "later" and "done" also pay the
            	// penalty. The count is reduced only when it is above 20, so it never drops to
            	// zero or below this way. Example: 30 becomes 10, and the dialog returns 20
            	// resumes later, at 30.
            	if (ShowTimeConfigActivity2.this.runCount > ShowTimeConfigActivity2.ratingPenalty)
            		ShowTimeConfigActivity2.this.runCount -= ShowTimeConfigActivity2.ratingPenalty;

            	// RUN is rewritten so the reduced count is what the next incrementRunCount reads.
            	prefEditor = prefs.edit();
            	prefEditor.putInt("RUN", runCount);
            	prefEditor.commit();
            }
        });
        
        // 메시지 대화상자 생성
        alertBox.setTitle(getResources().getString(R.string.str_rate_title));
        alertBox.setMessage(getResources().getString(R.string.str_rate_msg));

        alertBox.setNegativeButton(getResources().getString(R.string.str_rate_stars), 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Uses the same resource set as the rate preference, so the store choice
                	// follows the rules of openStoreLink.
                	openStoreLink(ShowTimeConfigActivity2.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
                }
            });
        
        alertBox.setPositiveButton(getResources().getString(R.string.str_rate_later), 
        	new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int which) 
                {
	                dialog.cancel();
                }
        	});
        
        alertBox.setNeutralButton(getResources().getString(R.string.str_rate_done), 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                	prefEditor = prefs.edit();
                	// onResume checks this flag before it shows the prompt again.
                	prefEditor.putBoolean("RATING_DONE", true);
                	prefEditor.commit();
                }
            });

        alertBox.show();
    }
    
    /**
     * The request code is passed on as the startActivityForResult code. onActivityResult has a
     * case only for ACTION_OVERLAY_PERMISSION, so the result of a launch made with
     * ACTION_OVERLAY_PERMISSION_INIT is not acted on there.
     */
    public void requestPermissionForCode(int requestCode)
    {
		// Both overlay codes share one branch; the code only decides which result case
		// onActivityResult reaches.
		switch (requestCode)
		{
			case ACTION_OVERLAY_PERMISSION_INIT:
			case ACTION_OVERLAY_PERMISSION:
	
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		        {
		        	// When overlay permission is already granted, nothing is launched and no
		        	// result comes back.
		        	if (!Settings.canDrawOverlays(this))
		        	{
		        		// The package URI opens the overlay settings for this app directly.
		        		Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
		        		startActivityForResult(overlayPermissionIntent, requestCode);
		        	}
		        }
		        break;
		        
			case ACTION_REQUEST_LOCATION:
			
	    		// If permission is missing, the request starts. If permission is present, the
	    		// location settings dialog opens instead, which also unchecks ssidPref.
	    		if (!hasLocationPermission())
	    			requestLocationPermission();
	    		else
	    			showLocationSettingsDialog();
		        break;
		}	
    }
    
    /**
     * Reads RUN (default 1), adds one, wraps the result and stores it. Example: a stored 59 gives
     * 60, a multiple of 30, so a rating turn comes but not a battery turn.
     */
    public void incrementRunCount (Context context)
    {    	
    	runCount = prefs.getInt("RUN", 1) +1;
    	// Wrap example: a stored 16777214 becomes 16777215, which wraps to 0.
    	runCount %= runCountModulus;
    	
    	prefEditor = prefs.edit();
    	prefEditor.putInt("RUN", runCount);    	
    	prefEditor.commit(); 
    }   
    
    /**
     * Without the popup, the market URL is tried first and the web Play URL is the fallback when
     * no app handles it. Only a successful first attempt counts as a run. With the popup, the
     * user chooses a store, and the ONE store button falls back from its own URL to the market URL
     * and then the web URL.
     */
    public void openStoreLink(Context context, int marketId, int googleId, int tstoreId)
    {
        if (!ShowTimeService.isPopupShown)
        {
	        String storeLink = getResources().getString(marketId);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
			
			try 
			{
				// FLAG_ACTIVITY_NEW_TASK opens the store in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				startActivity(intent);			
				// RUN advances here in addition to the increment in onResume, so leaving for the
				// store also moves the rating counter.
				incrementRunCount(getBaseContext());
			}
			catch (Exception e)
			{
		        // startActivity throws when no app handles the market URL, which brings control
		        // here to try the web URL.
		        String storeLink2 = getResources().getString(googleId);	
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
				
				try 
				{
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);		
				} 
				catch (Exception e2) 
				{
				}
			}
        }
        else
        {
            // The dialog is built on the given context, while the button handlers read resources
            // and start activities through this activity.
            AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
            
            alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                	dialog.cancel();
                }
            });
          
            alertBox.setTitle(context.getResources().getString(R.string.str_select));
          
            alertBox.setNegativeButton(context.getResources().getString(R.string.str_google_play), 
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {                   	
				        // The first button tries marketId, then googleId, and closes the dialog
				        // after whichever launch succeeds.
				        String storeLink = getResources().getString(marketId);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
						try 
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
							startActivity(intent);	
							dialog.cancel();
						} 
						catch (Exception e) 
						{
					        String storeLink2 = getResources().getString(googleId);
							Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
							try 
							{
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
								startActivity(intent2);	
								dialog.cancel();
							} 
							catch (Exception e2) 
							{
							}
						}
                        // Dismissing an already cancelled dialog has no further effect; when both
                        // launches fail, this closes the dialog.
                        dialog.dismiss();
                    }
                });
          
            alertBox.setPositiveButton(context.getResources().getString(R.string.str_one_store), 
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {		                    	
				        // The second button tries tstoreId, then marketId, then googleId, and
				        // stops at the first launch that does not throw.
				        String storeLink = getResources().getString(tstoreId);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
						try 
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
							startActivity(intent);	
							dialog.cancel();
						} 
						catch (Exception e) 
						{
					        String storeLink2 = getResources().getString(marketId);
							Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink2));
							try 
							{
								intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
								startActivity(intent2);	
								dialog.cancel();
							} 
							catch (Exception e2) 
							{
						        String storeLink3 = getResources().getString(googleId);
								Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink3));
								try 
								{
									intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
									startActivity(intent3);			
									dialog.cancel();
								}
								catch (Exception e3)
								{
								}
							}
						}                   	
                        dialog.dismiss();
                    }
                });
            alertBox.show();	
        }
    }
    
    /**
     * Shows the installed and latest version codes, each after the fixed 0.8. prefix, with buttons
     * to update now, update later, or never for this version.
     */
    public void showUpdateDialog() 
    {
        AlertDialog.Builder alertBox;
        
        // THEME_HOLO_LIGHT needs API 11; older versions use the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	alertBox = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        else
        	alertBox = new AlertDialog.Builder(this);
        
        alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            }
        });
        
        // 메시지 대화상자 생성
        alertBox.setTitle(getResources().getString(R.string.str_update_title));
        // Example: installed 55 and latest 57 display as 0.8.55 and 0.8.57.
        alertBox.setMessage(getResources().getString(R.string.str_update_msg) + "\n" + 
        				  	getResources().getString(R.string.str_update_device_version) + ": " + "0.8." + installedVersionCode + "\n" + 
        					getResources().getString(R.string.str_update_latest_version) + ": " + "0.8." + latestVersionCode);

        alertBox.setNegativeButton(getResources().getString(R.string.str_update_now), 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	openStoreLink(ShowTimeConfigActivity2.this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
                }
            });
        
        alertBox.setPositiveButton(getResources().getString(R.string.str_update_later), 
        	new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int which) 
                {
	                dialog.cancel();
                }
        	});
        
        alertBox.setNeutralButton(getResources().getString(R.string.str_update_no), 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	dialog.cancel();
                	SharedPreferences.Editor editor = prefs.edit();
                	// Storing the latest code makes UpdateCheckThread skip the prompt until a
                	// higher code appears.
                	editor.putInt("UPDATE_DONE", latestVersionCode);
                	editor.commit();
                }
            });

        alertBox.show();
    }
    
    /**
     * SuppressLint lets the API 23 settings actions compile. Both callers invoke this only on API
     * 23 and later.
     */
    @SuppressLint("NewApi") 
    public void showBatteryOptimizationDialog(Context context)
    {
    	AlertDialog.Builder alertBox = null;
        
        // On API 23 and later the builder uses this activity with the holo light theme; the
        // context argument is used only below 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	alertBox = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        else
        {
        	alertBox = new AlertDialog.Builder(context);
        }        
        
        alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            	
            }
        });
        
        alertBox.setTitle(getString(R.string.str_battery_optimization_title));
        alertBox.setMessage(getString(R.string.str_battery_optimization_message));
        
        alertBox.setNegativeButton(getString(R.string.str_battery_standard_setting), 
        	new DialogInterface.OnClickListener() 
        	{
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Opens the system list of battery optimization exemptions, where the user
                	// finds the app.
                	Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);  
                    startActivity(intent);
                    dialog.dismiss();
                }
        	});

        alertBox.setNeutralButton(getString(R.string.str_battery_easy_setting), 
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	Intent intent = new Intent();
                    // Asks for the exemption for this package directly; this action needs the
                    // package URI set as data.
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
        
        // The cancel button reuses the rate-later label.
        alertBox.setPositiveButton(getString(R.string.str_rate_later), 
    	new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
            }
    	});
        
        alertBox.show();
    }
    
    /**
     * True when either the GPS provider or the network provider is enabled. A provider check that
     * throws counts as disabled.
     */
    public boolean isGpsOrNetworkEnabled() 
    {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        
        try 
        {
        	gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } 
        catch (Exception ex) 
        {
        }
        
        try 
        {
        	networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } 
        catch (Exception ex) 
        {
        }
        
        if (gpsEnabled || networkEnabled)
        	return true;
        else        	
        	return false;
    }
	
	/**
	 * Downloads the store page text and reads the number that follows 0.8. after the Current
	 * Version marker. It returns 0 when the download or the parse fails. It does network I/O, so
	 * it runs on UpdateCheckThread.
	 */
	int fetchLatestVersion()
	{	
		String url = "";
		
	    StringBuilder pageText = new StringBuilder();
	    int result = 0;
	    
	    // Evaluates to 4, the length of the prefix skipped before the number.
	    int versionPrefixLength = "0.8.".length();
	    
		// The page is always the google_url resource, whatever isPopupShown says.
		url = getResources().getString(R.string.str_config_etc_google_url);
	    
  	    try
        {
            URL storeUrl = new URL(url); 	
            URLConnection conn = storeUrl.openConnection();   
  	
  	        // The reader, and the connection's stream with it, is closed even when a read fails.
  	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
  	        {
  	            String line;
  	        
  	            // Lines are joined with newlines. A read failure is swallowed, and parsing then
  	            // works on whatever text was read.
  	            while ((line=reader.readLine()) != null) 
  	            {
  	                pageText.append(line + "\n");
  	            }
  	        }
        }
        catch(Exception e)
        {
        }
  	    
        try
        {
      	    // If the marker text is absent, pageParts has one element and [1] throws, which the
      	    // catch below turns into 0.
      	    String[] pageParts = pageText.toString().split("Current Version");
      	    // Example: after the split, part [1] is '</div><span>0.8.57</span>'. indexOf finds
      	    // 0.8. at 12, so the start is 16 and the end is the next < at 18, giving the substring
      	    // 57.
      	    int versionStart = pageParts[1].indexOf("0.8.") + versionPrefixLength;
            int versionEnd = pageParts[1].indexOf("<", versionStart);

      	    // trim drops surrounding spaces; text that is not a number makes parseInt throw and
      	    // leaves the result at 0.
      	    result = Integer.parseInt(pageParts[1].substring(versionStart, versionEnd).trim());     	    
        }
        catch(Exception e)
        {
        }
  	    
        return result;
	}
	
    /**
     * The Handler is created on the calling (UI) thread, so handleMessage runs where dialogs can
     * be shown. ShowTimeService.isSyncing shows the dialog whatever the thread reported.
     */
    public void startUpdateCheck()
    {
        // handler for receiving msg from update thread
        messageHandler = new Handler() 
        {
        	@Override
        	public void handleMessage(Message msg) 
        	{
        		if (ShowTimeService.isSyncing)
        		{
        			showUpdateDialog();
        		}
        		else
        		{
            		// what is 1 only when the thread found a newer version that the user has not
            		// declined. Any exception while showing the dialog is swallowed.
            		if (msg.what == 1)
            		{
            			try
            			{
            				showUpdateDialog();
            			}
            			catch (Exception e)
            			{
            			}
            		}
        		}
        	}
        };   	

        // execute update thread
        updateThread = new UpdateCheckThread(messageHandler);
        // Each call starts one thread; onCreate makes the call once per creation.
        updateThread.start();                		
    }  
	
	/**
	 * Fetches the latest code and compares it with the installed versionCode and with the declined
	 * code stored under UPDATE_DONE. The run sends exactly one message to the reply handler.
	 */
	class UpdateCheckThread extends Thread
	{
		Handler replyHandler;
		
		UpdateCheckThread(Handler handler)
		{
			this.replyHandler = handler;
		}
		
		@Override
		public void run()
		{
			// what stays 0 unless every check passes, so an exception still sends a 0 message.
			Message replyMessage = new Message();
			replyMessage.what = 0;
			
			try
			{
        		latestVersionCode   = fetchLatestVersion();       		
        		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        		installedVersionCode = pInfo.versionCode;
        		
        		// Example: installed 55 and latest 57. With UPDATE_DONE at 56, or absent and read
        		// as 0, the reply is 1; with UPDATE_DONE at 57 it stays 0.
        		if (latestVersionCode > installedVersionCode)
        		{
        			// version the user chose to skip
        			int declinedVersionCode = prefs.getInt("UPDATE_DONE", 0);
        			
        			if (latestVersionCode > declinedVersionCode)
        			{
        				replyMessage.what = 1;
        			}
        		}        		
			}
			catch (Exception e) 
			{
			}			
			// sendMessage queues the message to the handler's thread, so the dialog code runs on
			// the UI thread.
			replyHandler.sendMessage(replyMessage); // send handler
		}
	}
			
	/**
	 * Reports only mobile or Wi-Fi connections. Other network types, a missing ConnectivityManager
	 * or an exception give false.
	 */
	public final boolean isNetworkConnected() 
	{
	    try 
	    {
	        // Get Connectivity Manager
	        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null)
	        {
	            // getNetworkInfo returns null for a type the device lacks, hence the null checks.
	            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	            boolean mobileConnected = false;
	            boolean wifiConnected = false;
	            
	            if (mobile != null)  mobileConnected = mobile.isConnected();
	            if (wifi != null)    wifiConnected = wifi.isConnected();
	            
	            if (mobileConnected || wifiConnected)
	            	return true;
	            else
	            	return false;	               
	        }
	    } 
	    catch (Exception e) 
	    {
	    }
		return false;
    }
	
	/**
	 * Unchecks the SSID option first, then offers to open the system location source settings.
	 */
	public void showLocationSettingsDialog()
	{
		ssidPref.setChecked(false);

		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setTitle(getString(R.string.str_showtime_ssid_on));
		alertBox.setMessage(getString(R.string.str_turn_on_gps_setting));
	
		alertBox.setPositiveButton(getResources().getString(android.R.string.ok),
			new DialogInterface.OnClickListener() 
			{
		        public void onClick(DialogInterface dialog, int which) 
		        {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);						
					startActivity(intent);
		        }
			}).show();
	}
	
    /**
     * Each case matches a request code; codes without a case are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult (requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    		case ACTION_REORDER_ITEMS:

				// refresh the items shown by the reorder screen
		   		int pos = Integer.parseInt(prefs.getString("key_showtime_date_on2", "0"));
				datePref.setValueIndex(pos);
				datePref.setSummary(dateOptions[pos]);
				
                // Each checkbox is re-read from prefs, so the screen matches the stored values
                // after returning from the reorder screen.
                CheckBoxPreference checkPref = (CheckBoxPreference)findPreference("key_showtime_time_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_time_on2", false));
        
                checkPref = (CheckBoxPreference)findPreference("key_showtime_show_second2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_show_second2", false));
                
                checkPref = (CheckBoxPreference)findPreference("key_showtime_show_battery2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_show_battery2", false));
				
		   		pos = Integer.parseInt(prefs.getString("key_showtime_temperature_on2", "0"));
		   		temperaturePref.setValueIndex(pos);
		   		temperaturePref.setSummary(temperatureOptions[pos]);
		   		
                checkPref = (CheckBoxPreference)findPreference("key_showtime_plug_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_plug_on2", false));
	       		
	       		checkPref = (CheckBoxPreference)findPreference("key_showtime_network_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_network_on2", false));
	       		
	       		checkPref = (CheckBoxPreference)findPreference("key_showtime_memo_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_memo_on2", false));
	       		
	            checkPref = (CheckBoxPreference)findPreference("key_timer_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_timer_on2", false));
	       		
	       		checkPref = (CheckBoxPreference)findPreference("key_showtime_memory_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_memory_on2", false));
	       		
	       		checkPref = (CheckBoxPreference)findPreference("key_showtime_volume_on2");
	       		checkPref.setChecked(prefs.getBoolean("key_showtime_volume_on2", false));
				break;
    					
    		case ACTION_USAGE_STATS:
    			
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    			{
        			UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        			
        			// Queries daily stats over the last 1,000,000 ms, about 16.7 minutes. A null
        			// or empty result is taken to mean usage access is not granted.
        			long currentMillis = System.currentTimeMillis();
        			long startMillis   = currentMillis - 1000*1000;
        			long endMillis     = currentMillis;
        			
        			List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startMillis, endMillis);
        			
        			if ((usageStatsList == null) || (usageStatsList.size() <= 0))
        			{       				
        				// onPreferenceChange reads this stored flag before it opens the app list.
        				prefEditor = prefs.edit();
        				prefEditor.putBoolean ("key_showtime_usage_access2", false);
        				prefEditor.commit();
        			}
        			else
        			{
        				prefEditor = prefs.edit();
        				prefEditor.putBoolean ("key_showtime_usage_access2", true);
        				prefEditor.commit();
        			}
    			}
    			break;
    			
    		case ACTION_EDIT_MEMO:

				// A cancelled editor keeps the old memo. With RESULT_OK, the new text is stored,
				// cached and shown as the summary.
				if (resultCode == Activity.RESULT_OK) 
				{
					Bundle extras = data.getExtras();
					memoText = extras.getString("MEMO_TEXT");
					
					prefEditor = prefs.edit();
					prefEditor.putString("key_showtime_memo2", memoText);

					prefEditor.commit();
					memoPref.setSummary(memoText);
				}				
    			break;
    			
    		case ACTION_OVERLAY_PERMISSION:
    			
		        // Handles the outcome of the overlay settings screen. The stored key_showtime_on2
		        // and its checkbox follow whether permission was granted, and a grant also starts
		        // the service when it is not running.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		        {
		        	if (!Settings.canDrawOverlays(this))
			        {
			        	Toast.makeText(this, getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
			        	
			        	// 실패하면 설정을 OFF로
			        	if (prefs.getBoolean("key_showtime_on2", false))
			        	{
							prefEditor = prefs.edit();
							prefEditor.putBoolean("key_showtime_on2", false);
							prefEditor.commit();
					
							if (showTimeOnPref.isChecked())  
								showTimeOnPref.setChecked(false);
						}
			        }
			        else
			        {
						// 성공하면 설정을 ON으로
			        	if (!prefs.getBoolean("key_showtime_on2", false))
			        	{
							prefEditor = prefs.edit();
							prefEditor.putBoolean("key_showtime_on2", true);
							prefEditor.commit();
					
							if (!showTimeOnPref.isChecked())  
								showTimeOnPref.setChecked(true);	        				
	        				
							if (!ShowTimeService2.isRunning)
							{
			    				Intent serviceIntent = new Intent(ShowTimeConfigActivity2.this, ShowTimeService2.class);
			    		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			    		    	{	    		    		
				    		    	startForegroundService(serviceIntent);
			    		    	}
			    		    	else
			    		    	{
				    		    	startService(serviceIntent);
			    		    	}		
			            		ShowTimeService2.updateWidget(ShowTimeConfigActivity2.this, true);
							}
			        	}
			        }        		
		        }
    			break;
    			
    		case ACTION_EDIT_DATE_FORMAT:
    			
				// Stores the custom date format and shows it as the date summary.
				if (resultCode == Activity.RESULT_OK) 
				{
					Bundle extras = data.getExtras();
					dateFormat = extras.getString("DATE_FORMAT_EDIT");
					
					prefEditor = prefs.edit();
					prefEditor.putString("key_date_format2", dateFormat);
					prefEditor.commit();
					datePref.setSummary(dateFormat);
				}    			
    			break;
    			
    		case ACTION_EDIT_SYNC_SERVER:
    			
				// Stores the custom server URL, shows it, and starts a sync with it.
				if (resultCode == Activity.RESULT_OK) 
				{
					Bundle extras = data.getExtras();
					syncServerUrl = extras.getString("MEMO_TEXT");
					
					prefEditor = prefs.edit();
					prefEditor.putString("key_sync_server_url2", syncServerUrl);
					prefEditor.commit();
					syncServerPref.setSummary(syncServerUrl);					
		    		ShowTimeService2.syncTime(this);
				}    			
    			break;
    	}
    }       
    
    @Override
    public void onBackPressed() 
    {
    	// A second press within 2000 ms of the one that showed the toast closes the screen.
    	// Example: presses at 10000 and 11500 ms give a gap of 1500 and exit, while a gap of 2500
    	// shows the toast again and restarts the window. A negative gap, from a clock change,
    	// counts as a first press.
    	long currentMillis = System.currentTimeMillis();
    	long gapMillis = currentMillis - lastBackPressMillis;
    	
        if (0 <= gapMillis && 2000 >= gapMillis) 
        {
            super.onBackPressed();
        } 
        else 
        {
        	lastBackPressMillis = currentMillis;
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_press_back_to_close) , Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {	
    	// prefs is set and the theme applied before super.onCreate, because setTheme must precede
    	// view creation.
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());       
		themeType  = Integer.parseInt (prefs.getString("key_showtime_theme", "0"));	
		
		// The language index is stored as a string. It is applied before the content view is
		// built, so resources load in that language.
		int languageType  = Integer.parseInt (prefs.getString("config_language_type", "0"));	                
        ShowTimeApplication.applyLanguage(this, languageType);
		
		// Theme values other than 0 and 1 leave the manifest theme.
		switch (themeType)
		{
			case 0:
				setTheme(R.style.MyWhiteTheme);
				break;
				
			case 1:
				setTheme(R.style.MyBlackTheme);
				break;
		}

        super.onCreate(savedInstanceState);         
        setContentView(R.layout.showtime_config);
        // Preferences come from config2.xml, and every findPreference below expects its key there.
        addPreferencesFromResource(R.xml.config2);
        
        ads = new WanAds (this);
        
		showTimeOnPref = (CheckBoxPreference)findPreference("key_showtime_on2");
		showTimeOnPref.setOnPreferenceChangeListener(this);
			
		fullscreenPref = (CheckBoxPreference)findPreference("key_showtime_fullscreen_on2");
		fullscreenPref.setOnPreferenceChangeListener(this);
			
		shakePref = (CheckBoxPreference)findPreference("key_showtime_shake_on2");
		shakePref.setOnPreferenceChangeListener(this);
		
		show24HourPref = (CheckBoxPreference)findPreference("key_showtime_show_24hour2");
		show24HourPref.setOnPreferenceChangeListener(this);
		
		showAmPmPref = (CheckBoxPreference)findPreference("key_showtime_show_ampm2");
		
		// AM/PM is disabled while 24-hour display is on; onPreferenceChange keeps the two in step.
		if (show24HourPref.isChecked())
			showAmPmPref.setEnabled (false);
				
		timerOnPref = (CheckBoxPreference)findPreference("key_timer_on2");
		timerOnPref.setOnPreferenceChangeListener(this);
		
		timerTimePref = findPreference("key_timer_time2");
		timerTimePref.setOnPreferenceClickListener(this);
		
		// Example: 600 s gives 00:10:00, and 3725 s gives 01:02:05.
		timerSeconds  = prefs.getInt("key_timer_time_sec2", 600);
		
		String strHour = String.format ("%02d", timerSeconds / 3600);
		String strMin = String.format ("%02d", timerSeconds % 3600 / 60);
		String strSec = String.format ("%02d", timerSeconds % 60);

        timerTimePref.setSummary (strHour + ":" + strMin + ":" + strSec);
		
		switchOnPref = (CheckBoxPreference)findPreference("key_showtime_switch_on");
		switchOnPref.setOnPreferenceChangeListener(this);
		
		appListOnPref = (CheckBoxPreference)findPreference("key_showtime_app_list_on2");
		appListOnPref.setOnPreferenceChangeListener(this);
		
		ssidPref = (CheckBoxPreference)findPreference("key_showtime_ssid_on2");
		ssidPref.setOnPreferenceChangeListener(this);
		
		// API 29 and later show the three-line permission hint, API 27 and 28 show the first line
		// only, and older versions keep the XML summary.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			ssidPref.setSummary (getString(R.string.str_grant_location_permission) + "\n" + 
								 getString(R.string.str_grant_location_permission_using_app) + "\n" + 
								 getString(R.string.str_grant_location_permission_always));			
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
			ssidPref.setSummary (getString(R.string.str_grant_location_permission));
		
		textColorPicker = (ShowTimeColorPicker)findPreference("key_showtime_text_color2");
		
		rainbowPref = (CheckBoxPreference)findPreference("key_showtime_text_color_rainbow2");
		rainbowPref.setOnPreferenceChangeListener(this);
		
		// Rainbow mode or dark mode each disable the single color picker; dark mode also replaces
		// its summary.
		if (rainbowPref.isChecked())
			textColorPicker.setEnabled (false);		
		
		darkModePref = (CheckBoxPreference)findPreference("key_darkmode_on2");
		darkModePref.setOnPreferenceChangeListener(this);
		
		if (darkModePref.isChecked())
		{
			textColorPicker.setEnabled (false);
			textColorPicker.setSummary(getString(R.string.str_darkmode_running));	
		}	
		
		emailPref = findPreference("config_etc_email");
		emailPref.setOnPreferenceClickListener(this);		
		
		sharePref = findPreference("config_etc_share");
		sharePref.setOnPreferenceClickListener(this);
		
		ratePref = findPreference("config_etc_rate");
		ratePref.setOnPreferenceClickListener(this);		
        
		otherPref = findPreference("config_etc_other");
		otherPref.setOnPreferenceClickListener(this);		
		
		autoSyncPref = (CheckBoxPreference)findPreference("key_auto_sync_on2");
		autoSyncPref.setOnPreferenceChangeListener(this);
		
		gravityPref = (ListPreference)findPreference("key_showtime_text_gravity2");
        rotationPref = (ListPreference)findPreference("key_showtime_text_rotation2");
		fontPref = (ListPreference)findPreference("key_showtime_text_font2");
		temperaturePref = (ListPreference)findPreference("key_showtime_temperature_on2");
		datePref = (ListPreference)findPreference("key_showtime_date_on2");
		timerSoundPref = (RingtonePreference)findPreference("key_timer_sound2");		
		languagePref = (ListPreference)findPreference("config_language_type");
		syncOnPref = (CheckBoxPreference)findPreference("key_showtime_sync_on2");
		syncOnPref.setOnPreferenceChangeListener(this);
		
		// A time sync runs on each creation while sync is enabled.
		if (syncOnPref.isChecked())
			ShowTimeService2.syncTime(this);
		
		shakeLevelPref = (ListPreference)findPreference("key_showtime_shake_level2");
		themePref      = (ListPreference)findPreference("key_showtime_theme");
		burnIntervalPref = (ListPreference)findPreference("key_burn_interval2");
		burnDistancePref = (ListPreference)findPreference("key_burn_distance2");
		syncServerPref = (ListPreference)findPreference("key_sync_server2");
		autoSyncIntervalPref = (ListPreference)findPreference("key_auto_sync_interval2");
		timePrecisionPref    = (ListPreference)findPreference("key_showtime_time_precision2");
		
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
		
		positionOptions     = getResources().getStringArray (R.array.str_array_text_position_options);
		rotationOptions     = getResources().getStringArray (R.array.str_array_text_rotation_options);
		fontOptions         = getResources().getStringArray (R.array.str_array_text_font_options);
		temperatureOptions  = getResources().getStringArray (R.array.str_array_temperature_options);
		dateOptions         = getResources().getStringArray (R.array.str_array_date_options);
		shakeOptions        = getResources().getStringArray (R.array.str_array_shake_options);
		themeOptions        = getResources().getStringArray (R.array.str_array_theme_options);
	    burnIntervalOptions = getResources().getStringArray (R.array.str_array_burn_interval_options);	
	    burnDistanceOptions = getResources().getStringArray (R.array.str_array_burn_distance_options);
	    languageOptions     = getResources().getStringArray (R.array.str_language_type_options);
	    syncServerOptions   = getResources().getStringArray (R.array.str_array_sync_server_options);	 
        autoSyncIntervalOptions = getResources().getStringArray (R.array.str_array_auto_sync_interval_options);
        timePrecisionOptions    = getResources().getStringArray (R.array.str_array_time_precision_options);
	    
		// Each summary starts from its stored value, used as an index into its options array.
		int pos = Integer.parseInt(gravityPref.getValue());
		gravityPref.setSummary(positionOptions[pos]);
		
		pos = Integer.parseInt(rotationPref.getValue());
		rotationPref.setSummary(rotationOptions[pos]);
		
		pos = Integer.parseInt(fontPref.getValue());
		fontPref.setSummary(fontOptions[pos]);
		
		pos = Integer.parseInt(temperaturePref.getValue());
		temperaturePref.setSummary(temperatureOptions[pos]);
		
		pos = Integer.parseInt(shakeLevelPref.getValue());
		shakeLevelPref.setSummary(shakeOptions[pos]);
		
        pos = Integer.parseInt(themePref.getValue());
		themePref.setSummary(themeOptions[pos]);
		
		pos = Integer.parseInt(burnIntervalPref.getValue());
		burnIntervalPref.setSummary(burnIntervalOptions[pos]);
		
		pos = Integer.parseInt(burnDistancePref.getValue());
		burnDistancePref.setSummary(burnDistanceOptions[pos]);	
		
		// The last sync server option stands for a custom URL, read from key_sync_server_url2 with
		// the first option as the default. Example: with 4 options, value 3 is custom and values 0
		// to 2 use their own text.
		pos  = Integer.parseInt(syncServerPref.getValue());
		
		if (pos == syncServerOptions.length -1)
		{
			syncServerUrl = prefs.getString("key_sync_server_url2", syncServerOptions[0]);
		}
		else
		{
			syncServerUrl = syncServerOptions[pos];
		}
		
   		syncServerPref.setSummary (syncServerUrl);
		
		pos = Integer.parseInt(datePref.getValue());
		
		// The last date option likewise stands for a custom format, which is shown as its own
		// summary.
		if (pos == dateOptions.length -1)
		{
			dateFormat = prefs.getString ("key_date_format2", getString (R.string.str_date_format_default));
		
			datePref.setSummary(dateFormat);
		}		
		else
		{
			datePref.setSummary(dateOptions[pos]);			
		}		
		
		pos = Integer.parseInt(autoSyncIntervalPref.getValue());
		autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[pos]);
		
        pos = Integer.parseInt(timePrecisionPref.getValue());
        timePrecisionPref.setSummary(timePrecisionOptions[pos]);
		
		// Only the language summary is wrapped; on any failure that summary is just left unset.
		try
		{
			pos = Integer.parseInt(languagePref.getValue());
			languagePref.setSummary(languageOptions[pos]);
		}
		catch (Exception e)
		{	
		}
		
        // The sound summary is filled only while the timer sound flag is on. A URI that yields no
        // ringtone falls back to the default ringtone title, and any failure blanks the summary.
        boolean soundOn = prefs.getBoolean("key_timer_sound_on2", false);
        
        if (soundOn)
        {
            String soundUri = prefs.getString("key_timer_sound2", "content://settings/system/notification_sound");
            
		    try
		    {
		    	Ringtone soundRingtone = RingtoneManager.getRingtone(this, Uri.parse(soundUri));
		    	
		        if (soundRingtone == null)
		        {
		        	soundRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
		        	timerSoundPref.setSummary(soundRingtone.getTitle(this));
		        }
		        else
		        {
		        	timerSoundPref.setSummary(soundRingtone.getTitle(this));
		        }
		    }    
		    catch (Exception e)
		    {
		    	timerSoundPref.setSummary("");
		    }												    	
        }
		
		memoPref = findPreference("key_showtime_memo2");
		memoPref.setOnPreferenceClickListener(this);
		
		memoText = prefs.getString("key_showtime_memo2", getResources().getString(R.string.str_memo));
		memoPref.setSummary(memoText);		
		
		textPosPref = (CheckBoxPreference)findPreference("key_showtime_text_pos_on2");
		textPosPref.setOnPreferenceChangeListener(this);
		
		textPosXPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_x2");
		textPosYPref = (ShowTimeProgress)findPreference("key_showtime_text_pos_y2");
		adjustSecondPref = (ShowTimeProgressFloat)findPreference("key_showtime_adjust_second2");
		
		// The switch toggle is removed below API 16, and the shake toggles are removed without an
		// accelerometer, so those options cannot be set there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("config_background_service");
			CheckBoxPreference switchOnPref = (CheckBoxPreference)findPreference("key_showtime_switch_on");
			preferenceCategory.removePreference(switchOnPref);
		}	
		
		if (!(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)))
		{
			PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("config_background_service");
			CheckBoxPreference shakeOnPref = (CheckBoxPreference)findPreference("key_showtime_shake_on2");
			ListPreference     shakeLevelPref = (ListPreference)findPreference("key_showtime_shake_level2");
			
			preferenceCategory.removePreference(shakeOnPref);
			preferenceCategory.removePreference(shakeLevelPref);		
		}
		
		// Below API 23 the battery option is removed and batteryOptPref stays null; each later use
		// sits behind an API 23 check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			PreferenceScreen rootScreen = (PreferenceScreen)findPreference("key_config_top_screen");
			CheckBoxPreference checkPref = (CheckBoxPreference)findPreference("key_battery_optimization");
			rootScreen.removePreference(checkPref);
		}
		else
		{
			batteryOptPref = (CheckBoxPreference)findPreference("key_battery_optimization");
			batteryOptPref.setOnPreferenceChangeListener(this);
			
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);						
			
			// The checkbox mirrors the system exemption state rather than a stored choice.
			if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
			{
				batteryOptPref.setChecked(true);	
			}
			else
			{
				batteryOptPref.setChecked(false);				
			}
		}		
		
		// Each prefix and suffix pair is loaded with its default and shown around the item label.
		// Example: the battery defaults give '(' + label + ')'.
		prePostDatePref = findPreference("key_prepost_date2");
		prePostDatePref.setOnPreferenceClickListener(this);
		preDate  = prefs.getString ("key_pre_date2", "");
		postDate = prefs.getString ("key_post_date2", "");
		
		prePostDatePref.setSummary (preDate + getResources().getString(R.string.str_prepost_date) + postDate);		
		
		prePostTimePref = findPreference("key_prepost_time2");
		prePostTimePref.setOnPreferenceClickListener(this);
		preTime  = prefs.getString ("key_pre_time2", "");
		postTime = prefs.getString ("key_post_time2", "");
		
		prePostTimePref.setSummary (preTime + getResources().getString(R.string.str_prepost_time) + postTime);
		
		prePostBatteryPref = findPreference("key_prepost_battery2");
		prePostBatteryPref.setOnPreferenceClickListener(this);
		preBattery  = prefs.getString ("key_pre_battery2", "(");
		postBattery = prefs.getString ("key_post_battery2", ")");
		
		prePostBatteryPref.setSummary (preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
		
		prePostTemperaturePref = findPreference("key_prepost_temperature2");
		prePostTemperaturePref.setOnPreferenceClickListener(this);
		preTemperature  = prefs.getString ("key_pre_temperature2", "[");
		postTemperature = prefs.getString ("key_post_temperature2", "]");
		
		prePostTemperaturePref.setSummary (preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
		
		prePostPlugPref = findPreference("key_prepost_plug2");
		prePostPlugPref.setOnPreferenceClickListener(this);
		prePlug  = prefs.getString ("key_pre_plug2", "[");
		postPlug = prefs.getString ("key_post_plug2", "]");
		
		prePostPlugPref.setSummary (prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);	
		
		prePostNetworkPref = findPreference("key_prepost_network2");
		prePostNetworkPref.setOnPreferenceClickListener(this);
		preNetwork  = prefs.getString ("key_pre_network2", "(");
		postNetwork = prefs.getString ("key_post_network2", ")");
		
		prePostNetworkPref.setSummary (preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);	
		
	    prePostMemoPref = findPreference("key_prepost_memo2");
		prePostMemoPref.setOnPreferenceClickListener(this);
		preMemo  = prefs.getString ("key_pre_memo2", "");
		postMemo = prefs.getString ("key_post_memo2", "");
		
		prePostMemoPref.setSummary (preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);	
		
	    prePostTimerPref = findPreference("key_prepost_timer2");
		prePostTimerPref.setOnPreferenceClickListener(this);
		preTimer  = prefs.getString ("key_pre_timer2", "[");
		postTimer = prefs.getString ("key_post_timer2", "]");

		prePostTimerPref.setSummary  (preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);	

	    prePostMemoryPref = findPreference("key_prepost_memory2");
		prePostMemoryPref.setOnPreferenceClickListener(this);
		preMemory  = prefs.getString ("key_pre_memory2", "(RAM:");
		postMemory = prefs.getString ("key_post_memory2", "MB)");

		prePostMemoryPref.setSummary  (preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);

	    prePostVolumePref = findPreference("key_prepost_volume2");
		prePostVolumePref.setOnPreferenceClickListener(this);
		preVolume  = prefs.getString ("key_pre_volume2", "(Vol:");
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		int maxVolume     = audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);		
		// The default volume suffix includes the music stream maximum; a maximum of 15 gives
		// '/15)'.
		postVolume = prefs.getString ("key_post_volume2", "/" + maxVolume + ")");
		
		prePostVolumePref.setSummary  (preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);
			
	    reorderPref = findPreference("key_showtime_reorder2");
	    reorderPref.setOnPreferenceClickListener(this);	    
	    
	    privacyPref = findPreference("key_privacy_policy");
	    privacyPref.setOnPreferenceClickListener(this);	    
        
		plugPref = (CheckBoxPreference)findPreference("key_showtime_plug_on2");		
	    // The plug summary lists AC, USB and the localized wireless word.
	    plugPref.setSummary("(AC/USB/" + getString(R.string.str_showtime_wireless) + ")");
		
		// handle Overlay Permission Check...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	requestPermissionForCode(ACTION_OVERLAY_PERMISSION_INIT);
        
        // auto start service...
		if (appListOnPref.isChecked() || showTimeOnPref.isChecked() || fullscreenPref.isChecked() || shakePref.isChecked() || switchOnPref.isChecked())
        {
            // The service starts when any of the five feature toggles is on and overlays are
            // allowed. Without overlay permission, only the clock checkbox is unchecked.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(this)))
    		{
    			showTimeOnPref.setChecked(false);
    		}
    		else
    		{
	    		// Checking isRunning avoids a second start while the service is up.
	    		if (!ShowTimeService2.isRunning)
		    	{
			    	Intent serviceIntent = new Intent(ShowTimeConfigActivity2.this, ShowTimeService2.class);
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			    	{	    		    		
			    		startForegroundService(serviceIntent);
			    	}
			    	else
			    	{
			    		startService(serviceIntent);
			    	}
					ShowTimeService2.updateWidget(this, true);			
		    	}					
	    	}        	
		}
		
        // bottom buttons
		buttonPanel1 = (Button)findViewById(R.id.buttonPanel1);
		  
 		buttonPanel1.setOnClickListener(new View.OnClickListener() 
	    {    		
			@Override
			public void onClick(View v) 
			{
				// finish is called before starting the other configuration screen, so this one
				// does not stay in the back stack.
				finish();	
				Intent intent = new Intent(ShowTimeConfigActivity2.this, ShowTimeConfigActivity.class);
				ShowTimeConfigActivity2.this.startActivity(intent);	
			}		  
		});
 		
        buttonPanel2 = (Button)findViewById(R.id.buttonPanel2);

        // The second button is styled bold and underlined; no click listener is set on it here.
        buttonPanel2.setTypeface(Typeface.DEFAULT_BOLD);
        buttonPanel2.setPaintFlags(buttonPanel2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	        
        // The update check runs only when online, or when ShowTimeService.isSyncing is set.
        if (ShowTimeService.isSyncing || isNetworkConnected())
        {
        	startUpdateCheck();
        }
    }
    
    @Override
    protected void onDestroy ()
    {
    	// The null check and the catch let teardown finish whatever destroyAd does.
    	super.onDestroy();
    	
    	try
    	{
    		if (ads != null)
    		{
    			ads.destroyAd();
    		}
    	}
    	catch (Exception e)
    	{
    	}
    }
    
	@Override
	public void onPause() 
	{
		super.onPause();	
		
		ads.pauseAd();  // Ads Pause
	}
	
    /**
     * Returns true to let the framework store newValue, and false to keep the old value. Keys
     * without a branch return false.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) 
    {
		// if preference is checked, run or stop service	
        if (preference.getKey().equals ("key_showtime_on2") || 
        	preference.getKey().equals ("key_showtime_switch_on") || 
        	preference.getKey().equals ("key_showtime_app_list_on2"))
        {          	
        	// Turning on: when overlay permission is missing, the overlay screen is launched and
        	// returning false keeps the box off; onActivityResult then handles the grant.
        	if ((Boolean) newValue) 
        	{
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        		{
        			requestPermissionForCode(ACTION_OVERLAY_PERMISSION);
        		}
        		
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	    	{
    	    		if (!Settings.canDrawOverlays(this))  
    	    		{
    	    			return false;            		
    	    		}
    	    	}
    	    	
				if (!ShowTimeService2.isRunning)
		    	{
			    	Intent serviceIntent = new Intent(ShowTimeConfigActivity2.this, ShowTimeService2.class);
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			    	{	    		    		
				    	startForegroundService(serviceIntent);
			    	}
			    	else
			    	{
				    	startService(serviceIntent);
			    	}
			    	ShowTimeService2.updateWidget(this, true);
				}

				// The app list also needs usage access on API 21 and later. Without the stored
				// flag, the usage access settings open and false keeps the box off, and the
				// ACTION_USAGE_STATS case later records whether access now works.
				if (preference.getKey().equals ("key_showtime_app_list_on2"))
				{
	                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (!prefs.getBoolean("key_showtime_usage_access2", false)))
	                {
	                	startActivityForResult (new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), ACTION_USAGE_STATS);            	
	    				Toast.makeText (this, getResources().getString (R.string.str_showtime_usage_stats), Toast.LENGTH_LONG).show();
	    				return false;
	                }
					else
					{
		            	// With access in place, the app list screen opens and the toggle is
		            	// accepted.
		            	startActivityForResult (new Intent (this, ShowTimeAppListActivity.class), ACTION_SHOW_APP_LIST);
					}
				}
			} 
			else 
			{
	        	// onPreferenceChange runs before the new value is stored, so prefs still hold the
	        	// old value of the preference being turned off. That is why the clock, switch and
	        	// app list flags count only when they are not the preference changing here. The
	        	// service stops only when no other stored feature flag still needs it.
	        	if ((prefs.getBoolean("key_showtime_on2", false) && (!preference.getKey().equals ("key_showtime_on2"))) || prefs.getBoolean("key_showtime_shake_on2", false) || prefs.getBoolean("key_showtime_fullscreen_on2", false) || (prefs.getBoolean("key_showtime_switch_on", false) && (!preference.getKey().equals ("key_showtime_switch_on"))) || (prefs.getBoolean("key_showtime_app_list_on2", false) && (!preference.getKey().equals ("key_showtime_app_list_on2"))))
		    	{
		    		// do nothing
		    	}
		    	else
		    	{
					// Example: turning the clock off while shake is stored true keeps the service
					// running; turning it off while every other flag is false stops it.
					Intent serviceIntent = new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class);
					stopService(serviceIntent);				
		    	}
			}
        } 
        else if (preference.getKey().equals ("key_showtime_ssid_on2"))
        {
        	// On API 27 and later, enabling needs location turned on and location permission
        	// granted. showLocationSettingsDialog unchecks the box while it points the user to the
        	// settings.
        	if ((Boolean)newValue)
        	{
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        		{        			
        	    	if (!isGpsOrNetworkEnabled())
        	    	{
        	    		showLocationSettingsDialog();
        	    	}
        	    	
	        		if (!hasLocationPermission()) 
	        			requestPermissionForCode(ACTION_REQUEST_LOCATION);        			
	        		// The dialog has unchecked the option, and it stays so until location is on.
	        		if (!isGpsOrNetworkEnabled())
	        			return false;
        		}        		
        	}
        }
        else if (preference.getKey().equals ("key_showtime_sync_on2"))
        {        
        	if ((Boolean)newValue)
        	{
        		ShowTimeService2.syncTime(this);
        	}
        	else
        	{
				// Turning sync off stores 0 under key_showtime_sync_sec2 and clears the summary.
				prefEditor = prefs.edit();
				prefEditor.putLong("key_showtime_sync_sec2", 0);
				prefEditor.commit();
        		syncOnPref.setSummary("");
        	}
        }
        else if (preference.getKey().equals ("key_battery_optimization"))
        {	
        	// Any tap shows the dialog and re-stores the current system exemption state. Returning
        	// false leaves the checkbox to onResume, which syncs it with the system.
        	if (!(Boolean)newValue)
        	{
            	Toast.makeText(this, getString(R.string.str_rate_done), Toast.LENGTH_SHORT).show();
        	}
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	{
            	showBatteryOptimizationDialog(this);

                SharedPreferences.Editor editor = prefs.edit();
            	
                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);	
                
    			if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
    			{
    	        	editor.putBoolean("key_battery_optimization", true);	
    	        	editor.commit();
    			}
    			else
    			{
    				editor.putBoolean("key_battery_optimization", false);
    				editor.commit();
    			}            	
        	}
        	return false; // UI 변경하지 않음...
        }
        else if (preference.getKey().equals ("key_showtime_show_24hour2"))
        {
        	boolean use24Hour = (Boolean)newValue;
        	
        	if (use24Hour)
        		showAmPmPref.setEnabled (false);        	
        	else
        		showAmPmPref.setEnabled (true);
        }
        else if (preference.getKey().equals ("key_showtime_text_pos_on2"))
        {
        	// reset X/Y offsets
        	textPosXPref.setValue(0);
        	textPosYPref.setValue(0);
        }
        else if (preference.getKey().equals("key_showtime_shake_on2"))
        {
        	// Turning shake on starts the service when overlays are allowed. Unlike the main
        	// toggles, it returns false without opening the permission screen.
        	if ((Boolean) newValue) 
        	{
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        	{
	        		if (!Settings.canDrawOverlays(this))				    			    		
	        			return false;			    		
	        	}
	        	
				if (!ShowTimeService2.isRunning)
		    	{
			    	Intent serviceIntent = new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class);
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			    	{	    		    		
			    		startForegroundService(serviceIntent);
			    	}
			    	else
			    	{
						startService(serviceIntent);
			    	}
				}
			} 
        	else
        	{
	        	// The stored shake flag is still the old true here, so it is not read;
	        	// a clock still on keeps the service.
	        	if (prefs.getBoolean("key_showtime_on2", false) || prefs.getBoolean("key_showtime_fullscreen_on2", false) || prefs.getBoolean("key_showtime_switch_on", false) || prefs.getBoolean("key_showtime_app_list_on2", false))
		    	{
		    		// do nothing
		    	}
		    	else
		    	{
					Intent serviceIntent = new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class);
					stopService(serviceIntent);		
		    	}
        	}
        }
        else if (preference.getKey().equals ("key_showtime_fullscreen_on2"))
        {
        	// Fullscreen follows the same start and stop rules as shake.
        	if ((Boolean)newValue) 
        	{
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        	{
	        		if (!Settings.canDrawOverlays(this))				    			    		
	        			return false;			    		
	        	}
	        	
				if (!ShowTimeService2.isRunning)
		    	{
			    	Intent serviceIntent = new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class);
			    	
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			    	{	    		    		
			    		startForegroundService(serviceIntent);
			    	}
			    	else
			    	{
						startService(serviceIntent);
			    	}
				}
			} 
        	else
        	{
	        	// The stored fullscreen flag is still the old true here, so it is not read;
	        	// a clock still on keeps the service.
	        	if (prefs.getBoolean("key_showtime_shake_on2", false) || prefs.getBoolean("key_showtime_on2", false) || prefs.getBoolean("key_showtime_switch_on", false) || prefs.getBoolean("key_showtime_app_list_on2", false))
		    	{
		    		// do nothing
		    	}
		    	else
		    	{
					Intent serviceIntent = new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class);
					stopService(serviceIntent);		
		    	}
        	}
        }
        else if (preference.getKey().equals ("key_showtime_text_gravity2"))
        {
        	// newValue is the selected entry value string, parsed here as an index.
        	int pos = Integer.parseInt(newValue.toString());
    		gravityPref.setSummary(positionOptions[pos]);
    		
        	// reset X/Y offsets
        	textPosXPref.setValue(0);
        	textPosYPref.setValue(0);
        }
        else if (preference.getKey().equals ("key_showtime_text_rotation2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
    		rotationPref.setSummary(rotationOptions[pos]);
        }
        else if (preference.getKey().equals ("key_showtime_text_font2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
    		fontPref.setSummary(fontOptions[pos]);
        }
        else if (preference.getKey().equals ("key_showtime_temperature_on2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
    		temperaturePref.setSummary(temperatureOptions[pos]);
    		
    		// Non-zero choices are remembered in key_showtime_temperature_prev2; choosing 0 leaves
    		// the remembered value in place.
    		if (pos > 0)
    		{
				prefEditor = prefs.edit();
				prefEditor.putString("key_showtime_temperature_prev2", newValue.toString());
				prefEditor.commit();				 
    		}
        }
        else if (preference.getKey().equals ("key_showtime_shake_level2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
        	shakeLevelPref.setSummary(shakeOptions[pos]);
        }

        else if (preference.getKey().equals ("key_showtime_theme"))
        {
        	// The change takes effect only when the index differs: recreate rebuilds this screen
        	// with the new theme, and the service is stopped and started again.
        	int oldPos = Integer.parseInt (themePref.getValue());        	
        	int pos    = Integer.parseInt(newValue.toString());
        	
        	if (oldPos != pos)
        	{
            	themePref.setSummary(themeOptions[pos]);
            	
            	recreate(); 
            	
    	    	stopService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    	    	{    		    		
    	    		startForegroundService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));
    	    	}
    	    	else
    	    	{
    	    		startService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));
    	    	}
        	}            
        }
        else if (preference.getKey().equals ("key_showtime_text_color_rainbow2"))
        {
        	if ((Boolean)newValue)
        		textColorPicker.setEnabled (false);        	
        	else
        		textColorPicker.setEnabled (true);
        }
        else if (preference.getKey().equals ("key_darkmode_on2"))
        {
        	if ((Boolean)newValue)
        	{
        		textColorPicker.setEnabled (false);        	
                textColorPicker.setSummary (getString(R.string.str_darkmode_running));
        	}
        	else
        	{
        		textColorPicker.setEnabled (true);    
                textColorPicker.setSummary ("");
        		
        	}     
        }
        else if (preference.getKey().equals ("key_timer_on2"))
        {        
        	// Example: 600 s set at time t gives an end time of t + 600000 + 500 ms.
        	if ((Boolean)newValue)
        	{
        		timerSeconds = prefs.getInt("key_timer_time_sec2", 600);        		
        		timerEndMillis = System.currentTimeMillis() + (timerSeconds*1000) + 500;        		
        	}
        	else
        	{
         		timerEndMillis = 0;
        	}
        }
        else if (preference.getKey().equals ("key_timer_sound2"))
        {
		    try
		    {
		    	// The new URI is tried first, then the URI stored in prefs, then the system
		    	// default ringtone. The summary shows the first title found, or is blanked on
		    	// error.
		    	Ringtone soundRingtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(newValue.toString()));
		        if (soundRingtone == null)
		        {
		            String soundUri = prefs.getString("key_timer_sound2", "content://settings/system/notification_sound");
		            
		        	soundRingtone = RingtoneManager.getRingtone(this, Uri.parse(soundUri));
		            
		            if (soundRingtone == null)
		            {
		            	soundRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
		            	timerSoundPref.setSummary(soundRingtone.getTitle(this));
		            }
		            else
		            {
		            	timerSoundPref.setSummary(soundRingtone.getTitle(this));
		            }
		        }
		        else
		        {
		        	timerSoundPref.setSummary(soundRingtone.getTitle(this));
		        }
		    }    
		    catch (Exception e)
		    {		    	
		    	timerSoundPref.setSummary("");
		    }
        }
        else if (preference.getKey().equals ("key_burn_interval2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
    		burnIntervalPref.setSummary(burnIntervalOptions[pos]);
        }
        else if (preference.getKey().equals ("key_burn_distance2"))
        {
        	int pos = Integer.parseInt(newValue.toString());
    		burnDistancePref.setSummary(burnDistanceOptions[pos]);
        } 
        else if (preference.getKey().equals ("config_language_type"))
        {
        	// The language is applied, the service restarted and the screen recreated, so the new
        	// language shows everywhere.
        	int pos = Integer.parseInt(newValue.toString());
    		languagePref.setSummary(languageOptions[pos]);
    		
    		// 언어 적용
            ShowTimeApplication.applyLanguage(this, pos);
            
            // update service
        	stopService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));    
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        	{    		    		
        		startForegroundService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));
        	}
        	else
        	{
        		startService(new Intent (ShowTimeConfigActivity2.this, ShowTimeService2.class));
        	}
            
            // update view
            recreate();
        }        
        else if (preference.getKey().equals ("key_auto_sync_on2"))
        {
        }
        else if (preference.getKey().equals ("key_sync_server2"))
        {
        	// Choosing a listed server stores it and syncs at once. Choosing the last option opens
        	// the URL input and returns true, so the choice is stored while the URL is being
        	// edited.
        	int pos = Integer.parseInt (newValue.toString());
        	
        	if (pos != (syncServerOptions.length -1))
        	{
        		syncServerPref.setSummary (syncServerOptions[pos]);
        		
        		prefEditor = prefs.edit();
        		prefEditor.putString("key_sync_server2", newValue.toString());
        		prefEditor.commit();
        		ShowTimeService2.syncTime(this);
        	}
        	else
        	{
        		openSyncServerInput();
        	}
        }
        else if (preference.getKey().equals ("key_showtime_date_on2"))
        {
        	int pos = Integer.parseInt (newValue.toString());	
        	
			prefEditor = prefs.edit();
			// Both the current choice and key_showtime_date_prev2 (non-zero only) are written
			// immediately, before the framework persists the value.
			if (pos > 0)
				prefEditor.putString("key_showtime_date_prev2", newValue.toString());
			prefEditor.putString("key_showtime_date_on2", newValue.toString());
			prefEditor.commit();
        	
        	// The last date option opens the format editor, and its summary is set when the editor
        	// returns RESULT_OK.
        	if (pos != (dateOptions.length -1))
        	{
        		datePref.setSummary(dateOptions[pos]);
        	}
        	else
        	{
        		openDateFormatEditor();
        	}
        }
        else if (preference.getKey().equals ("key_auto_sync_interval2"))
        {
        	int pos = Integer.parseInt (newValue.toString());	        	
        	autoSyncIntervalPref.setSummary(autoSyncIntervalOptions[pos]);
        }
        else if (preference.getKey().equals ("key_showtime_time_precision2"))
        {
        	int pos = Integer.parseInt (newValue.toString());	        	
        	timePrecisionPref.setSummary(timePrecisionOptions[pos]);
        }
        else
        {
        	return false;
        }
        
        return true;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) 
    {
    	// Returns true for actions that open another screen or chooser; the timer dialog and the
    	// prefix and suffix dialogs return false.
    	if (preference.getKey().equals ("config_etc_email"))
        {
    		sendFeedbackEmail();
        	return true;
        }
    	else if (preference.getKey().equals ("config_etc_share"))
        {
    		shareApp();
        	return true;
        }
    	else if (preference.getKey().equals ("config_etc_rate"))
        {
    		openStoreLink (this, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);
        	return true;
        }
    	else if (preference.getKey().equals ("config_etc_other"))
        {
    		openStoreLink (this, R.string.str_config_etc_market_other_url, R.string.str_config_etc_google_other_url, R.string.str_config_etc_tstore_other_url);
        	return true;
        }
    	else if (preference.getKey().equals ("key_showtime_memo2"))
        {
		    // MEMO_TEXT carries the title and MEMO_EDIT the current memo; the result comes back
		    // under ACTION_EDIT_MEMO.
		    Intent intent = new Intent(this, ShowTimeVoiceInputActivity.class);
		    intent.putExtra("MEMO_TEXT", getResources().getString(R.string.str_memo));
		    intent.putExtra("MEMO_EDIT", memoText);
		    startActivityForResult(intent, ACTION_EDIT_MEMO);
        	return true;
        }
    	else if (preference.getKey().equals ("key_timer_time2"))
        {
    		// The picker theme is set on the activity before the dialog is built, so the dialog
    		// takes that theme. The page theme is restored after show.
    		switch (themeType)
    		{
    			case 0: 
    				setTheme(R.style.SampleTheme_Light);  	        	        	    	   
    				break;
    		        		
    			case 1:
    				setTheme(R.style.SampleTheme);
    	    	    break;
    		}
    		     			
    		ShowTimePickerDialog timeDlg = new ShowTimePickerDialog
    		(
    			    this,
    			    new ShowTimePickerDialog.OnTimeSetListener() 
    			    {
    			        @Override
    			        public void onTimeSet(ShowTimeTimePicker view, int hour, int minute, int second) 
    			        {
    			        	// Example: 1 h 2 min 5 s stores 3725 and shows 01:02:05.
    			        	timerSeconds = (hour*60*60) + (minute*60) + second;
    			        	
    			    		timerTimePref.setSummary(String.format ("%02d", hour) + ":" + String.format ("%02d", minute) + ":" + String.format ("%02d", second));
    			    		prefEditor = prefs.edit();
      			        	prefEditor.putInt("key_timer_time_sec2", timerSeconds);  
      			        	prefEditor.commit();
    			        }
    			    }, 
    			    timerSeconds / 3600, (timerSeconds % 3600) / 60, timerSeconds % 60, true
    		);
    		
    			// 시간 선택 대화상자를 화면에 표시함 
    		timeDlg.show();
    			
    		switch (themeType)
    		{
    			case 0: 
    				setTheme(R.style.MyWhiteTheme);
    	    		break;

    			case 1:
    				setTheme(R.style.MyBlackTheme);
    				break;
    				
    			default:
    				return false;
    		}

        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_date2"))
        {
		    // Each dialog is seeded with the current pair. onSubmit stores both parts and
		    // refreshes the cached fields and the summary.
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_date, preDate, postDate)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preDate = preText;
    	    		postDate = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_date2", preDate);
    	    		prefEditor.putString("key_post_date2", postDate);
    	    		prefEditor.commit();
    	    		
    	    		prePostDatePref.setSummary (preDate + getResources().getString(R.string.str_prepost_date) + postDate);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_time2"))
        {
		    // Same flow for the time prefix and suffix.
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_time, preTime, postTime)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preTime = preText;
    	    		postTime = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_time2", preTime);
    	    		prefEditor.putString("key_post_time2", postTime);
    	    		prefEditor.commit();
    	    		
    	    		prePostTimePref.setSummary (preTime + getResources().getString(R.string.str_prepost_time) + postTime);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_battery2"))
        {
		    // Same flow for the battery prefix and suffix.
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_battery, preBattery, postBattery)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preBattery = preText;
    	    		postBattery = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_battery2", preBattery);
    	    		prefEditor.putString("key_post_battery2", postBattery);
    	    		prefEditor.commit();
    	    		
    	    		prePostBatteryPref.setSummary (preBattery + getResources().getString(R.string.str_prepost_battery) + postBattery);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_temperature2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_temperature, preTemperature, postTemperature)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preTemperature = preText;
    	    		postTemperature = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_temperature2", preTemperature);
    	    		prefEditor.putString("key_post_temperature2", postTemperature);
    	    		prefEditor.commit();
    	    		
    	    		prePostTemperaturePref.setSummary (preTemperature + getResources().getString(R.string.str_prepost_temperature) + postTemperature);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_plug2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_plug, prePlug, postPlug)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		prePlug = preText;
    	    		postPlug = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_plug2", prePlug);
    	    		prefEditor.putString("key_post_plug2", postPlug);
    	    		prefEditor.commit();
    	    		
    	    		prePostPlugPref.setSummary (prePlug + getResources().getString(R.string.str_prepost_plug) + postPlug);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_network2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_network, preNetwork, postNetwork)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preNetwork = preText;
    	    		postNetwork = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_network2", preNetwork);
    	    		prefEditor.putString("key_post_network2", postNetwork);
    	    		prefEditor.commit();
    	    		
    	    		prePostNetworkPref.setSummary (preNetwork + getResources().getString(R.string.str_prepost_network) + postNetwork);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        } 
    	else if (preference.getKey().equals ("key_prepost_memo2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_memo, preMemo, postMemo)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preMemo = preText;
    	    		postMemo = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_memo2", preMemo);
    	    		prefEditor.putString("key_post_memo2", postMemo);
    	    		prefEditor.commit();
    	    		
    	    		prePostMemoPref.setSummary (preMemo + getResources().getString(R.string.str_prepost_memo) + postMemo);
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        } 
    	else if (preference.getKey().equals ("key_prepost_timer2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_timer, preTimer, postTimer)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preTimer = preText;
    	    		postTimer = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_timer2", preTimer);
    	    		prefEditor.putString("key_post_timer2", postTimer);
    	    		prefEditor.commit();
    	    		
    	    		prePostTimerPref.setSummary  (preTimer + getResources().getString(R.string.str_prepost_timer) + postTimer);	
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        } 
    	else if (preference.getKey().equals ("key_prepost_memory2"))
        {
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_memory, preMemory, postMemory)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preMemory = preText;
    	    		postMemory = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_memory2", preMemory);
    	    		prefEditor.putString("key_post_memory2", postMemory);
    	    		prefEditor.commit();
    	    		
    	    		prePostMemoryPref.setSummary  (preMemory + getResources().getString(R.string.str_prepost_memory) + postMemory);	
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        }
    	else if (preference.getKey().equals ("key_prepost_volume2"))
        {
		    // The volume pair starts from the defaults built in onCreate around the stream
		    // maximum.
		    TwoFieldDialog dialog = new TwoFieldDialog (this, R.string.str_prepost_symbol, R.string.str_prepost_volume, preVolume, postVolume)
    	    {
    	    	@Override
    	    	public boolean onSubmit (String preText, String postText)
    	    	{
    	    		preVolume = preText;
    	    		postVolume = postText;
    	    		
    	    		prefEditor = prefs.edit();
    	    		prefEditor.putString("key_pre_volume2", preVolume);
    	    		prefEditor.putString("key_post_volume2", postVolume);
    	    		prefEditor.commit();
    	    		
    	    		prePostVolumePref.setSummary (preVolume + getResources().getString(R.string.str_prepost_volume) + postVolume);	
    	    		
    	    		return true;
    	    	}
    	    };

    	    dialog.show();
        	return false;
        } 
    	else if (preference.getKey().equals ("key_showtime_reorder2"))
        {
		    // Returning from the drag list triggers ACTION_REORDER_ITEMS, which reloads the item
		    // toggles.
		    Intent intent = new Intent (this, ShowTimeDragListActivity2.class);
		    startActivityForResult(intent, ACTION_REORDER_ITEMS);
        	return true;
        } 
    	else if (preference.getKey().equals ("key_privacy_policy"))
        {
            try
            {
	            // A failure to open the page, such as no app to handle it, is swallowed.
	            String privacyPolicyUrl = getString(R.string.str_privacy_policy_site);   
	            
	            Intent privacyPolicyIntent = new Intent (Intent.ACTION_VIEW, Uri.parse (privacyPolicyUrl));
	            startActivity (privacyPolicyIntent);	
            }
            catch (Exception e) 
            {
            }
        	return true;
        } 
    	
    	return false;
    }

    // give nested PreferenceScreen dialogs the activity's background
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
        // Only PreferenceScreen entries that opened a dialog get the copied background. The
        // constant state makes a separate drawable for that window.
        super.onPreferenceTreeClick(preferenceScreen, preference);
       
        if (preference!=null)
            if (preference instanceof PreferenceScreen)
                if (((PreferenceScreen)preference).getDialog()!=null) 
                	((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
      
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Request code 100 comes from requestLocationPermission. On API 29+ index 1 is the
        // background location result.
        if (requestCode != 100 || grantResults.length <= 0) return;
        
        // Example on API 29 and later: granting both fine and background location checks the box.
        // Granting fine alone also checks it, but still shows the dialog that leads to app
        // settings. Denying fine unchecks it and shows that dialog.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) || 
        	((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
        {
        	ssidPref.setChecked(true);
        } 
        else 
        {
        	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	        	ssidPref.setChecked(true);
        	else
        		ssidPref.setChecked(false);
        	
			AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
	
			alertBox.setTitle(getString(R.string.str_showtime_ssid_on));
						
			String message = "";
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				message = getString(R.string.str_grant_location_permission) + "\n" + 
					      getString(R.string.str_grant_location_permission_using_app) + "\n" + 
					      getString(R.string.str_grant_location_permission_always);
			}
			else
			{
				message = getString(R.string.str_grant_location_permission) + "\n";
			}
					
			alertBox.setMessage (message);
		
			alertBox.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() 
				{
			        public void onClick(DialogInterface dialog, int which) 
			        {
						Intent intent = new Intent();
						intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The settings URI is built from the package name literal.
						final Uri uri = Uri.fromParts("package", "wan.util.showtime", null);
						intent.setData(uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ShowTimeConfigActivity2.this.startActivity(intent);
			        }
				}).show();
        }
    }
    
    @Override
    public void onResume ()
    {
    	super.onResume();    	
    	
		ads.resumeAd();
    	
		// Refreshes the date summary, since the custom format may have changed while the editor
		// was open.
		int pos = Integer.parseInt(datePref.getValue());
		
		if (pos == dateOptions.length -1)
		{
			dateFormat = prefs.getString ("key_date_format2", getString (R.string.str_date_format_default));
		
			datePref.setSummary(dateFormat);
		}		
		else
		{
			datePref.setSummary(dateOptions[pos]);			
		}		
    	
        // Each resume advances RUN by one.
        incrementRunCount(this); 
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);							
		
			if (powerManager.isIgnoringBatteryOptimizations(getPackageName()))
			{
				batteryOptPref.setChecked(true);	
			}
			else
			{
				batteryOptPref.setChecked(false);				
			}			
		}        
        
		// The clock checkbox is brought in line with the stored key, which onActivityResult may
		// have changed.
		if (prefs.getBoolean("key_showtime_on2", false))
		{
			if (!showTimeOnPref.isChecked())
				showTimeOnPref.setChecked(true);
		}
		else
		{
			if (showTimeOnPref.isChecked())
				showTimeOnPref.setChecked(false);			
		}        
        
        // Example: RUN 30 while online shows the prompt unless RATING_DONE is set; while offline,
        // RUN drops to 20.
        if ((runCount % ratingInterval) == 0)
        {
        	if (isNetworkConnected())
        	{
            	if (!prefs.getBoolean("RATING_DONE", false))
            		showRatingDialog();
        	}
        	else
        	{
        		if (runCount > ratingDecrement)
        			runCount -= ratingDecrement;
        		
            	prefEditor = prefs.edit();
            	prefEditor.putInt("RUN", runCount); 
            	prefEditor.commit();                		
        	}
        } 
        
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Example: RUN 50 or 100 without an exemption shows the battery dialog. A count that
			// is also a multiple of 30, such as 150, can bring up both dialogs.
			if (runCount % batteryCheckInterval == 0)
			{
				PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);	
				
    			if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
    			{
    				try
    				{
    					showBatteryOptimizationDialog(this);	
    				}
    				catch (Exception e)
    				{    					
    				}
    			}    							
			}						
		}
    }    
}
