/*
 * Holds one record of a member following a technician, as filled in through a single constructor
 * and read back through getters only. Nothing changes a record after it is built, so a new follow
 * state needs a new object.
 */
package com.ralvatix.data;

/**
 * 关注技师的信息类
 * 
 *
 */
public class CareJishi {
    // 技师的ID
    private int id;
    // 关注人的ID
    private int memberID;
    // 关注好友的ID
    private int friendID;
    // 好友的昵称
    private String friendName;
    // 好友的视频存储路径
    private String videoPath;
    // 好友的图片存储路径
    private String imagePath;
    // 好友的所在门店
    private String friendShop;
    // 好友的guid
    private String friendGuid;
    // 好友的工号
    private String workID;
    // 好友的签名
    private String sign;
    // 关注的时间
    private long careTime;

    /**
     * The parameter order differs from the field order: friendGuid comes fifth, before videoPath
     * and imagePath, so positional callers must follow this signature and not the field list.
     */
    public CareJishi(int id, int memberID, int friendID, String friendName, String friendGuid, String videoPath,
            String imagePath, String friendShop, String workID, String sign, long careTime) {
        this.id = id;
        this.memberID = memberID;
        this.friendID = friendID;
        this.friendName = friendName;
        this.videoPath = videoPath;
        this.imagePath = imagePath;
        this.friendShop = friendShop;
        this.careTime = careTime;
        this.friendGuid = friendGuid;
        this.workID = workID;
        this.sign = sign;
    }

    /**
     * @return the workID
     */
    public String getWorkID() {
        return workID;
    }

    /**
     * @return the sign
     */
    public String getSign() {
        return sign;
    }

    /**
     * @return the videoPath
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * @return the friendGuid
     */
    public String getFriendGuid() {
        return friendGuid;
    }

    public int getId() {
        return id;
    }

    public int getMemberID() {
        return memberID;
    }

    public int getFriendID() {
        return friendID;
    }

    public String getFriendName() {
        return friendName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getFriendShop() {
        return friendShop;
    }

    /**
     * careTime is a long with no unit conversion here; it is returned exactly as passed in.
     */
    public long getCareTime() {
        return careTime;
    }

}
