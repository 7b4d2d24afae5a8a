/*
 * Holds one member's profile, shop, device, verification and statistics values, each field with a
 * plain getter and setter. It adds one derived accessor, getDistanceStr, which turns the stored
 * distance into a short label. Nearly every value is a String, including scores, counts,
 * coordinates and distance, so readers parse them as needed. The yes/no flags are primitive
 * booleans that start as false. The only logic is the distance label: getDistanceStr passes the
 * raw field to the private disdanceHandle, which picks a unit and a rounding based on the size of
 * the value.
 */
package com.ralvatix.data.bean;

/**
 * 用户信息
 * 
 */
public class MemberInfoBean {
	/**
	 * This field has no access modifier, so any code in this package can read or write it directly
	 * and bypass the setter. It is the only field in the class that is not private.
	 */
	String member_id;
	/**
	 * userid and member_id are separate fields, and nothing here keeps them linked.
	 */
	private String userid;
	private String member_name;
	// 图片地址
	private String image_path;
	// 融云token
	private String rong_token;
	// 推送设备标识
	private String mobile_guid;
	// 店铺id
	private String shop_id;
	// 店铺名称
	private String shop_name;
	// 店铺地址
	private String shop_addr;
	// 用户类型
	private String member_type;
	// 联系人id
	private String link_man_id;
	// 联系人名称
	private String link_man_name;
	// 个性签名
	private String signature;
	// 指派工作id
	private String work_id;
	// 是否允许接单
	private boolean is_worked;
	// 技师空闲时间
	private String free_time;
	// 视频地址
	private String video_path;
	/**
	 * Like the other media fields, stored as a String and passed through unchanged, with nothing
	 * here relating it to video_path.
	 */
	private String video_source;
	// 电话
	private String tel;
	// 密码
	private String pass_word;
	// 总积分
	private String v_score;
	// 热度
	private String v_totle;
	// 周热度
	private String v_week;
	// 技师店铺地址
	private String sh_addr;
	// 技师店铺电话
	private String sh_tel;
	// 技师店名称
	private String sh_name;

	// 距离
	private String distance;
	// 手机os名称
	private String osName;
	// os系统型号
	private String osVersion;
	// 手机型号
	private String modelNumber;
	// app版本号
	private String AppVer;
	// 会员账号是否激活
	private boolean activated;
	// 创建时间
	private String create_time;
	// 上次登录时间
	private String last_login_time;
	// 是否第一次登录
	private boolean is_first;
	// 粉丝
	private String fans_num;
	// 关注
	private String focus_num;
	// 礼物
	private String gifts_num;
	// 当前状态
	private String current_state;
	// 上一次更新资料时间
	private String last_update_time;
	// 会员注册类型
	private String create_type;
	// 是否推荐
	private boolean is_tuijian;
	// 排序基础值
	private String sort_base_value;
	// 区域名称
	private String areaname;
	// 区域编号
	private String areaid;
	// 经度
	private String longitude;
	// 纬度
	private String latitude;
	// 是否锁定
	private boolean is_lock;
	// 是否可用
	private boolean is_enabled;
	// 是否免打扰
	private boolean is_not_disturb;
	// 描述
	private String summary;
	// 蓝牙id
	private String bluetooth_id;
	// 技师等级ID
	private String level_id;
	// 技师等级名称
	private String level_name;
	// 图片验证
	private String image_verify;
	// 电话是否验证
	private boolean tel_verify;
	// 视频验证
	private String video_verify;
	// 店铺验证
	private String shop_verify;
	// 是否删除
	private boolean is_delete;
	// 是否是测试
	private boolean is_jointest;
	//总流量
	private String totles_flow;
	//可用流量
	private String enable_flow;
	//邀请码
	private String invite_code;
	/**
	 * Boolean flags such as this one default to false until set, so an unset flag reads the same
	 * as an explicit false.
	 */
	private boolean is_join_extend;
	//微信openid
	private String wx_cuihua_openid;
	public String getMember_id() {
		return member_id;
	}
	
	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}
	
	public String getMember_name() {
		return member_name;
	}
	
	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}
	
	public String getImage_path() {
		return image_path;
	}
	
	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}
	
	public String getRong_token() {
		return rong_token;
	}
	
	public void setRong_token(String rong_token) {
		this.rong_token = rong_token;
	}
	
	public String getMobile_guid() {
		return mobile_guid;
	}
	
	public void setMobile_guid(String mobile_guid) {
		this.mobile_guid = mobile_guid;
	}
	
	public String getShop_id() {
		return shop_id;
	}
	
	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}
	
	public String getShop_name() {
		return shop_name;
	}
	
	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
	
	public String getShop_addr() {
		return shop_addr;
	}
	
	public void setShop_addr(String shop_addr) {
		this.shop_addr = shop_addr;
	}
	
	public String getMember_type() {
		return member_type;
	}
	
	public void setMember_type(String member_type) {
		this.member_type = member_type;
	}
	
	public String getLink_man_id() {
		return link_man_id;
	}
	
	public void setLink_man_id(String link_man_id) {
		this.link_man_id = link_man_id;
	}
	
	public String getLink_man_name() {
		return link_man_name;
	}
	
	public void setLink_man_name(String link_man_name) {
		this.link_man_name = link_man_name;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public String getWork_id() {
		return work_id;
	}
	
	public void setWork_id(String work_id) {
		this.work_id = work_id;
	}
	
	/**
	 * Boolean accessors keep the field name, as in is_worked(), instead of isIs_worked() or
	 * getIs_worked(), while the setters use the setIs_ prefix. Tools that pair accessors by
	 * JavaBeans naming rules will not treat each pair as one property.
	 */
	public boolean is_worked() {
		return is_worked;
	}
	
	public void setIs_worked(boolean is_worked) {
		this.is_worked = is_worked;
	}
	
	public String getFree_time() {
		return free_time;
	}
	
	public void setFree_time(String free_time) {
		this.free_time = free_time;
	}
	
	public String getVideo_path() {
		return video_path;
	}
	
	public void setVideo_path(String video_path) {
		this.video_path = video_path;
	}
	
	public String getVideo_source() {
		return video_source;
	}
	
	public void setVideo_source(String video_source) {
		this.video_source = video_source;
	}
	
	public String getTel() {
		return tel;
	}
	
	public void setTel(String tel) {
		this.tel = tel;
	}
	
	public String getPass_word() {
		return pass_word;
	}
	
	public void setPass_word(String pass_word) {
		this.pass_word = pass_word;
	}
	
	/**
	 * v_score, v_totle and v_week hold numbers as strings. Compare them numerically only after
	 * parsing, because text order puts "9" after "10".
	 */
	public String getV_score() {
		return v_score;
	}
	
	public void setV_score(String v_score) {
		this.v_score = v_score;
	}
	
	public String getV_totle() {
		return v_totle;
	}
	
	public void setV_totle(String v_totle) {
		this.v_totle = v_totle;
	}
	
	public String getV_week() {
		return v_week;
	}
	
	public void setV_week(String v_week) {
		this.v_week = v_week;
	}
	
	public String getSh_addr() {
		return sh_addr;
	}
	
	public void setSh_addr(String sh_addr) {
		this.sh_addr = sh_addr;
	}
	
	public String getSh_tel() {
		return sh_tel;
	}
	
	public void setSh_tel(String sh_tel) {
		this.sh_tel = sh_tel;
	}
	
	public String getSh_name() {
		return sh_name;
	}
	
	public void setSh_name(String sh_name) {
		this.sh_name = sh_name;
	}
	
	/**
	 * Returns the unformatted text that getDistanceStr converts.
	 */
	public String getDistance() {
		return distance;
	}
	
	/**
	 * Builds the label again from the current distance on every call and does not cache it; the
	 * raw value stays available through getDistance.
	 */
	public String getDistanceStr() {
		return disdanceHandle(distance);
	}
	
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	public String getOsName() {
		return osName;
	}
	
	public void setOsName(String osName) {
		this.osName = osName;
	}
	
	public String getOsVersion() {
		return osVersion;
	}
	
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	public String getModelNumber() {
		return modelNumber;
	}
	
	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}
	
	public String getAppVer() {
		return AppVer;
	}
	
	/**
	 * The parameter differs from the field only in case, so the plain assignment already targets
	 * the field AppVer without needing this.
	 */
	public void setAppVer(String appVer) {
		AppVer = appVer;
	}
	
	/**
	 * activated and tel_verify use the isX accessor form, while the other flags use the is_x()
	 * form.
	 */
	public boolean isActivated() {
		return activated;
	}
	
	public void setActivated(boolean activated) {
		this.activated = activated;
	}
	
	public String getCreate_time() {
		return create_time;
	}
	
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	
	public String getLast_login_time() {
		return last_login_time;
	}
	
	public void setLast_login_time(String last_login_time) {
		this.last_login_time = last_login_time;
	}
	
	public boolean is_first() {
		return is_first;
	}
	
	public void setIs_first(boolean is_first) {
		this.is_first = is_first;
	}
	
	/**
	 * fans_num, focus_num and gifts_num are counts kept as text, so changing a count means parse,
	 * add, then store back as a string.
	 */
	public String getFans_num() {
		return fans_num;
	}
	
	public void setFans_num(String fans_num) {
		this.fans_num = fans_num;
	}
	
	public String getFocus_num() {
		return focus_num;
	}
	
	public void setFocus_num(String focus_num) {
		this.focus_num = focus_num;
	}
	
	public String getGifts_num() {
		return gifts_num;
	}
	
	public void setGifts_num(String gifts_num) {
		this.gifts_num = gifts_num;
	}
	
	public String getCurrent_state() {
		return current_state;
	}
	
	public void setCurrent_state(String current_state) {
		this.current_state = current_state;
	}
	
	public String getLast_update_time() {
		return last_update_time;
	}
	
	public void setLast_update_time(String last_update_time) {
		this.last_update_time = last_update_time;
	}
	
	public String getCreate_type() {
		return create_type;
	}
	
	public void setCreate_type(String create_type) {
		this.create_type = create_type;
	}
	
	public boolean is_tuijian() {
		return is_tuijian;
	}
	
	public void setIs_tuijian(boolean is_tuijian) {
		this.is_tuijian = is_tuijian;
	}
	
	/**
	 * Sorting members by this string as text orders "100" before "20"; parse it when a numeric
	 * order is needed.
	 */
	public String getSort_base_value() {
		return sort_base_value;
	}
	
	public void setSort_base_value(String sort_base_value) {
		this.sort_base_value = sort_base_value;
	}
	
	public String getAreaname() {
		return areaname;
	}
	
	public void setAreaname(String areaname) {
		this.areaname = areaname;
	}
	
	public String getAreaid() {
		return areaid;
	}
	
	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}
	
	/**
	 * Coordinates are strings, so parse them before any arithmetic and expect null until they are
	 * set.
	 */
	public String getLongitude() {
		return longitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getUserid() {
		return userid;
	}
	
	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public boolean is_lock() {
		return is_lock;
	}
	
	public void setIs_lock(boolean is_lock) {
		this.is_lock = is_lock;
	}
	
	public boolean is_enabled() {
		return is_enabled;
	}
	
	public void setIs_enabled(boolean is_enabled) {
		this.is_enabled = is_enabled;
	}
	
	public boolean is_not_disturb() {
		return is_not_disturb;
	}
	
	public void setIs_not_disturb(boolean is_not_disturb) {
		this.is_not_disturb = is_not_disturb;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getBluetooth_id() {
		return bluetooth_id;
	}
	
	public void setBluetooth_id(String bluetooth_id) {
		this.bluetooth_id = bluetooth_id;
	}
	
	public String getLevel_id() {
		return level_id;
	}
	
	public void setLevel_id(String level_id) {
		this.level_id = level_id;
	}
	
	public String getLevel_name() {
		return level_name;
	}
	
	public void setLevel_name(String level_name) {
		this.level_name = level_name;
	}
	
	public String getImage_verify() {
		return image_verify;
	}
	
	public void setImage_verify(String image_verify) {
		this.image_verify = image_verify;
	}
	
	public boolean isTel_verify() {
		return tel_verify;
	}
	
	public void setTel_verify(boolean tel_verify) {
		this.tel_verify = tel_verify;
	}
	
	public String getVideo_verify() {
		return video_verify;
	}
	
	public void setVideo_verify(String video_verify) {
		this.video_verify = video_verify;
	}
	
	public String getShop_verify() {
		return shop_verify;
	}
	
	public void setShop_verify(String shop_verify) {
		this.shop_verify = shop_verify;
	}
	
	public boolean is_delete() {
		return is_delete;
	}
	
	public void setIs_delete(boolean is_delete) {
		this.is_delete = is_delete;
	}
	
	public boolean is_jointest() {
		return is_jointest;
	}
	
	public void setIs_jointest(boolean is_jointest) {
		this.is_jointest = is_jointest;
	}

	public String getTotles_flow() {
		return totles_flow;
	}

	public void setTotles_flow(String totles_flow) {
		this.totles_flow = totles_flow;
	}

	public String getEnable_flow() {
		return enable_flow;
	}

	public void setEnable_flow(String enable_flow) {
		this.enable_flow = enable_flow;
	}

	public String getInvite_code() {
		return invite_code;
	}

	public void setInvite_code(String invite_code) {
		this.invite_code = invite_code;
	}

	public boolean is_join_extend() {
		return is_join_extend;
	}

	public void setIs_join_extend(boolean is_join_extend) {
		this.is_join_extend = is_join_extend;
	}

	public String getWx_cuihua_openid() {
		return wx_cuihua_openid;
	}

	public void setWx_cuihua_openid(String wx_cuihua_openid) {
		this.wx_cuihua_openid = wx_cuihua_openid;
	}

	/**
	 * Expects a distance in meters as decimal text. Double.parseDouble throws NullPointerException
	 * when distance is null and NumberFormatException for non-numeric text, and getDistanceStr
	 * passes either exception on to its caller.
	 */
	private String disdanceHandle(String distance) {
		double _distance = Double.parseDouble(distance);// 米为单位
		if (_distance < 50) {
			// Below 50 the value is truncated toward zero, so 37.9 gives "37m". A negative value
			// also falls into this branch, so -5 gives "-5m".
			return (int) _distance + "m";
		} else if (_distance < 100) {
			// Any value from 50 up to but not including 100 gets this fixed label instead of its
			// exact size.
			return "<100m";
			// 如果是1500 应该显示1.5公里 如果是15000应该显示15公里
		} else if (_distance < 10000) {
			// Dividing by 100, rounding and then dividing by 10.0 keeps one decimal place of
			// kilometers: 2345 gives 23.45, which rounds to 23 and prints as "2.3km". Values just
			// below 10000 can round up, so 9960 gives "10.0km", and 100 gives "0.1km".
			return Math.round(_distance / 100) / 10.0 + "km";
		} else {
			// From 10000 up, only whole kilometers are shown: 12600 gives 12.6, which rounds to 13
			// and prints as "13km". Math.round returns a long here, so no decimal point appears.
			return Math.round(_distance / 1000) + "km";
		}
	}
}
