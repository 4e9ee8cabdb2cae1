/*
 * Publishes a Facebook feed post through SimpleFacebook from a screen with an empty layout,
 * logging in first when there is no session. The feed is built once in onCreate from intent extras
 * and shared by both publish paths. onActivityResult forwards results to SimpleFacebook so the
 * login and publish listeners fire. A completed publish reports "1" to GameSDKProxy and finishes;
 * any failure, cancel or exception just finishes without a proxy callback.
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
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.List;

/*
 *---------------------------------------------------------------------------
 *
 * 用來顯示 Facebook 發出 Post 訊息 Activity
 *
 *---------------------------------------------------------------------------
 */
public class FacebookPostActivity extends Activity {
	/**
	 * Set when the publish completes. The publish listener reports it and closes the screen, so a
	 * result forwarded after that reports nothing more.
	 */
	Boolean isPostCompleted = false;     // 尚未執行張貼訊息
	/**
	 * Set in onCreate, or in onActivityResult if a result arrives first, and used by both publish
	 * paths.
	 */
	SimpleFacebook _simpleFacebook = null;            // SimpleFacebook 物件
	/**
	 * Built in onCreate before the login check, so the post-login publish in onLogin finds it
	 * ready.
	 */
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
        String postMsg = intent.getStringExtra("pMsg");
        // Each extra is null when the caller leaves it out, and it goes to the builder as-is.
        String postName = intent.getStringExtra("pName");
        String postCaption = intent.getStringExtra("pCaption");
        String postDescription = intent.getStringExtra("pDesc");
        String postPictureUrl = intent.getStringExtra("pPicture");
        String postLinkUrl = intent.getStringExtra("pLink");
        
        
        // Message, name, caption, description, picture and link come from the "pMsg", "pName",
        // "pCaption", "pDesc", "pPicture" and "pLink" extras respectively.
        feed = new Feed.Builder()
        .setMessage(postMsg)
        .setName(postName)
        .setCaption(postCaption)
        .setDescription(postDescription)
        .setPicture(postPictureUrl)
        .setLink(postLinkUrl)
                .build();
        
        
        // 執行登入狀態檢查
        // 判斷是否已經登入過 Facebook
        if (_simpleFacebook  == null) { 
            // Gets the SimpleFacebook instance bound to this activity, which is needed before
            // checking the session.
            _simpleFacebook  = SimpleFacebook.getInstance(this); 
        } 
        
        if (! _simpleFacebook.isLogin()) {
            // 沒登入過 ... 則登入, 並在登入成功後, 發送 post
            _simpleFacebook.login(onLoginListener);
        } else {
            // 已經登入過 ... 直接發送 post
        	isPostCompleted = false;   // 開始執行發送 Post
            // 透過 SimpleFacebook 發佈圖文訊息
            _simpleFacebook.publish(feed, true, onPublishListener);            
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
        	// The instance is fetched again in case a result arrives before onCreate has set it.
        	_simpleFacebook = SimpleFacebook.getInstance(FacebookPostActivity.this); 
    	}
        // Forwarding the result drives SimpleFacebook's login and publish flows, which then call
        // the listeners below.
        _simpleFacebook.onActivityResult(requestCode, resultCode, data); 
        super.onActivityResult(requestCode, resultCode, data);
        
        // 判斷執行結果
        if (isPostCompleted && !isFinishing()) {
            // 已經發送 Post
        	GameSDKProxy.getInstance().onFacebookPostFinished("1");
			finish();
        } 
        else {
            // 尚未完成發送 Post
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
            // 透過 SimpleFacebook 發佈圖文訊息
            isPostCompleted = false;       // 尚未完成張貼
            // After a successful login the feed built in onCreate is published.
            _simpleFacebook.publish(feed, true, onPublishListener);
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
	//	用來定義當 facebook 發佈貼文成功後要執行之動作
	//============================================================
    OnPublishListener onPublishListener = new OnPublishListener()
	{
	    @Override
	    public void onComplete(String postId)
	    {
            // 取得 Facebook 之 SDK 發佈完成事件
            isPostCompleted = true;
            
            // The proxy always gets the fixed status "1"; postId is not passed on.
            GameSDKProxy.getInstance().onFacebookPostFinished("1");
            finish();
	    }

	    @Override
	    public void onException(Throwable throwable)
	    {
	        // 取得 Facebook 之 SDK 發佈失敗事件

        	finish();        
	    }

	    @Override
	    public void onFail(String reason)
	    {
	    	// 取得 Facebook 之 SDK 發佈失敗事件
	        

        	finish();   
	    }
	};  
}
