/*
 * Hosts one WebView screen: onCreate configures the view (JavaScript, storage, cookies, zoom,
 * downloads) and picks the first page from an intent extra, saved state or a string resource.
 * ChromeWebClient sizes database quotas and runs the geolocation prompt. When a runtime permission
 * request is needed, it parks the WebView callback in pendingGeoCallback and pendingGeoOrigin, and
 * onRequestPermissionsResult answers it. PageWebViewClient sends every navigation through
 * handleUrl, which hands non-web schemes to other apps and records lastUrl. Its page callbacks
 * maintain currentUrl, the loading flag and the refresh indicator. Lifecycle methods pause and
 * resume the WebView and cookie sync, and the resumed flag decides whether error dialogs may
 * appear.
 */
package com.mivorio.dev842139.app993482;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website750400 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult counts the request as allowed only if every returned entry is
     * granted.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Shared by all instances; isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not fetched yet, so onCreate fetches the id at most once per instance.
     */
    int analyticsId = -1;

    /**
     * Set to null after onRenderProcessGone destroys the view, which is why later uses check for
     * null first.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, so each expand or collapse of the indicator
     * checks it first.
     */
    MenuItem refreshItem;

    /**
     * The last URL other than about:blank that started loading. Refresh and the Retry button
     * reload it, and showErrorPage reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl skips its sms branch and sends every non-web URI to another app instead
     * of letting the WebView load it.
     */
    private boolean externalIntentsOnly = false;
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer while a permission request or rationale
     * dialog is open; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring it where unavailable
    private void invokeWebViewMethod(String name) {
        // The method is looked up by name at run time. A null view is skipped, and lookup or
        // invocation failures are swallowed, so pausing and resuming never throw from here.
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website750400_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with this activity and the fixed key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        if (analyticsId == -1) {
            analyticsId = AppUtils.fetchAnalyticsId(this);
        }

        setToolbarTitle(R.string.Website750400_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeWebClient());
        // Geolocation is switched on in the WebView only when the flag allows it; otherwise
        // onGeolocationPermissionsShowPrompt also denies every request.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // support databases
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example "/data/data/" + package +
        // "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Enabling Cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP/HTTPS content uses compatibility mode, and
            // third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable Plugins
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled controls built-in zoom, zoom support, overview mode and wide viewport
        // together. On-screen zoom buttons stay hidden either way, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download Listener
        webView.setDownloadListener(
                new DownloadListener() {
                    @Override
                    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size) {
                        // A download is handed to any app that views the URL with the reported
                        // MIME type. If none exists, IntentHelper.openUrl is tried with the URL
                        // alone.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            Website750400.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            IntentHelper.openUrl(webView.getContext(), url);
                        }
                    }
                }
        );

        // Sets which first page is chosen: a non-empty page extra wins, then saved WebView state,
        // then the URL string resource.
        String pageName = "";
        Intent intent = this.getIntent();

        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev842139.app993482.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String str = "file:///android_asset/Website750400" + pageName;
            webView.loadUrl(str);

        } else if (bundle != null) {
            // Saved back/forward state is restored only when no page extra is present, so the
            // extra overrides state even when the activity is recreated.
            webView.restoreState(bundle);

        } else {
            webView.loadUrl(getString(R.string.Website750400_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call later.
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page started loading before the menu existed, the loading flag is still set, so the
        // indicator is shown as soon as the item is found.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Repeats the content-ad load done in onCreate, into the same container.
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; the activity's default back handling runs
        // only when there is nowhere left to go back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // currentUrl is loaded rather than calling reload. After an error has swapped
                    // in about:blank, this requests the failed page again; reload is used only
                    // when no page has started yet.
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog opens
        // while in the background.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation answer is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowed = false;

        // An empty result array, as when the request is interrupted, counts as denied. For
        // example, [GRANTED, DENIED] also gives false.
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // The last argument false asks the WebView not to retain the decision, so the next prompt
        // asks again.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
        // Cleared so that a later result with the same code is passed to the superclass instead of
        // answering this callback twice.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as
        // resumed.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Saves the WebView's back/forward list into the bundle that onCreate passes to
            // restoreState.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that contains webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers WebView requests for more storage and for geolocation permission on behalf of the
     * page.
     */
    final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        public final void onExceededDatabaseQuota(String origin, String databaseName, long databaseQuotaBytes, long estimatedDatabaseSizeBytes, long currentQuotaBytes, WebStorage.QuotaUpdater callback) {
            // Grants twice the estimated size as the new total, ignoring the current quota. For
            // example, a 5 MB estimate gives a 10 MB quota.
            long newTotalQuota = estimatedDatabaseSizeBytes * 2;
            callback.updateQuota(newTotalQuota);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the origin is denied immediately and the denial is not
            // remembered.
            if (!Website750400.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions are already granted, so the page is allowed without any prompt.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website750400.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Website750400.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request, so that onRequestPermissionsResult or the dialog buttons
            // can answer the WebView later.
            Website750400.this.pendingGeoCallback = callback;
            Website750400.this.pendingGeoOrigin = origin;
            // If no rationale is needed for either permission, the system request is made
            // directly; otherwise the explanation dialog below is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website750400.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Website750400.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website750400.this, Website750400.locationPermissions, 1);
                return;
            }

            String message = Website750400.this.getString(R.string.location_permission_request);
            // OK goes on to the system permission request; Cancel denies the page through the
            // stored callback.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website750400.this, Website750400.locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Website750400.this.pendingGeoCallback.invoke(Website750400.this.pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750400.this);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or a touch outside also
                                    // denies the page.
                                    Website750400.this.pendingGeoCallback.invoke(Website750400.this.pendingGeoOrigin, false, false);
                                }
                            }
                    )
                    .create()
                    .show();
        }
    }

    /**
     * Decides for every navigation whether the WebView loads it or another app opens it, and
     * manages the loading indicator and load-error handling.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL routed by handleUrl or its helpers, starting empty; an about:blank navigation
         * replays it.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        private void showErrorPage(final WebView view, String url) {
            // Only a failure of the current main page is handled; failures with any other URL,
            // such as page resources, are ignored.
            if (Website750400.this.currentUrl != null && Website750400.this.currentUrl.equals(url)) {
                // The error page is replaced by about:blank. onPageStarted does not store
                // about:blank in currentUrl, so Retry and refresh still target the failed page.
                view.loadUrl("about:blank");

                // The dialog opens only while the activity is in the foreground and not finishing.
                if (Website750400.this.resumed && !Website750400.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750400.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton(
                            "Retry",

                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (Website750400.this.currentUrl != null) {
                                        view.loadUrl(Website750400.this.currentUrl);
                                    }
                                }
                            }
                    );
                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.create().show();
                }
            }
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is recorded before the attempt, so it changes even when no app is found. Any
            // exception shows a toast and returns false.
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = IntentHelper.createIntent(uri, scheme);
                Website750400.this.startActivity(newIntent);

                return true;
            } catch (Exception e) {
                Toast.makeText(
                        Website750400.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();

                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in this order: helper-decided external URIs, tel, sms, mailto, geo, market,
         * vnd.youtube, then the external-only mode, the webkit asset page and about:blank.
         */
        private boolean handleUrl(WebView view, final Uri uri) {

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // This branch returns true even when opening fails, so the WebView never loads such a
            // URI; a toast shows the display form of the URI.
            if (UriHelper.shouldOpenExternally(uri)) {
                if (!IntentHelper.openExternally(Website750400.this, uri)) {
                    Toast.makeText(
                            Website750400.this.getApplicationContext(),
                            Website750400.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT
                    ).show();
                }

                this.lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // A tel link is turned into a dial URI and opened with ACTION_DIAL, which fills in
                // the dialer without placing the call.
                this.startIntentForUri(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(
                                UriHelper.toDialUri(uri),
                                5432
                        ),
                        R.string.dialer_not_available
                );
                return true;
            }

            // When external-only mode is on, sms links skip this branch and are handled by the
            // external-only branch below.
            if (!Website750400.this.externalIntentsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(
                        IntentFactory.buildUri(uri, 5432),
                        scheme
                );
                return true;
            }

            if ("mailto".equals(scheme)) {
                this.startIntentForUri(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            }

            if ("geo".equals(scheme)) {
                this.startIntentForUri(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            }

            if ("market".equals(scheme)) {
                this.startIntentForUri(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.startIntentForUri(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            }

            // In external-only mode, web URIs still load in the WebView, and every other URI is
            // converted and passed to another app.
            if (Website750400.this.externalIntentsOnly) {
                String openingUri = null;
                Uri normalizedUri = null;

                try {
                    if (UriHelper.isWebUri(uri)) {
                        this.lastUrl = uriString;

                        return false;
                    }

                    // openingUri and normalizedUri are assigned step by step, so the catch block
                    // can tell how far conversion got before a failure.
                    normalizedUri = IntentFactory.toIntentUri(uri);
                    openingUri = normalizedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), openingUri);
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(
                                Website750400.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    this.lastUrl = openingUri;

                    return true;
                } catch (Exception e) {
                    // Any failure while resolving or opening ends in a "failed to open" message
                    Toast toast;

                    // The catch picks the toast text in this order: for a web URI, its formatted
                    // display URL; else the converted URI, if conversion succeeded; else the
                    // original URI. Every path returns true.
                    if (UriHelper.isWebUri(uri)) {
                        toast = Toast.makeText(
                                Website750400.this.getApplicationContext(),
                                Website750400.this.getString(R.string.failed_to_open_url, UriHelper.formatDisplayUrl(UriHelper.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT
                        );
                        toast.show();

                        this.lastUrl = uriString;

                        return true;

                    } else if (normalizedUri != null) {
                        toast = Toast.makeText(
                                Website750400.this.getApplicationContext(),
                                Website750400.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(normalizedUri)),
                                Toast.LENGTH_SHORT
                        );
                        toast.show();

                        this.lastUrl = openingUri;

                        return true;
                    }

                    toast = Toast.makeText(
                            Website750400.this.getApplicationContext(),
                            Website750400.this.getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT
                    );
                    toast.show();

                    this.lastUrl = uriString;

                    return true;
                }
            }

            // This exact asset URL loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // An about:blank navigation replays lastUrl. If that URL's scheme is one of the listed
            // app schemes, it goes through handleUrl again, so a last URL of "geo:0,0" reopens the
            // map intent; any other URL is loaded in the view.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                boolean openInternal = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)
                            || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme)) {
                        openInternal = true;
                    }
                }

                if (openInternal) {
                    this.handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            }

            // Any other URL is remembered and left for the WebView to load.
            this.lastUrl = uriString;

            return false;
        }

        private boolean startIntentForUri(String action, Uri uri, int failMessageResourceId) {
            // As in openExternalUri, lastUrl is updated before the intent is started. A message id
            // of 0 makes the failure silent.
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = new Intent(action, uri);
                Website750400.this.startActivity(newIntent);

                return true;
            } catch (Exception e) {
                if (failMessageResourceId != 0) {
                    Toast.makeText(
                            Website750400.this.getApplicationContext(),
                            failMessageResourceId,
                            Toast.LENGTH_SHORT
                    ).show();
                }

                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading state, collapses the indicator and flushes cookies. After about:blank
         * the history is cleared, so Back does not step through the blank page.
         */
        public final void onPageFinished(WebView view, String url) {
            Website750400.this.loading = false;
            if (Website750400.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website750400.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that currentUrl keeps pointing at the page that failed.
            if (!url.equals("about:blank")) {
                Website750400.this.currentUrl = url;
            }
            Website750400.this.loading = true;
            Website750400.this.showRefreshing();
        }

        /**
         * Older error callback; the failing URL goes straight to showErrorPage.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showErrorPage(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            this.showErrorPage(view, request.getUrl().toString());
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed view is destroyed and dropped, and later uses check for null. Returning
            // true tells the system the app handled the loss, so the app process is not killed.
            if (Website750400.this.webView != null) {
                Website750400.this.webView.destroy();
                Website750400.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests are not intercepted; the default behaviour applies.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; the request's Uri goes straight into handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so nothing is loaded.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
        }
    }
}
