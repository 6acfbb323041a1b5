/*
 * Signs the user in for tweet posting inside a WebView: it loads the service's OAuth start page,
 * watches loads for the service's callback path and reads the result that the callback page
 * reports through a JavaScript alert. A result with an id and a non-empty screen name is saved to
 * the shared preferences and returned as RESULT_OK; a denied query, an empty alert or an
 * incomplete result closes the screen, and parse errors show an error toast first. Back and the up
 * arrow step back through the WebView history before leaving.
 */
package jp.co.dalvozo.library;

import resources.ResourceHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.tweets.TweetApi;
import app.util.DrawableUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MrswActivityTweetOauth extends BaseActivity {

	private WebView webView = null;
	private String cookie;

	private void showErrorAndFinish() {
		Toast.makeText(getApplicationContext(), StringResourceIds.tweetAuthError,
				Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handling back on key-up routes the hardware key through onBackPressed, so it walks the
		// WebView history first.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			onBackPressed();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		if ((webView != null) && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResourceIds.layoutTweetOauth);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(StringResourceIds.tweetOauthTitle);
			actionBar.setHomeAsUpIndicator(ResourceHelper.getDrawable(getApplicationContext(),
					DrawableResourceIds.actionBarIcon));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setElevation(0);
		}

		webView = (WebView) findViewById(ViewResourceIds.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				try {
					final URL current = new URL(url);
					// A query starting with "denied" on the callback path closes the screen
					// without setting a result.
					if (current.getHost().equals(TweetApi.getHost())
							&& current.getPath().equals(
									"/mortweet/api/app/twitter/callback")) {
						if (!TextUtils.isEmpty(current.getQuery())
								&& current.getQuery().startsWith("denied")) {
							finish();
							return;
						}
					}

					// Keep the larger variant of the profile image.
					if (url.startsWith("https://pbs.twimg.com/")) {
						url = url.replace("_mini.", "_bigger.");
						sharedStore.getPreferences().setTweetAvatarUrl(url, true);
					}
				} catch (MalformedURLException e) {
					showErrorAndFinish();
				}
				// Keeps the cookie for the resource just loaded; onPageFinished writes it back for
				// the finished page.
				cookie = CookieManager.getInstance().getCookie(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The cookie is whatever onLoadResource captured last, and stays null if no
				// resource load ran before.
				CookieManager.getInstance().setCookie(url, cookie);
				try {
					final URL target = new URL(url);
					if (target.getHost().equals(TweetApi.getHost())
							&& target.getPath().equals(
									"/mortweet/api/app/twitter/callback")) {
						// The callback page hands its result over through a JavaScript alert.
						view.loadUrl("javascript:alert(window.oauthCallback());");
					}
				} catch (MalformedURLException e) {
					showErrorAndFinish();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// An empty message has no result to read, so the screen closes without saving
				// anything.
				if (TextUtils.isEmpty(message)) {
					result.confirm();
					finish();
					return true;
				}
				try {
					final JSONObject json = new JSONObject(message);
					// Missing fields fall back to "null" and "", which the check below treats as
					// failure.
					final String tweetId = json.optString("mortweet_id", "null");
					final String screenName = json.optString("screen_name", "");

					if (tweetId.equals("null") || screenName.equals("")) {
						// A failed result resets any stored tweet account before the error toast.
						sharedStore.getPreferences().resetTweet(true);
						Toast.makeText(
								getApplicationContext(),
								StringResourceIds.tweetAuthFailed,
								Toast.LENGTH_LONG).show();
						result.confirm();
						finish();
						return true;
					}

					sharedStore.getPreferences().setTweetMortweetId(tweetId, true);
					sharedStore.getPreferences().setTweetScreenName(screenName, true);

					final Intent intent = new Intent();
					final Bundle args = new Bundle();
					// The result carries an empty bundle; the account itself is read from the
					// saved preferences.
					setResult(Activity.RESULT_OK, intent.putExtras(args));
					finish();
				} catch (JSONException e) {
					showErrorAndFinish();
				} finally {
					// Confirms on success and on parse error alike, so the page's alert is always
					// dismissed.
					result.confirm();
				}
				return true;
			}
		});

		// Any exception from building or loading the start URL ends the screen with the error
		// toast.
		try {
			final String url = TweetApi
					.buildUrl("/mortweet/api/app/oauth");

			webView.loadUrl(url);
		} catch (Exception e) {
			showErrorAndFinish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
