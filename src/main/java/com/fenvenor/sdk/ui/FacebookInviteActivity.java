/*
 * Sends a Facebook app invite through SimpleFacebook from a screen with an empty layout, logging
 * in first when there is no session. Login and invite results come back through onActivityResult,
 * which must hand them to SimpleFacebook so the two listeners fire. A completed invite passes the
 * invited friend IDs, joined with commas, to GameSDKProxy and closes the screen. Every failure,
 * cancel or exception just finishes, with no proxy callback.
 */
package com.fenvenor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.fenvenor.sdk.GameSDKProxy;
import com.fenvenor.sdk.util.ResourceHelper;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.List;

/*
 *---------------------------------------------------------------------------
 *
 * 用來顯示 Facebook 發出邀請 Activity
 *
 *---------------------------------------------------------------------------
 */
public class FacebookInviteActivity extends Activity {
	/**
	 * Set true only in the invite onComplete; onActivityResult reads it but takes no action either
	 * way.
	 */
	Boolean isInviteCompleted = false;                // 尚未執行邀請
	SimpleFacebook _simpleFacebook = null;            // SimpleFacebook 物件
	/**
	 * Taken from the "inviteMsg" intent extra; it is null when the caller did not supply that
	 * extra.
	 */
	String inviteMsg = "";                            // 要發送出去到 Facebook 邀請訊息
	/**
	 * Holds the request id from a completed invite.
	 */
	String inviteID = "";                            // 執行到 Facebook 邀請 ID
	Feed feed = null;                                // 執行 Feed 用物件  
	
    //============================================================  
    //	UI 出現方向設定改變
    //============================================================
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    //============================================================
    //	初始 Activity 
    //============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 指定 content view 
        setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_gamesdk_empty"));
        
        // 取得傳入資訊
        Intent intent = getIntent();
        
        // 準備要發送的訊息
        inviteMsg = intent.getStringExtra("inviteMsg");
        
        // 執行登入狀態檢查
        // 判斷是否已經登入過 Facebook
        if (_simpleFacebook == null) { 
            // The null check matters only on the first call, since the field starts null in every
            // new instance.
            _simpleFacebook = SimpleFacebook.getInstance(this); 
        } 
        
        if (! _simpleFacebook.isLogin()) {
            // 沒登入過 ... 則登入, 並在登入成功後, 發送邀請
            _simpleFacebook.login(onLoginListener);
        } else {
            // 已經登入過 ... 直接發送邀請
            isInviteCompleted = false;   // 開始執行邀請
            // "inviteData" is passed to SimpleFacebook with the invite, alongside the message and
            // listener.
            _simpleFacebook.invite(inviteMsg, onInviteListener, "inviteData");   // 要求邀請     
        }    
    }
    
    //============================================================
	//	當 Activity 從背景回到前景時會被呼叫
	//============================================================
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
	//============================================================
	//	當 facebook onCallBack() 執行時會判斷執行結果
	//============================================================
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 配適到 simpleFacebook
		if (_simpleFacebook == null) { 
        	// A result can arrive before onCreate has set the field, so the instance is fetched
        	// again here.
        	_simpleFacebook = SimpleFacebook.getInstance(FacebookInviteActivity.this); 
    	}
        // Forwarding the result is what lets SimpleFacebook finish the login or invite and call
        // the listeners below.
        _simpleFacebook.onActivityResult(requestCode, resultCode, data); 
        super.onActivityResult(requestCode, resultCode, data);
        
        // 判斷執行結果
        if (isInviteCompleted) {
            // 邀請完成
        } else {
            // 尚未完成邀請 
        }

    }
       
    //============================================================
	//	用來定義當登入成功後要執行之動作
	//============================================================
    OnLoginListener onLoginListener = new OnLoginListener()
    {
        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions)
        {
            // 送出邀請
            isInviteCompleted = false;       // 尚未送出邀請
            // After a fresh login the invite is sent the same way as the already-logged-in path in
            // onCreate.
            _simpleFacebook.invite(inviteMsg, onInviteListener, "inviteData");   // 要求邀請
        }
         
        @Override
        public void onFail(String reason)
        {
            // 取得 Facebook 之 SDK 登入失敗事件
            
        	finish();

        }

        @Override
        public void onException(Throwable throwable)
        {
            // 取得 Facebook 之 SDK 登入失敗事件
           
        	finish();        
        }

        @Override
        public void onCancel()
        {
            // 取得 Facebook 之 SDK 登入取消事件
        	
        	finish();
        }    	
    };
    
    
    //============================================================
	//	用來定義 facebook 邀請結果要執行之動作
	//============================================================
    OnInviteListener onInviteListener = new OnInviteListener()
    {
        @Override
        public void onComplete(List<String> invitedFriends,
        		String requestId)
        {
        	// 將受邀好友 ID 以逗號串接
        	String invitedUID = "";
        	// Example: friends ["a", "b", "c"] give "a,b,c", and an empty list gives "".
        	int cnt = invitedFriends.size();
        	for (int i = 0; i < cnt; i++)
        	{
        		if (invitedUID != "") invitedUID += ",";
        		invitedUID += invitedFriends.get(i);
        	}
        	
            // 取得 Facebook 之 SDK 邀請完成事件
                        
            // 顯示執行結果
            isInviteCompleted = true;
            inviteID = requestId;
            
            // The proxy receives only the joined friend IDs; requestId is kept in inviteID.
            GameSDKProxy.getInstance().onFacebookInviteFinished(invitedUID);
            finish();        
        }

        @Override
        public void onCancel()
        {
            // 取得 Facebook 之 SDK 邀請取消事件
            
        	finish();
        }

        @Override
        public void onException(Throwable throwable)
        {
            // 取得 Facebook 之 SDK 邀請失敗事件
            

        	finish();        
        }
        
        // A failed invite, like a cancel or an exception, only finishes the activity.
        @Override
        public void onFail(String reason)
        {
            // 取得 Facebook 之 SDK 邀請失敗事件
           

        	finish();        
        }
    };
}
