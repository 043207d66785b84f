/*
 * Hosts an OpenGL ES 2.0 surface that hands stepping, drawing and input to the native OFCLib, and
 * gives the native side static entry points for dialogs, the soft keyboard, web views, text
 * inputs, notifications, analytics and HTTP fetches. The constructor stores the singleton, context
 * and layouts in static fields, so it must run before any static method that reads them. Once
 * onSurfaceCreated has called OFCLib.init and set first_initialized, a background thread queues
 * OFCLib.step about every 10 ms on the GL thread. Touch, back-press and text events go through
 * that same GL queue, so native calls run one at a time. Results return to native code through
 * OFCLib.notificationstring or postnotification, mostly from the UI thread.
 */
package com.callavia.callavia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.customer.sdk.CustomerIO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class OFCView extends GLSurfaceView
{	

	/**
	 * Same value as ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE (6); ChangeOrientation passes
	 * it to setRequestedOrientation for any nonzero orientation.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	/**
	 * Same value as ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT (7); ChangeOrientation
	 * requests it when the orientation argument is 0.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;
    /**
     * API level of Gingerbread; ChangeOrientation requests sensor-based orientations only at or
     * above this level.
     */
    public static final int ANDROID_BUILD_GINGERBREAD = 9;

    /**
     * isSdk compares this with Settings.Secure.ANDROID_ID, ignoring case.
     */
    private static final String  Android2_2 = "9774D56D682E549C";
	
	/**
	 * Set once by the constructor; ForceDraw, RegisterDeviceWithPlayerId and touchEvent
	 * dereference it, so they need a constructed view.
	 */
	public static OFCView m_OFCView;
	/**
	 * Written on the GL thread in onSurfaceCreated and read by the stepping thread and by
	 * RequestRender, hence volatile.
	 */
	public static volatile boolean first_initialized = false;
	/**
	 * Counts drawn frames up to 2; onDrawFrame skips OFCLib.render until it reaches 1. Being
	 * static, it is not reset when the surface is recreated.
	 */
	public static int ForceRenderCount = 0;
	private static int m_iForceDrawTimer = 200;
	private static int m_iTouchCount = 0;
	private static long m_lFrameTimer = 0;
	/**
	 * Density handed in by the caller; read back through GetScreenDensity.
	 */
	private static float m_fScreenDensity;
	/**
	 * Raised by ForceDraw and cleared at the end of every onDrawFrame.
	 */
	private static boolean m_bForceDraw = false;
	private static boolean splash_sreen_hidden = false;
	
	/**
	 * Application context rather than the activity; isSdk and ShowLocalNativeNotification read it.
	 */
	private static Context m_Context;	
	/**
	 * Created in the constructor; the static web-view entry points forward to it by index.
	 */
	public static OFCWebViews m_webViews;
	/**
	 * Created in the constructor; the static text-input entry points forward to it by index.
	 */
	public static OFCTextInputs m_textInputs;
	
	/**
	 * Replaced with a fresh client on every getHttpClient call.
	 */
	private static HttpClient httpClient;
	
	public Renderer m_renderer = null;
	/**
	 * Parent layout of the GL view; other views are added to it, and its visible frame and window
	 * insets feed keyboard and notch sizing.
	 */
	private static RelativeLayout m_openglView;
	/**
	 * Text field the soft keyboard is shown for and hidden from; its input type is set by
	 * ShowKeyboard.
	 */
	private static EditText m_TextField;
	/**
	 * Invisible 1x1 anchor for the language popup; ShowLanguageMenu removes the old one before
	 * adding a new one, so at most one is attached.
	 */
	private static View menu_holder;

	/**
	 * Refreshed on every onSurfaceChanged and used by HideKeyboard.
	 */
	private static int m_status_bar_height;
	/**
	 * Height of the first surface only; later size changes never overwrite it, so keyboard height
	 * is measured against the original height.
	 */
	private static int m_height;
	NotificationCompat.Builder builder;
	private static NotificationManager mNotificationManager;
	
	long lastTime = 0;
	
	/**
	 * Emulator detection by product name, or by the device id that buggy Android 2.2 builds share;
	 * it decides whether the explicit EGL config is requested.
	 */
	public static boolean isSdk(){	
		// The ANDROID_ID lookup needs m_Context, so this works only after the constructor has
		// assigned it.
		return "sdk".equals( Build.PRODUCT ) ||
			"google_sdk".equals( Build.PRODUCT ) ||
			Android2_2.equalsIgnoreCase(Settings.Secure.getString(m_Context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	/**
	 * Builds the renderer, web-view and text-input helpers, publishes the singleton and starts the
	 * stepping thread.
	 */
	public OFCView(Activity activity, RelativeLayout openglView, float fScreenDensity, EditText txt)
	{
		// The view is built on the Application context, not on the activity.
		super(activity.getApplication());
		Application app = activity.getApplication();
		m_fScreenDensity = fScreenDensity;
		m_Context = app;
		m_openglView = openglView;		
		// GLSurfaceView accepts the client version and config chooser only before setRenderer, so
		// these calls must stay above it.
		setEGLContextClientVersion(2);		
		if (!isSdk())
		{
			// Asks for RGBA 8-8-8-8 with a 16-bit depth and 8-bit stencil buffer; on an emulator
			// the default chooser is kept.
			setEGLConfigChooser(8, 8, 8, 8, 16, 8);			
		}	
		
        startTime = System.currentTimeMillis();				
		m_renderer = new Renderer(app);		
		setRenderer(m_renderer); 
		// Frames are drawn only when requestRender is called, from onTouchEvent, RequestRender or
		// ForceDraw, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Keeping the EGL context across pause can spare a new onSurfaceCreated; when one still
		// happens, the renderer reloads native resources.
		setPreserveEGLContextOnPause(true);
		m_webViews = new OFCWebViews(app, openglView);
		m_textInputs = new OFCTextInputs(app, openglView);
		m_OFCView = this;
		m_TextField = txt;
		// Runs forever; after initialization it queues one OFCLib.step per pass and sleeps 10 ms,
		// so step runs on the GL thread, interleaved with rendering and input, not on this thread.
		Thread t = new Thread(new Runnable() {
	        public void run() {
	            while (true) {
	            	if (first_initialized)
	            	{
	            		OFCView.this.queueEvent(new Runnable(){
		                    public void run() {
		                        OFCLib.step();
		                    }});
		            	try 
		            	{
							Thread.sleep(10);
						} 
		            	catch (InterruptedException e) 
						{							
							e.printStackTrace();
						}
	            	}
	            }
	        }});
		// Highest thread priority, so the step timing is less likely to drift under load.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	@Override  
    public void onResume() 
    {
		// Web views are resumed before GLSurfaceView restarts its GL thread.
		m_webViews.OnResume();
        super.onResume(); 
    }
	
	public static float GetScreenDensity()
	{
		return m_fScreenDensity;
	}
	
	public static void ChangeOrientation(final int iOrientation)
	{
		// Orientation requests must run on the UI thread, so this only posts the change; 0 means
		// portrait, any other value landscape.
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sensor-based orientations exist from API 9; below it either value requests
				// NOSENSOR.
				if (android.os.Build.VERSION.SDK_INT < ANDROID_BUILD_GINGERBREAD)
				{
					if (iOrientation == 0)
					{
						OFCLib.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
					else
					{
						OFCLib.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					}
				}
				else
				{
					if (iOrientation == 0)
					{
						OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					else
					{
						OFCLib.activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}				
			}});	
		// The calling thread pauses 10 ms after posting; the orientation change itself happens
		// later on the UI thread.
		try 
    	{
			Thread.sleep(10);
		} 
    	catch (InterruptedException e) 
		{							
			e.printStackTrace();
		}
	}
	
	public static void ShowKeyboard(final int type)
	{
		// Runs 200 ms later on the text field's thread, after focus is requested, so the keyboard
		// attaches to the focused field.
		m_TextField.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				m_TextField.requestFocus();
				InputMethodManager mgr = (InputMethodManager) OFCLib.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Types 0 and 1 give a visible-password text field and type 2 an email field, both
				// without suggestions; any other type keeps the current input type.
				switch(type) {
				  case 0:  
				  case 1:   
					  	m_TextField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				    break;
				  case 2:
					  	m_TextField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					  break;
				}
				mgr.showSoftInput(m_TextField, 0);
			}
		}, 200);
	}
	
	public static void HideKeyboard()
	{
		// Posted with a 1 ms delay to the field's thread; after asking to hide the keyboard it
		// reports how much of the original height is covered.
		m_TextField.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) OFCLib.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(m_TextField.getWindowToken(),0);				
				
				Rect r = new Rect();
				m_openglView.getWindowVisibleDisplayFrame(r);
				// Example: m_height 1920, visible frame bottom 1200 and status bar 60 give 1920 -
				// 1200 + 60 = 780 sent to native; a result of 0 or less is not sent.
				int yInvisibleHeight = m_height - r.bottom + m_status_bar_height;
				if (yInvisibleHeight > 0) {
					OFCLib.setkeyboardheight(yInvisibleHeight);					
				}
			}
		}, 1);
	}
	
	public static void ForceDraw()
	{
		// The flag is set before requesting the frame and is cleared when onDrawFrame finishes.
		m_bForceDraw = true;
		
		m_OFCView.RequestRender();
	}
	
	public void RequestRender()
	{
		// Frames are requested only after OFCLib.init, so nothing is drawn before native code
		// exists.
		if (first_initialized)
		{
			requestRender();
		}
	}
		
	public static void OpenUrlInBrowser(final String url) {
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				if (url != null && url.length() > 0)
				{
					String fixedUrl = url;
					if (!fixedUrl.startsWith("www.") && !fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://"))
					{
						fixedUrl = "www." + fixedUrl;
			        }	
					if (!fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://"))
					{
						fixedUrl = "https://" + fixedUrl;
					}
					Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(fixedUrl));
					OFCLib.activity.startActivity(i);
				}
			}
		});
	}

	/**
	 * On API 26 and above, creates the "message" channel at default importance and binds the
	 * builder to it; creating an existing channel again does not duplicate it. Below 26 nothing is
	 * done.
	 */
	public static void CreateChanel(NotificationManager mNotificationManager, NotificationCompat.Builder builder) {
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("message", "message", importance);
			builder.setChannelId("message");
			mNotificationManager.createNotificationChannel(channel);
		}
	}

	public static void ShowLocalNativeNotification(final String msg)
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {


				// Tapping the notification opens OFCActivity with an empty link extra.
				mNotificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
				// prepare intent which is triggered if the
				// notification is selected
				Intent notificationIntent = new Intent(m_Context, OFCActivity.class);
				notificationIntent.putExtra("EXTRA_LINK_PROPERTY", "");
				Log.i("CallaVia", "sendNotification: " + "" + " link " + "");
				// The current time modulo Integer.MAX_VALUE gives a request code that differs
				// between calls, so each PendingIntent is distinct.
				int requestID = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
				PendingIntent resultPendingIntent = PendingIntent.getActivity(m_Context, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(m_Context)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("CallaVia")
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						.setContentText(msg);

				// The channel is set up after the builder is complete, since CreateChanel sets its
				// channel id.
				notificationBuilder.setContentIntent(resultPendingIntent);

				CreateChanel(mNotificationManager, notificationBuilder);

				// Display notification
				mNotificationManager.notify("", 1, notificationBuilder.build());

			}
		});
	}
	
	/**
	 * Sends the stored push token and language with the player id, then sets the same id as the
	 * user id in Firebase Analytics, Customer.io and Crashlytics; m_OFCView must already exist.
	 */
	public static void RegisterDeviceWithPlayerId(String player_id)
	{
			//push provider
			m_OFCView.sendRegistrationIdToBackend(OFCActivity.regid, OFCActivity.m_strLanguage, player_id);
			//FireBase Analytics
			OFCActivity.mFirebaseAnalytics.setUserId(player_id);
			//CustomerIO analytics
			CustomerIO.instance().identify(player_id, new HashMap<String ,String>());
			FirebaseCrashlytics.getInstance().setUserId(player_id);
	}
	
	public static void InviteFriends()
	{
		// OFCLib.share_intent stays true once the chooser starts, so further calls do nothing
		// while it is set; without a stored referral code nothing is shared.
		if (!OFCLib.share_intent)
		{
			String referral_code = OFCLib.preferences.getString("ReferralCode", null);
			if (referral_code != null)
			{
				String s = "Hey, let's play CallaVia! https://www.app.example/!" + referral_code;
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, s);
				OFCLib.share_intent = true;
				OFCLib.activity.startActivity(Intent.createChooser(share, "Share")); 
			}
		}
	}
	
	public static void FireBaseEvent(String event_name, String button_name, String screen_name) {
		// The button name is logged under "action" and the screen name under "label".
		Bundle bundle = new Bundle();
		bundle.putString("action", button_name);
		bundle.putString("label", screen_name);

		OFCActivity.mFirebaseAnalytics.logEvent(event_name, bundle);
	}
	
	SharedPreferences getSharedPreferences() {
	    // Private preferences file where the last sent push token and language are kept.
	    return OFCLib.activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
	}
	
	String getDeviceRegistrationURL(boolean IsProduction, String deviceToken, String language, String player_id)
	{
		// player_id must not be null, since isEmpty is called on it; when it is empty the
		// player_id parameter is left out. Production uses HTTPS, the other host plain HTTP.
		String url_str;
		if (IsProduction)
		{
			if (player_id.isEmpty()) {
				url_str = "https://push.app.example/api/pn/device/add?platform=android&token=" + deviceToken + "&lang=" + language;
			} else {
				url_str = "https://push.app.example/api/pn/device/add?platform=android&token=" + deviceToken + "&lang=" + language + "&player_id=" + player_id;
			}
		}
		else
		{
			if (player_id.isEmpty()) {
				url_str = "http://staging.app.example/api/pn/device/add?platform=android&token=" + deviceToken + "&lang=" + language;
			} else {
				url_str = "http://staging.app.example/api/pn/device/add?platform=android&token=" + deviceToken + "&lang=" + language + "&player_id=" + player_id;
			}
		}
		return url_str;
	}
	
	void sendRegistrationIdToBackend(final String regid, final String language, final String player_id) {
		// Registration is done by loading the URL in a throwaway WebView, so it runs on the UI
		// thread and uses WebView networking.
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
						public void run() {							
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							// A left margin equal to the parent's width places the view just past
							// the right edge, out of sight.
							lp.leftMargin = m_openglView.getWidth() * 1;
							lp.topMargin = 0;
							final CustomWebView new_webView = new CustomWebView(OFCLib.activity);
							new_webView.setLayoutParams(lp);
							m_openglView.addView(new_webView);
							// Always the production URL.
							new_webView.loadUrl(getDeviceRegistrationURL(true, regid, language, player_id));
							new_webView.setWebViewClient(new WebViewClient() 
							{
								// Set by either error callback; checked in onPageFinished.
								boolean failed = false;

								@Override
								public void onPageFinished(WebView view, String url) 
								{
									super.onPageFinished(view, url);
									// Token and language are stored only after the page finishes
									// without an error, so a failed load or an error page leaves the
									// stored values unchanged. The view is removed in both cases.
									if (!failed) {
										SharedPreferences.Editor edit = getSharedPreferences().edit();
										edit.putString("FIRE_BASE_PUSH_REG_ID_SENT_PROPERTY", regid);
										edit.putString("FIRE_BASE_PUSH_REG_LANG_SENT_PROPERTY", language);
										edit.commit();
										Log.i("CallaVia", "Device registered.");
									}
									m_openglView.removeView(new_webView);
								}
								
								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
								{
									super.onReceivedError(view, errorCode, description, failingUrl);
									failed = true;
									// The view is also removed in onPageFinished; removing a view
									// that is no longer a child does nothing.
									m_openglView.removeView(new_webView);
								}

								@Override
								public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
								{
									// Only main-frame HTTP errors mark the load as failed; errors
									// on subresources are ignored.
									failed |= request.isForMainFrame();
								}
							});
			}});	
	}
	    
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches reach native code on the GL thread through the renderer, in the same queue as
		// OFCLib.step. The framework reuses the event once this returns, so a copy is queued.
		final MotionEvent copy = MotionEvent.obtain(event);
		this.queueEvent(new Runnable(){
            public void run() {
            	m_renderer.touchEvent(copy);
            	copy.recycle();
            }});
        // The UI thread waits 10 ms after queuing each touch before requesting a frame.
        try 
    	{
			Thread.sleep(10);
		} 
    	catch (InterruptedException e) 
		{							
			e.printStackTrace();
		}
        // Calls requestRender directly, so unlike RequestRender it does not wait for
        // initialization.
        requestRender();
        // The return value comes from GLSurfaceView, not from the renderer.
        return super.onTouchEvent(event);		
	}
	
	public void onBackPressed() {
		// Queued on the GL thread so the native back handler cannot run during a step or render.
		this.queueEvent(new Runnable(){
            public void run() {
            	OFCLib.backpressed();
            }});
	}
	
	public void onTextFieldInput(final String string) {
		// Text reaches native code on the GL thread, in order with other queued events.
		this.queueEvent(new Runnable(){
            public void run() {
            	OFCLib.ontextfieldinput(string);
            }});
	}
	
	/**
	 * Type of the last connected network; -1 until a connection has been seen.
	 */
	private static int networkinfo_state = -1; 
	public static boolean IsNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) OFCLib.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// Example: the first call on Wi-Fi only records its type; a later call on mobile data
		// finds a different type and shows the connection message once, then records mobile.
		if (info != null && info.isConnected()) {
		    if (networkinfo_state != -1) {
		    	if (networkinfo_state != info.getType()) {
		    		ShowNativeMessageView("Please check your internet connection.");
		    	}				
			}
		    networkinfo_state = info.getType();
		}

		// Queries again and reports whether any active network exists, whether or not it is
		// connected.
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * On API 28 and above returns the largest of the four cutout safe insets, e.g. a top inset of
	 * 80 and others 0 give 80; with no insets or cutout it falls through to the vendor lookup.
	 */
	public static int getNotchSize(Context cx) {
		int ret = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// getRootWindowInsets is null while the layout is not attached, which also leads to
			// the fallback.
			WindowInsets windowInsets = m_openglView.getRootWindowInsets();
			if (windowInsets != null){
				try {
					DisplayCutout cutout = windowInsets.getDisplayCutout();
					if (cutout == null) {
					} else {
						int leftPadding = cutout.getSafeInsetLeft();
						int rightPadding = cutout.getSafeInsetRight();
						int topPadding = cutout.getSafeInsetTop();
						int bottomPadding = cutout.getSafeInsetBottom();
						ret = Math.max(Math.max(leftPadding, rightPadding), Math.max(topPadding, bottomPadding));
						Log.e("test", "getNotchSize ret:" + ret);
						System.out.println("getNotchSize ret:" + ret);
						return ret;
					}
				} catch (Exception e) {
					Log.e("test", "getNotchSize Exception" );
					System.out.println("getNotchSize Exception");
				}
			}
		}
		
		// Huawei devices expose the notch size through a vendor class
		int[] ret1 = new int[] {0, 0};
		ClassLoader cl = cx.getClassLoader();
		try {
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("getNotchSize");
			ret1 = (int[])get.invoke(HwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e("test", "getNotchSize ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("test", "getNotchSize NoSuchMethodException");
		} catch (Exception e) {
			Log.e("test", "getNotchSize Exception");
		} finally {
			// Element 1 of the returned array is the value used.
			ret = ret1[1];
		}
		
		Log.e("test", "getNotchSize ret:"+ret);
		return ret;
	}
	
	public static void GoFullscreen()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The two flags are swapped in opposite order in ExitFullscreen; only one of them
				// is set at a time.
				OFCLib.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				OFCLib.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);				
			}});								
	}
	
	public static void ExitFullscreen()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OFCLib.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				OFCLib.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);				
			}});								
	}
	
	public static void CloseApp()
	{
	    // Ends the process immediately, without activity lifecycle callbacks.
	    System.exit(0);		
	}
	
	public static void ShowNativeMessageView(final String message)
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Empty title and one OK button that only closes the dialog.
				new AlertDialog.Builder(OFCLib.activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle("")
		        .setMessage(message)
		        .setPositiveButton("OK", null)
		        .show();
			}});
	}
	
	/**
	 * data must be JSON object text and type non-null; "password" and "string" pick text fields,
	 * any other type a decimal number field.
	 */
	public static void ShowNativeMessageViewWithInput(final String data, final String message, final String type)
	{	
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(OFCLib.activity);
				alert.setTitle("");
				alert.setMessage(message);
				alert.setIcon(android.R.drawable.ic_dialog_alert);

				String button_name = null;
				try {
					JSONParser parser = new JSONParser();
					JSONObject json = (JSONObject) parser.parse(data);
					// Parse errors leave button_name null, so no neutral button is added.
					button_name = (String)json.get("button_3_name");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				final EditText input = new EditText(OFCLib.activity);
				if (type.equals("password")) 
				{
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        // Example: data {"id":5} and input ab send {"password":"ab", "id":5}:
					        // the new key goes right after the opening brace. Escaping keeps
					        // quotes in the input from breaking the JSON.
					        String value = JSONObject.escape(input.getText().toString());
					        OFCLib.notificationstring("OnBuyInWithPassword", data.substring(0,1) +  "\"password\":\"" + value + "\", " + data.substring(1,data.length())); 
					    	
					    }
					});	
				}
				else if (type.equals("string"))
				{
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        String value = JSONObject.escape(input.getText().toString());
					        OFCLib.notificationstring("OnNativeMessageBtn1", data.substring(0,1) +  "\"string\":\"" + value + "\", " + data.substring(1,data.length())); 					    	
					    }
					});
					// Cancel also sends the typed text, under the same key as OK but with the
					// cancel event.
					alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					        String value = JSONObject.escape(input.getText().toString());
					        OFCLib.notificationstring("OnNativeMessageCancel", data.substring(0,1) +  "\"string\":\"" + value + "\", " + data.substring(1,data.length())); 					    	
					    }
					});
				}					
				else 
				{
					input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        String value = JSONObject.escape(input.getText().toString());
					        OFCLib.notificationstring("OnNativeMessageBtn1", data.substring(0,1) +  "\"amount\":\"" + value + "\", " + data.substring(1,data.length())); 					    	
					    }
					});
					if (button_name != null)
					{
						// Sends the original data unchanged so native code can switch the input
						// mode.
						alert.setNeutralButton(button_name, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						       OFCLib.notificationstring("OnNativeMessageChangeInput", data); 		
						    }
						});
					}							
					alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	// Cancel in the number variant sends the original data without the
					    	// typed value.
					    	OFCLib.notificationstring("OnNativeMessageBtn2", data); 	
					    }
					});
				}
				alert.setView(input);				
				alert.show();
			}});		
	}
	
	/**
	 * Reads message, cancel_name, button_1_name and button_2_name from the JSON in data; every
	 * button sends the unchanged data with an event naming the button.
	 */
	public static void ShowNativeMessageViewWithData(final String data)
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(OFCLib.activity);
				alert.setTitle("");
				
				String message = null, first_button = null, second_button = null, third_button = null; 
				try {
					JSONParser parser = new JSONParser();
					JSONObject json = (JSONObject) parser.parse(data);
					message = (String)json.get("message");
					third_button = (String)json.get("cancel_name");
					first_button = (String)json.get("button_1_name");
					second_button = (String)json.get("button_2_name");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				alert.setMessage(message);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				// The neutral button is always set, even with a null label when parsing failed or
				// the key is missing.
				alert.setNeutralButton(third_button, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	OFCLib.notificationstring("OnNativeMessageCancel", data); 	
				    }
				});
				
				if (first_button != null)
				{
					alert.setPositiveButton(first_button, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	OFCLib.notificationstring("OnNativeMessageBtn1", data);
					    }
					});
				}
				if (second_button != null)
				{
					alert.setNegativeButton(second_button, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	OFCLib.notificationstring("OnNativeMessageBtn2", data); 	
					    }
					});
				}
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode,
				        KeyEvent event) {
				        // Back sends the same cancel event as the neutral button before cancelling
				        // the dialog.
				        if (keyCode == KeyEvent.KEYCODE_BACK) {
				        	OFCLib.notificationstring("OnNativeMessageCancel", data); 
				            dialog.cancel();
				            return true;
				        }
				        return false;
				    }
				});
				
				AlertDialog dialog = alert.create();
				// Touching outside does not dismiss, so the dialog closes only through a button or
				// Back, each of which notifies native code.
				dialog.setCanceledOnTouchOutside(false); 
				dialog.show();
			}});		
	}
	
	public static void OpenInternalURL(final String data)
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
				CustomTabsIntent customTabsIntent = builder.build();
				// Opens the URL in a Custom Tab exactly as given, without the scheme fixing of
				// OpenUrlInBrowser.
				customTabsIntent.launchUrl(OFCLib.activity, Uri.parse(data));
			}});	
	}
	
	public static void ShowQuitAlertView()
	{
		OFCLib.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String language = Locale.getDefault().getLanguage();
				
				String lang = "en";
				String title = "Closing Activity";
				String message = "Are you sure you want to close CallaVia?";
				// Matching is by substring: ru, de, nl, et or pt keep the locale code, everything
				// else becomes "en".
				lang = (language.indexOf("ru") == -1 && language.indexOf("de") == -1 && language.indexOf("nl") == -1 && 
						language.indexOf("et") == -1 && language.indexOf("pt") == -1) ? "en" : language;
				
				// Only Russian changes the texts; the other kept codes still show the English
				// title and message.
				if (lang.indexOf("ru") != -1)
				{
					title = "Выход из программы";
					message = "Вы уверены, что хотите выйти из CallaVia?";
					
				}
				new AlertDialog.Builder(OFCLib.activity)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(title)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Yes ends the process through CloseApp; No only closes the dialog.
		            	OFCView.CloseApp();	            	
		            }

		        })
		        .setNegativeButton(android.R.string.no, null)
		        .show();
			}});				
	}
	
	public static String GenerateUUID(int iStringLengthPQCheck)
	{
		// Returns a random 36-character UUID string.
		return UUID.randomUUID().toString();
	}
	
	public static void ShowLanguageMenu() {
		Log.i("CallaVia", "ShowLanguageMenu");

		OFCLib.activity.runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void run() {
				if (menu_holder != null) {
					m_openglView.removeView(menu_holder);
				}
				menu_holder = new View(OFCLib.activity);
				menu_holder.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
				// Anchors near the top-right: on a 1080x1920 layout x ≈ 1025.1 and y = 230.4.
				menu_holder.setX(m_openglView.getWidth() * 0.9492f);
				menu_holder.setY(m_openglView.getHeight() * 0.12f);
				m_openglView.addView(menu_holder);
				Context wrapper = new ContextThemeWrapper(OFCLib.activity, R.style.MyPopupMenu);
				PopupMenu languages_menu = new PopupMenu(wrapper, menu_holder);
				MenuInflater inflater = languages_menu.getMenuInflater();
				inflater.inflate(R.menu.language_menu, languages_menu.getMenu());
				languages_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// The item's alphabetic shortcut carries its language number: '3' gives 3,
						// a letter gives 10 or more, and no shortcut gives -1.
						char ch = item.getAlphabeticShortcut();
						int id = Character.getNumericValue(ch);

						// The choice is saved before native code switches language, then
						// server-change and language-changed notifications follow, all on the UI
						// thread.
						OFCLib.preferencesEditor.putInt("SideMenuLanguageFiltersNum", id);
						OFCLib.preferencesEditor.commit();

						OFCLib.changelanguage(id);
						OFCLib.postnotification("OnServerChange");
						OFCLib.postnotification("LanguageChanged");
						return true;
					}
				});
				languages_menu.show();
			}
		});
	}
		
	/**
	 * Builds a new client on each call with a thread-safe connection manager, HTTP on port 80 and
	 * HTTPS on 443, HTTP/1.1, Expect: continue and circular redirects allowed.
	 */
	private static HttpClient getHttpClient() {
		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute("http.cookie-store", cookieStore);

        // To remove all cookies   
        cookieStore.clear();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		final HttpParams params = new BasicHttpParams();
	    params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
        HttpProtocolParams.setUseExpectContinue(params, true);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
	    httpClient = new DefaultHttpClient(ccm, params);
        return httpClient;
	}
	
	public static void GetHTTPContentFromURL(final String strUrl, final String strRespondCallBack, final String s) {
		// Each fetch runs on its own thread and always uses a new client.
		new Thread(new Runnable() {
		    public void run()
		    {	    	
		    	 HttpClient httpClient = getHttpClient();
		    	 // Built outside the try, so an exception from a malformed URL ends the thread
		    	 // with no callback.
		    	 HttpGet httpGet = new HttpGet(strUrl);
		    	 String str_html = "";
		    	 try 
			     {
				    HttpProtocolParams.setUserAgent(httpClient.getParams(), "OFCPmobile android 1 1 LT");
				    // Sends the cookies the WebView cookie manager holds for the URL's host, so
				    // requests share the web views' session.
				    httpGet.addHeader("Cookie", getCookieFromAppCookieManager(strUrl));
					HttpResponse response = httpClient.execute(httpGet);
			        InputStream inputStream = response.getEntity().getContent();
			        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			        StringBuilder stringBuilder = new StringBuilder();
			        String bufferedStrChunk = null;
			        // Lines are joined without separators, so a body "a\nb" arrives as "ab".
			        while((bufferedStrChunk = bufferedReader.readLine()) != null){
			            stringBuilder.append(bufferedStrChunk);
			         }
			        inputStream.close();
			        // Set only after the whole body is read; after an IO or state error the
			        // callback gets an empty string.
			        str_html = stringBuilder.toString();
				 } 
			     catch (IllegalStateException ex) 
			     {
					ex.printStackTrace();
				 } 
			     catch (IOException e) 
			     {
					e.printStackTrace();
			     }
		    	 // The per-call client is shut down after its single request.
		    	 httpClient.getConnectionManager().shutdown();
		    	 final String final_html = str_html;
				 OFCLib.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {					
						// strRespondCallBack names the native notification that receives the body.
						OFCLib.notificationstring(strRespondCallBack, final_html);
					}});	
		    }
		}).start();
		
	}
	
	public static String getCookieFromAppCookieManager(String strUrl)
	{
		android.webkit.CookieManager c = android.webkit.CookieManager.getInstance();
		if (c == null) return null;
		try 
		{
			URL url_parsed = new URL(strUrl);
			return c.getCookie(url_parsed.getHost());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
		return null;
	}

    //////JNI side
	//webview
	public static void CreateWebView(final boolean bUseChromeClient)
	{
		// These static entry points forward to the OFCWebViews helper, where index selects a web
		// view.
		m_webViews.CreateWebView(bUseChromeClient);
	}
	
	public static void DestroyWebView(final int index)
	{
		m_webViews.DestroyWebView(index);
	}
	
	public static void AddWebView(final int index)
	{
		m_webViews.AddWebView(index);
	}
	
	public static void RemoveWebView(final int index)
	{
		m_webViews.RemoveWebView(index);
	}
	
	public static void UpdateWebViewPos(final int index, final int x, final int y)
	{
		m_webViews.UpdateWebViewPos(index, x, y);
	}
	
	public static void UpdateWebViewSize(final int index, final int width, final int height, final int own_width)
	{
		m_webViews.UpdateWebViewSize(index, width, height, own_width);
	}	
	
	public static void LoadWebViewURL(final int index, final String str_url)
	{
		m_webViews.LoadWebViewURL(index, str_url);
	}
	
	public static void ChangeWebViewAlpha(final int index, final float alpha)
	{
		m_webViews.ChangeWebViewAlpha(index, alpha);
	}
	
	public static void LoadWebViewHTML(final int index, final String html, final String asset_folder_path)
	{
		m_webViews.LoadWebViewHTML(index, html, asset_folder_path);
	}
	
	public static void SyncWebViewCookies(final int index, final String app_domain_url, final String identity)
	{
		m_webViews.SyncWebViewCookies(index, app_domain_url, identity);
	}
	
	public static void OnPause(final int index)
	{
		// Per-view pause and resume, separate from this view's own onResume.
		m_webViews.OnPause(index);
	}
	
	public static void OnResume(final int index)
	{
		m_webViews.OnResume(index);
	}
	
	//text inputs
	public static void CreateTextInput(float r, float g, float b, float a,
			   		  					float bkr, float bkg, float bkb, float bka,
			   		  					float btr, float btg, float btb, float btw,
			   		  					float fsize, float rs,
			   		  					int alignment,
			   		  					boolean secure,				   		  					
			   		  					String fontname, String text, String placeholder, String return_key, String keyboardtype)
	{
		// Colors are r, g, b, a components; the text input entry points below forward to the
		// OFCTextInputs helper by index.
		m_textInputs.CreateTextInput(r, g, b, a, bkr, bkg, bkb, bka, btr, btg, btb, btw, fsize, rs, alignment, secure, fontname, text, placeholder, return_key, keyboardtype);
	}
	
	public static void DestroyTextInput(final int index)
	{
		m_textInputs.DestroyTextInput(index);
	}

	public static void AddTextInput(final int index)
	{
		m_textInputs.AddTextInput(index);
	}
	
	public static void RemoveTextInput(final int index)
	{
		m_textInputs.RemoveTextInput(index);
	}
	
	public static void UpdateTextInputPos(final int index, final int x, final int y)
	{
		m_textInputs.UpdateTextInputPos(index, x, y);
	}
	
	public static void UpdateTextInputSize(final int index, final int gl_w, final int gl_h)
	{
		m_textInputs.UpdateTextInputSize(index, gl_w, gl_h);
	}	
	
	public static void ChangeTextInputAlpha(final int index, final float alpha)
	{
		m_textInputs.ChangeTextInputAlpha(index, alpha);
	}
	
	public static String GetTextInputText(final int index)
	{
		return m_textInputs.GetText(index);
	}
	
	public static void SetTextInputText(final int index, final String text)
	{
		m_textInputs.SetText(index, text);
	}
	
	public static void SetTextInputPlaceHolder(final int index, final String placeHolder)
	{
		m_textInputs.SetPlaceHolder(index, placeHolder);
	}
	
	public static void PingWebView()
	{
	}
	
	private static long startTime;
	
	/**
	 * Runs on the GL thread: initializes or reloads native code on surface creation, passes sizes
	 * on change, renders each requested frame and turns touch events into native calls.
	 */
	private class Renderer implements GLSurfaceView.Renderer
	{
		private Context context;
		long timebase = 0;
		long frame = 0;
		float fps = 0.0f;
		boolean firstTimeForLoad = false;

		/**
		 * Cached after the first nonzero result; while 0 it is queried again on every surface
		 * change.
		 */
		int notch = 0;

		public void CalculateFPS()
		{						
			// Example: 65 frames over 1040 ms give 65 * 1000 / 1040 = 62.5 fps, then the counters
			// restart.
			frame++;
			long time = System.currentTimeMillis();			
			if (timebase == 0) timebase = time;			
			if (time - timebase > 1000) {
				fps = frame * 1000.f / (time - timebase);
			timebase = time;		
			frame = 0;
				System.out.println("FPS: " + fps);
			}
		}		

		public Renderer(Context context)
		{			
			this.context = context;
		}								
                
		@Override
		public void onDrawFrame(GL10 gl) 
		{
			// With ForceRenderCount starting at 0, the first frame only raises it to 1, the second
			// renders and raises it to 2, and it stays 2 after that, so every later frame renders.
			if(OFCView.ForceRenderCount >= 1)
			{
				OFCLib.render();
			}
			
			if(OFCView.ForceRenderCount <= 1)
			{
				OFCView.ForceRenderCount = OFCView.ForceRenderCount + 1; 
			}
				
			OFCView.m_bForceDraw = false;
		}
		
		public int getStatusBarHeight() { 
			int result = 0;
			// getResources here is the outer view's; the platform dimension gives the status bar
			// height.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      	if (resourceId > 0) {
	      	    result = getResources().getDimensionPixelSize(resourceId);
	      	} else {
				// Fallback of 24 dp on API 23 and above, else 25 dp, rounded up: density 2.75
				// gives 66.
				result = (int)(Math.ceil((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * OFCView.this.getResources().getDisplayMetrics().density));
			}
	      	return result;
		}		
		
		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) 
		{
			// Only the first surface height is kept, as the base for HideKeyboard.
			if (m_height == 0) {
				m_height = h;
			}

			if (notch == 0) {
				notch = getNotchSize(context);
			}

			m_status_bar_height = getStatusBarHeight();
			// The top offset is status bar height minus notch, e.g. 63 - 63 = 0 when the cutout
			// covers the status bar; the background flag tells native code whether this resize
			// follows a surface recreation.
			OFCLib.resize(w, h, m_status_bar_height-notch, OFCActivity.m_bWasInBackground);
			int ms = OFCActivity.m_IsTablet ? 300 : 500;
			Timer timer = new Timer();      
		    // Runs once on a timer thread 300 ms (tablet) or 500 ms (phone) later; app_loaded is
		    // set and the notification posted at most once per process.
		    timer.schedule(new TimerTask() {                 
		        @Override
		        public void run() {
		            if (!OFCLib.app_loaded) {
		            	OFCLib.app_loaded = true;
		            	OFCLib.postnotification("NativeTextInputResetLastPos");
		            }
		            timer.cancel();
		        }
		    }, ms); 
			System.out.println("onSurfaceChanged: w: " + w + " h: " + h + " statusbar h:" + getStatusBarHeight());
			// Cleared after resize has seen it, so only the first resize after a recreation
			// reports it.
			if (OFCActivity.m_bWasInBackground)
			{
				OFCActivity.m_bWasInBackground = false;
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			System.out.println("onSurfaceCreated first_initialized: " + first_initialized);
			// The first surface initializes native code with the APK path and the language; later
			// surfaces mean the GL context was lost, so native resources are reloaded.
			if (!first_initialized)
			{
				ApplicationInfo applicationInfo;
				PackageManager packageManager = this.context.getPackageManager();

				try {
					applicationInfo = packageManager.getApplicationInfo("com.callavia.callavia", 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// Native init needs the APK path, so startup cannot go on without it.
					throw new RuntimeException("Unable to locate assets, aborting...");
				}

				OFCLib.init(applicationInfo.sourceDir, OFCActivity.m_strLanguage);
				first_initialized = true;
			}
			else
			{
				System.out.println("*** Should reload textures now *** m_bWasInBackground:" + OFCActivity.m_bWasInBackground);
				OFCLib.reload();	
				// Makes the next onSurfaceChanged report the resize as coming from the background.
				OFCActivity.m_bWasInBackground = true;
			}
		}

		// for multi touch
		public synchronized boolean touchEvent(MotionEvent event) {
			// get the action from the event object
			int action = event.getAction();
			// get masked (not specific to a pointer) action
			int maskedAction = action & MotionEvent.ACTION_MASK;
			// Pointer index from bits 8-15 of the action: 0x0105 gives masked action 5
			// (POINTER_DOWN) and pointer index 1.
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			m_iTouchCount = event.getPointerCount();
			
			int[] location = new int[2];
			// The view's screen position is read on every event to turn raw Y into view
			// coordinates.
			m_OFCView.getLocationOnScreen(location);
			
			switch (maskedAction) {
			// Example for the Y formula: view top 72, raw Y 500, pointer 0 Y 428 and pointer 1 Y
			// 300 give 500 + 300 - 428 - 72 = 300 for pointer 1.
			case MotionEvent.ACTION_DOWN: {
				for (int index = 0; index < event.getPointerCount(); index++) {
					// X is relative to this view; Y is this pointer's screen Y (pointer 0's raw Y
					// plus this pointer's offset from it) minus the view's top edge on screen.
					OFCLib.touchdown(event.getPointerId(index), (int)event.getX(index), (int)(event.getRawY()+event.getY(index)-event.getY(0))-location[1], event.getPressure(index));
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {

				for (int index = 0; index < event.getPointerCount(); index++) {			
					OFCLib.touchmove(event.getPointerId(index), (int)event.getX(index), (int)(event.getRawY()+event.getY(index)-event.getY(0))-location[1], event.getPressure(index));
					
				}
				break;
			}
	 
			// A cancel is reported like an up, so native code releases every pointer.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				for (int index = 0; index < event.getPointerCount(); index++) {
					OFCLib.touchup(event.getPointerId(index), (int)event.getX(index), (int)(event.getRawY()+event.getY(index)-event.getY(0))-location[1], event.getPressure(index));			
				}
				// Once the last pointer is up the count returns to 0.
				if (event.getPointerCount() == 1)
				{
					m_iTouchCount = 0;
				}
				break;
			}
			// Only the lifted pointer is reported; the others stay down in native code.
			case MotionEvent.ACTION_POINTER_UP: {
				// A pointer went up. Report only that pointer
				
				for (int index = 0; index < event.getPointerCount(); index++) {
					// use the pointer ID to find the index of the active
					// pointer and fetch its position
					if (index == pointerIndex) {
						OFCLib.touchup(event.getPointerId(index), (int)event.getX(index), (int)(event.getRawY()+event.getY(index)-event.getY(0))-location[1], event.getPressure(index));
					}
				}
				if (event.getPointerCount() == 1)
				{
					m_iTouchCount = 0;
				}
				break;
			}
	 
			// Only the new pointer is reported as down; those already down are left alone.
			case MotionEvent.ACTION_POINTER_DOWN: {
				// We have a new pointer. Lets add it to the list of pointers
				
				for (int index = 0; index < event.getPointerCount(); index++) {
					// use the pointer ID to find the index of the active
					// pointer and fetch its position
					if (index == pointerIndex) {
						OFCLib.touchdown(event.getPointerId(index), (int)event.getX(index), (int)(event.getRawY()+event.getY(index)-event.getY(0))-location[1], event.getPressure(index));
					}
				}
				break;
			}			
			}
			// Always true.
			return true;
	    }
	}
}
