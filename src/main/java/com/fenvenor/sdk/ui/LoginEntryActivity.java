/*
 * Shows the login entry layout full screen and without a title. The layout and its buttons are
 * looked up by resource name at run time. Three buttons start the sign-in, sign-up and Facebook
 * screens, and the guest button calls the proxy's guest login instead. Every choice then finishes
 * this activity, so pressing Back on the next screen does not return here.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;

/**
 * Login entry screen: account sign-in, account sign-up, guest login or Facebook sign-in. Each
 * choice closes this screen.
 */
public class LoginEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android throws if a window feature
		// is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_login_entry"));

		openOnClick("btnEntrySignIn", AccountSignInActivity.class);
		openOnClick("btnEntrySignUp", AccountSignUpActivity.class);
		openOnClick("btnEntryFacebook", FacebookSignInActivity.class);
		button("btnEntryGuest").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GameSDKProxy.getInstance().loginByGuest();
				finish();
			}
		});
	}

	private Button button(String id) {
		return (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id", id));
	}

	/**
	 * screen is final so the click listener can use it after this method returns.
	 */
	private void openOnClick(String id, final Class<? extends Activity> screen) {
		button(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginEntryActivity.this, screen));
				finish();
			}
		});
	}
}
