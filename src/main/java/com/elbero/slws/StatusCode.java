package com.elbero.slws;

/**
 * 状态代码
 */
public class StatusCode {

	/// 成功
	public static int SUCCESS = 0;
	
	/// 失败
	public static int FAIL = -2;
	
	/// 未初始化
	public static int NO_INIT = -10;
	
	/// 未登录
	public static int NO_LOGIN = -11;
	
	/// 无网络
	public static int NO_NETWORK = -12;

	/// 初始化失败
	public static int INIT_FAIL = -100;
	
	/// 登录失败
	public static int LOGIN_FAIL = -200;

	/// 缺少Alpha码，登录失败
	public static int LOGIN_ALPHA_CODE_MISSING = -201;

	/// 游戏用户鉴权失败，登录失败
	public static int LOGIN_GAME_USER_AUTH_FAIL = -201;
    
	/// 游戏用户联网失败，登录失败
	public static int LOGIN_GAME_USER_NETWORK_FAIL = -202;
    
	/// 游戏用户其他失败，登录失败
	public static int LOGIN_GAME_USER_OTHER_FAIL = -203;
    
	/// 获取好友失败
	public static int GETFRINDS_FAIL = -300;
	
	/// VIP失败
	public static int VIP_FAIL = -400;
	
	/// VIP信息失败
	public static int VIPINFO_FAIL = -401;
	
	/// 支付时用户退出
	public static int PAY_USER_EXIT = -500;
	
	/// 支付时取消支付
	public static int PAY_USER_CANCEL = -501;
	
	/// 登录时用户退出
	public static int LOGIN_EXIT = -600;
	
	/// SDK已打开
	public static int SDK_OPEN = -700;
	
	/// SDK已关闭
	public static int SDK_CLOSE = -701;
	
	/// SDK退出
	public static int SDK_EXIT = -702;
	
	/// 游客登录
	public static int GUEST = -800;
	
	/// 账号登录
	public static int ACCOUNT = -801;
	
	/// 绑定退出
	public static int BIND_EXIT = -900;
	
	
}
