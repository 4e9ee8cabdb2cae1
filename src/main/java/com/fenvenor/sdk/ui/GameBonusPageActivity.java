/*
 * Opens the SDK web page at the GAME_BONUS address; everything else is inherited.
 */
package com.fenvenor.sdk.ui;

import com.fenvenor.sdk.GameSDKConfig;

/**
 * 遊戲獎勵
 */
public class GameBonusPageActivity extends SDKWebPageActivity {

	@Override
	protected GameSDKConfig.SDKUrl getPage() {
		return GameSDKConfig.SDKUrl.GAME_BONUS;
	}
}
