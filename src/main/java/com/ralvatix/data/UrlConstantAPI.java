/*
 * Defines the server base addresses and the full request URLs built from them, plus the status
 * codes used to judge a response. Most URLs are fixed strings with an action query parameter. Some
 * also append WHAT_APP, and callers add their own parameters to the rest.
 */
package com.ralvatix.data;

/**
 * 保存url等常量数据
 * 
 * 
 */
public interface UrlConstantAPI {
	/**
	 * Base for the /api/gzyAPICome endpoints below.
	 */
	public static final String HOST_URL = "http://service.example";

    /**
     * Fields in an interface are implicitly public static final, so this is a constant too. It
     * starts with '&', so it only fits after a URL that already has a '?' query.
     */
    String WHAT_APP = "&appid=0&ostype=android";
    // 请求成功
	public static final int REQUEST_SUCCESS = 200;
	// 请求错误
	public static final int REQUEST_ERROR = 404;

	// 上传状态
	public static final String UPSTATE_URL = HOST_URL + "/api/gzyAPICome/UpState";
	/**
	 * Same endpoint as UPSTATE_URL with status=0 fixed in the query.
	 */
	public static final String UPSTATE_DOWN_URL = UPSTATE_URL
			+ "?status=0";
	public static final String TECHREPORTBYID_URL = HOST_URL + "/api/gzyAPICome/TechReportByIDInface";
	// 获取新版积分订单
	public static final String GETTECHBEORDER_URL = HOST_URL + "/api/gzyAPICome/getTechBeOrder";
	/**
	 * Base for the .aspx endpoints below; USE_SCAN uses its own absolute address instead.
	 */
	public static final String ADDITEMLISTTOORDER_URL = HOST_URL + "/api/gzyAPICome/AddItemListToOrder";

	// 新版GZY接口
	public static final String GZY_HOST_URL = "http://backend.example";

    // 视频存储url
    public static final String SAVE_VIDEO_PHOTO = GZY_HOST_URL + "/photo.aspx?action=savevideophoto"+WHAT_APP;

	// 获取报单类型
	public static final String GET_NOTETYPE_URL = GZY_HOST_URL + "/income.aspx?action=getnotetype";
	// 获取个人当月总金额
	public static final String GET_NOTE_SUM_URL = GZY_HOST_URL + "/income.aspx?action=getnotesum";
	// 获取个人当月拥金总金额
	public static final String GET_NOTE_SUM_COMMIS_URL = GZY_HOST_URL + "/income.aspx?action=getnotecommission";

	// 上传头像
	public static final String SETHEAD_URL = GZY_HOST_URL + "/photo.aspx?action=sethead";
	// 保存图片
	public static final String SAVE_PHOTO_URL = GZY_HOST_URL + "/photo.aspx?action=savephoto";
	// 保存图片评论,得分规则
	public static final String COMMENT_PHOTO_URL = GZY_HOST_URL + "/photo.aspx?action=comment";
	// 添加报单
	public static final String ADD_NOTE_URL = GZY_HOST_URL + "/income.aspx?action=addnote";
    // 删除报单
    public static final String DEL_NOTE = GZY_HOST_URL + "/income.aspx?action=deletenote"+WHAT_APP;
	// 获取单子列表
	public static final String GET_NOTE_LIST = GZY_HOST_URL + "/income.aspx?action=getnotelist"+WHAT_APP;
	// 添加项目
	public static final String ADD_NEW_PRO_URL = GZY_HOST_URL + "/income.aspx?action=addproject";
	// 获取项目列表
	public static final String GET_PROJECT_LIST_URL = GZY_HOST_URL + "/income.aspx?action=getprojectlist";
	// 获取排行榜全部
	public static final String GET_RANK_ALL_URL = GZY_HOST_URL + "/income.aspx?action=getrankingall";
	// 获取排行榜的当月排行或月排行
	public static final String GET_RANK_URL = GZY_HOST_URL + "/income.aspx?action=getrank";
	// 获取排行榜符合二维码扫描返回的数据
	public static final String GET_RANK_ALL_URL_1 = GZY_HOST_URL + "/income.aspx?action=getrankingall1";
	//使用我的卡券
	public static final String USE_MY_CARD = GZY_HOST_URL + "/coupon_v2.aspx?action=use"+WHAT_APP;
	//我的卡券
	public static final String GET_MY_CARD = GZY_HOST_URL + "/coupon_v2.aspx?action=getmycoupon" + WHAT_APP;
	//获取附近的童鞋
	public static final String GET_NEARTECH = GZY_HOST_URL + "/member.aspx?action=getneartech"+WHAT_APP;
	//领取卡券
	public static final String GET_COUPON = GZY_HOST_URL + "/coupon_v2.aspx?action=getcoupon" + WHAT_APP;
	//使用扫描
	public static final String USE_SCAN = "http://share.example/gzyapi/share/scan.html?action=use";
	//通过mac地址获取设备
	public static final String GET_NEARTECH_BY_BLE = GZY_HOST_URL + "/member.aspx?action=getmemberbyid"+WHAT_APP;
	//获取附近的会员
	public static final String GET_NEARMEMBER = GZY_HOST_URL + "/member.aspx?action=getnearmember"+WHAT_APP;



}
