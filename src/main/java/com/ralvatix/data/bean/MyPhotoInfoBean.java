/*
 * Holds one photo's id, image path, counters and status values, all as strings, and implements
 * Parcelable so instances can be passed between Android components. writeToParcel writes the ten
 * fields in a fixed order, and CREATOR's createFromParcel reads them back into a fresh instance in
 * that same order. The two lists must stay aligned; if they drift, every later field is read into
 * the wrong slot.
 */
package com.ralvatix.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 我的照片信息
 * 
 */
public class MyPhotoInfoBean implements Parcelable {
	// photo相关 配置
	private String photo_id;// 照片id
	private String check_type;// 对应的审核图片类型
	private String image_path;// 图片地址
	/**
	 * good_num, bad_num and report_num are counts stored as strings, so parse them before
	 * comparing or adding.
	 */
	private String good_num;
	private String bad_num;
	private String report_num;
	/**
	 * The flag-like fields are strings too, so their meaning depends on the text the producer
	 * sends rather than on a boolean.
	 */
	private String is_main_photo;// 是否是主图
	private String is_enable_photo;// 是否可用
	private String is_sys_check;// 是否系统审核
	private String check_state;// 审核状态

	public String getPhoto_id() {
		return photo_id;
	}

	public void setPhoto_id(String photo_id) {
		this.photo_id = photo_id;
	}

	public String getCheck_type() {
		return check_type;
	}

	public void setCheck_type(String check_type) {
		this.check_type = check_type;
	}

	public String getImage_path() {
		return image_path;
	}

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}

	public String getGood_num() {
		return good_num;
	}

	public void setGood_num(String good_num) {
		this.good_num = good_num;
	}

	public String getBad_num() {
		return bad_num;
	}

	public void setBad_num(String bad_num) {
		this.bad_num = bad_num;
	}

	public String getReport_num() {
		return report_num;
	}

	public void setReport_num(String report_num) {
		this.report_num = report_num;
	}

	public String getIs_main_photo() {
		return is_main_photo;
	}

	public void setIs_main_photo(String is_main_photo) {
		this.is_main_photo = is_main_photo;
	}

	public String getIs_enable_photo() {
		return is_enable_photo;
	}

	public void setIs_enable_photo(String is_enable_photo) {
		this.is_enable_photo = is_enable_photo;
	}

	public String getIs_sys_check() {
		return is_sys_check;
	}

	public void setIs_sys_check(String is_sys_check) {
		this.is_sys_check = is_sys_check;
	}

	public String getCheck_state() {
		return check_state;
	}

	public void setCheck_state(String check_state) {
		this.check_state = check_state;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is ignored. Each field goes through writeString, which also carries null, so a
		// field that was never set comes back as null.
		dest.writeString(photo_id);
		dest.writeString(check_type);
		dest.writeString(image_path);
		dest.writeString(good_num);
		dest.writeString(bad_num);
		dest.writeString(report_num);
		dest.writeString(is_main_photo);
		dest.writeString(is_enable_photo);
		dest.writeString(is_sys_check);
		dest.writeString(check_state);

	}

	/**
	 * Android looks for a public static field with this exact name, CREATOR, when it rebuilds the
	 * object from a Parcel.
	 */
	public static final Parcelable.Creator<MyPhotoInfoBean> CREATOR = new Parcelable.Creator<MyPhotoInfoBean>() {
		@Override
		public MyPhotoInfoBean createFromParcel(Parcel source) {

			// The private fields are assigned directly, which works because this anonymous class
			// is nested inside MyPhotoInfoBean.
			MyPhotoInfoBean wall = new MyPhotoInfoBean();
			wall.photo_id = source.readString();
			wall.check_type = source.readString();
			wall.image_path = source.readString();
			wall.good_num = source.readString();
			wall.bad_num = source.readString();
			wall.report_num = source.readString();
			wall.is_main_photo = source.readString();
			wall.is_enable_photo = source.readString();
			wall.is_sys_check = source.readString();
			wall.check_state = source.readString();
			return wall;
		}

		@Override
		public MyPhotoInfoBean[] newArray(int size) {
			// Returns a new array of the requested size whose slots are all null.
			return new MyPhotoInfoBean[size];
		}

	};

}
