/*
 * Shows a web booking page in a WebView, first putting the stored session id into a cookie for the
 * base URL so the page can recognize the signed-in user. The address comes from the URL intent
 * extra and load rewrites it with the car index from shared preferences. onStart loads it once per
 * activity instance, and the refresh button reloads it. A WebViewClient keeps navigation inside
 * the view, swaps the progress bar with the refresh button while a page loads and shows a
 * network-error message when loading fails.
 */
package com.syronia.client.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syronia.client.R;

@SuppressLint("SetJavaScriptEnabled")
public class BookingWidgetActivity extends BaseActivity {

  public static final String URL = "URL";

  private WebView mWebView;
  /**
   * Set after the first load so later onStart calls, for example on returning to the screen, do
   * not reload the page.
   */
  private boolean initialized;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.booking_widget);

    Intent intent = getIntent();
    TextView title = (TextView) findViewById(R.id.title);
    title.setText(intent.getStringExtra("NAME"));

    mWebView = (WebView) findViewById(R.id.webView);
    final View buttonRefresh = findViewById(R.id.refreshPage);
    buttonRefresh.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        load();
      }
    });
    mWebView.getSettings().setJavaScriptEnabled(true);
    final View progress = findViewById(R.id.progressBar);
    mWebView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading in the same view and returning true keeps followed links inside this WebView
        // instead of handing them to another app.
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.setVisibility(View.VISIBLE);
        buttonRefresh.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.INVISIBLE);
        buttonRefresh.setVisibility(View.VISIBLE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Show a network error message instead of the failed page
        super.onReceivedError(view, errorCode, description, failingUrl);
        String summary = getString(R.string.network_error);
        mWebView.loadDataWithBaseURL("about:blank", summary, "text/html", "utf-8", null);

      }
    });

    // Put session id to cookie for auto authentication

    SharedPreferences preferences = getSharedPreferences("Global", MODE_PRIVATE);
    String sessionId = preferences.getString("sessionid", "");
    // The sync manager is created before the cookie manager is used; with an empty session id no
    // cookie is set.
    CookieSyncManager.createInstance(this);
    CookieManager cookieManager = CookieManager.getInstance();
    if (!sessionId.equals("")) {
      cookieManager.setCookie(getString(R.string.base_url), "sessionid=" + sessionId);

      CookieSyncManager.getInstance().sync();
    }

    mWebView.getSettings().setUserAgentString(System.getProperty("http.agent"));

    // Placeholder text shown until onStart calls load.
    mWebView.loadDataWithBaseURL("about:blank", getString(R.string.loading), "text/html", "utf-8", null);
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (!initialized) {
      load();
      initialized = true;
    }
  }

  private void load() {
    mWebView.loadDataWithBaseURL("about:blank", getString(R.string.loading), "text/html", "utf-8", null);
    SharedPreferences preferences = getSharedPreferences("Global", MODE_PRIVATE);
    int carIndex = preferences.getInt("CAR_INDEX", 1);
    String url = getIntent().getStringExtra(URL);
    // Only the "/as" suffix changes. For example, ".../as" becomes ".../mas?car_index=1".
    if (url.endsWith("/as")) {
      url = url.substring(0, url.length() - "/as".length()) + "/mas";
      url += "?car_index=" + carIndex;
    } else {
      // Any other URL gets "mas" appended directly, so ".../" becomes ".../mas?car_index=1" with
      // the default car index.
      url += "mas";
      url += "?car_index=" + carIndex;
    }
    mWebView.loadUrl(url);
  }

}
