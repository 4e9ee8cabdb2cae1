/*
 * Displays a full-screen overlay of four icon buttons on a translucent black background. Tapping
 * the background closes the overlay. Three buttons each open a fixed web address in whatever app
 * handles viewing it, and one files a customer report through the SDK proxy. Every button closes
 * the overlay after acting.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;

public class QuickPanelActivity extends Activity {
    private GameSDKProxy _SDKProxy;
    
    RelativeLayout _quickPanel;
    ImageButton _btnIcon_1;
    ImageButton _btnIcon_2;
    ImageButton _btnIcon_3;
    ImageButton _btnIcon_4;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_quickpanel"));
		
		this._SDKProxy = GameSDKProxy.getInstance();
		
		// Get Layout
		_quickPanel = (RelativeLayout)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "quickPanel"));
		_btnIcon_1 = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_1"));
		_btnIcon_2 = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_2"));
		_btnIcon_3 = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_3"));
		_btnIcon_4 = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnIcon_4"));
		
		// Set Background Color
		_quickPanel.setBackgroundColor(Color.argb(200, 0, 0, 0));
		
		// Set Events
		_quickPanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			        finish();
				}
			});
		_btnIcon_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The address goes to any app that handles ACTION_VIEW, and the overlay closes
				// right after the view is started.
				Uri url	= Uri.parse("http://www.yahoo.com.tw");
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(intent);
		        finish();
			}
		});
		_btnIcon_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The report is made with the proxy's own context, server id and avatar name
				// rather than with this activity.
				_SDKProxy.customerReport(_SDKProxy.getContext(), _SDKProxy.getServerID(), _SDKProxy.getAvatarName());
		        finish();
			}
		});
		_btnIcon_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri	= Uri.parse("http://www.gameportal.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		        finish();
			}
		});
		_btnIcon_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri	= Uri.parse("http://www.google.com");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
		        finish();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
