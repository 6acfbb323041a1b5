/*
 * Runs a web sign-in inside a WebView and returns its outcome to the calling activity. onCreate
 * clears all cookies so that each sign-in starts without an earlier session, then loads the
 * sign-in page. When a page finishes at the callback host and path taken from string resources,
 * the page's window.oauthCallback() result is raised as a JavaScript alert. The WebChromeClient
 * catches that alert and finishes the activity with the message under "response" and RESULT_OK, or
 * with RESULT_CANCELED when the message is empty. A malformed page URL ends with an error toast
 * and RESULT_CANCELED.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;
import java.net.URL;

import app.server.ApiUrls;
import app.core.AppContextHolder;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * 認証画面。
 */
public class AuthenticationActivity extends AppCompatActivity {

	private WebView webView = null;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release runs onBackPressed, so one press triggers it once; the key-down
		// event still goes through the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			this.onBackPressed();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		clearCookies(getApplicationContext());

		ActionBar sab = getSupportActionBar();
		if (sab != null) {
			sab.setDisplayHomeAsUpEnabled(true);
			sab.setDisplayShowTitleEnabled(true);
			sab.setTitle(R.string.digital_id_oauth_header);
		}

        webView = findViewById(R.id.view_web);

		WebSettings wss = webView.getSettings();
		// JavaScript must stay enabled, because the result is read by running javascript: code in
		// the page and catching the alert it raises.
		wss.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, final String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					URL urlURL = new URL(url);

					String authority = AppContextHolder.getInstance().getContext().getString(R.string.digital_id_oauth_callback_authority);
					String path = AppContextHolder.getInstance().getContext().getString(R.string.digital_id_oauth_callback_path);

					String host = urlURL.getHost();
					String p = urlURL.getPath();
					// 認証完了ページでコールバックの結果をアラートとして受け取る
					if (host.equals(authority) && p.equals(path)) {
						// JSON.stringify turns the callback's return value into the alert text,
						// which onJsAlert then returns to the caller as "response".
						view.loadUrl("javascript:alert(JSON.stringify(window.oauthCallback()));");
					}
				} catch (MalformedURLException e) {
					finishWithError();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if (!isCallbackUrl(url)) {
					return super.onJsAlert(view, url, message, result);
				}

				// A null or empty message leaves res null, and finishWithResult turns that into
				// RESULT_CANCELED.
				Bundle res = null;
				if (!TextUtils.isEmpty(message)) {
					res = new Bundle();
					res.putString("response", message);
				}
				finishWithResult(res);
				// Confirming releases the page's JavaScript from the alert, and returning true
				// tells the WebView that the alert is already handled, so it shows no dialog.
				result.confirm();

				return true;
			}
		});

		// 認証画面を呼び出し
		String url = ApiUrls.buildUrl("GetNiconicoIssueList.php", AppApplication.getInstance().getBaseUrl());
		webView.loadUrl(url);
	}

	private void finishWithError() {
		AppApplication.showToast(R.string.digital_id_oauth_message_error_try_again_later, 1);

		finishWithResult(null);
	}

	private boolean isCallbackUrl(String url) {
		try {
			URL urlURL = new URL(url);
			return getString(R.string.digital_id_oauth_callback_authority).equals(urlURL.getHost())
					&& getString(R.string.digital_id_oauth_callback_path).equals(urlURL.getPath());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	protected static void clearCookies(Context context) {
		// From API 22 on, removeAllCookies followed by flush writes the cleared state to storage.
		// Older versions go through CookieSyncManager, whose sync is started before the removals
		// and forced after them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager cm = CookieManager.getInstance();
			cm.removeAllCookies(null);
			cm.flush();
		} else {
			CookieSyncManager csm = CookieSyncManager.createInstance(context);
			csm.startSync();
			CookieManager cm = CookieManager.getInstance();
			cm.removeAllCookie();
			cm.removeSessionCookie();
			csm.stopSync();
			csm.sync();
		}
	}

	/**
	 * The callback alert, the success path and the error path all end here, so each of them sets a
	 * result code before finishing.
	 */
	private void finishWithResult(Bundle res) {
		if (res != null) {
			setResult(RESULT_OK, new Intent().putExtras(res));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The home button first steps back through the WebView history and leaves the screen
			// only when there is no earlier page.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				this.onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
