/*
 * Hosts the site in a WebView whose start address arrives from a Firebase realtime database
 * listener. GetData tags that address with the OneSignal user id, both as a query parameter and as
 * request headers. shouldOverrideUrlLoading routes each link one of three ways: to another app
 * through an intent, to a popup dialog WebView for off-site hosts, or back into the main view with
 * the same id headers. A URL left in the "token" preferences is consumed once, either on the first
 * database load or when a "msg" broadcast arrives. That URL opens in the main view or in a popup
 * depending on isInfozaUrl. Separately, a stored timestamp drives a reminder dialog for app
 * updates, and onKeyDown needs five quick back presses to close the activity.
 */
package application.infoza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Second_main extends AppCompatActivity {

    /**
     * Request code passed with the image picker intent started from onShowFileChooser.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Name of the preferences file whose "url" key holds a pending page to open; both onCreate and
     * the broadcast receiver read it and then blank it.
     */
    private static final String MY_PREF_NAME = "token";
    /**
     * Two back presses closer together than this count as consecutive in onKeyDown.
     */
    private static final int TIME_INTERVAL = 1200; // back-press interval, in milliseconds
    /**
     * The views below are injected by ButterKnife.bind in onCreate, so they are null until
     * setContentView and bind have run.
     */
    @BindView(R.id.view)
    WebView webView;
    @BindView(R.id.fr_loader)
    FrameLayout imgLoader;
    @BindView(R.id.spin_kit)
    SpinKitView spinKit;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.fr_container)
    FrameLayout frContainer;
    @BindView(R.id.alien_container)
    WebView alienContainer;
    @BindView(R.id.lin_container_alien)
    LinearLayout linContainerAlien;
    @BindView(R.id.tv_close)
    TextView tvClose;

    private ValueCallback<Uri> mUploadMessage;
    /**
     * Holds the last URIs handed to the page's file request in onActivityResult.
     */
    private Uri[] results;
    /**
     * Application context, assigned only at the end of onCreate; popup WebViews and the crash
     * toast are built with it.
     */
    private Context mContext;
    private AlertDialog popupDialog;
    private WebView mWebview;
    /**
     * The one popup WebView. CreateWebDialog and onCreateWindow both overwrite it, so this field
     * only reaches the newest popup.
     */
    private WebView mWebviewPop;
    /**
     * Page to show in the main view: the database address with the id appended, or a pending
     * on-site URL that replaced it.
     */
    private String address = "";
    private String version;
    private String latestVersion = null;
    private SharedPreferences.Editor editorDays;
    /**
     * "time" preferences, where "countDate" holds the millisecond stamp from the last "remind
     * later" tap, or 0.
     */
    private SharedPreferences mPrefDate;
    /**
     * Value read from countDate by DiffDate; 0 means no reminder is pending.
     */
    private long startDate = 0;
    /**
     * Last URL seen by shouldOverrideUrlLoading. It is set even when the link goes to another app,
     * and the swipe-to-refresh listener reads it.
     */
    private String currentUrl = "";
    /**
     * OneSignal user id. If the device state is null this becomes null, and string concatenation
     * then appends the text "null" to URLs.
     */
    private String idUser = "";
    /**
     * Pending URL read from preferences. It is reset to "" once handled, so it opens at most once.
     */
    private String myCustomData = "";
    private String alienUrl = "";
    /**
     * URL last loaded through the share=1 branch, id included. A "shareandroid" link without url=
     * shares its part before the first '?'.
     */
    private String safeSharedURL = "";
    private Toast mToast;
    /**
     * Count of consecutive quick back presses; it reaches 3 before the next press closes the
     * activity.
     */
    private int countClick = 0;

    /**
     * Time in milliseconds of the previous back press, compared against TIME_INTERVAL.
     */
    private long mBackPressed;
    /**
     * A new receiver is created in every onStart and unregistered in the matching onStop.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Kept as fields so onDestroy can detach exactly the listener attached in onCreate.
     */
    private DatabaseReference myRef;
    private ValueEventListener addressListener;

    /**
     * Receives the picker result and answers uploadMessage, which onShowFileChooser stored. A
     * cancelled pick (null intent) still answers with null, so the page's pending file request is
     * closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null || uploadMessage == null) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            return;
        }

        String dataString = intent.getDataString();
        if (dataString != null) {
            // A single chosen file comes back as the intent's data string and becomes a
            // one-element array.
            results = new Uri[] { Uri.parse(intent.getDataString()) };
            uploadMessage.onReceiveValue(results);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {

            // With EXTRA_ALLOW_MULTIPLE the picker can return several items in ClipData instead;
            // for example, three images give an array of three URIs in ClipData order.
            int count = intent.getClipData().getItemCount();
            results = new Uri[count];
            for (int k = 0; k < count; k++) {
                results[k] = intent.getClipData().getItemAt(k).getUri();
            }

            uploadMessage.onReceiveValue(results);
        } else {
            uploadMessage.onReceiveValue(null);
        }
    }

    /**
     * Callback from the latest onShowFileChooser, answered in onActivityResult.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Clears this app's notifications, then listens for the "msg" broadcast. The broadcast signals
     * that a pending URL has been stored in preferences.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resetBadgeCounterOfPushMessages();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    SharedPreferences pref = getSharedPreferences(MY_PREF_NAME, MODE_PRIVATE);

                    // The value is read and then blanked in the same step, so a second broadcast
                    // does not reopen the same page.
                    myCustomData = pref.getString("url", "");

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("url", "");
                    editor.apply();

                    // equalsIgnoreCase(null) is false for any string, so only the empty check
                    // decides whether the URL is used.
                    if (!myCustomData.equalsIgnoreCase(null) && !myCustomData.equalsIgnoreCase("")) {

                        // Pages on the site's own domain replace the main view; any other host
                        // opens in a popup dialog.
                        if (isInfozaUrl(myCustomData)) {
                            Log.i("add_pref_brod", myCustomData);
                            address = myCustomData;

                            webView.loadUrl(address);
                        } else {

                            alienUrl = myCustomData;
                            CreateWebDialog(alienUrl);
                        }
                        myCustomData = "";
                    }
                } catch (Exception ex) {

                }

            }

        };

        IntentFilter filter = new IntentFilter("msg");
        registerReceiver(mBroadcastReceiver, filter);

    }

    /**
     * On API 23 and above it cancels every notification this app has posted; on older versions it
     * does nothing.
     */
    private void resetBadgeCounterOfPushMessages() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Installed in onCreate as the process-wide default handler. It puts the stack trace into an
     * email intent and offers a chooser; if no email app can handle it, a toast is shown.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {

        String str = Log.getStackTraceString(e);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "App Crash log file");
        intent.putExtra(Intent.EXTRA_TEXT, str);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(intent, "Please send error via email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the whole screen. It sets up the crash handler and reads the push id, attaches the
     * database listener, and consumes any pending URL. It then checks the update reminder and
     * configures the main WebView and its clients. The actual first page load waits for GetData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Replaces the default handler for all threads, so any uncaught exception goes to
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

        try {

            // The device state can be null before the push SDK is ready. Any exception here,
            // including one from logging a null id, is swallowed.
            OSDeviceState device = OneSignal.getDeviceState();
            idUser = (device == null) ? null : device.getUserId();
            Log.i("userId", idUser);
        } catch (Exception e) {
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        myRef = database.getReference("");

        // Stays attached until onDestroy. Each change of the data at myRef calls GetData, which
        // loads the address into the view again.
        addressListener = new ValueEventListener() {
            // Executed every time data at your reference changes
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GetData(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        myRef.addValueEventListener(addressListener);

        // The pending URL is only stored here. GetData opens it after the first database load,
        // once the start address is known.
        try {
            SharedPreferences pref = getSharedPreferences(MY_PREF_NAME, MODE_PRIVATE);
            myCustomData = pref.getString("url", "");
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("url", "");
            editor.apply();
        } catch (Exception ex) {
            myCustomData = "";
        }

        mPrefDate = getSharedPreferences("time", MODE_PRIVATE);
        // May show the update reminder before the page has loaded.
        DiffDate();

        //Swipe Layout Listener
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // On the two settings pages a pull only stops the spinner instead of
                    // reloading. Without the setRefreshing(false) call the indicator would keep
                    // spinning.
                    if (currentUrl.equals("https://infoza.top/ru/my/settings") ||
                            currentUrl.equals("https://infoza.top/my/settings")) {

                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        webView.reload();
                    }
                }
        );

        // Restores the history saved by onSaveInstanceState after a configuration change.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        // Together these let window.open in page scripts reach UriChromeClient.onCreateWindow,
        // which builds a popup dialog.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);

        // These clients are replaced below by anonymous subclasses; only the last setWebViewClient
        // and setWebChromeClient calls take effect.
        webView.setWebViewClient(new UriWebViewClient());
        webView.setWebChromeClient(new UriChromeClient());

        webView.getSettings().setSavePassword(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        // Cookies, third-party ones included on API 21 and up, are accepted for the main view.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebChromeClient(new UriChromeClient() {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
                Log.i("login", message);

                String first = "";
                String second = "";
                try {
                    if (message.contains("login")) {
                        first = message.substring(5);
                        second = message.substring(15);
                    } else if (message.contains("password")) {
                        first = message.substring(5);
                        second = message.substring(15);
                    }

                } catch (Exception ex) {

                }
            }

            // Stores the page's callback and opens a picker for images that allows several
            // selections. Returning true tells the WebView the app will answer the callback; the
            // answer comes later in onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                startActivityForResult(intent, REQUEST_SELECT_FILE);

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

        });

        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and up, HTTP resources inside HTTPS pages are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(new UriWebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("webview_address_start", String.valueOf(url));

                if (url.contains("infoza.top")) {
                }
            }

            // Hides both the pull-to-refresh indicator and the spinner once any page finishes.
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                spinKit.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            // Always returns true, so the WebView never navigates on its own; every page that
            // stays in the app is loaded here with loadUrl. The branches are substring tests
            // checked in order. For example, any URL containing "/login/google" loads in the main
            // view whatever its host, while an off-site URL containing "/login" opens in a popup,
            // because the host test comes first.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("webview_address", String.valueOf(url));
                currentUrl = url;
                if (url.contains("shareandroid")) {

                    if (url.contains("url=")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        try {
                            String sharedText[] = url.split("url=");
                            if (sharedText.length > 0) {
                                Log.i("share_url_1", String.valueOf(sharedText[1]));
                                share.putExtra(Intent.EXTRA_TEXT, sharedText[1]);
                                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        try {
                            String sharedText[] = safeSharedURL.split("\\?");
                            if (sharedText.length > 0) {
                                Log.i("share_url", String.valueOf(sharedText[0]));
                                share.putExtra(Intent.EXTRA_TEXT, sharedText[0]);
                                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (url.contains("share=1")) {

                    // The separator depends on whether a query already exists: "…/a?share=1"
                    // becomes "…/a?share=1&id_onesignal=7", while "…/a" would get
                    // "?id_onesignal=7".
                    url = url + (url.contains("?") ? "&" : "?") + "id_onesignal=" + idUser;
                    Log.i("url_webview", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    // The Referer header is set to the requested URL itself. The idonesignal and
                    // isapp headers tell the server the request came from the app.
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    Log.i("webview_address", String.valueOf(url));
                    view.loadUrl(url, headers);
                    safeSharedURL = url;
                    Log.i("share_url", String.valueOf(safeSharedURL));
                } else if (url.startsWith("mailto:")) {
                    // mailto and tel links go to the platform's compose and dialer screens instead
                    // of the WebView.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } else if (url.contains("/login/google")) {
                    Log.i("url_webview_one_sig", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    view.loadUrl(url, headers);
                } else if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else if (url.contains("youtube")) {

                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(myIntent);
                } else if (url.contains("tg")) {

                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));
                    startActivity(myIntent);
                } else if (url.contains("viber")) {

                    try {

                        // getPackageInfo acts as an installed check: if the named package is
                        // missing it throws NameNotFoundException and a toast is shown. Otherwise
                        // the link itself is opened with ACTION_VIEW.
                        PackageManager manager = getPackageManager();
                        manager.getPackageInfo("com.viber.voip", PackageManager.GET_ACTIVITIES);


                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName("com.viber.voip",
                                "com.viber.voip.Chat");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("viber://add?number=" + url.substring(url.indexOf('=') + 1)));


                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(myIntent);
                    } catch (PackageManager.NameNotFoundException ex) {
                        Toast.makeText(Second_main.this, "Viber app not installed in your phone", Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                } else if (!isInfozaUrl(url)) {
                    Log.i("url_webview", String.valueOf(url));
                    CreateWebDialog(url);
                } else if (url.contains("/login")) {

                    // The login, register, home and logout branches all add the id parameter the
                    // same way. Logout sends no idonesignal header, only the query parameter.
                    url = url + (url.contains("?") ? "&" : "?") + "id_onesignal=" + idUser;
                    Log.i("url_webview_one_sig", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    view.loadUrl(url, headers);
                } else if (url.contains("/register")) {
                    url = url + (url.contains("?") ? "&" : "?") + "id_onesignal=" + idUser;
                    Log.i("url_webview_one_sig", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    view.loadUrl(url, headers);
                } else if (url.contains("/home")) {

                    url = url + (url.contains("?") ? "&" : "?") + "id_onesignal=" + idUser;
                    Log.i("url_webview", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    Log.i("webview_address", String.valueOf(url));
                    view.loadUrl(url, headers);
                } else if (url.contains("/logout")) {
                    url = url + (url.contains("?") ? "&" : "?") + "id_onesignal=" + idUser;
                    Log.i("url_webview", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("isapp", "true");
                    Log.i("webview_address", String.valueOf(url));
                    view.loadUrl(url, headers);
                } else {
                    Log.i("url_webview", String.valueOf(url));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", url);
                    headers.put("idonesignal", idUser);
                    headers.put("isapp", "true");
                    view.loadUrl(url, headers);

                }
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A fixed mobile user agent replaces the WebView's default; the popup builders derive
        // theirs from this string.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Galaxy Nexus Build/JRO03C)           AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        Log.i("iser_agent", webView.getSettings().getUserAgentString());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Assigned last, so anything that uses mContext before onCreate completes sees null.
        mContext = getApplicationContext();
    }

    /**
     * Runs on every database change. It schedules the loader fade, reads the "address" field, tags
     * it with the push id and loads it with headers. If a pending URL exists it then takes over,
     * and the resulting address is loaded again at the end.
     */
    public void GetData(DataSnapshot dataSnapshot) {

        // After 1500 ms the loader overlay fades over 400 ms and is then set to GONE, so it stops
        // covering the WebView.
        new CountDownTimer(1500, 500) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                imgLoader.animate()
                        .alpha(0.0f)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                imgLoader.setVisibility(View.GONE);
                            }
                        });
            }

        }.start();

        Gson gson = new Gson();
        // Gson turns a missing value into the text "null". JSONObject then throws on that, so an
        // empty snapshot skips to the catch and address keeps its previous value.
        String json = gson.toJson(dataSnapshot.getValue());
        if (!json.equals(null)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                address = jsonObject.getString("address");
                address = address + "?id_onesignal=" + idUser;
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", address);
                headers.put("idonesignal", idUser);
                headers.put("isapp", "true");
                webView.loadUrl(address, headers);

                try {
                    // The pending URL read in onCreate is handled after the start address, so it
                    // ends up as the visible page or as a popup over it.
                    if (!myCustomData.equalsIgnoreCase(null) && !myCustomData.equalsIgnoreCase("")) {
                        if (isInfozaUrl(myCustomData)) {
                            address = myCustomData;
                            webView.loadUrl(address);
                        } else {
                            alienUrl = myCustomData;
                            CreateWebDialog(alienUrl);
                        }
                        myCustomData = "";
                    }
                } catch (Exception ex) {
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("address", address);

        // Loads whatever address the steps above left: the tagged database address, the pending
        // on-site URL, or the earlier value if parsing failed.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", address);
        headers.put("idonesignal", idUser);
        headers.put("isapp", "true");
        webView.loadUrl(address, headers);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is turned on only when the build is debuggable.
            webView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }


    /**
     * Shows the update reminder when at least five whole days have passed since the last "remind
     * later" tap. The stamp is 0 until that button is first tapped, so a fresh install never sees
     * the dialog. toDays truncates: 6 days 3 hours gives 6 and shows the dialog, while 4 days 23
     * hours gives 4 and does not.
     */
    private void DiffDate() {

        try {
            startDate = mPrefDate.getLong("countDate", 0);
            Log.i("countDate", String.valueOf(startDate));
        } catch (Exception ex) {
            Log.i("countDate", "null");
        }
        if (String.valueOf(startDate).equals("null") || startDate == 0) {

        } else {

            long timeCurrent = Calendar.getInstance().getTimeInMillis();
            long elapsed = timeCurrent - startDate;
            long elapsedDays = TimeUnit.MILLISECONDS.toDays(elapsed);

            Log.i("countDate", String.valueOf(elapsedDays));

            if (startDate != 0) {
                if (elapsedDays >= 5) {

                    DialogEducation();
                }
            }
        }
    }

    /**
     * Non-cancelable, undimmed dialog on a transparent background. "Remember" stamps the current
     * time, opens AskUpdate and closes itself. "Update" sets the stamp to 0 and opens the store
     * page, using the market scheme and falling back to the web page when no store app handles it.
     */
    private void DialogEducation() {

        Dialog dialog = new Dialog(this, R.style.YourStyle);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_education);

        TextView tv_remember = dialog.findViewById(R.id.tv_remember);
        Button btn_update = dialog.findViewById(R.id.btn_update);

        tv_remember.setOnClickListener(view -> {

            SharedPreferences.Editor editor = getSharedPreferences("time", MODE_PRIVATE).edit();
            editor.putLong("countDate", System.currentTimeMillis());
            editor.apply();
            AskUpdate();
            dialog.dismiss();
        });

        btn_update.setOnClickListener(view -> {

            SharedPreferences.Editor editor = getSharedPreferences("time", MODE_PRIVATE).edit();
            editor.putLong("countDate", 0);
            editor.apply();
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });

        dialog.show();
    }

    /**
     * Pairs with the registration in onStart, so each receiver is registered only while the
     * activity is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Detaches the database listener so GetData no longer runs against this activity's views after
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        myRef.removeEventListener(addressListener);
        super.onDestroy();
    }

    /**
     * Each back press also steps back in WebView history when it can. A press within 1200 ms of
     * the previous one raises countClick, and a slower press resets it to 0. Starting fresh, five
     * quick presses go 0, 1, 2, 3, and the fifth press calls finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

            if (countClick < 3) {

                if (webView.canGoBack()) {
                    webView.goBack();
                    Log.i("clicer++", "goBack");
                }

                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {

                    countClick++;
                    Log.i("clicer++", String.valueOf(countClick));

                } else {
                    countClick = 0;
                    Log.i("clicer=0", String.valueOf(countClick));
                }
            } else {
                Log.i("clicer-finish", String.valueOf(countClick));

                finish();
            }

            // Stamped on every back press, including the one that finishes, so the next interval
            // is measured from here.
            mBackPressed = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resumes the WebView's page processing whenever the activity returns to the foreground.
     */
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        webView.onResume();
        super.onPostResume();
    }

    /**
     * Saves the main view's history for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) { //handling the sates of webView
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Client for the popup WebViews, and the parent class of the main view's anonymous client.
     */
    private static class UriWebViewClient extends WebViewClient {

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
        }
    }

    /**
     * Compares the parsed host, lowercased with the ROOT locale, against the site's domain. It
     * accepts the exact domain or any subdomain of it, so "M.<domain>" matches but a host that
     * only ends in the same letters without a dot does not. mailto, tel and malformed strings have
     * no host and return false.
     */
    private boolean isInfozaUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("infoza.top") || host.endsWith(".infoza.top");
    }

    /**
     * Opens an off-site URL in a new popup WebView inside an AlertDialog. Its Close button reloads
     * the main view and destroys the popup, and cancelling the dialog destroys it too.
     */
    private void CreateWebDialog(String url) {

        mWebviewPop = new WebView(mContext);
        mWebviewPop.setVerticalScrollBarEnabled(false);
        mWebviewPop.setHorizontalScrollBarEnabled(false);
        mWebviewPop.setWebViewClient(new UriWebViewClient());
        mWebviewPop.setWebChromeClient(new UriChromeClient());
        mWebviewPop.getSettings().setJavaScriptEnabled(true);

        // Blank out the "Version" token of the user agent
        String userAgent = webView.getSettings().getUserAgentString();
        // Each token is re-joined with a leading space, so the result starts with a space. Any
        // token containing "Version" is reduced to nothing, leaving a doubled space where it
        // stood.
        String tokens[] = userAgent.split(" ");
        String res = "";
        for (String token :
                tokens) {
            if (token.contains("Version")) {
                token = "";
            }
            res = res + " " + token;
        }

        mWebviewPop.getSettings().setUserAgentString(res);
        mWebviewPop.getSettings().setSavePassword(true);
        mWebviewPop.getSettings().setSaveFormData(true);
        mWebviewPop.loadUrl(url);

        popupDialog = new AlertDialog.Builder(this).create();
        popupDialog.setTitle("");
        popupDialog.setView(mWebviewPop);
        popupDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webView.reload();
                mWebviewPop.destroy();
                dialog.dismiss();
            }
        });

        popupDialog.setOnCancelListener(dialog -> mWebviewPop.destroy());
        popupDialog.show();
        // Clearing these flags after show() lets the soft keyboard open for input fields inside
        // the popup page.
        popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);
        }
    }

    /**
     * Non-static, so it can reach the activity's fields, and it is used by both the main view and
     * each popup. It turns window.open into a popup dialog and window.close into dismissing it.
     */
    class UriChromeClient extends WebChromeClient {

        /**
         * Builds a popup WebView and hands it to the WebView through WebViewTransport;
         * sendToTarget then delivers the new window's content into it. Unlike CreateWebDialog, its
         * Close button does not reload the main view.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            mWebviewPop = new WebView(mContext);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(new UriChromeClient());

            // Blank out the "Version" token of the user agent
            String userAgent = webView.getSettings().getUserAgentString();
            String tokens[] = userAgent.split(" ");
            String res = "";
            for (String token :
                    tokens) {
                if (token.contains("Version")) {
                    token = "";
                }
                res = res + " " + token;
            }

            mWebviewPop.getSettings().setUserAgentString(res);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(true);
            mWebviewPop.getSettings().setSaveFormData(true);

            popupDialog = new AlertDialog.Builder(Second_main.this).create();
            popupDialog.setTitle("");
            popupDialog.setView(mWebviewPop);
            popupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWebviewPop.destroy();
                    dialog.dismiss();
                }
            });

            popupDialog.setOnCancelListener(dialog -> mWebviewPop.destroy());
            popupDialog.show();
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);

            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Called when the page closes its window. Each step has its own try block, so the dialog
         * is still dismissed if reloading or destroying throws.
         */
        @Override
        public void onCloseWindow(WebView window) {
            try {
                webView.reload();
                mWebviewPop.destroy();
            } catch (Exception ex) {
            }
            try {
                popupDialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Second reminder, reached from DialogEducation's "remember" button. Its "remember" stamps the
     * time again and only closes; "update" resets the stamp and opens the store in the same way.
     */
    private void AskUpdate() {
        Dialog dialog = new Dialog(this, R.style.YourStyle);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.ask_about_update);

        TextView tv_remember = dialog.findViewById(R.id.tv_remember);
        Button btn_update = dialog.findViewById(R.id.btn_update);

        tv_remember.setOnClickListener(view -> {
            SharedPreferences.Editor editor = getSharedPreferences("time", MODE_PRIVATE).edit();
            editor.putLong("countDate", System.currentTimeMillis());
            editor.apply();
            dialog.dismiss();
        });

        btn_update.setOnClickListener(view -> {

            SharedPreferences.Editor editor = getSharedPreferences("time", MODE_PRIVATE).edit();
            editor.putLong("countDate", 0);
            editor.apply();
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });

        dialog.show();
    }
}
