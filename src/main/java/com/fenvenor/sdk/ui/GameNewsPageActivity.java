/*
 * Opens the SDK web page at the GAME_NEWS address; everything else is inherited.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;

/**
 * 遊戲新聞
 */
public class GameNewsPageActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.GAME_NEWS;
	}
}
