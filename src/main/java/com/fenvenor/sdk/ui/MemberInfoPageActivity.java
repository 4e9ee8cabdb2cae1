/*
 * Opens the SDK web page at the MEMBER_INFO address; everything else is inherited.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;

/**
 * 會員資訊
 */
public class MemberInfoPageActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.MEMBER_INFO;
	}
}
