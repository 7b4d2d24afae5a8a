package com.ralvatix.common;

/**
 * 照片墙的工具类。照片墙界面只创建它，不调用它的方法
 */
public class PictureWallTool {
}
