/*
 * Runs an in-app browser with one WebView per tab. showTab swaps the tab's WebView, kept in the
 * webviews map, into webHost, and one shared WebViewClient and WebChromeClient serve all of them,
 * ignoring most callbacks from any WebView other than web. A load flows from onPageStarted to
 * onPageFinished, which records history, calls inject() to push a batch of page scripts and style
 * rules, reads the title and offers to resume a saved video position. Three main-thread handlers
 * keep repeating work alive: poll reads video state every 2 s, scrollPoll slides the site header,
 * and statsTick counts watch time. Login popups open in a separate overlay WebView, page
 * fullscreen becomes an immersive overlay with its own controls, and the page calls back through
 * FilterBridge, exposed as StreamFilter, whose methods repost to the UI thread.
 */
package com.fenvotra.shahinplay;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Everything here runs on the main thread except shouldInterceptRequest, which WebView calls on a
 * background thread, the list-loading and audio-resolving threads started below, and FilterBridge
 * calls, which arrive off the UI thread and are reposted.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * Optional tab id from the launching intent; onCreate reads it only when the extra is present
     * and shows that tab only if TabStore still has it.
     */
    public static final String EXTRA_TAB = "tab";
    /**
     * URL extra read first by pickUrl; an empty value is skipped so VIEW data or shared text can
     * supply the URL instead.
     */
    public static final String EXTRA_URL = "url";

    /**
     * Chosen per domain by userAgent(): this string when Prefs.desktopFor is set for the current
     * domain, MOBILE_UA otherwise. WebViews get it at creation, from the desktop toggle in
     * showMenu, and when onResume finds a mismatch.
     */
    private static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    private FrameLayout webHost;
    private WebView web;
    private View toolsBtn, bottomBar, loadingView, loadBar, errorView, fullBtn, noAdsBtn;
    private TextView address, tabCount, blockedText;
    private TextView headerBlocked;
    private FrameLayout sheetWrap;

    // الهيدي العلوي وأزرار التنقل والدروج
    private View siteHeader, browserBar, barBack, barFwd, barReload, barTabs, barHandle, edgeBack;
    private TextView headerName, headerDomain;
    private android.widget.ImageView headerIcon;
    private ValueAnimator insetAnim;

    // WebView لكل تبويب
    private final java.util.Map<Integer, WebView> webviews = new java.util.HashMap<>();
    /**
     * -1 until showTab runs; after that it holds the id of the tab whose WebView sits in web, and
     * every TabStore update here uses it.
     */
    private int tabId = -1;
    /**
     * Set by goFullscreen so the next enterImmersive asks for sensor landscape; enterImmersive
     * clears it after one use, and goFullscreen clears it again if the page reports no video.
     */
    private boolean forceLandscape = false;
    private boolean filterOn = true;       // حاجز الإعلانات في التبويب ده
    /**
     * Snapshot of AdBlock.seen() taken at each onPageStarted; offerFilterOff only offers to
     * disable blocking when the counter has grown since, meaning this load had requests
     * intercepted.
     */
    private int pageBlockStart = 0;
    /**
     * Starts at -1 so the post in onCreate applies the initial header inset only if nothing set
     * one first; applyInset records every requested value here, even when no move is needed.
     */
    private int pageInsetPx = -1;          // إزاحة الصفحة تحت الشريط العلوي (0 لما يختفي)
    /**
     * Domains already shown the filter-off prompt during this activity's lifetime, so a repeatedly
     * failing site is asked once; the set is never cleared.
     */
    private final java.util.HashSet<String> filterOffAsked = new java.util.HashSet<>();
    /**
     * Written by noteMedia from WebView's request thread, cleared when showTab opens a non-empty
     * tab, and read by ownPlayer.
     */
    private String lastMediaUrl = null;     // آخر رابط فيديو خام اتطلب من الصفحة
    /**
     * Capture time in wall-clock milliseconds; ownPlayer uses lastMediaUrl only while it is under
     * 600000 ms, ten minutes, old.
     */
    private long lastMediaAt = 0L;
    /**
     * Last state passed to showHeader; the slide animation only runs when the requested state
     * differs, while the page inset is recomputed on every call.
     */
    private boolean headerUp = true;
    /**
     * Previous scrollPoll reading; reset to 0 at each page start so the first comparison is
     * against the top of the page.
     */
    private int lastScrollY = 0;
    /**
     * Refreshed from the "pin_bar" preference on every showBar call; when true the bars stay shown
     * and no auto-hide is posted.
     */
    private boolean barPinned = false;
    /**
     * Separate handler for the bar auto-hide, so onDestroy can drop everything queued on it with
     * removeCallbacksAndMessages(null) without touching uiHandler.
     */
    private final Handler barH = new Handler(Looper.getMainLooper());
    /**
     * Posted by showBar 5 s after the bars appear unless pinned; showBar removes any pending copy
     * first, so each show restarts the 5 s count.
     */
    private final Runnable barHide = new Runnable() {
        @Override public void run() { showBar(false); }
    };

    // وضع ملء الشاشة + عناصر التحكم + PiP
    private FrameLayout immOverlay;
    private LinearLayout immControls;
    private TextView immTitle;
    private ImageButton immPlay;
    private SeekBar immSeek;
    private TextView immSpeed;
    private LinearLayout speedRow;
    private TextView audioState, nightState;
    /**
     * True while the user drags the seek bar: tickState stops overwriting its progress and the
     * controls' auto-hide stays cancelled until the drag ends.
     */
    private boolean seekTouching = false;
    /**
     * True between enterImmersive and exitImmersive, both of which return early on a repeat call;
     * scroll handling, showBar, the edge swipe and blankCheck all stand down while it is set.
     */
    private boolean immersive = false;
    /**
     * Mirrors onPictureInPictureModeChanged; tickState does not enter immersive mode while the
     * activity is in picture-in-picture.
     */
    private boolean inPip = false;
    /**
     * Whether the page's first video element was last seen playing; written by tickState,
     * togglePlay and the audio notification's stop callback, read by statsTick, onStop and
     * onUserLeaveHint.
     */
    private boolean playing = false;
    private View immTop;

    // عدّاد الإحصائيات: ثواني المشاهدة + عدّ مشاهدة مرة واحدة
    private boolean countedWatch = false;
    private final Handler statsH = new Handler(Looper.getMainLooper());
    /**
     * Every 5 s adds 5 watch seconds to Stats while playing, and the first time playback is seen
     * also counts one watch; countedWatch is never reset, so one activity instance counts at most
     * one watch.
     */
    private final Runnable statsTick = new Runnable() {
        @Override public void run() {
            if (playing) {
                Stats.seconds(BrowserActivity.this, 5);
                if (!countedWatch) { countedWatch = true; Stats.watch(BrowserActivity.this); }
            }
            // Reposts itself whether or not anything played, so the loop runs from onCreate until
            // onDestroy clears statsH.
            statsH.postDelayed(this, 5000);
        }
    };
    /**
     * The page's own fullscreen view from onShowCustomView; non-null only while that view is
     * attached to webHost, which tells page fullscreen apart from immersive mode built on the
     * video element alone.
     */
    private View customView;
    /**
     * Must be told onCustomViewHidden once per shown view; onHideCustomView and exitImmersive both
     * call it and then null it, so whichever path runs second finds it gone.
     */
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * Last non-zero intrinsic video size seen by tickState, defaulting to 16:9; enterPip reduces
     * it with gcd for the aspect ratio.
     */
    private int videoW = 16, videoH = 9;

    // تسجيل الدخول: طبقة فوق الصفحة بدل تبويب جديد
    private FrameLayout loginLayer;
    /**
     * Non-null only between prepareLoginWeb and closeLogin or onDestroy; goBack and onBackPressed
     * treat non-null as "the login layer is open" and close it first.
     */
    private WebView loginWeb;
    private TextView loginHost;
    /**
     * Last URL finished in the login WebView; the header's browser link opens it, or currentUrl
     * while it is still empty.
     */
    private String loginUrl = "";

    /**
     * True from onPageFinished until the next onPageStarted or showTab; inject and savePosition do
     * nothing while it is false, and loadTimeout only fires its error while it is false.
     */
    private boolean loaded = false;
    private String currentUrl = "";
    /**
     * URL of the last page inject ran on; onStart re-injects only when the loaded page's URL
     * differs from it.
     */
    private String lastInjectedUrl = "";
    private String domain = "";
    private String pageTitle = "";
    /**
     * Set from SiteProfile.of(domain) in showTab when a non-empty tab is shown; inject reads its
     * labelAds flag and css and treats null as neither.
     */
    private SiteProfile profile;
    /**
     * Counts tickState runs; runs 0, 3, 6 and so on also save the video position, which at the 2 s
     * poll is about every 6 s.
     */
    private int tick = 0;

    /**
     * Placeholder for an empty tab, loaded with a null base URL; its background matches the
     * WebView's own background color so the switch does not flash.
     */
    private static final String START_PAGE =
        "<!doctype html><html dir=\"rtl\"><head><meta name=\"viewport\" "
        + "content=\"width=device-width,initial-scale=1\"><style>body{background:#0B0E13;color:#93A0B4;"
        + "font-family:sans-serif;margin:0;height:100vh;display:flex;align-items:center;"
        + "justify-content:center;text-align:center;padding:0 32px;line-height:1.8;font-size:15px}"
        + "div{max-width:340px}</style></head><body><div>"
        + "اكتب رابط أو كلمة بحث في الشريط فوق<br>وهتفتح هنا</div></body></html>";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Drives tickState every 2 s; onStop removes it and onStart reposts it after 1.2 s, so video
     * state is only read while the activity is visible.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            tickState();
            uiHandler.postDelayed(this, 2000);
        }
    };
    /**
     * Posted 3.2 s after showControls; leaves just the exit button visible, and does nothing if
     * immersive mode has already ended.
     */
    private final Runnable hideControls = new Runnable() {
        @Override public void run() {
            if (!immersive) return;
            immControls.setVisibility(View.GONE);
            immSeek.setVisibility(View.GONE);
            if (immTop != null) immTop.setVisibility(View.GONE);
            // The exit button stays visible with everything else hidden, so there is always a way
            // out of immersive mode.
            findViewById(R.id.immExit).setVisibility(View.VISIBLE);
        }
    };

    /**
     * One client shared by every tab WebView; the page lifecycle and error callbacks compare view
     * with web so a background tab cannot overwrite the visible tab's URL, loading state or error
     * screen.
     */
    private final WebViewClient client = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Page start for the visible tab resets per-page state: URL and domain, title, the
            // loaded flag, the block-counter snapshot, header, navigation buttons and the scroll
            // poller.
            if (view != web) return;
            currentUrl = url == null ? "" : url;
            pageTitle = "";
            domain = Sites.domainOf(currentUrl);
            loaded = false;
            pageBlockStart = AdBlock.seen();
            // A new page ends immersive mode built on the video element, since that element is
            // about to go away; a page-owned custom view is left for onHideCustomView.
            if (immersive && customView == null) exitImmersive();
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            address.setText(currentUrl);
            updateHeader();
            updateNavButtons();
            // The header returns on every new page, and the scroll poller restarts 400 ms later
            // from lastScrollY 0 so the previous page's position cannot trigger an immediate hide.
            showHeader(true);
            lastScrollY = 0;
            uiHandler.removeCallbacks(scrollPoll);
            uiHandler.postDelayed(scrollPoll, 400);
            updateNoAds();
            // Stores the URL right away, leaving the title unchanged through null, so the tab
            // record follows navigation even if the load later fails.
            TabStore.update(tabId, currentUrl, null);
            updateShield();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finish for the visible tab: mark loaded, cancel the 20 s timeout, record history,
            // then inject scripts, read the title and offer resume.
            if (view != web) return;
            currentUrl = url == null ? "" : url;
            domain = Sites.domainOf(currentUrl);
            loaded = true;
            // Without this the 20 s loadTimeout could still put an error over a page that loaded
            // fine.
            uiHandler.removeCallbacks(loadTimeout);
            loadingView.setVisibility(View.GONE);
            address.setText(currentUrl);
            updateNoAds();
            updateHeader();
            updateNavButtons();
            History.get(BrowserActivity.this).recordPage(currentUrl, view.getTitle());
            // Must come after loaded = true, because inject returns early while loaded is false.
            inject();
            readTitle();
            // Seeks to a position saved in History when at least 10 s were stored for this URL.
            applyResume();
            // إخفاء إعلانات فيسبوك/إنستجرام بالنص المعلَن عنه تحت الاسم في الكومنت أو
            // المنشور — بنلاقي المربع بدل الكلاس المشفّر من أقرب كونتينر بيحتويه
            view.evaluateJavascript("(function(){try{var w=['Sponsored','ممول','مُموَّل','Gesponsert','Patrocinado'];"
                + "var all=document.querySelectorAll('div[role=article],div[data-pagelet^=FeedUnit],div[data-ad-preview]');"
                + "for(var i=0;i<all.length;i++){var t=(all[i].innerText||'').slice(0,400);"
                + "for(var j=0;j<w.length;j++){if(t.indexOf(w[j])>=0){all[i].style.display='none';break;}}}}catch(e){}})();", null);
            // Refreshes the blocked counter after this load's requests were counted.
            updateShield();
            // Schedules a 1.2 s check that turns an almost empty page into an explanatory error
            // screen.
            blankCheck();
            // انتقال بسيط عند فتح صفحة جديدة
            if (web != null) {
                // Cancelling first stops fades from stacking on quick successive loads; the page
                // steps from 0.94 to full opacity over 170 ms.
                web.animate().cancel();
                web.setAlpha(0.94f);
                web.animate().alpha(1f).setDuration(170).start();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only a main-frame failure replaces the page with the error view; failed
            // subresources, including requests answered empty by the blocker, are ignored.
            if (view != web || req == null || !req.isForMainFrame()) return;
            String what = "";
            // The description may be null or throw; either way the reason falls back to the bare
            // message without a suffix.
            try { if (err.getDescription() != null) what = err.getDescription().toString(); }
            catch (Exception ignored) { }
            showError("مش قادرين نفتح الصفحة" + (what.isEmpty() ? "" : ": " + what));
        }

        // خطأ من السيرفر (404 / 500) يظهر كصفحة خطأ بدل صفحة بيضا
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
            if (view != web || req == null || !req.isForMainFrame() || resp == null) return;
            int code = resp.getStatusCode();
            // Only 4xx and 5xx count; a 404 main-frame response shows the error view with 404 in
            // the message, while 2xx and redirects pass through.
            if (code >= 400) showError("الموقع رد بخطأ " + code + ". جرّب تاني، أو افتحه بوضع سطح المكتب.");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
            // The error view appears only when the failing WebView is the visible one; background
            // tabs fail silently.
            handler.cancel();   // مفيش تجاوز شهادة — أمان أولاً
            if (view == web) showError();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Runs on WebView's background thread; any exception returns null, which lets the
            // request go to the network unchanged.
            try {
                // Called before the filter check so raw media URLs are remembered even on sites
                // where blocking is off.
                noteMedia(req);
                if (!filterOn) return null;
                // Main-frame navigations and the page's own URL are never blocked, so the filter
                // can only strip subresources.
                if (req.isForMainFrame()) return null;
                Uri u = req.getUrl();
                if (u == null) return null;
                if (u.toString().equals(currentUrl)) return null;

                String host = u.getHost();
                // Decided by request host and page domain; a hit is counted and answered with
                // AdBlock.empty(), so the page receives a response rather than a network failure
                // for that request.
                if (AdBlock.blockedHost(host, domain)) {
                    AdBlock.note(BrowserActivity.this);
                    return AdBlock.empty();
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handleScheme(req.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleScheme(Uri.parse(url));
        }
    };

    /**
     * Shared chrome client: drives the progress bar, opens gesture-started popups in the login
     * layer and turns page fullscreen into immersive mode.
     */
    private final WebChromeClient chrome = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (view != web || loadBar == null) return;
            try {
                View parent = (View) loadBar.getParent();
                int pw = parent == null ? 0 : parent.getWidth();
                ViewGroup.LayoutParams lp = loadBar.getLayoutParams();
                // Width is the parent width times the progress percent, clamped to 0–100; a 1080
                // px parent at progress 40 gives a 432 px bar.
                lp.width = Math.max(0, (int) (pw * (progress < 0 ? 0 : Math.min(100, progress)) / 100.0));
                loadBar.setLayoutParams(lp);
                // Hides the loading view at 100 even before onPageFinished arrives.
                if (loadingView != null) loadingView.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            } catch (Exception ignored) { }
        }

        // تسجيل دخول يفتح تبويب جديد (فيسبوك/جوجل) → نفتحه في طبقة فوق الصفحة
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message msg) {
            if (view == loginWeb) return false;   // مفيش نوافذ جوّا نافذة الدخول
            // Popups not started by a user gesture are refused with false, so only clicked login
            // buttons reach the layer.
            if (!gesture) return false;
            try {
                // The login WebView must exist before it is handed over through WebViewTransport,
                // and sendToTarget must follow setWebView so WebView loads the popup's URL into
                // loginWeb.
                prepareLoginWeb();
                WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
                transport.setWebView(loginWeb);
                msg.sendToTarget();
                showLoginLayer();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onCloseWindow(WebView view) {
            // A page calling window.close() from the login popup tears down the login layer.
            if (view == loginWeb) closeLogin();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is shown is declined at once by reporting it
            // hidden.
            if (customView != null) { callback.onCustomViewHidden(); return; }
            customView = view;
            customCallback = callback;
            // Added on top of the tab WebView and filling webHost; enterImmersive then hides the
            // browser chrome around it.
            webHost.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            enterImmersive();
            // لو بعد فترة ملاقيناش فيديو حقيقي تحت، نطلع من ملء الشاشة
            uiHandler.removeCallbacks(fsWatchdog);
            // Any earlier watchdog is removed first, so only the latest fullscreen entry is
            // checked 2.5 s later.
            uiHandler.postDelayed(fsWatchdog, 2500);
        }

        @Override
        public void onHideCustomView() {
            // Page left fullscreen: detach the view, tell the page once, then leave immersive
            // mode; the callback is nulled here so exitImmersive does not notify a second time.
            if (customView != null) {
                if (customView.getParent() != null)
                    ((ViewGroup) customView.getParent()).removeView(customView);
                customView = null;
            }
            if (customCallback != null) { customCallback.onCustomViewHidden(); customCallback = null; }
            exitImmersive();
        }
    };

    /**
     * Set while the open-another-app dialog is showing so a page firing several scheme links gets
     * only one dialog; the dismiss listener clears it.
     */
    private boolean askingExternal = false;

    // لو الصفحة لسه واخدة وقت بعد 20 ثانية، نفهّم المستخدم بدل ما يفضل لفة مالهاش لازمة
    private final Runnable loadTimeout = new Runnable() {
        @Override public void run() {
            // Shows the timeout message only if the page has not finished and no other error is
            // already on screen.
            if (!loaded && errorView.getVisibility() != View.VISIBLE)
                showError("الصفحة واخدة وقت طويل ومردّتش. جرّب تاني أو افتحها بوضع سطح المكتب.");
        }
    };

    // فاحص ملء الشاشة: لو مفيش فيديو شغال فعلاً بعد ثانيتين ونص، نرجّع الصفحة
    private final Runnable fsWatchdog = new Runnable() {
        @Override public void run() {
            // Skips the check when immersive mode ended during the 2.5 s wait.
            if (!immersive || web == null) return;
            web.evaluateJavascript(
                "(function(){var v=document.querySelector('video');if(!v)return 'nov';"
                + "if(v.videoWidth>0&&v.readyState>=2)return 'ok';return 'bad';})()",
                r -> {
                    // The reply is a JSON string such as "\"ok\"", so contains() avoids unquoting.
                    // A video counts as real only with a decoded width and readyState of at least
                    // 2; otherwise the page fullscreen is abandoned.
                    if (r == null) return;
                    if (r.contains("nov") || r.contains("bad")) {
                        exitImmersive();
                        Ui.toast(BrowserActivity.this, "مفيش فيديو شغال هنا — رجعناك للصفحة");
                    }
                });
        }
    };

    // إخفاء شريط الموقع لفوق لما بتقرا تحت الصفحة، وإظهاره لما ترجع لفوق
    private final Runnable scrollPoll = new Runnable() {
        @Override public void run() {
            // Every 280 ms compares scrollY with the last reading: within 6 px of the top the
            // header shows, more than 14 px further down hides it, more than 14 px back up shows
            // it. Reading 100 then 120 hides; 100 then 90 changes nothing.
            try {
                if (web != null && !immersive) {
                    int y = web.getScrollY();
                    if (y <= 6) showHeader(true);
                    else if (y > lastScrollY + 14) showHeader(false);
                    else if (y < lastScrollY - 14) showHeader(true);
                    lastScrollY = y;
                }
            } catch (Exception ignored) { }
            // Reposts itself even after an exception, so polling only stops when the callback is
            // removed.
            uiHandler.postDelayed(this, 280);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        // Views are looked up and wired first, the blocking lists start loading, and the tab is
        // chosen last so showTab finds every view it touches.
        super.onCreate(b);
        setContentView(R.layout.activity_browser);
        NavBar.bind(this, "browser");

        webHost = findViewById(R.id.webHost);
        toolsBtn = findViewById(R.id.btnTools);      // زر الأدوات العائم
        bottomBar = findViewById(R.id.bottomBar);  // لوحة الهيدي المنزلقة
        loadingView = findViewById(R.id.loadingView);
        loadBar = findViewById(R.id.loadBar);
        errorView = findViewById(R.id.errorView);
        // These two TextViews are never added to the layout, so code that still sets the address
        // or tab count runs without null checks.
        address = new TextView(this);        // مجسّات خفية — الواجهة الجديدة ما فيهاش شريط عنوان
        tabCount = new TextView(this);
        blockedText = findViewById(R.id.blockedText);
        headerBlocked = findViewById(R.id.headerBlocked);
        sheetWrap = findViewById(R.id.sheetWrap);
        noAdsBtn = findViewById(R.id.btnNoAds);
        noAdsBtn.setOnClickListener(v -> openNoAds());

        // مقبض الهيدي العائم: يفتح اللوحة ويخفيها
        barHandle = findViewById(R.id.barHandle);
        // A tap toggles by the bottom panel's current visibility; a null panel counts as hidden,
        // so the tap shows it.
        barHandle.setOnClickListener(v -> showBar(bottomBar == null || bottomBar.getVisibility() != View.VISIBLE));
        barHandle.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                // An upward drag of more than 8 px between down and up also shows the bars;
                // returning false leaves the event to the click listener as well.
                if (e.getAction() == MotionEvent.ACTION_DOWN) y0 = e.getY();
                else if (e.getAction() == MotionEvent.ACTION_UP && y0 - e.getY() > 8) showBar(true);
                return false;
            }
        });

        siteHeader = findViewById(R.id.siteHeader);
        browserBar = findViewById(R.id.browserBar);
        headerIcon = findViewById(R.id.headerIcon);
        headerName = findViewById(R.id.headerName);
        headerDomain = findViewById(R.id.headerDomain);
        barBack = findViewById(R.id.barBack);
        barFwd = findViewById(R.id.barFwd);
        barReload = findViewById(R.id.barReload);
        barTabs = findViewById(R.id.barTabs);
        if (barBack != null) barBack.setOnClickListener(v -> goBack());
        if (barFwd != null) barFwd.setOnClickListener(v -> goForward());
        if (barReload != null) barReload.setOnClickListener(v -> { if (web != null) web.reload(); });
        if (barTabs != null) barTabs.setOnClickListener(v -> startActivity(new Intent(this, TabsActivity.class)));
        findViewById(R.id.barMenu).setOnClickListener(this::showMenu);
        View barHome = findViewById(R.id.barHome);
        if (barHome != null) {
            barHome.setOnClickListener(v -> goHome());
            barHome.setOnLongClickListener(v -> { closeTabAndHome(); return true; });
        }
        // Adds a thin swipe-back strip over the content; see buildEdgeBack.
        buildEdgeBack();
        fullBtn = findViewById(R.id.btnFull);
        // fullBtn's visibility is later driven by updateFull, which shows it only when the page
        // has a video element.
        fullBtn.setOnClickListener(v -> goFullscreen());

        immOverlay = findViewById(R.id.immOverlay);
        immControls = findViewById(R.id.immControls);
        immTitle = findViewById(R.id.immTitle);
        immPlay = findViewById(R.id.immPlay);
        immSpeed = findViewById(R.id.immSpeed);
        immSeek = findViewById(R.id.immSeek);
        // The page is seeked once, when the drag ends, using the raw progress value; tickState
        // writes progress as thousandths of the duration, so 30 s into a 120 s video reads 250.
        immSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { }
            @Override public void onStartTrackingTouch(SeekBar s) {
                seekTouching = true; uiHandler.removeCallbacks(hideControls); }
            @Override public void onStopTrackingTouch(SeekBar s) {
                seekTouching = false;
                if (web != null) web.evaluateJavascript(Inject.seekTo(s.getProgress()), null);
                showControls();
            }
        });
        speedRow = findViewById(R.id.speedRow);
        audioState = findViewById(R.id.audioState);
        nightState = findViewById(R.id.nightState);
        // The overlay's first child is taken as the top row of the immersive controls; null when
        // the overlay is empty.
        immTop = immOverlay.getChildCount() > 0 ? immOverlay.getChildAt(0) : null;

        // تحميل قوايم حجب الإعلانات في الخلفية
        new Thread(new Runnable() { @Override public void run() { FilterLists.ensureLoaded(getApplicationContext()); } }, "streamplay-lists").start();

        // إزاحة الصفحة تحت الشريط العلوي من البداية
        siteHeader.post(new Runnable() {
            // Posted so siteHeader has been laid out; headerPx falls back to 54 dp if it has no
            // height yet, and the -1 check skips this when an inset was already applied.
            @Override public void run() { if (pageInsetPx < 0) applyInset(headerPx(), false); }
        });

        // Sheet rows below flip preferences and then call inject, which re-runs the page scripts
        // with the new values once the page has loaded.
        findViewById(R.id.btnTools).setOnClickListener(v -> toggleSheet());
        findViewById(R.id.rowHideEl).setOnClickListener(v -> pickElement());
        findViewById(R.id.rowOwnPlayer).setOnClickListener(v -> ownPlayer());
        findViewById(R.id.rowAudioOnly).setOnClickListener(v -> audioOnly());
        findViewById(R.id.rowClean).setOnClickListener(v -> {
            Prefs.setBool(this, "clean_view", !Prefs.getBool(this, "clean_view", false));
            updateSheetUi(); inject();
        });
        findViewById(R.id.rowOpenUrl).setOnClickListener(v -> { hideSheet(); askUrl(); });
        findViewById(R.id.rowSiteFilter).setOnClickListener(v -> {
            // Needs a domain; flips per-site blocking for it and reloads so the page loads under
            // the new setting.
            if (domain.isEmpty()) return;
            AdBlock.setEnabledFor(this, domain, !AdBlock.enabledFor(this, domain));
            updateSheetUi(); if (web != null) web.reload();
        });
        findViewById(R.id.rowNoAds).setOnClickListener(v -> {
            // Only pages for which NoAds.videoId finds an id open the ad-free player; the id and
            // the page URL travel as extras.
            String id = NoAds.videoId(currentUrl);
            if (id == null) return;
            hideSheet();
            Intent i = new Intent(this, NoAdsActivity.class);
            i.putExtra("id", id);
            i.putExtra("page", currentUrl);
            startActivity(i);
        });

        // Error-screen buttons: desktop mode for this domain, blocking off for this domain, open
        // elsewhere, or retry; each hides the error and shows loading before reloading.
        findViewById(R.id.btnDesktop).setOnClickListener(v -> {
            Prefs.setDesktopFor(this, domain, true);
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (web != null) web.reload();
        });
        findViewById(R.id.btnFilterOff).setOnClickListener(v -> {
            AdBlock.setEnabledFor(this, domain, false);
            Ui.toast(this, "الحماية مقفولة في الموقع ده");
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (web != null) web.reload();
        });
        View ext = findViewById(R.id.btnExternal);
        if (ext != null) ext.setOnClickListener(v -> openExternal(currentUrl));
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (web != null) web.reload();
        });
        // Tapping the dimmed area around the sheet closes it; the empty listener on the sheet
        // itself swallows taps so they do not fall through to sheetWrap.
        sheetWrap.setOnClickListener(v -> hideSheet());
        findViewById(R.id.sheet).setOnClickListener(v -> { });

        findViewById(R.id.rowAudio).setOnClickListener(v -> {
            Prefs.setBool(this, "audio_only", !Prefs.getBool(this, "audio_only", false));
            updateSheetUi(); inject();
        });
        findViewById(R.id.rowNight).setOnClickListener(v -> {
            Prefs.setBool(this, "night", !Prefs.getBool(this, "night", false));
            updateSheetUi(); inject();
        });
        findViewById(R.id.btnReader).setOnClickListener(v -> openReader());

        // عناصر ملء الشاشة
        findViewById(R.id.immClose).setOnClickListener(v -> exitImmersive());
        // Clicks the page player's settings button, then after 500 ms the first menu item whose
        // text contains a quality label; a '0' reply means no settings button was found, so the
        // user is told to change quality in the page.
        findViewById(R.id.immQuality).setOnClickListener(v -> {
            if (web == null) return;
            web.evaluateJavascript(
                "(function(){var b=document.querySelector('.ytp-settings-button');"
              + "if(!b)return '0';b.click();setTimeout(function(){var it=document.querySelectorAll('.ytp-menuitem');"
              + "for(var i=0;i<it.length;i++){var t=it[i].innerText||'';"
              + "if(t.indexOf('Quality')>=0||t.indexOf('الجودة')>=0){it[i].click();break;}}},500);return '1';})()",
                r -> { if (r != null && r.contains("0")) Ui.toast(this, "غيّر الجودة من إعدادات الفيديو في الصفحة"); });
            showControls();
        });
        findViewById(R.id.immPlay).setOnClickListener(v -> togglePlay());
        findViewById(R.id.immRew).setOnClickListener(v -> seek(-10));
        findViewById(R.id.immFwd).setOnClickListener(v -> seek(10));
        findViewById(R.id.immSpeed).setOnClickListener(v -> cycleSpeed());
        // Goes through pipButton, not enterPip, so pages with a video id are sent to the ad-free
        // player.
        findViewById(R.id.immPip).setOnClickListener(v -> pipButton());
        // لمس الشاشة في ملء الشاشة يظهر عناصر التحكم
        immOverlay.setOnClickListener(v -> showControls());
        findViewById(R.id.immExit).setOnClickListener(v -> exitImmersive());

        // إيقاف الفيديو من إشعار الصوت
        AudioService.stopCallback = new Runnable() {
            // Static hook run from the audio notification: pauses the page's first video and marks
            // it not playing; onDestroy clears it.
            @Override public void run() {
                if (web != null) web.evaluateJavascript(
                    "(function(){var v=document.querySelector('video');if(v){try{v.pause();}catch(e){}}return 1;})()", null);
                playing = false;
            }
        };

        // The login layer is built after setContentView, since it is appended to the layout's
        // root.
        buildLoginLayer();
        buildSpeedChips();
        updateSheetUi();

        statsH.postDelayed(statsTick, 5000);

        // تبويبات: نفتح تبويب بعينه لو متبعت، ولرابط خارجي تبويب جديد، وإلا نفتح الفعّال
        int hint = (getIntent() != null && getIntent().hasExtra(EXTRA_TAB))
            ? getIntent().getIntExtra(EXTRA_TAB, -1) : -1;
        // Tab choice: an existing hinted tab wins and is retargeted to any incoming URL; otherwise
        // an incoming URL gets a new tab; otherwise the active tab, or a fresh empty tab when none
        // is active (-1). EXTRA_TAB 3 plus a shared link loads the link in tab 3.
        String start = pickUrl(getIntent());
        if (hint != -1 && TabStore.get(hint) != null) {
            if (start != null && !start.isEmpty())
                TabStore.update(hint, start, null);
            showTab(hint);
        } else if (start != null) {
            showTab(TabStore.add(start).id);
        } else {
            int act = TabStore.active();
            showTab(act == -1 ? TabStore.add("").id : act);
        }

        // Starts the 2 s state poll; onStart reposts it as well.
        uiHandler.postDelayed(poll, 2000);
    }

    // كل تبويب ليه WebView بسجلّه
    private void showTab(int id) {
        // An unknown id falls back to a new empty tab, and the shown tab becomes the active one
        // before any view work.
        TabStore.Tab t = TabStore.get(id);
        if (t == null) t = TabStore.add("");
        tabId = t.id;
        TabStore.setActive(tabId);

        // نزيح الويب الحالي ونرجّع المحفوظ أو نعمل واحد جديد
        if (web != null && web.getParent() != null)
            ((ViewGroup) web.getParent()).removeView(web);
        // The previous tab's WebView is detached but stays in webviews, keeping its history for
        // the next time that tab is shown; new tabs get a WebView lazily.
        WebView nw = webviews.get(tabId);
        if (nw == null) { nw = createWebView(); webviews.put(tabId, nw); }
        web = nw;
        // Index 0 keeps the page below anything else in webHost, such as a custom fullscreen view.
        webHost.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sets currentUrl from the stored tab URL and derives domain from it in one step.
        domain = Sites.domainOf(currentUrl = t.url);
        loaded = false;
        updateTabCount();
        // تبويب فاضي: صفحة البداية
        if (currentUrl.isEmpty()) {
            // Empty tab: no timeout and no filter or profile setup, just the start page.
            address.setText("");
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            web.loadDataWithBaseURL(null, START_PAGE, "text/html", "UTF-8", null);
        } else {
            address.setText(currentUrl);
            updateNoAds();
            // The per-tab filtering switch and site profile are taken from the domain when the tab
            // is shown; offerFilterOff is the other place filterOn changes.
            filterOn = AdBlock.enabledFor(this, domain);
            profile = SiteProfile.of(domain);
            lastMediaUrl = null;
            // Unless the bar is pinned, a newly shown page starts with the bars hidden.
            if (!Prefs.getBool(this, "pin_bar", false)) showBar(false);
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            uiHandler.removeCallbacks(loadTimeout);
            // Every non-empty tab calls loadUrl here, so even a kept WebView reloads its stored
            // URL, under a fresh 20 s timeout that onPageFinished or showError cancels.
            uiHandler.postDelayed(loadTimeout, 20000);
            web.loadUrl(currentUrl);
        }
        updateShield();
    }

    private void updateTabCount() {
        // tabCount is one of the detached TextViews, so this only keeps its text current.
        tabCount.setText(String.valueOf(TabStore.count()));
    }

    private WebView createWebView() {
        // Builds a tab WebView: scripts and storage on, autoplay allowed, no zoom, no file or
        // content access, mixed content refused, popups only through onCreateWindow, and a user
        // agent chosen from the domain current at creation time.
        WebView w = new WebView(this);

        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);   // لازم عشان فيديوهات الويب بتشتغل
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);  // من غير تصغير الصفحة
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Scripts cannot open windows on their own; with multiple windows supported, a window
        // opened from a click reaches onCreateWindow, where the gesture flag decides.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(true);  // لصفحات تسجيل الدخول اللي تفتح تبويب جديد
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(userAgent());

        // Cookies, third-party ones included, are accepted through the shared CookieManager, which
        // the login WebView uses too, so a login done there is seen by the tabs.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);

        w.setBackgroundColor(0xFF0B0E13); // يطابق خلفية الواجهة لحد ما الصفحة تظهر
        w.setOverScrollMode(View.OVER_SCROLL_NEVER); // مفيش قفزة عند حد السكرول — أهدى
        // جسر للصفحة: حركة السكرول والعناصر اللي المستخدم بيشيلها
        w.addJavascriptInterface(new FilterBridge(), "StreamFilter");
        // The same client and chrome objects serve every WebView, which is why their callbacks
        // check view == web.
        w.setWebViewClient(client);
        w.setWebChromeClient(chrome);
        // Downloads go to Downloader with the page's user agent; disposition, mime type and length
        // are not used.
        w.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                Downloader.start(BrowserActivity.this, url, ua);
            }
        });
        return w;
    }

    private String userAgent() {
        // Depends on the current domain field, so a WebView created or updated while another page
        // is current gets that page's choice.
        if (Prefs.desktopFor(this, domain)) {
            return DESKTOP_UA;
        }
        return MOBILE_UA;
    }

    // الروابط غير http(s): نشغّلها بتطبيقها الأصلي (واتساب، متجر جوجل...)
    private boolean handleScheme(Uri u) {
        // Returns true when WebView must not load the URL. http, https and about load normally;
        // blob, data, javascript, file and content navigations are dropped; intent URIs with an
        // http(s) data part load in this tab; anything else goes to askExternal.
        if (u == null) return false;
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase();

        if (s.equals("http") || s.equals("https") || s.equals("about")) return false;
        if (s.equals("blob") || s.equals("data") || s.equals("javascript") || s.equals("file")
            || s.equals("content")) return true;

        if (s.equals("intent")) {
            try {
                Intent i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                String fallback = i.getDataString();
                if (fallback != null && (fallback.startsWith("http://") || fallback.startsWith("https://"))) {
                    if (web != null) web.loadUrl(fallback);
                    return true;
                }
            } catch (Exception ignored) { }
        }

        // Always true so WebView never tries to load the unknown scheme itself, whether or not the
        // user agrees to leave.
        askExternal(u);
        return true;
    }

    // رابط لتطبيق تاني: نسأل المستخدم قبل ما نخرج من التطبيق
    private void askExternal(Uri u) {
        // Skips while finishing or while a dialog is already up.
        if (isFinishing() || askingExternal) return;

        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost() == null ? "" : u.getHost();

        askingExternal = true;
        new AlertDialog.Builder(this)
            .setTitle("الموقع عايز يفتح تطبيق تاني")
            .setMessage((host.isEmpty() ? scheme : host)
                + "\nلو فتحته، هتخرج من ستريم بلاي.")
            .setPositiveButton("افتح", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // ACTION_VIEW on the raw URI; when no app handles it, a toast is shown instead
                    // of a crash.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                    catch (Exception e) { Ui.toast(BrowserActivity.this, "مفيش تطبيق على الجهاز بيفتح ده"); }
                }
            })
            .setNegativeButton("خليها هنا", null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) { askingExternal = false; }
            })
            .show();
    }

    // صفحة خطأ تقول للمستخدم إيه اللي حصل بدل ما تبقى صفحة بيضا، مع زرين محتاجهم فعلاً
    private void showError() { showError("مش عارفين نوصل للصفحة دي"); }

    private void showError(String reason) {
        // Cancels the pending timeout so it cannot replace this reason with the timeout message,
        // then swaps loading for the error view and refreshes the no-ads and fullscreen buttons.
        uiHandler.removeCallbacks(loadTimeout);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView r = findViewById(R.id.errorReason);
        if (r != null) r.setText(reason);
        updateNoAds();
        updateFull();
        // لو مانع الإعلانات ممكن يكون السبب، نعرض نوقفه للموقع ده لوحده
        offerFilterOff(reason);
    }

    private void offerFilterOff(String reason) {
        // Offers to turn blocking off for this domain only when all hold: blocking is on, the
        // domain is known, AdBlock.seen() rose since page start (120 at start and 125 now
        // qualifies), and this domain was not asked before. Exceptions are swallowed so an error
        // screen never crashes the activity.
        try {
            if (!filterOn || domain == null || domain.isEmpty()) return;
            if (AdBlock.seen() <= pageBlockStart) return;   // الصفحة ما اعترضتش حاجة — المشكلة مش دي
            if (filterOffAsked.contains(domain)) return;        // نسأل مرة في الموقع عشان ما نزهّقش المستخدم
            filterOffAsked.add(domain);
            Sheet.confirm(this, "الموقع مش فاتح",
                "مانع الإعلانات وقف طلبات على الموقع ده قبل ما الصفحة تفشل. "
              + "نوقفه للموقع ده بس ونجرب تاني؟",
                "أوقف وجرّب", new Runnable() {
                    @Override public void run() {
                        AdBlock.setEnabledFor(BrowserActivity.this, domain, false);
                        // filterOn is cleared directly so shouldInterceptRequest stops blocking
                        // for the reload without waiting for a tab switch.
                        filterOn = false;
                        if (web != null) web.reload();
                    }
                }, null);
        } catch (Exception ignored) { }
    }

    private void askUrl() {
        // Prompts for a URL or a search, prefilled with the current URL and the cursor at the end.
        EditText ed = new EditText(this);
        ed.setSingleLine(true);
        ed.setText(currentUrl);
        ed.setSelection(ed.getText().length());
        ed.setTextColor(getColor(R.color.text));
        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        FrameLayout box = new FrameLayout(this);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 6), pad, 0);
        box.addView(ed);

        new AlertDialog.Builder(this)
            .setTitle(R.string.browser_address_hint)
            .setView(box)
            .setPositiveButton(R.string.home_go, (d, w) -> {
                String raw = ed.getText().toString().trim();
                if (raw.isEmpty()) return;
                String go;
                if (raw.startsWith("http")) go = raw;
                else if (raw.matches("^[^\\s]+\\.[^\\s]{2,}.*$")) go = "https://" + raw;
                else go = "https://www.google.com/search?q=" + Uri.encode(raw);
                // currentUrl and the tab record change before loading so they match even before
                // onPageStarted runs.
                currentUrl = go;
                TabStore.update(tabId, go, null);
                web.loadUrl(go);
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showMenu(View anchor) {
        // Item ids 1 to 8 double as the display order, and the switch below maps them to actions.
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 1, R.string.browser_new_tab);
        pm.getMenu().add(0, 2, 2, R.string.browser_tabs);
        pm.getMenu().add(0, 3, 3, R.string.browser_bookmark);
        pm.getMenu().add(0, 4, 4, R.string.browser_copy);
        pm.getMenu().add(0, 5, 5, R.string.browser_reload);
        pm.getMenu().add(0, 6, 6, R.string.browser_desktop);
        pm.getMenu().add(0, 7, 7, R.string.browser_pip);
        pm.getMenu().add(0, 8, 8, R.string.settings);
        pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    // A new empty tab is shown in place; showTab makes it active.
                    showTab(TabStore.add("").id);
                    return true;
                case 2:
                    startActivity(new Intent(this, TabsActivity.class));
                    return true;
                case 3:
                    if (currentUrl.isEmpty()) return true;
                    Bookmarks.get(this).add(currentUrl, pageTitle);
                    Ui.toast(this, getString(R.string.browser_bookmarked));
                    return true;
                case 4: {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", currentUrl));
                    Ui.toast(this, getString(R.string.copied));
                    return true;
                }
                case 5:
                    web.reload();
                    return true;
                case 6: {
                    // Flips desktop mode for the current domain, then gives every kept WebView the
                    // user agent now computed for that domain and reloads each one.
                    String dm = domain;
                    Prefs.setDesktopFor(this, dm, !Prefs.desktopFor(this, dm));
                    // لازم نطبّق الـ UA على كل الويبيوهات المحفوظة، مش بس الحالي
                    for (WebView wv : webviews.values()) {
                        wv.getSettings().setUserAgentString(userAgent());
                        wv.reload();
                    }
                    return true;
                }
                case 7:
                    enterPip();
                    return true;
                case 8:
                    startActivity(new Intent(this, SettingsActivity.class));
                    return true;
            }
            return false;
        });
        pm.show();
    }

    // --- الشيت ---

    private void toggleSheet() {
        // State labels and speed chips are refreshed just before the sheet opens so they reflect
        // preferences changed elsewhere.
        if (sheetWrap.getVisibility() == View.VISIBLE) hideSheet();
        else { updateSheetUi(); updateChips(); sheetWrap.setVisibility(View.VISIBLE); }
    }

    private void openNoAds() {
        // Same as the sheet's no-ads row: nothing happens unless the URL yields a video id.
        String id = NoAds.videoId(currentUrl);
        if (id == null) return;
        hideSheet();
        Intent i = new Intent(this, NoAdsActivity.class);
        i.putExtra("id", id);
        i.putExtra("page", currentUrl);
        startActivity(i);
    }

    // === طبقة تسجيل الدخول ===

    private void buildLoginLayer() {
        try {
            // Appends a full-size hidden layer as the last child of the layout's root, so it draws
            // above everything; being clickable, it keeps touches from reaching views beneath it.
            // It stays null if the root is not a ViewGroup, and showLoginLayer retries.
            View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (!(content instanceof ViewGroup)) return;
            ViewGroup root = (ViewGroup) content;
            loginLayer = new FrameLayout(this);
            loginLayer.setBackgroundColor(0xFF0B0E13);
            loginLayer.setVisibility(View.GONE);
            loginLayer.setClickable(true);   // يحبس اللمس تحتها وهي ظاهرة
            root.addView(loginLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) { }
    }

    private void prepareLoginWeb() {
        // Built once per login session and reused until closeLogin destroys it. Unlike tab
        // WebViews it allows zoom and overview layout, needs a gesture for media, refuses nested
        // windows and does not filter requests.
        if (loginWeb != null) return;
        WebView lw = new WebView(this);
        WebSettings s = lw.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);   // مفيش صوت مفاجئ في صفحة الدخول
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        s.setUserAgentString(userAgent());

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(lw, true);
        lw.setBackgroundColor(0xFF0B0E13);

        lw.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return handleScheme(req.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleScheme(Uri.parse(url));
            }
            // Each finished login page updates the host label and checks whether the flow has come
            // back to the tab's site.
            @Override public void onPageFinished(WebView v, String url) {
                if (url == null) return;
                loginUrl = url;
                String d = Sites.domainOf(url);
                if (loginHost != null) loginHost.setText(d.isEmpty() ? "تسجيل الدخول" : d);
                maybeFinishLogin(url);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return null;   // مفيش فلترة أثناء الدخول
            }
        });

        lw.setWebChromeClient(new WebChromeClient() {
            @Override public void onCloseWindow(WebView v) { closeLogin(); }
            @Override public boolean onCreateWindow(WebView v, boolean d, boolean g, Message m) {
                return false;   // مفيش نوافذ جديدة من صفحة الدخول
            }
        });

        loginWeb = lw;
    }

    private void showLoginLayer() {
        // Builds the layer on demand and reattaches it if detached, then rebuilds its contents:
        // the header on top and loginWeb filling the remaining height through zero height and
        // weight 1.
        if (loginLayer == null) buildLoginLayer();
        if (loginLayer == null) return;
        try {
            View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if ((content instanceof ViewGroup) && loginLayer.getParent() == null)
                ((ViewGroup) content).addView(loginLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ignored) { }

        // Old contents are cleared first so repeated popups do not stack headers.
        loginLayer.removeAllViews();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        loginLayer.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        col.addView(buildLoginHead());

        if (loginWeb != null) {
            // loginWeb is moved out of any previous parent, since a view can only have one parent.
            if (loginWeb.getParent() != null)
                ((ViewGroup) loginWeb.getParent()).removeView(loginWeb);
            col.addView(loginWeb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        loginLayer.setVisibility(View.VISIBLE);
    }

    private LinearLayout buildLoginHead() {
        // Header row laid out right to left: close button, host label stretched with weight 1,
        // then a link that opens the login URL, or the tab URL, outside the app. loginHost is
        // replaced on each build.
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(getColor(R.color.surface));
        head.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        head.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));

        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        close.setOnClickListener(v -> closeLogin());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));

        loginHost = new TextView(this);
        loginHost.setText("تسجيل الدخول");
        loginHost.setTextColor(getColor(R.color.muted));
        loginHost.setTextSize(13f);
        loginHost.setSingleLine(true);
        loginHost.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lh = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lh.setMarginStart(Ui.dp(this, 4));
        head.addView(loginHost, lh);

        TextView ext = new TextView(this);
        ext.setText("المتصفح");
        ext.setTextColor(getColor(R.color.gold));
        ext.setTextSize(12f);
        ext.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        ext.setOnClickListener(v -> openExternal(loginUrl.isEmpty() ? currentUrl : loginUrl));
        head.addView(ext, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 46)));

        return head;
    }

    private void closeLogin() {
        // Stops, detaches and destroys the login WebView and drops the reference, so the next
        // popup gets a fresh one; cookies are flushed last so the session written during login is
        // persisted for the tab WebViews.
        if (loginWeb != null) {
            try {
                loginWeb.stopLoading();
                if (loginWeb.getParent() != null)
                    ((ViewGroup) loginWeb.getParent()).removeView(loginWeb);
                loginWeb.destroy();
            } catch (Exception ignored) { }
            loginWeb = null;
        }
        if (loginLayer != null) { loginLayer.removeAllViews(); loginLayer.setVisibility(View.GONE); }
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) { }
    }

    // الرجوع لنطاق الموقع الأصلي = اكتمل تسجيل الدخول → نقفل الطبقة ونعيد تحميل الصفحة
    private void maybeFinishLogin(String newUrl) {
        // Login counts as done when the login page finishes on the same Sites.domainOf value as
        // the tab and its URL holds none of the login-like words. Tab on example.com, login
        // finishing on example.com/home: the layer closes after 1.2 s and the tab reloads;
        // example.com/login?step=2 keeps it open.
        if (newUrl == null || web == null) return;
        String nd = Sites.domainOf(newUrl), cur = Sites.domainOf(currentUrl);
        if (nd.isEmpty() || cur.isEmpty() || !nd.equals(cur)) return;
        String u = newUrl.toLowerCase();
        if (u.contains("login") || u.contains("signin") || u.contains("sign-in") || u.contains("auth")
            || u.contains("oauth") || u.contains("checkpoint") || u.contains("challenge")) return;
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Checked again after the 1.2 s delay: if the user closed the layer meanwhile, no
                // reload happens.
                if (loginWeb == null) return;
                closeLogin();
                Ui.toast(BrowserActivity.this, "خلصت — رجعناك للصفحة");
                if (web != null) web.reload();
            }
        }, 1200);
    }

    private void openExternal(String u) {
        // Null or empty URLs are ignored; with no app for the view intent the user gets a toast.
        if (u == null || u.isEmpty()) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
        catch (Exception e) { Ui.toast(this, "مفيش متصفح تاني على الجهاز"); }
    }

    private static boolean isMediaUrl(String u) {
        if (u == null) return false;
        String q = u.toLowerCase();
        int k = q.indexOf('?');
        if (k > 0) q = q.substring(0, k);
        return q.endsWith(".mp4") || q.endsWith(".webm") || q.endsWith(".m3u8")
            || q.endsWith(".m4a") || q.endsWith(".mp3") || q.endsWith(".ts")
            || q.endsWith(".mov") || q.endsWith(".mkv");
    }

    // فحص الصفحة الفاضية: صفحة من غير نص ولا صور ولا فيديو نعرض عليها رسالة بدل صفحة بيضا
    private void blankCheck() {
        // Runs 1.2 s after a finished load; skipped in immersive mode or when an error is already
        // shown.
        if (web == null || immersive) return;
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (web == null || immersive || errorView.getVisibility() == View.VISIBLE) return;
                web.evaluateJavascript(
                    "(function(){var t=(document.body&&document.body.innerText||'').trim();"
                  + "var m=document.querySelectorAll('video,img,canvas,iframe').length;"
                  + "return t.length+':'+m;})()",
                    r -> {
                        // The page reports "textLength:mediaCount" with quotes stripped: "12:0"
                        // triggers the blank-page error, while "12:1" or "300:0" does not. If the
                        // text count fails to parse, both counts stay 0 and the error shows.
                        if (r == null) return;
                        r = r.replace("\"", "");
                        int colon = r.indexOf(':');
                        if (colon <= 0) return;
                        int txt = 0, media = 0;
                        try {
                            txt = Integer.parseInt(r.substring(0, colon).trim());
                            try { media = Integer.parseInt(r.substring(colon + 1).trim()); } catch (Exception ignored) { }
                        } catch (Exception ignored) { }
                        if (txt < 25 && media == 0) showError("الصفحة فتحت فاضية — يمكن الموقع محتاج تسجيل دخول. جرّب «أعد التحميل» أو «افتح في متصفح».");
                    });
            }
        }, 1200);
    }

    // --- التنقل بين الصفحات ---

    private void goBack() {
        // With the login layer open, back closes it instead of navigating the tab.
        if (loginWeb != null) { closeLogin(); return; }
        if (web != null && web.canGoBack()) { web.goBack(); updateNavButtons(); }
        else Ui.toast(this, "مفيش صفحة قبل كده — دوس الرئيسية");
    }

    private void goForward() {
        if (web != null && web.canGoForward()) { web.goForward(); updateNavButtons(); }
        else Ui.toast(this, "مفيش صفحة بعد كده");
    }

    private void goHome() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing main screen instead of stacking a new
        // one, and finish() ends this activity, whose WebViews are destroyed in onDestroy.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // لمسة طويلة على الرئيسية: نقفل التبويب الحالي ونرجع للرئيسية
    private void closeTabAndHome() {
        // A failure to close is ignored so the user still gets home.
        try { TabStore.close(tabId); } catch (Exception ignored) { }
        Ui.toast(this, "التبويب اتقفل");
        goHome();
    }

    private void updateNavButtons() {
        try {
            // Unavailable directions are dimmed to 0.32 alpha rather than hidden, keeping the bar
            // layout fixed.
            if (barBack != null) barBack.setAlpha(web != null && web.canGoBack() ? 1f : 0.32f);
            if (barFwd != null) barFwd.setAlpha(web != null && web.canGoForward() ? 1f : 0.32f);
        } catch (Exception ignored) { }
    }

    private void updateHeader() {
        // Names the header after a saved site whose domain matches: equal, or either ending with
        // the other, so host m.example.com matches saved example.com. The first match wins;
        // otherwise the name is the page title, then the host, or the app name when there is no
        // host.
        if (headerName == null) return;
        String host = Sites.domainOf(currentUrl);
        String name = "";
        int res = R.drawable.ic_globe;
        for (Sites s : Sites.all(this)) {
            String d = Sites.domainOf(s.url);
            if (!d.isEmpty() && !host.isEmpty() && (d.equals(host) || host.endsWith(d) || d.endsWith(host))) {
                name = s.name;
                int icon = Sites.iconFor(s.icon);
                if (icon != 0) res = icon;
                break;
            }
        }
        if (name.isEmpty()) {
            if (pageTitle != null && pageTitle.length() > 0) name = pageTitle;
            else if (host.isEmpty()) name = "ستريم بلاي";
            else name = host;
        }
        headerName.setText(name);
        // The domain line gets a desktop-mode suffix when that mode is on for the host.
        boolean desk = Prefs.desktopFor(this, host);
        headerDomain.setText(host.isEmpty() ? "" : (desk ? host + " · سطح المكتب" : host));
        headerIcon.setImageResource(res);
    }

    // ارتفاع الشريط العلوي الحالي بالـ px
    private int headerPx() {
        // Falls back to 54 dp while the header has no measured height yet.
        int h = siteHeader != null ? siteHeader.getHeight() : 0;
        return h > 0 ? h : Ui.dp(this, 54);
    }

    // إزاحة محتوى الويب تحت الشريط العلوي — بالتدريج أو فوراً، وتتلغي
    // بأمان لو اتطلبت إزاحة مختلفة قبل ما تخلص
    private void applyInset(int topPx, boolean animate) {
        // Only FrameLayout params are handled; a running animation is cancelled first so two
        // insets never fight, and the target is recorded even when the margin already matches.
        WebView w = web;
        if (w == null) return;
        ViewGroup.LayoutParams raw = w.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;

        if (insetAnim != null) { insetAnim.cancel(); insetAnim = null; }
        int current = lp.topMargin;
        pageInsetPx = topPx;
        if (current == topPx) return;

        if (!animate) {
            lp.topMargin = topPx;
            w.setLayoutParams(lp);
            return;
        }

        // Animates the top margin from its current value to the target over 170 ms, such as 0 up
        // to the header height when the header slides back.
        ValueAnimator a = ValueAnimator.ofInt(current, topPx);
        a.setDuration(170);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator anim) {
                try {
                    lp.topMargin = (Integer) anim.getAnimatedValue();
                    web.setLayoutParams(lp);
                } catch (Exception ignored) { }
            }
        });
        insetAnim = a;
        a.start();
    }

    // إظهار/إخفاء الشريط العلوي مع السكرول
    private void showHeader(boolean show) {
        if (siteHeader == null) return;
        // The header slides up 60 dp only when its state changes, while the inset is set on every
        // call to match: header height when shown, 0 when hidden.
        if (headerUp != show) {
            headerUp = show;
            siteHeader.animate().cancel();
            siteHeader.animate().translationY(show ? 0 : -Ui.dp(this, 60)).setDuration(180).start();
        }
        // الإزاحة بتتبع الشريط نفسه
        applyInset(show ? headerPx() : 0, true);
    }

    // حافة سحب للرجوع على جنب الشاشة
    private void buildEdgeBack() {
        try {
            // An 18 dp wide strip on the start edge of the root layout, stopping 92 dp above the
            // bottom.
            View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (!(content instanceof ViewGroup)) return;
            ViewGroup root = (ViewGroup) content;

            edgeBack = new View(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(this, 18), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.bottomMargin = Ui.dp(this, 92);   // سايبين مكان الشريط السفلي عشان ما نعطّلش لمسه
            edgeBack.setLayoutParams(lp);

            edgeBack.setOnTouchListener(new View.OnTouchListener() {
                float x0 = 0, y0 = 0; boolean fired = false;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    // Ignored in immersive mode so touches reach the video. A swipe counts when
                    // the finger moves more than 55 dp sideways while staying within 70 dp
                    // vertically; 60 dp across with 20 dp drift fires goBack on release. Returning
                    // true claims every touch that starts in the strip.
                    if (immersive) return false;
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x0 = e.getRawX(); y0 = e.getRawY(); fired = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (Math.abs(e.getRawX() - x0) > Ui.dp(BrowserActivity.this, 55)
                                && Math.abs(e.getRawY() - y0) < Ui.dp(BrowserActivity.this, 70))
                                fired = true;
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (fired) { goBack(); fired = false; }
                            return true;
                    }
                    return false;
                }
            });
            root.addView(edgeBack);
        } catch (Exception ignored) { }
    }

    // --- ملء شاشة + PiP ---

    private void goFullscreen() {
        // Asks the page's first video for fullscreen, which WebView answers through
        // onShowCustomView; forceLandscape makes that entry lock to landscape. A '0' reply means
        // no video or no fullscreen method, so the flag is dropped and the user is told.
        if (web == null) return;
        forceLandscape = true;
        web.evaluateJavascript(
            "(function(){var v=document.querySelector('video');if(!v)return '0';"
          + "if(v.requestFullscreen){v.requestFullscreen();return '1';}"
          + "if(v.webkitEnterFullscreen){v.webkitEnterFullscreen();return '1';}return '0';})()", r -> {
                if (r != null && r.contains("0")) {
                    forceLandscape = false;
                    Ui.toast(this, "مفيش فيديو في الصفحة دي");
                }
            });
        // showControls only acts once immersive mode is on.
        showControls();
    }

    // زر ملء الشاشة يبان بس لو في فيديو في الصفحة
    private void updateFull() {
        if (fullBtn != null && web != null) {
            // Asks the page whether it has any video element and shows the button only then; the
            // null checks repeat because the reply arrives later.
            web.evaluateJavascript("(function(){return document.querySelector('video')?'1':'0';})()", r -> {
                if (fullBtn != null && r != null)
                    fullBtn.setVisibility(r.contains("1") ? View.VISIBLE : View.GONE);
            });
        }
    }

    // تحريك ناعم للدروج (اختفاء/ظهور)
    private void fadeBar(final View v, boolean show, int delay) {
        // Shows or hides a bar with a short fade and slide; delay staggers bars, so delay 1 starts
        // 18 dp low after 40 ms and delay 0 starts 12 dp low at once. A hidden view only goes GONE
        // if its alpha really dropped below 0.15, so one faded back in meanwhile stays.
        if (v == null) return;
        v.animate().cancel();
        if (show) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                v.setAlpha(0f);
                v.setTranslationY(Ui.dp(this, (delay * 6) + 12));
            }
            v.animate().alpha(1f).translationY(0).setDuration(190).setStartDelay(delay * 40L).start();
        } else {
            v.animate().alpha(0f).translationY(Ui.dp(this, 10)).setDuration(140)
             .withEndAction(new Runnable() { @Override public void run() {
                 if (v.getAlpha() < 0.15f) v.setVisibility(View.GONE); } })
             .start();
        }
    }

    private void showBar(boolean show) {
        // Ignored in immersive mode. Pinning overrides a hide request; the handle rotates 90 or
        // -90 degrees and sits 78 dp or 10 dp from the bottom to mark the state, and an unpinned
        // show schedules barHide for 5 s.
        if (immersive) return;
        barPinned = Prefs.getBool(this, "pin_bar", false);
        boolean showIt = show || barPinned;
        fadeBar(bottomBar, showIt, 1);
        fadeBar(toolsBtn, showIt, 0);
        // دوران المقبض بيوضح حالة الدروج (ظاهر/مخفي)
        if (barHandle != null) {
            barHandle.setVisibility(View.VISIBLE);
            barHandle.setRotation(showIt ? 90f : -90f);
            ViewGroup.LayoutParams raw = barHandle.getLayoutParams();
            if (raw instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) raw).bottomMargin = Ui.dp(this, showIt ? 78 : 10);
                barHandle.setLayoutParams(raw);
            }
        }
        barH.removeCallbacks(barHide);
        if (showIt && !barPinned) barH.postDelayed(barHide, 5000); // يقفل نفسه بعد 5 ثواني لو مش مثبّت
    }

    // رابط شكله ملف فيديو خام — بنحفظه عشان نفتحه في المشغّل الخاص
    private void noteMedia(WebResourceRequest req) {
        try {
            // Called from shouldInterceptRequest for every request of every tab WebView, on
            // WebView's request thread; a URL whose path before '?' ends in .m3u8, .mpd, .mp4 or
            // .webm becomes lastMediaUrl with its original case.
            Uri u = req.getUrl();
            if (u == null) return;
            String s = u.toString().toLowerCase();
            int q = s.indexOf('?');
            if (q > 0) s = s.substring(0, q);
            if (s.endsWith(".m3u8") || s.endsWith(".mpd")
                || s.endsWith(".mp4") || s.endsWith(".webm")) {
                lastMediaUrl = u.toString();
                lastMediaAt = System.currentTimeMillis();
            }
        } catch (Exception ignored) { }
    }

    // زر بدون إعلانات يبان بس لما الصفحة يبقى ليها معرّف فيديو
    private void updateNoAds() {
        // Visible only when NoAds.videoId finds an id in the current URL.
        if (noAdsBtn != null)
            noAdsBtn.setVisibility(NoAds.videoId(currentUrl) != null ? View.VISIBLE : View.GONE);
    }

    // المشغّل الخاص: نلقط لينك الفيديو المباشر ونفتحه في مشغّل نظيف
    private void ownPlayer() {
        // Prefers a raw media URL seen in the page's requests within the last 10 minutes;
        // otherwise asks the page for its first video's source, then any source element, then the
        // first media-looking absolute URL in its HTML, skipping blob: URLs.
        if (web == null) return;
        hideSheet();
        // أولاً: أي ملف فيديو خام اتطلب من الصفحة في آخر 10 دقايق
        if (isMediaUrl(lastMediaUrl) && System.currentTimeMillis() - lastMediaAt < 600000) {
            Intent i = new Intent(this, NoAdsActivity.class);
            i.putExtra("direct", lastMediaUrl);
            i.putExtra("page", currentUrl);
            i.putExtra("title", pageTitle);
            startActivity(i);
            return;
        }
        // وإلا نفتّش: عنصر video مباشر → أي source → رابط في HTML الصفحة
        String js = "(function(){"
            + "var v=document.querySelector('video');"
            + "if(v&&v.currentSrc&&v.currentSrc.indexOf('blob:')!==0)return v.currentSrc;"
            + "var s=document.querySelectorAll('video source,source');"
            + "for(var i=0;i<s.length;i++){var u=s[i].src||s[i].getAttribute('src')||'';"
            + "if(u&&u.indexOf('blob:')!==0)return u;}"
            + "var h=document.documentElement.innerHTML||'';"
            + "var m=h.match(/https?:\\/\\/[^\"'\\\\s]+\\.(mp4|m3u8|webm)[^\"'\\\\s]*/);"
            + "return m?m[0]:'';})()";
        web.evaluateJavascript(js, r -> {
            String url = r == null ? "" : r.replace("\"", "");
            // The reply has its quotes removed; anything shorter than 12 characters, not starting
            // with http, or failing isMediaUrl is rejected with a toast.
            if (url.length() < 12 || !url.startsWith("http") || !isMediaUrl(url)) {
                Ui.toast(this, "الصفحة دي مش بتدي رابط فيديو مباشر — شغّله هنا عادي");
                return;
            }
            Intent i = new Intent(this, NoAdsActivity.class);
            i.putExtra("direct", url);
            i.putExtra("page", currentUrl);
            i.putExtra("title", pageTitle);
            startActivity(i);
        });
    }

    // صوت فقط: نجيب مسار الصوت من يوتيوب وننزّله بيوزر إيجنت كلاينت VR
    private void audioOnly() {
        // Only for pages with a video id. NoAds.resolve runs on a worker thread; the result comes
        // back on the UI thread and, when it has an audio URL, is handed to Downloader with a
        // fixed client user-agent string.
        final String id = NoAds.videoId(currentUrl);
        if (id == null) { Ui.toast(this, "الصوت فقط متاح في يوتيوب"); return; }
        hideSheet();
        Ui.toast(this, "بنجهّز الصوت…");
        new Thread(new Runnable() {
            public void run() {
                final NoAds.Result r = NoAds.resolve(id);
                runOnUiThread(new Runnable() { public void run() {
                    if (r.audioUrl == null) { Ui.toast(BrowserActivity.this, "مش لاقيين مسار صوت للفيديو ده"); return; }
                    Downloader.start(BrowserActivity.this, r.audioUrl,
                        "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12; GB) gzip");
                }});
            }
        }, "streamplay-audio").start();
    }

    // وضع اختيار عنصر: أول دوسة على أي عنصر في الصفحة تخفيه للأبد وتحفظ محدده
    private void pickElement() {
        // Running it while picking is active switches picking off. Otherwise the next click
        // anywhere is swallowed in the capture phase, turned into a selector of up to four levels
        // that stops at the first element with an id, and sent to StreamFilter.add; a click on
        // span.x inside div#ad gives "div#ad > span.x".
        if (web == null) return;
        hideSheet();
        String js = "(function(){"
            + "if(window.__spPicking){window.__spPicking=false;document.body.style.cursor='';return;}"
            + "window.__spPicking=true;document.body.style.cursor='crosshair';"
            + "function path(el){var p=[];while(el&&el.nodeType===1&&p.length<4){"
            + "var s=el.tagName.toLowerCase();if(el.id){s+='#'+el.id;p.unshift(s);break;}"
            + "var cl=(el.className||'').toString().trim().split(/\\s+/).filter(function(x){return x&&x.length<24;})[0];"
            + "if(cl)s+='.'+cl;p.unshift(s);el=el.parentElement;}return p.join(' > ');}"
            + "function h(e){e.preventDefault();e.stopPropagation();"
            + "try{StreamFilter.add(path(e.target));}catch(err){}"
            + "document.removeEventListener('click',h,true);window.__spPicking=false;document.body.style.cursor='';return false;}"
            + "document.addEventListener('click',h,true);})();";
        web.evaluateJavascript(js, null);
        Ui.toast(this, "دوس على الإعلان اللي عايز تشيله");
    }

    private void hideSheet() {
        sheetWrap.setVisibility(View.GONE);
    }

    private void updateSheetUi() {
        // Refreshes every state label from preferences and the per-domain filter flag; the
        // audio-only and no-ads rows appear only when the URL has a video id.
        boolean ao = Prefs.getBool(this, "audio_only", false);
        boolean night = Prefs.getBool(this, "night", false);
        audioState.setText(ao ? R.string.state_on : R.string.state_off);
        Ui.pill(this, audioState, ao);
        nightState.setText(night ? R.string.state_on : R.string.state_off);
        Ui.pill(this, nightState, night);
        View sf = findViewById(R.id.siteFilterState);
        if (sf instanceof TextView) {
            boolean on = AdBlock.enabledFor(this, domain);
            TextView tv = (TextView) sf;
            tv.setText(on ? R.string.state_on : R.string.state_off);
            Ui.pill(this, tv, on);
        }
        TextView cl = findViewById(R.id.cleanState);
        if (cl != null) {
            boolean on = Prefs.getBool(this, "clean_view", false);
            cl.setText(on ? R.string.state_on : R.string.state_off);
            Ui.pill(this, cl, on);
        }
        View aoRow = findViewById(R.id.rowAudioOnly);
        if (aoRow != null) aoRow.setVisibility(NoAds.videoId(currentUrl) != null ? View.VISIBLE : View.GONE);
        View naRow = findViewById(R.id.rowNoAds);
        if (naRow != null) naRow.setVisibility(NoAds.videoId(currentUrl) != null ? View.VISIBLE : View.GONE);
    }

    // --- شرايح السرعة ---

    private void buildSpeedChips() {
        // Rebuilds six chips from scratch; tapping one saves its percent, rebuilds the row, which
        // highlights the new choice through updateChips, and re-injects.
        speedRow.removeAllViews();
        int[] pcts = {50, 75, 100, 125, 150, 200};
        String[] labels = {"0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"};
        for (int i = 0; i < pcts.length; i++) {
            final int pct = pcts[i];
            TextView t = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1);
            lp.setMarginEnd(Ui.dp(this, 6));
            t.setLayoutParams(lp);
            t.setGravity(Gravity.CENTER);
            t.setText(labels[i]);
            t.setTextSize(12f);
            t.setOnClickListener(v -> {
                Prefs.setInt(this, "speed_pct", pct);
                buildSpeedChips();
                inject();
            });
            speedRow.addView(t);
        }
        updateChips();
    }

    private void updateChips() {
        // Highlights the chip whose percent equals the stored speed, relying on the children being
        // in the same order as pcts; the immersive label drops decimals for whole multiples, so
        // 200 gives "2x" and 125 gives "1.25x".
        int cur = Prefs.getInt(this, "speed_pct", 100);
        int[] pcts = {50, 75, 100, 125, 150, 200};
        for (int i = 0; i < speedRow.getChildCount(); i++) {
            TextView t = (TextView) speedRow.getChildAt(i);
            Ui.pill(this, t, pcts[i] == cur);
        }
        if (immSpeed != null)
            immSpeed.setText((cur % 100 == 0 ? String.valueOf(cur / 100) : String.valueOf(cur / 100.0)) + "x");
    }

    private void cycleSpeed() {
        // Steps through 75, 100, 125, 150, 200 and wraps; a stored value missing from that list,
        // such as 50 from the chips, goes to 75.
        int[] pcts = {75, 100, 125, 150, 200};
        int cur = Prefs.getInt(this, "speed_pct", 100);
        int next = pcts[0];
        for (int i = 0; i < pcts.length; i++) if (pcts[i] == cur) { next = pcts[(i + 1) % pcts.length]; break; }
        Prefs.setInt(this, "speed_pct", next);
        updateChips();
        inject();
    }

    // --- الحقن وقراءة الحالة ---

    private void inject() {
        // Does nothing until the page has loaded. Runs the speed, audio-only and night engine from
        // stored preferences, then page scripts that hide open-in-app buttons, sheets and masks
        // while unlocking scroll, pause every video but the one nearest the screen middle, report
        // scrolling to StreamFilter.onScroll, fix the viewport and, with filtering on, hide ads.
        // Most install under a window.__sp flag, so a repeat call only re-runs the engine, the ad
        // style element, cosmetic CSS and fullscreen styling.
        if (!loaded || web == null) return;
        String js = Inject.engine(Prefs.getInt(this, "speed_pct", 100),
            Prefs.getBool(this, "audio_only", false),
            Prefs.getBool(this, "night", false));
        web.evaluateJavascript(js, null);
        // Marks this URL as injected; a new document starts without the window flags, so the
        // guarded scripts install again on each page.
        lastInjectedUrl = currentUrl;       // نعلّم إن الصفحة دي اتحقنت

        // إخفاء أزرار «افتح التطبيق» بالنص الظاهر
        if (web != null) web.evaluateJavascript(
            "(function(){if(window.__spOia)return;window.__spOia=1;"
          + "var P=['\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642','\\u0627\\u0641\\u062a\\u062d \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642','\\u062a\\u062b\\u0628\\u064a\\u062a \\u0627\\u0644\\u062a\\u0637\\u0628\\u064a\\u0642','Open in app','Open the app','Use the app','Get the app','Continue in app','Open app'];"
          + "var SEL='a,button,[role=button],[role=link]';"
          + "function check(el){"
          + "  if(!el||el.nodeType!==1)return;"
          + "  if(el.getAttribute&&el.getAttribute('data-sp-oia'))return;"
          + "  var t=(el.textContent||'').trim();"
          + "  if(!t||t.length>34)return;"
          + "  var lt=t.toLowerCase();"
          + "  for(var j=0;j<P.length;j++){if(lt.indexOf(P[j].toLowerCase())>=0){"
          + "    el.style.setProperty('display','none','important');"
          + "    el.setAttribute('data-sp-oia','1');return;}}"
          + "}"
          + "function scanScope(node){"
          + "  if(!node||node.nodeType!==1)return;"
          + "  if(node.matches&&node.matches(SEL))check(node);"
          + "  var inner=node.querySelectorAll?node.querySelectorAll(SEL):[];"
          + "  for(var i=0;i<inner.length;i++)check(inner[i]);"
          + "}"
          + "scanScope(document.body);"
          + "var pend=[],timer=0;"
          + "function flush(){"
          + "  timer=0;"
          + "  var batch=pend;pend=[];"
          + "  for(var i=0;i<batch.length&&i<80;i++)scanScope(batch[i]);"
          + "}"
          + "try{var mo=new MutationObserver(function(recs){"
          + "  for(var i=0;i<recs.length;i++){var an=recs[i].addedNodes;"
          + "    for(var k=0;k<an.length;k++){if(an[k].nodeType===1)pend.push(an[k]);}}"
          + "  if(pend.length&&!timer)timer=setTimeout(flush,700);});"
          + "  mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
          + "})();", null);

        // إخفاء شيتات وماسكات «استخدم التطبيق» (تيك توك وغيره) وفك قفل السكرول
        if (web != null) web.evaluateJavascript(
            "(function(){if(window.__spApp)return;window.__spApp=1;"
          + "var MP=['full app experience','open tiktok lite','open tiktok','full experience on the app','try out more features','download the app','get the app','open in app','open in the app','continue in app','follow the conversation','use the app or log in','use the app to','log in to add comments','add comments','sign up to comment','افتح تيك توك','حمّل التطبيق','افتح التطبيق','متابعة المحادثة','استخدم التطبيق','سجّل الدخول للتعليق'];"
          + "var SEL='[class*=\"tt-sheet\"],[class*=\"DivModal\"],[class*=\"BottomSheet\"],[class*=\"Sheet\"],[class*=\"sheet\"],[class*=\"modal\"],[class*=\"Modal\"],[class*=\"popup\"],[class*=\"Popup\"],[class*=\"dialog\"],[class*=\"Dialog\"],[class*=\"drawer\"],[class*=\"Drawer\"],[class*=\"overlay\"],[class*=\"Overlay\"],[class*=\"DivSlideOverlay\"],[role=\"dialog\"],[aria-modal=\"true\"]';"
          + "function cs(el){try{return window.getComputedStyle(el);}catch(e){return null;}}"
          + "function kill(el){if(!el)return;if(el===document.body||el===document.documentElement)return;"
          + "try{ el.style.setProperty('display','none','important');"
          + " el.style.setProperty('pointer-events','none','important');"
          + " el.style.setProperty('visibility','hidden','important');"
          + " el.setAttribute('aria-hidden','true');el.setAttribute('data-sp-app','1');}catch(e){}}"
          // عنصر ثابت/مطلق بيغطي تقريباً الشاشة كلها (85% أو أكتر)
          + "function covers(el){ try{ var s=cs(el);if(!s)return false;"
          + " if(s.position!=='fixed'&&s.position!=='absolute')return false;"
          + " var w=window.innerWidth||0,h=window.innerHeight||0;"
          + " var r=el.getBoundingClientRect();"
          + " if(w>0&&h>0&&r.width>=w*0.85&&r.height>=h*0.85)return true;"
          + " var at=(s.top==='0px'||s.top==='0')&&(s.left==='0px'||s.left==='0');"
          + " if(!at)return false;"
          + " var hw=(s.height==='100%'||s.height==='100vh'||parseFloat(s.height)>=h*0.85);"
          + " var ww=(s.width==='100%'||s.width==='100vw'||parseFloat(s.width)>=w*0.85);"
          + " return hw&&ww; }catch(e){return false;} }"
          + "function looksMask(el){ try{"
          + " if(!el||el.nodeType!==1)return false;"
          + " if(el.getAttribute&&el.getAttribute('data-sp-app'))return false;"
          // الماسك الحقيقي مبيحتويش فيديو/صور/أزرار — لو ليه محتوى ده مش ماسك
          + " if(el.querySelector&&el.querySelector('video,canvas,iframe,img'))return false;"
          + " if(el.querySelector&&el.querySelector('button,a,[role=\"button\"]'))return false;"
          + " var txt=(el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim();"
          + " if(txt.length>24)return false;"
          + " if(!covers(el))return false;"
          + " var s=cs(el);if(!s)return false;"
          + " if(s.pointerEvents==='none')return false;"
          + " if(s.display==='none'||s.visibility==='hidden')return false;"
          // كلاس اسمه يدل على ماسك
          + " var cn=String(el.className||'');"
          + " if(/mask|overlay|scrim|backdrop|shade|dim|tt-sheet__mask/i.test(cn))return true;"
          // خلفية rgba شبه شفافة = ماسك
          + " var bg=s.backgroundColor||'';"
          + " if(bg.indexOf('rgba')===0){ var a=parseFloat(bg.split(',')[3]);"
          + "   if(a>0.02&&a<=0.95)return true; }"
          + " return false; }catch(e){return false;} }"
          // مساحة بتغطي الشاشة وبدون زراير ولا نص
          + "function maskLoose(el){ try{"
          + " if(!el||el.nodeType!==1)return false;"
          + " if(el.getAttribute&&el.getAttribute('data-sp-app'))return true;"
          + " if(el.querySelector&&el.querySelector('video,canvas,iframe,img,button,a,[role=\"button\"]'))return false;"
          + " var txt=(el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim();"
          + " if(txt.length>24)return false;"
          + " return covers(el); }catch(e){return false;} }"
          // إعادة إخفاء أي عنصر اتعلّم قبل كده ورجع ظهر
          + "function reinforce(){ try{var els=document.querySelectorAll('[data-sp-app]');"
          + " for(var i=0;i<els.length&&i<60;i++){var el=els[i];"
          + "  var s2=cs(el); if(s2&&s2.display!=='none')kill(el);} }catch(e){} }"
          // مسح بالنص: نطلع من النص لأقرب حاوية عايمة أو اسمها شيت/ماسك
          + "function phraseSweep(){ try{"
          + "  if(!document.createTreeWalker||!document.body)return 0;"
          + "  var w=document.createTreeWalker(document.body,4,null,false);"
          + "  var hits=0,n=0,node;"
          + "  while((node=w.nextNode())&&n<20000){"
          + "   n++;"
          + "   var tx=(node.nodeValue||'').toLowerCase();"
          + "   if(tx.length<4)continue;"
          + "   var found=false;"
          + "   for(var k=0;k<MP.length;k++){if(tx.indexOf(MP[k])>=0){found=true;break;}}"
          + "   if(!found)continue;"
          + "   var el=node.parentNode;"
          + "   for(var up=0;up<6&&el&&el.nodeType===1;up++){"
          + "    if(el===document.body||el===document.documentElement)break;"
          + "    var cn=String(el.className||'');"
          + "    var st2=cs(el);"
          + "    var named=/mask|sheet|modal|popup|dialog|drawer|overlay|scrim/i.test(cn);"
          + "    var floating=st2&&(st2.position==='fixed'||st2.position==='absolute');"
          + "    if(named||floating){"
          + "     if(el.querySelector&&el.querySelector('video'))break;"
          + "     kill(el);"
          + "     try{var p=el.parentNode;if(p&&p.nodeType===1&&p!==document.body&&p!==document.documentElement){"
          + "      var pn=String(p.className||'');"
          + "      if(/mask|overlay|modal|sheet|dialog|popup|layer|scrim/i.test(pn))kill(p);}}catch(e){}"
          + "     hits++;break;"
          + "    }"
          + "    el=el.parentNode;"
          + "   }"
          + "   if(hits>=4)break;"
          + "  }"
          + "  return hits; }catch(e){return 0;}}"
          // مسح شامل للماسكات الشفافة
          + "var swept=0;"
          + "function hideMasks(){ try{  swept++;"
          + " var list=document.querySelectorAll('div,section,aside,span');"
          + " var n=0;"
          + " for(var i=0;i<list.length&&i<4000;i++){"
          + "  var el=list[i];if(looksMask(el)){kill(el);n++;} }"
          + " return n; }catch(e){return 0;} }"
          // فك قفل السكرول
          + "function unlock(){ try{"
          + " var els=[document.documentElement,document.body];"
          + " var locks=['tt-disable-scroll','no-scroll','noscroll','modal-open','overflow-hidden','scroll-lock','sp-no-scroll','is-locked'];"
          + " for(var i=0;i<els.length;i++){"
          + "  var el=els[i];if(!el)continue;"
          + "  try{for(var k=0;k<locks.length;k++)el.classList.remove(locks[k]);}catch(e){}"
          + "  var s=cs(el);"
          + "  if(el.style&&el.style.overflow&&el.style.overflow!=='auto'&&el.style.overflow!=='visible'){"
          + "    el.style.removeProperty('overflow');}"
          + "  if(s&&(s.overflow==='hidden'||s.overflowY==='hidden')){"
          + "    el.style.setProperty('overflow','auto','important');"
          + "    el.style.setProperty('overflow-y','auto','important');}"
          + " } }catch(e){} }"
          + "function after(){unlock();hideMasks(); setTimeout(hideMasks,80);setTimeout(hideMasks,400);setTimeout(hideMasks,1200);}"
          + "function check(el){ if(!el||el.nodeType!==1)return 0;"
          + " if(el.getAttribute&&el.getAttribute('data-sp-app'))return 0;"
          + " if(el.querySelector&&el.querySelector('video'))return 0;"
          + " var t=(el.textContent||'').slice(0,300).toLowerCase(); if(!t)return 0;"
          + " for(var i=0;i<MP.length;i++){"
          + "  if(t.indexOf(MP[i])>=0){"
          // الأب قبل الإخفاء عشان ناخد إخواته كمان (الماسك بيبقى أخو الشيت)
          + "   var p=el.parentNode;"
          + "   kill(el);"
          // نوقف أي بقايا ماسكات جوّا الحاوية نفسها
          + "   try{var dm=el.querySelectorAll?el.querySelectorAll('div,span,section,aside'):[];"
          + "    for(var j=0;j<dm.length&&j<80;j++){if(maskLoose(dm[j]))kill(dm[j]);}}catch(e){}"
          + "   try{var sib=p?p.children:[];"
          + "    for(var k=0;k<sib.length;k++){var c=sib[k];"
          + "     if(c===el)continue;"
          + "     var cn=String(c.className||'');"
          + "     if(/mask|overlay|scrim|backdrop|shade|dim/i.test(cn))kill(c);}}catch(e){}"
          + "   try{if(p&&p.nodeType===1&&p!==document.body&&p!==document.documentElement){"
          + "     var pn=String(p.className||'');"
          + "     if(/mask|overlay|modal|sheet|dialog|scrim|backdrop|popup|layer/i.test(pn))kill(p);}}catch(e){}"
          + "   after();return 1; } }"
          + " return 0; }"
          + "function scan(node){ if(!node||node.nodeType!==1)return 0; var hit=0;"
          + " try{if(node.matches&&node.matches(SEL))hit+=check(node);"
          + "  var inner=node.querySelectorAll?node.querySelectorAll(SEL):[];"
          + "  for(var i=0;i<inner.length&&i<60;i++)hit+=check(inner[i]);}catch(e){} return hit;}"
          + "scan(document.body);"
          + "var q=[],t2=0;function flush(){t2=0;var b=q;q=[];var hit=0;"
          + " for(var i=0;i<b.length&&i<40;i++)hit+=scan(b[i]); if(hit)after();}"
          + "try{var mo=new MutationObserver(function(rs){"
          + " for(var i=0;i<rs.length;i++){var an=rs[i].addedNodes;"
          + "  for(var k=0;k<an.length;k++){if(an[k].nodeType===1)q.push(an[k]);}}"
          + " if(q.length&&!t2)t2=setTimeout(flush,400);});"
          + " mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
          // كل 2.5 ثانية نعيد الفحص، وكل تاني مرة مسح بالنص
          + "var ticks=0;try{setInterval(function(){ticks++;scan(document.body);hideMasks();reinforce();if(ticks%2===0&&phraseSweep())after();},2500);}catch(e){}"
          + "setTimeout(function(){hideMasks();},1500);"
          + "})();", null);

        // لما أكتر من فيديو بيشتغلوا في نفس الصفحة (تيك توك)، نسيب الأقرب لنص الشاشة بس ونوقف الباقي
        if (web != null) web.evaluateJavascript(
            "(function(){if(window.__spCap)return;window.__spCap=1;"
          + "function cap(){ try{var vs=document.querySelectorAll('video'); if(vs.length<2)return;"
          + " var mid=(window.innerHeight||800)/2,best=null,bd=1e9,i,r,d;"
          + " for(i=0;i<vs.length;i++){"
          + "  r=vs[i].getBoundingClientRect();"
          + "  if(r.bottom<0||r.top>(window.innerHeight||800)){"
          + "   if(!vs[i].paused){try{vs[i].pause();}catch(e){}}continue;}"
          + "  d=Math.abs((r.top+r.bottom)/2-mid);"
          + "  if(d<bd){bd=d;best=vs[i];}}"
          + " for(i=0;i<vs.length;i++){if(vs[i]!==best&&!vs[i].paused){try{vs[i].pause();}catch(e){}}} }catch(e){} }"
          + "var t=0;function later(){if(t)return;t=setTimeout(function(){t=0;cap();},700);}"
          + "try{var mo=new MutationObserver(later);mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
          + "try{window.addEventListener('scroll',later,{passive:true});}catch(e){}"
          + "setTimeout(cap,1500);})();", null);

        // هوكة سكرول: الصفحة بتبعت اتجاه السكرول (حتى جوّا أي عنصر بيسكرول)، عشان
        // نخفي الشريط العلوي وإحنا نازلين ونرجّعه وإحنا طالعين
        if (web != null) web.evaluateJavascript(
            "(function(){if(window.__spScroll)return;window.__spScroll=1;var lastY=0,t=0;"
          + "function send(dir,y){try{if(window.StreamFilter&&StreamFilter.onScroll)StreamFilter.onScroll(dir,y);}catch(e){}}"
          + "function h(e){ var el=e?e.target:null;var y=0; try{ "
          + " if(el&&el!==document&&el!==window&&typeof el.scrollTop==='number'){y=el.scrollTop;} "
          + " else{y=(window.pageYOffset||document.documentElement.scrollTop||0);} }catch(x){return;} "
          + " if(Math.abs(y-lastY)<8)return; var d=y>lastY?1:-1;lastY=y;send(d,Math.round(y));}"
          + "function q(e){if(!t)t=setTimeout(function(){t=0;h(e);},120);}"
          + "document.addEventListener('scroll',q,true);window.addEventListener('scroll',q,true);})();", null);

        // لو الصفحة مالهاش viewport بعرض الجهاز نضيفه
        if (web != null) web.evaluateJavascript(
            "(function(){if(window.__spVp)return;window.__spVp=1;"
          + "try{ var m=document.querySelector('meta[name=\"viewport\"]');"
          + " var c=m?(m.getAttribute('content')||''):'';"
          + " if(!m||!/width\\s*=\\s*device-width/i.test(c)){"
          + "  if(!m){m=document.createElement('meta');m.setAttribute('name','viewport');"
          + "   (document.head||document.documentElement).appendChild(m);}"
          + "  m.setAttribute('content','width=device-width, initial-scale=1'); } }catch(e){}})();", null);

        // إخفاء إعلانات يوتيوب وأخواتها بـ CSS ثابت — بس لو الحجب شغال
        if (web != null && filterOn) web.evaluateJavascript(
            "(function(){var id='sp-adhide';"
          + "var css='ytd-display-ad-renderer,ytd-promoted-sparkles-web-renderer,ytd-in-feed-ad-layout-renderer,"
          + "ytd-ad-slot-renderer,ytd-banner-promo-renderer,ytd-statement-banner-renderer,ytd-promoted-video-renderer,"
          + "ytd-compact-promoted-video-renderer,#masthead-ad,#player-ads,#offer-module,.ytp-ad-module,.video-ads,"
          + ".ytp-ad-overlay-container,.ytp-ad-progress-list,.ytp-ad-text-overlay,.ytp-ad-image-overlay,"
          + ".ytp-suggested-action,.ytp-featured-product,.ytp-ad-player-overlay-layout,"
          + ".adsbygoogle,ins.adsbygoogle,iframe[src*=\"doubleclick\"],iframe[src*=\"googlesyndication\"],"
          + "iframe[src*=\"adservice\"],.ad-container,.ad-slot,.ad-wrapper,.adunit,.dfp-slot,[data-ad-slot],[data-ad-unit]"
          + "{display:none !important;visibility:hidden !important;height:0 !important;}';"
          + "var el=document.getElementById(id);if(!el){el=document.createElement('style');el.id=id;"
          + "(document.head||document.documentElement).appendChild(el);}el.textContent=css;})();", null);

        // يوتيوب: نكشف الإعلان ونقفزه/نسرّعه ونكتم صوته، ونعيد الفحص كل 0.9 ثانية
        if (web != null && filterOn) web.evaluateJavascript(
            "(function(){if(window.__spYt)return;window.__spYt=1;"
          + "var host=location.hostname||'';if(host.indexOf('youtube')<0&&host.indexOf('youtu.be')<0)return;"
          + "var wasMuted=null;"
          + "function tick(){ try{"
          + " var p=document.querySelector('.html5-video-player');"
          + " var v=document.querySelector('video');"
          + " var ad=p&&p.classList.contains('ad-showing');"
          + " if(ad){"
          + "  if(v&&wasMuted===null){wasMuted=v.muted;try{v.muted=true;}catch(e){}}"
          // دوسة على زرار التخطي لو ظاهر
          + "  var sk=document.querySelector('.ytp-skip-ad-button,.ytp-ad-skip-button,.ytp-ad-skip-button-modern,.ytp-ad-skip-button-container button');"
          + "  if(sk){try{sk.click();}catch(e){}}"
          + "  var x=document.querySelector('.ytp-ad-overlay-close-button,.ytp-ad-overlay-close-container button');"
          + "  if(x){try{x.click();}catch(e){}}"
          // نشيل شارة الإعلان
          + "  var b=document.querySelector('.ytp-ad-badge, .ytp-ad-simple-ad-badge');"
          + "  if(b&&b.parentNode){try{b.parentNode.removeChild(b);}catch(e){}}"
          // نقفز لآخر الإعلان ونسرّعه
          + "  if(v){try{"
          + "    if(isFinite(v.duration)&&v.duration>0){v.currentTime=v.duration-0.4;}"
          + "    if(v.playbackRate<8){v.playbackRate=8;}"
          + "  }catch(e){}}"
          + " }else{"
          + "  if(v&&v.playbackRate>1.2){try{v.playbackRate=1;}catch(e){}}"
          + "  if(v&&wasMuted!==null){try{v.muted=wasMuted;}catch(e){}wasMuted=null;}"
          + " } }catch(e){} setTimeout(tick,900);}"
          + "tick();})();", null);

        // للمواقع اللي بروفايلها فيه labelAds: نخفي البوستات اللي عليها ملصق «ممول» أو «Sponsored»
        if (web != null && profile != null && profile.labelAds) web.evaluateJavascript(
            "(function(){if(window.__spAds)return;window.__spAds=1;"
          + "var L=['ممول','إعلان','Sponsored','Promoted','Ad'];"
          + "function label(node){"
          + "  if(!node||!node.querySelectorAll)return false;"
          + "  var els=node.querySelectorAll('span,div,a');"
          + "  for(var i=0;i<els.length&&i<40;i++){"
          + "    var t=(els[i].textContent||'').trim().toLowerCase();"
          + "    if(!t||t.length>14)continue;"
          + "    for(var j=0;j<L.length;j++){if(t===L[j].toLowerCase())return true;}"
          + "  }"
          + "  return false;"
          + "}"
          + "function hide(node){if(node&&node.style){node.style.setProperty('display','none','important');}}"
          + "function scan(node){"
          + "  if(!node||node.nodeType!==1)return;"
          + "  var cand=node.querySelectorAll('[data-e2e=recommend-list-item-container],article,[role=article]');"
          + "  for(var i=0;i<cand.length&&i<40;i++){if(label(cand[i]))hide(cand[i]);}"
          + "  if(label(node))hide(node);"
          + "}"
          + "var q=[],t=0;"
          + "function flush(){t=0;var b=q;q=[];for(var i=0;i<b.length&&i<40;i++)scan(b[i]);}"
          + "try{var mo=new MutationObserver(function(rs){"
          + "  for(var i=0;i<rs.length;i++){var an=rs[i].addedNodes;"
          + "    for(var k=0;k<an.length;k++){if(an[k].nodeType===1)q.push(an[k]);}}"
          + "  if(q.length&&!t)t=setTimeout(flush,900);});"
          + "mo.observe(document.body,{childList:true,subtree:true});}catch(e){}"
          + "})();", null);

        // CSS تجميلي: قواعد الحجب + العناصر اللي المستخدم شالها + CSS الموقع
        String siteCss = profile == null ? "" : profile.css;
        // Joins the blocklist's cosmetic rules, selectors the user removed on this domain and the
        // site profile's CSS into one script.
        String css = Inject.cosmetic(AdBlock.cosmeticCss(this)
            + Learned.css(this, domain) + siteCss);
        // An empty result means there is nothing to add.
        if (!css.isEmpty()) web.evaluateJavascript(css, null);

        // In immersive mode without a page fullscreen view, re-applies the fixed full-screen style
        // to the first video, saving its original style once in data-sp-style so exitImmersive can
        // restore it.
        if (immersive && customView == null) {
            String full = "(function(){var v=document.querySelector('video');if(!v)return 0;"
                + "if(!v.getAttribute('data-sp-style')){v.setAttribute('data-sp-style',v.getAttribute('style')||'');}"
                + "v.style.position='fixed';v.style.top='0';v.style.left='0';"
                + "v.style.width='100vw';v.style.height='100vh';v.style.maxWidth='none';"
                + "v.style.maxHeight='none';v.style.zIndex='2147483000';v.style.background='#000';"
                + "v.style.objectFit='contain';try{v.controls=false;}catch(e){}return 1;})()";
            web.evaluateJavascript(full, null);
        }
    }

    private void readTitle() {
        // Stores the unquoted document.title into the tab record and the immersive title; a page
        // without a title leaves both empty.
        web.evaluateJavascript("(function(){return document.title||'';})()", r -> {
            pageTitle = unquote(r);
            TabStore.update(tabId, null, pageTitle);
            immTitle.setText(pageTitle);
        });
    }

    private void applyResume() {
        // Seeks only when History has at least 10 s saved for this URL, and tells the user the
        // resume time.
        int s = History.get(this).positionOf(currentUrl);
        if (s < 10) return;
        web.evaluateJavascript(Inject.resume(s), null);
        Ui.toast(this, getString(R.string.resume_from, Ui.clock(s)));
    }

    private void tickState() {
        // Reads the first video's state as JSON: playing, intrinsic size, share of window width,
        // time and duration. Playing inside a page fullscreen view while not immersive or in PiP
        // enters immersive mode when auto_immersive is on (default); in immersive mode the play
        // icon and seek bar follow, so t 30 and d 120 set progress 250.
        if (web == null) return;
        web.evaluateJavascript("(function(){var v=document.querySelector('video');"
            + "if(!v){return JSON.stringify({p:false,w:0,h:0,c:0});}"
            + "var r=v.getBoundingClientRect();var vw=window.innerWidth||1;"
            + "return JSON.stringify({p:!v.paused,w:v.videoWidth||0,h:v.videoHeight||0,c:(r.width/vw),"
            + "t:(v.currentTime||0),d:(v.duration||0)});})()", r -> {
                try {
                    String json = unquote(r);
                    if (json.isEmpty() || json.equals("null")) return;
                    JSONObject o = new JSONObject(json);
                    boolean p = o.optBoolean("p", false);
                    int w = o.optInt("w", 0), h = o.optInt("h", 0);
                    playing = p;
                    if (w > 0 && h > 0) {
                        videoW = w; videoH = h;
                    }
                    // فيديو شغال في ملء شاشة الصفحة (customView) ومش في وضعنا → ندخل وضع ملء الشاشة
                    // لو الإعداد auto_immersive شغال
                    if (p && !immersive && !inPip && customView != null
                            && Prefs.getBool(this, Prefs.K_AUTO_IMM, true)) enterImmersive();
                    if (immersive) {
                        immPlay.setImageResource(p ? R.drawable.ic_pause : R.drawable.ic_play);
                        double d = o.optDouble("d", 0), t = o.optDouble("t", 0);
                        if (!seekTouching && d > 0) immSeek.setProgress((int) Math.round(t * 1000 / d));
                    }
                } catch (Exception ignored) { }
            });
        // Every third tick also saves the position.
        if (tick++ % 3 == 0) savePosition();
    }

    private void savePosition() {
        // Saves only while a video plays past 1 s; the reply is -1 otherwise, and only values
        // above 2 s reach History, with 95.4 s rounded to 95 in the page.
        if (!loaded || currentUrl.isEmpty() || web == null) return;
        web.evaluateJavascript("(function(){var v=document.querySelector('video');"
            + "if(v&&!v.paused&&v.currentTime>1){return Math.round(v.currentTime);}return -1;})()", r -> {
                int s;
                try { s = (int) Double.parseDouble(unquote(r)); }
                catch (Exception e) { s = -1; }
                if (s > 2) History.get(this).savePosition(currentUrl, pageTitle, s);
            });
    }

    // --- دورة الحياة + الإشعار ---

    // لو وضع سطح المكتب اتغيّر، نطبّق الـ UA الجديد على كل الويبيوهات ونعيد تحميل الحالي
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Compares each kept WebView's agent with the one now chosen for the current domain,
            // so a desktop-mode change made while away applies on return; only the visible tab
            // reloads.
            String ua = userAgent();
            boolean stale = false;
            for (WebView wv : webviews.values()) {
                String cur = wv.getSettings().getUserAgentString();
                if (cur == null || !cur.equals(ua)) { wv.getSettings().setUserAgentString(ua); stale = true; }
            }
            if (stale && web != null) web.reload();
        } catch (Exception ignored) { }
        updateHeader();
        updateSheetUi();
    }

    private void updateShield() {
        // Shows the total blocked count, abbreviated in the header above 999, so 1500 shows as
        // "1k" because integer division drops the rest.
        int n = AdBlock.totalBlocked(this);
        if (blockedText != null) blockedText.setText(String.valueOf(n));
        if (headerBlocked != null) headerBlocked.setText(n > 999 ? (n / 1000) + "k" : String.valueOf(n));
    }

    private void enterImmersive() {
        // Repeat calls do nothing. Hides the browser chrome and the header inset, shows the
        // overlay, keeps the screen on and picks the orientation: landscape once after
        // goFullscreen, otherwise the user's. Without a page fullscreen view it stretches the
        // page's first video over the viewport, saving its style for exitImmersive.
        if (immersive) return;
        immersive = true;
        toolsBtn.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        if (noAdsBtn != null) noAdsBtn.setVisibility(View.GONE);
        if (fullBtn != null) fullBtn.setVisibility(View.GONE);
        // الشريط والهيدي يختفوا تماماً في ملء الشاشة
        if (browserBar != null) browserBar.setVisibility(View.GONE);
        if (siteHeader != null) siteHeader.setVisibility(View.GONE);
        applyInset(0, false);
        immOverlay.setVisibility(View.VISIBLE);
        findViewById(R.id.immExit).setVisibility(View.VISIBLE);
        immTitle.setText(pageTitle.isEmpty() ? domain : pageTitle);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (forceLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                forceLandscape = false;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        } catch (Exception ignored) { }
        // من غير customView نكبّر عنصر الفيديو نفسه على الشاشة كلها
        if (customView == null && web != null) {
            web.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v)return 0;"
                + "if(!v.getAttribute('data-sp-style')){v.setAttribute('data-sp-style',v.getAttribute('style')||'');}"
                + "v.style.position='fixed';v.style.top='0';v.style.left='0';"
                + "v.style.width='100vw';v.style.height='100vh';v.style.maxWidth='none';"
                + "v.style.maxHeight='none';v.style.zIndex='2147483000';v.style.background='#000';"
                + "v.style.objectFit='contain';try{v.controls=false;}catch(e){}return 1;})()", null);
        }
        immPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        showControls();
    }

    private void exitImmersive() {
        // Repeat calls do nothing. Notifies the page if its fullscreen view was showing, detaches
        // it, clears the controls timers, restores header, inset and bars (the bottom panel stays
        // only when pinned), drops keep-screen-on, returns to portrait and restores the video's
        // saved style, or clears four stretched properties when none was saved.
        if (!immersive) return;
        // نبلّغ الصفحة إن الـ customView اتقفل
        if (customView != null && customCallback != null) {
            customCallback.onCustomViewHidden();
        }
        if (customView != null) {
            if (customView.getParent() != null)
                ((ViewGroup) customView.getParent()).removeView(customView);
        }
        customView = null;
        customCallback = null;
        immersive = false;
        uiHandler.removeCallbacks(hideControls);
        uiHandler.removeCallbacks(fsWatchdog);
        findViewById(R.id.immExit).setVisibility(View.GONE);
        immOverlay.setVisibility(View.GONE);
        if (browserBar != null) browserBar.setVisibility(View.VISIBLE);
        if (siteHeader != null) {
            siteHeader.setVisibility(View.VISIBLE);
            siteHeader.setTranslationY(0);
            applyInset(headerPx(), false);
            headerUp = true;
        }
        toolsBtn.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(Prefs.getBool(this, "pin_bar", false) ? View.VISIBLE : View.GONE);
        if (barHandle != null) barHandle.setVisibility(
            Prefs.getBool(this, "pin_bar", false) ? View.GONE : View.VISIBLE);
        updateNoAds();
        updateFull();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        catch (Exception ignored) { }
        if (web != null) {
            web.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v)return 0;"
                + "var st=v.getAttribute('data-sp-style');"
                + "if(st!==null){v.setAttribute('style',st);v.removeAttribute('data-sp-style');}"
                + "else{v.style.position='';v.style.width='';v.style.height='';v.style.zIndex='';}"
                + "return 1;})()", null);
        }
    }

    private void showControls() {
        // Shows the controls and restarts the 3.2 s auto-hide; outside immersive mode nothing
        // happens.
        if (!immersive) return;
        immControls.setVisibility(View.VISIBLE);
        immSeek.setVisibility(View.VISIBLE);
        if (immTop != null) immTop.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideControls);
        uiHandler.postDelayed(hideControls, 3200);
    }

    private void togglePlay() {
        // Toggles the first video and sets playing from the state the page reports afterwards.
        if (web == null) return;
        String js = "(function(){var v=document.querySelector('video');if(!v)return '';"
            + "if(v.paused){try{v.play();}catch(e){}}else{try{v.pause();}catch(e){}}"
            + "return v.paused?'paused':'playing';})()";
        web.evaluateJavascript(js, r -> {
            playing = "playing".equals(unquote(r));
            immPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        });
        showControls();
    }

    private void seek(int delta) {
        if (web == null) return;
        // Seeks by delta seconds through Inject.seek and keeps the controls visible.
        web.evaluateJavascript(Inject.seek(delta), null);
        showControls();
    }

    private void pipButton() {
        // Pages with a video id open in the ad-free player with a hint to minimise from there;
        // others only get a toast.
        String id = NoAds.videoId(currentUrl);
        if (id != null) {
            Intent i = new Intent(this, NoAdsActivity.class);
            i.putExtra("id", id);
            i.putExtra("page", currentUrl);
            startActivity(i);
            Ui.toast(this, "من الشاشة دي اضغط زرار التصغير أو اخرج من التطبيق");
            return;
        }
        Ui.toast(this, "التصغير بيشتغل في مشغل بدون إعلانات");
    }

    private void enterPip() {
        // Needs API 26. Hides the loading, error and overlay views before shrinking, and sets the
        // aspect ratio from the last video size reduced by gcd, so 1920x1080 becomes 16:9.
        if (Build.VERSION.SDK_INT < 26) {
            Ui.toast(this, getString(R.string.browser_no_pip));
            return;
        }
        try {
            if (loadingView != null) loadingView.setVisibility(View.GONE);
            if (errorView != null) errorView.setVisibility(View.GONE);
            if (immOverlay != null) immOverlay.setVisibility(View.GONE);
            if (web != null) web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            if (videoW > 0 && videoH > 0) {
                int g = gcd(videoW, videoH);
                b.setAspectRatio(new Rational(videoW / g, videoH / g));
            } else {
                b.setAspectRatio(new Rational(16, 9));
            }
            enterPictureInPictureMode(b.build());
        } catch (Exception e) {
            Ui.toast(this, getString(R.string.browser_no_pip));
        }
    }

    /**
     * Euclid's algorithm, so gcd(1920, 1080) is 120; returns 1 when both inputs are 0.
     */
    private static int gcd(int a, int b) { return b == 0 ? (a == 0 ? 1 : a) : gcd(b, a % b); }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // In PiP all controls and bars are hidden; on return immersive mode brings back its
        // controls (the seek bar waits for showControls), otherwise the bars reappear.
        inPip = isInPip;
        if (isInPip) {
            uiHandler.removeCallbacks(hideControls);
            immControls.setVisibility(View.GONE);
            immSeek.setVisibility(View.GONE);
            if (immTop != null) immTop.setVisibility(View.GONE);
            toolsBtn.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            if (immersive) {
                immControls.setVisibility(View.VISIBLE);
                if (immTop != null) immTop.setVisibility(View.VISIBLE);
            } else {
                toolsBtn.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with a video playing starts the background audio service when the bg_audio
        // preference is on (off when unset, as in settings and onStop).
        if (playing && !inPip && Prefs.getBool(this, "bg_audio", false)) AudioService.start(this);
    }

    // --- قارئ الصفحات ---

    private void openReader() {
        // Picks the candidate element with the most text, or the whole body when none reaches 300
        // characters, collapses three or more newlines into two and caps the text at 40000
        // characters; under 120 characters the reader does not open.
        String js = "(function(){var sel='article,main,[role=main],.article,.post,.entry-content,#content,.content';"
            + "var cand=document.querySelectorAll(sel);var best=null,bl=0;"
            + "for(var i=0;i<cand.length;i++){var t=(cand[i].innerText||'').length;if(t>bl){bl=t;best=cand[i];}}"
            + "if(!best||bl<300){best=document.body;}"
            + "var txt=(best&&best.innerText?best.innerText:'').replace(/\\n{3,}/g,'\\n\\n').trim();"
            + "return JSON.stringify({t:document.title||'',x:txt.slice(0,40000)});})()";
        web.evaluateJavascript(js, r -> {
            try {
                JSONObject o = new JSONObject(unquote(r));
                String text = o.optString("x", "");
                String title = o.optString("t", "");
                if (text.length() < 120) {
                    Ui.toast(this, getString(R.string.reader_empty));
                    return;
                }
                Intent i = new Intent(this, ReaderActivity.class);
                i.putExtra("title", title);
                i.putExtra("text", text);
                hideSheet();
                startActivity(i);
            } catch (Exception e) {
                Ui.toast(this, getString(R.string.reader_empty));
            }
        });
    }

    // --- الأدوات ---

    private static String unquote(String r) {
        // Turns an evaluateJavascript reply into plain text: a quoted JSON string is decoded,
        // falling back to stripping the outer quotes; a bare null becomes empty; numbers and other
        // values pass through unchanged.
        if (r == null) return "";
        if (r.length() >= 2 && r.startsWith("\"") && r.endsWith("\"")) {
            try { return new org.json.JSONTokener(r).nextValue().toString(); }
            catch (Exception e) { return r.substring(1, r.length() - 1); }
        }
        return "null".equals(r) ? "" : r;
    }

    private String pickUrl(Intent i) {
        if (i == null) return null;
        String u = i.getStringExtra(EXTRA_URL);
        if (u != null && !u.isEmpty()) return u;
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) return i.getData().toString();
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            String text = i.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("https?://\\S+").matcher(text);
                if (m.find()) return m.group();
            }
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A URL arriving while the activity exists loads into the current tab instead of opening a
        // new one.
        String u = pickUrl(intent);
        if (u != null && web != null) {
            currentUrl = u;
            TabStore.update(tabId, u, null);
            web.loadUrl(u);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the login layer, then immersive mode, then the sheet, then steps back in
        // page history, and only then leaves.
        if (loginWeb != null) { closeLogin(); return; }
        if (immersive) { exitImmersive(); return; }
        if (sheetWrap.getVisibility() == View.VISIBLE) { hideSheet(); return; }
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onStart() {
        super.onStart();
        // Back in the foreground, background audio stops and the WebView and its timers resume,
        // which onStop may have paused.
        AudioService.stop(this); // رجعنا للواجهة — نوقف خدمة الصوت في الخلفية
        if (web != null) { web.onResume(); web.resumeTimers(); }
        // لو الصفحة الحالية لسه ما اتحقنتش، نحقنها
        if (loaded && !currentUrl.equals(lastInjectedUrl)) inject();
        uiHandler.removeCallbacks(poll);
        uiHandler.postDelayed(poll, 1200);
        // لو التبويب الفعّال اتغيّر من شاشة التبويبات نعرضه
        int act = TabStore.active();
        // A tab picked on the tabs screen becomes active in TabStore; this shows it when the
        // activity comes back.
        if (act != -1 && act != tabId && TabStore.get(act) != null) showTab(act);
    }

    @Override
    protected void onStop() {
        // Stops polling and saves the position. With background audio on and a video playing, the
        // WebView keeps running and the audio service starts; otherwise the WebView and its timers
        // pause.
        uiHandler.removeCallbacks(poll);
        savePosition();
        // لو الصوت في الخلفية مفعّل وفيه فيديو شغال، نكمّله بخدمة الصوت
        if (Prefs.getBool(this, "bg_audio", false) && playing) {
            AudioService.start(this);
        } else {
            if (web != null) { web.onPause(); web.pauseTimers(); }
            AudioService.stop(this);
        }
        super.onStop();
    }

    // إيقاف التايمرات + حفظ إحصائيات الإعلانات + تحرير الويبيوهات
    @Override protected void onDestroy() {
        // Drops every repeating task, flushes block stats, clears the static stop hook and
        // destroys all tab WebViews and the login WebView, each detached from its parent first.
        statsH.removeCallbacksAndMessages(null);
        barH.removeCallbacksAndMessages(null);
        AdBlock.flush(this);
        uiHandler.removeCallbacks(poll);
        uiHandler.removeCallbacks(hideControls);
        uiHandler.removeCallbacks(scrollPoll);
        AudioService.stopCallback = null;
        for (WebView wv : webviews.values()) {
            if (wv.getParent() != null) ((ViewGroup) wv.getParent()).removeView(wv);
            wv.destroy();
        }
        webviews.clear();
        web = null;
        if (loginWeb != null) {
            try {
                if (loginWeb.getParent() != null) ((ViewGroup) loginWeb.getParent()).removeView(loginWeb);
                loginWeb.destroy();
            } catch (Exception ignored) { }
            loginWeb = null;
        }
        super.onDestroy();
    }

    // جسر JS ← نيتف: حركة السكرول من الصفحة، والعناصر اللي المستخدم اختار يشيلها.
    // أي تعديل في الواجهة لازم يتنفذ على thread الواجهة.
    public class FilterBridge {
        /**
         * Called from page scripts off the UI thread, hence the repost. dir is 1 down and -1 up:
         * the header hides when moving down past 20 px, stays put between 9 and 20 px going down,
         * and shows when moving up or within 8 px of the top.
         */
        @JavascriptInterface
        public void onScroll(final int dir, final int y) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (immersive || siteHeader == null) return;
                    if (y > 8 && dir >= 0) {
                        if (dir > 0 && y > 20) showHeader(false);
                        return;
                    }
                    showHeader(true);
                }
            });
        }

        @JavascriptInterface
        public void add(final String selector) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (domain == null || domain.isEmpty()) return;
                    Learned.add(BrowserActivity.this, domain, selector);
                    inject();   // يطبّق فوراً من غير ريلود
                    Ui.toast(BrowserActivity.this, "اتشال — مش هيرجع تاني في الموقع ده");
                }
            });
        }
    }
}
