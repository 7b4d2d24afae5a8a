/*
 * Describes an interested technician: name, remaining-time text, guid, member and requirement IDs,
 * a timeout flag and a distance.
 */
package com.ralvatix.data;

/**
 * 有意师傅的信息
 * 
 *
 */
public class WantsInfo {
	/**
	 * Display name as passed to the constructor.
	 */
	private String name;
	// 剩余时间
	private String time;
	// 用户的guid
	private String guid;
	// 用来在点击时传输给不去详情页面用
	private int memberID;
	/**
	 * Requirement ID passed in at construction; it is read-only afterwards.
	 */
	private int requireID;
	/**
	 * Flag set once at construction, with no setter.
	 */
	private boolean isTimeOut;
	// 每个成员距离本人的距离,默认为0
	private int distance;
	
	/**
	 * distance is not a parameter, so it stays 0 until setDistance is called.
	 */
	public WantsInfo (String name , String time,String guid,int memberID,int requireID,boolean isOut){
		this.name = name;
		this.time = time;
		this.guid = guid;
		this.memberID = memberID;
		this.requireID = requireID;
		this.isTimeOut = isOut;
	}
	
    /**
     * @return the isTimeOut
     */
    public boolean isTimeOut() {
        return isTimeOut;
    }

    /**
     * @return the requireID
     */
    public int getRequireID() {
        return requireID;
    }

	/**
	 * @return the distance
	 */
	public int getDistance() {
		return distance;
	}

	/**
	 * @param dis
	 *            the distance to set
	 */
	public void setDistance(int dis) {
		this.distance = dis;
	}

	/**
	 * Accessor for memberID, under this spelling.
	 */
	public int getMemeberID() {
		return memberID;
	}


	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}
	
	public String getGuid() {
        return guid;
    }


}
