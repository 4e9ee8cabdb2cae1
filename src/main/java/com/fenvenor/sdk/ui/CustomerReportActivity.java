/*
 * Opens the SDK web page at the REPORT address; everything else is inherited.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;

/**
 * 線上客服
 */
public class CustomerReportActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.REPORT;
	}
}
