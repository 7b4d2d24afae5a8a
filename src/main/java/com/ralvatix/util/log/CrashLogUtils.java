/*
 * Turns a throwable's stack trace, and then the trace of each cause in turn, into text and appends
 * it to crash.log in EnvironmentShare.LOG_DIR, creating that directory when needed. A single
 * lazily created instance is handed out by getInstace. Callers pass a throwable to
 * saveErrorLogToFile, which builds the whole text in memory before making one file write.
 */
package com.ralvatix.util.log;

import android.os.Build;

import com.ralvatix.util.EnvironmentShare;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashLogUtils {

	private static CrashLogUtils crashLogUtils; 
	private CrashLogUtils(){
		
	}
	
	public static CrashLogUtils getInstace(){
		if(crashLogUtils == null){
			crashLogUtils = new CrashLogUtils();
		}
		return crashLogUtils;
	}
	
	public void saveErrorLogToFile(Throwable err){
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		err.printStackTrace(pw);
		Throwable throwable = err.getCause();
		// Walks getCause until it returns null, printing each cause's trace after the top one into
		// the same buffer.
		while(throwable != null){
			throwable.printStackTrace(pw);
			throwable = throwable.getCause();
		}
		pw.close();
		String sb = writer.toString();
		saveTologFile(sb);
	}
	private void saveTologFile(String log) {
		FileWriter fw = null;
		PrintWriter pw = null;
		
		try {
			File file = new File(EnvironmentShare.LOG_DIR, "crash.log");
			if(file.getParentFile() != null){
				file.getParentFile().mkdirs();
			}
			// Append mode keeps earlier crash entries, so each call adds one block ending in CRLF.
			fw = new FileWriter(file, true);
			pw = new PrintWriter(fw);
			
			pw.print(log + "\r\n");
			pw.flush();
			fw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closing fw in its own try swallows an IOException there, so pw is still closed
			// afterwards.
			try {
				if(fw != null){
					fw.close();
				}
			} catch (IOException e) {
			}
			if(pw != null){
				pw.close();
			}
		} 

	}
	
	public void uploadCrashLogFile(){
		File crashLog = new File(EnvironmentShare.LOG_DIR, "crash.log");
		if(crashLog.exists()){
			String date = System.currentTimeMillis() + "";
			String fid = "SKGMall" + date;
			String logName = "crash_" + fid + "_v" + Build.VERSION.SDK_INT + ".log";
			
		}
	}
}
