/*
 * Robolectric tests that drive MainActivity's Capacitor bridge and its HomeworkBrowser plugin the
 * way the page would. Each test posts an open message to the androidBridge JavaScript interface,
 * waits for Capacitor's thread and then the main looper, and reads the answer evaluated back into
 * the page. The FailingWebView shadow can make WebView construction or getSettings throw, which
 * exercises failure handling. The view helpers find widgets in the shown dialog by child index.
 * They therefore depend on the layout showBrowser builds: a bar at 0 holding back, address, reload
 * and close at 0 to 3, the progress bar at 1, and the page stack at 2.
 */
package com.garrevik.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Registering the shadow here applies it to every test, so its static flags must be reset before
 * each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FailingWebView.class)
public class MainActivityTest {

    /**
     * URL is the options object passed to open, and RESOLVED is a fragment found only in a
     * successful answer.
     */
    private static final String URL = "{\"url\":\"https://example.com/a\"}";
    private static final String RESOLVED = "\"success\":true";

    /**
     * Makes new WebView(...) fail while failing is set, as on a device whose WebView provider can't be loaded,
     * and getSettings fail while settingsFailing is set, keeping the page that it failed on.
     */
    @Implements(WebView.class)
    public static class FailingWebView extends ShadowWebView {

        /**
         * These fields are static because Robolectric creates shadows itself, so tests can reach
         * them only through the class; start() clears the flags.
         */
        static boolean failing;
        static boolean settingsFailing;
        /**
         * Keeps the WebView that getSettings failed on, so a test can check that the code
         * destroyed it after the failure.
         */
        static WebView failedPage;

        @Override
        @Implementation
        protected WebSettings getSettings() {
            if (settingsFailing) {
                // realView is the WebView this shadow stands behind.
                failedPage = (WebView) realView;
                throw new IllegalStateException("WebView settings unavailable");
            }
            return super.getSettings();
        }

        @Override
        @Implementation
        public void ensureProviderCreated() {
            // Throwing here is what makes new WebView(...) fail while failing is set; otherwise
            // Robolectric's normal provider setup runs.
            if (failing) {
                throw new IllegalStateException("WebView provider not loaded");
            }
            super.ensureProviderCreated();
        }
    }

    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    /**
     * Incremented per open call so each answer can be matched to its own request.
     */
    private int callbackId;

    @Before
    public void start() {
        // Sets a current WebView package on the shadow before setup, and clears both failure flags
        // so a flag left by an earlier test does not carry over.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        FailingWebView.failing = false;
        FailingWebView.settingsFailing = false;
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist when the test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /** Sends open to the bridge as the page does and returns the answer that the bridge evaluates back into the page. */
    private String open(String options) throws InterruptedException {
        // Pre-increment, so the first call in a test uses id "1".
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The JSON mirrors a Capacitor plugin call: the callbackId ties the answer to this call,
        // and pluginId and methodName route it to the open method.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"HomeworkBrowser\",\"methodName\":\"open\",\"options\":" + options + "}");
        // Plugin calls run on Capacitor's own thread, in order; the dialog and the answer on the main looper.
        CountDownLatch called = new CountDownLatch(1);
        // Because tasks on Capacitor's thread run in order, this latch counts down only after the
        // posted plugin call has finished; idle() then runs whatever it posted to the main looper.
        bridge.execute(called::countDown);
        called.await();
        idle();
        String answer = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Guards against reading a stale answer from an earlier call, since only the last
        // evaluated script is kept.
        assertTrue(answer, answer.contains("\"callbackId\":\"" + id + "\""));
        return answer;
    }

    /** Opens the example url and returns its page. */
    private WebView openPage() throws InterruptedException {
        assertTrue(open(URL).contains(RESOLVED));
        // The first page is the bottom child of the page stack.
        return (WebView) pages().getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppCompatDialog browser() {
        return (AppCompatDialog) ShadowDialog.getLatestDialog();
    }

    /** A view of the shown browser, by its indexes below the root that showBrowser builds. */
    private static View view(int... path) {
        // The content frame's first child is the root layout that showBrowser builds; each index
        // then steps one level deeper.
        View view = ((ViewGroup) browser().findViewById(android.R.id.content)).getChildAt(0);
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static String address() {
        return ((TextView) view(0, 1)).getText().toString();
    }

    private static ProgressBar progress() {
        return (ProgressBar) view(1);
    }

    private static ViewGroup pages() {
        return (ViewGroup) view(2);
    }

    /**
     * A minimal request whose isForMainFrame is chosen by the test; it always reports a user
     * gesture and a GET without headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Asks for a popup from the page as WebView does; returns the page handed back, or null when refused. */
    private static WebView popup(WebView from, boolean userGesture) {
        // The transport is an inner-class instance of the requesting page, and the message targets
        // the main looper, as WebView would send it; the chrome client puts the new page into the
        // transport.
        WebView.WebViewTransport transport = from.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        boolean created = shadowOf(from).getWebChromeClient().onCreateWindow(from, false, userGesture, message);
        // Checks that the client's return value agrees with whether it actually handed back a
        // page.
        assertEquals(created, transport.getWebView() != null);
        return transport.getWebView();
    }

    @Test
    public void startCarriesTheHomeworkBrowserAndShowsTheAppsPage() {
        assertNotNull(bridge.getPlugin("HomeworkBrowser"));
        // The bridge has loaded its own app URL into its WebView.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void openShowsTheUrlAndASecondOpenLeavesItAsItIs() throws Exception {
        assertTrue(open(URL).contains(RESOLVED));
        AppCompatDialog browser = browser();
        assertTrue(browser.isShowing());
        // The address bar shows only the host, not the full URL.
        assertEquals("example.com", address());
        assertEquals(1, pages().getChildCount());
        assertEquals("https://example.com/a", shadowOf((WebView) pages().getChildAt(0)).getLastLoadedUrl());

        // A second open while the browser is showing resolves successfully but keeps the same
        // dialog and the first page's URL.
        assertTrue(open("{\"url\":\"http://example.org/b\"}").contains(RESOLVED));
        assertSame(browser, browser());
        assertEquals(1, pages().getChildCount());
        assertEquals("https://example.com/a", shadowOf((WebView) pages().getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void openRejectsAnythingButAnHttpOrHttpsUrl() throws Exception {
        assertTrue(open("{\"url\":\"ftp://x\"}").contains("仅支持打开 http 或 https 网页"));
        // An options object without a url is rejected with the same message as a non-web scheme,
        // and no dialog is created.
        assertTrue(open("{}").contains("仅支持打开 http 或 https 网页"));
        assertNull(browser());
    }

    @Test
    public void aFailedBuildRejectsAndTheNextOpenShowsTheBrowser() throws Exception {
        // A failed build rejects with the retry message, and the next open still succeeds, so a
        // failure leaves no half-built browser behind.
        FailingWebView.failing = true;
        assertTrue(open(URL).contains("网页暂时无法打开，请稍后重试"));
        FailingWebView.failing = false;
        assertTrue(open(URL).contains(RESOLVED));
        assertTrue(browser().isShowing());
        assertEquals(1, pages().getChildCount());

        browser().dismiss();
        idle();
        // This time the WebView is constructed but getSettings throws, and that page must be
        // destroyed.
        FailingWebView.settingsFailing = true;
        assertTrue(open(URL).contains("网页暂时无法打开，请稍后重试"));
        assertTrue(shadowOf(FailingWebView.failedPage).wasDestroyCalled());
    }

    @Test
    public void browsingFollowsTheShownPage() throws Exception {
        WebView page = openPage();
        AppCompatDialog browser = browser();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Web, about:blank and blob loads in the main frame return false, so WebView loads them
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://example.org/b", true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("about:blank", true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("blob:https://example.com/1", true)));
        // A non-web scheme in a subframe is blocked without a toast; in the main frame it is
        // blocked with a toast.
        assertTrue(client.shouldOverrideUrlLoading(page, request("weixin://pay", false)));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(client.shouldOverrideUrlLoading(page, request("intent://app", true)));
        assertEquals("此链接无法在作业网页中打开", ShadowToast.getTextOfLatestToast());

        // The address follows the host of each page load that starts.
        client.onPageStarted(page, "https://news.example.org/x", null);
        assertEquals("news.example.org", address());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(40, progress().getProgress());
        assertEquals(View.VISIBLE, progress().getVisibility());
        client.onPageFinished(page, "https://news.example.org/x");
        assertEquals(View.GONE, progress().getVisibility());
        // An error on the main-frame request replaces the address with the failure text.
        client.onReceivedError(page, request("https://news.example.org/x", true), null);
        assertEquals("加载失败，请检查网络后刷新", address());

        // Index 2 in the bar is reload; index 0 is back, which goes back in history because two
        // entries were pushed, so the dialog stays open.
        view(0, 2).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        shadowOf(page).pushEntryToHistory("https://example.com/a");
        shadowOf(page).pushEntryToHistory("https://example.com/b");
        view(0, 0).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(browser.isShowing());

        // Index 3 is close, which dismisses the dialog and destroys the page; the next open builds
        // a new dialog.
        view(0, 3).performClick();
        idle();
        assertFalse(browser.isShowing());
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertTrue(open(URL).contains(RESOLVED));
        assertNotSame(browser, browser());
        assertTrue(browser().isShowing());
    }

    @Test
    public void popupsOpenOnTopAndCloseBackToThePageBelow() throws Exception {
        WebView first = openPage();
        AppCompatDialog browser = browser();
        // A popup without a user gesture is refused.
        assertNull(popup(first, false));
        WebView second = popup(first, true);
        // An accepted popup is stacked above at index 1, while the page below is hidden and paused
        // and the address shows the loading text.
        assertSame(second, pages().getChildAt(1));
        assertEquals(View.GONE, first.getVisibility());
        assertTrue(shadowOf(first).wasOnPauseCalled());
        assertEquals("正在打开网页…", address());
        // The hidden page can neither open popups nor show toasts.
        assertNull(popup(first, true));
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, request("intent://app", true)));
        assertEquals(0, ShadowToast.shownToastCount());

        // Closing the popup destroys it and restores the page below, including its host in the
        // address bar.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(shadowOf(first).wasOnResumeCalled());
        assertEquals("example.com", address());

        popup(first, true);
        // The first back press closes the popup; only the second back press dismisses the dialog.
        browser.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, pages().getChildCount());
        assertEquals(View.VISIBLE, first.getVisibility());
        browser.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(browser.isShowing());
    }

    @Test
    public void fullscreenCoversThePageAndBackLeavesItFirst() throws Exception {
        WebView page = openPage();
        AppCompatDialog browser = browser();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        View video = new View(browser.getContext());
        int[] hidden = new int[2];
        // A second custom view while one is shown is refused at once through its own callback, and
        // the first video stays in place.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(new View(browser.getContext()), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertSame(video, pages().getChildAt(1));
        assertEquals(View.GONE, page.getVisibility());
        // Fullscreen hides the bar and the page, and progress stays hidden even when progress is
        // reported.
        assertEquals(View.GONE, view(0).getVisibility());
        chrome.onProgressChanged(page, 30);
        assertEquals(View.GONE, progress().getVisibility());

        // Back leaves fullscreen but keeps the dialog open; together with the later
        // onHideCustomView, the first callback runs only once.
        browser.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(browser.isShowing());
        assertEquals(1, pages().getChildCount());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, view(0).getVisibility());
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
    }

    @Test
    public void pauseResumeAndDestroyReachTheBrowser() throws Exception {
        WebView page = openPage();
        AppCompatDialog browser = browser();
        // The activity's pause and resume are passed on to the shown page; destroy dismisses the
        // dialog and destroys the page.
        controller.pause();
        assertTrue(shadowOf(page).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(page).wasOnResumeCalled());
        controller.pause().stop().destroy();
        idle();
        assertFalse(browser.isShowing());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
