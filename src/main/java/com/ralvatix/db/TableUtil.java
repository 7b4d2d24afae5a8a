/*
 * Holds the database name and, for each table, its table name and column names as string
 * constants. The table utilities build their queries and ContentValues from these, so a column
 * renamed here changes what they read and write. Each nested class describes one table.
 */
package com.ralvatix.db;

public class TableUtil {

	/**
	 * UIDB opens its own file, ui_data, rather than this name.
	 */
	public static final String DATABASE_NAME = "guozuyin";
	
	/**
	 * TabMemberInfoUtil reads and writes 18 of these columns; _ID, TEL, PASS_WORD, WORK_ID,
	 * V_WEEK, LATITUDE, LONGITUDE, SH_NAME, SH_TEL, SH_ADDR, VIDEO_PATH and VIDEO_SOURCE are not
	 * among them, so they never pass through MemberInfoBean.
	 */
	public static class MemberInfo {
		public static final String TABLE_NAME = "TAB_MEMBERINFO";
		public static final String _ID = "_id";
		public static final String MEMBER_ID = "member_id";// 成员编号
		public static final String MEMBER_NAME = "member_name";// 会员名称
		public static final String LINK_MAN_ID = "link_man_id";// 园所或者成员联系人编号
		public static final String LINK_MAN_NAME = "link_man_name";// 园所或者成员联系人姓名
		public static final String TEL = "tel";// 手机号码
		public static final String PASS_WORD = "pass_word";// 取就是:客户婴儿登陆名
		public static final String MEMBER_TYPE = "member_type";// 成员类型
		public static final String WORK_ID = "work_id";// 工号(成员)
		public static final String V_WEEK = "v_week";// 本周服值
		public static final String V_TOTLE = "v_totle";// 总服值
		public static final String V_SCORE = "v_score";// 评分
		public static final String BLUETOOTH_ID = "bluetooth_id";// 蓝牙的设备id
		public static final String GIFTS_NUM = "gifts_num";// 打赏
		public static final String FANS_NUM = "fans_num";// 粉丝
		public static final String FOCUS_NUM = "focus_num";// 赞
		public static final String SIGNATURE = "signature";// 签名
		public static final String LATITUDE = "latitude";// 纬度
		public static final String LONGITUDE = "longitude";// 经度
		public static final String SH_NAME = "sh_name";// 商户名称
		public static final String SH_TEL = "sh_tel";// 商户电话
		public static final String SH_ADDR = "sh_addr";// 商户地址
		public static final String IMAGE_PATH = "image_path";// 图片地址
		public static final String VIDEO_PATH = "video_path";// 视频地址
		public static final String SHOP_NAME = "shop_name";// 店铺名称
		public static final String SHOP_ID = "shop_id";// 店铺id
		public static final String SHOP_ADDR = "shop_addr";// 店铺地址
		public static final String MOBILE_GUID = "mobile_guid";// 手机标示
		public static final String DISTANCE = "distance";// 距离
		public static final String VIDEO_SOURCE = "video_source";// 视频的来源 1常规，2头像，3直播
	}
	/**
	 * JiShiOrderUtil maps all five order columns and leaves _ID out of both reads and writes.
	 */
	public static class JiShiOrder {
		public static final String TABLE_NAME = "TAB_JISHIORDER";
		public static final String _ID = "_id";
		public static final String ORDERTYPE = "orderType";//订单类型：自助餐、儿童餐、商务餐
		public static final String ORDERTIME = "orderTime";//预约时间的反馈
		public static final String ORDERPRONAME = "orderProName";//商户名称
		public static final String ORDERROOM = "orderRoom";//包厢名称
		public static final String ORDERSTARTTIME = "orderStartTime";//开单时间
	}
}
