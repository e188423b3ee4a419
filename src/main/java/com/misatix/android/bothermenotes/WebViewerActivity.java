/*
 * Shows a web page in a WebView chosen by intent extras: an inline HTML template, the privacy
 * policy page, a caller-supplied URL, or the app's website by default. Except for the template,
 * file access is on and the cache is preferred when no network is active. The shared webClient
 * counts clicks on one outbound site through countClick and reports load errors with a toast and a
 * log entry.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewerActivity extends Activity {

  WebView webView;

  /**
   * Sends a GET with name as the query on a new thread and reads at most three bytes of the reply;
   * every exception, including an 8-second connect or read timeout, is ignored.
   */
  public static void countClick(final String name) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          URL url = new URL("http://www.appmaker.example/c?" + name);
          HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setRequestMethod("GET");
          urlConnection.setDoOutput(true);
          urlConnection.setConnectTimeout(8000);
          urlConnection.setReadTimeout(8000);
          urlConnection.connect();
          InputStream is = urlConnection.getInputStream();
          byte[] buf = new byte[3];
          is.read(buf);
          is.close();
          urlConnection.disconnect();
        } catch (Exception e) {
        }
      }
    }).start();

  }

  @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("WebViewerActivity", "onCreate()");
    setContentView(R.layout.webview);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    String customURL = null;
    boolean show1800Flowers = false;
    boolean showPrivacyPolicy = false;
    Intent intent = getIntent();
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        show1800Flowers = extras.getBoolean("EXTRA_SHOW_1800FLOWERS");
        showPrivacyPolicy = extras.getBoolean("EXTRA_SHOW_PRIVACY_POLICY");
        customURL = extras.getString("EXTRA_CUSTOM_URL");
      }
    }
    webView = (WebView) findViewById(R.id.webView);
    // The template page skips these settings and keeps the WebView defaults.
    if (!show1800Flowers) {
      webView.getSettings().setAllowFileAccess(true);
      // default cache behaviour first
      webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      // then check the network connection
      ConnectivityManager connectivityManager = (ConnectivityManager) 
          getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null) // no network: prefer the cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    
    // Extras are checked in order: template flag, privacy flag, custom URL, then the default site;
    // the first one set decides.
    if (show1800Flowers) {
      webView.setBackgroundColor(Color.BLACK);
      webView.loadDataWithBaseURL("", TemplateManager.html1800flowers, "text/html",
          "UTF-8", "");
    } else if (showPrivacyPolicy) {
      webView.loadUrl("https://appmaker.example/privacy-policy");
    } else if (customURL != null) 
      webView.loadUrl(customURL);
    else
      webView.loadUrl(getString(R.string.nosapp_website_url));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(webClient);
  }

  WebViewClient webClient = new WebViewClient() {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d("WebViewClient", "shouldOverrideUrlLoading()");
      if (url.startsWith("http://www.1800flowers.com")) {
        WebViewerActivity.countClick("fl_botherme");
      }
      // Returning false lets the WebView load every link itself; matching links are only counted.
      return false;
    }

    // Older four-argument error callback: shows the description in a long toast and logs a network
    // error.
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.no_network)+ ": " + description, Toast.LENGTH_LONG).show();
      XMPPTransfer.writeNetworkErrToLogFile("WebViewerActivity webView.setWebViewClient: no_network");
    }
  };

  @Override
  protected void onStart() {
    super.onStart();
    App.setCurrentActivity(getLocalClassName());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
