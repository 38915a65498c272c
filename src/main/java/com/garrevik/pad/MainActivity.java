/*
 * Registers a Capacitor plugin that shows http or https pages in a full-screen in-app browser
 * dialog layered over the bridge activity. A call to open checks the URL, then on the UI thread
 * builds the dialog: a toolbar with back, reload and close, a thin progress bar, and a container
 * holding a stack of WebViews. A window opened by a user gesture is pushed onto that stack, and
 * the page it covers is paused and hidden. The fields browser and page are shared by open, the
 * page callbacks and the lifecycle hooks, and the dialog's dismiss listener destroys every page
 * and resets both fields to null.
 */
package com.garrevik.pad;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDialog;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.function.Consumer;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate because the bridge is built during that
        // call and includes only plugins registered by then.
        registerPlugin(HomeworkBrowserPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @CapacitorPlugin(name = "HomeworkBrowser")
    public static class HomeworkBrowserPlugin extends Plugin {

        /**
         * Non-null while a dialog exists, which makes it the guard that allows only one browser at
         * a time.
         */
        private AppCompatDialog browser;
        /**
         * The visible WebView, always the top of the page stack, or null when no dialog is open.
         * Callbacks compare their view against it so that events from hidden pages are ignored.
         */
        private WebView page;

        private boolean isWebUrl(String value) {
            if (value == null) {
                return false;
            }

            Uri uri = Uri.parse(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && !uri.getHost().isEmpty();
        }

        @PluginMethod
        public void open(PluginCall call) {
            final String url = call.getString("url");
            // The URL is validated on the calling thread, so bad input is rejected without
            // touching the UI thread.
            if (!isWebUrl(url)) {
                call.reject("仅支持打开 http 或 https 网页");
                return;
            }

            getActivity().runOnUiThread(() -> {
                // A second open while the dialog is showing resolves, but its URL is ignored and
                // the current page stays.
                if (browser != null) {
                    call.resolve();
                    return;
                }

                try {
                    showBrowser(url);
                    call.resolve();
                } catch (Exception error) {
                    // browser is assigned early in showBrowser, so a failure after that point
                    // still leaves a dialog here to dismiss. Its dismiss listener may not be set
                    // yet, so browser is cleared here too and the next open builds a fresh one,
                    // and a page already built is destroyed here.
                    if (browser != null) {
                        browser.dismiss();
                        browser = null;
                    }
                    if (page != null) {
                        destroyPage(page);
                        page = null;
                    }
                    call.reject("网页暂时无法打开，请稍后重试", error);
                }
            });
        }

        /**
         * Must run on the UI thread. All views and listeners are built and the dialog is shown
         * before the first URL is loaded, so every callback finds page and the toolbar views
         * already in place.
         */
        private void showBrowser(String initialUrl) {
            AppCompatDialog dialog = new AppCompatDialog(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            // Assigned before any view is built, so the error path in open can dismiss a dialog
            // that was only partly set up.
            browser = dialog;

            LinearLayout root = new LinearLayout(getActivity());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            LinearLayout toolbar = new LinearLayout(getActivity());
            toolbar.setGravity(Gravity.CENTER_VERTICAL);

            Button back = new Button(getActivity());
            back.setText("返回");
            toolbar.addView(back);

            TextView address = new TextView(getActivity());
            // Only the host is shown, not the full URL.
            address.setText(Uri.parse(initialUrl).getHost());
            address.setTextColor(Color.DKGRAY);
            address.setSingleLine(true);
            address.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 lets the address fill the space between the buttons and be
            // ellipsized at the end when it is too long.
            toolbar.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            Button reload = new Button(getActivity());
            reload.setText("刷新");
            toolbar.addView(reload);

            Button close = new Button(getActivity());
            close.setText("关闭");
            toolbar.addView(close);
            root.addView(toolbar);

            ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            // The bar is 4 raw pixels tall, not 4 dp.
            root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4));

            FrameLayout pageContainer = new FrameLayout(getActivity());
            // Zero height with weight 1 gives the page container all of the height left below the
            // toolbar and progress bar.
            root.addView(pageContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            // Stack of open pages; the last one is shown when the current one closes.
            ArrayList<WebView> openPages = new ArrayList<>();
            WebView webView = new WebView(getActivity());
            page = webView;
            openPages.add(webView);
            pageContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Ignores pages that are not on the stack, such as a repeated close. The last
            // remaining page is never removed here: the dialog is dismissed instead, and its
            // listener destroys the page. Otherwise the page is removed and destroyed. If it was
            // visible, the new top page is shown, resumed and named in the address bar, falling
            // back to the initial host when its URL is null. The progress bar is hidden because
            // progress from hidden pages was never tracked. For example, with stack [A, B, C] and
            // C visible, closing C reveals B.
            Consumer<WebView> closePage = (pageToClose) -> {
                if (!openPages.contains(pageToClose)) {
                    return;
                }

                if (openPages.size() == 1) {
                    dialog.dismiss();
                    return;
                }

                boolean wasVisible = page == pageToClose;
                openPages.remove(pageToClose);
                pageContainer.removeView(pageToClose);
                destroyPage(pageToClose);
                if (wasVisible) {
                    page = openPages.get(openPages.size() - 1);
                    page.setVisibility(View.VISIBLE);
                    page.onResume();
                    address.setText(Uri.parse(page.getUrl() != null ? page.getUrl() : initialUrl).getHost());
                    progress.setVisibility(View.GONE);
                }
            };

            WebViewClient client = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String requestUrl = request.getUrl().toString();
                    // Only http(s), about:blank and blob URLs load in the WebView (returning
                    // false). Any other scheme is cancelled by returning true. The toast appears
                    // only for a main-frame navigation in the visible page, so subframe attempts
                    // and hidden pages are blocked silently.
                    boolean isWebRequest = isWebUrl(requestUrl) || "about:blank".equals(requestUrl) || "blob".equals(request.getUrl().getScheme());
                    if (!isWebRequest) {
                        if (request.isForMainFrame() && view == page) {
                            Toast.makeText(getActivity(), "此链接无法在作业网页中打开", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    // Only the visible page may drive the progress bar and address text.
                    if (view != page) {
                        return;
                    }

                    progress.setVisibility(View.VISIBLE);
                    address.setText(Uri.parse(pageUrl).getHost());
                }

                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    if (view != page) {
                        return;
                    }

                    progress.setVisibility(View.GONE);
                    address.setText(Uri.parse(pageUrl).getHost());
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource failures and errors in hidden pages leave the toolbar unchanged.
                    if (request.isForMainFrame() && view == page) {
                        progress.setVisibility(View.GONE);
                        address.setText("加载失败，请检查网络后刷新");
                    }
                }
            };
            WebChromeClient chromeClient = new WebChromeClient() {
                // The custom view shown while fullscreen, otherwise null. Child pages receive this
                // same chrome client, so fullscreen state is shared by the whole stack.
                private View fullscreen;
                private CustomViewCallback fullscreenCallback;

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // While fullscreen, progress updates are dropped so the bar stays hidden over
                    // the video.
                    if (view != page || fullscreen != null) {
                        return;
                    }

                    progress.setProgress(newProgress);
                    progress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Only windows requested by a user gesture in the visible page are created;
                    // returning false refuses the window.
                    if (!isUserGesture || view != page) {
                        return false;
                    }

                    // Fullscreen is left first so its overlay does not stay on top of the new
                    // page.
                    onHideCustomView();
                    WebView childPage = new WebView(getActivity());
                    configurePage(childPage, client, this);
                    // Stop any media in the page being hidden behind the new window.
                    page.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(el){el.pause()})", null);
                    page.onPause();
                    page.setVisibility(View.GONE);
                    page = childPage;
                    openPages.add(childPage);
                    pageContainer.addView(childPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    address.setText("正在打开网页…");
                    progress.setVisibility(View.VISIBLE);
                    // Handing the child to the transport and sending the message lets the WebView
                    // load the new window's content into childPage.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(childPage);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onCloseWindow(WebView view) {
                    // Fullscreen is left only when the closing page is the one on screen.
                    if (view == page) {
                        onHideCustomView();
                    }
                    closePage.accept(view);
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // A second fullscreen request while one is active is refused by reporting it
                    // hidden at once.
                    if (fullscreen != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    fullscreen = view;
                    fullscreenCallback = callback;
                    // The custom view is stacked over the pages in the FrameLayout, and the
                    // toolbar and progress bar are hidden so the video fills the dialog.
                    pageContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    page.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onHideCustomView() {
                    if (fullscreen == null) {
                        return;
                    }

                    pageContainer.removeView(fullscreen);
                    fullscreen = null;
                    if (page != null) {
                        page.setVisibility(View.VISIBLE);
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    // State is cleared before calling back, so any nested onHideCustomView returns
                    // at the null check above.
                    CustomViewCallback callback = fullscreenCallback;
                    fullscreenCallback = null;
                    if (callback != null) {
                        callback.onCustomViewHidden();
                    }
                }
            };
            // The first page gets the same two clients as any child page.
            configurePage(webView, client, chromeClient);

            // A hidden toolbar means fullscreen video is showing; leave it first.
            Runnable goBack = () -> {
                if (toolbar.getVisibility() == View.GONE) {
                    chromeClient.onHideCustomView();
                    return;
                }

                // Back first steps through the visible page's history. Once that is empty, it
                // closes the page, which reveals the opener, or dismisses the dialog if only one
                // page remains.
                if (page != null && page.canGoBack()) {
                    page.goBack();
                    return;
                }

                if (page != null) {
                    closePage.accept(page);
                }
            };

            back.setOnClickListener(view -> goBack.run());
            reload.setOnClickListener(view -> {
                if (page != null) {
                    page.reload();
                }
            });
            // Close dismisses the dialog at any stack depth; the dismiss listener cleans up every
            // page.
            close.setOnClickListener(view -> dialog.dismiss());
            // The callback is always enabled, so the system back action never dismisses the dialog
            // directly; goBack decides what happens.
            dialog.getOnBackPressedDispatcher().addCallback(dialog, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    goBack.run();
                }
            });
            // Runs for every dismissal: close, closing the last page, the error path in open, and
            // handleOnDestroy. Clearing browser lets the next open build a fresh dialog.
            dialog.setOnDismissListener((currentDialog) -> {
                chromeClient.onHideCustomView();
                pageContainer.removeAllViews();
                for (WebView openPage : openPages) {
                    destroyPage(openPage);
                }
                openPages.clear();
                page = null;
                browser = null;
            });
            dialog.setContentView(root);
            dialog.show();

            Window window = dialog.getWindow();
            // If the dialog has a window, it is sized to fill the screen and keeps the screen on
            // while shown.
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            webView.loadUrl(initialUrl);
        }

        /**
         * Supporting multiple windows while forbidding automatic ones means onCreateWindow fires
         * only for popups that the page opens in response to user action. File and content access
         * stay off, and media needs a gesture to play.
         */
        private void configurePage(WebView webView, WebViewClient client, WebChromeClient chromeClient) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            webView.setWebViewClient(client);
            webView.setWebChromeClient(chromeClient);
        }

        /**
         * Clients are detached before destroy so that no late callback reaches the dialog's views.
         * Callers remove the page from its container first.
         */
        private void destroyPage(WebView pageToDestroy) {
            pageToDestroy.stopLoading();
            pageToDestroy.onPause();
            pageToDestroy.setWebChromeClient(null);
            pageToDestroy.setWebViewClient(null);
            pageToDestroy.destroy();
        }

        @Override
        protected void handleOnPause() {
            if (page != null) {
                page.onPause();
            }
        }

        @Override
        protected void handleOnResume() {
            if (page != null) {
                page.onResume();
            }
        }

        @Override
        protected void handleOnDestroy() {
            // Dismissing runs the dismiss listener, which destroys every page along with the
            // dialog.
            if (browser != null) {
                browser.dismiss();
            }
        }
    }
}
