/*
 * Opens the SDK deposit web page and tells the proxy when the user leaves it.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;
import com.fenvenor.sdk.GameSDKProxy;

/**
 * 點數儲值
 */
public class SDKDepositActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.SDK_DEPOSIT;
	}

	/**
	 * Both the back button and the Back key reach this method, so the proxy is told the deposit
	 * finished before the page closes.
	 */
	@Override
	protected void goBack() {
		GameSDKProxy.getInstance().onSDKDepositFinished();
		super.goBack();
	}
}
