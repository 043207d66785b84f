/*
 * Bridges the Android activity lifecycle to the native view and the OFCLib static layer, and
 * handles push registration, launch links, app updates and file-chooser results. onCreate
 * publishes the activity, preferences and OFCView through OFCLib fields. On the first creation in
 * the process it also handles the launch intent, sets the orientation, clears cookies, registers
 * the FCM token and starts CheckUpdate. A link from an intent's EXTRA_LINK_PROPERTY goes to
 * OFCLib.addpushnotification at once on a cold launch, and from onResume when it arrives through
 * onNewIntent. When the server reports a newer version code, CheckUpdate leads through
 * askForDownload to DownloadTask, which writes the package into the cache directory and opens the
 * system installer.
 */
package com.callavia.callavia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kochava.tracker.Tracker;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OFCActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Created in onCreate, and the text watcher, back presses, pause/resume and registration
	 * forwarding all call into it, so none of those paths may run before onCreate assigns it.
	 */
	OFCView		mView;
	
    /**
     * Static, so it outlives activity recreation within one process; once onCreate sets it, later
     * creations skip launch-intent handling, orientation setup, cookie clearing, push registration
     * and the update check.
     */
    public static boolean ActivityCreated = false;
    
    /**
     * Every assignment in this class sets false; onCreate writes it to preferences under
     * "IsTablet" and isTablet returns it.
     */
    public static boolean m_IsTablet = false;
    public static boolean m_bWasInBackground = false;
        
    static Context context = null;
    
    public static String m_strLanguage;
    
    public final static int ANDROID_BUILD_GINGERBREAD = 9;
    
    /**
     * FCM token held in memory: loaded from preferences by getRegistrationId or filled by the
     * token callback in onCreate, and empty when neither has a usable value.
     */
    public static String regid = "";
    public static String SENDER_ID = "YOUR_FCM_SENDER_ID";
    
    /**
     * Same value as Activity.RESULT_OK, which onActivityResult compares against resultCode.
     */
    public final static int RESULT_OK            = -1;
    
    /**
     * Same values as the ActivityInfo constants of these names; onCreate passes the portrait one
     * to setRequestedOrientation.
     */
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE                = 0x00000006;
    public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT                    = 0x00000007;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    
    int activities = 0;
    
    public static FirebaseAnalytics mFirebaseAnalytics = null;
    
    private static final int PERMISSION_REQUEST_CODE = 101;
    private static final String PREFS_NAME = "ofc_prefs";
    private static final String KEY_LAST_REQUEST_DATE = "last_notification_permission_request";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms between notification permission prompts.
     */
    private static final long ONE_WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000; // 7 days
    
	static private HttpClient httpClient;
	
    /**
     * Static and only appended to, so the download result dialog shows every message collected
     * since the process started, not only the latest one.
     */
    static String download_error = "";
    
    /**
     * extra_link holds the link from the most recent intent until it is handed to OFCLib;
     * civic_uuid holds the host of the last intent data URI.
     */
    String extra_link = "", civic_uuid = "";
    
    TextWatcher textWatcher = null;
    
    /**
     * Runs when an already running instance receives an intent; Android calls onResume afterwards,
     * and because newLaunch is false here the link is left in extra_link for onResume to deliver.
     */
    @Override protected void onNewIntent(Intent intent)
    {
		super.onNewIntent(intent);
		Log.v("CallaVia", "onNewIntent  " + intent);
		Log.v("CallaVia", "onNewIntent extras  " + intent.getExtras());
		Log.v("CallaVia", "onNewIntent extras  " + intent.getStringExtra ("EXTRA_LINK_PROPERTY"));
		
		String name = intent.getComponent().getClassName();
		if ("com.callavia.callavia.OFCActivity".equals(name))
			m_bNewIntent = true;
		
		processCivicUDID (intent);
		startLinkLaunch (intent, false);
    }
    
    static private boolean	m_bNewIntent = false;

    boolean m_newLaunch = false;
    
    /**
     * Takes only the host of the data URI as the id, so a URI whose authority is "abc123" yields
     * "abc123", and posts a confirmation notification with it to the native layer. An intent
     * without data leaves civic_uuid unchanged and posts nothing.
     */
    void processCivicUDID (Intent intent)
    {
	    Uri data = intent.getData();
		if (data != null)
		{
			Log.v("CallaVia", "processCivicUDID host: " + data.getHost());
			Log.v("CallaVia", "processCivicUDID path: " +data.getPath());
		    Log.v("CallaVia", "processCivicUDID to string: " +data.toString());
			
			civic_uuid = data.getHost();
			
			runOnUiThread( new Runnable()
			{
				@Override public void run()
				{
					OFCLib.uinotificationstring(UINotification.ON_UI_CIVIC_OPEN_WEBIVEW_CONFIRMATION.ordinal(), civic_uuid);
				}
			});
		}

    }
    
    /**
     * Stores the intent's link extra, or null when the extra is absent. For a new launch it is
     * delivered right away on the UI thread; otherwise onResume delivers it, because m_newLaunch
     * is then false. A null intent leaves both fields untouched.
     */
    void startLinkLaunch (Intent intent, boolean newLaunch)
    {
    	Log.v("CallaVia", "startLinkLaunch  " + intent);
    	if (intent == null)
			return;
    	
    	extra_link = intent.getStringExtra ("EXTRA_LINK_PROPERTY");
		Log.v("CallaVia", "extra_link " + extra_link);
		
    	m_newLaunch = newLaunch;
    	if (newLaunch)
    	{
    		if (extra_link != null && !extra_link.isEmpty())
    		{
    			runOnUiThread( new Runnable()
				{
					@Override public void run()
					{
						Log.v("CallaVia", "notification to parse: " + extra_link);
		                OFCLib.addpushnotification (extra_link, newLaunch);
		                // Cleared after delivery so no later check treats the same link as
		                // pending.
		                extra_link = "";
					}
				});
    		}
    	}
    }
    
    /**
     * onActivityResult answers the file chooser with this path when the result intent carries no
     * data, as happens after a camera capture.
     */
    public static String mCameraPhotoPath = "";
    
    /**
     * The order matters: OFCLib.activity and the preference objects must be set before anything
     * that reads them, and the view must exist before FCM callbacks forward tokens through it.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Tracker.getInstance().startWithAppGuid(this.getApplicationContext(), "YOUR_KOCHAVA_APP_GUID");   
    	
    	FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    	
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// Reset so that the next onPause pauses sound and the engine, unless the flag is set again
		// before then.
		OFCLib.share_intent = false;
                
        OFCLib.activity = this;
        
        // The reader and editor both use this activity's private preferences file; values put
        // below become visible to readers only after commit.
        OFCLib.preferences = getPreferences(MODE_PRIVATE);
        OFCLib.preferencesEditor = getPreferences(MODE_PRIVATE).edit();
                
        String versionRelease	= Build.VERSION.RELEASE;
        int    versionSDK		= Build.VERSION.SDK_INT;
        String deviceName = Build.MODEL;
        // For example, model "XY-1" on SDK 33 with release "13" gives "XY-1 Android SDK: 33 (13)".
        OFCLib.deviceName = deviceName + " Android SDK: " + versionSDK + " (" + versionRelease + ")";
        
        File dir = getApplicationContext().getFilesDir();
        
        OFCLib.preferencesEditor.putString("DocumentsDirectory", dir.getAbsolutePath());

        
        OFCLib.preferencesEditor.putInt("DeviceSDKVersion", Build.VERSION.SDK_INT);
        
        String appVersionName = getAppVersionName();
        int appVersionNumber = getAppVersion();

        OFCLib.preferencesEditor.putString("AppVersion", appVersionName);
        OFCLib.preferencesEditor.putString("AppBuild", Integer.toString(appVersionNumber));

        OFCLib.preferencesEditor.commit();
        
    	// A VmPolicy built with no options replaces the current process-wide VM policy, so no VM
    	// violations are detected or penalised from here on.
    	StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder()
        .build();
      	StrictMode.setVmPolicy(policy);  
     
      	
      	PackageInfo package_info = null;
      	try
      	{
	      	package_info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	      	
      	}
      	catch (PackageManager.NameNotFoundException e)
      	{
	
	      	e.printStackTrace();
      	}
      	
      	
      	// OFCLib.app_version is only updated when the package lookup succeeded.
      	if (package_info != null)
      	{            
      		int app_version_code = package_info.versionCode;
      		OFCLib.app_version = app_version_code;
      	}

        
        setContentView(R.layout.main);
        RelativeLayout layout = findViewById(R.id.openglView);
        m_openglView = layout;
        
        DisplayMetrics	metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // First creation in this process: lock the orientation and hand the launch intent to the
        // link handlers with newLaunch true.
        if (!ActivityCreated)
        {
			m_IsTablet = false;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	        {
	        	OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        }
	        else
	        {
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	        }
	        // These two values are put on the editor after the commit above, so they are written
	        // only by a later commit on the same editor.
	        OFCLib.preferencesEditor.putBoolean("IsTablet", m_IsTablet);
	        OFCLib.preferencesEditor.putFloat("MetricsDensity", metrics.density);
	        processCivicUDID (this.getIntent());
	        startLinkLaunch (this.getIntent(), true);
        }
        
        CustomEditText text = findViewById(R.id.editText1);
        text.setBackgroundColor(Color.TRANSPARENT);
        
        PhoneManager.setWindowManager(getWindowManager());
        PhoneManager.setContext(getApplication());
        
        // Each change sends the whole field text to the view and then empties the field. Emptying
        // it is itself a change, so this callback fires again and the view also receives an empty
        // string.
        textWatcher = new TextWatcher()
		{
	        public void onTextChanged(CharSequence s, int start, int before, int count)
	        {
	        	mView.onTextFieldInput(text.getText().toString());
	        	text.getText().clear();
	        }
        
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		
			public void afterTextChanged(Editable s) {}
		};
			
		text.addTextChangedListener(textWatcher);
		
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {		    
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IME_MASK_ACTION keeps the action bits, so Done, Go, Send, Next and similar
				// actions arrive as "return"; an unspecified action (0) returns false and keeps
				// the default handling.
				if ((actionId & EditorInfo.IME_MASK_ACTION) > 0)
				{
					mView.onTextFieldInput("return");
					return true;
				}
				return false;
			}
		});
		
		System.out.println("---------metrics.density: " + metrics.density);
		
        m_strLanguage = supportedLanguage();		                        

        // The view is stored in OFCLib as well, so the static layer and this activity share one
        // instance; it fills the container found above.
        OFCLib.mView = mView = new OFCView(OFCLib.activity, layout, 599.0f, text);
        layout.addView(mView);
        mView.setLongClickable(true);
        
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo cfgInfo = am.getDeviceConfigurationInfo();
        
        int supportsGlEs2 = cfgInfo.reqGlEsVersion;
        
        // Runs only once per process, because ActivityCreated is set inside; WebView cookies are
        // cleared only at that point.
        if (!ActivityCreated)
        {
        	m_IsTablet = false;
	        
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	        {
	        	OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        }
	        else
	        {
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	        }
	        
            CookieSyncManager.createInstance(getApplicationContext());
            CookieManager.getInstance().removeAllCookie();
	        
	        ActivityCreated = true;
	        
	        {            
	        	// A cached token is reused only when it was stored for the current version code.
	        	// Otherwise Firebase is asked, and a successful result is sent to the backend and
	        	// persisted; a failed fetch sends nothing until the next first creation.
	        	regid = getRegistrationId();
	            if (regid.isEmpty()) {
	            	FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
            			public void onComplete(Task<String> task) {
                			if (!task.isSuccessful()) {
                    			  return;
                            }

                            // Get new FCM registration token
                            regid = task.getResult();
							Log.e("newToken", "FCM registration token received");
                			sendRegistrationIdToBackend(regid, m_strLanguage, "");
                			storeRegistrationId(regid);  
            			}
        			});
	            }
	            else
	            {
					sendRegistrationIdToBackend(regid, m_strLanguage, "");
	            }
	            
	            // AsyncTask runs checkForUpdate off the main thread; askForDownload posts its
	            // dialog back to the UI thread itself.
	            CheckUpdate checkUpdate = new CheckUpdate();
				checkUpdate.execute();
	        }
        }
		
        // Retrieve Firebase Cloud Messaging Token (FCM)
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (!task.isSuccessful()) {
				Log.w("CallaVia", "Firebase Fetching FCM registration token failed", task.getException());
				return;
			}
			Log.d("CallaVia", "Firebase Current FCM Token received");
		});
		
		// Called on every creation; the weekly cooldown inside keeps the prompt from repeating.
		requestNotificationPermission();
		
		Sentry.init(options -> {
			options.setDsn("http://public@localhost/1");
			options.setEnvironment("production");
		});
    }
    
    /**
     * The timestamp is saved before the dialog appears, so dismissing or denying still starts the
     * cooldown. With no stored time the default 0 makes the difference huge, so the first eligible
     * call always asks. If the last request was on day 0, a call on day 3 is skipped (3 < 7 days)
     * and one on day 8 prompts again.
     */
    public void requestNotificationPermission()
    {
		// Notification permission request (Android 13+)
    	Log.d("CallaVia", "Request notification permissions");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Permission not required below Android 13
			return;
		}

		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			// Already granted
			return;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long lastRequestTime = prefs.getLong(KEY_LAST_REQUEST_DATE, 0);
		long currentTime = System.currentTimeMillis();

		if (currentTime - lastRequestTime >= ONE_WEEK_MILLIS)
		{
			// 1 week passed
			Log.d("CallaVia", "Show requests Notification Permission");
			prefs.edit().putLong(KEY_LAST_REQUEST_DATE, currentTime).apply();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
		} else {
			Log.d("CallaVia", "Skip notification permission request (cooldown active)");
		}
    }

	/**
	 * Only the notification request code is logged; results for other codes, such as the storage
	 * request, pass only through super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				Log.d("CallaVia", "Notification permission granted!");
			} else {
				// Permission denied
				Log.d("CallaVia", "Notification permission denied!");
			}
		}
	}

	@Override 
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
	}
    
    /**
     * The FCM callback may run long after onCreate, but mView is assigned before registration
     * starts.
     */
    void sendRegistrationIdToBackend(String regid, String lang, String token)
    {
    	mView.sendRegistrationIdToBackend(regid, lang, token);
    }
    
    /**
     * Returns "" when no token is stored or when it was stored under another version code. For
     * example, a token saved at version 41 on an installed version 42 yields "", which makes
     * onCreate fetch a new one. A missing version key reads as Integer.MIN_VALUE, which differs
     * from the current code.
     */
    private String getRegistrationId()
    {
        final SharedPreferences prefs = getSharedPreferences();
        String registrationId = prefs.getString("FIRE_BASE_PUSH_REG_ID_PROPERTY", "");
        if (registrationId.isEmpty()) {
            Log.i("CallaVia", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("FIRE_BASE_PUSH_APP_VERSION_PROPERTY", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion)
        {
            Log.i("CallaVia", "App version changed.");
            return "";
        }
        Log.i("CallaVia", "getRegistrationId registrationId found");
        return registrationId;
    }
    
    /**
     * "PREFERENCES" is separate from both the activity preferences used by OFCLib and the file
     * holding the permission cooldown.
     */
    SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences("PREFERENCES", MODE_PRIVATE);
    }
    
	/**
	 * Returns "" if the package lookup throws.
	 */
	private String getAppVersionName() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns 0 if the package lookup throws; storeRegistrationId would then save 0 as the
	 * registered version.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
    
    private void storeRegistrationId(String regid)
    {
        final SharedPreferences prefs = getSharedPreferences();
        int appVersion = getAppVersion();
        Log.i("CallaVia", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FIRE_BASE_PUSH_REG_ID_PROPERTY", regid);
        editor.putInt("FIRE_BASE_PUSH_APP_VERSION_PROPERTY", appVersion);
        editor.commit();
    }
    
    /**
     * Falls back to "en" unless the default language code contains one of six codes; "fr" gives
     * "en", "de" stays "de". CheckUpdate uses the result as the key into the server translations.
     */
    static String supportedLanguage()
    {
		String language_code = Locale.getDefault().getLanguage();
		
		if (language_code.indexOf("ru") == -1 && language_code.indexOf("de") == -1 && language_code.indexOf("et") == -1 && language_code.indexOf("pt") == -1 && language_code.indexOf("zh") == -1 && language_code.indexOf("ja") == -1)
			language_code = "en";
		
		return language_code;
    }
    
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
    	      Manifest.permission.READ_EXTERNAL_STORAGE,
    	      Manifest.permission.WRITE_EXTERNAL_STORAGE
    	  };
    private static final String EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;


    /**
     * Only write access is checked, but read and write are both requested. The request is
     * asynchronous, and its code 1 differs from the one onRequestPermissionsResult logs.
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, EXTERNAL_STORAGE_PERMISSION);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    
    /**
     * May be called from CheckUpdate's background thread, because the dialog is built inside a
     * runnable on the UI thread. The permission request does not wait for the user's answer.
     */
    void askForDownload (final String message, final String ok_title, final String cancelTitle)
    {
    	verifyStoragePermissions (OFCLib.activity);
		
    	OFCLib.activity.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				AlertDialog alertDialog = new AlertDialog.Builder(OFCLib.activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.app_name)
		        .setMessage(message)
		        .setPositiveButton(ok_title, null)
		        .setNegativeButton(cancelTitle, null)
		        .setCancelable (false)
		        .create();
		    	
		    	// Replaces the builder's positive button with one that saves pending notifications
		    	// and then starts the download; the negative button has no listener and only
		    	// dismisses the dialog.
		    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ok_title, new DialogInterface.OnClickListener()
				{
		               public void onClick(DialogInterface dialog, int which)
		               {
		            	   OFCLib.savepushnotification();
		            	   downloadNew();
		               }
				});
		    		    	
		    	alertDialog.show();
			}
		});
    }
      
    private static boolean hasExternalStoragePermission(Context context)
    {
        int perm = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Prefers the external cache when storage is mounted and write permission is held, then the
     * internal cache, then a path built from the package name. If the storage-state lookup throws,
     * the state stays "" and the external cache is skipped.
     */
    public File getCacheDirectory()
	{
	    File appCacheDir = null;
	    String extStorageState = "";
	
	    try
	    {
	        extStorageState = Environment.getExternalStorageState();
	    }
	    catch (NullPointerException e)
	    {
	        // storage state unavailable, fall back to the internal cache below
	    }
	
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState) && hasExternalStoragePermission(OFCLib.activity))
	    {
            appCacheDir = getExternalCacheDir();
	    }
	
	    if (appCacheDir == null)
	    {
	    	appCacheDir = OFCLib.activity.getCacheDir();
	    }
	
	    if (appCacheDir == null)
	    {
	    	String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
	    	appCacheDir = new File(cacheDirPath);
	    }
	
	    return appCacheDir;
	}
    
    /**
     * Disables and hides the render container behind the progress bar before the download starts;
     * failures to start are appended to download_error for the result dialog.
     */
    void downloadNew()
    {
    	try
    	{
	    	RelativeLayout view = findViewById(R.id.openglView);
	    	view.setEnabled(false);
	    	showProgressBar();
			new DownloadTask().execute("https://downloads.example/client.apk");
    	}
    	catch (Exception e)
    	{
    		download_error += e.getMessage();
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same as downloadNew, with the caller's URL, and errors are only printed.
     */
    void downloadWithUrl (String url)
    {
    	try
    	{
	    	RelativeLayout view = findViewById(R.id.openglView);
	    	view.setEnabled(false);
	    	showProgressBar();
			new DownloadTask().execute(url);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }   
    
    /**
     * INVISIBLE hides the render container but keeps its place in the layout; hideProgressBar
     * makes it visible again.
     */
    void showProgressBar()
    {
    	View progressBar = findViewById(R.id.progressBar);
    	progressBar.setBackgroundColor(Color.TRANSPARENT);
    	progressBar.invalidate();
    	if (progressBar != null)
    	{
    	    progressBar.setVisibility(View.VISIBLE);
    	    RelativeLayout view = findViewById(R.id.openglView);
    	    view.setVisibility(View.INVISIBLE);
    	}
    }
    void hideProgressBar()
    {
    	View progressBar = findViewById(R.id.progressBar);
    	if (progressBar != null)
    	{
    		progressBar.setVisibility(View.GONE);
    	}
		RelativeLayout view = findViewById(R.id.openglView);
		view.setVisibility(View.VISIBLE);
    }

    /**
     * While a share intent is active, sound and the engine keep running and the view stays
     * visible.
     */
    @Override protected void onPause()
    {
		System.out.println("onPause OFCLib.share_intent:" + OFCLib.share_intent);
		
		if (OFCLib.share_intent == false)
		{
			OFCLib.pauseSound();
			mView.setVisibility(View.GONE);
			OFCLib.pause();
		}
        super.onPause();
    }

	/**
	 * Restores the view that onPause set to GONE once the window regains focus.
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus)
    {
        System.out.println("onWindowFocusChanged hasFocus:" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && mView.getVisibility() == View.GONE)
		{
			mView.setVisibility(View.VISIBLE);
   		}
	}
    
    /**
     * Static and false only until the first onResume in the process, so the stored mute setting is
     * applied from the second resume on.
     */
    static boolean first_resume = false;
    
    /**
     * runOnUiThread runs the runnable immediately when called on the UI thread, as here. Links
     * from onNewIntent are delivered here with newLaunch false; a cold-launch link has already
     * been handed over by startLinkLaunch.
     */
    @Override protected void onResume()
    {
    	super.onResume();
		System.out.println("onResume");
		
		OFCLib.share_intent = false;
        
        runOnUiThread( new Runnable()
		{
			@Override public void run()
			{
				mView.setVisibility(View.VISIBLE);

        		OFCLib.resume();

        		mView.RequestRender();

        		if (first_resume)
        		{
        			if (OFCLib.preferences.getBoolean("MuteSound", false))
        				OFCLib.pauseSound();
        			else
        				OFCLib.resumeSound();
        		}
        		
        		first_resume = true;
        		
        		
        		if (!m_newLaunch && extra_link != null && !extra_link.isEmpty())
            	{
    				Log.v("CallaVia", "notification to parse: " + extra_link);
                    OFCLib.addpushnotification (extra_link, m_newLaunch);
    				extra_link = "";
            	}
			}
		});
    }
    
    @Override protected void onStart()
    {
    	super.onStart();
    }
    
    @Override protected void onStop()
    {
    	super.onStop();
    }

    /**
     * super is not called, so the activity does not finish by default; the view decides what Back
     * does.
     */
    @Override public void onBackPressed()
    {
    	mView.onBackPressed();
    }
    
    private void restartActivity()
    {
	    Intent mStartActivity = getIntent();
		finish();
		System.exit(0);
		startActivity(mStartActivity);
    }
    
    /**
     * Expects a JSON object with "version_code" and "translations" keyed by language, each holding
     * "update_app", "ok" and "cancel". Each string falls back to "en" on its own. With installed
     * version 41 and a version_code of 42, the dialog is shown; at 42 or above nothing happens.
     */
    class CheckUpdate extends AsyncTask<String, Void, String>
   	{
		@Override
		protected String doInBackground(String... params)
		{
			checkForUpdate();
			return null;
		}
		
		void checkForUpdate()
		{
	    	try
	    	{
		    	HttpClient httpclient = new DefaultHttpClient();
		    	
				
				HttpGet httpget = new HttpGet("https://updates.example/client/version.json");
				
				// Executes the GET request
				HttpResponse response = httpclient.execute(httpget);
				
				// A response without a Content-Type header makes this throw, and the outer catch
				// ends the check silently.
				String contentType = response.getLastHeader("Content-Type").getValue();
				if (!contentType.contains("application/json"))
					return;
				
				String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
					
							
				JSONObject json_object = null;
				JSONArray json_array = null;
				
				try
				{
			        JSONTokener tokener = new JSONTokener(responseString);
			        json_object = new JSONObject(tokener);
				}
				catch (JSONException ex)
				{
					//not an object
					ex.printStackTrace();
				}
				
				
				// Only an object body can produce a prompt; for any other body the json_object
				// access below throws and is caught, so nothing is shown.
				if (json_object == null)
				{
					try
					{
				        JSONTokener tokener = new JSONTokener(responseString);
				        json_array = new JSONArray(tokener);
					}
					catch (JSONException ex)
					{
						//not an array
						ex.printStackTrace();
					}
				}
				
		        try
		        {
					int strings_version = json_object.getInt("version_code");
					
					PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), 0);
		        	
		        	String language = supportedLanguage();
		        	String update_app_string = "";
		        	try {
		        		update_app_string = json_object.getJSONObject("translations").getJSONObject(language).getString("update_app");
		        	} catch (Exception e2) {
		        		update_app_string = json_object.getJSONObject("translations").getJSONObject("en").getString("update_app");
		        	}

		        	String ok_string = "";
		        	try {
		        		ok_string = json_object.getJSONObject("translations").getJSONObject(language).getString("ok");
		        	} catch (Exception e2) {
		        		ok_string = json_object.getJSONObject("translations").getJSONObject("en").getString("ok");
		        	}
		        	
		        	String cancel_string = "";
		        	try {
		        		cancel_string = json_object.getJSONObject("translations").getJSONObject(language).getString("cancel");
		        	} catch (Exception e2) {
		        		cancel_string = json_object.getJSONObject("translations").getJSONObject("en").getString("cancel");
		        	}
		        	
					int app_version = package_info.versionCode;
					
					if (app_version < strings_version)
					{
						askForDownload(update_app_string, ok_string, cancel_string);
					}		
		        }
		        catch (Exception e)
		        {
					e.printStackTrace();
		        }
		        
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		}
   	}
        
	/**
	 * Returns the saved file's path on success or null on failure, appending the failure message
	 * to download_error.
	 */
	class DownloadTask extends AsyncTask<String, Void, String>
    {
	 
		@Override
		protected String doInBackground(String... urls)
		{
		    {
		        /*******  Download File  *****/
		        try
		        {
		            URL url = new URL(urls[0]);
		            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
		            httpsURLConnection.setRequestMethod("GET");
		            httpsURLConnection.connect();
		            
		            // The app's private cache, so no other app can replace the package before it is installed.
		            String apk_path = getCacheDir().getAbsolutePath() + "/callavia.apk";
	
		            File apkFile = new File(apk_path);
		            apkFile.createNewFile();
		            
		            // try-with-resources closes both streams even when the copy fails, but a
		            // partial file stays on disk.
		            try (FileOutputStream outputStream = new FileOutputStream(apkFile);
		                 InputStream inputStream = httpsURLConnection.getInputStream())
		            {
		                /************* Read bytes to the Buffer until there is nothing more to read(-1). ****************/
		                byte[] buffer = new byte[1024];
		                int bufferLength = 0;
		                // Copies in chunks of at most 1024 bytes until read returns -1 at end of
		                // stream.
		                while ((bufferLength = inputStream.read(buffer)) != -1)
		                {
		                    outputStream.write(buffer, 0, bufferLength);
		                }
		            }
		            
		            return apkFile.getAbsolutePath();
				}
				catch (Exception e)
				{
				    e.printStackTrace();  
		    		download_error += e.getMessage();
				}
		    }

			return null;
		}
		
		/**
		 * The install prompt starts right after the dialog is shown, without waiting for OK;
		 * pressing OK restores the view and, after a successful download, ends the process. When
		 * result is null, creating the File throws, the catch prints it, and no installer is
		 * opened.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				AlertDialog alertDialog = new AlertDialog.Builder(OFCLib.activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.app_name)
		        .setMessage((result != null ? "New version was downloaded. File:" + result : "Download failed.") + " Error:" + download_error)
		        .setPositiveButton("OK", null)
		        .setCancelable (false)
		        .create();
		    	
		    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
				{
		               public void onClick(DialogInterface dialog, int which)
		               {
		                   	hideProgressBar();
		                   	if (result != null)
		                   		System.exit(0);
		               }
				});
		    		    	
		    	alertDialog.show();
				
				Intent promptInstall;
				Uri fileLocation;
	            File file = new File(result);
	            // From API 24 the installer gets a content URI from FileProvider, whose authority
	            // must match the provider declared for the app; the read-grant flag lets the
	            // installer open it.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
	            {
		         	fileLocation = FileProvider.getUriForFile(
		                  OFCLib.activity,
		                  "com.callavia.callavia.provider",
		                  file);
	            }
	            else
	            {
	            	fileLocation = Uri.fromFile(new File(result));
	            }
	            
            	promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(fileLocation ,"application/vnd.android.package-archive");
            	promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	OFCActivity.this.startActivity(promptInstall);//installation is using the user interface
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
	    
	public boolean isTablet()
	{
		return m_IsTablet;
	}

    private static RelativeLayout m_openglView;
    private static View m_splashscreen;
    
    /**
     * Request code that onActivityResult matches against file chooser results.
     */
    public final static int FILECHOOSER_RESULTCODE = 2888;
    public static ValueCallback<Uri> mUploadMessage; 
    public static Uri mCapturedImageURI;
    public static ValueCallback<Uri[]> mFilePathCallback;

    /**
     * From Lollipop on, the chooser answer goes to the Uri[] callback; older versions use the
     * single-Uri callback. Both callbacks are called even when the user cancels, with null, and
     * then cleared so a later chooser request gets a fresh callback.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {  
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{ 
            if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null)
            {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            
            Uri[] results = null;

            if (resultCode == RESULT_OK)
            {

                // No data in the result means the camera was used, so the stored capture path is
                // returned instead.
                if (intent == null || intent.getData() == null)
                {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null)
                    {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                }
                else
                {
                    String dataString = intent.getDataString();
                    if (dataString != null)
                    {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
    	}
    	else
    	{
	        if (requestCode == FILECHOOSER_RESULTCODE)
	        {
	            if (null == mUploadMessage)
	                return;
	            Uri result = null;
	            if (resultCode == RESULT_OK)
	            {
		            try
		            {
		                // Without an intent the photo was taken with the camera
		                result = intent == null ? mCapturedImageURI : intent.getData();
		            }
		            catch (Exception e)
		            {
		                result = null;
		            }
	            }
	            mUploadMessage.onReceiveValue(result);
	            mUploadMessage = null;
	        }
    	}
    
    }  
}
