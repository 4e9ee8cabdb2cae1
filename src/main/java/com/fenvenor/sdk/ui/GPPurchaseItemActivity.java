/*
 * Shows the name of one purchasable item with buy and cancel buttons. The server id, item id, item
 * name and payload arrive as intent extras. Buying forwards all four, unchanged and under the same
 * keys, to GPPurchaseHelperActivity; cancelling only closes the screen.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenvenor.sdk.util.ResourceHelper;

public class GPPurchaseItemActivity extends Activity {
	private TextView labItemName;
	private Button btnPurchase;
	private Button btnCancel;
	
	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";
	
	/**
	 * Finishes before starting the helper, so this confirmation screen is off the back stack and
	 * going back from the purchase flow does not return to it.
	 */
	private View.OnClickListener onCLick_btnPurchase = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("serverID", _serverID);
			intent.putExtra("itemID", _itemID);
			intent.putExtra("itemName", _itemName);
			intent.putExtra("payload", _payload);
			intent.setClass(GPPurchaseItemActivity.this , GPPurchaseHelperActivity.class);
	        finish();
	        startActivity(intent);
	        
		}
	};
	
	private View.OnClickListener onCLick_btnCancel = new View.OnClickListener() {
		public void onClick(View v) {
	        finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The layout and view ids are looked up by name at run time, so they must exist under
		// these names in the app's resources.
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_gp_purchase"));
		
		// Get param from intent
		Intent intent = getIntent();
		_serverID = intent.getStringExtra("serverID");
		_itemID = intent.getStringExtra("itemID");
		_itemName = intent.getStringExtra("itemName");
		_payload = intent.getStringExtra("payload");
		
		// Just show & buy
		labItemName = (TextView)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "labItemName"));
		btnPurchase	= (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnPurchase"));
		btnCancel	= (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnCancel"));
		
		// Set Font
		Typeface font = Typeface.createFromAsset(getAssets(), this.getResources().getString(ResourceHelper.getResourceIdentifier(this, "string", "com_gamesdk_fonts")));
		labItemName.setTypeface(font);
		btnPurchase.setTypeface(font);
		btnCancel.setTypeface(font);
		
		// SetOnClick Listener
		btnPurchase.setOnClickListener(onCLick_btnPurchase);
		btnCancel.setOnClickListener(onCLick_btnCancel);
		
		// The item name from the intent is shown as it is.
		labItemName.setText(_itemName);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
