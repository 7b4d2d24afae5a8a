package com.ralvatix.data;

/**
 * 技师信息
 * 
 * 
 */
public class JishiInfo {
	// 技师的状态
	public static final int FREE = 2;
	/**
	 * Values used by jishiState; 2 means free and 3 means busy.
	 */
	public static final int BUSY = 3;
	// 技师的简单信息
    private String imagePath;
    private String jishiName;
    private String workNumber;
    private long registerTime;
    private String videoPath;
    private int weekScroe;
    private int vScore;
    private String sign;
    private String userGuid;
	private String phone;
	// myself ID
	private int id;
	// My ShopID
	private int shopID;
	// 记录距离
	private int distance;
	// 是否忙或者空返回值为不忙只空
	private boolean isWorkNow;
	// 技师的店家信息
	private String shopName;
	private String shopAddr;
	private String shopTel;
	// 返回开始完全空闲的时间:int日期距离1970年1月，1日的毫秒数
	private long freeTime;
	/**
	 * Defaults to 1 unless changed with setType.
	 */
	private int type = 1;
	// 见FREE, BUSY
	private int jishiState;




	/**
	 * Short form for lists. shopID, workNumber, the shop fields, freeTime, registerTime and
	 * weekScroe stay at 0 or null. jishiState stays 0, which is neither FREE nor BUSY.
	 */
	public JishiInfo(int id, String jn, String guid, String imagePath, String videoPath, String phone, int vScore, int distance
	        ,
			String sign) {
		this.id = id;
		this.jishiName = jn;
		this.userGuid = guid;
		this.imagePath = imagePath;
        this.videoPath =  videoPath;
		this.phone = phone;
		this.vScore = vScore;
		this.distance = distance;
		this.sign = sign;
	}

	/**
	 * Full form. The argument order must match exactly, because several neighbouring parameters
	 * share a type, such as imagePath, videoPath and phone, or vScore and weekScroe.
	 */
	public JishiInfo(int id, int shopID, String jishiName, String guid, String workNumber, boolean isWorkNow, long freeTime, String imagePath,
	        String videoPath , String phone,
			int vScore, int weekScroe, String shopName, String shopAddr, String shopTel, long registerTime, int distance, String sign,
			int jishiState) {
		this.id = id;
		this.shopID = shopID;
		this.jishiName = jishiName;
		this.userGuid = guid;
		this.workNumber = workNumber;
		this.isWorkNow = isWorkNow;
		this.freeTime = freeTime;
		this.imagePath = imagePath;
        this.videoPath = videoPath;
        this.phone = phone;
		this.vScore = vScore;
		this.weekScroe = weekScroe;
		this.shopName = shopName;
		this.shopAddr = shopAddr;
		this.shopTel = shopTel;
		this.registerTime = registerTime;
		this.distance = distance;
		this.sign = sign;
		this.jishiState = jishiState;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the jishiState
	 */
	public int getJishiState() {
		return jishiState;
	}

	/**
	 * @param jishiState
	 *            the jishiState to set
	 */
	public void setJishiState(int jishiState) {
		this.jishiState = jishiState;
	}


	/**
	 * @return the sign
	 */
	public String getSign() {
		return sign;
	}

	/**
     * 返回距离信息
     * @return 距离的信息
     */
	public int getDistance() {
		return distance;
	}

    /**
     * @return the weekScroe
     */
	public int getWeekScroce() {
		return weekScroe;
	}

	/**
	 * @return the userGuid
	 */
	public String getGuid() {
		return userGuid;
	}

	public int getId() {
		return id;
	}

    public int getShopID() {
        return shopID;
    }

    public String getJishiName() {
        return jishiName;
    }

	/**
	 * @return the workNumber
	 */
	public String getWorkNumber() {
		return workNumber;
	}

	/**
	 * @return the isWorkNow
	 */
	public boolean isWorkNow() {
		return isWorkNow;
	}

	/**
	 * @return the freeTime
	 */
	public long getFreeTime() {
		return freeTime;
	}

	/**
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

    /**
     * @return the videoPath
     */
    public String getVideoPath() {
        return videoPath;
    }

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	public int getvScore() {
		return vScore;
	}

	/**
	 * @return the shopName
	 */
	public String getShopName() {
		return shopName;
	}

	/**
	 * @return the shopAddr
	 */
	public String getShopAddr() {
		return shopAddr;
	}

	/**
	 * @return the shopTel
	 */
	public String getShopTel() {
		return shopTel;
	}

	/**
	 * @return the registerTime
	 */
	public long getRegisterTime() {
		return registerTime;
	}

    /**
     * @param videoPath the videoPath to set
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

}
