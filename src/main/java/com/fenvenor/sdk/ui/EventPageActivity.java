/*
 * Opens the SDK web page at the EVENT_PAGE address; everything else is inherited.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;

/**
 * 活動
 */
public class EventPageActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.EVENT_PAGE;
	}
}
