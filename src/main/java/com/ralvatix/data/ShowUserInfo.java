/*
 * Holds counts and flags about a user shown on screen: gifts, cares, a minutes-ago text, and
 * whether the user is followed or blacklisted. The object travels between Android components as a
 * Parcelable. Booleans go into the parcel as ints because of the matching read and write code
 * here.
 */
package com.ralvatix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ShowUserInfo implements Parcelable{
	
	/**
	 * Reads two ints, a string and two ints in writeToParcel's order; the last two ints become
	 * true only when equal to 1.
	 */
	public static final Parcelable.Creator<ShowUserInfo> CREATOR = new Parcelable.Creator<ShowUserInfo>() {  
		  
        @Override  
        public ShowUserInfo createFromParcel(Parcel source) {  
            return new ShowUserInfo(source.readInt() , source.readInt(),
            		source.readString(),source.readInt() == 1,source.readInt() == 1); 
        }  
  
        @Override  
        public ShowUserInfo[] newArray(int size) {  
            return new ShowUserInfo[size];  
        }  
    };  
	private int giftNumber;
	private int careNumber;
	/**
	 * Text value that getMinuteAgo returns unchanged.
	 */
	private String updateMinute;
	//this user if Focus
	private boolean isFocus;
	//This user is blacklist?
	private boolean isBlacklist;
	
	public ShowUserInfo(int giftNumber , int careNumber,String min , boolean isFocus , boolean isBlacklist){
		this.giftNumber = giftNumber;
		this.careNumber = careNumber;
		this.updateMinute = min;
		this.isFocus = isFocus;
		this.isBlacklist = isBlacklist;
	}

    public boolean isBlacklist() {
        return isBlacklist;
    }

    public void setBlacklist(boolean isBlacklist) {
        this.isBlacklist = isBlacklist;
    }

	public int getGiftNumber() {
		return giftNumber;
	}

	public int getCareNumber() {
		return careNumber;
	}

	public boolean isFocus() {
		return isFocus;
	}

	public void setFocus(boolean isFocus) {
		this.isFocus = isFocus;
	}

	public String getMinuteAgo() {
		return updateMinute;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0, which createFromParcel turns back with == 1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	        dest.writeInt(giftNumber);   
	        dest.writeInt(careNumber);   
	        dest.writeString(updateMinute);  
	        dest.writeInt(isFocus ? 1:0);  
	        dest.writeInt(isBlacklist ? 1 : 0);  
	}
	

}
