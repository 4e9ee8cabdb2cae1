/*
 * Drives a Facebook sign-in inside a full-screen WebView: it loads the SDK's FB_AUTH page, then
 * checks each finished page's URL for three markers. A URL with "fbauth-token" has its fbuid and
 * token cut out, and they are forwarded with the pack ID, a hash, the game code and the locale
 * country to the FB_SIGNIN endpoint. A URL with "fbauth-success" has its Base64 "data" parameter
 * decoded to JSON. A code of "1" stores that JSON in the shared LoginHelper, records the login and
 * closes the activity; other outcomes show a non-cancelable alert whose button also closes it.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.LoginHelper;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sqlitehelper.SQLiteModel;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 登入
 */
public class FacebookSignInActivity extends Activity {
	
	private GameSDKProxy _SDKProxy;

	private Button btnBack;
	private WebView webPage;
	private TextView labCaption;
	
	/**
	 * Localized texts filled in onCreate; they stay empty until then and are read by showAlert
	 * from the page callbacks.
	 */
	private String alertErrTitle = "", alertYes = "", parseError = "", titleFBLogin = "", alertErrFBLoginInfo = "";
	
	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout, strings, font path and view IDs are looked up by name at runtime, so these
		// resource names must exist in the app's resources.
		this.setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_webview"));
		
		_SDKProxy = GameSDKProxy.getInstance();
		alertErrTitle = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
		alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
		titleFBLogin = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleFBLogin"));
		alertErrFBLoginInfo = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrFBLoginInfo"));
		parseError = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
		
		btnBack = (Button) this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
		webPage = (WebView) this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));
		labCaption = (TextView) this.findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labCaption"));
		labCaption.setText(titleFBLogin);
		
		Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
		btnBack.setTypeface(font);
		labCaption.setTypeface(font);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		
		// The anonymous client set further down replaces this one, so only that later
		// WebViewClient receives page callbacks.
		webPage.setWebViewClient(new WebViewClient());   
		webPage.setWebChromeClient(new JsWebViewChromeClient());
		webPage.getSettings().setJavaScriptEnabled(true);
		webPage.getSettings().setDomStorageEnabled(true);
		
		webPage.setWebViewClient(new WebViewClient() {
			
			@Override	
            public void onPageStarted(WebView view, String url, Bitmap favicon) {	
                super.onPageStarted(view, url, favicon);	
            }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Markers are matched anywhere in the URL and tested in the order token, success,
				// fail, so a URL holding several takes only the first matching branch.
				if(url.contains("fbauth-token"))
				{
					// Example: for "…fbauth-token?fbuid=123&token=abc#x", idx1+7 skips the
					// 7-character "?fbuid=" to give fbuid "123", and idx2+7 skips "&token=" to
					// give token "abc", ending at '#'. With no '#', the token runs to the end of
					// the URL; if either key is missing, both stay empty but the request is still
					// sent.
					int idx1 = url.indexOf("?fbuid=");	
					int idx2 = url.indexOf("&token=");
					int idx3 = url.indexOf("#"); 
					String fbuid = "", token = "";
					
					if(idx1 > 0 && idx2 > 0){
						fbuid = url.substring(idx1+7, idx2);
						if(idx3 > 0){
							token = url.substring(idx2+7, idx3);
						}
						else
						{
							token = url.substring(idx2+7);
						}
					}	
					
					GameSDKConfig config = _SDKProxy.getSDKConfig();
					String restURL = config.getURL(GameSDKConfig.SDKUrl.FB_SIGNIN);
					String packID = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
					String gameCode = config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
					String hash = config.hashString(packID + fbuid);
					String drivetype = "android";
					String country = Locale.getDefault().getCountry();
					// Parameters are appended starting with '&', so restURL must already hold a
					// query string; values are joined without URL encoding.
					view.loadUrl(restURL + "&pack=" + packID + "&fbuid=" + fbuid + "&token=" + token + "&hash=" + hash + "&gameCode=" + gameCode + "&drivetype=" + drivetype + "&country=" + country);
				}
				else if(url.contains("fbauth-success"))
				{
					// "?data=" is 6 characters, so the payload starts at idx1+6 and stops before
					// any '#'. If "?data=" is absent, no branch below runs and the page simply
					// stays shown.
					int idx1 = url.indexOf("?data=");	
					int idx2 = url.indexOf("#");
					String encData = "",  resultData = "";
					
					if(idx1 > 0){
						if(idx2 > 0){
							encData = url.substring(idx1+6, idx2);
						}
						else
						{
							encData = url.substring(idx1+6);
						}
						
						try {
							// Bad Base64 or a decoding failure is caught silently and leaves
							// resultData empty, which leads to the generic login-info alert below.
							byte[] barray = Base64.decode(encData, Base64.DEFAULT);
							resultData = new String(barray, "UTF-8");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						}
						
						if(!resultData.isEmpty()){
							
							// code defaults to "0". If "code" parses but "msg" is missing, code
							// keeps its parsed value and msg becomes parseError.
							String code="0", msg="";

							try {
								JSONObject obj = new JSONObject(resultData);
								code = obj.getString("code");
								msg = obj.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
								msg = parseError;
							}
		
							if("1".equals(code)){ // code = 1
								// The sign-in data is stored before getSIDType is read, so the
								// tracked event reflects this login; a failure in the database
								// write is only logged and does not stop finish().
								LoginHelper loginHelper = _SDKProxy.getLoginHelper();
								loginHelper.setSignInData(resultData);
								
								_SDKProxy.TrackEvent(getApplicationContext(), "Login", loginHelper.getSIDType());
								_SDKProxy.onLoginFinished();
								
								try{
									SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Facebook");
								}
								catch (Exception e) {	
									e.printStackTrace();
								}
								finish();
							}
							else{
								showAlert(alertErrTitle, msg, alertYes);
							}
							
						}
						else{
							showAlert(alertErrTitle, alertErrFBLoginInfo, alertYes);
						}				
							
					}
				}
				else if(url.contains("fbauth-fail"))
				{
					showAlert(alertErrTitle, alertErrFBLoginInfo, alertYes);
				}
			}
			
			@Override
			public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error replaces the page with a fixed inline HTML message.
				String summary = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body><center><h3>&#32178;&#36335;&#28961;&#27861;&#36899;&#32218;!</h3></center></body></html>";
				view.loadData(summary, "text/html", "utf-8");
			}
		});
	
		GameSDKConfig config = _SDKProxy.getSDKConfig();
		String url = config.getURL(GameSDKConfig.SDKUrl.FB_AUTH);
		webPage.loadUrl(url);	
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed is not called, so a back press goes to onKeyDown with
		// KEYCODE_UNKNOWN; the key-code test fails first, so the null event is never dereferenced.
		this.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only a first, non-repeating BACK press steps back through WebView history or closes the
		// activity; returning false leaves the event unconsumed either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (webPage.canGoBack()) {
				webPage.goBack(); // goBack()表示返回WebView的上一頁面
			} else {
				finish();
			}
			
			event.startTracking();
		}
		return false;
	}
	
	protected void goBack(){
		finish();
	}
	
	/**
	 * Posts to the UI thread because it is called from WebView callbacks, and does nothing once
	 * the activity is finishing. The dialog cannot be cancelled, so its single button, which
	 * dismisses and closes the activity, is the only exit.
	 */
	private void showAlert(final String title, final String message, final String yes)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) return;
				AlertDialog.Builder alert = new AlertDialog.Builder(FacebookSignInActivity.this);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setNegativeButton(yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								finish();
							}
						});
				alert.setCancelable(false);
				alert.create().show();
			}
		});
		
		
	}
	
	/**
	 * JS alert, prompt and confirm fall through to the default WebChromeClient handling, while
	 * page titles are ignored, so labCaption keeps the fixed Facebook login title.
	 */
	private class JsWebViewChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(final WebView view, final String url,
				final String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(final WebView view, final String title) {
		}

		@Override
		public boolean onJsPrompt(final WebView view, final String url,
				final String message, final String defaultValue,
				final JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsConfirm(final WebView view, final String url,
				final String message, final JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
	}
	
}
