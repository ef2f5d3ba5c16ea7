/*
 * Hosts one WebView that shows a bundled asset page named by the launching intent, the saved view
 * state, or a default page taken from string resources. Links are sent to other apps by scheme
 * where one applies. onCreate configures the view and attaches two clients. ChromeClient handles
 * storage quota and location prompts. WebPageClient tracks the URL being loaded, drives the
 * refresh action view through the pageLoading flag and offers a retry dialog after load errors. A
 * pending location prompt is kept in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers it under request code 1.
 */
package com.mivorio.dev842139.app993482;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

public class Facebook68909 extends MivorioActivity {
	/**
	 * Set in onCreate and set to null by onRenderProcessGone, so callers after that point check
	 * for null before using it.
	 */
	WebView webView;
	/**
	 * -1 means no id has been fetched yet; onCreate fills it in only in that case.
	 */
	int activityId = -1;
	MenuItem refreshItem;
	/**
	 * Last URL other than about:blank that started loading. Refresh and Retry reload it, and
	 * showRetryDialog reacts only to errors for exactly this URL.
	 */
	private String lastUrl;
	/**
	 * Kept by onPause and onResume so the retry dialog is shown only while the activity is in the
	 * foreground.
	 */
	private boolean resumed;
	private int pendingId = -1;
	/**
	 * When true, sms links skip their own branch and, with other unlisted schemes, reach the
	 * fallback that converts non-web URIs to intent URIs.
	 */
	private boolean useIntentFallback = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can start the
	 * refresh animation at once.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the prompt handler denies each
	 * request without asking.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * A single switch for all four zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The pending prompt is held here while the rationale dialog or the system permission request
	 * is open. A new prompt overwrites an unanswered one.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * matches that code.
	 */
	private final static String[] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/*
	 * Calls a no-argument method on the WebView by name, so methods that
	 * are missing on older versions of the platform are silently skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null)
			return;
				
		try {
		    // Exceptions thrown inside the called method arrive wrapped in
		    // InvocationTargetException and are dropped as well, so the lifecycle callers never
		    // fail here.
		    Method method = WebView.class.getMethod(methodName);
		    method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Also clears resumed so that a load error arriving in the background does not show a dialog.
	 */
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// CookieSyncManager.getInstance needs createInstance to have run first, which onCreate
		// does before the first pause or resume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Stores the back/forward list in the same bundle. onCreate restores it only when the
			// intent names no asset page.
			webView.saveState(outState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (activityId == -1)
			activityId = AppUtils.fetchAnalyticsId(this);

		setToolbarTitle(R.string.Facebook68909_activity_title);

		// Set up the webview
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		// Enable HTML5 database storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		// Enable DOM Storage
		webView.getSettings().setDomStorageEnabled(true);
		
		// Enable mixed http/https content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Available in API 21 and newer
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // The third-party cookie setter exists only from API 21, so it shares that version
            // check.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden, and wide
		// viewport with overview mode fits the page to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download goes to an app registered for its URL and MIME type. If none exists,
		// IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String specifiedPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			specifiedPage = intent.getStringExtra("com.mivorio.dev842139.app993482.NAVIGATION_PAGE");
		}
		
		if (specifiedPage != null && !specifiedPage.equals("")) {
			String basePath = "file:///android_asset/Facebook68909";
			webView.loadUrl(basePath + specifiedPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else { 
			webView.loadUrl(getString(R.string.Facebook68909_webview_content));
		}
		
		// onDelayedAdLoad repeats this same call into the content ad layout.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}
	
	@SuppressLint("NewApi")
	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			
            // Each time the quota is exceeded, it is raised to twice the estimate; an estimate of
            // 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final  String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Denied with retain false, so the page may ask again later.
				callback.invoke(origin, false, false);
				return;
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68909.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68909.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both permissions are already held, so access is granted at once. Retain is
				// false, so the WebView asks again on the next request.
				callback.invoke(origin, true, false);
				return;
			}
		
			// Stored so that the dialog listeners or onRequestPermissionsResult can answer the
			// prompt later.
			geoCallback = callback;
			geoOrigin = origin;
			
			// The system reports true only after the user has declined one of the permissions
			// before. Otherwise the request goes straight to the system dialog.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook68909.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
					|| android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook68909.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Explain why location access is needed before asking again.
				final String promptText = getString(R.string.location_permission_request);
				android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK starts the system request, whose answer arrives in
						// onRequestPermissionsResult. Cancel denies immediately.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							android.support.v4.app.ActivityCompat.requestPermissions(Facebook68909.this, locationPermissions, 1);
							break;
						}
					}
					
				};
				
				// Closing the dialog with Back or an outside touch also denies, so the page is not
				// left waiting for an answer.
				android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
					
				};
				android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook68909.this);
				dlgBuilder.setMessage(promptText)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setNegativeButton(android.R.string.cancel, clickListener)
					.setOnCancelListener(cancelListener);
				
				android.support.v7.app.AlertDialog dlg = dlgBuilder.create();
				dlg.show();
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(Facebook68909.this, locationPermissions, 1);
			}
		}
	}
	
	/**
	 * lastLoadedUrl holds the last URL passed through the link logic, including scheme links
	 * handed to other apps. When the view navigates to about:blank, handleUrl uses it to repeat
	 * that link or reload the page.
	 */
	final class WebPageClient extends WebViewClient {

		String lastLoadedUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Stops the refresh animation that startRefreshing began in onPageStarted.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();

			// Clear history for about:blank
			if (url.equals("about:blank")) {
				// showRetryDialog loads about:blank after an error. Clearing history here leaves
				// canGoBack false, so Back in onKeyDown leaves the activity instead of stepping
				// back.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				// Skipping about:blank keeps lastUrl on the real page, so Retry and Refresh do not
				// reload the blank page.
				lastUrl = url;
			}
			pageLoading = true;
			startRefreshing();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks pass the failing URL to showRetryDialog.
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
			rerr.getErrorCode();
			// This callback also reports subresource failures. The lastUrl comparison in
			// showRetryDialog ignores any failure that is not for the main page.
			showRetryDialog(webView, req.getUrl().toString());
		}
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Refers to the activity's field, not the parameter. The crashed view is destroyed and
			// the field set to null. Returning true tells the system the app handled the crash,
			// and the activity stays open with no view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Empty or null links are consumed with true, so the view does nothing.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when the link was dispatched elsewhere or otherwise handled, false to let
		 * the WebView load it. The external check comes first, then the known schemes, then either
		 * the intent fallback or in-view loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriHelper.shouldOpenExternally(uri)) {
				// If no app accepts the URI, a toast shows its display form. The link is still
				// consumed.
				if (!IntentHelper.openExternally(Facebook68909.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				Uri dialUri = UriHelper.toDialUri(uri);
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(dialUri, 5432), R.string.dialer_not_available);
				return true;
			} 
			else if (!useIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				openWithApp(smsUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				startIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				startIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				Uri gpUri = IntentFactory.buildUri(uri, 5432);
				startIntent(Intent.ACTION_VIEW, gpUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri ytUri = IntentFactory.buildUri(uri, 5383);
				startIntent(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useIntentFallback) {
				// Assume we're loading an URL using an intent
				String intentFallbackUrl = null;
				Uri intentUri = null;
				try {
					if (UriHelper.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}
					intentUri = IntentFactory.toIntentUri(uri);
					intentFallbackUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentFallbackUrl);
					} 
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = intentFallbackUrl;
					return true;
				} 
				catch (Exception e) {
					if (UriHelper.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.formatDisplayUrl(UriHelper.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastLoadedUrl = intentFallbackUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = url;
					return true;
				}
			} 
			else {
				// This asset page loads in the view without updating lastLoadedUrl.
				if ("file:///android_asset/webkit/".equals(url)) 
					return false;
				else if ("about:blank".equalsIgnoreCase(url)) {
					// Repeat the last intercepted scheme link, otherwise reload the last URL
					Uri lastUri = Uri.parse(lastLoadedUrl);
					// If the remembered URL has one of the listed schemes, it is dispatched again
					// through handleUrl. Otherwise it is reloaded; for example, after an http page
					// it reloads that page.
					boolean doInterceptLoad = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("mivorio".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme)) {
							doInterceptLoad = true;
						}
					}
					
					if (doInterceptLoad) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastLoadedUrl);
					}
					
					// about:blank is always consumed here, so the view never loads it through this
					// path.
					return true;
				}

				// An ordinary link is remembered and then loaded by the WebView itself.
				lastLoadedUrl = url;
				return false;
			}
		}
		
		/**
		 * Records the link before launching, so the about:blank handling can repeat it. Returns
		 * false and shows a toast if the intent cannot be built or started.
		 */
		private boolean openWithApp(Uri linkUri, String scheme) {
			lastLoadedUrl = linkUri.toString();
			try {
				Intent intent = IntentHelper.createIntent(linkUri, scheme);
				startActivity(intent);
			} 
			catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Records the URI first for the same about:blank handling. Any launch failure returns
		 * false. A toastResId of 0 suppresses the toast.
		 */
		private boolean startIntent(String action, Uri uri, int toastResId) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (toastResId != 0) {
					Toast.makeText(getApplicationContext(),
							toastResId, 
							Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}
			return true;
		}
		
		private void showRetryDialog(final WebView webView, String failingUrl) {
			// Only show prompt if the failed url matches last intended url	
			if (lastUrl == null || !lastUrl.equals(failingUrl))
				return;
			
			// Replaces the error page with a blank page; the Retry button restores lastUrl.
			webView.loadUrl("about:blank");
			
			// The dialog is shown only while the activity is resumed and not finishing. Otherwise
			// the view stays blank until Refresh.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Facebook68909.this);
						
				dlg.setTitle("No Internet connection");
				dlg.setMessage("Please check your connection and try again.");
				dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reloads into the same view that reported the error.
						if (lastUrl != null)
							webView.loadUrl(lastUrl);
					}
					
				});
				dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				});
				android.support.v7.app.AlertDialog dialog = dlg.create();
				dialog.show();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history, then falls through to normal activity
		// handling, as it does once the renderer is gone and webView is null.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * lastUrl is preferred over reload because after an error the view holds about:blank. reload
	 * is used only when no page has started yet. Nothing happens after the renderer is gone.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept for startRefreshing and onPageFinished. If a load is already running, the animation
		// starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Expands the refresh item's action view to signal loading. It does nothing until the menu has
	 * been created.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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
	public void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Facebook68909_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Website"; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Starts false for an empty result, which is what a cancelled request delivers, so
		// cancelling denies. Any result that is not granted also denies; for example, [GRANTED,
		// DENIED] gives false.
		boolean allowed = grantResults.length > 0;
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				allowed = false;
				break;
			}
		}
		
		geoCallback.invoke(geoOrigin, allowed, false);
		// Cleared so that a later result with code 1 goes to super instead of reusing an answered
		// callback.
		geoCallback = null;
		geoOrigin = null;
	}
}
