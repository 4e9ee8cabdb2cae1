/*
 * Shows a full-screen email and password sign-in form. Sign In validates the input on the UI
 * thread, sets isLoading to block further taps and calls signIn, which posts a hashed request. On
 * code "1" the callback stores the server JSON in the shared login helper, tracks the login,
 * notifies the proxy and closes. Any other code clears loading and shows the server or parse
 * message, and a network failure only clears loading with an error text. Back, from both the key
 * and the button, reopens LoginEntryActivity, and the sign-up button opens AccountSignUpActivity;
 * each path finishes this activity.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

public class AccountSignInActivity extends Activity {
    Button btnBack;
    Button btnSignUp;
    EditText txtSignInAcc;
    EditText txtSignInPwd;
    Button btnSignIn;
    ProgressBar pbLoading;
    TextView txtMsg;
    /**
     * Guards against double submits. It changes only through setLoadingFlag, which every shown
     * caller runs on the UI thread.
     */
    Boolean isLoading = false;
    /**
     * Written on the HTTP callback thread and read inside a posted Runnable; the local errMsg in
     * onComplete shadows it.
     */
    private String errMsg = "";

    private String alertErrTitle = "";
    private String alertErrEmailNull = "";
    private String alertErrEmailPW = "";
    private String alertYes = "";
    private String serverErrLoadingFlag = "";
    private String parseError = "";

    private GameSDKProxy _SDKProxy;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _SDKProxy = GameSDKProxy.getInstance();
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which setupLayout calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupLayout();
    }

    /**
     * Leaving out super stops the default finish, so Back always goes through goBack and reopens
     * the entry screen.
     */
    @Override
    public void onBackPressed() {
        // tip: do not call super
        goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupLayout() {
        // init
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_signin_account"));
        btnBack = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackFromSignin"));
        btnSignUp = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSwitchToSignUp"));
        txtSignInAcc = (EditText) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignInAcc"));
        txtSignInPwd = (EditText) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtSignInPwd"));
        btnSignIn = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSignIn"));
        pbLoading = (ProgressBar) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbSignInLoading"));
        txtMsg = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labSignInMsg"));

        // Dialog strings are loaded once here; the server error and parse strings are loaded
        // later, in signIn.
        alertErrTitle = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
        alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        alertErrEmailNull = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrEmailNull"));
        alertErrEmailPW = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrEmailPW"));

        //font
        Typeface tf = Typeface.createFromAsset(getAssets(), 
        		getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
        btnBack.setTypeface(tf);
        btnSignUp.setTypeface(tf);
        txtSignInAcc.setTypeface(tf);
        txtSignInPwd.setTypeface(tf);
        btnSignIn.setTypeface(tf);
        txtMsg.setTypeface(tf);

        // make button event
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // goto signup activity
                Intent actSignUp = new Intent();
                // This screen finishes right after starting sign-up, so it is not kept on the back
                // stack.
                actSignUp.setClass(AccountSignInActivity.this, AccountSignUpActivity.class);
                startActivity(actSignUp);
                finish();
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ignore clicks while a request is running
                if (isLoading)
                    return;

                // Loading is set before validation so a second tap during the checks is ignored;
                // each validation failure clears it again.
                setLoadingFlag("Loading...Waiting!", true);

                // get login email and password as string.
                String paramUserName = txtSignInAcc.getText().toString().trim();
                // Both inputs are trimmed, so leading or trailing spaces in a password are not
                // sent.
                String Password = txtSignInPwd.getText().toString().trim();

                // check parameters
                if ("".equals(paramUserName) || "".equals(Password) || paramUserName == null || Password == null) {
                    // An empty account or password, including one that was only whitespace before
                    // trimming, is rejected without a request.
                    setLoadingFlag("", false);
                    showAlert(alertErrTitle, alertErrEmailNull, alertYes);
                    return;
                }

                // A non-empty account that GameSDKUtil.isEmailValid rejects gets the
                // email/password error text.
                if (GameSDKUtil.isEmailValid(paramUserName) == false) {
                    setLoadingFlag("", false);
                    showAlert(alertErrTitle, alertErrEmailPW, alertYes);
                    return;
                }

                // sign in
                signIn(paramUserName, Password);
            }
        });
    }

    /**
     * Expects isLoading to be already set by the caller. Every callback path either clears it or
     * finishes the activity, so the button cannot stay blocked after a reply.
     */
    protected void signIn(String userName, String pwd) {
        GameSDKConfig config = _SDKProxy.getSDKConfig();

        // prapare data
        String restURL = config.getURL(GameSDKConfig.SDKUrl.ACC_SIGNIN);
        String packID = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
        String gameCode = config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
        String hash = config.hashString(packID + userName + pwd);
        String drivetype = "android";

        // Both strings are read here on the UI thread, so the callbacks only read fields.
        serverErrLoadingFlag = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
        parseError = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
        
        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("acc", userName);
        parameters.add("pwd", pwd);
        parameters.add("hash", hash);
        parameters.add("gameCode", gameCode);
        parameters.add("drivetype", drivetype);
        // Country comes from the device default locale, for example "TW", and is empty when the
        // locale has no country.
        parameters.add("country",  Locale.getDefault().getCountry());
        
        // excute api
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
            // A network failure shows the server error text in the message label and clears
            // loading, with no dialog.
            @Override
            public void onIOException(IOException e) {
                // not from ui thread, thus use runOnUiThread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingFlag(serverErrLoadingFlag, false);
                    }
                });
            }

            @Override
            public void onComplete(final String response) {
                // not from ui thread, thus use runOnUiThread
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingFlag(serverErrLoadingFlag, false);
                        }
                    });
                    return;
                }
                // The response is Base64 of JSON; text that is not Base64 decodes to "" and so
                // fails as a parse error.
                String jsonString = GameSDKUtil.decodeResponse(response);
                // errCode defaults to "0", so a parse failure goes to the failure branch. If
                // "code" parses but "msg" is missing, the parsed code is kept and the message
                // becomes parseError.
                String errCode = "0";
                String errMsg = "";
                try {
                    JSONObject json = new JSONObject(jsonString);
                    errCode = json.getString("code");
                    errMsg = json.getString("msg");
                    // The server message is also kept in the field because the Runnable below
                    // reads it from there; a parse failure puts the parse error there too.
                    AccountSignInActivity.this.errMsg = errMsg;
                } catch (JSONException e) {
                    // do not get resultCode.
                    e.printStackTrace();
                    errMsg = parseError;
                    AccountSignInActivity.this.errMsg = errMsg;
                }

                // Only the exact string "1" counts as success.
                if ("1".equals(errCode) == true) {
                    // Signin successfully
                    LoginHelper h = _SDKProxy.getLoginHelper();
                    h.setSignInData(jsonString);

                    //TrackEvent
                    _SDKProxy.TrackEvent( getApplicationContext(), "Login", h.getSIDType());

                    //notify sdk to tell game login success.
                    _SDKProxy.onLoginFinished();
                    // After this point the success path does not use _SDKProxy again.
                    _SDKProxy = null;

                    try {
                        // The "Account" login type is recorded after the proxy is notified; a
                        // database failure is only logged and the activity still finishes.
                        SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Account");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    //finish Activity
                    finish();

                } else {
                    // The label update runs on the UI thread and reads the field copy of the
                    // message. showAlert posts its own dialog, so both happen after this callback
                    // returns.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingFlag(AccountSignInActivity.this.errMsg, false);
                        }
                    });
                    showAlert(alertErrTitle, errMsg, alertYes);
                }
            }
        });
    }

    /**
     * Unlike the repeat screen's dialog, this one only dismisses, so the form stays open for
     * another attempt. It is not cancellable, and it is skipped when the activity is already
     * finishing.
     */
    private void showAlert(final String _title, final String _message, final String _buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountSignInActivity.this);
                builder.setTitle(_title);
                builder.setMessage(_message);
                builder.setNegativeButton(_buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    /**
     * Starts the entry screen before finishing, so closing this form always leaves the user on
     * LoginEntryActivity.
     */
    protected void goBack() {
        Intent actEntry = new Intent();
        actEntry.setClass(AccountSignInActivity.this, LoginEntryActivity.class);
        startActivity(actEntry);
        
        finish();
    }

    /**
     * The message text is always replaced, even when the flag does not change; the progress bar is
     * toggled only on a real change. For example, a failed reply while loading sets the text and
     * hides the bar, and a later clear only changes the text.
     */
    private void setLoadingFlag(String msg, Boolean flag) {
        txtMsg.setText(msg);
        
        if (isLoading == flag)
            return;
        isLoading = flag;
        if (!isFinishing()) {
            if (isLoading) {
                pbLoading.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift
                // when loading ends.
                pbLoading.setVisibility(View.INVISIBLE);
            }
        }
    }
}
