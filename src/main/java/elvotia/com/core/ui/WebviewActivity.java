/*
 * Shows the page named by the launching intent's "url" extra inside an in-app WebView, with a
 * toolbar, a progress bar and the page title. onCreate builds the layout and the WebView client,
 * then loads the address. Addresses containing "/oauth/v2/auth" are sent as a POST with an access
 * token appended. On the first HTTP 401 the client blanks the page and refreshes the token in a
 * background task. It then reloads through the same loading method, so startup and the retry share
 * one path.
 */
package elvotia.com.core.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.Token;

import timber.log.Timber;

/**
 * This activity allows you to navigate the web within the app.
 */
public class WebviewActivity extends NFCAwareActivity {

	/**
	 * Assigned in ensureDatabaseOpen, which must therefore run before any call to
	 * loadUrlWithToken.
	 */
	private WebView webView;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ensureDatabaseOpen();

		// A null token makes loadUrlWithToken fall back to the token stored in Settings.
		loadUrlWithToken(null);
	}

	@Override
	public void handleNFCData(NFCModel nfc) {

	}

	private void ensureDatabaseOpen() {
		setContentView(R.layout.webview);
		setTitle(null);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		webView = (WebView) findViewById(R.id.webView);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);

		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {

				// Set by the first 401: a page that still answers 401 is not refreshed and reloaded again.
				private boolean retried;

				// Lollipop and later call this overload and older releases call the String one
				// below. Both load the address themselves and return true, so links stay in this
				// WebView instead of going to another app.
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					view.loadUrl(request.getUrl().toString());
					return true;
				}

				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progressBar.setVisibility(View.VISIBLE);
					setTitle(R.string.please_wait);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// The page's own title replaces the wait message set in onPageStarted.
					setTitle(view.getTitle());
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}

					@Override
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					public void onReceivedHttpError(WebView view, WebResourceRequest request,
													WebResourceResponse errorResponse) {

						if (errorResponse.getStatusCode() == 401 && !retried) {
							retried = true;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								// Blanks the 401 response while the refresh runs; clearView is the
								// call used before KitKat.
								view.loadUrl("about:blank");
							} else {
								view.clearView();
							}
							retryWithRefreshedToken();
						}
					}

			});
		}
	}

	private void loadUrlWithToken(Token token) {
		String url = getIntent().getStringExtra("url");
		// Authorization addresses get the token as an extra query parameter and are sent as a POST
		// with a fixed form body. Every other address is a plain load.
		if (url.contains("/oauth/v2/auth")) {
			// A retry whose refresh failed also arrives here with null, so it reuses the stored
			// token.
			if (token == null) {
				token = Settings.getInstance().getToken();
			}
			url += "&access_token=" + token.getAccessToken();
			webView.postUrl(url, "state=dummy".getBytes());
		} else
			webView.loadUrl(url);
	}

	private void retryWithRefreshedToken() {
		AsyncTask<Void, Integer, Token> task = new AsyncTask<Void, Integer, Token>() {
			@Override
			protected Token doInBackground(Void... params) {
				// Runs off the main thread; a TokenException is logged and yields null.
				return retrieveToken(params);
			}

			@Override
			protected void onPostExecute(Token token) {
				// onPostExecute runs on the main thread, where the WebView may be touched.
				applyToken(token);
			}

			protected Token retrieveToken(Void... params) {
				ElvotiaV3WS ws = new ElvotiaV3WS();
				Token token = null;
				try {
					token = ws.refreshToken();
				} catch (TokenException e) {
					Timber.w("TokenException while retryWithRefreshedToken", e);
				}
				return token;
			}
			protected void applyToken(Token token) {
				loadUrlWithToken(token);
			}
		};
		task.execute();
	}

}
