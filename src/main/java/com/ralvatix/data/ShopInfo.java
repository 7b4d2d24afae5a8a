/*
 * Shop data that travels between screens as a Parcelable. writeToParcel writes the nine fields in
 * a fixed order. CREATOR reads them back in that same order, rebuilds the shop through the
 * seven-argument constructor, then sets the coordinates directly. Outside parcelling, the
 * coordinates are set after construction through their setters.
 */
package com.ralvatix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 店铺信息
 * 在界面之间以 "shop_info" 传递
 */
public class ShopInfo implements Parcelable {

	public static final Parcelable.Creator<ShopInfo> CREATOR = new Parcelable.Creator<ShopInfo>() {

		@Override
		public ShopInfo createFromParcel(Parcel source) {
			// 读取顺序须与 writeToParcel 一致
			ShopInfo info = new ShopInfo(source.readString(), source.readInt(), source.readString(),
					source.readInt(), source.readInt(), source.readString(), source.readString());
			// Coordinates are read last because writeToParcel writes them last.
			info.latitude = source.readDouble();
			info.longitude = source.readDouble();
			return info;
		}

		@Override
		public ShopInfo[] newArray(int size) {
			return new ShopInfo[size];
		}
	};

	private String shopName;
	private int shopID;
	private String shopAddress;
	// 距离，单位米
	private int distance;
	// 店里的技师数
	private int jishiNumber;
	private String phone;
	// 店铺图片地址
	private String imagePath;
	private double latitude;
	private double longitude;

	/**
	 * Leaves distance, technician count and phone at 0, 0 and null.
	 */
	public ShopInfo(String shopName, int shopID, String shopAddress, String imagePath) {
		this.shopName = shopName;
		this.shopID = shopID;
		this.shopAddress = shopAddress;
		this.imagePath = imagePath;
	}

	public ShopInfo(String shopName, int shopID, String shopAddress, int distance, int jishiNumber,
			String phone, String imagePath) {
		this(shopName, shopID, shopAddress, imagePath);
		this.distance = distance;
		this.jishiNumber = jishiNumber;
		this.phone = phone;
	}

	public String getShopName() {
		return shopName;
	}

	public int getShopID() {
		return shopID;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public int getDistance() {
		return distance;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order, or adding a field, needs the same change in createFromParcel, or
		// every field after that point is read wrongly.
		dest.writeString(shopName);
		dest.writeInt(shopID);
		dest.writeString(shopAddress);
		dest.writeInt(distance);
		dest.writeInt(jishiNumber);
		dest.writeString(phone);
		dest.writeString(imagePath);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}
}
