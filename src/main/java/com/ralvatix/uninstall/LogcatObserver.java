/*
 * Callback that receives log text, one string per handleLog call.
 */
package com.ralvatix.uninstall;

public interface LogcatObserver {
	/**
	 * 处理log
	 */
	void handleLog(String log);
}
