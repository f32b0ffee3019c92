/*
 * Robolectric tests that drive Second_main through launch, notification links, link routing,
 * pull-to-refresh, the back key, file picking, pop-up windows, the update reminder and crash
 * reporting. Each test builds the activity with a database file chosen in the @Before method, then
 * runs the main looper so posted work such as the database answer runs before the checks. Helpers
 * wrap shadow lookups: route calls the WebViewClient's shouldOverrideUrlLoading directly, and
 * started pops the next started intent, so each check uses up one intent in order.
 */
package application.infoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.onesignal.NotificationOpenedReceiver;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Second_mainTest {

    /**
     * Site root that the activity is expected to load at launch; the expected addresses below are
     * built by adding paths and the id_onesignal query to it.
     */
    private static final String SITE = "https://infoza.top/ru";

    private Context context;

    /**
     * Runs before every test, so a test that points database.file elsewhere does not leave that
     * choice in place for the next test in the same JVM.
     */
    @Before
    public void database() {
        System.setProperty("database.file", "src/test/resources/database.json");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Two seconds of shadow looper time run every task posted to the main thread in that span,
     * including the database answer; a check made before this call sees the state before the
     * answer arrives.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is in the
     * foreground before the looper runs.
     */
    private static Second_main launch() {
        Second_main activity = Robolectric.buildActivity(Second_main.class).setup().get();
        idle();
        return activity;
    }

    /** A tap on a notification, as OneSignal's own open path receives it. */
    private static void openNotification(String url) {
        // The link goes under custom.u, where the open path reads the launch URL; "i" gives the
        // notification its id and androidNotificationId names the notification that was tapped.
        Intent tap = new Intent()
                .putExtra("onesignalData", "{\"custom\": {\"i\": \"n1\", \"u\": \"" + url + "\"}}")
                .putExtra("androidNotificationId", 1);
        // create() is enough for the receiver to handle the tap; the idle that follows lets the
        // stored link and the "msg" broadcast reach Second_main.
        Robolectric.buildActivity(NotificationOpenedReceiver.class, tap).create();
        idle();
    }

    private static ShadowWebView web(Second_main activity) {
        return shadowOf(activity.webView);
    }

    /**
     * String.valueOf turns a missing user id into the text "null", so expected addresses and
     * headers still compare equal when the device state has no id.
     */
    private static String id() {
        return String.valueOf(OneSignal.getDeviceState().getUserId());
    }

    /**
     * Returns true when the client takes the URL itself, by loading it with headers, starting
     * another app or opening a dialog, rather than letting the WebView navigate.
     */
    private static boolean route(Second_main activity, String url) {
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A share is wrapped in a chooser that carries the real intent in EXTRA_INTENT; checking
     * ACTION_CHOOSER first makes a plain intent fail here rather than later.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * In-app pages and pop-up windows are AlertDialogs whose custom view frame holds the WebView
     * as its first child.
     */
    private static WebView dialogWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (WebView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
     * private mListener and calls onRefresh as a finished drag would.
     */
    private static void pullToRefresh(Second_main activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
    }

    /**
     * onKeyDown is called directly, without dispatch or a key-up, so each loop pass counts as one
     * press.
     */
    private static void back(Second_main activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsTheWebViewAndClearsNotifications() {
        // A notification posted before launch makes the zero count at the end show that the
        // activity cleared the shade.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification.Builder(context, "news").setSmallIcon(android.R.drawable.star_on).build());

        Second_main activity = launch();

        assertSame(activity.findViewById(R.id.view), activity.webView);
        assertSame(activity.swipeRefreshLayout, activity.webView.getParent());
        assertSame(activity.imgLoader, activity.spinKit.getParent());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void siteAddressLoadsWithTheAppHeadersThenTheSplashGoes() {
        // An empty stored link means no notification is waiting, so the site address is expected
        // at launch.
        prefs("token").edit().putString("url", "").apply();
        Second_main activity = Robolectric.buildActivity(Second_main.class).setup().get();
        // Checked before idle(): the splash stays visible until the database answer has been
        // handled.
        assertEquals(View.VISIBLE, activity.imgLoader.getVisibility());
        idle();

        // For example, with user id X the page loads SITE?id_onesignal=X, the Referer header
        // carries the same address, idonesignal carries X and isapp is "true".
        String address = SITE + "?id_onesignal=" + id();
        assertEquals(address, web(activity).getLastLoadedUrl());
        Map<String, String> headers = web(activity).getLastAdditionalHttpHeaders();
        assertEquals(address, headers.get("Referer"));
        assertEquals(id(), String.valueOf(headers.get("idonesignal")));
        assertEquals("true", headers.get("isapp"));
        assertEquals(View.GONE, activity.imgLoader.getVisibility());
        // With no countDate stored in the "time" preferences, no update reminder is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rootWithoutAddressStillStarts() {
        // The root of this file has no address; the WebView is expected to load an empty string
        // and still hide the splash.
        System.setProperty("database.file", "src/test/resources/no_address.json");
        Second_main activity = launch();

        assertEquals("", web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.imgLoader.getVisibility());
    }

    @Test
    public void pushLinkAtLaunchIsUsedOnce() {
        // The first launch loads the tapped link and sets the stored url to "", so a later launch
        // does not load it again.
        openNotification(SITE + "/post/7");
        ActivityController<Second_main> first = Robolectric.buildActivity(Second_main.class).setup();
        idle();
        assertEquals(SITE + "/post/7", web(first.get()).getLastLoadedUrl());
        assertEquals("", prefs("token").getString("url", null));
        first.pause().stop();

        // A second link to another host, read at the next launch, opens in the dialog WebView
        // instead of the main one.
        openNotification("https://example.com/news");
        launch();
        assertEquals("https://example.com/news", shadowOf(dialogWebView()).getLastLoadedUrl());
    }

    @Test
    public void pushLinkWhileRunningLoads() {
        Second_main activity = launch();
        // A tap while the activity is running arrives through the "msg" broadcast and loads
        // straight into the main WebView.
        openNotification(SITE + "/post/8");

        assertEquals(SITE + "/post/8", web(activity).getLastLoadedUrl());
    }

    @Test
    public void siteLinksLoadWithTheAppHeaders() {
        Second_main activity = launch();
        // Pairs of clicked URL and expected loaded URL: login, register, home, logout and share
        // links get the id added with "?" or with "&" when a query is already there, so
        // /login?next=2 becomes /login?next=2&id_onesignal=X, while /login/google and /news load
        // unchanged.
        String[][] routes = {
                {SITE + "/post?share=1", SITE + "/post?share=1&id_onesignal=" + id()},
                {SITE + "/login", SITE + "/login?id_onesignal=" + id()},
                {SITE + "/login?next=2", SITE + "/login?next=2&id_onesignal=" + id()},
                {SITE + "/register", SITE + "/register?id_onesignal=" + id()},
                {SITE + "/home", SITE + "/home?id_onesignal=" + id()},
                {SITE + "/logout", SITE + "/logout?id_onesignal=" + id()},
                {SITE + "/login/google", SITE + "/login/google"},
                {SITE + "/news", SITE + "/news"},
        };
        for (String[] link : routes) {
            // True means the WebView does not also navigate on its own, so only the reload with
            // headers happens.
            assertTrue(route(activity, link[0]));
            assertEquals(link[1], web(activity).getLastLoadedUrl());
            assertEquals(link[1], web(activity).getLastAdditionalHttpHeaders().get("Referer"));
            assertEquals("true", web(activity).getLastAdditionalHttpHeaders().get("isapp"));
        }
    }

    @Test
    public void otherLinksGoToTheirAppsOrTheWebDialog() {
        Second_main activity = launch();
        // Registering this package makes the package manager report the app as installed, so its
        // scheme and site open with ACTION_VIEW instead of a toast.
        PackageInfo viber = new PackageInfo();
        viber.packageName = "com.viber.voip";
        shadowOf(context.getPackageManager()).installPackage(viber);

        // mailto links start ACTION_SENDTO and tel links start ACTION_DIAL; each started() call
        // takes the intent that the previous route produced.
        route(activity, "mailto:team@mail.example");
        assertEquals(Intent.ACTION_SENDTO, started(activity).getAction());
        route(activity, "tel:+100200");
        assertEquals(Intent.ACTION_DIAL, started(activity).getAction());
        for (String url : new String[] {"https://www.youtube.com/watch?v=1", "tg://resolve?domain=news", "viber://chat?number=100", "https://www.viber.com/"}) {
            route(activity, url);
            Intent view = started(activity);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A host outside the handled ones opens in the dialog WebView; its positive button closes
        // the dialog and reloads the main page once.
        route(activity, "https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(dialogWebView()).getLastLoadedUrl());
        // The count is taken first, so the check covers only the reload caused by the click.
        int reloads = web(activity).getReloadInvocations();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(reloads + 1, web(activity).getReloadInvocations());
    }

    @Test
    public void shareLinksOpenTheChooser() {
        Second_main activity = launch();

        // A share path with a url query shares that url's text through the chooser.
        route(activity, SITE + "/shareandroid?url=https://infoza.top/ru/post/3");
        assertEquals("https://infoza.top/ru/post/3", chosen(activity).getStringExtra(Intent.EXTRA_TEXT));

        // After a link with share=1, a bare share path shares that page's address without the
        // share query.
        route(activity, SITE + "/post/4?share=1");
        route(activity, SITE + "/shareandroid");
        assertEquals(SITE + "/post/4", chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viberNotInstalledShowsAToast() {
        Second_main activity = launch();
        // With no package installed, nothing is started and a toast explains why.
        route(activity, "viber://chat?number=100");

        assertNull(started(activity));
        assertEquals("Viber app not installed in your phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        Second_main activity = launch();
        // A news page is loaded first, so the refresh applies to an ordinary page and reloads it
        // exactly once.
        route(activity, SITE + "/news");
        pullToRefresh(activity);

        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void pullToRefreshOnSettingsDoesNotReload() throws Exception {
        Second_main activity = launch();
        route(activity, SITE + "/my/settings");
        // Refreshing is set to true beforehand, so isRefreshing returning false shows that the
        // activity stopped the spinner without reloading the settings page.
        activity.swipeRefreshLayout.setRefreshing(true);
        pullToRefresh(activity);

        assertEquals(0, web(activity).getReloadInvocations());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void quickBackPressesCloseTheApp() {
        Second_main activity = launch();
        // Four quick presses leave the activity open; the fifth within the same short span
        // finishes it.
        back(activity, 4);
        assertFalse(activity.isFinishing());

        back(activity, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesAfterAPauseGoBackAndStay() throws Exception {
        Second_main activity = launch();
        // With history available, each press is expected to go back a page.
        web(activity).setCanGoBack(true);
        back(activity, 3);
        Thread.sleep(1300); // the activity counts presses in wall-clock time
        back(activity, 4);

        // Seven goBack calls, one per press: the 1.3-second pause splits the presses into runs of
        // three and four, so the five-press close never happens.
        assertEquals(7, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedImage() {
        Second_main activity = launch();
        // A one-element array lets the lambda store the result, because a local captured by a
        // lambda must be effectively final.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> received[0] = uris;
        // The chooser params are null, yet an image picker that allows several picks is still
        // expected.
        web(activity).getWebChromeClient().onShowFileChooser(activity.webView, page, null);

        Intent picker = started(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri image = Uri.parse("content://media/images/1");
        // A single pick comes back as the result's data URI and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, received[0]);
    }

    @Test
    public void fileInputCancelledOrSeveralPicked() {
        Second_main activity = launch();
        // The slot starts non-null, so assertNull shows that a cancel passes null to the page
        // callback.
        Uri[][] received = {new Uri[0]};
        web(activity).getWebChromeClient().onShowFileChooser(activity.webView, uris -> received[0] = uris, null);
        Intent picker = started(activity);

        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        Uri first = Uri.parse("content://media/images/1");
        Uri second = Uri.parse("content://media/images/2");
        // Several picks arrive as ClipData items and must reach the page in the same order.
        ClipData clip = ClipData.newRawUri("images", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {first, second}, received[0]);
    }

    @Test
    public void fileResultAfterRotationIsDropped() {
        ActivityController<Second_main> controller = Robolectric.buildActivity(Second_main.class).setup();
        web(controller.get()).getWebChromeClient().onShowFileChooser(controller.get().webView, uris -> { }, null);
        // recreate() replaces the activity that held the page callback, so the result below
        // reaches a fresh instance.
        controller.recreate();

        // The test passes as long as delivering a late result with the file request code throws
        // nothing.
        controller.get().onActivityResult(Second_main.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
    }

    @Test
    public void popUpWindowsOpenAndClose() {
        Second_main activity = launch();
        Handler main = new Handler(Looper.getMainLooper());

        // The transport is the object a WebView passes in the resultMsg; after onCreateWindow it
        // holds the pop-up WebView shown in the dialog.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        web(activity).getWebChromeClient().onCreateWindow(activity.webView, false, true, Message.obtain(main, 0, transport));
        assertSame(transport.getWebView(), dialogWebView());
        Dialog popUp = ShadowDialog.getLatestDialog();
        // Closing the window from the page must dismiss its dialog.
        web(activity).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertFalse(popUp.isShowing());

        web(activity).getWebChromeClient().onCreateWindow(activity.webView, false, true, Message.obtain(main, 0, activity.webView.new WebViewTransport()));
        popUp = ShadowDialog.getLatestDialog();
        ((AlertDialog) popUp).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(popUp.isShowing());
    }

    @Test
    public void updateReminderAfterFiveDays() {
        // A countDate six days old is past the five days that trigger the reminder.
        long sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6);
        prefs("time").edit().putLong("countDate", sixDaysAgo).apply();
        launch();

        Dialog education = ShadowDialog.getLatestDialog();
        assertTrue(education.isShowing());
        // tv_remember opens a second dialog and moves countDate forward to about now.
        education.findViewById(R.id.tv_remember).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotSame(education, ask);
        assertTrue(ask.isShowing());
        assertTrue(prefs("time").getLong("countDate", 0) > sixDaysAgo);
    }

    @Test
    public void updateClearsTheCountAndOpensTheStore() {
        prefs("time").edit().putLong("countDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)).apply();
        Second_main activity = launch();
        // btn_update sets countDate to 0 and opens the store page for the app's package.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();

        assertEquals(0, prefs("time").getLong("countDate", -1));
        assertEquals("market://details?id=application.infoza", started(activity).getDataString());
    }

    @Test
    public void crashOpensTheMailChooserWithTheStackTrace() {
        Second_main activity = launch();
        // Calling the default handler directly stands in for an uncaught crash; a mail chooser
        // carrying the stack trace text is expected.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent mail = chosen(activity);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
    }

    @Test
    public void rotationKeepsThePage() {
        ActivityController<Second_main> controller = Robolectric.buildActivity(Second_main.class).setup();
        // A history entry pushed before recreate must be the current page afterwards, so the
        // WebView state survives the restart.
        web(controller.get()).pushEntryToHistory(SITE + "/news");
        controller.recreate();

        assertEquals(SITE + "/news", controller.get().webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void closedBeforeTheDatabaseAnswersLoadsNothing() {
        // Only create() runs and destroy() follows before the looper runs, so the database answer
        // is still queued; a null last URL, not "", shows that nothing was loaded.
        ActivityController<Second_main> controller = Robolectric.buildActivity(Second_main.class).create();
        controller.destroy();
        idle();

        assertNull(web(controller.get()).getLastLoadedUrl());
    }
}
