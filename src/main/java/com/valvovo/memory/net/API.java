package com.valvovo.memory.net;

/**
 * api.php所有API汇总
 *
 *
 */
public class API {
	/**
	 * Folder name under external storage. HttpReq keeps its JSON cache at <external
	 * storage>/com.valvovo.memory/cache/json/, so renaming this leaves existing cache files
	 * unread.
	 */
	public static final String APP_HOMEDIR = "com.valvovo.memory";

	/**
	 * Status start
	 */
	public static final int STAT_FRAGCREATEOK = 16;// 创建卡片成功后回调

	/**
	 * Status end
	 */
	
	/**
	 * 微信应用参数 start
	 */
	public static final String KEY_WX_APP_ID = "YOUR_WX_APP_ID";
	
	/**
	 * 微信应用参数 end
	 */

	public static final String API_BASE = "http://api.example";
	public static final String API_BASE_IMG = "http://img.example";

	/**
	 * POST 创建用户，更新。。。
	 */
	public static final String API_REG = "/user_register";
	/**
	 * POST 修改用户基本信息
	 */
	public static final String API_SETUESRINFO = "/set_user_info";
	/**
	 * GET 登陆
	 */
	public static final String API_LOGIN = "/login";
	public static final String API_CHECKPHONE = "/check_phone";
	/**
	 * GET 上传图片
	 */
	public static final String API_UPLOADIMG = "/upload_image";
	/**
	 * GET 创建碎片
	 */
	public static final String API_CREATEFRAG = "/create_mem_piece";
	/**
	 * POST 创建碎片 结合词条创建名称参数为[lemma]
	 */
	public static final String API_CREATELEMMA = "/lemma";
	/**
	 * GET 默认图片
	 */
	public static final String API_DEFAULTIMG = "/get_default_img";
	/**
	 * GET 获取消息
	 */
	public static final String API_MSGGET = "/view_recv_msg";
	/**
	 * GET 发送消息
	 */
	public static final String API_SENDMSG = "/send_private_msg";
	/**
	 * GET 显示发送消息
	 */
	public static final String API_MSGSEND = "/view_send_msg";
	/**
	 * GET 重设密码
	 */
	public static final String API_RESETPASS = "/set_pwd";
	/**
	 * GET 分类列表
	 */
	public static final String API_GETCLASS = "/get_category";
	/**
	 * GET 分享词条
	 */
	public static final String API_SHARE_LEMMA = "/share_lemma";
	/**
	 * GET 分享卡片
	 */
	public static final String API_SHARE_FRAG = "/share_slice";
	/**
	 * GET 分享特定分类
	 */
	public static final String API_SHARE_USERCLASS = "/share_category";
	/**
	 * GET 分享个人
	 */
	public static final String API_SHARE_USER = "/share_memspace";
	/**
	 * GET 搜索词条等
	 */
	public static final String API_SEARCHLEMMA = "/lemma/try";

	/**
	 * GET 广场 listtype->handpick:热门 ; square:全部
	 */
	public static final String API_SQR = "/memlist/square";
	/**
	 * GET 广场热门
	 */
	public static final String API_SQRHOT = "/memlist/handpick";
	/**
	 * GET 显示相似词条
	 */
	public static final String API_LEMMASIMILAR = "/lemma/recommend";
	/**
	 * GET 我的卡片列表
	 */
	public static final String API_OURFRAG = "/feed";
	/**
	 * GET 我的某分类卡片
	 */
	public static final String API_USERCLASS = "/memory/typestat";
	/**
	 * GET 详细词条列表
	 */
	public static final String API_LEMMADETAIL = "/memlist/lemma";
	
	/**
	 * GET 新动态数
	 */
	public static final String API_FEEDNEWCOUNT = "/feedcount";
	
	/**
	 * GET 新私信数
	 */
	public static final String API_MSGNEWCOUNT = "/check_recv_pmsg";
	
	/**
	 * GET 卡片详情
	 */
	public static final String API_FRAGDETAIL = "/memory/";
	
	/**
	 * 用户卡片(删除卡片等)
	 */
	public static final String API_USERFRAG = "/memory";
	
	
	/**
	 * 微信TOKEN获取URL
	 */
	public static final String API_WEIXIN_GETTOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&grant_type=authorization_code&code=";
	
	/**
	 * 微信登录
	 */
	public static final String API_WEIXIN_LOGIN = "/weixin_login";
}
