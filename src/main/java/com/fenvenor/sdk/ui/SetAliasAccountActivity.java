/*
 * Lets a signed-in user bind an email account and a password to the current session. setupLayout()
 * loads strings and views and wires the submit button, which checks the input locally before
 * setAlias() posts it with a hash to the configured endpoint through HttpAsyncRunner. The
 * isLoading flag, changed only through setLoadingFlag(), blocks a second submit until validation
 * fails or the request answers. A response with code "1" stores the decoded response as sign-in
 * data, notifies GameSDKProxy and shows a dialog whose button closes the activity. Any other
 * outcome shows the error and re-enables the form.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SetAliasAccountActivity extends Activity {

    Button btnBack, btnSetAlias;
    ProgressBar pbLoading;
    TextView txtMsg;
    EditText txtAliasAcc, txtAliasPwd_1, txtAliasPwd_2;
    CheckBox chkAgree;
    CheckedTextView linkText;
    /**
     * True while a submit is being validated or sent; the submit handler ignores taps while it is
     * set.
     */
    Boolean isLoading = false;
    /**
     * Holds the IOException message so the UI-thread runnable can read it.
     */
    private String errMsg = "";
    private String alertErrTitle = "";
    private String alertYes = "";
    private String serverErrLoadingFlag = "";
    private String parseError = "";
    private String alertErrInfo = "";
    private String alertErrMailInfo = "";
    private String alertErrPWInfo = "";
    private String alertErrPWInfoAgain = "";
    private String alertErrAboutPrivacy = "";
    private String titleGPMsg = "";
    private String alertSetSuccess = "";
    private String txtAlreadyRead2 = "";

    private GameSDKProxy _SDKProxy;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get rid of the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //remove the notification bar at the top
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come after requestWindowFeature, which Android refuses once content has been set.
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_set_alias_account"));

        _SDKProxy = GameSDKProxy.getInstance();

        isLoading = false;

        setupLayout();
    }

    /**
     * The back key and btnBack both go through goBack(), so the activity has one closing path.
     */
    public void onBackPressed() {
        goBack();
    }

    protected void onResume() {
        super.onResume();
    }

    private void setupLayout() {

        alertErrTitle = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
        alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        alertErrInfo = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrInfo"));
        alertErrMailInfo = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrMailInfo"));
        alertErrPWInfo = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrPWInfo"));
        alertErrPWInfoAgain = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrPWInfoAgain"));
        alertErrAboutPrivacy = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrAboutPrivacy"));
        txtAlreadyRead2 = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "txtAlreadyRead2"));

        pbLoading = (ProgressBar) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading"));
        txtMsg = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtMsg"));
        btnBack = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
        txtAliasAcc = (EditText) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtAliasAcc"));
        txtAliasPwd_1 = (EditText) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtAliasPwd_1"));
        txtAliasPwd_2 = (EditText) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtAliasPwd_2"));
        btnSetAlias = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnSetAlias"));
        linkText = (CheckedTextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "linkText"));
        chkAgree = (CheckBox) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "chkAgree"));

        // The font file path is itself a string resource, loaded from assets, and every text view
        // on the form shares the resulting typeface.
        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
        txtMsg.setTypeface(font);
        btnBack.setTypeface(font);
        txtAliasAcc.setTypeface(font);
        txtAliasPwd_1.setTypeface(font);
        txtAliasPwd_2.setTypeface(font);
        btnSetAlias.setTypeface(font);
        linkText.setTypeface(font);
        chkAgree.setTypeface(font);

        // LinkMovementMethod makes the anchor built around txtAlreadyRead2 tappable inside the
        // text view; the visible link text is that localized string.
        linkText.setClickable(true);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a" + " href='" + "http://www.gamevendor.example/terms-of-service" + "'>" + txtAlreadyRead2 + "</a>";
        linkText.setText(Html.fromHtml(text));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        btnSetAlias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set first so repeat taps are ignored. Every rejecting branch below
                // clears it before showing its alert; only the setAlias() path leaves it set until
                // the request answers.
                if (!isLoading) {
                    setLoadingFlag("Loading...Waiting!", true);

                    String acc = txtAliasAcc.getText().toString().trim();
                    String pwd = txtAliasPwd_1.getText().toString().trim();
                    String pwdCfm = txtAliasPwd_2.getText().toString().trim();

                    // The values are already trimmed, so input made only of spaces counts as empty
                    // and gets alertErrInfo.
                    if ( !"".equals(acc) && !"".equals(pwd) && !"".equals(pwdCfm) &&
                         acc != null && pwd != null && pwdCfm != null ) {

                        // Checks run in a fixed order and only the first failure is reported:
                        // email format, then password rules, then the confirmation match, then the
                        // agreement box. Example: password "abc12" fails on its length of 5,
                        // "abc_1234" fails the letters-and-digits pattern, and "abc12345" passes.
                        if (!GameSDKUtil.isEmailValid(acc)) {
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrMailInfo, alertYes);

                        } else if (pwd.length() < 6 || pwd.length() > 12 || !pwd.matches("[a-zA-Z0-9]*")) {
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrPWInfo, alertYes);

                        } else if (!pwd.equals(pwdCfm)) {
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrPWInfoAgain, alertYes);

                        } else if (!chkAgree.isChecked()) {
                            setLoadingFlag("", false);
                            showAlert(alertErrTitle, alertErrAboutPrivacy, alertYes);

                        } else {
                            // Loading stays on here; the request listener clears it.
                            setAlias(acc, pwd);
                        }
                    } else {
                        setLoadingFlag("", false);
                        showAlert(alertErrTitle, alertErrInfo, alertYes);
                    }
                }
            }
        });
    }

    /**
     * Builds the request from config values, the session id and the entered credentials. The hash
     * covers pack id, session id, account and password concatenated in that order, so changing any
     * of these values or their order changes the hash that is sent.
     */
    protected void setAlias(String acc, String pwd) {
        GameSDKConfig config = _SDKProxy.getSDKConfig();
        String restURL = config.getURL(GameSDKConfig.SDKUrl.SET_ALIAS);
        String packID = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
        String sid = _SDKProxy.getLoginHelper().getSID();
        String gameCode = config.getValue(GameSDKConfig.ConfigKey.GAME_CODE);
        String hash = config.hashString(packID + sid + acc + pwd);

        // Message strings for the callbacks are read before the request starts, so the listener
        // has them ready.
        alertErrTitle = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertErrTitle"));
        alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        titleGPMsg = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
        serverErrLoadingFlag = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
        parseError = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
        alertSetSuccess = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertSetSuccess"));

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("sid", sid);
        parameters.add("acc", acc);
        parameters.add("pwd", pwd);
        parameters.add("gameCode", gameCode);
        parameters.add("hash", hash);

        // POST to the SET_ALIAS URL; the result arrives in one of the two callbacks below.
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {

            @Override
            public void onIOException(IOException e) {
                errMsg = e.getMessage();
                // Views are touched only through runOnUiThread, which runs at once when already on
                // the UI thread and posts the runnable otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingFlag(errMsg, false);
                    }
                });
            }

            @Override
            public void onComplete(String response) {

                // A null response counts as a server error; it only resets the form, with
                // serverErrLoadingFlag as the message.
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingFlag(serverErrLoadingFlag, false);
                        }
                    });
                } else {

                    String decodedResponse = GameSDKUtil.decodeResponse(response);
                    // Defaults to "0", so a response that fails to parse before "code" is read
                    // falls into the failure branch.
                    String resultCode = "0";
                    String resultMsg;

                    try {
                        JSONObject json = new JSONObject(decodedResponse);
                        resultCode = json.getString("code");
                        resultMsg = json.getString("msg");
                        // Read only to require the key. If it is missing, the exception replaces
                        // resultMsg with parseError, but resultCode keeps the value already read,
                        // so a code of "1" still takes the success branch.
                        json.getString("RepeatSID");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultMsg = parseError;
                    }

                    if ("1".equals(resultCode)) {
                        try {
                            // A failure to record the login-type event is caught and logged, so it
                            // cannot stop the binding from completing.
                            SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, "Account");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        LoginHelper loginHelper = _SDKProxy.getLoginHelper();
                        // The whole decoded response is handed over as sign-in data. The proxy
                        // then tracks a "Bind" event and is told the binding finished before this
                        // activity clears its reference.
                        loginHelper.setSignInData(decodedResponse);
                        _SDKProxy.TrackEvent(getApplicationContext(), "Bind", "");
                        _SDKProxy.onSetAliasAccountFinished();
                        _SDKProxy = null;

                        // Loading is left on, so the form stays locked until the dialog's button
                        // finishes the activity.
                        showAlertAndCloseActivity(titleGPMsg, alertSetSuccess, alertYes);

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingFlag("", false);
                            }
                        });
                        // Server failures use parseError as the dialog title and the server's msg
                        // as the text, or parseError again when parsing failed.
                        showAlert(parseError, resultMsg, alertYes);
                    }

                } //end if

            }

        });
    }

    /**
     * Posts a non-cancelable dialog with a single button that only dismisses it; nothing is shown
     * if the activity is already finishing.
     */
    private void showAlert(final String title, final String message, final String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(SetAliasAccountActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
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
     * Same dialog as showAlert(), but its button also finishes the activity, so after success the
     * user leaves only through it.
     */
    private void showAlertAndCloseActivity(final String title, final String message, final String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(SetAliasAccountActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    protected void goBack() {
        finish();
    }

    /**
     * Always sets the status text. The progress bar changes only when the flag flips: it is shown
     * while loading and set to INVISIBLE otherwise, so the layout keeps its space. This method
     * touches views, so callers off the UI thread wrap it in runOnUiThread.
     */
    private void setLoadingFlag(String msg, Boolean flag) {
        txtMsg.setText(msg);

        if (isLoading != flag)
        {
            isLoading = flag;

            if (!isFinishing()) {
                if (isLoading) {
                    pbLoading.setVisibility(View.VISIBLE);
                } else {
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

}
