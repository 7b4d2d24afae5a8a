/*
 * Wraps android.util.Log so that each call writes to logcat only while a single static flag is on.
 * The flag starts off and is changed through setDebugEnabled, which is protected and so reachable
 * from this package. AppHelper sets it there and also reads it to decide on file logging.
 */
package com.cn21.clientccg.util;

import android.util.Log;

/**
 * Title: DebugLog
 * Description: 调试日志工具
 */
public class DebugLog
{
	/**
	 * Shared by the whole process; it starts false, so nothing is logged until it is enabled.
	 */
	private static boolean debugEnabled = false;

	protected static void setDebugEnabled(boolean enabled)
	{
		debugEnabled = enabled;
	}

	protected static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	/**
	 * Each level has a two- and a three-argument form; the three-argument one passes the throwable
	 * so logcat also prints its stack trace.
	 */
	public static void verbose(String tag, String msg)
	{
		if (isDebugEnabled())
			Log.v(tag, msg);
	}

	public static void verbose(String tag, String msg, Throwable tr)
	{
		if (isDebugEnabled())
			Log.v(tag, msg, tr);
	}

	public static void debug(String tag, String msg)
	{
		if (isDebugEnabled())
			Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr)
	{
		if (isDebugEnabled())
			Log.d(tag, msg, tr);
	}

	public static void info(String tag, String msg)
	{
		if (isDebugEnabled())
			Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable tr)
	{
		if (isDebugEnabled())
			Log.i(tag, msg, tr);
	}

	public static void warn(String tag, String msg)
	{
		if (isDebugEnabled())
			Log.w(tag, msg);
	}
	
	public static void warn(String tag, String msg, Throwable tr)
	{
		if (isDebugEnabled())
			Log.w(tag, msg, tr);
	}
	
	public static void error(String tag, String msg)
	{
		if (isDebugEnabled())
			Log.e(tag, msg);
	}
	
	public static void error(String tag, String msg,Throwable tr)
	{
		if (isDebugEnabled())
			Log.e(tag, msg,tr);
	}
}
