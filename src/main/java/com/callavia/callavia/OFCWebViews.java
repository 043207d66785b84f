/*
 * Manages a set of WebViews over a RelativeLayout container, each created, placed, sized, loaded
 * and destroyed by a numeric id. Every public operation posts its work to a Handler made in the
 * constructor. Views are therefore built and changed on that Handler's thread in the order the
 * calls were made, so a caller can issue CreateWebView and then AddWebView or LoadWebViewURL with
 * the id it expects. Each view gets JavaScript bridges and a page client that routes special URLs
 * and "js-frame:" messages to OFCLib callbacks and notifications; on request it also gets a chrome
 * client for file choosing and console capture. Two flags shared by all views track a pending
 * logout and a login capture.
 */
package com.callavia.callavia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import io.customer.sdk.CustomerIO;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class OFCWebViews {

    /**
     * Container that every view is added to and removed from; its width and height also drive the
     * sizes used by UpdateWebViewSize and the iframe CSS written for live content.
     */
    private RelativeLayout mOpenGLView;
    private Context mContext;
    /**
     * Bound to the looper of the thread that runs the constructor; every view operation is posted
     * here, so that thread must own the views and queued calls run in post order.
     */
    private Handler mHandler;
    /**
     * Maps id to view; read and changed only inside posted runnables or runOnUiThread blocks,
     * never directly on the caller's thread.
     */
    private HashMap<Integer, CustomWebView> mWebViews;
    /**
     * Next id to hand out, incremented on the caller's thread; it starts at 0 and only grows, so
     * ids of destroyed views are not reused.
     */
    private int mWebViewId;
    private Runnable myRunnable;
    /**
     * Shared by all views rather than held per view: a size call with width 0 sets it and the next
     * call with a nonzero width clears it, so interleaved calls for two ids share this state.
     */
    boolean bWebSizeToChange = false;


    /**
     * Set when a navigation or a LoadWebViewURL URL contains "logout"; while it is set, js-frame
     * URLs are not intercepted, and the next page to finish in any view clears the CustomerIO
     * identity and resets it.
     */
    private boolean m_bLogout = false;
    /**
     * Set when a login page is loaded through LoadWebViewURL and when a console message is
     * forwarded for login saving.
     */
    private boolean m_bSavingForLogin = false;


    /**
     * Percent-decodes as UTF-8, so "a%40b+c" becomes "a@b c"; UTF-8 is always available, so the
     * fallback of returning the input is not reached in practice, while a malformed escape such as
     * "%zz" throws IllegalArgumentException out of this method.
     */
    public String getDecodedValue(String value){
        try {
            return URLDecoder.decode(value,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Only stores the collaborators; no view exists until CreateWebView runs. It must be
     * constructed on the thread meant to own the views, because the Handler binds to it.
     */
    public OFCWebViews(Context context, RelativeLayout openGLView)
    {
        mHandler = new Handler();
        mWebViews = new HashMap<Integer, CustomWebView>();
        mWebViewId = 0;
        mContext = context;
        mOpenGLView = openGLView;
    }

    public void OnResume()
    {

    }

    /**
     * Builds the app tag that is appended to the system agent: a tablet or mobile marker, the app
     * version, a fixed "1" and a fixed product tag, separated by spaces, e.g. "OFCPmobile android
     * <version> 1 <tag>".
     */
    private String getAppUserAgent() {
        String userAgent = OFCActivity.m_IsTablet ? "OFCPtablet android " : "OFCPmobile android ";
        userAgent += OFCLib.app_version + " ";
        userAgent += "1 ";
        userAgent += "CALLAVIA";
        return userAgent;
    }

    /**
     * Pauses one view's WebView processing on the handler thread; an id with no view, unknown or
     * destroyed, does nothing.
     */
    public void OnPause(final int id)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);

                if (view != null)
                {
                    view.onPause();

                }

            }
        });
    }

    /**
     * Counterpart to OnPause(int); it also ignores ids that have no view.
     */
    public void OnResume(final int id)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);

                if (view != null)
                {
                    view.onResume();

                }

            }
        });
    }


    /**
     * Hands out the next id at call time but builds the view later on the handler thread, so later
     * calls that use the id are queued behind the build. No id is returned, so the caller must
     * count them itself: the first call gets 0, the second 1, and so on.
     */
    public void CreateWebView(final boolean bUseChromeClient)
    {

        final int id = mWebViewId++;

        mHandler.post(new Runnable()
        {
            @Override
            public void run() {


               // Starts full size at the container origin; UpdateWebViewPos and UpdateWebViewSize
               // later replace these params.
               RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;

                // Built on OFCLib.activity rather than on the context passed to the constructor.
                CustomWebView view = new CustomWebView(OFCLib.activity);
                WebSettings settings = view.getSettings();

                settings.setJavaScriptEnabled(true);

                view.setLayoutParams(layoutParams);

                // The background is fully transparent from Lollipop on and has alpha 1 of 255 on
                // older versions; ChangeWebViewAlpha later replaces it with black at a chosen
                // alpha.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.setBackgroundColor(Color.argb(0, 255, 255, 255));
                } else {
                    view.setBackgroundColor(Color.argb(1, 255, 255, 255));
                }


                    // Keeps the system agent and adds the app tag after a space, e.g. "<system
                    // agent> OFCPtablet android <version> 1 <tag>".
                    settings.setUserAgentString(System.getProperty("http.agent") + " " + getAppUserAgent());

                    settings.setDatabaseEnabled(true);

                    settings.setAllowFileAccess(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setJavaScriptCanOpenWindowsAutomatically(true);
                    settings.setAllowContentAccess(true);

                    settings.setDatabaseEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setJavaScriptCanOpenWindowsAutomatically(true);


                    settings.setPluginState(WebSettings.PluginState.ON);

                settings.setDefaultTextEncodingName("utf-8");

                // Tablets scale pages to fit a wide viewport, and phones use the device width.
                // shouldOverrideUrlLoading applies the same choice again on each navigation,
                // because other load paths switch these settings.
                if (((OFCActivity)OFCLib.activity).isTablet()) {
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                }
                else {
                    settings.setLoadWithOverviewMode(false);
                    settings.setUseWideViewPort(false);
                }

                    // On press and on release the view is made focusable and takes focus, so
                    // inputs in the page can get keyboard input; returning false leaves the touch
                    // itself to the WebView.
                    view.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {

                            v.setFocusable(true);
                            v.setFocusableInTouchMode(true);
                            v.requestFocus(View.FOCUS_DOWN);
                        }

                        return false;
                    }

                });

                // File choosing and login capture exist only for views created with the chrome
                // client; other views keep the default chrome behaviour.
                if (bUseChromeClient) {

                    view.setWebChromeClient(new WebChromeClient() {


                        // Older entry point that is not overridden and takes an extra capture
                        // argument; that argument is dropped and the call goes to the two-argument
                        // form.
                        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                            openFileChooser(uploadMsg, acceptType);
                        }

                        // For Android >= 5.0
                        @Override
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                            // make sure there is no existing message
                            if (OFCActivity.mFilePathCallback != null) {
                                // A callback still pending from an earlier chooser is answered
                                // with null first, so that request ends as cancelled before the
                                // new one is stored.
                                OFCActivity.mFilePathCallback.onReceiveValue(null);
                            }
                            // Stored on the activity, which is where the chooser's result has to
                            // be delivered; returning true below commits to calling this callback.
                            OFCActivity.mFilePathCallback = filePathCallback;

                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera intent gets a target file only when a camera activity
                            // resolves and the file path is made; if making the path fails, the
                            // camera option is left out of the chooser.
                            if (takePictureIntent.resolveActivity(OFCLib.activity.getPackageManager()) != null) {
                                // create the file where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                    takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                }
                                // continue only if the file has been successfully created
                                if (photoFile != null) {
                                    // The photo's file URI is kept on the activity next to the
                                    // callback, and the same file is passed to the camera as its
                                    // output.
                                    OFCActivity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(photoFile));
                                } else {
                                    takePictureIntent = null;
                                }
                            }
                            // Selecting an image from the gallery is the main intent, and the
                            // camera is offered as an extra choice; the accept types in
                            // fileChooserParams are not consulted.
                            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            contentSelectionIntent.setType("image/*");

                            Intent[] intentArray;
                            if (takePictureIntent != null) {
                                intentArray = new Intent[]{takePictureIntent};
                            } else {
                                intentArray = new Intent[0];
                            }

                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                            // The result returns to the activity's onActivityResult under
                            // FILECHOOSER_RESULTCODE.
                            OFCLib.activity.startActivityForResult(chooserIntent, OFCActivity.FILECHOOSER_RESULTCODE);

                            return true;
                        }



                        // Returns a path named IMG_<current millis>.jpg in a fixed subfolder of
                        // the public Pictures directory, creating the folder if it is missing; the
                        // file itself is not created here, so the camera app is what writes it.
                        private File createImageFile() throws IOException {
                            // Create an image file name
                            File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DirectoryNameHere");
                            if (!imageStorageDir.exists()) {
                                imageStorageDir.mkdirs();
                            }
                            File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                            return file;
                        }

                        // Two-argument older entry point: acceptType is ignored and images are
                        // always requested. The callback is stored first, and any exception while
                        // building the intents is swallowed, in which case no chooser appears.
                        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                            OFCActivity.mUploadMessage = uploadMsg;
                            try {
                                File imageStorageDir = new File(
                                        Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_PICTURES)
                                        , "AndroidExampleFolder");

                                if (!imageStorageDir.exists()) {
                                    imageStorageDir.mkdirs();
                                    }

                                File file = new File(
                                        imageStorageDir + File.separator + "IMG_"
                                                + String.valueOf(System.currentTimeMillis())
                                                + ".jpg");

                                // The camera output URI is kept on the activity and also passed to
                                // the capture intent, so both refer to the same file.
                                OFCActivity.mCapturedImageURI = Uri.fromFile(file);

                                final Intent captureIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, OFCActivity.mCapturedImageURI);

                                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                i.addCategory(Intent.CATEGORY_OPENABLE);
                                i.setType("image/*");

                                // createChooser wraps the gallery intent, and the camera intent is
                                // then added to it as an initial choice.
                                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

                                // Set camera intent to file chooser
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                                        , new Parcelable[] { captureIntent });

                                // On select image call onActivityResult method of activity
                                OFCLib.activity.startActivityForResult(chooserIntent, OFCActivity.FILECHOOSER_RESULTCODE);

                                    }
                            catch(Exception e)
                            {}

                        }

                        // Single-argument older entry point, passed on with an empty accept type.
                        public void openFileChooser(ValueCallback<Uri> uploadMsg)
                        {
                            openFileChooser(uploadMsg, "");
                        }

                        // Works with onProgressChanged: the script injected there logs the login
                        // field's value, and this handler forwards such a message to OFCLib under
                        // "LoginForSaving". A message is forwarded only when it is non-empty, its
                        // source id is null or empty, and it contains neither "Uncaught TypeError"
                        // nor "CLIENT"; returning true consumes every console message either way.
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                            if (consoleMessage.message()!=null && consoleMessage.message().length()>0 && (consoleMessage.sourceId()!=null && consoleMessage.sourceId().length()==0 || consoleMessage.sourceId()==null) && consoleMessage.message().indexOf("Uncaught TypeError")==-1 && consoleMessage.message().indexOf("CLIENT")==-1)
                            {
                                OFCLib.webviewcallback("LoginForSaving", consoleMessage.message());

                                m_bSavingForLogin = true;

                            }



                            return true;
                        }

                        // At each progress step of a page whose URL contains "login" but not
                        // "value", runs a script that logs the value of the first element named
                        // login; it runs again at every progress update, so the same console
                        // message can be forwarded several times.
                        public void onProgressChanged(WebView view, int newProgress)
                        {
                            if (view!=null && view.getUrl()!=null && view.getUrl().length()>0 && view.getUrl().indexOf("login")!=-1 && view.getUrl().indexOf("value")==-1) {
                                view.loadUrl("javascript:console.log(document.getElementsByName('login')[0].value);");
                            }
                        }

                });




                }
                // Four bridge objects are exposed to page scripts under these names on every view,
                // whether or not the chrome client was set; only the hand-history bridge is given
                // its view's id.
                view.addJavascriptInterface(new LoadListener(), "HTMLOUT");
                view.addJavascriptInterface(new OnCivicEvent(), "Android");
                view.addJavascriptInterface(new OnConfirmationEvent(), "PokerClient");
                view.addJavascriptInterface(new OnHandHistoryEvent(id), "PokerInterBridge");



                // The page client reports finished pages, blanks pages on errors and decides which
                // navigations the WebView loads itself.
                view.setWebViewClient(new WebViewClient()
                {

                        @Override
                        public void onPageFinished(WebView webview, String url) {

                            super.onPageFinished(webview,url);

                            OFCLib.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Finds the id by comparing view identity across the map; if
                                    // the view is no longer in the map, 0 is reported, which is
                                    // also the id of the first created view.
                                    int webViewId = 0;
                                    for (Map.Entry<Integer, CustomWebView> entry : mWebViews.entrySet()) {
                                        if (webview == entry.getValue())
                                            webViewId = entry.getKey();

                                    }

                                    // Sent to OFCLib with the id, e.g. "WebViewLoaded" with 2 for
                                    // the third view created.
                                    OFCLib.postnotificationwithint("WebViewLoaded", webViewId);
                                }
                            });



                            // A logout seen earlier clears the CustomerIO identity on the UI
                            // thread once the next page finishes; the flag is then reset, so this
                            // happens once per logout.
                            if (m_bLogout) {
                                OFCLib.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("CallaVia", "CustomerIO: ClearIdentify");
                                        CustomerIO.instance().clearIdentify();
                                    }
                                });

                                m_bLogout = false;
                            }
                            System.out.println("*** onPageFinished: "+url);
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode,
                                                    String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            // Any reported loading error replaces the page with a blank one.
                            view.loadUrl("about:blank");
                        }

                        // Returns true only for js-frame URLs and for login or register links on a
                        // home page; every other URL returns false, including URLs this method has
                        // already loaded itself or handed to another app.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            // Restores the tablet or phone viewport choice before each navigation,
                            // undoing the wide viewport that LoadWebViewHTML or LoadWebViewURL may
                            // have turned on.
                            if (((OFCActivity)OFCLib.activity).isTablet()) {
                                view.getSettings().setLoadWithOverviewMode(true);
                                view.getSettings().setUseWideViewPort(true);
                            }
                            else {
                                view.getSettings().setLoadWithOverviewMode(false);
                                view.getSettings().setUseWideViewPort(false);
                            }


                            System.out.println("******** shouldOverrideUrlLoading: "+url);

                            if (url!=null)
                            {
                                // Looks up the launcher intent of a separate wallet app by its
                                // package name. Links to that app's domain open in the app when it
                                // is installed, and store links are opened only when it is
                                // missing.
                                PackageManager manager = OFCLib.activity.getPackageManager();
                                Intent civicIntent = manager.getLaunchIntentForPackage("com.civic.wallet");

                                if (civicIntent != null && url.indexOf("l.civic.com")!=-1) {
                                    civicIntent.setData(Uri.parse(url));
                                    OFCLib.activity.startActivity(civicIntent);
                                }
                                else if (civicIntent == null && url.startsWith("market://details") ) {
                                    try {

                                        System.out.println("******** trying opening app");

                                        OFCLib.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(url)));

                                    } catch (ActivityNotFoundException anfe) {

                                        System.out.println("******** fallback opening google play");
                                        url = url.replace("market://details","");

                                        OFCLib.activity.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details"  + url)));
                                    }
                                }
                            }

                            if (url!=null && url.startsWith("js-frame:") && m_bLogout==false)
                            {
                                String[] str = url.split(":");

                                String pref = str.length > 1 ? str[1].trim() : "";
                                String type = str.length > 2 ? str[2].trim() : "";
                                String data;

                                // With fewer than four segments nothing is forwarded, but the URL
                                // is still consumed by the return below.
                                if (str!=null && str.length>=4)
                                {

                                    data = str[3].trim();
                                    String decoded =  getDecodedValue(data);


                                    // Login messages hide the soft keyboard from whichever view
                                    // has focus; when no view has focus, null is passed as the
                                    // window token.
                                    if (pref!=null && pref.indexOf("OnLogin")!=-1)

                                    {

                                        Activity act = OFCLib.activity;

                                        InputMethodManager inputManager = (InputMethodManager)  act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow((null == act.getCurrentFocus()) ? null : act.getCurrentFocus().getWindowToken(), 0);

                                    }

                                    // Every message with four or more segments reaches OFCLib,
                                    // including OpenURL messages that are also acted on below.
                                    OFCLib.webviewcallback(pref, decoded);

                                    // Only web addresses leave the page, in a browser or as an .apk download.
                                    String openUrl = decoded.replace("\"", "");
                                    if (pref!=null && pref.indexOf("OpenURL")!=-1 && openUrl.matches("(?i)https?://.*")) {
                                        if (decoded.indexOf(".apk") >= 0)
                                            ((OFCActivity)OFCLib.activity).downloadWithUrl(openUrl);
                                        else {
                                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                                            OFCLib.activity.startActivity(launchIntent);
                                        }
                                    }


                                }

                                // Returning true stops the WebView from loading the js-frame URL
                                // itself.
                                return true;


                            } else if (url!=null && (url.indexOf("/livedealerback")!=-1)) {
                                // Sends a close notification for the live-dealer page; the
                                // navigation then continues through the checks below.
                                OFCLib.postnotification("OnCasinoGameClose");
                            }

                            // Three cases follow. A logout URL only raises the flag and loads
                            // normally. On a page whose current URL contains "home", login and
                            // register links become notifications and are cancelled. Anywhere else
                            // the view loads the URL itself.
                            if (url!=null && url.indexOf("logout")!=-1)
                            {
                                m_bLogout = true;
                            } else if (view.getUrl()!=null && (view.getUrl().indexOf("home")!=-1)) {

                                if (url!=null && url.indexOf("login")!=-1)
                                {
                                    OFCLib.postnotification("HomeOnLoginButton");
                                    return true;

                                }
                                if (url!=null && url.indexOf("register")!=-1)
                                {
                                    OFCLib.postnotification("HomeOnRegisterButton");
                                    return true;

                                }

                            } else {

                                if (url!=null && url.indexOf("register")!=-1)
                                {

                                    // A stored referrer id is added to register links that lack
                                    // one, e.g. ".../register" with id 42 becomes
                                    // ".../register?trc=42"; when no id is stored, the URL is left
                                    // as it is.
                                    if (url.indexOf("?trc=")==-1) {

                                        String referrerId = OFCLib.preferences.getString("ReferrerId", null);
                                        if (referrerId != null) {
                                            url += "?trc=" + referrerId;
                                        }
                                    }
                                }

                                // Loads the URL directly and then returns false; focus is
                                // requested so page inputs accept typing after the navigation.
                                view.loadUrl(url);  // load the url
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                                view.requestFocus(View.FOCUS_DOWN);
                            }

                            return false;
                        }

                });



                mWebViews.put(id, view);

            }
        });


    }

    /**
     * Removes the id from the map before detaching and destroying the view, so later calls with
     * this id find nothing and do nothing.
     */
    public void DestroyWebView(final int id)
    {

        mHandler.post(new Runnable()
        {

            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);
                if (view != null)
                {
                    mWebViews.remove(id);
                    mOpenGLView.removeView(view);
                    view.destroy();
                }

            }});

    }

    /**
     * Attaches the view to the container. addView throws IllegalStateException when the view
     * already has a parent, so each AddWebView must come after creation or after a RemoveWebView.
     */
    public void AddWebView(final int id)
    {

        mHandler.post(new Runnable()
        {

            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);
                if (view != null)
                {
                    mOpenGLView.addView(view);
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus(View.FOCUS_DOWN);
                }

            }});

    }

    /**
     * Detaches the view without destroying it; the view stays in the map, and AddWebView can
     * attach it again.
     */
    public void RemoveWebView(final int id)
    {

        mHandler.post(new Runnable()
        {

            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);
                if (view != null)
                {
                    mOpenGLView.removeView(view);
                }

            }});

    }


    /**
     * Copies the current layout params so that width and height are kept, then sets only the left
     * and top margins, in pixels.
     */
    public void UpdateWebViewPos(final int id,final int x,final int y) {

        mHandler.post(new Runnable() {
             @Override
            public void run() {
                CustomWebView view = mWebViews.get(id);
                if (view != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
                    params.leftMargin = x;
                    params.topMargin = y;
                    view.setLayoutParams(params);

                }
            }
        });

    }



    /**
     * Width 0 moves the view off-screen to the left by the container width and sets the shared
     * flag. The next nonzero width keeps that offset once and clears the flag, and later calls
     * keep the current margins. The layout width is the container width unless own_width is 1, in
     * which case the passed width is used. E.g. container 1080, width 500 and own_width 0 give a
     * view 1080 wide, locked to 1080 and masked at 500.
     */
    public void UpdateWebViewSize(final int id, final int width, final int height, final int own_width) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CustomWebView view = mWebViews.get(id);

                if (view != null) {

                    // The locked width starts as the requested width; each branch below overwrites
                    // it with the container width unless own_width is 1.
                    view.SetLockedWidth(width);

                    if (width == 0) {
                        int w = mOpenGLView.getWidth();
                        if (own_width == 1)
                            w = width;
                        else
                            view.SetLockedWidth(w);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, height);
                        params.leftMargin = -mOpenGLView.getWidth();
                        params.topMargin = 0;
                        view.SetMask(width);
                        // In this branch width is 0, so the mask is disabled only when the
                        // container also reports width 0, as it does before layout.
                        if (width==mOpenGLView.getWidth())
                            view.SetDisableMask();


                        view.setLayoutParams(params);
                        bWebSizeToChange = true;
                    } else {
                        if (bWebSizeToChange) {
                            int w = mOpenGLView.getWidth();
                            if (own_width == 1)
                                w = width;
                            else
                                view.SetLockedWidth(w);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, height);
                            params.leftMargin = -mOpenGLView.getWidth();
                            params.topMargin = 0;
                            view.SetMask(width);
                            if (width==mOpenGLView.getWidth())
                                view.SetDisableMask();

                            view.setLayoutParams(params);

                            bWebSizeToChange = false;
                        } else {
                            RelativeLayout.LayoutParams curparams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            int w = mOpenGLView.getWidth();
                            if (own_width == 1)
                                w = width;
                            else
                                view.SetLockedWidth(w);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, height);

                            // The existing margins carry over, so a position set by
                            // UpdateWebViewPos survives a resize.
                            params.leftMargin = curparams.leftMargin;
                            params.topMargin = curparams.topMargin;
                            view.SetMask(width);
                            if (width==mOpenGLView.getWidth())
                                view.SetDisableMask();

                            view.setLayoutParams(params);
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses the host on the calling thread: a malformed URL gives a null host, and a null or
     * empty URL skips the whole call. cookies is a comma-separated list of name=value pairs and
     * must not be null; e.g. "a=1,b=x=y,c" sets a=1 and b=x=y on the host and skips c.
     */
    public void SyncWebViewCookies(final int id, String url, final String cookies) {

        if (url != null && url.length() !=0) {

            URL aURL = null;
            try {
                aURL = new URL(url);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            final String host = aURL != null ? aURL.getHost() : null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CustomWebView view = mWebViews.get(id);
                    if (view != null) {

                        HashMap<String, String> obj = new HashMap<>();

                        String[] values = cookies.split(",");

                        for (int ii = 0; ii < values.length; ii++) {
                            String pair = values[ii];
                            // The split limit of 2 keeps any further '=' in the value; a repeated
                            // name keeps its last value, because put overwrites.
                            String[] val = pair.split("=", 2);
                            if (val.length == 2)
                                obj.put(val[0], val[1]);
                        }


                        // CookieSyncManager is created, started and synced around the writes; from
                        // Lollipop on it is deprecated, and CookieManager holds the cookies
                        // itself.
                        CookieSyncManager.createInstance(view.getContext());
                        CookieSyncManager.getInstance().startSync();

                        CookieManager cookieManager = CookieManager.getInstance();

                        cookieManager.setAcceptCookie(true);
                        for (Map.Entry<String, String> entry : obj.entrySet()) {
                            // Cookies are set against the bare host, not the full URL, and no path
                            // or expiry attributes are added.
                            cookieManager.setCookie(host, entry.getKey() + "=" + entry.getValue());
                        }


                        CookieSyncManager.getInstance().sync();

                    }
                }
            });

        }
    }

    /**
     * Returns the display width as a percentage of 1006 pixels, truncated; e.g. a width of 1080
     * gives 107.35, returned as 107.
     */
    private int getScale(){
        Display display = ((WindowManager) OFCLib.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width)/new Double(1006);
        val = val * 100d;
        return val.intValue();
    }


    /**
     * url must not be null, because indexOf is called on it inside the runnable. "logout" and
     * "login" in the URL set the shared flags even when the id has no view.
     */
    public void LoadWebViewURL(final int id, final String url) {


            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    CustomWebView view = mWebViews.get(id);

                    if (url.indexOf("logout") != -1) {
                        m_bLogout = true;
                    }

                    if (url.indexOf("login") != -1) {
                        m_bSavingForLogin = true;

                    }

                    if (view != null) {

                         // Replayer pages and inject_log script URLs turn on the wide viewport,
                         // which stays on until shouldOverrideUrlLoading resets it on a later
                         // navigation.
                         if (url!=null && (url.indexOf("/poker_replayer")!=-1 || url.indexOf("inject_log(")!=-1)) {
                             view.getSettings().setJavaScriptEnabled(true);
                             view.getSettings().setUseWideViewPort(true);
                         }
                         view.loadUrl(url);

                         view.setFocusable(true);
                         view.setFocusableInTouchMode(true);
                         view.requestFocus(View.FOCUS_DOWN);


                    }
                }
            });

            // Holds the calling thread for 10 ms after queueing the load; an interrupt is only
            // printed, and the thread's interrupt flag is not set again.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * Maps 0..1 to 0..255 with truncation, e.g. 0.5 gives 127, and paints a black background at
     * that alpha in place of the transparent one set at creation; values outside 0..1 are not
     * clamped.
     */
    public void ChangeWebViewAlpha(final int id, final float fAlpha)
    {

        int alpha = (int)(fAlpha*255.0);

        mHandler.post(new Runnable()
        {

            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);
                if (view!=null)
                    view.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }});
    }

    /**
     * Changes the view's settings on every call, then loads either a URL or HTML; final_html and
     * final_url must both be non-null, because both are searched or measured. Content that
     * mentions "livecasino" or "netent" takes the live path, with a changed user agent and
     * rewritten iframe CSS; other content first clears the old page and the cache.
     */
    public void LoadWebViewHTML(final int id, final String final_html, final String final_url) {


        mHandler.post(new Runnable() {
            @Override
            public void run() {

                CustomWebView view = mWebViews.get(id);

                if (view!=null) {
                    System.out.println("LoadWebViewHTML: "+id);

                    WebSettings settings = view.getSettings();



                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);


                    settings.setDatabaseEnabled(true);

                    settings.setAllowFileAccess(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setJavaScriptCanOpenWindowsAutomatically(true);
                    settings.setAllowContentAccess(true);


                    settings.setDefaultTextEncodingName("utf-8");

                    settings.setDatabaseEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setJavaScriptCanOpenWindowsAutomatically(true);
                    settings.setPluginState(WebSettings.PluginState.ON);


                    // A plain chrome client replaces any custom one, so after this call the view
                    // no longer handles file choosing or console capture.
                    view.setWebChromeClient(new WebChromeClient());

                    String ua = System.getProperty("http.agent");

                    boolean bLivecasino = false;


                    // On phones, live content gets a user agent whose device model segment is
                    // swapped for a fixed one: "; Model X Build/" becomes "; <fixed model>
                    // Build/". Tablets keep the system agent.
                    if ((final_html.indexOf("livecasino")!=-1 || final_html.indexOf("netent")!=-1) && OFCActivity.m_IsTablet == false)
                         ua = ua.replaceAll(";[^;]*Build", "; GT-I9300 Build");

                    if (final_html.indexOf("livecasino")!=-1 || final_html.indexOf("netent")!=-1)
                        bLivecasino = true;

                    if (bLivecasino == true) {


                        // Only the live path changes the user agent, adding the app tag and "
                        // inWrapper"; other content keeps the agent that was set at creation.
                        settings.setUserAgentString(ua + " " + getAppUserAgent() + " inWrapper");
                        view.loadUrl("about:blank");
                    }
                    else {

                        // Loads other than live ones drop the old page and the whole cache before
                        // the blank page, while the live path keeps its cache.
                        view.clearView();
                        view.clearCache(true);
                        view.loadUrl("about:blank");

                        }



                    // A non-empty URL takes priority over the HTML, and the entities in it are
                    // decoded first, e.g. "a?x=1&amp;y=2" loads as "a?x=1&y=2".
                    if (final_url.length() !=0) {
                        String url = Html.fromHtml(final_url).toString();

                        view.loadUrl(url);
                    }
                    else {
                        // Plain HTML is loaded as given, with no base URL.
                        if (bLivecasino == false)
                            view.loadDataWithBaseURL(null, final_html, "text/html", "UTF-8", null);
                        else {
                            // Live HTML is expected to be entity-escaped: fromHtml turns
                            // "&lt;iframe&gt;" back into "<iframe>" markup. The timer element is
                            // then removed, and every "iframe{...}" CSS rule is replaced so it
                            // fits the container.
                            String html = Html.fromHtml(final_html).toString();
                            html = html.replace("<div id=\"livecasinotimer\">00:00:00</div>","");


                            // Phones get the full container width and 92% of its height, capped at
                            // 100% by max-width and max-height; tablets are handled by version
                            // below.
                            if (OFCActivity.m_IsTablet) {


                                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {

                                    // Tablets from KitKat on get half the container size, e.g. a
                                    // 2048x1536 container gives width 1024.0px and height
                                    // 744.96px, which is half of 97% of the height. Older tablets
                                    // get the full width and 97% of the height.
                                    html = html.replaceAll("iframe\\{[^\\}]*\\}", "iframe{scrolling=\"no\";allowfullscreen; webkitallowfullscreen; width:" + mOpenGLView.getWidth()*.5 + "px;height:" + (mOpenGLView.getHeight()-mOpenGLView.getHeight()*0.03)*.5 + "px;border:0}");
                                }
                                else
                                    html = html.replaceAll("iframe\\{[^\\}]*\\}", "iframe{scrolling=\"no\";allowfullscreen; webkitallowfullscreen; width:" + mOpenGLView.getWidth() + "px;height:" + (mOpenGLView.getHeight()-mOpenGLView.getHeight()*0.03) + "px;border:0}");

                            }
                            else
                                html = html.replaceAll("iframe\\{[^\\}]*\\}", "iframe{max-width:100%;width:" + mOpenGLView.getWidth() + "px;max-height:100%;height:" + (mOpenGLView.getHeight()-mOpenGLView.getHeight()*0.08) + "px;border:0}");

                            // Strips every remaining "amp;", so an "&amp;" left after the decode
                            // above becomes "&", e.g. "x?a=1&amp;b=2" turns into "x?a=1&b=2".
                            html = html.replace("amp;","");

                            System.out.println("************ html_decoded: "+html);

                            // The rewritten HTML is loaded with a null base URL, so relative links
                            // in it do not resolve against any site.
                            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                        }
                    }

                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus(View.FOCUS_DOWN);




                }
            }
        });



    }




}
