package com.ralvatix.data;

/**
 * 自己的用户信息
 * 里面包含自己的姓名，服务积分，总积分等信息
 */
public class UserInfo {
    // 职务所对应的个参数
    public final static int JISHI = 1;
    public final static int CUSTOMER = 2;
    public final static int BUZHANG = 3;

    // myself ID
    private int memberID;
    // My ShopID
    private int shopID;
    // 职务 技师,消费者，店家
    private int userType;
    // 工号
    private String workID;
    // 昵称
    private String userName;
    // 签名
    private String sign;
    // 头像的地址
    private String headPath;
    // 视频地址
    private String videoPath;
    // 服务积分
    private int vScore;
    // 友爱积分
    private int totalScore;
    // 本周积分
    private int weekScore;
    // 店名
    private String shopName;
    //当前店家所在地址
    private String shopAddress;
    // 等级ID
    private int levelID;
    // 是否安装卸载微商城
    private boolean installms;
    // 联系人
    private String linkMan;
    // 紧急联系人电话号码
    private String phone;
    // 邀请码
    private String invateCode;
    /**
     * Boolean flag. No meaning is stated in this class.
     */
    private boolean isChange;
    // 假数据,判断是否打开视频窗口
    private boolean isJoinTest;
    // 审核时的视频审核状态
    private int videoVerify;
    // 审核时的图片审核状态
    private int imageVerify;
    // 审核时的门店审核状态
    private int shopVerify;
    // 用户的总体状态
    private int state;

    /**
     * Name-only form. Every other field keeps its Java default: 0, false or null.
     */
    public UserInfo(String userName) {
        this.userName = userName;
    }


    /**
     * Parameter order puts totalScore before vScore and weekScore. Swapping two int arguments
     * compiles silently.
     */
    public UserInfo(int memberID, int shopID, int userType, String workID, String userName, int totalScore, int vScore,
            int weekScore, String headPath, String shopName) {
        this.memberID = memberID;
        this.shopID = shopID;
        this.userType = userType;
        this.workID = workID;
        this.userName = userName;
        this.totalScore = totalScore;
        this.weekScore = weekScore;
        this.headPath = headPath;
        this.shopName = shopName;
        this.vScore = vScore;
    }

    /**
     * @param totalScore
     *            the totalScore to set
     */
    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    /**
     * @param weekScore
     *            the weekScore to set
     */
    public void setWeekScore(int weekScore) {
        this.weekScore = weekScore;
    }

    /**
     * @return the vScore
     */
    public int getvScore() {
        return vScore;
    }

    /**
     * @param vScore
     *            the vScore to set
     */
    public void setvScore(int vScore) {
        this.vScore = vScore;
    }

    /**
     * @param isJoinTest
     *            the isJoinTest to set
     */
    public void setIsJoinTest(boolean isJoinTest) {
        this.isJoinTest = isJoinTest;
    }

    /**
     * @return the installms
     */
    public boolean isInstallms() {
        return installms;
    }

    /**
     * @param installms
     *            the installms to set
     */
    public void setInstallms(boolean installms) {
        this.installms = installms;
    }

    /**
     * @return the invateCode
     */
    public String getInvateCode() {
        return invateCode;
    }

    /**
     * @param invateCode
     *            the invateCode to set
     */
    public void setInvateCode(String invateCode) {
        this.invateCode = invateCode;
    }

    /**
     * @return the isJoinTest
     */
    public boolean isJoinTest() {
        return isJoinTest;
    }

    /**
     * @param isJoinTest
     *            the isJoinTest to set
     */
    public void setJoinTest(boolean isJoinTest) {
        this.isJoinTest = isJoinTest;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return the imageVerify
     */
    public int getImageVerify() {
        return imageVerify;
    }

    /**
     * @param imageVerify
     *            the imageVerify to set
     */
    public void setImageVerify(int imageVerify) {
        this.imageVerify = imageVerify;
    }

    /**
     * @return the videoVerify
     */
    public int getVideoVerify() {
        return videoVerify;
    }

    /**
     * @param videoVerify
     *            the videoVerify to set
     */
    public void setVideoVerify(int videoVerify) {
        this.videoVerify = videoVerify;
    }

    /**
     * @return the shopVerify
     */
    public int getShopVerify() {
        return shopVerify;
    }

    /**
     * @param shopVerify
     *            the shopVerify to set
     */
    public void setShopVerify(int shopVerify) {
        this.shopVerify = shopVerify;
    }

    /**
     * @param path
     *            the headPath to set
     */
    public void setHeadPath(String path) {
        this.headPath = path;
    }

    /**
     * @return the levelID
     */
    public int getLevelID() {
        return levelID;
    }

    /**
     * @param levelID
     *            the levelID to set
     */
    public void setLevelID(int levelID) {
        this.levelID = levelID;
    }

    /**
     * @return the shopAddress
     */
    public String getShopAddress() {
        return shopAddress;
    }

    /**
     * @param shopAddress
     *            the shopAddress to set
     */
    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    /**
     * @return the sign
     */
    public String getSign() {
        return sign;
    }

    /**
     * @param sign
     *            the sign to set
     */
    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * @return the linkMan
     */
    public String getLinkMan() {
        return linkMan;
    }

    /**
     * @param linkMan
     *            the linkMan to set
     */
    public void setLinkMan(String linkMan) {
        this.linkMan = linkMan;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the isChange
     */
    public boolean isChange() {
        return isChange;
    }

    /**
     * @param isChange
     *            the isChange to set
     */
    public void setChange(boolean isChange) {
        this.isChange = isChange;
    }

    /**
     * @return the videoPath
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * @param videoPath the videoPath to set
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
	 * @param score
	 *            the vScore to set
	 */
	public void setVScore(int score) {
		this.vScore = score;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	/**
	 * @return the vScore
	 */
	public int getVScore() {
		return vScore;
	}

	public void setShopID(int sID) {
		this.shopID = sID;
	}

	public void setUserType(int uT) {
		this.userType = uT;
	}

	public void setWorkID(String wI) {
		this.workID = wI;
	}

	public void setUserName(String uN) {
		this.userName = uN;
	}

	public void setShopName(String sN) {
		this.shopName = sN;
	}

	/**
	 * @return the shopName
	 */
	public String getShopName() {
		return shopName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the totalScore
	 */
	public int getTotalScore() {
		return totalScore;
	}

	/**
	 * @return the weekScore
	 */
	public int getWeekScore() {
		return weekScore;
	}

	/**
	 * @return the headPath
	 */
	public String getHeadPath() {
		return headPath;
	}

	public int getMemberID() {
		return memberID;
	}

	public int getShopID() {
		return shopID;
	}

	public int getUserType() {
		return userType;
	}

	public String getWorkID() {
		return workID;
	}

}
