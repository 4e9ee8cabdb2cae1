/*
 * Binds the player's Google account to the current SDK session. onCreate counts the device
 * accounts: a lone Google account is used directly, and otherwise AccountPicker is launched and
 * its result arrives in onActivityResult. Either way, the account name is Base64-encoded, suffixed
 * with "@google" and passed to SetGoogleAliasAsync, which POSTs it with pack, session id, hash,
 * game code and country through HttpAsyncRunner. The response is decoded with GameSDKUtil and
 * handled by its code: 1 stores sign-in data and notifies the proxy, -911 opens
 * AccountRepeatActivity, and anything else shows an error. A second path binds a Plus profile id
 * when the Google API client connects. The alert strings are loaded just before the request, so
 * the async callbacks find them already set.
 */
package com.fenvenor.sdk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.GameSDKUtil;
import com.fenvenor.sdk.util.LoginHelper;
import com.fenvenor.sdk.util.ResourceHelper;
import com.fenvenor.sdk.util.http.HttpAsyncRunner;
import com.fenvenor.sdk.util.http.HttpParameters;
import com.fenvenor.sdk.util.http.HttpRequestListener;
import com.fenvenor.sqlitehelper.SQLiteModel;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	將自己使用的 google+ 登入帶入
 */
public class SetGoogleAliasActivity extends Activity {

	// UIs
	CheckBox chkAgree; ProgressBar pbLoading; TextView txtMsg;
	EditText txtAliasAcc, txtAliasPwd_1, txtAliasPwd_2;
	Button btnSetAlias, btnBack;
	CheckedTextView linkText;	
	
	// Activity Param
	private GameSDKProxy _SDKProxy;	
	private String channel 				= "";
	
	/**
	 * Alert texts filled in getProfileInformation and SetGoogleAliasAsync, always before the
	 * dialogs that read them.
	 */
	private String alertWarningTitle 	= "";
	private String alertErrGPLoginInfo 	= "";
	private String alertErrTitle 		= "";
	private String alertYes 			= "";
	private String serverErrLoadingFlag = "";
	private String parseError			= "";
	private String titleGPMsg   		= "";
	private String alertSetSuccess  	= "";
	
	
	Boolean isLoading = false;
	private String errMsg = "";
  

    private GoogleApiClient mGoogleApiClient;
    
    /**
     * Cleared whenever a sign-in or Play-services result comes back.
     */
    private boolean mIntentInProgress;
    private boolean mSignInClicked;
    
    /**
     * Request codes used to tell apart the results arriving in onActivityResult.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 20159009;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 20159002;
    private static final int REQUEST_CODE_SIGN_IN = 2015000331;
    static final int PICK_ACCOUNT_REQUEST = 201590001;
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_set_googlealias_account"));
        _SDKProxy = GameSDKProxy.getInstance();
        

        isLoading = false;
        pbLoading = (ProgressBar)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading"));
        String gplayAcc = null;
        
        // 查詢現在已登入的帳號數
        AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        // getAccounts returns accounts of every type, so the length also counts non-Google
        // accounts. For example, one Google account plus one other account gives length 2 and
        // still opens the picker. The loop keeps the name of the last Google account it sees.
        Account[] list = am.getAccounts();

        for(Account account:list) {
        	if(account.type.equalsIgnoreCase("com.google")) {
        		gplayAcc = account.name;
        	}
        }
        
        // Several accounts, or none of Google's: the picker lets the user choose or add one.
        if ( list.length > 1 || gplayAcc == null ){
        	launchGooglePicker();        	
        }
        else if( list.length == 1 && gplayAcc != null ){
        	// 只有一個，直接把他當帳號拿來登入
        	
			byte[] temp = Base64.encode( gplayAcc.getBytes(), Base64.DEFAULT );
			String gPlay = new String(temp);
			gPlay += "@google";			
        	// The password and email-login arguments are empty, and channel "999" is used, the
        	// same values as the picker path.
        	SetGoogleAliasAsync( gPlay, "", "", "999" );
        }
    }
    
    @Override
    public void onBackPressed() {
    	goBack();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-in or Play-services result reconnects the client on success if it is neither
        // connected nor connecting; a cancel clears the sign-in flag.
        if (requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
        	mIntentInProgress = false;
            if (resultCode == RESULT_OK) {
                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            } else {
                mSignInClicked = false;
            }
        }
        else if ( requestCode == PICK_ACCOUNT_REQUEST && resultCode == RESULT_OK )
		{
			// 有 帳號
			String gPlay = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	
			byte[] temp = Base64.encode( gPlay.getBytes(), Base64.DEFAULT );
			gPlay = new String(temp);
			gPlay += "@google";			
        	SetGoogleAliasAsync( gPlay, "", "", "999" );
		}
        else if ( requestCode == PICK_ACCOUNT_REQUEST )
        	finish();
    }
        
	private void launchGooglePicker()
    {    						
		// Limits the picker to "com.google" accounts; the true flag makes it prompt even when only
		// one account matches.
		Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
		        new String[] { "com.google" }, true, null, null, null,
		        null);
		startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST );
    }  
    
    /**
     * On connect, the click flag is cleared and the profile is fetched; a suspension simply
     * reconnects.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
	    @Override
	    public void onConnected(Bundle bundle) {	    	
	        mSignInClicked = false;
	        
	        getProfileInformation();	        
	    }

    	@Override
	    public void onConnectionSuspended(int i) {
	        mGoogleApiClient.connect();	        	
	    }
    };    
   
	private void getProfileInformation() {
		
		// 警告 (Err)
    	alertWarningTitle = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertWarningTitle"));   
    	alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
    	alertErrGPLoginInfo = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrGPLoginInfo"));   
		
	    try {
	    	
	        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
	            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
	            String personId = currentPerson.getId();		            

	            personId += "@google";						    
	            SetGoogleAliasAsync(personId, "", "", channel);	
	            
	        } else {
	        	showAlert(alertWarningTitle, alertErrGPLoginInfo, alertYes);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}	  
	
	private void SetGoogleAliasAsync( String account, String password, String is_email_login, String channel ){
        
        GameSDKConfig config 		= _SDKProxy.getSDKConfig();
        String restURL 				= config.getURL(GameSDKConfig.SDKUrl.SET_GOOGLEALIAS);
		String packID				= config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
		String acc					= account ;
		String sid					= _SDKProxy.getLoginHelper(). getSID() ;
		String gameCode				= config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
		// The hash covers packID, sid and the account in that order, and the same three values are
		// sent below, so they must stay identical.
		String hash 				= config.hashString( String.valueOf(packID) + sid + acc );
		
		// 錯誤
    	alertErrTitle 			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
    	alertYes 				= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
    	titleGPMsg   			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
    	serverErrLoadingFlag 	= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
    	parseError   			= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
    	alertSetSuccess  		= getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertSetSuccess"));
        
         
        HttpParameters parameters = new HttpParameters();
        parameters.add("pack"     , packID);
        parameters.add("sid"      , sid);
        parameters.add("acc"      , acc);
        
        parameters.add("hash"     , hash);
        parameters.add("gameCode" , gameCode);
        
        // The country is the ISO code of the default locale and may be empty when the locale names
        // no country.
        parameters.add("country", Locale.getDefault().getCountry());
        // Set 授權帳號
	    HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
	
			@Override
			public void onIOException(IOException e) {
				showAlert(alertErrTitle, serverErrLoadingFlag, alertYes);
			}
			
			@Override
			public void onComplete(final String response) {
				
				// A null response is treated the same as a network failure.
				if (response == null){
					showAlert(alertErrTitle, serverErrLoadingFlag, alertYes);		
				}
				else 
				{
				
					// The reply is decoded before JSON parsing, and this decoded text is also what
					// is stored as the sign-in data.
					String decodedResponse = GameSDKUtil.decodeResponse( response );
					String resultCode = "0";
					String resultMsg = "";
					String resultRepeatSid = "";						
					// Keys are read in order, so a reply with code "1" but no msg or RepeatSID
					// still counts as success, with only the message replaced by parseError.
					try {
						JSONObject jObj = new JSONObject(decodedResponse);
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
							// A statistics failure is printed and ignored, so it never blocks the
							// bind.
							SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Google");
						}catch(Exception e){
							e.printStackTrace();
						}
						
						LoginHelper loginHelper = _SDKProxy.getLoginHelper();
						loginHelper.setSignInData( decodedResponse );
						
						_SDKProxy.TrackEvent(getApplicationContext(), "Bind", "");
						_SDKProxy.onSetAliasAccountFinished();
						// The proxy reference is dropped once it has been notified of the finished
						// bind.
						_SDKProxy = null;		
						
						showAlertAndCloseActivity(titleGPMsg, alertSetSuccess, alertYes);
					}
					//	重複帳號
					else if( "-911".equals(resultCode) ){
						Log.e("Repeat", "RepeatSID=" + resultRepeatSid);
						Intent intent = new Intent( SetGoogleAliasActivity.this , AccountRepeatActivity.class);
						intent.putExtra( "AccType" , "Google" );
						intent.putExtra( "RepeatSID" , resultRepeatSid );
						
						// finish() only schedules the close, so the repeat screen still starts
						// with the account type and conflicting session id.
						finish();
						startActivity(intent);								
					}
					//	其他錯誤
					else 
					{
						// Server errors show parseError as the dialog title and the server's msg
						// as the body.
						showAlert(parseError, resultMsg, alertYes);		
					}
				}
			}
		});	
		
	}	
	
	
    private void showAlert(final String title, final String message, final String buttonText){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		 // the user may have left the screen while the request was under way
        		 if (isFinishing()) return;
        		 AlertDialog.Builder builder= new AlertDialog.Builder(SetGoogleAliasActivity.this);
        		 
        		 builder.setTitle(title);
        		 builder.setMessage(message);
        		 builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener()
        		 {
        		   public void onClick(DialogInterface dialog, int id)
        		   {
        		       // Acknowledging any error ends the screen; the dialog cannot be cancelled,
        		       // so this button is the only exit.
        		       finish();
        		   } 
        		 });
        		 
        		 builder.setCancelable(false);
        		 builder.create().show();
            }
        });
	}
    
    /**
     * Used only for a successful bind, and unlike showAlert it dismisses the dialog before
     * finishing.
     */
    private void showAlertAndCloseActivity(final String title, final String message, final String buttonText){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if (isFinishing()) return;
        		AlertDialog.Builder builder= new AlertDialog.Builder(SetGoogleAliasActivity.this);
        		 
        		builder.setTitle(title);
        		builder.setMessage(message);
       		 
           		builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener()
           		{
        		 	public void onClick(DialogInterface dialog, int id)
	           		{
        		 		dialog.dismiss();
	           		    finish(); 
	           		    
	           		} 
           		});
           		 
           		builder.setCancelable(false);
           		builder.create().show();   
            }
        });
	}
	
	/**
	 * Closes the screen without binding anything or notifying the proxy.
	 */
	protected void goBack(){
		finish();
	}
}
