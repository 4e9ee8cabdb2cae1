/*
 * Shows a full-screen screen where the signed-in user picks one of two account options for an
 * account type and a second session id passed in by Intent, then posts that choice to the server.
 * onCreate reads the Intent extras and the current session id from the shared login helper. The
 * radio group keeps the choice in _chooseAccNo, and Confirm calls setRepeat, which hashes and
 * sends the request. On code "1" the callback records a login-type event, hands the response to
 * the login helper and notifies the proxy. Every server outcome ends in a dialog whose button
 * finishes the activity.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class AccountRepeatActivity extends Activity {

    /**
     * Dialog texts, loaded from string resources each time setRepeat runs and read later by the
     * HTTP callbacks.
     */
    private String alertYes = "";
    private String titleGPMsg = "";
    private String serverErrLoadingFlag = "";
    private String parseError = "";
    private String alertSetSuccess = "";

    private TextView labItemTitle1;
    private TextView labItemTitle2;
    private TextView labItemTip;
    private RadioButton rbtn_acc1;
    private RadioButton rbtn_acc2;
    private RadioGroup mRadGrpRegion1;
    private Button btnConfirm;
    private Button btnCancel;
    private GameSDKProxy _SDKProxy;

    /**
     * Set from the launching Intent; getStringExtra returns null for a missing extra, and string
     * concatenation then puts "null" into the hash input.
     */
    private String _accType = "";
    private String _repeatSID = "";
    /**
     * Selected option: 1 or 2 for the two radio buttons and 0 for any other checked id. It starts
     * at 1, so confirming without touching the group sends 1.
     */
    private int _chooseAccNo = 1;
    private String SID = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view ids are looked up by name at runtime through ResourceHelper instead of
        // the R class.
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_repeat"));


        Intent intent = getIntent();
        _accType = intent.getStringExtra("AccType");
        _repeatSID = intent.getStringExtra("RepeatSID");

        _SDKProxy = GameSDKProxy.getInstance();
        SID = _SDKProxy.getLoginHelper().getSID();

        labItemTitle1 = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemTitle1"));
        labItemTitle2 = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemTitle2"));
        labItemTip = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemTip"));
        rbtn_acc1 = (RadioButton) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "rbtn_acc1"));
        rbtn_acc2 = (RadioButton) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "rbtn_acc2"));
        mRadGrpRegion1 = (RadioGroup) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "radioGroup1"));
        // The listener fields are initialised when the instance is constructed, so they are
        // already non-null here.
        mRadGrpRegion1.setOnCheckedChangeListener(radGrpRegionOnCheckedChange1);
        btnConfirm = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnConfirm"));
        btnCancel = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnCancel"));

        //font
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), 
            		getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
            labItemTitle1.setTypeface(tf);
            labItemTitle2.setTypeface(tf);
            labItemTip.setTypeface(tf);
            rbtn_acc1.setTypeface(tf);
            rbtn_acc2.setTypeface(tf);
            btnConfirm.setTypeface(tf);
            btnCancel.setTypeface(tf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        btnConfirm.setOnClickListener(onCLick_btnConfirm);
        btnCancel.setOnClickListener(onCLick_btnCancel);
    }

    private View.OnClickListener onCLick_btnConfirm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setRepeat();
        }
    };
    private View.OnClickListener onCLick_btnCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private RadioGroup.OnCheckedChangeListener radGrpRegionOnCheckedChange1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checked) {
            // Ids are resolved again on each change and compared with the checked id. A cleared
            // group reports -1, which falls through to the else branch and sets 0.
            int THISACC1 = ResourceHelper.getResourceIdentifier(AccountRepeatActivity.this, "id", "rbtn_acc1");
            int THISACC2 = ResourceHelper.getResourceIdentifier(AccountRepeatActivity.this, "id", "rbtn_acc2");
            try {
                if (checked == THISACC1) {
                    _chooseAccNo = 1;
                }
                else if (checked == THISACC2) {
                    _chooseAccNo = 2;
                }
                else {
                    _chooseAccNo = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs on the UI thread from the Confirm click, reading resources and building the request
     * there. Results come back only through the listener below, which shows each result through
     * showAlertAndCloseActivity.
     */
    protected void setRepeat() {
        alertYes = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertYes"));
        titleGPMsg = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "titleGPMsg"));
        serverErrLoadingFlag = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "serverErrLoadingFlag"));
        parseError = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "parseError"));
        alertSetSuccess = getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "alertSetSuccess"));

        GameSDKConfig config = _SDKProxy.getSDKConfig();

        // prapare data
        String restURL = config.getURL(GameSDKConfig.SDKUrl.REPEAT_ACC);
        String packID = config.getValue(GameSDKConfig.ConfigKey.PACK_ID);
        // Pack id, session id, choice, account type and repeated session id are concatenated in
        // that order with no separators. For example, "P", "S", 2, "G" and "R" hash "PS2GR". The
        // hash must be built from exactly the values sent as parameters below.
        String hash = config.hashString(packID + SID + _chooseAccNo + _accType + _repeatSID);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("sid", SID);
        parameters.add("chooseAccNo", _chooseAccNo);
        parameters.add("accType", _accType);
        parameters.add("repeatSID", _repeatSID);
        parameters.add("hash", hash);

        // excute api
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {
            // showAlertAndCloseActivity posts to the UI thread itself, so it can be called
            // straight from this thread. The exception message, which may be null, becomes the
            // dialog text.
            @Override
            public void onIOException(final IOException e) {
                // not from ui thread
                 showAlertAndCloseActivity(titleGPMsg, e.getMessage(), alertYes);
            }
            
            // A null response has no body to parse, so the user sees the server loading error and
            // the activity closes once the dialog is acknowledged.
            @Override
            public void onComplete(final String response) {
                // NOT from ui thread
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertAndCloseActivity(titleGPMsg, serverErrLoadingFlag, alertYes);
                        }
                    });
                    return;
                }

                // The response body is Base64 of JSON; text that is not valid Base64 decodes to ""
                // and so fails as a parse error.
                String jsonString = GameSDKUtil.decodeResponse(response);

                // errCode defaults to "0", so a parse failure lands in the failure branch with
                // parseError as the message. If "code" parses but "msg" is missing, errCode keeps
                // the parsed value while errMsg becomes parseError.
                String errCode = "0";
                String errMsg = "";
                try {
                    JSONObject json = new JSONObject(jsonString);
                    errCode = json.getString("code");
                    errMsg = json.getString("msg");
                } catch (JSONException e) {
                    // do not get resultCode.
                    e.printStackTrace();
                    errMsg = parseError;
                }
                
                // Only the exact string "1" counts as success; any other code shows the server
                // message, or parseError.
                if ("1".equals(errCode) == true) {
                    try {
                        // The login-type event is stored first; a database failure is only logged
                        // and does not stop the rest of the success path.
                        SQLiteModel.dbEventAdd(getApplicationContext(), SQLiteModel.EVENTNAME_LOGINTYPE, 1, _accType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    //set signin data
                    LoginHelper h = _SDKProxy.getLoginHelper();
                    // The whole decoded JSON is handed to the shared login helper, not just
                    // selected fields.
                    h.setSignInData(jsonString);
                    
                    //TrackEvent
                    _SDKProxy.TrackEvent( getApplicationContext(), "Bind", "");
                    
                    //notify sdk that the alias account is set.
                    _SDKProxy.onSetAliasAccountFinished();

                    // Shown after the proxy has been notified. The activity finishes only when the
                    // user taps the button.
                    showAlertAndCloseActivity(titleGPMsg, alertSetSuccess, alertYes);
                } else {
                    showAlertAndCloseActivity(titleGPMsg, errMsg, alertYes);
                }
            }
        });
    }

    /**
     * Can be called from any thread because it posts to the UI thread. The dialog cannot be
     * cancelled by Back or an outside touch, so its only button, which dismisses and finishes, is
     * the way out.
     */
    private void showAlertAndCloseActivity(final String _title, final String _message, final String _buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog once the activity is finishing, because showing a dialog on a
                // finishing activity can throw a bad window token error.
                if (isFinishing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountRepeatActivity.this);
                builder.setTitle(_title);
                builder.setMessage(_message);
                builder.setNegativeButton(_buttonText, new DialogInterface.OnClickListener() {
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

}
