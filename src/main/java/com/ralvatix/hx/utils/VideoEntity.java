package com.ralvatix.hx.utils;

/**
 * 视频文件实体对象
 *
 */

public class VideoEntity {
    /** 文件id */
    public int ID;
    /** 文件名称 */
    public String title;
    /** 文件路径 */
    public String filePath;
    /** 文件大小 */
    public int size;
    /** 文件时长 */
    public int duration;
}
