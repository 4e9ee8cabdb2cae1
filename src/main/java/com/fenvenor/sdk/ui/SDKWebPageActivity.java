/*
 * Base for the SDK's full-screen web pages. Each subclass names its page through getPage. onCreate
 * builds that page's address from the SDK config, with the current SID plus every intent extra as
 * parameters, and loads it in a WebView with JavaScript and DOM storage enabled. The back button
 * and the Back key both go through goBack, which a subclass may override to act before the page
 * closes.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;

import java.util.HashMap;

/**
 * An SDK web page: loads the page's address with the SID and every extra the screen was started
 * with; the back button closes it.
 */
public abstract class SDKWebPageActivity extends Activity {

	protected WebView webPage;

	protected abstract GameSDKConfig.SDKUrl getPage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_webview"));

		Button btnBack = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
		webPage = (WebView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		// A plain WebViewClient keeps links that the page follows inside this WebView instead of
		// handing them to a browser.
		webPage.setWebViewClient(new WebViewClient());
		webPage.getSettings().setJavaScriptEnabled(true);
		webPage.getSettings().setDomStorageEnabled(true);

		GameSDKProxy proxy = GameSDKProxy.getInstance();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sid", proxy.getLoginHelper().getSID());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Extras are added after sid, so an extra named "sid" replaces it. Values become text
			// through String.valueOf, so an int extra 5 becomes "5" and a null value becomes
			// "null".
			for (String key : extras.keySet())
				params.put(key, String.valueOf(extras.get(key)));
		}
		webPage.loadUrl(proxy.getSDKConfig().getURL(getPage(), params));
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	protected void goBack() {
		finish();
	}
}
