/*
 * Runs the account sign-up screen: it loads the layout, strings and font, checks the typed email
 * and password on the device, and posts them to the configured sign-up REST URL. The button
 * handler sets a loading state first, and each failed local check clears that state again. When
 * all checks pass, signUp() sends the request, and the HTTP listener either hands the returned
 * JSON to the login helper and closes the screen, or shows the server's message. The isLoading
 * flag and the errMsg field are shared between the click handler, the HTTP callbacks and the
 * UI-thread runnables they post.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

/*
 *---------------------------------------------------------------------------
 *
 * 註冊帳號主要 Activity
 *
 *---------------------------------------------------------------------------
 */
public class AccountSignUpActivity extends Activity {

	/**
	 * Singleton proxy taken in onCreate; signUp() reads the config, login helper and tracking from
	 * it, and the success path clears it just before finishing.
	 */
	private GameSDKProxy 	_SDKProxy;
	
    Button btnBack;                        // 返回按鈕
    Button btnSignIn;                      // 切換到登入頁面
    EditText txtSignUpAcc;                 // 註冊帳號欄位
    EditText txtSignUpPwd_1;               // 註冊密碼一欄位
    EditText txtSignUpPwd_2;               // 註冊密碼二欄位
    Button btnSignUp;                      // 註冊按鈕
    CheckBox chkAgree ;                 // 同意服務條款勾選框
    CheckedTextView linkText;              // 服務條款連結
    ProgressBar pbLoading;                 // 進度條
    TextView txtMsg;                       // 提示訊息
    /**
     * Guards against double submission: the sign-up click does nothing while this is true, and
     * only setLoadingFlag() changes it.
     */
    Boolean isLoading = false;             // 目前是否正在執行註冊
    /**
     * Server or parse message saved by the HTTP callback so the failure runnable it posts can show
     * it in txtMsg.
     */
    private String errMsg = ""; 
    
    /**
     * Alert texts filled from string resources in setupLayout(); serverErrLoadingFlag and
     * parseError are loaded only in signUp(), so the HTTP callbacks rely on that call having run
     * first.
     */
    private String alertErrTitle = "";
    private String alertYes = "";
    private String signUpErrLoadingFlag = "";
    private String alertErrInfo = "";
    private String alertErrMailInfo = "";
    private String alertErrPWInfo = "";
    private String alertErrPWInfoAgain = "";
    private String alertErrAboutPrivacy = "";
    private String serverErrLoadingFlag = "";
    private String parseError = "";
    private String txtAlreadyRead2 = "";
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The proxy is fetched before super.onCreate, so it is set before any layout or listener
    	// exists.
    	_SDKProxy = GameSDKProxy.getInstance();
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setupLayout() calls setContentView, or
        // Android rejects the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);      //移除標題列
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupLayout();
    }
    
    @Override
	public void onBackPressed() {
    	// The hardware back key opens LoginEntryActivity and finishes this screen, the same as the
    	// on-screen back button.
    	goBack();
	}
    //============================================================
    //  當 Activity 從背景回到前景時會被呼叫
    //============================================================
    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    //============================================================
    //  由 onCreate() 呼叫, 設置 Layout 並匯入資源至變數
    //============================================================

    
    private void setupLayout() {
        // Layout, view ids and strings are looked up by type and name at run time, so renaming a
        // resource means updating these strings too.
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_signup_account"));
        
        btnBack = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackFromSignUp"));
        btnSignIn = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSwitchToSignIn"));
        txtSignUpAcc = (EditText)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignUpAcc"));
        txtSignUpPwd_1 = (EditText)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignUpPwd_1"));
        txtSignUpPwd_2 = (EditText)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignUpPwd_2"));
        btnSignUp = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSignUp"));
        pbLoading = (ProgressBar)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbSignUpLoading"));
        txtMsg = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labSignUpMsg"));
        linkText = (CheckedTextView)findViewById((ResourceHelper.getResourceIdentifier(this, "id", "linkText")));
        chkAgree = (CheckBox)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "chkAgree"));
        
        
        alertErrTitle = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
        alertYes = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        signUpErrLoadingFlag = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "signUpErrLoadingFlag"));
        alertErrInfo = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrInfo"));
        alertErrMailInfo = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrMailInfo"));
        alertErrPWInfo = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrPWInfo"));
        alertErrPWInfoAgain = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrPWInfoAgain"));
        alertErrAboutPrivacy = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrAboutPrivacy"));
        txtAlreadyRead2 = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "txtAlreadyRead2"));
        
        // The font asset path comes from a string resource, and the one Typeface is shared by
        // every text view below.
        Typeface font = Typeface.createFromAsset(getAssets(), this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
        btnBack.setTypeface(font);
        btnSignIn.setTypeface(font);
        txtSignUpAcc.setTypeface(font);
        txtSignUpPwd_1.setTypeface(font);
        txtSignUpPwd_2.setTypeface(font);
        btnSignUp.setTypeface(font);
        txtMsg.setTypeface(font);
        linkText.setTypeface(font);
        chkAgree.setTypeface(font);

        linkText.setClickable(true);
        // Without LinkMovementMethod the anchor built below would show but would not open when
        // tapped.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());


       String TEST_SERVER_URL2 = "http://www.sdk-vendor.example/terms-of-service";
      
       // The terms link label is the txtAlreadyRead2 string, wrapped in an HTML anchor so
       // Html.fromHtml renders it as a link.
       linkText.setText(Html.fromHtml("<a href='"
       		+ TEST_SERVER_URL2+"'>"+ txtAlreadyRead2 +"</a>"));
     
       Log.e("Demo", "測試服務網址2=>"+ "<a href='"+TEST_SERVER_URL2+"'>"+ txtAlreadyRead2 + "</a>");
        // 按下返回按鈕時 .. 回上一頁
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goBack();
            }
        });

        // 切換到登入頁面
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Switching to sign-in finishes this activity, so back from the sign-in screen
                // does not return here.
                Intent intent = new Intent(); 
				intent.setClass(AccountSignUpActivity.this, AccountSignInActivity.class); 
				startActivity(intent); 
				finish(); 
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps made while a request is in flight, or before a failed check resets the
                // flag, are ignored.
                if (isLoading == false) {
                    // Loading is shown before validation; every rejecting branch below calls
                    // setLoadingFlag("", false), so the button never stays locked after a local
                    // error.
                    setLoadingFlag(signUpErrLoadingFlag, true);    // 開始執行註冊

                    // 取得註冊資料
                    String acc = txtSignUpAcc.getText().toString().trim();
                    // Inputs are trimmed, so a field of only spaces counts as empty and gets the
                    // alertErrInfo alert.
                    String pwd = txtSignUpPwd_1.getText().toString().trim();
                    String pwdCfm = txtSignUpPwd_2.getText().toString().trim();

                    // 前端輸入值驗證
                    if (!("".equals(acc)) && !("".equals(pwd)) && !("".equals(pwdCfm)) && (acc != null) && (pwd != null) && (pwdCfm != null)) {		
                        // The checks run in a fixed order (email, password rule, matching
                        // confirmation, terms box), and only the first failure is shown.
                        if (!GameSDKUtil.isEmailValid(acc)) {		//判斷用戶所輸入的範圍是否為電子郵件
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrMailInfo, alertYes);
                        } else if ((pwd.length() < 6 || pwd.length() > 12) || (!pwd.matches("[a-zA-Z0-9]*"))) {        // 判斷 pwd 是否符合長度 6-12碼之間且不能夾雜有特殊符號
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrPWInfo, alertYes);
                        } else if (!pwd.equals(pwdCfm)) {                // 驗證前後密碼須一致
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrPWInfoAgain, alertYes);
                        } else if (chkAgree.isChecked() == false) {                // 驗證是否已同意服務條款
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrAboutPrivacy, alertYes);
                        
                        } else {
                            // isLoading stays true here; it is cleared only by the HTTP callbacks,
                            // or it stays set on success while the screen finishes.
                            signUp(acc, pwd);            // 呼叫註冊功能
                        }
                    }
                    else {
                        setLoadingFlag("", false);			//輸入欄位有空白
                        showAlert(alertErrTitle, alertErrInfo, alertYes);
                    }
                }
            }
        });
    }
    //============================================================ 
    //  註冊功能
    //============================================================ 
    protected void signUp(String acc, String pwd) 
    {
        // Builds the POST body from config values and the entered credentials, sends it without
        // blocking, and handles the reply in the listener.
        GameSDKConfig config = this._SDKProxy.getSDKConfig();       // 設定檔

        // 從設定擋取得相關資料
        String restURL = config.getURL(GameSDKConfig.SDKUrl.ACC_SIGNUP);
        String packID = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
        String gameCode = config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
        // The hash covers packID, account and password joined with no separator, in that order.
        String hash = config.hashString(packID + acc + pwd);
        String drivetype = "android";

        // These strings are read again here so that the callbacks below, which run after this
        // method returns, have serverErrLoadingFlag and parseError set.
        alertErrTitle = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));	//警告視窗標題
        alertYes = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        this.serverErrLoadingFlag = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
        this.parseError = this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));

        HttpParameters parameters = new HttpParameters();
        // 將參數值 Add 至 parameters
        parameters.add("pack", packID);
        parameters.add("acc", acc);
        parameters.add("pwd", pwd);
        parameters.add("hash", hash);
        parameters.add("gameCode", gameCode);
        parameters.add("drivetype", drivetype);
        // The country comes from the device's default locale; it can be an empty string when the
        // locale has no country part.
        parameters.add("country", Locale.getDefault().getCountry());		
        // 呼叫 REST 服務
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
            @Override
            public void onIOException(IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A network failure unlocks the button and shows the server error.
                        setLoadingFlag(serverErrLoadingFlag, false);
                    };
                });    
            }

            @Override
            public void onComplete(String response) {
                // 取得執行結果
                if (response == null) {
                    // A null response is handled like a network error: the server-error text is
                    // shown and loading is cleared.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setLoadingFlag(serverErrLoadingFlag, false);
                        };
                    });
                } else {    //有拿到response
                    // The reply is expected as Base64 of a JSON body; invalid Base64 decodes to ""
                    // and so fails as a parse error.
                    String rsJSON = GameSDKUtil.decodeResponse(response);
                    // 初始工作
                    String code = "0";
                    // code starts as "0", so a body that fails before "code" is read falls into
                    // the failure branch. If "code" parses but "msg" is missing, code keeps its
                    // parsed value and msg becomes parseError.
                    String msg = "";

                    // 將執行結果轉換為 JSONObject 取得參數值
                    try {
                        JSONObject mainObject = new JSONObject(rsJSON);
                            code = mainObject.getString("code");
                            msg = mainObject.getString("msg");
                            errMsg = msg; 
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure the alert and the status line show the generic
                        // parse error.
                        msg = parseError;
                        errMsg = msg;
                    }

                    // 判斷執行結果
                    if ("1".equals(code)) {		//註冊成功
                        // On success the whole decoded JSON becomes the sign-in data, and the
                        // proxy is told the login finished; no alert is shown.
                        LoginHelper loginHelper = _SDKProxy.getLoginHelper();
                        // 指定登入資訊之 JSON as 字串
                        loginHelper.setSignInData(rsJSON);
                        // 傳送註冊訊息
                        
                        _SDKProxy.TrackEvent(getApplicationContext(), "Reg", loginHelper.getSIDType());
                        // The "Reg" event is tracked before onLoginFinished, and then the proxy
                        // field is cleared.
                        _SDKProxy.onLoginFinished();
                        _SDKProxy = null;
                        try {
							// The login-type event write has its exceptions caught, so a local
							// database failure still lets finish() run.
							SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Account");
						} catch (Exception e) {
							e.printStackTrace();
						}
                        finish();     //關閉AccountSignUpActivity
                    } 
                    else {					//註冊失敗
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // errMsg is read when the runnable runs, so it shows whatever the
                                // latest reply stored.
                                setLoadingFlag(errMsg, false);
                            };
                        });
                        // showAlert posts to the UI thread itself, so it is called directly from
                        // the callback.
                        showAlert(alertErrTitle, msg, alertYes);
                    }
                }
            }
        });
    }

    //============================================================
    //  顯示警告視窗功能
    //============================================================
    private void showAlert(final String title, final String message, final String buttonText) {
        // Every caller goes through runOnUiThread, so alerts can be raised from click handlers and
        // HTTP callbacks alike.
        runOnUiThread(new Runnable() {
            public void run() {
                // No dialog is built once the activity is finishing, since its window may already
                // be going away.
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountSignUpActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is not cancelable, so only its single button closes it.
                builder.setCancelable(false);
                builder.create().show();
            };
        });
    }

    //============================================================
    //  返回上一頁功能
    //============================================================
    protected void goBack() {
    	    // Back always starts LoginEntryActivity and closes this screen instead of relying on
    	    // the back stack.
    	    Intent intent = new Intent(); 
		    intent.setClass(AccountSignUpActivity.this, LoginEntryActivity.class); 
		    startActivity(intent); 
		    finish(); 
	}                                              

    //============================================================
    //  進度條控制功能
    //============================================================
    private void setLoadingFlag(String msg, Boolean loading) {
        // 標示訊息
        txtMsg.setText(msg);
        // 是否進度條要出現或消失
        if (isLoading != loading) {
            isLoading = loading;
            // isLoading is updated even when the activity is finishing, but the progress bar is
            // left alone then.
            if (!isFinishing()) {
                if (isLoading) {
                    pbLoading.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the bar's layout space, so the surrounding views do not
                    // shift.
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
