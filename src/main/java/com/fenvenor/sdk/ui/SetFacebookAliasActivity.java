/*
 * Runs a Facebook account-binding screen: a full-screen WebView loads the SDK's Facebook auth
 * page, and its WebViewClient inspects every finished page URL for marker strings. When the token
 * marker appears, the Facebook id and token are cut out of the query and the bind URL, with pack,
 * session id, hash and game code appended, is loaded in the same WebView. When the success marker
 * appears, the `data` parameter is Base64-decoded and parsed as JSON. Code 1 stores the sign-in
 * data and notifies the proxy, -911 hands off to AccountRepeatActivity, and anything else shows an
 * error dialog that closes the screen. The localized strings loaded in onCreate are shared state
 * read by all of these callbacks.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	將自己使用的 facebook 登入帶入
 */
public class SetFacebookAliasActivity extends Activity {
		
	/**
	 * The WebView whose page URLs drive the whole bind flow.
	 */
	private WebView webPage;
	private Button btnBack;
	private TextView labCaption;
	/**
	 * SDK singleton that supplies config URLs, the session id and the callbacks fired after a
	 * successful bind.
	 */
	private GameSDKProxy _SDKProxy;	
	
	/**
	 * Localized texts loaded once in onCreate and read later by the WebView callbacks and
	 * showAlert; they stay "" until onCreate sets them.
	 */
	private String alertErrTitle 			= "";
	private String alertYes 				= "";
	private String parseError				= "";
	private String titleFBLogin 			= "";
	private String alertErrFBLoginInfo 		= "";
	private String titleGPMsg   			= "";
	private String alertSetSuccess  		= "";
	  		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, so the window setup runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The layout, strings and view ids are all resolved by name through ResourceHelper, so
        // each name used here must match a packaged resource of that type.
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_webview"));
        
        _SDKProxy = GameSDKProxy.getInstance();
        
        
    	alertErrTitle 			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
    	alertYes 				= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
    	titleFBLogin 			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleFBLogin"));
    	alertErrFBLoginInfo 	= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrFBLoginInfo"));
    	parseError   			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
    	titleGPMsg   			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
    	alertSetSuccess  		= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertSetSuccess"));
            	
                
        btnBack = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
        webPage = (WebView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "webPage"));
        labCaption = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labCaption"));
        labCaption.setText(titleFBLogin);
        
        // The asset path of the font is itself read from a string resource.
        Typeface font = Typeface.createFromAsset( getAssets(), getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")) );
        btnBack.setTypeface(font);
        labCaption.setTypeface(font);
        
        btnBack.setOnClickListener(new View.OnClickListener() {
	   	     public void onClick(View view) {
	   	    	goBack();	   	         
	   	     }
   	    });
    	   
        webPage.setWebViewClient(new WebViewClient());
        webPage.setWebChromeClient(new JsWebViewChromeClient());
        //開啟Web的Javascript等功能表
        webPage.getSettings().setJavaScriptEnabled(true);
        webPage.getSettings().setDomStorageEnabled(true);
        
        webPage.setWebViewClient(new WebViewClient() {  
        	
        	@Override  
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	        	super.onPageStarted(view, url, favicon); 
        	}
			
			// 等待網頁拋出特定字串后處理
			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
								
				//	fb 回應 token 了
				if ( url.contains("fbauth-token") ){
					int idxUID = url.indexOf("?fbuid=");					
					int idxToken = url.indexOf("&token=");
					int idxEnd = url.indexOf("#");
					String fbUID = "";	
					String token = "";
					if( idxUID > 0 && idxToken > 0 ){						
						fbUID = url.substring(idxUID + 7, idxToken);										
						if( idxEnd > 0 ){
							token = url.substring(idxToken + 7, idxEnd);							
						}else{
							token = url.substring(idxToken + 7);
						}
					}
										
					//	再呼叫伺服器，綁定 fb 帳號										
					GameSDKConfig config 	= _SDKProxy.getSDKConfig();
					String restURL 			= config.getURL(GameSDKConfig.SDKUrl.SET_FACEBOOKALIAS);
					
					String packID			= config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
					String sid				= _SDKProxy.getLoginHelper(). getSID() ;
					String gameCode			= config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
					// The hash covers only packID followed by fbUID, and those same values are
					// appended below, so they must not change between hashing and sending.
					String hash 			= config.hashString( String.valueOf(packID) + fbUID);
					
					restURL += "&pack="  + packID;
			        restURL += "&sid="   + sid;
			        restURL += "&fbuid=" + fbUID;
			        restURL += "&token=" + token;
			        restURL += "&hash="  + hash;
			        restURL += "&gameCode=" + gameCode;
					// The bind reply loads in this same WebView, so its result arrives as another
					// onPageFinished, where the success and fail markers below are checked.
					view.loadUrl( restURL );			
				}
				//	設定成功
				else if ( url.contains("fbauth-success") ){
					// "?data=" is six characters, hence +6; the payload runs to '#' or to the end.
					// If the success marker comes without "?data=", nothing is shown and the page
					// stays as it is.
					int idxData = url.indexOf("?data=");
					int idxEnd = url.indexOf("#");
					String resultData = "";
					if( idxData > 0 ){						
						if( idxEnd > 0 )
							resultData = url.substring(idxData + 6, idxEnd);									
						else
							resultData = url.substring(idxData + 6);
					
						// step.1 解 base64
						try {					 
							// A Base64 or charset failure leaves resultData "", which leads to the
							// generic Facebook login error dialog below.
							byte[] data = Base64.decode(resultData, Base64.DEFAULT);
							resultData = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) { resultData = ""; }
						
						
						// step.2 解 json
						if( !"".equals(resultData) )
						{						
							// Keys are read in order, so a reply with code "1" and msg but no
							// RepeatSID still counts as success. The code was already set before
							// the exception, and only msg is replaced by parseError.
							String resultCode = "0";
							String resultMsg = "";
							String resultRepeatSid = "";						
							try {
								JSONObject jObj = new JSONObject(resultData);
								resultCode  = jObj.getString("code");
								resultMsg = jObj.getString("msg");
								resultRepeatSid = jObj.getString("RepeatSID");
							}catch (JSONException e) { 
								resultMsg = parseError;
								e.printStackTrace(); 
							}
							
							if ("1".equals(resultCode)){	
		
								//	把登入類型寫入統計
								try{
									// A statistics failure is printed and ignored, so it never
									// stops the bind from completing.
									SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Facebook");
								}catch(Exception e){
									e.printStackTrace();
								}
								
								LoginHelper loginHelper = _SDKProxy.getLoginHelper();
								// The whole decoded JSON text is handed over as the sign-in data.
								loginHelper.setSignInData( resultData );
								 		
								_SDKProxy.TrackEvent(getApplicationContext(), "Bind", "");
								_SDKProxy.onSetAliasAccountFinished();
								
								showAlert(titleGPMsg, alertSetSuccess, alertYes);
							}
							//	重複帳號
							else if( "-911".equals(resultCode) ){
								Log.e("Repeat", "RepeatSID=" + resultRepeatSid);
								Intent intent = new Intent( SetFacebookAliasActivity.this , AccountRepeatActivity.class);
								intent.putExtra( "AccType" , "Facebook" );
								intent.putExtra( "RepeatSID" , resultRepeatSid );
								
								// finish() only schedules the close, so startActivity still
								// launches the repeat screen with the account type and the
								// conflicting session id.
								finish();
								startActivity(intent);								
							}
							//	其他錯誤
							else 
							{							
								showAlert(alertErrTitle, resultMsg, alertYes);
							}
						}
						else
						{						
							showAlert(alertErrTitle, alertErrFBLoginInfo, alertYes);
						}
					}
				}
				else if ( url.contains("fbauth-fail") ){
					// A fail marker reuses the same message as an undecodable success payload.
					showAlert(alertErrTitle, alertErrFBLoginInfo, alertYes);
				}
			}
			
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	            // The failed page is replaced with a short inline UTF-8 notice, which keeps the
	            // user on this screen with the back button available.
	            String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
	                    + "<body><center><h3>&#32178;&#36335;&#28961;&#27861;&#36899;&#32218;!</h3></center></body></html>";
	            view.loadData(html, "text/html", "utf-8");
	        }
	    });	     
			
        
        String url = _SDKProxy.getSDKConfig().getURL(GameSDKConfig.SDKUrl.FB_AUTH);
        webPage.loadUrl( url );	       
    }
    
    @Override
    public void onBackPressed() {
    	// Delegates with KEYCODE_UNKNOWN and a null event. The condition in onKeyDown needs
    	// KEYCODE_BACK, so it short-circuits before touching the event and returns false without
    	// navigating.
    	onKeyDown(KeyEvent.KEYCODE_UNKNOWN, null);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean skip = false; 
    	
        // Only a non-repeated back key acts: it steps back in WebView history when possible and
        // otherwise closes the screen; skip is never changed, so false is returned.
        if ((keyCode == KeyEvent.KEYCODE_BACK) 
            && event.getRepeatCount() == 0) {
            if ( webPage.canGoBack() ){
            	webPage.goBack();
            }
            else
	        {
	        	finish();
	        }
        	event.startTracking();       	
        }

        return skip;
    }
    
    
    /**
     * The on-screen back button closes immediately, without stepping through WebView history.
     */
    protected void goBack(){
    	finish();
    }
    
	private void showAlert(final String title, final String message, final String buttonText){
		// The work is posted to the UI thread so callers on any thread can use it; the finishing
		// check avoids building a dialog for an activity that is already closing, such as after
		// the -911 branch.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		 if (isFinishing()) return;
        		 AlertDialog.Builder builder= new AlertDialog.Builder(SetFacebookAliasActivity.this);
        		 
        		 builder.setTitle(title);
        		 builder.setMessage(message);
        		 builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener()
        		 {
        		   public void onClick(DialogInterface dialog, int id)
        		   {
        		       dialog.dismiss();
        		       // Every alert, whether success or error, ends the screen once acknowledged;
        		       // setCancelable(false) leaves this button as the only way out.
        		       finish();
        		   } 
        		 });
        		 
        		 builder.setCancelable(false);
        		 builder.create().show();
            }
        });
	}
	
	/**
	 * The JS alert, prompt and confirm overrides all defer to the default behaviour, and the empty
	 * onReceivedTitle means page titles never replace the caption set in onCreate.
	 */
	private class JsWebViewChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
        }
	}
}
